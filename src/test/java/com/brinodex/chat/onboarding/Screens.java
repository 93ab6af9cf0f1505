package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.modal.CountryInfo;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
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
}
