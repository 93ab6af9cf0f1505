/*
 * Backs a chat list with one contact's messages: a cursor of message keys (reopened by requery)
 * gives the row count, and each row's full message is fetched from ContactMessageTable on demand.
 * getView picks a layout from the row's view type (plain or date-separated, message or call) and
 * whether the user sent it. It reuses a recycled row only when both match the row's ViewHolder,
 * then fills the text, status line, avatar, attachment thumbnails and whisper animation.
 * Thumbnails come from BitmapCache when present; otherwise an ImageLoaderTask fetches, frames and
 * caches them in doInBackground and drops the result if the image view has since been rebound.
 * Neighbouring rows are read to decide date headers, avatar hiding and whether a timestamp shows.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;
import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.ContactMessage;
import com.brinodex.chat.database.ContactMessageTable;
import com.brinodex.chat.managers.WhisperManager;
import com.brinodex.chat.util.BitmapCache;
import com.brinodex.chat.util.BitmapUtil;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.DateUtils;
import com.brinodex.chat.util.EnumEncoder;

import java.util.Date;
import java.util.List;

/**
 * Message adapter delegate
 */
public class MessageAdapter extends AbstractBaseAdapter 
{
    /**
     * A listener for events fired by the message adapter
     */
    public interface MessageAdapterListener
    {
        /**
         * Called when a message is read
         */
        void onMessageRead( ContactMessage message );
    }

    /**
     * Key name of the attachment error image
     */
    private static final String ATTACHMENT_ERROR_UUID = "attachment_error";
    /**
     * Milliseconds in one minute
     */
    private static final int MS_ONE_MINUTE = 60000;
    /**
     * The view types
     */
    private enum ViewType
    {
        /**
         * MESSAGE is the default and is also used for loading rows and for every whisper message;
         * getViewType picks the other three from the message type and whether the previous row is
         * on the same day.
         */
        MESSAGE, 
        SEPARATOR,
        PHONE_CALL,
        PHONE_CALL_SEPARATOR,
    }
    /**
     * The view type encoder
     */
    private static final EnumEncoder<ViewType> gViewTypeEncoder = new EnumEncoder<ViewType>( ViewType.class );

    /**
     * Contact ID
     */
    private final long mContactId;
    /**
     * Contact name
     */
    private final String mContactName;
    /**
     * Friend avatar URL
     */
    private final String mFriendAvatarUrl;
    /**
     * Callback target
     */
    private final MessageAdapterListener mListener;
    /**
     * On click listener
     */
    private final View.OnClickListener mOnClickListener;
    /**
     * Whisper mode
     */
    private final boolean mWhisperMode;
    /**
     * Preview corner radius
     */
    private final int mPreviewCornerRadius;
    /**
     * Large preview size
     */
    private final int mLargePreviewSize;
    /**
     * Small preview size
     */
    private final int mSmallPreviewSize;
    /**
     * Message text color
     */
    private final int mMessageTextColor;
    /**
     * Section header text color
     */
    private final int mSectionTextColor;
    /**
     * Whisper text color
     */
    private final int mWhisperTextColor;

    /**
     * The cursor
     */
    private Cursor mCursor;

    /**
     * MessageAdapter constructor
     * @param context      the context
     * @param whisperMode  in whisper mode?
     * @param textColor    the section header text color
     * @param contactId    the contact ID
     * @param contactName  the contact name
     * @param friendAvatarUrl  the friend avatar URL
     * @param listener     the listener
     * @param onClickListener  the on click listener
     */
    public MessageAdapter( Context context, boolean whisperMode, int textColor, long contactId, 
            String contactName, String friendAvatarUrl, MessageAdapterListener listener, View.OnClickListener onClickListener )
    {
        // Preview sizes and the corner radius are read once as pixel sizes, so loadAttachments and
        // makeFramedAttachmentImage use the same dimensions for each slot.
        Resources res = context.getResources();
        mContactId = contactId;
        mContactName = contactName;
        mFriendAvatarUrl = friendAvatarUrl;
        mListener = listener;
        mOnClickListener = onClickListener;
        mWhisperMode = whisperMode;
        mPreviewCornerRadius = res.getDimensionPixelSize( R.dimen.BleepPreviewCornerRadius );
        mLargePreviewSize = res.getDimensionPixelSize( R.dimen.BleepLargePreviewSize );
        mSmallPreviewSize = res.getDimensionPixelSize( R.dimen.BleepSmallPreviewSize );
        // Used for received rows, and for sent rows outside whisper mode; sent rows in whisper
        // mode use mWhisperTextColor instead (see getView).
        mMessageTextColor = res.getColor( R.color.title_grey );
        // Unlike the other colors, the section header color comes from the caller rather than from
        // resources.
        mSectionTextColor = textColor;
        mWhisperTextColor = res.getColor( R.color.BleepWhite );
    }

