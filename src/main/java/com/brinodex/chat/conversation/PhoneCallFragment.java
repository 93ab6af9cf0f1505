/*
 * Runs the screen for a single voice call with one contact. onCreate gets the CallManager from the
 * chat service, either at once or after binding, and may start an outgoing call. onResume, through
 * updateOnCallManagerAvailable, draws the avatar, name, header, incoming-call buttons and controls
 * from the call's status, and registers the fragment as a listener so later updates redraw the
 * page. onPause unregisters it and stops the once-a-second duration timer. When the call
 * disconnects or fails, or no call exists, the fragment leaves the screen, and a saved-state flag
 * stops a recreated fragment from starting the call again.
 */
package com.brinodex.chat.conversation;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.chatserver.ChatCore;
import com.brinodex.chat.chatserver.ChatServerService;
import com.brinodex.chat.chatserver.IChatServerServiceBinder;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.dialogs.OutputDeviceDialog;
import com.brinodex.chat.managers.AlertManager;
import com.brinodex.chat.managers.CallManager;
import com.brinodex.chat.modal.Call;
import com.brinodex.chat.util.BitmapUtil;
import com.brinodex.chat.util.CircleImageTransformation;
import com.brinodex.chat.util.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PhoneCallFragment extends BaseChatFragmentWithoutRetry implements View.OnClickListener, CallManager.CallListener {
    /**
     * Input volume handed to ChatCore when muting (0) or unmuting (100) in onClickMute.
     */
    private static final int VOLUME_MIN = 0;
    private static final int VOLUME_MAX = 100;

    public static final String KEY_CONTACT_ID = "contact_id";
    public static final String KEY_PUBLIC_KEY = "public_key";
    public static final String KEY_START_CALL = "start_call";
    public static final String KEY_IS_SOURCE_CONTACT_CONVO = "isSourceContactConvo";
    /**
     * Only ever written to saved state, never read from the arguments.
     */
    public static final String KEY_IGNORE_START_CALL = "ignoreStartCall";

    /**
     * Posts updateTimeTask on the thread that created the fragment, so the duration text is
     * changed there.
     */
    private final Handler timeHandler = new Handler();

    private TextView txtHeader;
    private TextView txtContactName;
    private TextView txtIsCalling;
    private ImageView contactAvatar;
    private ImageButton muteButton;
    private ImageButton outputDeviceButton;
    private ImageButton goToConversationButton;
    private View callingControlLayout;
    private TextView txtCallDuration;
    private View incomingCallLayout;

    private CallManager callManager;

    /**
     * Guards completeCall so the timer is stopped and the screen exited only once, even if a
     * cancelled loading dialog and a disconnect update both arrive.
     */
    private boolean callCompleted = false;

    /**
     * Contact of an outgoing call started by initCallManager, kept until the next onResume so the
     * page can be drawn before the manager has call info; -1 means none.
     */
    private long mInitialContactId = -1;

    private boolean cameFromConversationWithCallContact = false;

    /**
     * Reschedules itself every second whether or not a call is active; it stops only when
     * removeCallbacks runs in onPause, completeCall or updatePage.
     */
    private final Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (callManager.isInCall()) {
                txtCallDuration.setText(Utils.getPhoneCallDuration(callManager.getCallInfo().getCallStart()));
            }

            timeHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // The contact id, public key and start flag all come from the arguments, so the fragment
        // cannot work without them.
        if (args == null) {
            throw new IllegalArgumentException("Missing arguments");
        }

        boolean ignoreStartCall = false;

        if (savedInstanceState != null) {
            ignoreStartCall = savedInstanceState.getBoolean(KEY_IGNORE_START_CALL, false);
        }

        final long contactId = args.getLong(KEY_CONTACT_ID, -1);
        final boolean startCall;
        // Example: on first creation with start_call true, the call is started; after a rotation
        // the saved state carries ignoreStartCall true, so startCall is false and initCallManager
        // requires an existing call instead.
        if (ignoreStartCall) {
            startCall = false;
        } else {
            startCall = args.getBoolean(KEY_START_CALL, false);
        }
        final String publicKey = args.getString(KEY_PUBLIC_KEY);

        cameFromConversationWithCallContact = (savedInstanceState == null)
                ? args.getBoolean(KEY_IS_SOURCE_CONTACT_CONVO, false) // taking the argument only if it is a new page
                : savedInstanceState.getBoolean(KEY_IS_SOURCE_CONTACT_CONVO, false); // keeping source from state in case of config change (i.e. rotating screen)

        // The contact is registered here and cleared again in onPause.
        AlertManager.setCurrentContactId(this, contactId);

        BaseActivity activity = getBaseActivity();
        ChatServerService serv = activity.getChatService();
        // If the service is not bound yet, initCallManager runs later in the bind callback,
        // possibly after onResume has already found callManager null.
        if (serv == null) {
            activity.bindToChatService(new IChatServerServiceBinder() {
                @Override
                public void onBindToChatServerService(ChatServerService service) {
                    callManager = service.getCallManager();
                    initCallManager(callManager, startCall, contactId, publicKey);
                }
            });
        } else {
            callManager = serv.getCallManager();
            initCallManager(callManager, startCall, contactId, publicKey);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // if config changed (i.e. rotating screen), the argument must be ignored.
        // Otherwise, when returning the call fragment after the change, instead of retaking any changes in call state, the call will be initiated again
        outState.putBoolean(KEY_IGNORE_START_CALL, true);
        // Keeps the original source across recreation, because only the first creation reads it
        // from the arguments.
        outState.putBoolean(KEY_IS_SOURCE_CONTACT_CONVO, cameFromConversationWithCallContact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_phone_call, container, false);

        txtHeader = (TextView) rootView.findViewById(R.id.call_header);
        txtContactName = (TextView) rootView.findViewById(R.id.contact_name);
        txtIsCalling = (TextView) rootView.findViewById(R.id.call_is_calling);
        contactAvatar = (ImageView) rootView.findViewById(R.id.phone_contact_avatar);

        callingControlLayout = rootView.findViewById(R.id.call_controls_layout);
        txtCallDuration = (TextView) rootView.findViewById(R.id.call_duration);
        incomingCallLayout = rootView.findViewById(R.id.call_incoming_layout);
        muteButton = (ImageButton) rootView.findViewById(R.id.mute_button);
        outputDeviceButton = (ImageButton) rootView.findViewById(R.id.output_device_button);
        goToConversationButton = (ImageButton) rootView.findViewById(R.id.go_to_conv_button);

        muteButton.setOnClickListener(this);
        outputDeviceButton.setOnClickListener(this);
        goToConversationButton.setOnClickListener(this);
        rootView.findViewById(R.id.btn_layout_answer).setOnClickListener(this);
        rootView.findViewById(R.id.btn_layout_ignore).setOnClickListener(this);
        rootView.findViewById(R.id.btn_layout_end).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Up navigation pops the back stack up to and including the call entry, and returns true
        // so the press counts as handled.
        setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
            @Override
            public boolean onUpPressed(boolean isDualPane) {
                // need to exit call screen
                getFragmentManager().popBackStack(ChatActivity.DetailFragment.CALL.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                return true; // signal we handled this
            }
        });
    }

    private void initCallManager(CallManager callManager, boolean startCall, long contactId, String publicKey) {
        this.callManager = callManager;

        if (startCall) {
            // Remembering the id lets onResume draw the page while getCallInfo() is still null for
            // the new call.
            mInitialContactId = contactId;
            // there's an active call already
            //  do nothing, i.e., don't start another call
            if (callManager.getCallInfo() == null) {
                callManager.startCall(getActivity(), contactId, publicKey);
            }
        }
        else if (!callManager.isInCall()) {
            exitCallScreen(); // no call in progress -> no screen -> bailout...
            return;
        }

        // When binding was asynchronous, onResume ran with no manager and drew nothing, so the
        // page is drawn here; otherwise onResume does it.
        if (isResumed()) {
            updateOnCallManagerAvailable(contactId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null manager means binding is still pending, and initCallManager will do this work
        // once it arrives.
        if (callManager != null) {
            if (callManager.isInCall()) {
                updateOnCallManagerAvailable();
            } else if (mInitialContactId == -1) {
                exitCallScreen(); // this is a client error (i.e., UI goes to a non-existing call)
            } else {
                updateOnCallManagerAvailable(mInitialContactId);
            }
        }

        // Cleared so that later resumes rely only on the manager's call info.
        mInitialContactId = -1;
    }

    @Override
    public void onPause() {
        super.onPause();

        AlertManager.clearCurrentContactId(this);

        // Removing the tick and the listener here matches the re-adding done by
        // updateOnCallManagerAvailable on the next resume.
        timeHandler.removeCallbacks(updateTimeTask);

        if (callManager != null) {
            callManager.removeListener(this);
        }

        // The action bar is customised only in single-pane mode, so it is restored only then.
        if (!((BaseActivity) getActivity()).isDualPane()) {
            resetActionBar();
        }
    }

    @Override
    protected void onStyleActionBar(ActionBar actionBar) {
        setActionBarBackgroundColor(actionBar, getResources().getColor(R.color.bleep_black));
    }

    /**
     * Titles the action bar with the contact's name, with "Phone Call" as the fallback. It shows a
     * round default icon at once and swaps in the remote avatar when Picasso finishes loading it;
     * unknown contacts leave the bar untouched.
     */
    private void setupActionBar(long contactId) {
        Contact contact = ContactTable.getInstance().getContact(contactId);

        if (contact != null) {
            Activity activity = getActivity();
            ActionBar actionBar = activity.getActionBar();

            actionBar.setTitle(contact.getNameToShow("Phone Call"));

            // define default avatar image for the action bar icon
            Bitmap defaultContactPicture = BitmapFactory.decodeResource(getResources(),  R.drawable.ic_contact_picture);
            defaultContactPicture = BitmapUtil.makeCircleBitmap(defaultContactPicture);
            Drawable defaultRoundedContactPicture = new BitmapDrawable(getResources(), defaultContactPicture);

            String avatarUri = contact.getAvatarUri();

            // the default avatar is displayed while the custom avatar is being loaded
            actionBar.setIcon(defaultRoundedContactPicture);

            if (!TextUtils.isEmpty(avatarUri)) {
                // The result goes to the actionbarIconTarget field, so one target object handles
                // every load.
                Picasso.with(activity)
                    .load(avatarUri)
                    .transform(new CircleImageTransformation())
                    .into(actionbarIconTarget);
            }
        }
    }

    /**
     * Clears the icon with a transparent drawable and empties the title, undoing setupActionBar.
     */
    private void resetActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            actionBar.setTitle("");
            actionBar.show();
        }
    }

    /**
     * Derives the contact id from the current call, using -1 when there is no call info yet.
     */
    private void updateOnCallManagerAvailable() {
        final Call call = callManager.getCallInfo();
        final long contactId = call == null ? -1 : call.getContactId();
        updateOnCallManagerAvailable(contactId);
    }

    /**
     * A -1 id falls back to the active call's contact, e.g. after an outgoing call's id was reset.
     * If it is still -1, nothing is drawn, but the listener is still added so a later update can
     * draw the page.
     */
    private void updateOnCallManagerAvailable(long contactId) {
        long currentContactId = contactId;
        if (currentContactId == -1 && callManager.isInCall()) {
            currentContactId = callManager.getCallInfo().getContactId();
        }

        if (currentContactId != -1) {
            if (!isDualPane()) {
                setupActionBar(currentContactId);
            }
            AlertManager.setCurrentContactId(this, currentContactId);
            updatePage(currentContactId);
        }

        // Called on every resume, so it pairs with removeListener in onPause.
        callManager.addListener(this);
    }

    /**
     * Each callback checks getActivity() because the load can finish after the fragment is
     * detached.
     */
    private final Target actionbarIconTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (getActivity() != null) {
                Drawable d = new BitmapDrawable(getResources(), bitmap);
                getActivity().getActionBar().setIcon(d);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (getActivity() != null) {
                getActivity().getActionBar().setIcon(R.drawable.ic_contact_picture);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * Picks the image in priority order: the incognito picture, then the default picture when
     * there is no URL, then the remote image cropped to a circle, with the default picture on
     * error.
     */
    private void loadAvatarImage(String urlImage, boolean isIncognito) {
        if (isIncognito) {
            Picasso.with(getActivity())
                .load(R.drawable.ic_profile_call_incog)
                .into(contactAvatar);
        } else if (TextUtils.isEmpty(urlImage)) {
            Picasso.with(getActivity())
                .load(R.drawable.ic_profile_call)
                .into(contactAvatar);
        } else {
            Picasso.with(getActivity())
                .load(urlImage)
                .transform(new CircleImageTransformation())
                .error(R.drawable.ic_profile_call)
                .into(contactAvatar);
        }
    }

    private String getContactName(Contact contact) {
        return contact.getNameToShow(getString(R.string.unknown_contact));
    }

    /**
     * The contact from ContactTable is used without a null check, so the id must belong to a
     * stored contact.
     */
    private void updatePage(long contactId) {
        final Contact contact = ContactTable.getInstance().getContact(contactId);

        loadAvatarImage(contact.getAvatarUri(), contact.isIncognito());
        txtContactName.setText(getContactName(contact));

        // no call info yet: the call is still being set up
        if (callManager != null && callManager.getCallInfo() == null) {
            txtHeader.setVisibility(View.GONE);
            incomingCallLayout.setVisibility(View.GONE);

            final BaseActivity activity = (BaseActivity) getActivity();
            // Cancelling the connecting dialog ends the call and leaves the screen; otherwise
            // onCallUpdated hides the dialog when the first update arrives.
            activity.showLoading(getString(R.string.call_connecting, getContactName(contact)), true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callManager.endCall(getActivity());
                    completeCall();
                }
            });
        } else {
            // Without a manager, the page is drawn as CONNECTING.
            final Call.CallStatus callStatus = callManager != null ? callManager.getCallInfo().getStatus() : Call.CallStatus.CONNECTING;

            // CONNECTING and RINGING show controls but disable them; INCOMING hides the controls
            // and shows answer and ignore; ACTIVE and ACCEPTING enable the controls and start the
            // duration timer. Any other status leaves the views as they were.
            switch (callStatus) {
                case CONNECTING:
                case RINGING:
                    txtIsCalling.setVisibility(View.GONE);
                    txtHeader.setVisibility(View.VISIBLE);
                    incomingCallLayout.setVisibility(View.GONE);
                    updateCallControlsLayout(true, false);
                    break;

                case INCOMING:
                    txtIsCalling.setVisibility(View.VISIBLE);
                    txtHeader.setVisibility(View.GONE);
                    incomingCallLayout.setVisibility(View.VISIBLE);
                    updateCallControlsLayout(false, false);
                    break;

                case ACTIVE:
                case ACCEPTING:
                    txtIsCalling.setVisibility(View.GONE);
                    txtHeader.setVisibility(View.VISIBLE);
                    txtHeader.setText(R.string.call_call_with);
                    updateCallControlsLayout(true, true);
                    incomingCallLayout.setVisibility(View.GONE);

                    txtCallDuration.setVisibility(View.VISIBLE);
                    txtCallDuration.setText(Utils.getPhoneCallDuration(callManager.getCallInfo().getCallStart()));

                    // Removing before posting keeps repeated updates from stacking several
                    // one-second loops.
                    timeHandler.removeCallbacks(updateTimeTask);
                    timeHandler.postDelayed(updateTimeTask, 1000);
                    break;
            }

            // Must follow the switch, because the icon depends on the enabled state the switch
            // just set.
            updateCallButtons();
        }
    }

    /**
     * Hides the whole control row, or shows it with the mute, output and conversation buttons all
     * enabled or all disabled together.
     */
    private void updateCallControlsLayout(boolean shouldBeVisible, boolean shouldEnabled) {
        if (shouldBeVisible) {
            callingControlLayout.setVisibility(View.VISIBLE);

            if (shouldEnabled) {
                muteButton.setEnabled(true);
                outputDeviceButton.setEnabled(true);
                goToConversationButton.setEnabled(true);
            } else {
                muteButton.setEnabled(false);
                outputDeviceButton.setEnabled(false);
                goToConversationButton.setEnabled(false);
            }
        } else {
            callingControlLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the disabled icon when the mute button is disabled, the mute icon when the current
     * call is muted, and the speaker icon otherwise.
     */
    private void updateCallButtons() {

        if (!muteButton.isEnabled()) {
            muteButton.setImageResource(R.drawable.ic_mute_disabled);
        } else if (callManager != null && callManager.getCallInfo() != null && callManager.getCallInfo().isMuted()) {
            muteButton.setImageResource(R.drawable.ic_mute);
        } else {
            muteButton.setImageResource(R.drawable.ic_speaker_on);
        }
    }

    /*
    * CallManager.CallListener implementation
    */

    @Override
    public void onCallUpdated(final Call call) {
        final BaseActivity activity = getBaseActivity();
        // A detached fragment ignores updates.
        if (activity != null) {

            // A null call or DISCONNECTED status ends the screen; any other status redraws the
            // page for that call's contact.
            if (call == null || call.getStatus() == Call.CallStatus.DISCONNECTED) {
                completeCall();
            } else {
                updatePage(call.getContactId());
            }

            // Closes the connecting dialog opened in updatePage, in both branches.
            activity.hideLoading();
        }
    }

    @Override
    public void onCallFailed(final Call call) {
        if (getActivity() != null) {
            // The error is reported first, before the screen closes.
            error(R.string.call_error);
            // the call is gone: the screen and its connecting dialog close as when a call ends
            onCallUpdated(null);
        }
    }

    /*
    * Button Actions
    */

    private void onClickMute() {
        // Does nothing before the manager is bound or while the call has no info.
        if (callManager == null) return;

        final Call currentCall = callManager.getCallInfo();
        if (currentCall == null) return;

        // Flips the local flag first so the icon changes at once; the audio change follows
        // asynchronously.
        currentCall.setMuted(!currentCall.isMuted());

        updateCallButtons();

        BaseActivity activity = getBaseActivity();
        ChatServerService chatServerService =
            (activity == null) ? null : activity.getChatService();

        // Without a bound service, only the flag and icon change.
        if (chatServerService != null) {
            // the input volume is applied on the chat thread
            chatServerService.postToChatThread(new Runnable(){ public void run(){
                // Reads isMuted when the runnable executes, so it applies the flag's value at that
                // moment.
                ChatCore.setInputVolume(currentCall.isMuted() ? VOLUME_MIN : VOLUME_MAX, true);
            }});
        }
    }

    /**
     * The dialog is shown without arguments.
     */
    private void onClickOutputDevice() {
        OutputDeviceDialog d = new OutputDeviceDialog();
        showCustomDialog(d);
    }

    /**
     * The end, ignore and answer actions only ask the manager; the page changes when it reports
     * back through onCallUpdated.
     */
    private void onClickEndCall() {
        if (callManager.isInCall()) {
            callManager.endCall(getActivity());
        }
    }

    private void onClickIgnoreCall() {
        if (callManager.isInCall()) {
            callManager.rejectCall(callManager.getCallInfo().getId());
        }
    }

    private void onClickAnswerCall() {
        if (callManager.isInCall()) {
            callManager.acceptCall();
        }
    }

    /**
     * Stops the timer before leaving, because the tick would otherwise keep reposting itself.
     */
    private void completeCall() {
        if (!callCompleted) {
            callCompleted = true;

            timeHandler.removeCallbacks(updateTimeTask);

            exitCallScreen();
        }
    }

    /**
     * Does nothing when detached. With an empty back stack, the call screen is the top level, so
     * the contact list replaces it; otherwise the stack is popped up to and including the call
     * entry.
     */
    private void exitCallScreen() {
        if (getActivity() != null && getFragmentManager() != null) {
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                ((ChatActivity) getActivity()).switchMasterFragment(ChatActivity.MasterFragment.CONTACT_LIST, null, false);
            } else {
                getFragmentManager().popBackStack(ChatActivity.DetailFragment.CALL.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    /**
     * Does nothing while there is no call info. If the user came from this contact's conversation,
     * popping the call screen returns there; otherwise a conversation is opened with the
     * is_from_call flag.
     */
    private void goToConversation() {
        final Call call = callManager == null ? null : callManager.getCallInfo();
        if (call != null) {
            if (cameFromConversationWithCallContact) {
                exitCallScreen();
            } else {
                final Bundle args = new Bundle();
                args.putLong(KEY_CONTACT_ID, call.getContactId());
                args.putBoolean("is_from_call", true);
                ((ChatActivity) getActivity()).switchDetailFragment(ChatActivity.DetailFragment.CONVERSATION, args);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Views whose id is not listed are ignored.
        switch (v.getId()) {
            case R.id.mute_button:
                onClickMute();
                break;
            case R.id.output_device_button:
                onClickOutputDevice();
                break;
            case R.id.go_to_conv_button:
                goToConversation();
                break;
            case R.id.btn_layout_answer:
                onClickAnswerCall();
                break;
            case R.id.btn_layout_ignore:
                onClickIgnoreCall();
                break;
            case R.id.btn_layout_end:
                onClickEndCall();
                break;
        }
    }

}
