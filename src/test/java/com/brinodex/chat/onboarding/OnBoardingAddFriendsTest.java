/*
 * Takes an unlisted account named Ann to the add-friends list with a two-entry address book whose
 * number and address are both bound in the directory, so both friends are offered. It then filters
 * the list through the action bar's SearchView and toggles rows, watching the select-all button's
 * label change.
 */
package com.brinodex.chat.onboarding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;

import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.stubs.StubDirectory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The onboarding add-friends screen: its search and its select-all button. */
@RunWith(RobolectricTestRunner.class)
public class OnBoardingAddFriendsTest {
    private final Host host = new Host();
    private final Screens screens = new Screens(host);

    @Test
    public void searchAndSelectionShapeTheList() {
        Host.addressBook(
                new Object[] {20L, "Carol", "+44 7911 223344"},
                new Object[] {21L, "Dave", "dave@work.example"});
        // The bound id is the address-book number without spaces and with its + prefix, so Carol
        // is found by it.
        StubDirectory.bind("phone:+447911223344", "c".repeat(64));
        StubDirectory.bind("email:dave@work.example", "d".repeat(64));
        host.unlistedAccount("Ann");
        screens.tap(R.id.btn_connect_addr_book);
        screens.await("friends offered", () -> host.texts().contains("Dave"));
        ListView list = (ListView) host.view(R.id.phone_contact_list);
        assertEquals(2, list.getCount());

        // a search narrows the list, and the address-book scan it wakes leaves it so
        MenuItem search = shadowOf(host.top()).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Car", false);
        // A query of "Car" leaves Carol alone.
        screens.await("search", () -> list.getCount() == 1);
        // A further second gives any scan the query set off time to finish; the list must stay
        // filtered.
        host.run(Duration.ofSeconds(1));
        assertEquals(1, list.getCount());
        ((SearchView) search.getActionView()).setQuery("", false);
        // Clearing the query brings both rows back once the host settles.
        host.settle();
        assertEquals(2, list.getCount());
        search.collapseActionView();

        // all start selected: unticking both offers "Select all", ticking one "Unselect all"
        Button selectAll = (Button) host.view(R.id.btn_select_all);
        // Both rows start ticked, so two taps untick them and the button then offers selecting
        // all; ticking Dave again makes it offer unselecting all.
        screens.tapRow(R.id.phone_contact_list, "Carol");
        screens.tapRow(R.id.phone_contact_list, "Dave");
        assertEquals(host.app.getString(R.string.onboarding_select_all), selectAll.getText().toString());
        screens.tapRow(R.id.phone_contact_list, "Dave");
        assertEquals(host.app.getString(R.string.onboarding_unselect_all), selectAll.getText().toString());
    }
}
