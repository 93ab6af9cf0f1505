/*
 * Creates accounts through the onboarding screens against the directory and SummonServer, once by
 * phone and once by email. Each run types a nickname and an address, is refused on a malformed
 * one, reaches the code screen and ends in verify, which enters the code the directory last issued
 * and checks that the directory now maps the address to the user's public key. The application is
 * then checked for the hashed username and one verified identifier. The email run first posts a
 * summons for the address and checks that the new account holds its sender as a contact awaiting
 * an answer.
 */
package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.database.Contact;
import com.brinodex.chat.database.ContactTable;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.net.SummonContactsRequest;
import com.brinodex.chat.stubs.StubDirectory;
import com.brinodex.chat.stubs.SummonServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * A new user creates an account with a phone number or an email address; a friend who
 * summoned the address waits for the new user's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingCreateAccountTest {
    private final Host host = new Host();
    private final Screens screens = new Screens(host);
    /**
     * Bob's public key, looked up again once the summons has been delivered.
     */
    private static final String BOB = "b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0b0";

    @Test
    public void createsAccountByPhone() {
        host.launch();
        screens.awaitView("intro screen", R.id.btn_create_account);
        screens.tap(R.id.btn_create_account);
        screens.type(R.id.edit_nickname, "Ann");
        // Choosing the country sets the +44 prefix shown beside the number.
        screens.chooseCountry(R.id.btn_phone_country, "United Kingdom");
        assertEquals("+44", text(R.id.txt_areaCode));
        // "12345" is too short, and DONE makes the error show at once.
        EditText phone = screens.type(R.id.edit_phone_number, "12345");
        phone.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(host.app.getString(R.string.error_wrong_phone_number), String.valueOf(phone.getError()));
        assertFalse(host.view(R.id.btn_continue).isEnabled());
        screens.type(R.id.edit_phone_number, "7911123456");
        screens.tap(R.id.btn_continue);
        screens.awaitView("code screen", R.id.edit_auth_code);

        // The code screen shows the full number with its country prefix.
        assertEquals("+447911123456", text(R.id.txt_regaccount_info));
        // "Mistyped something?" goes back to the number, which is sent again; typed with a dash it
        // is the same number
        screens.tap(R.id.txt_mistyped_something);
        screens.awaitView("phone screen", R.id.edit_phone_number);
        // The dash is dropped, so the code for this second send is looked up under the same phone
        // id as before.
        screens.type(R.id.edit_phone_number, "7911-123456");
        screens.tap(R.id.btn_continue);
        screens.awaitView("code screen", R.id.edit_auth_code);
        // a wrong code and an empty one are refused
        String code = StubDirectory.lastCode("phone:+447911123456");
        // A code differing from the issued one is chosen, so the refusal holds whatever code was
        // issued.
        EditText edit = screens.type(R.id.edit_auth_code, code.equals("000000") ? "000001" : "000000");
        screens.tap(R.id.btn_confirmation_continue);
        screens.await("wrong code refused", () -> edit.getError() != null);
        assertEquals(host.app.getString(R.string.error_wrong_pin), String.valueOf(edit.getError()));
        screens.type(R.id.edit_auth_code, "");
        assertFalse(host.view(R.id.btn_confirmation_continue).isEnabled());
        verify("phone:+447911123456");

        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        // The username is the hash of the full number; the nickname and the chosen prefix are kept
        // as typed.
        assertEquals(OnBoardingActivity.hashUsername("+447911123456"), app.getUsername());
        assertEquals("Ann", app.getUserNickname());
        assertEquals("+44", app.getSelectedAreaCode());
        assertFalse(app.isUnlisted());
        assertIdentifier(app, Identifier.Type.PHONE, "+447911123456");
    }

    @Test
    public void createsAccountByEmail() throws Exception {
        // before Bea has an account, Bob's app summons her address
        SummonServer.start();
        // The body is built as Bob's app would build it, naming only Bea's email, and posted
        // straight to the summon URL; 200 means the server took it.
        byte[] summons = new SummonContactsRequest(null, List.of("email:bea@mail.example"), "Bob", "email:bob@mail.example", BOB,
                null, null, host.app).getBody();
        HttpURLConnection post = (HttpURLConnection) new URL(host.app.getString(R.string.url_bittorrent_summon)).openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(summons);
        assertEquals(200, post.getResponseCode());

        host.launch();
        screens.awaitView("intro screen", R.id.btn_create_account);
        screens.tap(R.id.btn_create_account);
        screens.type(R.id.edit_nickname, "Bea");
        screens.tap(R.id.txt_use_email);
        EditText email = screens.type(R.id.edit_email, "bea@mail");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(host.app.getString(R.string.error_wrong_email), String.valueOf(email.getError()));
        assertFalse(host.view(R.id.btn_continue).isEnabled());
        screens.type(R.id.edit_email, "bea@mail.example");
        screens.tap(R.id.btn_continue);
        screens.awaitView("code screen", R.id.edit_auth_code);

        // For an email account the code screen shows the address itself.
        assertEquals("bea@mail.example", text(R.id.txt_regaccount_info));
        verify("email:bea@mail.example");

        BitTorrentChatApplication app = BitTorrentChatApplication.getInstance();
        assertEquals(OnBoardingActivity.hashUsername("bea@mail.example"), app.getUsername());
        assertIdentifier(app, Identifier.Type.EMAIL, "bea@mail.example");
        // the summons came with the verification: Bob waits for Bea's answer
        Contact bob = ContactTable.getInstance().getContactByPublicKey(BOB);
        assertEquals("Bob", bob.getDisplayName());
        assertTrue(bob.needsAcceptOrReject());
    }

    /** On the code screen: the issued code verifies. */
    private void verify(String id) {
        screens.type(R.id.edit_auth_code, StubDirectory.lastCode(id));
        screens.tap(R.id.btn_confirmation_continue);
        screens.awaitView("connect-address-book screen", R.id.btn_connect_addr_book);
        // the directory now finds the id as this user's
        String key = BitTorrentCommunicator.get().getPublicKey(BitTorrentChatApplication.getInstance().getUsername());
        assertEquals(key, BitTorrentCommunicator.get().regServerMultiFind(new String[] {id})[0]);
    }

    /**
     * Requires exactly one identifier, of the given type and data, verified and bound to the
     * user's own public key.
     */
    private static void assertIdentifier(BitTorrentChatApplication app, Identifier.Type type, String data) {
        List<Identifier> ids = app.getUserIdentifiers();
        assertEquals(1, ids.size());
        assertEquals(type, ids.get(0).getType());
        assertEquals(data, ids.get(0).getData());
        assertTrue(ids.get(0).isVerified());
        assertEquals(BitTorrentCommunicator.get().getPublicKey(app.getUsername()), ids.get(0).getPublicKey());
    }

    private String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }
}
