/*
 * Shows the user's own public key and nickname as a QR code and scans another user's code to send
 * them a friend request. generateQRCode packs the 64-hex-character key into 32 bytes, adds one
 * length byte and the UTF-8 nickname, and turns the bytes into text via ISO-8859-1 for encoding.
 * processScanResult reverses that layout, rebuilds the hex key and nickname, and passes them to
 * ContactManager.addFriendRequestAsync with mInviteListener, whose callbacks end in
 * handleResponse. The Up-navigation tag comes from saved state or arguments and is written back in
 * onSaveInstanceState. mInvited, set on success, stops onDestroyView from broadcasting an invite
 * poll.
 */
package com.brinodex.chat.contacts;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.broadcast.BroadcastCentral;
import com.brinodex.chat.managers.ContactManager;
import com.brinodex.chat.qrcode.GenericQRCodeFragment;
import com.brinodex.chat.qrcode.QRCodeTextEncoder;
import com.brinodex.chat.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;

import java.nio.charset.Charset;
import java.util.Arrays;

public class AddContactScanQRFragment extends GenericQRCodeFragment
{
	public final static String KEY_UP_FRAG = "upFrag";

	/**
	 * Back-stack tag popped on Up; while it stays null no Up listener is installed.
	 */
	private String mFragmentTagToPopOnUp;
	private ImageView mOwnQRCode;
	/**
	 * Lowercase digits for writing each key byte as two hex characters.
	 */
	private static final char[] gHexArray = "0123456789abcdef".toCharArray();

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
	    super.onActivityCreated(savedInstanceState);

	    // Saved state takes precedence, so a recreated fragment keeps the tag stored by
	    // onSaveInstanceState rather than the original argument.
	    Bundle bundle = savedInstanceState != null ? savedInstanceState : getArguments();

	    String tag = bundle.getString(KEY_UP_FRAG);
	    // An absent key leaves any earlier value in place instead of clearing it.
	    if (tag != null) {
	    	mFragmentTagToPopOnUp = tag;
	    }

