/*
 * Shows the settings menu as a list and turns each tap into a detail screen, the delete-history
 * dialog, or a jump to identifier verification. The click handler set up in onCreateView maps a
 * row to a SettingsOptions constant and calls onClickSettingsOption. That method first pops the
 * back stack to the settings entry when a detail fragment is showing, then asks ChatActivity to
 * switch its detail pane. updateUp installs the Up handler that leaves settings by popping its
 * back-stack entry or returning to the contact list. In dual-pane mode the activated row tracks
 * the open detail screen, and delete history leaves no row activated.
 */
package com.brinodex.chat.settings;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BitTorrentAnalytics;
import com.brinodex.chat.BitTorrentChatApplication;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.IVisibleAction;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.BaseSettingsAdapter;
import com.brinodex.chat.adapters.SettingsAdapter;
import com.brinodex.chat.dialogs.DeleteHistoryDialog;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.util.Utils;

import java.util.List;

public class SettingsListFragment extends BaseSettingsListFragment {
    public static final String KEY_IDENTITY = "identity";
    public static final String KEY_IDENTITY_TYPE = "identity_type";

    /**
     * The click handler picks a constant with values()[index], using the adapter's section index,
     * so the order of these constants decides which screen each row opens; an index at or past the
     * constant count would throw.
     */
    public enum SettingsOptions {
        NICKNAME,
        CONTACT_INFO,
        IMPORT_CONTACTS,
        NOTIFICATION,
        DELETE_HISTORY,
        ABOUT
    }

    public SettingsListFragment() {
        super(true);
    }

