/*
 * Walks the create-account screens and checks which input leaves the continue buttons enabled:
 * nickname, phone number, email, then the confirmation code. Continue on the contact screen needs
 * both a nickname and a well-formed number or address, and the code screen's continue needs a
 * well-formed code.
 */
package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** What the contact screen and the code screen take before they let the user continue. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingChecksTest {
    private final Host host = new Host();
    private final Screens screens = new Screens(host);

    @Test
    public void screensTakeOnlyWellFormedInput() {
        host.launch();
        screens.awaitView("intro screen", R.id.btn_create_account);
        screens.tap(R.id.btn_create_account);
        // A single space counts as no nickname, and moving on with NEXT shows the minimum-size
        // error.
        EditText nickname = screens.type(R.id.edit_nickname, " ");
        nickname.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals(host.app.getString(R.string.error_wrong_nickname_minsize), String.valueOf(nickname.getError()));
        screens.type(R.id.edit_phone_number, "791112");
        assertContinue(R.id.btn_continue, false);
        screens.type(R.id.edit_nickname, "Ann");
        assertContinue(R.id.btn_continue, true);
        // 6 to 14 digits, with no spaces; dashes and brackets may stand between them
        for (String number : new String[] {"79111", "791112345678901", "7911 123456"}) {
            screens.type(R.id.edit_phone_number, number);
            assertContinue(R.id.btn_continue, false);
        }
        // Ten digits with brackets and a dash between them is accepted.
        screens.type(R.id.edit_phone_number, "(791)112-3456");
        assertContinue(R.id.btn_continue, true);

        screens.tap(R.id.txt_use_email);
        // Refused: a domain without a dot, no domain, and a space before the @.
        for (String email : new String[] {"ann@mail", "ann@", "ann smith@mail.example"}) {
            screens.type(R.id.edit_email, email);
            assertContinue(R.id.btn_continue, false);
        }
        screens.type(R.id.edit_email, "ann@mail.example");
        screens.tap(R.id.btn_continue);
        screens.awaitView("code screen", R.id.edit_auth_code);

        // codes are letters and digits
        EditText code = screens.type(R.id.edit_auth_code, "12-3");
        assertEquals(host.app.getString(R.string.error_invalid_auth_code), String.valueOf(code.getError()));
        assertContinue(R.id.btn_confirmation_continue, false);
        screens.type(R.id.edit_auth_code, "12ab");
        assertNull(code.getError());
        assertContinue(R.id.btn_confirmation_continue, true);
    }

    private void assertContinue(int id, boolean enabled) {
        assertEquals(enabled, host.view(id).isEnabled());
    }
}
