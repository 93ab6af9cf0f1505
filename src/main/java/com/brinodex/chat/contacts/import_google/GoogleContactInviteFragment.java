/*
 * Shows a selectable list of contacts with a select-all/unselect-all toggle, a continue button and
 * an action-bar search, and leaves three things to subclasses: which contacts to load first, what
 * continue does, and whether an empty selection disables continue. In landscape the select-all
 * button and title sit in a header view inside the list, and in portrait they sit in the layout's
 * fixed header. This choice is made in onCreateView and redone in onConfigurationChanged and when
 * entering or leaving search. Typed search text starts an asynchronous address-book search, and
 * its result ids become a whitelist filter on the adapter. The selection mode, the search state
 * and the adapter's contacts are written to the saved-state bundle and read back in
 * onActivityCreated.
 */
package com.brinodex.chat.contacts.import_google;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.brinodex.chat.BaseChatFragmentWithRetry;
import com.brinodex.chat.BaseImportContactsActivity;
import com.brinodex.chat.ChatActivity;
import com.brinodex.chat.R;
import com.brinodex.chat.adapters.PhoneContactAdapter;
import com.brinodex.chat.managers.AddressBookManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GoogleContactInviteFragment extends BaseChatFragmentWithRetry
        implements View.OnClickListener {
    /**
     * SELECT means the button offers "select all", so its next press selects everything; UNSELECT
     * means it offers "unselect all".
     */
    public enum SelectionMode { SELECT, UNSELECT }

    protected static final String CONTACTS_KEYS = "contacts.key";
    protected static final String CONTACTS_VALUES = "contacts.val";
    protected static final String SELECTION_MODE = "selection_mode";
    protected static final String SEARCH_ACTIVE = "search_active";
    protected static final String SEARCH_FILTER = "search_filter";
    private Button btnSelectAll;
    private Button continueButton;
    private View headerLayout;
    private ListView phoneContactsList;
    /**
     * Handle of the latest asynchronous search; it is dropped before a new search starts and again
     * in onDestroy.
     */
    private AddressBook.IMonitor mSearchContactsMonitor;

    protected boolean isSearching = false;
    protected String searchFilter;
    protected View headerView;
    protected TextView txtHeader;
    protected MenuItem searchMenuItem;
    protected SearchView actionSearchView;
    protected PhoneContactAdapter phoneContactAdapter;
    /**
     * Starts as UNSELECT and is kept in step with the button text by switchToSelectionMode.
     */
    protected SelectionMode selectionMode = SelectionMode.UNSELECT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called and the search item can be set up.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy(){
        // Releases any search still registered with the address book once the fragment goes away.
        if(mSearchContactsMonitor!= null) {
            AddressBook.getInstance().dropMonitor(mSearchContactsMonitor);
            mSearchContactsMonitor = null;
        }

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_onboarding_invite_friends, container, false);
        // Inflated with no parent, so it only becomes visible when added to the list as a header,
        // which happens in landscape.
        headerView = inflater.inflate(R.layout.onboarding_header_invite_friends, null);

        txtHeader = (TextView) contentView.findViewById(R.id.invite_friends_header);

        // Get UI controls
        headerLayout = contentView.findViewById(R.id.header_layout);
        continueButton = (Button) contentView.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);

        phoneContactsList = (ListView) contentView.findViewById(R.id.phone_contact_list);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnSelectAll = (Button) headerView.findViewById(R.id.btn_select_all);
            btnSelectAll.setOnClickListener(this);

            // In landscape the list header carries the select-all button, so it scrolls with the
            // contacts.
            phoneContactsList.addHeaderView(headerView);

            // The layout's own select-all button and title duplicate the header's, so they are
            // hidden in landscape.
            contentView.findViewById(R.id.btn_select_all).setVisibility(View.GONE);
            txtHeader.setVisibility(View.GONE);
        }
        else {
            btnSelectAll = (Button) contentView.findViewById(R.id.btn_select_all);
            btnSelectAll.setOnClickListener(this);
        }

        // Create the adapter only if it doesn't exist yet
        if(phoneContactAdapter==null) {
            phoneContactAdapter = new PhoneContactAdapter(getActivity(), true);
        }
        // A kept adapter is reattached here, so its contacts and selection survive a rebuilt view.
        phoneContactsList.setAdapter(phoneContactAdapter);

        phoneContactsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {

                // Header rows count toward the position. With one landscape header, tapping the
                // fourth row gives 3 - 1 = 2, and tapping the header gives -1, which is ignored.
                position -= phoneContactsList.getHeaderViewsCount();
                if (position < 0) {
                    return;
                }
                phoneContactAdapter.toggleItemSelected(view, position);
                // Whether the selection is empty after this toggle decides the button mode and
                // the continue state.
                boolean bEmpty = (phoneContactAdapter.getSelectedPhoneContacts() == null);
                switchToSelectionMode(bEmpty ? SelectionMode.SELECT : SelectionMode.UNSELECT);

                disableContinueButton(bEmpty);
            }
        });

        return contentView;
    }

    @Override
    protected void onCreateActions(Set<ActionItems> set) {
        // Asks the base class to show the search action for this screen.
        set.add(ActionItems.SEARCH);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        BaseImportContactsActivity activity = (BaseImportContactsActivity)getActivity();

        // Mode, search state and contacts come from the bundle written by onSaveInstanceState.
        // Contacts are restored only when both saved arrays are present, and the map is rebuilt
        // from the values alone.
        if(savedInstanceState != null) {
            // This situation happens only if this fragment was recreated (due to activity recreation)
            // Restore values of related activity's members

            selectionMode = (SelectionMode) savedInstanceState.getSerializable(SELECTION_MODE);
            isSearching = savedInstanceState.getBoolean(SEARCH_ACTIVE);
            searchFilter = savedInstanceState.getString(SEARCH_FILTER);

            long [] keys = savedInstanceState.getLongArray(CONTACTS_KEYS);
            ArrayList<ExternalContact> contacts = savedInstanceState.getParcelableArrayList(CONTACTS_VALUES);

            if(keys != null && contacts != null)
            {
                phoneContactAdapter.setPhoneContacts(ExternalContact.toMap(contacts));
            }
        }
        else if(phoneContactAdapter.isEmpty()) {
            // First creation with no contacts yet: load the initial contacts

            selectionMode = SelectionMode.UNSELECT;
            obtainInitialContacts(activity);
        }

        // Runs on every path, restored or not.
        activity.customizeActionBar();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys are copied from keySet into a primitive array, and values come from a separate copy
        // of the map's values.
        if(phoneContactAdapter != null) {
            Map<Long, ExternalContact> contacts = phoneContactAdapter.getPhoneContacts();
            long [] keys = new long[contacts.size()];
            int index = 0;
            for(Long key : contacts.keySet()) {
                keys[index++] = key;
            }

            ArrayList<ExternalContact> values = new ArrayList<ExternalContact>(phoneContactAdapter.getPhoneContacts().values());

            savedInstanceState.putLongArray(CONTACTS_KEYS, keys);
            savedInstanceState.putParcelableArrayList(CONTACTS_VALUES, values);
        }

        savedInstanceState.putSerializable(SELECTION_MODE, selectionMode);
        savedInstanceState.putSerializable(SEARCH_ACTIVE, isSearching);

        if(actionSearchView != null) {
            // The live query in the search box wins over the last searched text, so text typed but
            // not yet searched is also saved.
            searchFilter = actionSearchView.getQuery().toString();
        }
        savedInstanceState.putSerializable(SEARCH_FILTER, searchFilter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(true);

        if (searchMenuItem != null && searchMenuItem.getActionView() != null) {
            actionSearchView = (SearchView) searchMenuItem.getActionView();
            actionSearchView.setQueryHint(getString(R.string.onboarding_search_hint));

            // Focus in the search box moves the layout into search mode and losing focus moves it
            // back.
            actionSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        switchToSearchMode();
                    }
                    else {
                        switchOutOfSearchMode();
                    }
                }

            });

            actionSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String searchString) {
                    // Returning false leaves submit handling to the SearchView's default.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String searchString) {

                    // An emptied query removes the whitelist filter and shows all contacts again,
                    // without starting a search.
                    if (TextUtils.isEmpty(searchString)) {
                        if (null != phoneContactAdapter) {
                            phoneContactAdapter.clearFilter();
                        }
                    }
                    else {
                        search(searchString);
                    }
                    return true;
                }
            });

            // After recreation this reopens the search box and puts the saved query back with
            // submit set to true.
            if (isSearching) {
                searchMenuItem.expandActionView();
                actionSearchView.setQuery(searchFilter, true);
            }

            // The platform's internal search_plate view is found by its resource name so its
            // background can be replaced with the app's text-field drawable.
            int searchPlateId  = actionSearchView.getContext().getResources().getIdentifier(
                    "android:id/search_plate", null, null);

            View searchPlate = actionSearchView.findViewById(searchPlateId);
            searchPlate.setBackgroundResource(R.drawable.textfield_searchview_holo_light);

            super.onPrepareOptionsMenu(menu);
        }
    }

    /**
     * Must fill phoneContactAdapter; it is called from onActivityCreated only on a first creation
     * with an empty adapter.
     */
    protected abstract void obtainInitialContacts(BaseImportContactsActivity activity);
    protected abstract void performContinue();
    protected abstract boolean shouldDisableContinueButtonIfEmptySelection();

    /**
     * Changes only the mode field and the button label; selection and the continue button are left
     * to the caller.
     */
    protected void switchToSelectionMode(SelectionMode selectionMode) {
        this.selectionMode = selectionMode;

        switch (selectionMode) {

            case SELECT:
                btnSelectAll.setText(R.string.onboarding_select_all);
                break;

            case UNSELECT:
                btnSelectAll.setText(R.string.onboarding_unselect_all);
                break;
        }
    }

    /**
     * Flips the mode. In SELECT it selects every contact, switches to UNSELECT and enables
     * continue; otherwise it unselects all, switches to SELECT and asks to disable continue.
     */
    public void applySelectionMode() {
        if (selectionMode == SelectionMode.SELECT) {
            switchToSelectionMode(SelectionMode.UNSELECT);
            phoneContactAdapter.selectAll();
            disableContinueButton(false);
        }
        else {
            switchToSelectionMode(SelectionMode.SELECT);
            phoneContactAdapter.unSelectAll();
            disableContinueButton(true);
        }
    }

    protected void disableContinueButton(boolean shouldDisable) {
        // Has an effect only when the host is a ChatActivity and the subclass opts in; otherwise
        // the button state is left as it is.
        if((getActivity() instanceof ChatActivity) && shouldDisableContinueButtonIfEmptySelection())
        {
            continueButton.setEnabled(!shouldDisable);
        }
    }

    public SelectionMode getSelectionMode() {
        return selectionMode;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        switch (v.getId()) {
            case R.id.btn_select_all:
                applySelectionMode();
                break;
            case R.id.btn_continue:
                performContinue();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The view is not rebuilt here, so the header placement done in onCreateView has to be
        // redone for the new orientation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The header view is added while the list has no adapter set.

            phoneContactsList.setAdapter(null);
            phoneContactsList.addHeaderView(headerView);
            phoneContactsList.setAdapter(phoneContactAdapter);

            // The hidden button is the layout's own, and the field is then pointed at the header's
            // button, which becomes the active one.
            btnSelectAll.setVisibility(View.GONE);
            txtHeader.setVisibility(View.GONE);
            btnSelectAll = (Button) headerView.findViewById(R.id.btn_select_all);
        }
        else {
            phoneContactsList.removeHeaderView(headerView);
            // The field goes back to the layout's button, which was hidden while in landscape.
            btnSelectAll = (Button) getView().findViewById(R.id.btn_select_all);

            txtHeader.setVisibility(View.VISIBLE);
            btnSelectAll.setVisibility(View.VISIBLE);
        }

        // The field may now hold a different button than before, so the listener is set again.
        btnSelectAll.setOnClickListener(this);
    }

    private void switchToSearchMode() {
        if((getView() != null) ) {
            isSearching = true;

            // While searching, the fragment's layout keeps only its horizontal padding.
            float paddingInDp = getResources().getDimension(R.dimen.onboarding_fragment_padding) / getResources().getDisplayMetrics().density;
            int paddingInPixels =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingInDp, getResources().getDisplayMetrics());

            View fragmentLayout = getView().findViewById(R.id.fragment_layout);

            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                // The header is removed only if present, so repeated focus events do nothing more.
                if(phoneContactsList.getHeaderViewsCount() > 0) {
                    phoneContactsList.removeHeaderView(headerView);
                }
            }
            else {
                headerLayout.setVisibility(View.GONE);
            }

            // The continue button is hidden while searching and shown again by
            // switchOutOfSearchMode.
            continueButton.setVisibility(View.GONE);

            fragmentLayout.setPadding(paddingInPixels, 0, paddingInPixels, 0);
        }
    }

    private void switchOutOfSearchMode() {
        if((getView() != null)) {

            isSearching = false;

            // Since at the end of this method the padding of the fragment's layout will be set to default value, it is
            // necessary to compute the default padding to restore it when exiting search mode.
            float paddingInDp = getResources().getDimension(R.dimen.onboarding_fragment_padding) / getResources().getDisplayMetrics().density;
            int paddingInPixels =
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingInDp, getResources().getDisplayMetrics());

            View fragmentLayout = getView().findViewById(R.id.fragment_layout);

            if(getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The landscape header is added back only if search mode removed it. The adapter
                // is detached and reattached around the add, as in onConfigurationChanged.
                if(phoneContactsList.getHeaderViewsCount() == 0) {
                    phoneContactsList.setAdapter(null);
                    phoneContactsList.addHeaderView(headerView);
                    phoneContactsList.setAdapter(phoneContactAdapter);
                }
            }
            else {
                headerLayout.setVisibility(View.VISIBLE);
            }

            continueButton.setVisibility(View.VISIBLE);

            // All four sides get the default padding again, undoing the zero top and bottom
            // padding set in search mode.
            fragmentLayout.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        }
    }

    private void search(String searchString) {

        // Stored so the current search can be saved and restored with the fragment.
        searchFilter = searchString;

        AddressBookManager.ICallback cb = new AddressBookManager.ICallback(){

            @Override
            public void beforeGettingContacts() {
            }

            @Override
            public void afterGettingContacts(List<ExternalContact> externalContacts,
                    List<ExternalContact> knownContacts) {

                // A null contact list leaves the filter null, and that null is passed on to the
                // adapter. Otherwise only contacts whose external id was returned stay visible.
                HashSet<Long> filter = null;
                if(externalContacts != null) {
                    filter = new HashSet<Long>();
                    for(ExternalContact contact : externalContacts) {
                        filter.add(contact.getExternalContactId());
                    }
                }
                phoneContactAdapter.setWhitelistFilter(filter);
            }
        };

        // Only the newest search is tracked; the previous monitor is dropped before the next one
        // is created.
        if(mSearchContactsMonitor != null) {
            AddressBook.getInstance().dropMonitor(mSearchContactsMonitor);
        }

        mSearchContactsMonitor = AddressBookManager.searchContactsAsync(getActivity(), searchString, false, true, cb);
    }
}
