/*
 * Manages notification options in a list. Row positions map to NotificationsOptions constants.
 * RINGTONE and MESSAGES_SOUND rows open the system ringtone picker through selectRingtone. Every
 * other row is toggled in the adapter and triggers a settings-updated broadcast. The picker's
 * answer arrives in onActivityResult, which uses the request code chosen in selectRingtone to
 * decide whether to store the result as the ringtone or the message sound. It saves the sound's
 * name and URI on the application object, refreshes the list and broadcasts the change.
 */
package com.brinodex.chat.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseChatFragmentWithoutRetry;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.NotificationsAdapter;
import com.brinodex.chat.broadcast.BroadcastCentral;

public class NotificationSettingsFragment extends BaseChatFragmentWithoutRetry {

	
	
	/**
	 * The click handler indexes values() by row position, so the declaration order is taken as the
	 * row order.
	 */
	public enum NotificationsOptions {
		ALL_NOTIFICATIONS,
		RINGTONE,
		MESSAGES_SOUND,
		VIBRATE,
		PULSE_LIGHT
	}

	private NotificationsAdapter mNotificationsAdapter;

	public NotificationSettingsFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View contentView = inflater.inflate(R.layout.fragment_settings_notifications, container, false);
		ListView notificationsList = (ListView) contentView.findViewById(R.id.notifications_list);
		// The adapter is created once per fragment instance and reused when the view is recreated.
		if(mNotificationsAdapter == null){
			mNotificationsAdapter = new NotificationsAdapter(getActivity());
		}
		notificationsList.setAdapter(mNotificationsAdapter);
		notificationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				// A position past the last constant would throw ArrayIndexOutOfBoundsException.
				NotificationsOptions notificationsOptions = NotificationsOptions.values()[position];
				if (notificationsOptions == NotificationsOptions.RINGTONE) {
					selectRingtone(false);
				} else if (notificationsOptions == NotificationsOptions.MESSAGES_SOUND) {
					selectRingtone(true);
				} else {
					mNotificationsAdapter.toggleItemSelected(view, position);
					// Toggled options are broadcast immediately; sound choices are broadcast only
					// after the picker returns.
					BroadcastCentral.sendNotificationSettingsUpdated(getActivity());
				}
			}
		});
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (!isDualPane()) {
			setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener() {
				@Override
				public boolean onUpPressed(boolean isDualPane) {
					FragmentManager fm = getFragmentManager();
					fm.popBackStack(ChatActivity.DetailFragment.SETTINGS_NOTIFICATIONS.tag(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
					return true;
				}
			});
		}
	}

	@Override
	protected void onActivityResult(AbstractBaseFragment.RequestCode requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker returns a result other than RESULT_OK, so the stored sounds stay
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == AbstractBaseFragment.RequestCode.RINGTONE || requestCode == AbstractBaseFragment.RequestCode.MESSAGE_SOUND) {
				BitTorrentChatApplication application = BitTorrentChatApplication.getInstance();
				// The picker returns a null URI when the user picks silent. In that case the
				// "none" label and a null URI string are stored.
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				String uriString = null;
				String ringtoneName = getString(R.string.settings_sound_none);
				if (uri != null) {
					uriString = uri.toString();
					Activity activity = getActivity();
					ringtoneName = RingtoneManager.getRingtone(activity, uri).getTitle(activity);
				}
				if (requestCode == AbstractBaseFragment.RequestCode.RINGTONE) {
					application.setRingtoneName(ringtoneName);
					application.setRingtoneUri(uriString);
				} else {
					application.setMessageSoundName(ringtoneName);
					application.setMessageSoundUri(uriString);
				}
				// Refreshes the list so the row shows the new sound name.
				mNotificationsAdapter.notifyDataSetChanged();
				BroadcastCentral.sendNotificationSettingsUpdated(getActivity());
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isDualPane()) {
			getActionBar().setTitle(R.string.settings_notification_title);
		}
	}
	
	/**
	 * Invokes the system ringtone intent to select a ringtone.
	 * 
	 * @param isForMessages
	 *            Tells if the ringtone should be new message sound.
	 */
	private void selectRingtone(boolean isForMessages) {
		BitTorrentChatApplication application = BitTorrentChatApplication.getInstance();
		String previousUri;
		AbstractBaseFragment.RequestCode requestCode;
		int titleId;
		int ringtoneType;
		// Message sounds use the notification sound type, and the ringtone row uses the ringtone
		// type. Each has its own stored URI and request code.
		if (isForMessages) {
			requestCode = AbstractBaseFragment.RequestCode.MESSAGE_SOUND;
			titleId = R.string.settings_sound;
			ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
			previousUri = application.getMessageSoundUri();
		} else {
			requestCode = AbstractBaseFragment.RequestCode.RINGTONE;
			titleId = R.string.settings_ringtone_sound;
			ringtoneType = RingtoneManager.TYPE_RINGTONE;
			previousUri = application.getRingtoneUri();
		}
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		// The stored string is parsed back into a Uri so the picker preselects the current sound;
		// null means nothing is preselected.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, previousUri == null ? null : Uri.parse(previousUri));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(titleId));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, ringtoneType);
		// This request code is what onActivityResult uses to decide which name and URI pair to
		// write.
		startActivityForResult(intent, requestCode);
	}

}
