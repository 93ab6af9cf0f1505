/*
 * Shows one conversation with a single contact, in normal or whisper mode as chosen by the
 * constructor flag, and lets the user send text with up to four image attachments. onCreate
 * resolves the contact id and public key from saved state or arguments. onCreateView builds the
 * widgets, onActivityCreated attaches a MessageAdapter to the list, and onResume starts the local
 * broadcast receiver, data observer and call listener that onPause stops again. Camera and gallery
 * results come back through onActivityResult, are decoded by AttachImageTask and are queued in
 * mAttachments. sendMessageAsync then hands the queued images and the text to SendMessageTask.
 * Call-manager callbacks refresh the call icon in the options menu.
 */
package com.brinodex.chat.conversation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.PreviewAttachmentActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.MessageAdapter;
import com.brinodex.chat.blur.BlurCapturedImage;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastManager;
import com.brinodex.chat.broadcast.LocalOrderedBroadcastReceiver;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.chatserver.IChatServerServiceBinder;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.AttachmentTable;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactKey;
import com.brinodex.chat.database.ContactKeyTable;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.managers.AlertManager;
import com.brinodex.chat.managers.CallManager;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.managers.DatabaseRequestCallback;
import com.brinodex.chat.managers.MessageManager;
import com.brinodex.chat.managers.WhisperManager;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.util.BitmapUtil.ImageHolder;
import com.brinodex.chat.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * Concrete subclasses pick the mode by passing the whisper flag to the protected constructor; the
 * flag is final, so switching mode replaces the fragment through
 * ChatActivity.replaceDetailFragment instead of changing this one.
 */
