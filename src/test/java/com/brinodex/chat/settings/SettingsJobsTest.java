/*
 * Each test opens Settings for a fresh user and runs one job through its screens. It covers saving
 * the nickname, adding and verifying a phone through wrong, resent and right codes, and verifying
 * an email from the add-id link. It also covers the notification switches with ringtone pickers
 * answered through the activity shadow, the About links opening https pages, and importing
 * contacts, which splits the address book into friends to add and people to invite. The stub
 * directory supplies the codes and key bindings that the screens check against.
 */
package com.brinodex.chat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.Host;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.R;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.settings.SettingsListFragment.SettingsOptions;
import com.brinodex.chat.stubs.StubDirectory;
import com.brinodex.chat.stubs.SummonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.BindException;

/**
 * The settings jobs as a user runs them from the contact list's menu; deleting the history and the
 * pending invitations need the chat service of the first test in a JVM, so they have classes of
 * their own.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final SettingsUser user = new SettingsUser();

    @Test
    public void nicknameIsSavedAndShownInTheList() {
        user.open("Ann").option(SettingsOptions.NICKNAME);
        user.enter(R.id.edit_nickname, "Annie");
        assertEquals("Nickname updated.", ShadowToast.getTextOfLatestToast());
        user.up();
        assertEquals("Annie", BitTorrentChatApplication.getInstance().getUserNickname());
        // The option text is the title and its subtitle joined by a newline, so the subtitle now
        // shows the new nickname.
        assertEquals("Annie\nThe name your friends see", user.optionText(SettingsOptions.NICKNAME));
    }

    @Test
    public void contactInfoAddsAPhoneThroughItsCode() {
        user.open("Ann").option(SettingsOptions.CONTACT_INFO);
        // a number typed with its country keeps that country
        String phone = "+442079460958";
        user.enter(R.id.edit_contact_info, phone);
        assertEquals(phone, user.text(R.id.txt_regaccount_info));
        // ids() ends each identifier with ";", and verified ones gain " (verified)".
        assertEquals(phone + ";", user.ids());
        String code = StubDirectory.lastCode("phone:" + phone);
        assertNotNull("a code for the id shown", code);

        // A wrong code is always chosen: 111111 if the issued code happens to be 000000, otherwise
        // 000000.
        user.type(R.id.edit_auth_code, code.equals("000000") ? "111111" : "000000");
        user.host.click(R.id.btn_confirmation_continue);
        assertEquals("Wrong code. Please check it and try again.", String.valueOf(((TextView) user.host.view(R.id.edit_auth_code)).getError()));

        user.host.click(R.id.btn_resend_code);
        assertEquals("A new code has been sent.", ShadowToast.getTextOfLatestToast());
        String resent = StubDirectory.lastCode("phone:" + phone);
        // Resending must issue a different code, and only that code is used next.
        assertNotEquals(code, resent);
        user.type(R.id.edit_auth_code, resent);
        user.host.click(R.id.btn_confirmation_continue);
        assertTrue(user.top() instanceof IdentifierApprovedFragment);
        assertEquals(phone, user.text(R.id.txt_regaccount_info));
        assertEquals(phone + " (verified);", user.ids());

        user.host.click(R.id.btn_continue);
        user.option(SettingsOptions.CONTACT_INFO);
        // Contact info now lists the number under its "Phone numbers" heading.
        assertTrue(user.host.texts(), user.host.texts().contains("Phone numbers\n" + phone + "\n"));
    }

    @Test
    public void addYourIdLinkVerifiesTheId() {
        user.open("Ann");
        // The add-id link opens identifier entry, and the code screen follows OK.
        user.tap(user.host.view(R.id.nag_user_to_add_id_link));
        user.type(R.id.identifier_data, "ann@example.com");
        user.host.click(R.id.btn_ok);
        user.type(R.id.edit_auth_code, StubDirectory.lastCode("email:ann@example.com"));
        user.host.click(R.id.btn_confirmation_continue);
        assertEquals("Email verified.", ShadowToast.getTextOfLatestToast());
        assertEquals("ann@example.com (verified);", user.ids());
        assertTrue(user.top() instanceof SettingsListFragment);
        assertNull(user.host.view(R.id.nag_user_to_add_id_link));
    }

    @Test
    public void notificationSwitchesAndSoundPickers() {
        user.open("Ann").option(SettingsOptions.NOTIFICATION);
        ListView list = user.list(R.id.notifications_list);
        // Rows are tapped by the options enum's ordinal, so the list order must follow that enum.
        // Both switches start on, and one tap turns each off.
        user.tapRow(list, NotificationSettingsFragment.NotificationsOptions.VIBRATE.ordinal());
        user.tapRow(list, NotificationSettingsFragment.NotificationsOptions.PULSE_LIGHT.ordinal());
        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        assertFalse(app.getVibration());
        assertFalse(app.getPulseLight());

        // the device holds a ringtone the picker offers
        Uri harp = Uri.parse("content://media/internal/audio/media/7");
        // The media row with id 7 and title "Harp" matches the last segment of the ringtone uri
        // above.
        Host.Rows.provide("media", "_id", "title").add(7, "Harp");
        // The media player shadow needs info for the uri before playing it: 1000 ms duration and
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(user.activity, harp), new ShadowMediaPlayer.MediaInfo(1000, 0));
        user.tapRow(list, NotificationSettingsFragment.NotificationsOptions.RINGTONE.ordinal());
        pick(RingtoneManager.TYPE_RINGTONE, harp);
        user.tapRow(user.list(R.id.notifications_list), NotificationSettingsFragment.NotificationsOptions.MESSAGES_SOUND.ordinal());
        // A null picked uri stands for no sound, which the app names "None".
        pick(RingtoneManager.TYPE_NOTIFICATION, null);
        assertEquals("Harp", app.getRingtoneName());
        assertEquals(harp.toString(), app.getRingtoneUri());
        assertEquals("None", app.getMessageSoundName());
        assertNull(app.getMessageSoundUri());
        // The notification screen shows both chosen names in row order.
        assertTrue(user.host.texts(), user.host.texts().contains("Harp\nMessage sound\nNone\n"));

        user.tapRow(user.list(R.id.notifications_list), NotificationSettingsFragment.NotificationsOptions.ALL_NOTIFICATIONS.ordinal());
        assertFalse(app.getAllNotifications());
        user.up();
        // Turning all notifications off replaces the per-switch summary.
        assertEquals("Notifications\nAll notifications off", user.optionText(SettingsOptions.NOTIFICATION));
    }

    /** The system picker, opened for this sound type, answers with the sound the user picks. */
    private void pick(int type, Uri sound) {
        // The picker is the next activity started for a result. Its action and sound type are
        // checked before a RESULT_OK reply carrying the picked uri, which may be null.
        ShadowActivity.IntentForResult picker = shadowOf(user.activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(type, picker.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
        shadowOf(user.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        user.host.settle();
    }

    @Test
    public void aboutShowsTheVersionAndThreeLinks() throws Exception {
        user.open("Ann").option(SettingsOptions.ABOUT);
        String version = user.activity.getPackageManager().getPackageInfo(user.activity.getPackageName(), 0).versionName;
        // The version label ends with a space and the package's version name.
        assertTrue(user.text(R.id.version).endsWith(" " + version));
        String[] names = {"Support", "Licenses", "Terms of use"};
        int[] ids = {R.id.support_link, R.id.license_link, R.id.terms_link};
        for (int i = 0; i < ids.length; i++) {
            TextView link = (TextView) user.host.view(ids[i]);
            assertEquals(names[i], link.getText().toString());
            URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
            // Each link's text must carry exactly one URLSpan, so clicking it opens a single page.
            assertEquals(1, spans.length);
            spans[0].onClick(link);
            // The span click starts a VIEW intent from the application context, which the app
            // shadow records.
            Intent browse = shadowOf(user.host.app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertTrue(browse.getDataString(), browse.getDataString().startsWith("https://"));
        }
    }

    @Test
    public void importContactsAddsFriendsAndInvitesTheOthers() throws Exception {
        try {
            SummonServer.start();
        } catch (BindException e) {
            // another test JVM's summon server answers on the port
        }
        String dora = "d0".repeat(32);
        // Only Dora's email is bound to a key, so she is offered as a friend while Eve, who is
        // unbound, is offered an invitation.
        StubDirectory.bind("email:dora@example.com", dora);
        // Each address-book row is an id, a name and an email.
        Host.addressBook(new Object[] {1, "Dora", "dora@example.com"}, new Object[] {2, "Eve", "eve@example.com"});
        user.open("Ann").option(SettingsOptions.IMPORT_CONTACTS);
        // A second of app time lets the directory lookups finish before the screen is read.
        user.host.run(java.time.Duration.ofMillis(1000));
        // Dora starts selected, which is why "Unselect all" is shown.
        assertTrue(user.host.texts(), user.host.texts().contains("Select the friends to add\nUnselect all\nDora\nContinue"));
        user.host.click(R.id.btn_continue);
        assertTrue(user.host.texts(), user.host.texts().contains("Invite your friends to chat with you\nSelect all\nEve\nContinue"));
        // Eve starts unselected (her screen shows "Select all"), so tapping row 0 selects her for
        // an invitation.
        user.tapRow(user.list(R.id.phone_contact_list), 0);
        user.host.click(R.id.btn_continue);
        assertTrue(user.await(() -> user.top() instanceof SettingsListFragment));

        user.up();
        // The contact list shows Dora as a contact and Eve as invited.
        assertTrue(user.host.texts(), user.host.texts().contains("Dora\nOffline\nEve\nInvited\n"));
        assertNotNull(ContactTable.getInstance().getContactByPublicKey(dora));
    }
}
