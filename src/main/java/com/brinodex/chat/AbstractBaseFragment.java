/*
 * Supplies fragments with typed activity request codes, deferred dialog display and logging
 * helpers. startActivityForResult encodes a RequestCode enum to an int through a shared
 * EnumEncoder. onActivityResult decodes it back and calls the typed overload. Dialogs and visible
 * actions are handed to the hosting AbstractBaseActivity, whose queue delays them until it is
 * started.
 */
package com.brinodex.chat;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;

import com.brinodex.chat.dialogs.CustomDialog;
import com.brinodex.chat.util.EnumEncoder;

public abstract class AbstractBaseFragment extends Fragment
{
	public enum RequestCode
	{
		RINGTONE,
		MESSAGE_SOUND,
		CAMERA_IMAGE,
		GALLERY_IMAGE,
		PREVIEW_ATTACHMENT,
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// If the encoder gives null for the incoming code, the result is not dispatched to the
		// typed overload.
		RequestCode rc = gRequestCodeEncoder.fromCode(requestCode);
		if (null != rc)
			onActivityResult(rc, resultCode, intent);
	}

	/**
	 * Override point for subclasses; the default ignores results.
	 */
	protected void onActivityResult(RequestCode requestCode, int resultCode, Intent intent)
	{}

	protected void startActivityForResult(Intent intent, RequestCode requestCode)
	{
		// Encoding and decoding use the same static encoder, so a code sent here maps back to the
		// same enum value in onActivityResult.
		startActivityForResult(intent, gRequestCodeEncoder.toCode(requestCode));
	}

	protected void addVisibleAction(IVisibleAction action)
	{
		AbstractBaseActivity activity = getAbstractBaseActivity();
		// While the fragment has no activity, the action is dropped rather than queued.
		if (null != activity)
			activity.addVisibleAction(action);
	}

	protected AbstractBaseActivity getAbstractBaseActivity()
	{
		// Assumes the host extends AbstractBaseActivity; any other host makes this cast throw
		// ClassCastException.
		return (AbstractBaseActivity)getActivity();
	}

	protected void showAlertDialog(final AlertDialog.Builder builder)
	{
		if (null != builder)
		{
			addVisibleAction(new IVisibleAction()
			{
				public void run(boolean bInStart)
				{
					// Runs through the activity's queue, so the alert appears only while the
					// activity is started.
					builder.show();
				}
			});
		}
	}

	protected void showCustomDialog(CustomDialog dialog)
	{
		showCustomDialog(dialog, null);
	}

	protected void showCustomDialog(final CustomDialog dialog, String tag)
	{
		// Custom dialogs go straight to the dialog's own showDialog, not through the
		// visible-action queue.
		if (null != dialog)
			dialog.showDialog(getAbstractBaseActivity(), tag);
	}

	protected void showDialog(final DialogFragment dialogFragment)
	{
		AbstractBaseActivity activity = getAbstractBaseActivity();
		if (null != activity)
			activity.showDialog(dialogFragment);
	}

	public static void error(int stringResId)
	{
		BitTorrentChatApplication.getInstance().error(stringResId);
	}

	public static void error(String text)
	{
		BitTorrentChatApplication.getInstance().error(text);
	}

	public static void inform(int stringResId)
	{
		BitTorrentChatApplication.getInstance().inform(stringResId);
	}

	public static void inform(String text)
	{
		BitTorrentChatApplication.getInstance().inform(text);
	}

	protected void dbg(String text)
	{
		BitTorrentChatApplication.dbg(getLogTag(), text);
	}

	protected void err(String text)
	{
		BitTorrentChatApplication.err(getLogTag(), text);
	}

	protected void err(Throwable ex)
	{
		BitTorrentChatApplication.err(getLogTag(), ex);
	}

	protected void err(String text, Throwable ex)
	{
		BitTorrentChatApplication.err(getLogTag(), text, ex);
	}

	protected void info(String text)
	{
		BitTorrentChatApplication.info(getLogTag(), text);
	}

	protected void warn(String text)
	{
		BitTorrentChatApplication.warn(getLogTag(), text);
	}

	protected void warn(Throwable ex)
	{
		BitTorrentChatApplication.warn(getLogTag(), ex);
	}

	protected void warn(String text, Throwable ex)
	{
		BitTorrentChatApplication.warn(getLogTag(), text, ex);
	}

	private String getLogTag()
	{
		return getClass().getSimpleName();
	}

	private static final EnumEncoder<RequestCode> gRequestCodeEncoder = new EnumEncoder<>(RequestCode.class);
}
