/*
 * Shows a fixed list of notification settings rows, with titles and subtitles from string array
 * resources and current values read from the application singleton. Each row's position is matched
 * against the ordinals of NotificationSettingsFragment.NotificationsOptions to decide what the row
 * shows: a checkbox, or a sound name formatted into its text. When the all-notifications setting
 * is off, getView dims every row after the first and isEnabled makes them unclickable.
 * toggleItemSelected flips a row's checkbox and writes the new value back to the application,
 * refreshing the list when the master switch changes.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.settings.NotificationSettingsFragment;

public class NotificationsAdapter extends AbstractBaseAdapter {

    private LayoutInflater layoutInflater;

    private String[] notificationTitles;
    /**
     * Indexed by the same position as the titles, so it needs at least as many entries as
     * notificationTitles.
     */
    private String[] notificationSubtitles;

    public NotificationsAdapter(Context context) {
        layoutInflater = LayoutInflater.from(context);

        notificationTitles = context.getResources().getStringArray(R.array.notifications_titles);
        notificationSubtitles = context.getResources().getStringArray(R.array.notifications_subtitles);
    }


    @Override
    public int getCount() {
        // The row count comes from the titles resource alone, so the order of that array must line
        // up with the NotificationsOptions ordinals compared below.
        return notificationTitles.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows carry no data object; getView and toggleItemSelected look everything up by
        // position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NotificationViewHolder notificationViewHolder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_row_notifications, parent, false);
            notificationViewHolder = new NotificationViewHolder();

            notificationViewHolder.notificationTitle = (TextView) convertView.findViewById(R.id.notifications_title);
            notificationViewHolder.notificationSubtitle = (TextView) convertView.findViewById(R.id.notifications_subtitle);
            notificationViewHolder.notificationCheckBox = (CheckBox) convertView.findViewById(R.id.notification_checkbox);

            convertView.setTag(notificationViewHolder);
        } else {
            notificationViewHolder = (NotificationViewHolder) convertView.getTag();
        }

        BitTorrentChatApplication bitTorrentChatApplication = BitTorrentChatApplication.getInstance();
        boolean isAllNotifications = bitTorrentChatApplication.getAllNotifications();
        // Alpha is set on every bind in both directions, so a recycled row that was dimmed is
        // restored once the master setting is back on.
        if (!isAllNotifications && position > 0) { // Dim the views except the first 'On and Off Notifications' switch item
            convertView.setAlpha(.4f);
        } else {
            convertView.setAlpha(1f);
        }

        notificationViewHolder.notificationTitle.setText(notificationTitles[position]);
        notificationViewHolder.notificationSubtitle.setText(notificationSubtitles[position]);
        // The subtitle and checkbox are made visible first because the branches below may hide
        // them, and a recycled view could still carry an earlier row's hidden state.
        notificationViewHolder.notificationSubtitle.setVisibility(View.VISIBLE);
        notificationViewHolder.notificationCheckBox.setVisibility(View.VISIBLE);

        if (position == NotificationSettingsFragment.NotificationsOptions.ALL_NOTIFICATIONS.ordinal()) { // All Notifications switch
            notificationViewHolder.notificationSubtitle.setVisibility(View.GONE);
            notificationViewHolder.notificationCheckBox.setChecked(isAllNotifications);
        } else if (position == NotificationSettingsFragment.NotificationsOptions.RINGTONE.ordinal()) { // Ringtone item shows name of ringtone instead of checkbox
            String ringtoneName = bitTorrentChatApplication.getRingtoneName();
            // The title and subtitle resources are used as format strings with the sound name as
            // the only argument. A string without a placeholder shows unchanged.
            notificationViewHolder.notificationTitle.setText(String.format(notificationTitles[position], ringtoneName));
            notificationViewHolder.notificationSubtitle.setText(String.format(notificationSubtitles[position], ringtoneName));
            notificationViewHolder.notificationCheckBox.setVisibility(View.GONE);
        } else if (position == NotificationSettingsFragment.NotificationsOptions.MESSAGES_SOUND.ordinal()) { // Messages sound item shows name of message sound instead of checkbox
            String messageSoundName = bitTorrentChatApplication.getMessageSoundName();
            notificationViewHolder.notificationTitle.setText(String.format(notificationTitles[position], messageSoundName));
            notificationViewHolder.notificationSubtitle.setText(String.format(notificationSubtitles[position], messageSoundName));
            notificationViewHolder.notificationCheckBox.setVisibility(View.GONE);
        } else if (position == NotificationSettingsFragment.NotificationsOptions.VIBRATE.ordinal()) { // Vibrate
            notificationViewHolder.notificationCheckBox.setChecked(bitTorrentChatApplication.getVibration());
        } else if (position == NotificationSettingsFragment.NotificationsOptions.PULSE_LIGHT.ordinal()) { // Pulse Light
            notificationViewHolder.notificationCheckBox.setChecked(bitTorrentChatApplication.getPulseLight());
        }

        return convertView;
    }

    /**
     * Toggles the row's checkbox in place, then saves its new state. Position indexes
     * NotificationsOptions.values(), so it must fall within that enum's range. Only the three
     * options in the switch write a value back to the application.
     */
    public void toggleItemSelected(View v, int position) {
        CheckBox check = (CheckBox) v.findViewById(R.id.notification_checkbox);
        check.toggle();

        BitTorrentChatApplication bitTorrentChatApplication = BitTorrentChatApplication.getInstance();

        NotificationSettingsFragment.NotificationsOptions notificationOption = NotificationSettingsFragment.NotificationsOptions.values()[position];
        switch (notificationOption) {
            case ALL_NOTIFICATIONS:
                bitTorrentChatApplication.setAllNotifications(check.isChecked());
                // The refresh makes getView redraw the dimming of the other rows and makes the
                // list ask isEnabled again.
                notifyDataSetChanged();
                break;
            case VIBRATE:
                bitTorrentChatApplication.setVibration(check.isChecked());
                break;
            case PULSE_LIGHT:
                bitTorrentChatApplication.setPulseLight(check.isChecked());
                break;
        }
    }

    @Override
    public boolean isEnabled(int position) {
        BitTorrentChatApplication bitTorrentChatApplication = BitTorrentChatApplication.getInstance();
        boolean isAllNotifications = bitTorrentChatApplication.getAllNotifications();
        // Position 0, the master switch, stays enabled whatever the setting, so notifications can
        // always be turned back on.
        return isAllNotifications || position <= 0; // Disabling touch and click events for all views below the First Item
    }

    /**
     * Holds the row's child views, stored as its tag at inflation.
     */
    public static class NotificationViewHolder {
        private TextView notificationTitle;
        private TextView notificationSubtitle;
        private CheckBox notificationCheckBox;
    }
}
