/*
 * Builds a QR code carrying the current account so it can be moved to another device. onCreateView
 * packs a byte payload of a two-byte area code, a one-byte nickname length, the nickname bytes and
 * the communicator's exported user data, maps it one byte per character to a string, and renders
 * it into the layout's ImageView. The exported bytes are zeroed once the string is built. In
 * single-pane mode the fragment sets the action bar title and an Up handler that pops its own
 * back-stack entry.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.qrcode.QRCodeTextEncoder;
import com.brinodex.chat.util.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class MoveAccountFragment extends BaseChatFragmentWithoutRetry {

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
	    super.onActivityCreated(savedInstanceState);
		
	    if (!isDualPane()) {
	    	
			setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
				
				@Override
				public boolean onUpPressed(boolean isDualPane) {
					
					// Inclusive pop removes the move-account entry itself, not just the entries
					// above it; returning true marks Up as handled.
					getFragmentManager().popBackStack(ChatActivity.DetailFragment.SETTINGS_MOVE_ACCOUNT.tag(), 
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}
			});
	    }

	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	    super.onCreateView(inflater, container, savedInstanceState);
	    
	    View contentView = inflater.inflate(R.layout.fragment_settings_move, container, false);
	    
	    ImageView exportQr = (ImageView)contentView.findViewById(R.id.export_qrcode);

	    // Create QRcode with the final format. 
       	BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        String user = app.getUsername();
       	String areaCode = app.getSelectedAreaCode();
	    BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
		byte [] exported = communicator.exportUser(user);
		byte [] nickname = app.getUserNickname().getBytes(Charset.forName("UTF8"));
		// The length byte holds at most 255; a longer nickname is cut on a character boundary.
		int nicknameLength = Utils.utf8PrefixLength(nickname, 255);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// An area code that does not parse as an integer leaves the value at 1.
		int cc = 1;
		try {
			cc = Integer.parseInt(areaCode);
		}
		catch (NumberFormatException e) { 
		}		// keep the default country code

		// The area code goes out big-endian in two bytes, so 44 becomes 0x00 0x2C; bits above 16
		// are dropped.
		buf.write ((cc >> 8) & 0x0ff);
		buf.write (cc & 0x0ff);
		// One length byte lets a reader split the nickname from the exported data that follows it.
		buf.write (nicknameLength);
		buf.write (nickname, 0, nicknameLength);
		buf.write (exported, 0, exported.length);
		Charset iso_8859_1 = Charset.forName("ISO-8859-1");
		// ISO-8859-1 maps every byte 0-255 to exactly one character, so the binary payload passes
		// through the string to the encoder unchanged.
		String qrContent = new String(buf.toByteArray(), iso_8859_1);
        //clear the exported account data
        for (int i =0; i< exported.length; i++){
            exported[i] = 0;
        }
		// Clears the buffer's count, so later writes start from an empty buffer.
		buf.reset();

	    Resources res = getResources();
	    try  {
	    	Bitmap bitmap = QRCodeTextEncoder.encodeAsBitmap(res, qrContent, BarcodeFormat.QR_CODE.toString());
	    	exportQr.setImageBitmap(bitmap);
	    }
	    catch (WriterException e) {
	    	// A failed encoding is passed to err and the image view is left without a bitmap.
	    	err (e);
	    }
	    
		return contentView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (!isDualPane()) 
		{
	        ActionBar actionBar = getActionBar();
	        actionBar.setTitle(getString(R.string.setting_move_title));
		}
	}
	
}
