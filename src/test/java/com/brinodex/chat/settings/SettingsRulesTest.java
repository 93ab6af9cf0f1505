/*
 * Checks the rules under the settings jobs. Contact info refuses text that is neither an email nor
 * a phone and refuses an id that is already present, while its resend button issues a new code.
 * The id entry and code screens enable their buttons only for valid input, normalize a dashed
 * phone number and report wrong codes. The mistyped dialog removes an id only on OK. The
 * notification summary follows the stored switches. On a large landscape screen, the code pane
 * closes after verification.
 */
package com.brinodex.chat.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.R;
import com.brinodex.chat.dialogs.MistypedSomethingDialog;
import com.brinodex.chat.settings.NotificationSettingsFragment.NotificationsOptions;
import com.brinodex.chat.settings.SettingsListFragment.SettingsOptions;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the settings jobs rest on: id checks, code checks, stored switches, two panes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
    private final SettingsUser user = new SettingsUser();

    @Test
    public void contactInfoTakesOnlyNewEmailsAndPhones() {
        user.open("Ann").option(SettingsOptions.CONTACT_INFO);
        // Text that is neither an email nor a phone adds no id, which leaves ids() empty.
        user.enter(R.id.edit_contact_info, "ann at example");
        assertEquals("You must enter a valid email or phone number", String.valueOf(((TextView) user.host.view(R.id.edit_contact_info)).getError()));
        assertEquals("", user.ids());

        user.enter(R.id.edit_contact_info, "ann@example.com");
        // The code is kept to show later that entering the same email again sends no new one.
        String code = StubDirectory.lastCode("email:ann@example.com");
        user.up();
        // an unlisted user's one unverified id: Contact info opens its code screen
        user.option(SettingsOptions.CONTACT_INFO);
        assertTrue(user.top() instanceof AuthConfirmationSettingsFragment);
        assertEquals("ann@example.com", user.text(R.id.txt_regaccount_info));
        // Popping the code screen reveals the contact-info screen beneath it.
        user.activity.getFragmentManager().popBackStackImmediate();
        assertTrue(user.top() instanceof ContactInfoSettingsFragment);
        user.enter(R.id.edit_contact_info, "ann@example.com");
        assertEquals("This is already in your contact info.", ShadowToast.getTextOfLatestToast());
        // The duplicate entry issued no new code.
        assertEquals(code, StubDirectory.lastCode("email:ann@example.com"));
        assertEquals("ann@example.com;", user.ids());

        // The resend button on the first contact-info row reopens the code screen and issues a
        // fresh code.
        user.tap(user.list(R.id.contact_info_list).getChildAt(0).findViewById(R.id.btn_resend));
        assertTrue(user.top() instanceof AuthConfirmationSettingsFragment);
        assertEquals("ann@example.com", user.text(R.id.txt_regaccount_info));
        assertNotEquals(code, StubDirectory.lastCode("email:ann@example.com"));
    }

    @Test
    public void codeScreensTakeOnlyValidInput() {
        user.open("Ann");
        user.tap(user.host.view(R.id.nag_user_to_add_id_link));
        user.type(R.id.identifier_data, "ann@example");
        // Both this input and the spaced phone number below keep OK disabled, while the dashed
        // number enables it.
        assertFalse(user.host.view(R.id.btn_ok).isEnabled());
        user.type(R.id.identifier_data, "+1 555 123 4567");
        assertFalse(user.host.view(R.id.btn_ok).isEnabled());
        user.type(R.id.identifier_data, "+1-555-123-4567");
        assertTrue(user.host.view(R.id.btn_ok).isEnabled());
        user.host.click(R.id.btn_ok);
        // The dashed number is stored as "+" followed by its digits.
        assertEquals("+15551234567", user.text(R.id.txt_regaccount_info));

        assertFalse(user.host.view(R.id.btn_confirmation_continue).isEnabled());
        // A dash in the code raises the letters-and-digits error and keeps Continue disabled.
        TextView code = user.type(R.id.edit_auth_code, "12-34");
        assertEquals("Use letters and digits only.", String.valueOf(code.getError()));
        assertFalse(user.host.view(R.id.btn_confirmation_continue).isEnabled());
        // Six letters and digits enable Continue. The wrong-code error then lands on the same
        // field.
        user.type(R.id.edit_auth_code, "1234ab");
        assertTrue(user.host.view(R.id.btn_confirmation_continue).isEnabled());
        user.host.click(R.id.btn_confirmation_continue);
        assertEquals("Wrong code. Please check it and try again.", String.valueOf(code.getError()));
        // The id stays unverified after the wrong code.
        assertEquals("+15551234567;", user.ids());
    }

    @Test
    public void mistypedRemovesTheIdOnlyWhenConfirmed() {
        user.open("Ann");
        user.tap(user.host.view(R.id.nag_user_to_add_id_link));
        user.type(R.id.identifier_data, "an@example.com");
        user.host.click(R.id.btn_ok);
        user.host.click(R.id.txt_mistyped_something);
        MistypedSomethingDialog dialog = user.dialog(MistypedSomethingDialog.class);
        // The dialog names the id it would remove.
        assertEquals("Remove an@example.com from your account?", ((TextView) dialog.getDialog().findViewById(R.id.dialog_message)).getText().toString());
        user.answer(dialog, R.id.btn_cancel);
        // Cancel keeps the id, while OK below removes it.
        assertEquals("an@example.com;", user.ids());
        user.host.click(R.id.txt_mistyped_something);
        user.answer(user.dialog(MistypedSomethingDialog.class), R.id.btn_ok);
        assertEquals("", user.ids());
    }

    @Test
    public void notificationSwitchesAreKeptAndSummedUp() {
        user.open("Ann");
        // Every switch starts on.
        assertEquals("Notifications\nAll notifications on", user.optionText(SettingsOptions.NOTIFICATION));
        user.option(SettingsOptions.NOTIFICATION);
        user.tapRow(user.list(R.id.notifications_list), NotificationsOptions.VIBRATE.ordinal());
        user.up();
        // With vibration off, the summary lists the switches that are still on.
        assertEquals("Notifications\nRingtone, Message sound and Pulse light on", user.optionText(SettingsOptions.NOTIFICATION));

        user.option(SettingsOptions.NOTIFICATION);
        ListView list = user.list(R.id.notifications_list);
        // Reopened, the screen shows the stored states: vibration off and pulse light on.
        assertFalse(((CheckBox) list.getChildAt(NotificationsOptions.VIBRATE.ordinal()).findViewById(R.id.notification_checkbox)).isChecked());
        assertTrue(((CheckBox) list.getChildAt(NotificationsOptions.PULSE_LIGHT.ordinal()).findViewById(R.id.notification_checkbox)).isChecked());
        user.tapRow(list, NotificationsOptions.ALL_NOTIFICATIONS.ordinal());
        // With all notifications off, the pulse-light row is disabled.
        assertFalse(list.getAdapter().isEnabled(NotificationsOptions.PULSE_LIGHT.ordinal()));
        user.up();
        assertEquals("Notifications\nAll notifications off", user.optionText(SettingsOptions.NOTIFICATION));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void twoPanesDropTheCodeScreenOnceVerified() {
        user.open("Ann");
        user.tap(user.host.view(R.id.nag_user_to_add_id_link));
        user.type(R.id.identifier_data, "ann@example.com");
        user.host.click(R.id.btn_ok);
        assertTrue(user.detail() instanceof SettingsVerifyAuthcodeFragment);
        user.type(R.id.edit_auth_code, StubDirectory.lastCode("email:ann@example.com"));
        user.host.click(R.id.btn_confirmation_continue);
        assertEquals("ann@example.com (verified);", user.ids());
        // Verifying empties the detail pane, while the Settings list stays on top.
        assertNull(user.detail());
        assertTrue(user.top() instanceof SettingsListFragment);
    }
}
