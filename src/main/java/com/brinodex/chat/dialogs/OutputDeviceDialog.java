/*
 * Lets the user choose where call audio plays: earpiece, loudspeaker or Bluetooth. The radio
 * buttons are built in code, the one that matches the saved output device is checked, and the
 * group goes into the content area. Tapping any option tells the host BaseActivity to switch the
 * call output and closes the dialog. Cancel closes it with no change.
 */
package com.brinodex.chat.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.brinodex.chat.BaseActivity;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.chatserver.ChatCore.OutputDevice;

public class OutputDeviceDialog extends CustomDialog {
	
	public static OutputDeviceDialog newInstance() {
		OutputDeviceDialog dialog = new OutputDeviceDialog();
		return dialog;
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View view) {
		setCancelable(true);
		setTitle(R.string.change_output);
		
		RadioGroup outputRadioGroup = new RadioGroup(getActivity());
		// If the saved device matches none of the three values, or is null, no button is checked.
		OutputDevice device = BitTorrentChatApplication.getInstance().getSavedOutputDevice();

		RadioButton earpiece = new RadioButton(getActivity());
		// Fixed resource ids let RadioGroup.check below select a button by id.
		earpiece.setId(R.id.output_earpiece);
		earpiece.setText(getString(R.string.output_earpiece));
		// A click listener is used rather than a group change listener, so tapping the option that
		// is already checked still applies it and closes the dialog. The host must be a
		// BaseActivity for the cast to work.
		earpiece.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((BaseActivity)getActivity()).setCallOutputDevice(OutputDevice.EARPIECE);
				dismiss();
			}
		});
		outputRadioGroup.addView(earpiece);
		
		RadioButton speaker = new RadioButton(getActivity());
		speaker.setId(R.id.output_speaker);
		speaker.setText(getString(R.string.output_speaker));
		speaker.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((BaseActivity)getActivity()).setCallOutputDevice(OutputDevice.LOUDSPEAKER);
				dismiss();
			}
		});
		outputRadioGroup.addView(speaker);
		
		RadioButton bluetooth = new RadioButton(getActivity());
		bluetooth.setId(R.id.output_bluetooth);
		bluetooth.setText(getString(R.string.output_bluetooth));
		bluetooth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				((BaseActivity)getActivity()).setCallOutputDevice(OutputDevice.BLUETOOTH);
				dismiss();
			}
		});
		outputRadioGroup.addView(bluetooth);

		setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});
		
		
		// check runs after all the buttons are added so that each id refers to a child of the
		// group. Checking a button this way does not fire its click listener, so the output device
		// is not changed here.
		if (device == OutputDevice.EARPIECE) {
			outputRadioGroup.check(R.id.output_earpiece);
		} else if (device == OutputDevice.LOUDSPEAKER) {
			outputRadioGroup.check(R.id.output_speaker);
		} else if (device == OutputDevice.BLUETOOTH) {
			outputRadioGroup.check(R.id.output_bluetooth);
		}
		
		ViewGroup contentView = (ViewGroup)view.findViewById(R.id.contentView);
		contentView.addView(outputRadioGroup);
	}
}