    /**
     * Notifies the adapter that a message has been deleted
     */
    public void onMessageDeleted( long messageId )
    {
        // The cursor must be reopened because the row count changes; the message ID itself is not
        // used.
        requery();
    }

    /**
     * Notifies the adapter that a message has expired
     */
    public void onMessageExpired( long messageId )
    {
        // Only a redraw happens here: the key cursor is kept, and rebinding makes getView fetch
        // each message afresh from the table.
        notifyDataSetChanged();
    }

    /**
     * Performs a requery of the underlying adapter data
     */
    public void requery()
    {
        // Closing first releases the old cursor; notifyDataSetChanged must come last so the list
        // reads getCount and rows from the new cursor.
        closeCursor();
        openCursor();
        notifyDataSetChanged();
    }

    /**
     * Add a message to this adapter
     */
    public void addMessage( ContactMessage message )
    {
        // The message argument is not inserted directly; the new row appears because the reopened
        // key cursor now includes it.
        requery();
    }

    /**
     * Update a message in this adapter
     */
    public void updateMessage( ContactMessage message )
    {
        // The row count is unchanged, so a redraw is enough; getView fetches the updated message
        // from the table by ID.
        notifyDataSetChanged();
    }

    /**
     * Android requires getItemViewType to return values from 0 to this count minus one, so the
     * ViewType ordinals and the encoder's count must stay in step.
     */
    @Override
    public int getViewTypeCount()
    {
        return gViewTypeEncoder.getCount();
    }

    @Override
    public int getItemViewType( int position )
    {
        // Rows whose message cannot be loaded get ViewType.MESSAGE, which matches what getView
        // inflates for them.
        return getViewType( position, getMessage( position ) ).ordinal();
    }

    @Override
    public int getCount()
    {
        // A null cursor, which openCursor leaves when there is no table instance, means an empty
        // list.
        return mCursor == null ? 0 : mCursor.getCount();
    }

    @Override
    public Object getItem( int position )
    {
        // The item is the message's database ID as a Long, or -1 when the position is outside the
        // cursor.
        return Long.valueOf( getMessageId( position ) );
    }

