/*
 * Edits the user's nickname, which is held by the application object. The field starts with the
 * stored nickname. A text watcher marks an empty or whitespace-only entry while the user types. A
 * save, next or done editor action hides the keyboard and commits with the error shown. onPause
 * commits silently. changeUserNickname is the single commit path: it writes and informs the user
 * only when the trimmed text is non-empty and differs from the stored name.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.util.Utils;

public class NicknameSettingsFragment extends BaseChatFragmentWithoutRetry {

	private EditText editNickname;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.fragment_settings_nickname, container, false);

		editNickname = (EditText) contentView.findViewById(R.id.edit_nickname);
		editNickname.setText(BitTorrentChatApplication.getInstance().getUserNickname());

		editNickname.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				String error = null;
				// The text is trimmed before the check, so "   " counts as empty. Passing null to
				// setError clears any earlier error once the text becomes valid.
				if (editNickname.getText().toString().trim().length() < 1) {
					error = getString(R.string.error_wrong_nickname_minsize);
				}
				editNickname.setError(error);
			}

		});

		// A tap brings back the cursor that the editor-action handler hides.
		editNickname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editNickname.setCursorVisible(true);
			}
		});

		editNickname.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The custom save action id comes from resources and is accepted alongside the
				// standard Next and Done. Any other action returns false and falls through to
				// default handling.
				int imeActionIdSave = getResources().getInteger(R.integer.customImeActionIdSave);
				if (actionId == imeActionIdSave || actionId == EditorInfo.IME_ACTION_NEXT
						|| actionId == EditorInfo.IME_ACTION_DONE) {

					Utils.hideKeyboard(getActivity(), editNickname);
					editNickname.clearFocus();
					editNickname.setCursorVisible(false);

					changeUserNickname(true);
					return true;
				}
				return false;
			}
		});

		return contentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls this fragment's options-menu callbacks.
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!isDualPane()) {
			setupActionBar();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (!isDualPane()) {
			// Setting navigation handler
			setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
				@Override
				public boolean onUpPressed(boolean isDualPane) {
					FragmentManager fm = getFragmentManager();
					fm.popBackStack(ChatActivity.DetailFragment.SETTINGS_NICKNAME.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}
			});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The commit on pause passes false, so leaving with an empty field keeps the old nickname
		// and shows no error.
		changeUserNickname(false);
	}

	/**
	 * Example: " Bob " is stored as "Bob". If the stored name is already "Bob", nothing is written
	 * and no message appears.
	 */
	private void changeUserNickname(boolean showError) {
		String newNickname = editNickname.getText().toString().trim();
		String error = null;
		if (newNickname.length() < 1) {
			error = getString(R.string.error_wrong_nickname_minsize);
		}
		// When showError is false and the text is invalid, neither branch runs, so the entry is
		// silently dropped.
		if (showError && error != null) {
			editNickname.setError(error);
		} else if (error == null) {
			String oldName = BitTorrentChatApplication.getInstance().getUserNickname();
			if (!newNickname.equals(oldName)) {
				BitTorrentChatApplication.getInstance().setUserNickname(newNickname);
				inform(R.string.settings_nickname_updated);
			}
		}
	}

	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(getString(R.string.common_nickname));
	}

}
