package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.modal.CountryInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does on the onboarding screens: taps enabled views, types, picks a country. */
public class Screens {
    private final Host host;

    public Screens(Host host) {
        this.host = host;
    }

    /** Taps a view, which a user can only do while it is enabled. */
    void tap(int id) {
        assertTrue("enabled: " + host.app.getResources().getResourceEntryName(id), host.view(id).isEnabled());
        host.click(id);
    }

    /** Lets the app run until the condition holds (the app's own threads take real time). */
    void await(String what, BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.run(Duration.ofMillis(200));
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** Lets the app run until a view with this id is on the top screen. */
    void awaitView(String what, int id) {
        await(what, () -> host.top() != null && host.view(id) != null);
    }

    EditText type(int id, String text) {
        EditText edit = (EditText) host.view(id);
        edit.setText(text);
        host.settle();
        return edit;
    }

    /** Opens the country chooser with the view of this id and taps the country's row. */
    void chooseCountry(int id, String name) {
        tap(id);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (((CountryInfo) list.getItemAtPosition(i)).getCountryName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no country " + name);
    }

    /** Taps the row of this list that shows the name. */
    void tapRow(int listId, String name) {
        ListView list = (ListView) host.view(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i).findViewById(R.id.phone_contact_name);
            if (name.contentEquals(row.getText())) {
                list.performItemClick(list.getChildAt(i), i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Makes the device's address book hold these rows: {contact id, name, phone or email}. */
    public static void addressBook(Object[]... rows) {
        AddressBook.ROWS.clear();
        for (Object[] row : rows) {
            AddressBook.ROWS.add(row);
        }
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
    }

    /** The device's address book: one data row per phone number or email address. */
    public static class AddressBook extends ContentProvider {
        static final List<Object[]> ROWS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Data._ID, Data.CONTACT_ID, Data.DISPLAY_NAME, Data.PHOTO_URI, Data.MIMETYPE, Data.DATA1});
            for (Object[] row : ROWS) {
                String data = (String) row[2];
                cursor.addRow(new Object[] {cursor.getCount() + 1, row[0], row[1], null, data.contains("@")
                        ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, data});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