public abstract class AbstractConversationDetailFragment extends BaseChatFragmentWithoutRetry
    implements View.OnClickListener, MessageAdapter.MessageAdapterListener, CallManager.CallListener {
    /**
     * Sentinel for mInitialIndexMessage meaning there is no message to scroll to;
     * configureListView resets the field to it after one use.
     */
    public static final int INVALID_MESSAGE_INDEX = -1;
    /**
     * The contact id, call flag and public key keys are read from both the arguments and saved
     * state by onCreate, and onSaveInstanceState writes them back, so a recreated fragment reopens
     * the same contact.
     */
    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_IS_FROM_CALL = "is_from_call";
    /**
     * Only ever read, never saved, so a fragment restored from saved state gets
     * INVALID_MESSAGE_INDEX and does not jump to the original message again.
     */
    public static final String KEY_MESSAGE_INDEX = "message_index";
    public static final String KEY_PUBLIC_KEY = "public_key";
    /**
     * Holds the ListView state produced by Utils.saveListViewInstance; it is stored with
     * putParcelable and read back with getBundle in onActivityCreated.
     */
    private static final String KEY_LIST_STATE = "list_state";
    private static final String DOT = "\u2022";
    /**
     * setupActionBar appends these five DOT characters after the first letter of the contact name
     * to mask it in whisper mode.
     */
    private static final String DOTS = DOT + DOT + DOT + DOT + DOT;
    /**
     * updateViews disables the attach button once this many images are queued, so at most four can
     * go out in one message.
     */
    private static final int MAX_ATTACHMENTS_TO_SEND = 4;

    private View mAttachButton;
    private HorizontalScrollView mAttachmentContainer;
    private LinearLayout mAttachmentGroup;
    private ImageView mBlurOverlay;
    private CallManager mCallManager;
    /**
     * A non-empty value means a camera capture is pending and holds the file path handed to the
     * camera; startCameraActivity sets it and onActivityResult clears it on both success and
     * cancel.
     */
    private String mCameraCaptureFilename;
    private Contact mContact;
    private EditText mEditField;
    private MessageAdapter mMessageAdapter;
    private ListView mMessagesList;
    private Button mModeButton;
    private ProgressBar mProgressBar;
    private String mPublicKey;
    private View mSendButton;
    private final boolean mWhisperMode;
    /**
     * True from the start in normal mode; in whisper mode it is only true during the five-second
     * reveal, and resetActionBar restores the mode default.
     */
    private boolean mRevealContactName;
    /**
     * Images waiting to be sent, in insertion order; each holder carries an mTag that is also the
     * tag of its thumbnail view, which is how deletion finds both.
     */
    private final ArrayList<ImageHolder> mAttachments;
    /**
     * Tracks whether the blurred snapshot is covering the list, so onNewMessage knows to recapture
     * it when messages change.
     */
    private boolean mBlurShowing;
    private final LocalOrderedBroadcastReceiver mBroadcastReceiver;
    private long mContactId;
    private final ContactManager mContactManager;
    /**
     * Recomputed in setContactAndPublicKey from the number of stored keys; it decides whether
     * onCreateActions offers the CHOOSE action.
     */
    private boolean mHasMultiplePublicKeys;
    private int mInitialIndexMessage;
    /**
     * Mirrors CallManager.isInCall, refreshed by updateInCallStatus; onCreateOptionsMenu reads it
     * to pick the call or hang-up icon.
     */
    private boolean mIsCallOnGoing;
    /**
     * Only carried through the bundle here: onCreate reads it and onSaveInstanceState writes it.
     */
    private boolean mIsFromCall;
    private final MessageManager mMessageManager;
    private final DataSetObserver mMessageObserver;

    /**
     * Fields that do not need a view or context are set here, so the receiver and observer exist
     * before any lifecycle method can register them.
     */
    protected AbstractConversationDetailFragment(boolean bWhisperMode) {
        mWhisperMode = bWhisperMode;
        mRevealContactName = !bWhisperMode;
        mAttachments = new ArrayList<ImageHolder>();
        mBlurShowing = false;
        // Deleted and expired messages are applied to the adapter directly; every other action
        // goes to handleBroadcastAction with the contact id and message id taken from the intent.
        mBroadcastReceiver = new LocalOrderedBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                final long messageId = BroadcastCentral.getMessageId(intent);
                if (action.contentEquals("com.brinodex.chat.broadcast.messageDeleted")) {
                    mMessageAdapter.onMessageDeleted(messageId);
                } else if (action.contentEquals("com.brinodex.chat.broadcast.messageExpired")) {
                    mMessageAdapter.onMessageExpired(BroadcastCentral.getMessageId(intent));
                } else {
                    handleBroadcastAction(action, BroadcastCentral.getContactId(intent), messageId);
                }
            }
        };
        // -1 marks "no contact"; because setContactId only loads when the id changes, an incoming
        // id of -1 leaves mContact null, and onActivityCreated then pops the back stack.
        mContactId = -1;
        mContactManager = new ContactManager();
        mHasMultiplePublicKeys = false;
        mInitialIndexMessage = INVALID_MESSAGE_INDEX;
        mIsCallOnGoing = false;
        mIsFromCall = false;
        mMessageManager = new MessageManager();
        // Every change to the adapter's data runs onNewMessage. The observer is registered only
        // between onResume and onPause.
        mMessageObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                onNewMessage();
            }
        };
    }

    public long getContactId() { return mContactId; }

    /**
     * updateViews runs before the list is configured, so the hint and button states match the
     * contact as soon as the view appears.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateViews();

        if (savedInstanceState == null) {
            configureListView(null);
        } else {
            // Passing the saved list bundle lets configureListView restore the scroll position
            // after requerying.
            configureListView(savedInstanceState.getBundle(KEY_LIST_STATE));
        }

        // The call manager is set up before onResume, so when the service is already bound
        // onResume can add the listener straight away.
        configureCallManager();
        setupUpHomeButton();

        // a contact is required to show the conversation
        if (getContact() == null) {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Handles results for both picture sources. On success the image is passed to onAttachImage
     * with its rotation in degrees; a cancelled camera request only clears the pending capture
     * path.
     */
    @Override
    protected void onActivityResult(AbstractBaseFragment.RequestCode requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == AbstractBaseFragment.RequestCode.CAMERA_IMAGE) {
                // Some camera apps return no data URI when EXTRA_OUTPUT was given, so the path
                // stored by startCameraActivity is the fallback.
                Uri uri = (data == null) ? null : data.getData();
                String filename = (uri == null) ? null : uri.getPath();
                if (TextUtils.isEmpty(filename))
                    filename = mCameraCaptureFilename;
                // Cleared before processing, so isCameraCaptureBusy is false afterwards even if
                // reading the photo fails.
                mCameraCaptureFilename = null;
                if (!TextUtils.isEmpty(filename)) {
                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(filename);
                    } catch (IOException e) {
                        err(e);
                    }
                    if (exif == null) {
                        error("Unable to process photo");
                    } else {
                        // Only the three rotation tags change the angle; for example
                        // ORIENTATION_ROTATE_90 gives 90, and any other value, including flips,
                        // leaves 0.
                        int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int degrees = 0;
                        switch (rot) {
                            case ExifInterface.ORIENTATION_ROTATE_180:  degrees = 180; break;
                            case ExifInterface.ORIENTATION_ROTATE_90:   degrees = 90; break;
                            case ExifInterface.ORIENTATION_ROTATE_270:  degrees = 270; break;
                        }
                        onAttachImage(true, uri, filename, degrees);
                    }
                }
            } else if (requestCode == AbstractBaseFragment.RequestCode.GALLERY_IMAGE) {
                // A gallery pick reads the orientation column from MediaStore; an empty cursor or
                // a missing column leaves the angle at 0, and the filename argument is null.
                Uri uri = (data == null) ? null : data.getData();
                if (uri != null) {
                    ContentResolver cr = getActivity().getContentResolver();
                    if (cr != null) {
                        int degrees = 0;
                        String[] col = new String[] { MediaStore.Images.ImageColumns.ORIENTATION };
                        Cursor csr = cr.query(uri, col, null, null, null);
                        if (csr != null) {
                            if (csr.moveToFirst()) {
                                int         i = csr.getColumnIndex(col[0]);
                                if (i >= 0)
                                    degrees = csr.getInt(i);
                            }
                            csr.close();
                        }
                        onAttachImage(false, uri, null, degrees);
                    }
                }
            }
        } else if (requestCode == AbstractBaseFragment.RequestCode.CAMERA_IMAGE) {
            // Clearing the path on cancel makes the next attach tap show the source menu instead
            // of relaunching the camera.
            mCameraCaptureFilename = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the arguments, so a restored fragment keeps a key chosen
        // later instead of the one it was opened with.
        Bundle bundle = (savedInstanceState == null) ? getArguments() : savedInstanceState;
        mInitialIndexMessage = bundle.getInt(KEY_MESSAGE_INDEX, INVALID_MESSAGE_INDEX);
        mIsFromCall = bundle.getBoolean(KEY_IS_FROM_CALL);
        long contactId = bundle.getLong(KEY_CONTACT_ID, -1);
        String publicKey = bundle.getString(KEY_PUBLIC_KEY);
        // setContactId returns false only when the contact table is unavailable; then neither
        // contact nor key is set, and onActivityCreated closes the fragment.
        boolean ok = setContactId(contactId);
        if (ok) {
            Contact contact = getContact();
            // With no key passed in, the contact's primary key for the current mode is used.
            if (contact != null && TextUtils.isEmpty(publicKey))
                publicKey = contact.getPrimaryPublicKeyToSend(mWhisperMode);
            setContactAndPublicKey(contactId, publicKey);
        }
    }

    /**
     * Whisper mode offers REVEAL and normal mode offers CALL; CHOOSE is added only when the
     * contact has more than one key.
     */
    @Override
    protected void onCreateActions(Set<BaseChatFragmentWithRetry.ActionItems> actionItems) {
        if (mWhisperMode)
            actionItems.add(BaseChatFragmentWithRetry.ActionItems.REVEAL);
        else
            actionItems.add(BaseChatFragmentWithRetry.ActionItems.CALL);
        if (mHasMultiplePublicKeys)
            actionItems.add(BaseChatFragmentWithRetry.ActionItems.CHOOSE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // show the hang-up icon while a call is in progress
        MenuItem item = menu.findItem(R.id.action_call);
        // updateInCallStatus invalidates the menu whenever the call state changes, which reruns
        // this method and swaps the icon.
        item.setIcon(mIsCallOnGoing ? R.drawable.ic_phonecall_off : R.drawable.ic_menu_call);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contact_detail, container, false);
        final Resources res = getResources();

        // The background and the edit text colour are swapped between the modes, and
        // configureListView swaps the message text colour to match.
        view.setBackgroundColor(res.getColor((mWhisperMode) ? R.color.BleepWhisperBG : R.color.BleepWhite));

        if (mWhisperMode) {
            // Only whisper mode has a blur overlay; a null overlay makes showBlur(true) do
            // nothing, which keeps normal mode unblurred.
            mBlurOverlay = (ImageView) view.findViewById(R.id.blur_overlay);
        } else {
            mBlurOverlay = null;
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.loading_list);

        mMessagesList = (ListView) view.findViewById(R.id.message_list);

        mModeButton = (Button) view.findViewById(R.id.mode);
        mModeButton.setOnClickListener(this);

        mEditField = (EditText) view.findViewById(R.id.edit_message);
        mEditField.setEnabled(true);
        // The keyboard send action follows the same enabled rule as the send button; returning
        // false leaves the default editor handling in place.
        mEditField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (mSendButton.isEnabled())
                        sendMessageAsync();
                }
                return false;
            }
        });
        mEditField.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-evaluating after every edit keeps the send button enabled only while there is
                // non-blank text or an attachment.
                updateViews();
            }
        });
        mEditField.setTextColor(res.getColor((!mWhisperMode) ? android.R.color.widget_edittext_dark : R.color.BleepWhite));

        mAttachButton = view.findViewById(R.id.btn_attach);
        mAttachButton.setOnClickListener(this);

        mAttachmentContainer = (HorizontalScrollView) view.findViewById(R.id.attachmentContainer);
        mAttachmentGroup = (LinearLayout) mAttachmentContainer.findViewById(R.id.attachmentGroup);

        mSendButton = view.findViewById(R.id.btn_send);
        mSendButton.setOnClickListener(this);

        return view;
    }

    /**
     * Routes the call, reveal and choose-key actions; all other items go to the base class, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_call) {
            onClickActionCall();
        } else if (id == R.id.action_reveal) {
            onClickActionReveal();
        } else if (id == R.id.action_choose) {
            onChoosePublicKeyClicked();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Undoes what onResume set up: AlertManager's current contact, the broadcast receiver, the
     * call listener and the data observer.
     */
    @Override
    public void onPause() {
        super.onPause();

        AlertManager.clearCurrentContactId(this);

        ChatActivity activity = (ChatActivity) getActivity();
        // Saves the draft under this contact id; onResume reads it back through getUnsentMessage.
        activity.updateUnsentMessage(mContactId, getEditText());
        Utils.hideKeyboard(activity, mEditField);
        final LocalOrderedBroadcastManager localBroadcastManager =  LocalOrderedBroadcastManager.getInstance(activity);
        localBroadcastManager.unregisterReceiver(mBroadcastReceiver);

        if (mCallManager != null) {
            mCallManager.removeListener(this);
        }

        if (!isDualPane()) {
            // In single-pane mode the action bar title and icon are cleared so the next screen
            // does not inherit this contact's name.
            resetActionBar();
        }

        mMessageAdapter.unregisterDataSetObserver(mMessageObserver);
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatActivity activity = (ChatActivity) getActivity();

        // Marks this contact as the one on screen, then marks every message in the current mode as
        // read.
        AlertManager.setCurrentContactId(this, mContactId);
        mMessageManager.markAllMessagesAsRead(activity, mContactId, mWhisperMode);

        mMessageAdapter.registerDataSetObserver(mMessageObserver);
        final LocalOrderedBroadcastManager localBroadcastManager =  LocalOrderedBroadcastManager.getInstance(activity);
        // Each action gets its own filter; the receiver splits them by action string.
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageDeleted"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageExpired"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageReceived"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageSendFailed"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageSendOffline"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageSendSuccess"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.messageSent"));
        localBroadcastManager.registerReceiver(mBroadcastReceiver, new IntentFilter("com.brinodex.chat.broadcast.statusChanged"));

        // The spinner hides at once when cached rows exist, else when requery reports back.
        // requery picks up anything missed while the receiver was unregistered.
        if (mMessageAdapter != null) {
            if (mMessageAdapter.getCount() > 0)
                hideProgressBar();
            // Requery also picks up messages that arrived while the receiver was unregistered.
            mMessageAdapter.requery();
        }
        // Null here means the service bind is still pending; its callback adds the listener itself
        // if the activity is not paused.
        if (mCallManager != null) {
            mCallManager.addListener(this);
            updateInCallStatus();
        }

        String message = activity.getUnsentMessage(mContactId);
        // The draft is only restored when one exists, so the field is not wiped when there is
        // nothing saved.
        if (!TextUtils.isEmpty(message))
            mEditField.setText(message);

        if (!isDualPane()) {
            setupActionBar();
        }

        final Contact contact = getContact();
        if (contact != null) {
            // An explicitly chosen key wins; otherwise the contact's primary key for this mode is
            // used for the lookup.
            String publicKey = (TextUtils.isEmpty(mPublicKey))
                            ?   contact.getPrimaryPublicKeyToSend(mWhisperMode)
                            :   mPublicKey;
            mContactManager.getContactByPublicKeyAsync(publicKey, new DatabaseRequestCallback<Contact>() {
                @Override
                public void processResults(Contact contact) {
                    // The lookup is asynchronous, so the fragment may have been detached by the
                    // time it returns; results are then ignored.
                    if ((contact != null) && (getActivity() != null)) {
                        setContactAndViews(contact.getDatabaseKey(), publicKey);

                        if (!isDualPane()) {
                            setupActionBar();
                        }
                    }
                }
            });
        }
    }

    /**
     * An empty key is left out, so onCreate falls back to the contact's primary key on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(KEY_CONTACT_ID, mContactId);
        if (!TextUtils.isEmpty(mPublicKey))
            outState.putString(KEY_PUBLIC_KEY, mPublicKey);
        outState.putBoolean(KEY_IS_FROM_CALL, mIsFromCall);
        outState.putParcelable(KEY_LIST_STATE, Utils.saveListViewInstance(mMessagesList));
    }

    @Override
    protected void onStyleActionBar(ActionBar actionBar) {
        if (mWhisperMode)
            setActionBarBackgroundColor(actionBar, getResources().getColor(R.color.BleepWhisperBG));
        else
            super.onStyleActionBar(actionBar);
    }

    /**
     * The mode button opens the other mode for the same contact. Retry and picture views carry a
     * Long id in their tag, and a missing tag becomes -1.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_attach) {
            onClickAttach();
        } else if (id == R.id.btn_send) {
            sendMessageAsync();
        } else if (id == R.id.mode) {
            ChatActivity activity = (ChatActivity) getActivity();
            activity.replaceDetailFragment((mWhisperMode) ? ChatActivity.DetailFragment.CONVERSATION : ChatActivity.DetailFragment.WHISPER, mContactId);
        } else if (id == R.id.retry) {
            Long messageId = (Long) v.getTag();
            retryMessageAsync((messageId == null) ? -1 : messageId);
        } else if ((id == R.id.picture_1) || (id == R.id.picture_2_left) || (id == R.id.picture_2_right) ||
                   (id == R.id.picture_3) ||
                   (id == R.id.picture_4_left) || (id == R.id.picture_4_right)) {
            Long attachmentId = (Long) v.getTag();
            onClickPicture((attachmentId == null) ? -1 : attachmentId);
        }
    }

    @Override
    public void onMessageRead(ContactMessage message) {
        mMessageManager.markRead(getActivity(), message);
    }

    @Override
    public void onCallUpdated(Call call) {
        updateInCallStatus();
    }

    @Override
    public void onCallFailed(Call call) {
        updateInCallStatus();
    }

    /**
     * Reloads the contact only when the id changes. A call with the current id keeps the cached
     * contact and returns true, and only a missing ContactTable gives false.
     */
    private boolean setContactId(long contactId) {
        boolean ok = true;
        if (mContactId != contactId) {
            ContactTable contactTable = ContactTable.getInstance();
            if (contactTable == null) {
                ok = false;
            } else {
                mContactId = contactId;
                mContact = contactTable.getContact(mContactId);
            }
        }
        return ok;
    }

    private Contact getContact() {
        return mContact;
    }

    /**
     * Tags run up from 1. Because holders are always appended, the last one has the highest tag:
     * with tags 1, 2, 3 queued, deleting 2 still yields 4, while an empty list yields 1.
     */
    private int getNextAttachmentTag() {
        int n = mAttachments.size();
        int tag = n + 1;
        if (n > 0) {
            ImageHolder holder = mAttachments.get(n - 1);
            tag = holder.mTag + 1;
        }
        return tag;
    }

    private void addImageAttachment(ImageHolder holder) {
        // Null or invalid holders are dropped without any message; a valid one gets a tag, a
        // square thumbnail and a delete button bound to that tag.
        if ((holder != null) && holder.isValid()) {
            int tag = getNextAttachmentTag();
            holder.mTag = tag;

            mAttachments.add(holder);

            Activity activity = getActivity();
            final Resources res = getResources();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_attachment, null, false);

            ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail);

            View deleteButton = view.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click handler captures the tag, not a position, so it still finds the
                    // right holder after earlier thumbnails are deleted.
                    onDeleteClicked(tag);
                }
            });

            setViewSource(imageView, new BitmapDrawable(res, holder.mBitmap));
            // The view tag is the boxed tag value; findViewWithTag in onDeleteClicked compares
            // with equals, so an equal Integer matches.
            view.setTag(tag);
            int dimensionPixelSize = res.getDimensionPixelSize(R.dimen.BleepThumbnailSize);
            mAttachmentGroup.addView(view, dimensionPixelSize, dimensionPixelSize);
            mAttachmentGroup.requestLayout();

            // Shows the container and, through updateViews, disables attaching once four images
            // are queued.
            onShowAttachments(true);
        }
    }

    /**
     * Removes the holder and the thumbnail that share the given tag; it does nothing for a tag
     * that is no longer present.
     */
    private void onDeleteClicked(int tag) {
        int         i = 0;
        for (ImageHolder imageHolder : mAttachments) {
            if (imageHolder.mTag == tag) {
                mAttachments.remove(i);
                // Leaving the loop right after remove keeps the for-each from touching the changed
                // list, which would throw ConcurrentModificationException.
                break;
            }
            i++;
        }

        View view = mAttachmentGroup.findViewWithTag(tag);
        if (view != null) {
            mAttachmentGroup.removeView(view);
            mAttachmentGroup.requestLayout();
        }

        // The last deletion hides the container, and onShowAttachments also refreshes the buttons;
        // otherwise the buttons are refreshed directly.
        if (mAttachments.isEmpty()) {
            onShowAttachments(false);
        } else {
            updateViews();
        }
    }

    private void setViewSource(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    /**
     * If the service is already bound the manager is taken at once and onResume adds the listener.
     * Otherwise the bind callback does both, adding the listener only while the activity is not
     * paused.
     */
    private void configureCallManager() {
        BaseActivity activity = getBaseActivity();
        ChatServerService service = activity.getChatService();
        if (service == null) {
            activity.bindToChatService(new IChatServerServiceBinder() {
                @Override
                public void onBindToChatServerService(ChatServerService service) {
                    BaseActivity activity = getBaseActivity();
                    if (activity != null) {
                        mCallManager = service.getCallManager();
                        updateInCallStatus();

                        if (!activity.isPaused())
                            mCallManager.addListener(AbstractConversationDetailFragment.this);
                    }
                }
            });
        } else {
            mCallManager = service.getCallManager();
        }
    }

    /**
     * Runs on every adapter data change. It hides the spinner, marks whisper messages as read,
     * refreshes the blur and restyles the mode button from the unread count.
     */
    private void onNewMessage() {
        // the list is loaded, empty or not
        hideProgressBar();
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        // The flag passed is the inverse of mWhisperMode; the resulting count only decides whether
        // updateMessageMode shows the "received" styling.
        int unread = messageTable.countUnreadMessagesForContact(mContactId, !mWhisperMode);

        if (mWhisperMode) {
            // every whisper shown in the list counts as read
            Activity activity = getActivity();
            int n = mMessageAdapter.getCount();
            for (int i = 0; i < n; i++) {
                ContactMessage message = mMessageAdapter.getMessage(i);
                if (message != null && message.isWhisper()) {
                    // Each whisper's own timeout is handed over when it is marked read.
                    WhisperManager.onWhisperRead(activity, message.getDatabaseKey(), message.mTimeOut);
                }
            }

            // recapture the blur overlay so it covers the new messages too
            if (mBlurShowing)
                showBlur(true);
        }
        updateModeButton((unread > 0));
    }

    /**
     * The adapter is created once and kept when the view is recreated; only the ListView is
     * rebound. A null contact shows the unknown-contact label and no avatar.
     */
    private void configureListView(Bundle listState) {
        if (mMessageAdapter == null) {
            final Resources res = getResources();
            final int textColor = res.getColor((mWhisperMode) ? R.color.BleepWhite : R.color.BleepWhisperBG);
            final String unknownContact = getString(R.string.unknown_contact);
            final Contact contact = getContact();
            mMessageAdapter = new MessageAdapter(
                    getActivity(),
                    mWhisperMode,
                    textColor,
                    mContactId,
                    (contact == null) ? unknownContact : contact.getNameToShow(unknownContact),
                    (contact == null) ? null : contact.getAvatarUri(),
                this,
                this);
        }

        mMessagesList.setAdapter(mMessageAdapter);
        mMessageAdapter.requery();

        if (listState != null)
            Utils.restoreListViewInstance(mMessagesList, listState);

        // The initial index is used once and then reset, so later calls such as after a rotation
        // do not jump back to it.
        if (mInitialIndexMessage != INVALID_MESSAGE_INDEX) {
            mMessagesList.setSelection(mInitialIndexMessage);
            mInitialIndexMessage = INVALID_MESSAGE_INDEX;
        }
    }

    private String getEditText() {
        return mEditField.getText().toString();
    }

    private String getTrimmedEditText() {
        return getEditText().trim();
    }

    /**
     * Routes the actions that were not handled in the receiver, matching on the action string.
     */
    private void handleBroadcastAction(String broadcastAction, long contactId, long databaseId) {
        switch (broadcastAction) {
            case "com.brinodex.chat.broadcast.statusChanged":
                if (contactId == mContactId) {
                    // The null key keeps the current public key, while the key count and view
                    // state are recomputed for this contact.
                    setContactAndViews(contactId, null);
                }
                break;
            case "com.brinodex.chat.broadcast.messageReceived":
                handleBroadcastMessageReceived(databaseId);
                break;
            case "com.brinodex.chat.broadcast.messageSendFailed":
            case "com.brinodex.chat.broadcast.messageSendOffline":
            case "com.brinodex.chat.broadcast.messageSendSuccess":
            case "com.brinodex.chat.broadcast.messageSent":
                // All four send outcomes refresh the one message row; control then falls into
                // default, which only breaks.
                updateMessageSent(databaseId);
            default:
                break;
        }
    }

    /**
     * A message for this contact is added to the list and the broadcast is consumed through the
     * ordered receiver. The sender's key then becomes the key used for replies.
     */
    private void handleBroadcastMessageReceived(long databaseId) {
        ContactMessageTable table = ContactMessageTable.getInstance();
        ContactMessage message = table.getMessage(databaseId);
        if (message.getContactId() == mContactId) {
            mMessageAdapter.addMessage(message);
            mBroadcastReceiver.consumeBroadcast();
            String publicKey = message.getPublicKey();
            if (!TextUtils.isEmpty(publicKey))
                mPublicKey = publicKey;
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);
    }

    private boolean isCameraCaptureBusy() {
        return !TextUtils.isEmpty(mCameraCaptureFilename);
    }

    /**
     * Opens the call screen. In dual pane with a call already running it does not start a new
     * call, and isSourceContactConvo reports whether the running call is with this contact.
     */
    private void moveToPhoneCallFragment() {
        if (mCallManager != null) {
            ChatActivity activity = ((ChatActivity) getActivity());

            boolean bStartCall = true;
            boolean isCallContact = true;

            Bundle args = new Bundle();

            if (isDualPane() && mCallManager.isInCall()) {
                bStartCall = false;
                isCallContact = (mCallManager.getCallInfo().getContactId() == mContactId);
            }

            // These literal keys have the same values as KEY_CONTACT_ID and KEY_PUBLIC_KEY.
            args.putLong("contact_id", mContactId);
            if (!TextUtils.isEmpty(mPublicKey)) {
                args.putString("public_key", mPublicKey);
            }
            args.putBoolean("start_call", bStartCall);
            args.putBoolean("isSourceContactConvo", isCallContact);

            activity.switchDetailFragment(ChatActivity.DetailFragment.CALL, args);
        }
    }

    private void onAttachImage(boolean bFromCamera, Uri uri, String cameraCaptureFileName, int orientationDegrees) {
        new AttachImageTask(bFromCamera, uri, cameraCaptureFileName, orientationDegrees).execute();
    }

    /**
     * Builds a single-choice list of the contact's keys with the key in use preselected, or the
     * first key when none matches; choosing one makes it the send key.
     */
    private void onChoosePublicKeyClicked() {
        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        Collection<Long> keysForContact = keyTable.getKeysForContact(mContactId);

        final ArrayList<ContactKey> keys = new ArrayList<ContactKey>();

        int         selection = 0;
        int         i = 0;
        String      publicKey = mPublicKey;
        boolean     bPublicKey = !TextUtils.isEmpty(publicKey);
        if (!bPublicKey) {
            Contact contact = getContact();
            if (contact != null) {
                publicKey = contact.getPrimaryPublicKeyToSend(mWhisperMode);
                bPublicKey = !TextUtils.isEmpty(publicKey);
            }
        }

        for (long keyId : keysForContact) {
            ContactKey key = keyTable.getKey(keyId);
            if (key != null) {
                keys.add(key);

                if (bPublicKey && !TextUtils.isEmpty(key.mPublicKey) && publicKey.contentEquals(key.mPublicKey))
                    selection = i;

                // i counts only keys that loaded, so selection matches the list position: for ids
                // a, b, c where b fails to load, a match on c gives 1.
                i++;
            }
        }

        if (!keys.isEmpty()) {
            ContactKeyAdapter adapter = new ContactKeyAdapter();
            adapter.setKeys(keys);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ContactKey key = keys.get(which);
                    setPublicKey(key.mPublicKey);
                    dialog.dismiss();
                }
            });
            showAlertDialog(builder);
        }
    }

    /**
     * Calling is allowed while call info exists or the contact is online; otherwise an offline
     * notice names the contact, or a generic word when there is no name.
     */
    private void onClickActionCall() {
        Contact contact = getContact();
        if (contact != null) {
            // It is possible to call when the user is online or in a call
            if ((mCallManager != null && mCallManager.getCallInfo() != null) || contact.isOnline()) {
                moveToPhoneCallFragment();
            } else {
                String name = contact.getNameToShow(null);
                if (TextUtils.isEmpty(name))
                    name = getString(R.string.common_contact);
                inform(getString(R.string.cant_call_offline, name));
            }
        }
    }

    // in whisper mode reveal the contact name for 5 seconds
    private void onClickActionReveal() {
        if (mWhisperMode) {
            mRevealContactName = true;
            setupActionBar();

            // The Handler is bound to the calling UI thread. setupActionBar checks isResumed, so a
            // title is not set if the delay ends after the fragment paused.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mRevealContactName = false;
                    setupActionBar();
                }
            }, 5000);
        }
    }

    /**
     * A pending capture relaunches the camera onto the same file. Otherwise position 0 in the menu
     * opens the gallery and any later position opens the camera.
     */
    private void onClickAttach() {
        if (isCameraCaptureBusy()) {
            startCameraActivity();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setAdapter(new AttachMenuAdapter(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which > 0)
                        startCameraActivity();
                    else
                        startGalleryActivity();
                    dialog.dismiss();
                }
            });
            showAlertDialog(builder);
        }
    }

    /**
     * Restoring the mode default means whisper mode starts masked again the next time the bar is
     * set up.
     */
    private void resetActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            actionBar.setTitle("");
        }
        mRevealContactName = !mWhisperMode;
    }

    private void retryMessageAsync(long messageId) {
        new RetryMessageTask(getActivity(), messageId).execute();
    }

    /**
     * Takes a snapshot of the text and images, then clears the compose area even when there is
     * nothing to send; with blank text and no attachments no task starts.
     */
    private void sendMessageAsync() {
        String text = getTrimmedEditText();
        boolean bText = !TextUtils.isEmpty(text);

        int nAttachments = mAttachments.size();

        ImageHolder[] attachments = null;
        if (nAttachments > 0)
            attachments = new ImageHolder[nAttachments];

        // toArray fills the presized array, so the task gets its own copy before mAttachments is
        // cleared below.
        if (attachments != null)
            attachments = mAttachments.toArray(attachments);

        mAttachButton.setEnabled(true);
        mAttachments.clear();
        mAttachments.trimToSize();

        mAttachmentGroup.removeAllViews();
        onShowAttachments(false);

        mEditField.setText("");
        // Stays disabled until updateViews sees new text or an attachment.
        mSendButton.setEnabled(false);

        if (bText || (attachments != null))
            new SendMessageTask(getActivity(), attachments, text).execute();
    }

    /**
     * Sets the contact and key, refreshes the action items only when the multiple-key flag flips,
     * and marks this contact as current for alerts; for example, two stored keys turn the flag on.
     */
    private void setContactAndPublicKey(long contactId, String publicKey) {
        setContactId(contactId);
        setPublicKey(publicKey);

        ContactKeyTable keyTable = ContactKeyTable.getInstance();
        Collection<Long> keys = (keyTable == null) ? null : keyTable.getKeysForContact(contactId);
        int nKeys = (keys == null) ? 0 : keys.size();
        boolean bHasMultiplePublicKeys = (nKeys > 1);
        if (bHasMultiplePublicKeys != mHasMultiplePublicKeys) {
            mHasMultiplePublicKeys = bHasMultiplePublicKeys;
            updateActionItems();
        }

        AlertManager.setCurrentContactId(this, contactId);
    }

    private void setContactAndViews(long contactId, String publicKey) {
        setContactAndPublicKey(contactId, publicKey);
        updateViews();
    }

    private String getPublicKey() { return mPublicKey; }
    /**
     * Empty or null input is ignored, so the current key is never cleared by a lookup that found
     * nothing.
     */
    private void setPublicKey(String publicKey) {
        if (!TextUtils.isEmpty(publicKey))
            mPublicKey = publicKey;
    }

    /**
     * Does nothing unless resumed. In whisper mode a masked name keeps only its first letter
     * followed by DOTS; for example, a six-letter name becomes one letter and five dots.
     */
    private void setupActionBar()
    {
        if (isResumed()) {
            final ActionBar actionBar = getActionBar();
            String name = getString(R.string.unknown_contact);
            Contact contact = getContact();
            if (contact != null)
                name = contact.getNameToShow(name);

            if (mWhisperMode && !TextUtils.isEmpty(name)) {
                if (mRevealContactName) {
                    // While the name is revealed the messages are blurred, and masking the name
                    // removes the blur.
                    showBlur(true);
                } else {
                    name = name.substring(0, 1) + DOTS;
                    showBlur(false);
                }
            }
            actionBar.setTitle(name);
        }
    }

    private void setupUpHomeButton() {
        // in single pane mode the up button returns to the contact list
        if (!isDualPane()) {
            setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
                @Override
                public boolean onUpPressed(boolean isDualPane) {
                    ((ChatActivity) getActivity()).switchMasterFragment(ChatActivity.MasterFragment.CONTACT_LIST, null, false);
                    return true;
                }
            });
        }
    }

    /**
     * Showing blur captures the current list into a bitmap, hides the list and displays the bitmap
     * in its place. Hiding it reverses this and also runs when there is no overlay.
     */
    private void showBlur(boolean bShow) {
        if (bShow) {
            if (mBlurOverlay != null) {
                BlurCapturedImage capture = new BlurCapturedImage();
                Bitmap blurOverlay = capture.captureView(mMessagesList);
                capture.release();

                mMessagesList.setVisibility(View.INVISIBLE);
                mBlurOverlay.setImageBitmap(blurOverlay);
                mBlurOverlay.setVisibility(View.VISIBLE);

                mBlurShowing = true;
            }
        } else {
            mBlurShowing = false;

            if (mBlurOverlay != null)
                mBlurOverlay.setVisibility(View.GONE);

            mMessagesList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the pending capture file if there is one; otherwise it creates image_capture_<next
     * tag> in the external cache, which needs a cache dir and mounted external storage.
     */
    private void startCameraActivity() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Activity activity = getActivity();
        PackageManager pm = activity.getPackageManager();
        if (intent.resolveActivity(pm) == null) {
            error("Unable to start camera");
        } else {
            Uri uri = null;

            if (isCameraCaptureBusy()) {
                // the stored value is a file path, not a uri string
                uri = Uri.fromFile(new File(mCameraCaptureFilename));
            } else {
                File f = activity.getExternalCacheDir();
                if ((f != null) && Environment.getExternalStorageState().contentEquals(Environment.MEDIA_MOUNTED)) {
                    int attachmentTag = getNextAttachmentTag();
                    File file = new File(f, "image_capture_" + attachmentTag);
                    uri = Uri.fromFile(file);
                }

                if (uri == null) {
                    error("Unable to create image cache");
                } else {
                    // Recording the path marks the capture as pending before the camera starts,
                    // which onActivityResult relies on.
                    mCameraCaptureFilename = uri.getPath();
                }
            }

            // The camera is only launched once a target file is known and recorded.
            if ((uri != null) && isCameraCaptureBusy()) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(intent, AbstractBaseFragment.RequestCode.CAMERA_IMAGE);
            }
        }
    }

    private void startGalleryActivity() {
        // A gallery pick is skipped while a capture is pending; onClickAttach sends the user back
        // to the camera in that case.
        if (!isCameraCaptureBusy()) {
            Intent intent = new Intent(Intent.ACTION_PICK);

            Activity activity = getActivity();
            PackageManager pm = activity.getPackageManager();
            intent.setType("image/*");
            if (intent.resolveActivity(pm) == null) {
                error("Unable to start photo gallery");
            } else {
                startActivityForResult(intent, AbstractBaseFragment.RequestCode.GALLERY_IMAGE);
            }
        }
    }

    /**
     * Opens the preview only when the attachment and its owning message both load; an id of -1
     * from a missing tag finds nothing.
     */
    private void onClickPicture(long attachmentId) {
        AttachmentTable attachmentTable = AttachmentTable.getInstance();
        Attachment attachment = (attachmentTable == null) ? null : attachmentTable.getAttachment(attachmentId);

        if ((attachment != null) && attachment.isValid()) {
            ContactMessageTable messageTable = ContactMessageTable.getInstance();
            ContactMessage message = (messageTable == null) ? null : messageTable.getMessage(attachment.mMessageId);
            if (message != null) {
                Intent intent = new Intent(getActivity(), PreviewAttachmentActivity.class);

                intent.putExtra("messageId", message.getDatabaseKey());
                intent.putExtra("attachmentId", attachmentId);

                startActivityForResult(intent, AbstractBaseFragment.RequestCode.PREVIEW_ATTACHMENT);
            }
        }
    }

    private void onShowAttachments(boolean bShow) {
        mAttachmentContainer.setVisibility((bShow) ? View.VISIBLE : View.GONE);
        updateViews();
    }

    /**
     * invalidateOptionsMenu reruns onCreateOptionsMenu, which is where mIsCallOnGoing changes the
     * icon.
     */
    private void updateInCallStatus() {
        Activity activity = getActivity();
        if ((activity != null) && (mCallManager != null)) {
            mIsCallOnGoing = mCallManager.isInCall();
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Ignores messages that belong to other contacts or that cannot be found.
     */
    private void updateMessageSent(long messageId) {
        ContactMessage message = ContactMessageTable.getInstance().getMessage(messageId);
        if (message != null && message.getContactId() == mContactId)
            mMessageAdapter.updateMessage(message);
    }

    /**
     * Posted through runOnUiThread with getActivity(). Unread messages switch to the matching
     * "received" colour and text; normal mode with nothing unread also uses BleepMessageModeText
     * for the text.
     */
    private void updateModeButton(final boolean haveUnread) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mModeButton != null) {
                    final Resources res = getResources();
                    int bgColor = R.color.BleepMessageModeBG;
                    int textColor = R.color.BleepWhite;
                    int text = R.string.message_mode;

                    if (mWhisperMode) {
                        if (haveUnread) {
                            bgColor = R.color.BleepWhisperModeReceivedBG;
                            text = R.string.whisper_received_mode;
                        } else {
                            bgColor = R.color.BleepWhisperModeBG;
                            text = R.string.whisper_mode;
                        }
                    } else if (haveUnread) {
                        bgColor = R.color.BleepMessageModeReceivedBG;
                        text = R.string.message_received_mode;
                    } else {
                        textColor = R.color.BleepMessageModeText;
                    }

                    mModeButton.setBackgroundColor(res.getColor(bgColor));
                    mModeButton.setTextColor(res.getColor(textColor));
                    mModeButton.setText(res.getText(text));
                    mModeButton.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Send needs a public key plus an attachment or non-blank text; for example, with a key set,
     * text of only spaces and no images it stays disabled. Nothing changes when detached or
     * without a contact.
     */
    private void updateViews() {
        if (getActivity() != null) {
            Contact contact = getContact();
            if (contact != null) {
                mEditField.setHint(contact.isOnline() ? (mWhisperMode ? R.string.conv_enter_new_whisper : R.string.conv_enter_new_message)
                        : R.string.conv_enter_new_message_user_offline);

                final boolean bPublicKey = !TextUtils.isEmpty(getPublicKey());
                final int n = mAttachments.size();
                mAttachButton.setEnabled(n < MAX_ATTACHMENTS_TO_SEND);
                mSendButton.setEnabled(bPublicKey && (((n > 0) || !TextUtils.isEmpty(getTrimmedEditText()))));
            }
        }
    }

    /**
     * Shows the activity's loading indicator while the image is decoded, then queues the result as
     * an attachment; a null result is only logged.
     */
    private class AttachImageTask extends AbstractAttachImageTask {
        public AttachImageTask(boolean bFromCamera, Uri uri, String cameraCaptureFileName, int orientationDegrees) {
            super(bFromCamera, uri, cameraCaptureFileName, orientationDegrees);
        }

        @Override
        protected ContentResolver getContentResolver() {
            Activity activity = getActivity();
            return (activity == null) ? null : activity.getContentResolver();
        }

        @Override
        protected void onPostExecute(ImageHolder imageHolder) {
            super.onPostExecute(imageHolder);

            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.hideLoading();
            }

            if (imageHolder != null) {
                info("processed " + imageHolder.mImageData.length + " bytes");
                addImageAttachment(imageHolder);
            } else {
                err("failed to load image");
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            BaseActivity activity = getBaseActivity();
            if (activity != null) {
                activity.showLoading();
            }
        }
    }

    /**
     * Retries one stored message through the shared adapter and message manager, prefixing log
     * lines with the task name.
     */
    private class RetryMessageTask extends AbstractRetryMessageTask {
        public RetryMessageTask(Context context, long messageId) {
            super(context, messageId, mMessageAdapter, mMessageManager);
        }

        @Override
        protected void onErr(String text) {
            err("RetryMessageTask: " + text);
        }

        @Override
        protected void onInfo(String text) {
            info("RetryMessageTask: " + text);
        }
    }

    /**
     * The key and contact id are read when the task is built, so a key chosen later does not
     * affect messages already queued. Whisper messages get WHISPER_TIMEOUT and normal ones 0.
     */
    private class SendMessageTask extends AbstractSendMessageTask {
        public SendMessageTask(Context context, ImageHolder[] imageHolders, String text) {
            super(context, imageHolders, text,
                    (mWhisperMode) ? ContactMessage.WHISPER_TIMEOUT : 0, mContactId, getPublicKey(), mMessageAdapter, mMessageManager);
        }

        @Override
        protected void addMessage(ContactMessage message) {
            mMessageAdapter.addMessage(message);
            // Scrolls to the newly added last row so the sent message is visible.
            mMessagesList.setSelection(mMessageAdapter.getCount() - 1);
        }

        @Override
        protected void onErr(String text) {
            err("SendMessageTask: " + text);
        }

        @Override
        protected void onInfo(String text) {
            info("SendMessageTask: " + text);
        }
    }
}