    @Override
    protected BaseSettingsAdapter onCreateSettingsAdapter(
            final Context context, final View.OnClickListener expanderLinkListener) {
        return new SettingsAdapter(context, expanderLinkListener);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        mSettingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    final AdapterView<?> adapterView,
                    final View view,
                    final int position,
                    final long id) {
                // A negative index means the row stands for no option, and the tap is ignored.
                final int index = mSettingsAdapter.convertPositionToSectionIndex(position);
                if (index >= 0) {
                    final boolean bDualPane = isDualPane();
                    final SettingsOptions settingsOptions = SettingsOptions.values()[index];
                    // In single pane every tap opens its option. In dual pane, tapping the already
                    // activated row does nothing, so the open detail screen is not rebuilt;
                    // DELETE_HISTORY is exempt because it never stays activated. Example:
                    // activated position 2, tap position 2 holding NICKNAME gives no action, while
                    // tap position 3 opens its screen.
                    if (!bDualPane || (bDualPane && (settingsOptions == SettingsOptions.DELETE_HISTORY ||
                            position != getActivatedPosition()))) {
                        onClickSettingsOption(settingsOptions);
                        // Only dual-pane options with a detail screen stay activated, because that
                        // screen remains beside the list.
                        if (bDualPane && settingsOptions != SettingsOptions.DELETE_HISTORY) {
                            setActivatedPosition(position);
                            view.setSelected(true);
                        } else {
                            // Clear the selection state, since the clicked item does not
                            // stay open as a detail screen next to the list.
                            mSettingsList.clearChoices();
                            // Forces the list to lay out again, so rows drop the highlight that
                            // clearChoices removed from the model.
                            mSettingsList.requestLayout();
                        }
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // A transparent drawable replaces the action bar icon, so no icon shows while settings
            // is on screen.
            final Drawable drawable = new ColorDrawable(getResources().getColor(android.R.color.transparent));
            actionBar.setIcon(drawable);
            actionBar.setTitle(R.string.common_settings);
        }
    }

    @Override
    public void updateUp() {
        // The handler returns true only when it consumed Up; false leaves the press to other
        // handling.
        setOnUpPressedListener(new BaseChatFragmentWithRetry.OnUpPressedListener(){
            @Override
            public boolean onUpPressed(final boolean bDualPane) {
                boolean bHandled = false;

                final FragmentManager fragmentManager = getFragmentManager();
                final Fragment fragment = fragmentManager.findFragmentById(R.id.contact_detail_container);
                // Handle "Up" when in dual pane mode, or when no detail fragment is currently visible
                if (bDualPane || fragment == null || !fragment.isVisible()) {
                    if (isSettingsFragmentOnBackStack(fragment)) {
                        // Not handled here: the detail container holds a fragment opened from Settings
                    } else {
                        // With back-stack entries, popping inclusively through the settings tag
                        // removes settings and everything above it; with an empty stack there is
                        // nothing to pop, so the activity swaps the master pane to the contact
                        // list.
                        if (fragmentManager.getBackStackEntryCount() > 0) {
                            fragmentManager.popBackStack(
                                    ChatActivity.MasterFragment.SETTINGS.tag(),
                                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            ((ChatActivity)getActivity()).switchMasterFragment(
                                    ChatActivity.MasterFragment.CONTACT_LIST, null, false);
                        }

                        bHandled = true;
                    }
                }

                return bHandled;
            }
        });
    }

    /**
     * Despite its name, this checks only whether the given fragment's tag is one of three settings
     * sub-screen tags; a null or untagged fragment gives false.
     */
    private boolean isSettingsFragmentOnBackStack(final Fragment fragment) {
        final String fragmentTag = fragment == null ? null : fragment.getTag();
        return fragmentTag != null && (
                ChatActivity.DetailFragment.SETTINGS_IMPORT_INVITE.tag().equals(fragmentTag) ||
                ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO_APPROVED.tag().equals(fragmentTag) ||
                ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO_AUTH.tag().equals(fragmentTag));
    }

    private void onClickSettingsOption(final SettingsOptions settingsOption) {
        final ChatActivity chatActivity = (ChatActivity)getActivity();
        final FragmentManager fragmentManager = getFragmentManager();
        // Popping with flag 0 stops at the settings entry and keeps it, removing the previously
        // opened detail screen so the new one is not stacked on top of it.
        if (fragmentManager.findFragmentById(R.id.contact_detail_container)!= null) {
            fragmentManager.popBackStack(
                    ChatActivity.MasterFragment.SETTINGS.tag(),
                    0);
        }
        switch (settingsOption) {
            case NICKNAME: {
                chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_NICKNAME);
            } break;
            case CONTACT_INFO: {
                final BitTorrentChatApplication bittorrentApp = BitTorrentChatApplication.getInstance();
                boolean bRouteToAuthScreen = false;
                // An unlisted user with exactly one identifier that is unverified goes straight to
                // the authorization screen. Example: one unverified phone leads to
                // redirectToAuthScreen; a null list, zero or two identifiers, or a verified one
                // opens plain contact info.
                if (bittorrentApp.isUnlisted()) {
                    final List<Identifier> identifiers = bittorrentApp.getUserIdentifiers();
                    if (identifiers != null && identifiers.size() == 1) {
                        final Identifier identifier = identifiers.get(0);
                        if (!identifier.isVerified()) {
                            redirectToAuthScreen(chatActivity, fragmentManager, identifier);
                            bRouteToAuthScreen = true;
                        }
                    }
                }
                if (!bRouteToAuthScreen) {
                    chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO);
                }
            } break;
            case IMPORT_CONTACTS: {
                // The analytics counter is bumped before the import screen opens.
                BitTorrentAnalytics.incrementNumClicksImportAddrBook(chatActivity);
                chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_IMPORT_ADD);
            } break;
            case NOTIFICATION: {
                chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_NOTIFICATIONS);
            } break;
            case DELETE_HISTORY: {
                showDeleteHistoryDialog();
            } break;
            case ABOUT: {
                chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_ABOUT);
            } break;
        }
    }

    @Override
    protected void onExpanderLinkClicked() {
        final ChatActivity chatActivity = (ChatActivity)getActivity();
        chatActivity.switchDetailFragment(ChatActivity.DetailFragment.INVITATION_LIST);
    }
    @Override
    protected void onNagUserToAddIdLinkClicked() {
        final ChatActivity chatActivity = (ChatActivity)getActivity();
        chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_VERIFY_IDENTIFIER);
    }

    /**
     * Opens contact info first when no fragment carries its tag, so the authorization screen is
     * opened on top of it. Phone identifiers are rebuilt unverified with the number normalized
     * against the application's selected area code; other types pass through unchanged. The
     * identifier travels under the same bundle key that SettingsVerifyIdentifierFragment uses for
     * the code screen.
     */
    private void redirectToAuthScreen(final ChatActivity chatActivity, final FragmentManager fragmentManager, final Identifier identifier) {
        if (fragmentManager.findFragmentByTag(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO.tag()) == null) {
            // "Contact Info" screen is not present yet, so switch to it first
            chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO);
        }
        final Bundle args = new Bundle();
        final Identifier idToSend;
        if (identifier.getType().equals(Identifier.Type.PHONE)) {
            // Ensure phone in the correct format
            final String countryCode = BitTorrentChatApplication.getInstance().getSelectedAreaCode();
            final String phoneNumber = identifier.getData();
            idToSend = Identifier.unverified(Utils.normalizePhoneNumber(chatActivity, phoneNumber, countryCode, true), true);
        } else {
            idToSend = identifier;
        }
        args.putParcelable("bittorrent.chat.identifier", idToSend);
        chatActivity.switchDetailFragment(ChatActivity.DetailFragment.SETTINGS_CONTACT_INFO_AUTH, args);
    }

    private void showDeleteHistoryDialog() {
        // Unset activation from the 'Delete History' item to prevent
        // keeping activated item, when dialog is shown
        clearActivatedPosition();
        if (isDualPane()) {
            // In dual pane mode, remove the detail fragment so it does not
            // appear active beneath the modal dialog.
            addVisibleAction(new IVisibleAction() {
                 @Override
                 public void run(final boolean bInStart) {
                     final FragmentManager fragmentManager = getFragmentManager();
                     final Fragment detailFragment = fragmentManager.findFragmentById(R.id.contact_detail_container);
                     if (detailFragment != null) {
                         fragmentManager.beginTransaction().remove(detailFragment).commit();
                     }
                 }
            });
        }
        final DeleteHistoryDialog d = DeleteHistoryDialog.newInstance();
        showCustomDialog(d);
    }
}