	    if (mFragmentTagToPopOnUp != null) {
		    setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
		        @Override
		        public boolean onUpPressed(boolean isDualPane) {
		        	// POP_BACK_STACK_INCLUSIVE also removes the tagged entry itself, not just the
		        	// entries above it; returning true marks Up as handled.
		        	getFragmentManager().popBackStack(mFragmentTagToPopOnUp, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		        	return true;
		        }
		    });
	    }
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    super.onCreateView(inflater, container, savedInstanceState);

		View contentView = inflater.inflate(R.layout.fragment_add_contact_scan_qr, container, false);
		
		mOwnQRCode = (ImageView) contentView.findViewById(R.id.ownpublickey_qrcode);
		// A long press copies the own key as "key,nickname" plain text, a different form from the
		// binary QR payload.
		mOwnQRCode.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				copyOwnPublicKeyToClipboard();
				return true;
			}
		});

		final TextView title = (TextView)contentView.findViewById(R.id.your_qr_code);
		generateQRCode(title);

		attachScannerView(contentView);

		return contentView;
	}

	@Override
	public void onDestroyView()
	{
		detachScannerView();

		// mInvited is only set after a successful request, so leaving without adding anyone
		// triggers the invite poll.
		if (!mInvited)
		{
			BroadcastCentral.sendPollForInvites(getActivity());
		}

		super.onDestroyView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Blanks the title so it does not linger under the next fragment.
		getActionBar().setTitle("");
	}

	@Override
	public void onResume()
	{
		super.onResume();

		final ActionBar actionBar = getActionBar();

		final Fragment settingsFragment =
			getFragmentManager().findFragmentByTag(ChatActivity.MasterFragment.SETTINGS.tag());

		// In dual-pane mode with the settings fragment present the title stays blank; otherwise
		// the add-in-person title is shown.
		if (settingsFragment != null && isDualPane())
		{
			actionBar.setTitle("");
		}
		else
		{
			actionBar.setTitle(R.string.add_friend_in_person);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_UP_FRAG, mFragmentTagToPopOnUp);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Overwrites the field even when the key is absent, which sets it to null.
            mFragmentTagToPopOnUp = savedInstanceState.getString(KEY_UP_FRAG);
        }
	}


	protected void processScanResult(Result rawResult)
	{
		try
		{
			String fullString = rawResult.getText();
			Charset toUtf8 = Charset.forName("UTF-8");
			Charset fromISOLatin1 = Charset.forName("ISO-8859-1");
			// Layout: 32 key bytes, one length byte, then the UTF-8 nickname
			byte[] buf = fullString.getBytes(fromISOLatin1);
			int buflen = buf.length;
			// The masked length byte is read as 0..255; for example, a 5-byte nickname gives
			// buf[32] = 5 and a total of 38 bytes, and any other total is rejected.
			if (buflen < 33 || buf.length != (0xff & buf[32]) + 33)
			{
				throw new IllegalArgumentException("scan result wrong length");
			}
			String nickname = new String(buf, 33, 0xff & buf[32], toUtf8);

			StringBuffer stringBuf = new StringBuffer();
			// Each byte becomes two hex characters, high nibble first (0xA3 → "a3"), giving the
			// 64-character form generateQRCode requires.
			for (int i = 0; i < 32; i++)
			{
				int x = 0xff & buf[i];
				stringBuf.append(gHexArray[0xf & (x >> 4)]);
				stringBuf.append(gHexArray[0xf & x]);
			}
			String publicKey = stringBuf.toString();

			BaseActivity act = getBaseActivity();

			ContactManager contactManager = new ContactManager();

			// The loading indicator shown here is hidden again in handleResponse.
			act.showLoading();
			contactManager.addFriendRequestAsync(act, nickname, publicKey,
					mInviteListener);
		}
		catch (Exception e)
		{
			// Any exception, including the length check, restarts scanning and shows the scan
			// error.
			scanAgain();
			error(R.string.error_scan_qr);
		}
	}

	private void copyOwnPublicKeyToClipboard()
	{
	    final BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
	    final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();

	    // Uses the same key and nickname source as generateQRCode.
	    final String ownPublicKey = communicator.getPublicKey(app.getUsername());
	    final String nickname = app.getUserNickname();

	    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
	    ClipData clip = ClipData.newPlainText("publicKey", ownPublicKey + "," + nickname);
	    clipboard.setPrimaryClip(clip);
	    inform(R.string.public_key_pasted_clipboard);
	}

	private void generateQRCode(TextView title)
	{
	    final BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
	    final BitTorrentCommunicator communicator = BitTorrentCommunicator.get();

	    final String ownPublicKey = communicator.getPublicKey(app.getUsername());
	    final String nickname = app.getUserNickname();
	    final String qrCodeText;

	    try {
		    // 64 hex characters decode to the 32 key bytes of the layout; anything else aborts
		    // without an image.
		    if (ownPublicKey.length() != 64) {
		    	throw new IllegalArgumentException("bad public key " + ownPublicKey);
		    }
		    Charset fromUtf8 = Charset.forName("UTF-8");
		    Charset toISOLatin1 = Charset.forName("ISO-8859-1");

		    byte[] nicknameBytes = nickname.getBytes(fromUtf8);
		    // The length byte holds at most 255; a longer nickname is cut on a character boundary.
		    nicknameBytes = Arrays.copyOf(nicknameBytes, Utils.utf8PrefixLength(nicknameBytes, 255));
		    byte[] buf = new byte[32 + 1 + nicknameBytes.length];
		    int i = 0;
		    for (i = 0; i < 32; i++) {
		    	// Two hex characters per byte; non-hex text throws NumberFormatException, caught
		    	// below.
		    	long val = Long.parseLong(ownPublicKey.substring(i * 2, i * 2 + 2), 16);
		    	buf[i] = (byte)(val & 0xff);
		    }
		    // After truncation the length is at most 255, so it fits the unsigned length byte.
		    buf[32] = (byte) (0xff & nicknameBytes.length);
		    for (i = 0; i < nicknameBytes.length; i++) {
		    	buf[i + 33] = nicknameBytes[i];
		    }

		    // One character per byte, so the scanner side can recover the exact bytes.
		    qrCodeText = new String(buf, toISOLatin1);
	    }
	    catch(Exception e)
	    {
			// Returns before any image or title is set.
			err("Exception generating QR Code " + ownPublicKey + " - " + nickname, e);
			return;
	    }

	    final Resources res = getResources();
	    Bitmap qrImage;
	    try {
	        qrImage = QRCodeTextEncoder.encodeAsBitmap(res, qrCodeText, BarcodeFormat.QR_CODE.toString());

	        mOwnQRCode.setImageBitmap(qrImage);
	    } catch (WriterException e) {
	        err(e);
	    }

        // The title is set even if bitmap encoding failed above.
        if (TextUtils.isEmpty(nickname))
            title.setText(R.string.your_qr_code);
        else
            title.setText(getString(R.string.your_qr_code_formatted, nickname));
	}

	private void handleResponse(boolean success, BitTorrentCommunicator.ResponseCode reply)
	{
		ChatActivity act = (ChatActivity) getActivity();
		// The callback can arrive after the fragment is detached, when there is no activity to
		// update.
		if (act == null)
		{
			return;
		}

		act.hideLoading();

		if (success)
		{
			// Read by onDestroyView to skip the invite poll.
			mInvited = true;

			act.onFinishAddingFriend();
			inform(R.string.add_contact_friend_added);
		}
		else
		{
			err("handleResponse, reply: " + reply);

	        scanAgain();

			error(R.string.error_wrong_public_key);
		}
	}

	private boolean mInvited = false;
	private final ContactManager.IInviteListener mInviteListener = new ContactManager.IInviteListener()
	{
		public void onInvitedFriend()
		{
			handleResponse(true, null);
		}
		public void onInviteError(ContactManager.IInviteListener.Error error,
				BitTorrentCommunicator.ResponseCode reply)
		{
			handleResponse(false, reply);
		}
	};
}
