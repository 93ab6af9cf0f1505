/*
 * Displays the image attachments of one message one at a time, with previous and next buttons.
 * onCreate reads a message id and an attachment id from the saved state, or else from the
 * launching intent. It loads that message's attachments from AttachmentTable and selects the
 * matching one, and onSaveInstanceState writes the same two keys back so a recreated activity
 * reopens on the same image. Each move calls updateButtons and updateAttachment, which show a
 * cached bitmap at once or start an ImageLoaderTask; that task loads and caches the bitmap in the
 * background and shows it only if the view's tag still matches its position.
 */
package com.brinodex.chat;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.brinodex.chat.database.Attachment;
import com.brinodex.chat.database.AttachmentTable;
import com.brinodex.chat.util.BitmapCache;
import com.brinodex.chat.util.BitmapUtil;
import com.brinodex.chat.util.ConcurrentAsyncTask;

import java.util.List;

public class PreviewAttachmentActivity extends AbstractBaseActivity implements View.OnClickListener {
   private static final String PREVIEW_ERROR_UUID = "preview_error";
   /**
    * Prefix joined with the attachment's database key to form the BitmapCache key, so the
    * foreground lookup and the background task read and write the same entries.
    */
   private static final String PREVIEW_UUID = "preview_";
   public static final String KEY_ATTACHMENT_ID = "attachmentId";
   public static final String KEY_MESSAGE_ID = "messageId";
   private List<Attachment> mAttachments;
   private int mCurrentIndex = 0;
   private View mNextButton;
   private View mPreviousButton;
   private ImageView mImageView;
   /**
    * -1 means no message has been loaded yet, and it is also the default when the extras hold no
    * message id.
    */
   private long mMessageId = -1;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_preview_attachment);

      // Saved state takes priority over the intent because onSaveInstanceState stores the
      // attachment currently shown, which can differ from the one the activity was launched with.
      Bundle extras = savedInstanceState;
      if (extras == null) {
         Intent intent = getIntent();
         extras = intent.getExtras();
      }
      if (extras == null) {
         throw new IllegalArgumentException("Missing arguments");
      }

      final ActionBar actionBar = getActionBar();
      if (actionBar != null) {
         actionBar.setDisplayHomeAsUpEnabled(true);
         actionBar.setHomeButtonEnabled(true);
         // A transparent icon hides the app icon while keeping up navigation enabled.
         actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
      }

      int currentIndex = 0;
      // On a new instance mAttachments is still null, so this default is -1 and only the extra can
      // select an attachment.
      long attachmentId = getAttachment(mCurrentIndex) != null ? getAttachment(mCurrentIndex).getDatabaseKey() : -1;
      attachmentId = extras.getLong(KEY_ATTACHMENT_ID, attachmentId);
      long messageId = extras.getLong(KEY_MESSAGE_ID, mMessageId);

      // Reloads when a different message is requested or nothing is loaded yet; on a fresh
      // instance mAttachments is null, so the query runs here.
      if (messageId != mMessageId || mAttachments == null) {
         mMessageId = messageId;
         AttachmentTable attachmentTable = AttachmentTable.getInstance();
         mAttachments = attachmentTable.getAttachmentsForMessage(messageId, false);
         if (mAttachments != null) {
            int i = 0;
            for (Attachment attachment : mAttachments) {
               // Linear scan: with keys [7, 9, 12] and attachmentId 12, currentIndex becomes 2; an
               // id that matches no key leaves index 0.
               if (attachment.getDatabaseKey() == attachmentId) {
                  currentIndex = i;
                  break;
               }
               i++;
            }
         }
      }
      mCurrentIndex = currentIndex;
      mImageView = (ImageView)findViewById(R.id.picture);
      mNextButton = findViewById(R.id.btn_next);
      mPreviousButton = findViewById(R.id.btn_previous);
      mNextButton.setOnClickListener(this);
      mPreviousButton.setOnClickListener(this);
      // mCurrentIndex must be assigned before both calls, since each reads it.
      updateButtons();
      updateAttachment();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean bHandled = false;
      if (item.getItemId() == android.R.id.home) {
         bHandled = true;
         onBackPressed();
      }
      // The home arrow behaves like back, and any other item is passed to the superclass.
      return  bHandled || super.onOptionsItemSelected(item);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      Attachment attachment = getAttachment(mCurrentIndex);
      // -1 is stored when no attachment is selected, and onCreate then selects index 0 unless a
      // key equals it.
      outState.putLong(KEY_ATTACHMENT_ID, attachment == null ? -1 : attachment.getDatabaseKey());
      outState.putLong(KEY_MESSAGE_ID, mMessageId);
   }

   @Override
   public void onClick(View view) {
      switch (view.getId()) {
      case R.id.btn_previous: onClickPrevious(); break;
      case R.id.btn_next: onClickNext(); break;
      }
   }

   private Bitmap getCachedImage(long attachmentId) {
      String key = BitmapCache.makeKey(PREVIEW_UUID + attachmentId);
      return BitmapCache.getImage(key);
   }

   private void setCachedImage(long attachmentId, Bitmap bmp) {
      String key = BitmapCache.makeKey(PREVIEW_UUID + attachmentId);
      BitmapCache.setImage(key, bmp);
   }

   /**
    * Returns null instead of throwing when the index is out of range or the list is not loaded.
    */
   private Attachment getAttachment(int index) {
      int count = getAttachmentCount();
      return (index >= 0 && index < count) ?  mAttachments.get(index) : null;
   }

   private int getAttachmentCount() {
      return mAttachments == null ? 0 : mAttachments.size();
   }

   private void onClickPrevious() {
      // Ignored at the first image, so the index never goes below 0.
      if (mCurrentIndex > 0) {
         mCurrentIndex--;
         updateButtons();
         updateAttachment();
      }
   }

   private void onClickNext() {
      int last = getAttachmentCount() - 1;
      // With 3 attachments last is 2, so next at index 2 does nothing.
      if (mCurrentIndex < last) {
         mCurrentIndex++;
         updateButtons();
         updateAttachment();
      }
   }

   private void loadAttachment(int position, ImageView view, Attachment attachment) {
      view.setVisibility(View.VISIBLE);
      // The tag records which position the view shows; ImageLoaderTask compares it on completion
      // so a result for an image the user has left is dropped.
      view.setTag(Integer.valueOf(position));
      Resources res = view.getResources();
      long attachmentId = attachment.getDatabaseKey();
      Bitmap bmp = getCachedImage(attachmentId);
      Drawable loadedDrawable = (bmp == null) ? null : new BitmapDrawable(res, bmp);
      // On a cache miss this sets null, clearing the previous image until the task finishes.
      view.setImageDrawable(loadedDrawable);
      if (loadedDrawable == null) {
         new ImageLoaderTask(view,
                 position,
                 attachmentId,
                 attachment.mUUID,
                 attachment.mSecretKey,
                 attachment.mContentSize,
                 attachment.mContentCache
                 ).execute();
      }
   }

   private void updateAttachment() {
      int index = mCurrentIndex;
      int count = getAttachmentCount();

      if (count > 0) {
         // Clamps a stale index, e.g. count 3 and index 5 gives 2.
         if (index >= count) {
            index = count - 1;
         } else if (index < 0) {
            index = 0;
         }
         Attachment attachment = mAttachments.get(index);
         if (attachment != null) {
            loadAttachment(index, mImageView, attachment);
         }
      }
   }

   private void updateButtons() {
      int last = getAttachmentCount() - 1;
      boolean bEnablePrevious = false;
      boolean bEnableNext = false;
      // With one attachment last is 0 and with none it is -1, so both buttons stay disabled.
      if (last > 0) {
         bEnablePrevious = mCurrentIndex > 0;
         bEnableNext = mCurrentIndex < last;
      }
      mNextButton.setEnabled(bEnableNext);
      mPreviousButton.setEnabled(bEnablePrevious);
   }
   /**
    * This AsyncTask loads the image for the given attachment.
    */
   private class ImageLoaderTask
         extends ConcurrentAsyncTask<Void, Void, Drawable> {
      private final long mAttachmentId;
      private final byte[] mContentCache;
      private final int mContentSize;
      private final ImageView mImageView;
      private final int mPosition;
      private final String mSecretKey;
      private final String mUUID;

      public ImageLoaderTask(ImageView view,
                             int position,
                             long attachmentId,
                             String uuid,
                             String secretKey,
                             int contentSize,
                             byte[] contentCache) {
         mAttachmentId = attachmentId;
         mContentCache = contentCache;
         mContentSize = contentSize;
         mImageView = view;
         mPosition = position;
         mSecretKey = secretKey;
         mUUID = uuid;
      }

      @Override
      protected Drawable doInBackground(Void... voids) {
         Resources res = mImageView.getResources();
         // Checks the cache again because another task for the same attachment may have stored the
         // bitmap since loadAttachment looked.
         Bitmap bmp = getCachedImage(mAttachmentId);
         Drawable result = null;

         if (bmp == null) {
            byte[] data = mContentCache;
            // Fetches over the network only when there are no inline bytes, the size is positive,
            // and both key and UUID are present; otherwise data keeps the inline value or null.
            if (data == null && mContentSize > 0 && !TextUtils.isEmpty(mSecretKey) && !TextUtils.isEmpty(mUUID)) {
               BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
               data = communicator.fetchImage(mSecretKey, mUUID, mContentSize);
            }
            bmp = BitmapUtil.loadImage(data);
            // Only a decoded bitmap is cached, so a failed load is attempted again the next time
            // this attachment is shown.
            if (bmp != null) {
               setCachedImage(mAttachmentId, bmp);
            }
         }
         if (bmp != null) {
            result = new BitmapDrawable(res, bmp);
         }

         return result;
      }

      @Override
      protected void onPostExecute(Drawable result) {
         super.onPostExecute(result);
         Integer tag = (Integer)mImageView.getTag();
         // Skips the update when the user has moved to another position since this task started.
         if (tag != null && tag.intValue() == mPosition) {
            Resources res = getResources();
            mImageView.setVisibility(View.VISIBLE);
            // A null result shows the error drawable instead of leaving the view empty.
            mImageView.setImageDrawable((result == null) ? res.getDrawable(R.drawable.attachment_error) : result);
         }
      }

   }

}
