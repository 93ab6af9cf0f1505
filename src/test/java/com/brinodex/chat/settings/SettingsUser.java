package com.brinodex.chat.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.Host;
import com.brinodex.chat.R;
import com.brinodex.chat.dialogs.CustomDialog;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.stubs.StubDirectory;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What a user does in the app's Settings, with the device's part that Host does not play. */
class SettingsUser {
    final Host host = new Host();
    Activity activity;

    /** Onboards a new user and taps Settings in the contact list's menu. */
    SettingsUser open(String nickname) {
        activity = host.onboard(nickname);
        MenuItem settings = shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings);
        assertTrue("Settings offered in the menu", settings.isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        host.settle();
        return this;
    }

    /** Taps a settings option; the options are the last rows of the list. */
    void option(SettingsListFragment.SettingsOptions option) {
        ListView list = list(R.id.settings_list);
        tapRow(list, list.getCount() - SettingsListFragment.SettingsOptions.values().length + option.ordinal());
    }

    /** What the row of a settings option shows: title and subtitle. */
    String optionText(SettingsListFragment.SettingsOptions option) {
        ListView list = list(R.id.settings_list);
        View row = list.getChildAt(list.getCount() - SettingsListFragment.SettingsOptions.values().length + option.ordinal() - list.getFirstVisiblePosition());
        return ((TextView) row.findViewById(R.id.settings_title)).getText() + "\n" + ((TextView) row.findViewById(R.id.settings_subtitle)).getText();
    }

    ListView list(int id) {
        ListView list = (ListView) host.view(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        host.run(Duration.ofMillis(500));
    }

    /** The screen in the list container; in two panes, the master. */
    Fragment top() {
        return activity.getFragmentManager().findFragmentById(R.id.contact_list_container);
    }

    /** The screen in the detail pane of two panes. */
    Fragment detail() {
        return activity.getFragmentManager().findFragmentById(R.id.contact_detail_container);
    }

    /** A peer with this key and id ("email:..." or "") invites the user, who accepts in Settings. */
    void befriend(String key, String id, String name) {
        StubDirectory.invite(myKey(), key, id, name);
        pollInvites();
        tap(row(name).findViewById(R.id.accept_invite));
    }

    /** The row of the settings list showing this name. */
    View row(String name) {
        return row(R.id.settings_list, name);
    }

    /** The row of this list showing the name. */
    View row(int listId, String name) {
        ListView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.contact_name);
            if (title != null && name.contentEquals(title.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    void tap(View view) {
        assertNotNull(view);
        view.performClick();
        host.run(Duration.ofMillis(1000));
    }

    /** Types the text and presses the keyboard's Done key. */
    void enter(int id, String text) {
        type(id, text).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.run(Duration.ofMillis(1000));
    }

    EditText type(int id, String text) {
        EditText edit = (EditText) host.view(id);
        edit.setText(text);
        host.settle();
        return edit;
    }

    /** Lets the device run until the condition holds, for work on threads Host does not follow. */
    boolean await(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.run(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }

    /** Taps the action bar's Up. */
    void up() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        host.settle();
    }

    String text(int id) {
        return ((TextView) host.view(id)).getText().toString();
    }

    /** The app's dialog on screen, by its class. */
    <T extends CustomDialog> T dialog(Class<T> cls) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) {
                return cls.cast(fragment);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    void answer(CustomDialog dialog, int buttonId) {
        tap(dialog.getDialog().findViewById(buttonId));
    }

    String myKey() {
        return BitTorrentCommunicator.get().getPublicKey(BitTorrentChatApplication.getInstance().getUsername());
    }

    /** The device fires the app's invitation poll alarm. */
    void pollInvites() {
        host.fireAlarm("pollForInvites");
    }

    /** The user's ids as "data" or "data (verified)". */
    String ids() {
        StringBuilder sb = new StringBuilder();
        List<Identifier> ids = BitTorrentChatApplication.getInstance().getUserIdentifiers();
        if (ids != null) {
            for (Identifier id : ids) {
                sb.append(id.getData()).append(id.isVerified() ? " (verified)" : "").append(';');
            }
        }
        return sb.toString();
    }
}