    @Override
    public long getItemId( int position )
    {
        // IDs are positions, not message keys, so they shift when rows are added or removed.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        Context context = parent.getContext();
        View view = convertView;
        ContactMessage message = getMessage( position );
        // A row with no loadable message counts as sent, so it gets a fixed layout while it shows
        // only the loading spinner.
        boolean sent = message == null || message.getSource() == ContactMessage.Source.MYSELF;
        ViewType viewType = getViewType( position, message );
        ViewHolder holder = view == null ? null : (ViewHolder)view.getTag();
        // Each view type and sent/received pair inflates a different layout, so a recycled row is
        // reused only when both match; any mismatch forces a fresh inflate.
        boolean changed = holder == null || holder.mViewType != viewType || holder.mSent != sent;
        if ( changed ) {
            // In whisper mode, sent rows use the whisper text color; received rows always use the
            // regular message color.
            int textColor = sent && this.mWhisperMode ? mWhisperTextColor : mMessageTextColor;
            boolean separator = false;
            int layoutId = 0;
            switch ( viewType ) {
            // Unknown types fall through to the plain message layout.
            default :
            case MESSAGE : 
            case PHONE_CALL : 
                layoutId = sent ? R.layout.item_row_message_sent : R.layout.item_row_message_received;
                break;

            // Separator types use the layouts that add a date and time header above the bubble.
            case SEPARATOR : 
            case PHONE_CALL_SEPARATOR : 
                separator = true;
                layoutId = sent ? R.layout.item_row_message_sent_with_date_section : R.layout.item_row_message_received_with_date_section;
                break;
            }
            LayoutInflater inflater = LayoutInflater.from( context );
            // Inflating with attachToRoot false leaves attaching the row to the list view.
            view = inflater.inflate( layoutId, parent, false );
            holder = new ViewHolder( viewType, sent );
            holder.mMessageLoading = (ProgressBar)view.findViewById( R.id.message_loading );
            holder.mAvatarPhoto = (ImageView)view.findViewById( R.id.phone_contact_avatar );
            holder.mBubbleMessage = view.findViewById( R.id.bubble_message );
            holder.mPhoneCallImg = (ImageView)view.findViewById( R.id.call_img );
            holder.mMessage = (TextView)view.findViewById( R.id.message );
            holder.mMessageDate = (TextView)view.findViewById( R.id.message_date );
            holder.mPictureGroup = view.findViewById( R.id.picture_group );
            holder.mPicture1 = (ImageView)view.findViewById( R.id.picture_1 );
            holder.mPicture2Group = view.findViewById( R.id.picture_2_group );
            holder.mPicture2Left = (ImageView)view.findViewById( R.id.picture_2_left );
            holder.mPicture2Right = (ImageView)view.findViewById( R.id.picture_2_right );
            holder.mPicture3 = (ImageView)view.findViewById( R.id.picture_3 );
            holder.mPicture4Group = view.findViewById( R.id.picture_4_group );
            holder.mPicture4Left = (ImageView)view.findViewById( R.id.picture_4_left );
            holder.mPicture4Right = (ImageView)view.findViewById( R.id.picture_4_right );
            holder.mRetryGroup = view.findViewById( R.id.retry );
            // Colors are set only at inflate time; a reused row keeps them, which holds because
            // its sent flag matched and whisper mode is fixed for the adapter.
            holder.mMessage.setTextColor( textColor );
            holder.mMessageDate.setTextColor( textColor );
            TextView retryText = (TextView)view.findViewById( R.id.retry_text );
            retryText.setTextColor( textColor );
            // Only separator layouts have the section views; null titles tell the binding code
            // below to skip the header.
            if ( separator ) {
                holder.mSeparatorDateTitle = (TextView)view.findViewById( R.id.section_date );
                holder.mSeparatorDateTitle.setTextColor( mSectionTextColor );
                holder.mSeparatorTimeTitle = (TextView)view.findViewById( R.id.section_time );
                holder.mSeparatorTimeTitle.setTextColor( mSectionTextColor );
            } else {
                holder.mSeparatorTimeTitle = null;
                holder.mSeparatorDateTitle = null;
            }
            // All image slots and the retry group share one click listener, which can tell them
            // apart by their tags: an attachment ID from loadAttachment or a message ID from
            // enableRetry.
            holder.mPicture1.setOnClickListener( mOnClickListener );
            holder.mPicture2Left.setOnClickListener( mOnClickListener );
            holder.mPicture2Right.setOnClickListener( mOnClickListener );
            holder.mPicture3.setOnClickListener( mOnClickListener );
            holder.mPicture4Left.setOnClickListener( mOnClickListener );
            holder.mPicture4Right.setOnClickListener( mOnClickListener );
            holder.mRetryGroup.setOnClickListener( mOnClickListener );
            // Received rows keep the bubble background from their layout; only sent rows switch to
            // the whisper or regular right-hand bubble.
            if ( sent ) {
                holder.mBubbleMessage.setBackgroundResource( this.mWhisperMode 
                        ? R.drawable.whisper_bubble_right : R.drawable.message_bubble_right );
            }
            // The holder is stored on the view's tag so the next getView call that gets this view
            // as convertView can find it.
            view.setTag( holder );
        }
        // A null message (getMessage found no table or no message for this row's ID) shows only
        // the spinner, with the bubble and any old content hidden.
        if ( message == null ) {
            holder.showLoading( true );
        } else {
            holder.showLoading( false );
            String messageStr = message.getMessage();
            boolean isEmptyMessage = TextUtils.isEmpty( messageStr );
            ContactMessage.MessageType messageType = message.getMessageType();
            boolean isCallMessage = messageType == ContactMessage.MessageType.CALL_INFO;
            // A call row with a non-empty message counts as a completed call; an empty one counts
            // as an unanswered attempt.
            boolean isSuccCall = isCallMessage && !isEmptyMessage;
            // Header rows get the uppercased section date plus the time of the message that starts
            // the new day.
            if ( holder.mSeparatorDateTitle != null ) {
                holder.mSeparatorDateTitle.setText( message.getDateAsReadableStringForSection( context ).toUpperCase() );
            }
            if ( holder.mSeparatorTimeTitle != null ) {
                holder.mSeparatorTimeTitle.setText( message.getFormattedTime() );
            }

            // The listener is told each time an unread message is bound, so it can fire again on
            // later rebinds until the message's read flag changes.
            if ( !message.isRead() ) {
                mListener.onMessageRead( message );
            }

            // Call rows always show text: an empty call message becomes a "tried calling" line
            // naming the contact, worded by who placed the call, and a non-empty one is inserted
            // into the "were on call" string.
            if ( isCallMessage ) {
                if ( isEmptyMessage ) {
                    // Reset so the text view below is shown for the generated string.
                    isEmptyMessage = false;
                    messageStr = context.getString( sent ? R.string.calls_you_tried_call : R.string.calls_tried_calling, mContactName );
                } else {
                    messageStr = context.getString( R.string.calls_were_on_call, messageStr );
                }
                holder.mPhoneCallImg.setImageResource( isSuccCall ? R.drawable.ic_menu_call : R.drawable.ic_miss_call );
                // Call rows never show attachments; hiding the group also clears any pictures left
                // over from a recycled message row.
                holder.mPictureGroup.setVisibility( View.GONE );
            } else {
                if ( isEmptyMessage ) {
                    messageStr = "";
                }
                // Attachments are reloaded on every bind, so a recycled row never keeps a previous
                // message's picture layout.
                List<Attachment> attachments = message.getAttachments( true );
                holder.loadAttachments( attachments );
            }
            holder.mPhoneCallImg.setVisibility( isCallMessage ? View.VISIBLE : View.GONE );
            holder.mMessage.setVisibility( isEmptyMessage ? View.GONE : View.VISIBLE );
            holder.mMessage.setText( messageStr );
            // Sets the status line and retry button; it reads the next row, so the result depends
            // on neighbouring messages too.
            showMessageStatus( context, position, holder, message );
            // Only some layouts include an avatar view. When the previous row has the same sender,
            // the avatar is hidden but keeps its space, so consecutive bubbles line up.
            if ( holder.mAvatarPhoto != null ) {
                if ( isPreviousMessageFromSamePerson( position, message.getSource() ) ) {
                    holder.mAvatarPhoto.setVisibility( View.INVISIBLE );
                } else {
                    holder.loadAvatarImage( context, mFriendAvatarUrl );
                }
            }
            // Whisper messages get their expiration animation on the bubble, keyed by database
            // key; nothing happens if no manager instance is available.
            if ( message.isWhisper() ) {
                WhisperManager whisperManager = WhisperManager.getInstance( context );
                if ( whisperManager != null ) {
                    whisperManager.attachExpirationAnimation( message.getDatabaseKey(), holder.mBubbleMessage );
                }
            }
        }
        return view;
    }

