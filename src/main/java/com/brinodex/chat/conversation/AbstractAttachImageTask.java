/*
 * Loads an image in the background so it can be attached to a message. The image comes either from
 * a camera capture file or from a content URI. The task returns the result of
 * BitmapUtil.loadImage, or null when no bytes were read. Subclasses supply the ContentResolver,
 * and the constructor fixes the source and orientation.
 */
package com.brinodex.chat.conversation;

import android.content.ContentResolver;
import android.net.Uri;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.util.BitmapUtil;
import com.brinodex.chat.util.BitmapUtil.ImageHolder;
import com.brinodex.chat.util.ConcurrentAsyncTask;
import com.brinodex.chat.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class AbstractAttachImageTask extends ConcurrentAsyncTask<Void, Void, ImageHolder> {

	protected AbstractAttachImageTask(boolean bFromCamera, Uri uri, String cameraCaptureFileName, int orientation) {
		mFromCamera = bFromCamera;
		mCameraCaptureFileName = cameraCaptureFileName;
		mOrientation = orientation;
		mURI = uri;
	}

	protected abstract ContentResolver getContentResolver();

	@Override
	protected ImageHolder doInBackground(Void... args) {
		ImageHolder holder = null;

		ContentResolver cr = getContentResolver();

		byte[] media = null;
		if (mFromCamera) {
			File f = new File(mCameraCaptureFileName);
			if (cr != null) {
				Uri uri = Uri.fromFile(f);
				// Observers of the capture file's URI are notified before the file is read.
				cr.notifyChange(uri, null);
			}
			media = Utils.readFile(f);
			// The capture file is read fully into memory and then deleted, so the same task cannot
			// read that capture again.
			f.delete();
		} else {
			try {
				InputStream istr = cr.openInputStream(mURI);
				media = Utils.readAndCloseStream(istr);
			} catch (FileNotFoundException ex) {
				BitTorrentChatApplication.err(getClass().getSimpleName(), ex);
			}
		}
		// media stays null if the stream could not be opened or a read returned null, and the task
		// then returns null.
		if (media != null) {
			holder = BitmapUtil.loadImage(media, MAX_PHOTO_EDGE, MAX_PHOTO_SIZE, mOrientation);
		}

		return holder;
	}

	/**
	 * These are passed to loadImage as its edge and size limits: 768 pixels and 256 * 1024 =
	 * 262144 bytes.
	 */
	private static final int MAX_PHOTO_EDGE = 768;
	private static final int MAX_PHOTO_SIZE = 256 * 1024;

	private final String mCameraCaptureFileName;
	private final boolean mFromCamera;
	private final int mOrientation;
	private final Uri mURI;

}
