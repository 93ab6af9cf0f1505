/*
 * Supplies settings rows to BaseSettingsAdapter. It gives the section counts before and after the
 * contacts part and fills each settings row. Titles and subtitles come from string arrays, with
 * the nickname row and the notification row replaced by live values from the application
 * singleton. The notification row's subtitle is a summary built from four notification options.
 */
package com.brinodex.chat.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.settings.SettingsListFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdapter extends BaseSettingsAdapter {

    private final String[] sectionTitles;
    private final String[] sectionSubtitles;
    /**
     * Number of options the summary checks; when all four are active, the summary reads as all
     * notifications on.
     */
    private static int NOTIFICATION_SETTINGS_COUNT = 4;


    public SettingsAdapter(Context context, View.OnClickListener onClickListener) {
        super(onClickListener);

        Resources res = context.getResources();
        this.sectionTitles = res.getStringArray(R.array.settings_titles);
        this.sectionSubtitles = res.getStringArray(R.array.settings_subtitles);
    }

    @Override
    protected int getSectionsAfterContactsCount() {
        return sectionTitles.length;
    }

    @Override
    protected int getSectionsBeforeContactsCount() {
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        // One extra section before the contacts while the application's nag-to-add-id flag is set,
        // otherwise none.
        return  (app.getNagUserToAddId() ? 1 : 0);
    }

    @Override
    protected void onGetSettingsView(Context context, int index, ViewHolder viewHolder) {
        // index serves both as the array position and as a SettingsOptions ordinal, so the
        // resource order must match that enum.
        viewHolder.mTitle.setText(sectionTitles[index]);
        viewHolder.mSubTitle.setText(sectionSubtitles[index]);

        if(index == SettingsListFragment.SettingsOptions.NICKNAME.ordinal()) {
            String name = BitTorrentChatApplication.getInstance().getUserNickname();
            viewHolder.mTitle.setText(name);
        } else if(index == SettingsListFragment.SettingsOptions.NOTIFICATION.ordinal()) {
            viewHolder.mSubTitle.setText(getCurrentNotificationsSettings(context));
        }
    }

    /**
     * The summary reads as off when the master switch is off or no option is active. It uses the
     * all-on text when all four options are active. Otherwise it joins the active option names and
     * adds the on word. Example with ringtone, vibrate and pulse light active: ringtone, vibrate
     * and pulse light on, built from the resource strings.
     */
    private String getCurrentNotificationsSettings(Context context) {
        String currentNotifications;
        String none = context.getString(R.string.settings_sound_none);
        String allNotifications = context.getString(R.string.settings_all_notifications);
        String on = context.getString(R.string.common_on);
        String off = context.getString(R.string.common_off);

        BitTorrentChatApplication bitTorrentChatApplication = BitTorrentChatApplication.getInstance();
        boolean isAllNotifications = bitTorrentChatApplication.getAllNotifications();
        String ringtoneName = bitTorrentChatApplication.getRingtoneName();
        String messageSoundName = bitTorrentChatApplication.getMessageSoundName();
        boolean shouldVibrate = bitTorrentChatApplication.getVibration();
        boolean shouldPulseLight = bitTorrentChatApplication.getPulseLight();

        if (!isAllNotifications)
            currentNotifications = allNotifications + " " + off;
        else {
            List<String> activeNotifications = new ArrayList<>();
            // A sound counts as active unless its name equals the none string exactly.
            if (!ringtoneName.equals(none))
                activeNotifications.add(context.getString(R.string.settings_notif_ringtone));

            if (!messageSoundName.equals(none))
                activeNotifications.add(context.getString(R.string.settings_notif_msg));

            if (shouldVibrate)
                activeNotifications.add(context.getString(R.string.settings_vibrate));

            if (shouldPulseLight)
                activeNotifications.add(context.getString(R.string.settings_pulse_light));

            if (activeNotifications.isEmpty()) // all options in the notifications settings are turned off
                currentNotifications = allNotifications + " " + off;
            else if (activeNotifications.size() == NOTIFICATION_SETTINGS_COUNT) // all options in the notifications settings are turned on
                currentNotifications = allNotifications + " " + on;
            else {
                int notificationsCount = activeNotifications.size();
                int lastIndex = notificationsCount - 1;
                currentNotifications = "";
                // The first name starts the text, the last is joined with the and word, and any
                // between use commas; a single active name just gets the on word.
                for (int i = 0; i < notificationsCount; i++) {
                    String notification = activeNotifications.get(i);
                    if (i == 0) {
                        currentNotifications = notification;
                    } else if (i == lastIndex) {
                        currentNotifications += " " + context.getString(R.string.common_and) + " " + notification;
                    } else {
                        currentNotifications += ", " + notification;
                    }
                }
                currentNotifications += " " + on;
            }
        }

        return currentNotifications;
    }
}