    /**
     * A view holder for each row
     */
    private class ViewHolder
    {
        /**
         * The view type and sent flag are fixed at inflate time; getView compares them to decide
         * whether this holder's layout can be reused.
         */
        public final ViewType mViewType;                        // View type
        public final boolean mSent;                             // Sent message
        public ProgressBar mMessageLoading;                     // Loading view
        public ImageView mAvatarPhoto;                          // Avatar photo
        public View mBubbleMessage;                             // Message bubble
        public ImageView mPhoneCallImg;                         // Phone call image
        public TextView mMessage;                               // Message text
        public TextView mMessageDate;                           // Message date
        public View mPictureGroup;                              // Picture group view
        public ImageView mPicture1;                             // Picture 1 image view
        public View mPicture2Group;                             // Picture 2 group view
        public ImageView mPicture2Left;                         // Picture 2 left image view
        public ImageView mPicture2Right;                        // Picture 2 right image view
        public ImageView mPicture3;                             // Picture 3 image view
        public View mPicture4Group;                             // Picture 4 group view
        public ImageView mPicture4Left;                         // Picture 4 left image view
        public ImageView mPicture4Right;                        // Picture 4 right image view
        /**
         * Null for rows whose layout has no date section, as are the time title below.
         */
        public TextView mSeparatorDateTitle;                    // Date separator title
        public TextView mSeparatorTimeTitle;                    // Time separator title
        /**
         * Visible only for failed messages, and its tag carries the message ID while it is shown.
         */
        public View mRetryGroup;                                // Retry view group

        /**
         * ViewHolder constructor
         * @param viewType   the view type
         * @param sent       was this message sent myself?
         */
        public ViewHolder( ViewType viewType, boolean  sent )
        {
            mViewType = viewType;
            mSent = sent;
        }
        
        /**
         * Enable or disable the retry button
         * @param enable      true to enable
         * @param messageId   the message ID for the message
         */
        public void enableRetry( boolean enable, long messageId )
        {
            // The tag is cleared when retry is disabled, so the click listener never sees a stale
            // message ID on a recycled row.
            if ( enable ) {
                mRetryGroup.setTag( Long.valueOf( messageId ) );
            } else {
                mRetryGroup.setTag( null );
            }
            mRetryGroup.setVisibility( enable ? View.VISIBLE : View.GONE );
        }

        /**
         * Load an avatar image into this row
         * @param context the context
         * @param avatarUri avatar URI
         */
        public void loadAvatarImage( Context context, String avatarUri )
        {
            // Visibility is set first because the avatar may have been made invisible while
            // loading or for an earlier message from the same sender.
            mAvatarPhoto.setVisibility( View.VISIBLE );
            BitmapUtil.loadAvatarImage( context, avatarUri, false, mAvatarPhoto );
        }

