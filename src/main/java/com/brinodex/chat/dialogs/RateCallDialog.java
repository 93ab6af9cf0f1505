/*
 * Shows a non-cancelable call-rating dialog in one of two modes: a plain question, or a radio
 * group of three ratings. The mode arrives in the fragment arguments as an enum ordinal, is
 * replaced by saved state on recreation, and is saved again in onSaveInstanceState. In question
 * mode the positive button hands control to the host activity through RateCallListener. In
 * radio-group mode Done sends a one-field JSON rating to the communicator. Every other button
 * dismisses the dialog and finishes the host activity.
 */
package com.brinodex.chat.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RateCallDialog extends CustomDialog {
	/**
	 * Stored by ordinal in the arguments and in saved state, so reordering these constants changes
	 * which mode an existing int selects.
	 */
	public enum RateDialogShown {
		MESSAGE, COMBO
	};

	public interface RateCallListener {
		void onChooseRateCall();
	}

	private static final String KEY_DIALOG_SHOWN = "dialog_shown";
	private static final String KEY_CALL_QUALITY = "callQuality";

	private final static int CALL_DROPPED = 0;
	private final static int BAD_QUALITY = 1;
	private final static int GOOD_QUALITY = 2;

	// fields
	private TextView message;
	private RateDialogShown rateDialogShown = RateDialogShown.MESSAGE;
	private RadioGroup rateCallRadioGroup;

	public static RateCallDialog newInstance(RateDialogShown dialogShown) {
		RateCallDialog dialog = new RateCallDialog();

		// A null mode leaves the arguments unset, and onCreate then keeps the MESSAGE default.
		if (dialogShown != null) {
			Bundle args = new Bundle();
			args.putInt(KEY_DIALOG_SHOWN, dialogShown.ordinal());
			dialog.setArguments(args);
		}

		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Failing here means the later cast to RateCallListener in the rate-now click handler
		// cannot fail.
		if (!(activity instanceof RateCallListener)) {
			throw new IllegalArgumentException(
					"Activity must implement RateCallListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setCancelable(false);

		// extract the dialogShown parameter value
		Bundle args = getArguments();

		// check if we have parameters
		if (args != null) {
			if (args.containsKey(KEY_DIALOG_SHOWN)) {
				int index = args.getInt(KEY_DIALOG_SHOWN, -1);

				// -1 is the fallback for a missing int, so it is rejected along with any ordinal
				// past the last constant, for example 2 with only two constants.
				if (index == -1 || index >= RateDialogShown.values().length) {
					throw new IllegalArgumentException("Invalid value for: "
							+ KEY_DIALOG_SHOWN);
				}

				rateDialogShown = RateDialogShown.values()[index];
			}
		}

		// Read after the arguments, so a saved mode takes precedence over the one the dialog was
		// created with.
		if (savedInstanceState != null) {
			rateDialogShown = RateDialogShown.values()[savedInstanceState
					.getInt(KEY_DIALOG_SHOWN, RateDialogShown.MESSAGE.ordinal())];
		}
	}

	@Override
	protected void loadContentView(LayoutInflater inflater, View root) {
		setTitle(R.string.call_dialog_rate);

		setPositiveButton(R.string.call_rate_now, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();

				((RateCallListener) getActivity()).onChooseRateCall();
			}
		});

		setNegativeButton(R.string.call_rate_not_now, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Declining also ends the host activity, not just the dialog.
				dismiss();

				dismissDialog();
			}
		});

		ViewGroup contentView = (ViewGroup) root.findViewById(R.id.contentView);

		if (rateDialogShown == RateDialogShown.MESSAGE) {
			showMessage(contentView);
		} else {
			showCombo(inflater, contentView);
		}
	}

	private void showCombo(LayoutInflater inflater, ViewGroup parent) {
		if (message != null) {
			message.setVisibility(View.GONE);
		}

		rateDialogShown = RateDialogShown.COMBO;

		View rateCallView = inflater.inflate(R.layout.dialog_rate_call, parent,
				true);
		rateCallRadioGroup = (RadioGroup) rateCallView
				.findViewById(R.id.radioGroup);

		setPositiveButton(R.string.common_done, new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// GOOD_QUALITY is the fallback: with no radio button checked the id is -1, no case
				// matches, and the JSON sent is {"callQuality":2}.
				int rateQuality = GOOD_QUALITY;
				switch (rateCallRadioGroup.getCheckedRadioButtonId()) {
				case R.id.btn_call_dropped:
					rateQuality = CALL_DROPPED;
					break;

				case R.id.btn_bad_quality:
					rateQuality = BAD_QUALITY;
					break;

				case R.id.btn_good_quality:
					rateQuality = GOOD_QUALITY;
					break;
				}

				BitTorrentCommunicator communicator = BitTorrentCommunicator.get();
				communicator.reportCallRating(generateCallRatingJson(rateQuality));
				
				dismiss();

				dismissDialog();
			}
		});

		setNegativeButton(R.string.common_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();

				dismissDialog();
			}
		});
	}
	
	private String generateCallRatingJson(int callQuality) {
		
		// Stays null if the put fails, so the Done handler then passes null to reportCallRating.
		String json = null;
		JSONObject obj = new JSONObject();
		
		try {
			obj.put(KEY_CALL_QUALITY, callQuality);
			json = obj.toString();
		} catch (JSONException e) {
			BitTorrentChatApplication.err(getClass().getSimpleName(), e);
		}

		return json;
	}
	
	private void dismissDialog() {
		// finish the hosting activity
		Activity activity = getActivity();
		activity.finish();
	}

	private void showMessage(ViewGroup parent) {
		message = new TextView(getActivity());
		message.setGravity(Gravity.CENTER_HORIZONTAL);
		message.setText(getString(R.string.call_ask_rate));

		parent.addView(message);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Written under the same key as the argument, so onCreate reads both back with the same
		// lookup.
		outState.putInt(KEY_DIALOG_SHOWN, rateDialogShown.ordinal());
	}
}