        /**
         * Load attachments
         */
        public void loadAttachments( List<Attachment> attachmentList )
        {
            // A null or empty list counts as zero attachments and hides the whole picture group.
            int nAttachments = attachmentList == null ? 0 : attachmentList.size();
            Attachment attachments[] = nAttachments == 0 ? null : new Attachment[nAttachments];
            if ( attachments != null ) {
                // toArray fills the pre-sized array, and the count is taken again from its result.
                attachments = attachmentList.toArray( attachments );
                nAttachments = attachments == null ? 0 : attachments.length;
            }
            // Optional slots are reset first because a recycled row may have shown a different
            // count. The layouts are: 1 gives one large square; 2 gives a pair of small squares; 3
            // gives the pair plus a wide slot; 4 or more gives two pairs, and attachments past the
            // fourth are not shown.
            if ( nAttachments > 0 ) {
                mPictureGroup.setVisibility( View.VISIBLE );
                mPicture2Group.setVisibility( View.GONE );
                mPicture3.setVisibility( View.GONE );
                mPicture4Group.setVisibility( View.GONE );
                if ( nAttachments > 1 ) {
                    // mPicture1 is hidden only here; in the single-attachment case, loadAttachment
                    // makes it visible again.
                    mPicture1.setVisibility( View.GONE );
                    mPicture2Group.setVisibility( View.VISIBLE );
                    loadAttachment( mPicture2Left, mSmallPreviewSize, mSmallPreviewSize, attachments[0] );
                    loadAttachment( mPicture2Right, mSmallPreviewSize, mSmallPreviewSize, attachments[1] );
                    if ( nAttachments > 3 ) {
                        mPicture4Group.setVisibility( View.VISIBLE );
                        loadAttachment( mPicture4Left, mSmallPreviewSize, mSmallPreviewSize, attachments[2] );
                        loadAttachment( mPicture4Right, mSmallPreviewSize, mSmallPreviewSize, attachments[3] );
                    } else if ( nAttachments > 2 ) {
                        // The third attachment fills the wide slot under the pair at large width
                        // and small height, the same size makeFramedAttachmentImage uses for index
                        // 2 of 3.
                        loadAttachment( mPicture3, mLargePreviewSize, mSmallPreviewSize, attachments[2] );
                    }
                } else {
                    loadAttachment( mPicture1, mLargePreviewSize, mLargePreviewSize, attachments[0] );
                }
            } else {
                mPictureGroup.setVisibility( View.GONE );
            }
        }

        /**
         * Load an attachment into an image view
         */
        private void loadAttachment( ImageView imageView, int width, int height, Attachment attachment )
        {
            Resources res = imageView.getResources();
            long attachmentId = attachment.getDatabaseKey();
            // A cache hit is shown at once and no task starts; on a miss the drawable is cleared,
            // so a recycled row does not show the old picture while loading.
            Bitmap bitmap = getCachedImage( attachmentId );
            Drawable drawable = bitmap == null ? null : new BitmapDrawable( res, bitmap );
            imageView.setImageDrawable( drawable );
            // The attachment ID on the tag lets ImageLoaderTask check on completion that this view
            // still shows the same attachment, and tells the click listener which attachment was
            // tapped.
            imageView.setTag( Long.valueOf( attachmentId ) );
            imageView.setVisibility( View.VISIBLE );
            if ( drawable == null ) {
                // Width and height are passed through so the framed bitmap that is cached matches
                // this slot's size.
                ImageLoaderTask task = new ImageLoaderTask( imageView, width, height, attachmentId, 
                        attachment.mUUID, attachment.mSecretKey, attachment.mContentSize, attachment.mContentCache );
                task.execute();
            }
        }

        /**
         * Show or hide the loading view
         */
        public void showLoading( boolean loading )
        {
            // While loading, the bubble and avatar are INVISIBLE rather than GONE, so the row
            // keeps its height.
            if ( loading ) {
                mMessageLoading.setVisibility( View.VISIBLE );
                if ( mAvatarPhoto != null ) {
                    mAvatarPhoto.setVisibility( View.INVISIBLE );
                }
                mBubbleMessage.setVisibility( View.INVISIBLE );
            } else {
                mMessageLoading.setVisibility( View.GONE );
                // The avatar is made visible here; getView may hide it again when the previous
                // message has the same sender.
                if ( mAvatarPhoto != null ) {
                    mAvatarPhoto.setVisibility( View.VISIBLE );
                }
                mBubbleMessage.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Create a framed attachment image
     * @param attachmentId   the attachment ID
     * @param res            the resources
     * @param bitmap         the bitmap to frame
     * @param index          the index
     * @param nAttachments   the number of attachments
     * @param overlayError   true to overlay with error icon
     * @return the framed image
     */
    public Bitmap makeFramedAttachmentImage( long attachmentId, Resources res, Bitmap bitmap, int index, int nAttachments, boolean overlayError )
    {
        // Returns null when index is outside 0 to nAttachments-1. Sizes follow loadAttachments: a
        // small square by default, a large square for index 0 of 1, and large width with small
        // height for index 2 of 3. For example, index 2 with nAttachments 3 gives width
        // mLargePreviewSize and height mSmallPreviewSize, while index 2 with nAttachments 4 stays
        // small.
        Bitmap framed = null;
        if ( index >= 0 && index < nAttachments ) {
            int width = mSmallPreviewSize;
            int height = width;
            switch ( index ) {
            case 0 : 
                if ( nAttachments == 1 ) {
                    width = mLargePreviewSize;
                    height = width;
                }
                break;
            case 2: 
                if ( nAttachments == 3 ) {
                    width = mLargePreviewSize;
                }
            }
            // When framing succeeds, makeFramedImage also caches the result under the attachment
            // ID.
            framed = makeFramedImage( attachmentId, res, bitmap, width, height, overlayError );
        }
        return framed;
    }

    /**
     * Make a framed image
     */
    private Bitmap makeFramedImage( long attachmentId, Resources res, Bitmap bitmap, int width, int height, boolean overlayError )
    {
        // The overlay bitmap is fetched only when requested and is passed to
        // BitmapUtil.makeFramedBitmap along with the source.
        BitmapDrawable drawable = overlayError ? (BitmapDrawable)res.getDrawable( R.drawable.attachment_error_overlay ) : null;
        Bitmap overlay = drawable == null ? null : drawable.getBitmap();
        bitmap = makeFramedBitmap( bitmap, width, height, overlay );
        // When framing returns null, the shared error image at this size is returned and nothing
        // is cached for the attachment, so a later bind tries again.
        if ( bitmap == null ) {
            bitmap = getCachedAttachmentErrorImage( res, width, height );
        } else {
            setCachedImage( attachmentId, bitmap );
        }
        return bitmap;
    }

    /**
     * Make a framed bitmap out of an input bitmap
     */
    private Bitmap makeFramedBitmap( Bitmap bitmap, int width, int height, Bitmap overlay )
    {
        return BitmapUtil.makeFramedBitmap( bitmap, mPreviewCornerRadius, width, height, overlay );
    }

    /**
     * Create an attachment key for the given attachment
     */
    private String getAttachmentKey( long attachmentId )
    {
        // The prefix keeps attachment bitmaps apart from other entries in the shared BitmapCache.
        return BitmapCache.makeKey( "attachment_" + attachmentId );
    }

    /**
     * Get an attachment error image
     */
    private Bitmap getCachedAttachmentErrorImage( Resources res, int width, int height )
    {
        // The error image is keyed by width and height, so each slot size gets its own framed
        // copy, built once and then reused.
        String key = BitmapCache.makeKey( "attachment_error", width, height );
        Bitmap bitmap = BitmapCache.getImage( key );
        if ( bitmap == null ) {
            BitmapDrawable drawable = (BitmapDrawable)res.getDrawable( R.drawable.attachment_error );
            if ( drawable != null ) {
                bitmap = drawable.getBitmap();
            }
            // The error image is framed without an overlay.
            bitmap = makeFramedBitmap( bitmap, width, height, null );
            BitmapCache.setImage( key, bitmap );
        }
        return bitmap;
    }

    /**
     * Get a cached attachment image
     */
    private Bitmap getCachedImage( long attachmentId )
    {
        return BitmapCache.getImage( getAttachmentKey( attachmentId ) );
    }

    /**
     * Set a cached image for the given attachment ID
     */
    private void setCachedImage( long attachmentId, Bitmap bitmap )
    {
        BitmapCache.setImage( getAttachmentKey( attachmentId ), bitmap );
    }

    /**
     * Returns the view type code given the message
     */
    private ViewType getViewType( int position, ContactMessage message )
    {
        // Whisper messages and missing messages always get MESSAGE, so they never get a date
        // header. Otherwise a new day compared with the previous row gives SEPARATOR or
        // PHONE_CALL_SEPARATOR, and the same day gives MESSAGE or PHONE_CALL. Position 0 always
        // counts as a new day.
        ViewType viewType = ViewType.MESSAGE;
        if ( message != null && !message.isWhisper() ) {
            if ( isPreviousMessageFromSameDay( position, message.getMessageDate() ) ) {
                if ( message.getMessageType() == ContactMessage.MessageType.CALL_INFO ) {
                    viewType = ViewType.PHONE_CALL;
                }
            } else if ( message.getMessageType() == ContactMessage.MessageType.CALL_INFO ) {
                viewType = ViewType.PHONE_CALL_SEPARATOR;
            } else {
                viewType = ViewType.SEPARATOR;
            }
        }
        return viewType;
    }

    /**
     * Show a message's status
     */
    private void showMessageStatus( Context context, int position, ViewHolder holder, ContactMessage message )
    {
        // ok turns false only for FAILED, and that is what shows the retry button.
        boolean ok = true;
        // The timestamp is hidden when the next row has the same sender in the same minute, so a
        // burst of messages shows one time, under its last bubble.
        boolean showDate = !isNextMessageFromSamePersonAndMinute( position, message.getSource(), message.getMessageDate() );
        TextView messageDate = holder.mMessageDate;
        // Call rows ignore delivery status and show only the date.
        if ( message.getMessageType() == ContactMessage.MessageType.CALL_INFO ) {
            if ( showDate ) {
                String dateAsString = message.getDateAsReadableString( context );
                // An empty readable date hides the line rather than showing it blank.
                if ( TextUtils.isEmpty( dateAsString ) ) {
                    showDate = false;
                } else {
                    messageDate.setText( dateAsString );
                }
            }
        } else {
            switch ( message.getStatus() ) {
            // Pending statuses always show their status text, overriding the grouping rule.
            case INIT :
            case SENT :
                messageDate.setText( R.string.sending_message );
                showDate = true;
                break;

            case OFFLINE : 
                messageDate.setText( R.string.sending_offline );
                showDate = true;
                break;

            case RECEIVED:
                if ( showDate ) {
                    String dateAsString = message.getDateAsReadableString( context );
                    if ( TextUtils.isEmpty( dateAsString ) ) {
                        showDate = false;
                    } else {
                        messageDate.setText( dateAsString );
                    }
                }
                break;

            case FAILED:
                ok = false;
                if ( showDate ) {
                    String dateAsString = message.getDateAsReadableString( context );
                    if ( TextUtils.isEmpty( dateAsString ) ) {
                        showDate = false;
                    } else {
                        messageDate.setText( dateAsString );
                    }
                }
                break;
            }
        }
        messageDate.setVisibility( showDate ? View.VISIBLE : View.GONE );
        // The retry tag holds the message's database key so the click listener can tell which
        // message to resend.
        holder.enableRetry( !ok, message.getDatabaseKey() );
    }

    /**
     * Closes the cursor (if open)
     */
    private void closeCursor()
    {
        // Nulling the field makes getCount report zero and makes a repeated close harmless.
        if ( mCursor != null ) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * (Re)-opens the cursor
     */
    private void openCursor()
    {
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        if ( messageTable == null ) {
            // Without a table instance the adapter stays empty rather than keeping an old cursor.
            closeCursor();
        } else {
            // The first column of this key cursor is read as the message ID in getMessageId;
            // whisper mode is passed through to the query.
            mCursor = messageTable.openKeyCursorForContact( mContactId, mWhisperMode );
        }
    }

    /**
     * Returns the message ID for a given position
     */
    private long getMessageId( int position )
    {
        // -1 is returned for any position outside the cursor.
        long messageId = -1;
        if ( position >= 0 && position < getCount() ) {
            // The cursor's position is saved and restored so this read does not move the cursor's
            // current row.
            int oldPos = mCursor.getPosition();
            mCursor.moveToPosition( position );
            messageId = mCursor.getLong(0);
            mCursor.moveToPosition( oldPos );
        }
        return messageId;
    }

    /**
     * Returns the message for the given position index
     */
    public ContactMessage getMessage( int position )
    {
        ContactMessageTable messageTable = ContactMessageTable.getInstance();
        // Each call asks the table for the message, so one getView call does several lookups,
        // counting its neighbour checks.
        return messageTable == null ? null : messageTable.getMessage( getMessageId(position) );
    }

    /**
     * Returns true if the next message is from the same person and the same minute
     */
    private boolean isNextMessageFromSamePersonAndMinute( int position, ContactMessage.Source source, long date )
    {
        boolean result = false;
        // The last row has no next message, so it always shows its date.
        if ( position != getCount() - 1 ) {
            ContactMessage nextMessage = getMessage( position + 1 );
            if ( nextMessage != null ) {
                if ( nextMessage.getSource() == source ) {
                    // Dates are compared in whole minutes by integer division: 125000 and 179000
                    // both give 2, so they group; 119999 gives 1 and 120000 gives 2, so they do
                    // not, though they are 1 ms apart.
                    result = date / MS_ONE_MINUTE == nextMessage.getMessageDate() / MS_ONE_MINUTE;
                }
            }
        }
        return result;
    }

    /**
     * Returns true if the previous message is from the same person
     */
    private boolean isPreviousMessageFromSamePerson( int position, ContactMessage.Source source )
    {
        boolean result = false;
        // The first row never matches, so it always shows an avatar.
        if ( position != 0 ) {
            ContactMessage prevMessage = getMessage( position - 1 );
            if ( prevMessage != null ) {
                // A null previous message counts as a different sender.
                result = prevMessage.getSource() == source;
            }
        }
        return result;
    }

    /**
     * Returns true if the previous message is from the same day
     */
    private boolean isPreviousMessageFromSameDay( int position, long date )
    {
        boolean result = false;
        if ( position != 0 ) {
            ContactMessage prevMessage = getMessage( position - 1 );
            if ( prevMessage != null ) {
                Date messageDate = new Date( date );
                Date prevDate = new Date( prevMessage.getMessageDate() );
                // The day comparison is left to DateUtils.isSameDay on the two dates.
                result = DateUtils.isSameDay( messageDate, prevDate );
            }
        }
        return result;
    }

    /**
     * An image loader task to load an attachment
     */
    private class ImageLoaderTask extends ConcurrentAsyncTask<Void, Void, Drawable>
    {
        /**
         * The task holds the attachment's fields rather than the Attachment object, plus the
         * target view and slot size.
         */
        private final ImageView mImageView;     // Image view to load
        private final int mImageWidth;          // Image width to use
        private final int mImageHeight;         // Image height to use
        private final long mAttachmentId;       // Attachment ID
        private final String mUUID;             // Attachment UUID
        private final String mSecretKey;        // Attachment secret key
        private final int mContentSize;         // Attachment content size
        /**
         * When non-null, these bytes are used as the image content and no fetch happens.
         */
        private final byte[] mContentCache;     // Attachment content cache

        /**
         * ImageLoaderTask constructor
         * @param imageView      the image view
         * @param width          the width of the image to use
         * @param height         the height of the image to use
         * @param attachmentId   the attachment ID
         * @param uuid           the attachment UUID
         * @param secretKey      the attachment secret key
         * @param contentSize    the content size of the attachment
         * @param contentCache   the attachment content cache
         */
        public ImageLoaderTask( ImageView imageView, int width, int height, long attachmentId, String uuid, String secretKey, int contentSize, byte[] contentCache )
        {
            mAttachmentId = attachmentId;
            mContentCache = contentCache;
            mContentSize = contentSize;
            mImageHeight = height;
            mImageView = imageView;
            mImageWidth = width;
            mSecretKey = secretKey;
            mUUID = uuid;
        }

        @Override
        protected Drawable doInBackground( Void... params )
        {
            Bitmap bitmap = null;
            Resources res = mImageView.getResources();
            // The cache is checked again because another task for the same attachment may have
            // filled it after loadAttachment checked.
            bitmap = getCachedImage( mAttachmentId );
            if ( bitmap == null ) {
                byte[] content = mContentCache;
                // Locally cached content gets the error overlay
                boolean overlayError = mContentCache != null;
                // A fetch is tried only with no local content, a positive size and both key and
                // UUID present; otherwise content stays null and is passed on as it is.
                if ( content == null && mContentSize > 0 && !TextUtils.isEmpty( mSecretKey ) && !TextUtils.isEmpty( mUUID ) ) {
                    BitTorrentCommunicator comm = BitTorrentCommunicator.get();
                    content = comm.fetchImage( mSecretKey, mUUID, mContentSize );
                }
                bitmap = BitmapUtil.loadImage( content );
                // makeFramedImage caches a successful frame, or else returns the shared error
                // image for this size.
                bitmap = makeFramedImage( mAttachmentId, res, bitmap, mImageWidth, mImageHeight, overlayError );
            }
            return bitmap == null ? null : new BitmapDrawable( res, bitmap );
        }

        @Override
        protected void onPostExecute( Drawable drawable )
        {
            super.onPostExecute( drawable );
            // The view may have been rebound to another attachment while the task ran, so the
            // result is used only if the tag still holds this attachment ID.
            Long attachmentId = (Long)mImageView.getTag();
            if ( attachmentId != null && attachmentId.longValue() == mAttachmentId ) {
                mImageView.setVisibility( View.VISIBLE );
                // A null result leaves the view's current drawable in place.
                if ( drawable != null ) {
                    mImageView.setImageDrawable( drawable );
                }
            }
        }
    }
}
