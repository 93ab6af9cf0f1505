/*
 * Configures the base contact list as an invite screen. It sets the title in both the fixed header
 * and the landscape list header, and loads the activity's contacts to summon, keyed by external
 * id, all unselected. When there are none, importing finishes at once. Continue sends the selected
 * contacts to the activity's summonContacts. A failed result calls retryInvitation with the
 * current retry count, and onRetryCallback summons again with the count it receives. Continue is
 * never disabled for an empty selection.
 */
package com.brinodex.chat.contacts.import_google;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinodex.chat.BaseImportContactsActivity;
import com.brinodex.chat.R;

import java.util.Collection;
import java.util.LinkedHashMap;

public abstract class GoogleInviteFriendsFragment extends GoogleContactInviteFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);

        // Sets the header's style
        txtHeader.setTextAppearance(getActivity(), R.style.font_grey_large);
        txtHeader.setText(R.string.onboarding_invite_friends);

        // The landscape list header has its own title view, which needs the same style and text.
        TextView headerViewTextHeader = (TextView) headerView.findViewById(R.id.invite_friends_header);
        headerViewTextHeader.setTextAppearance(getActivity(), R.style.font_grey_large);
        headerViewTextHeader.setText(R.string.onboarding_invite_friends);

        return contentView;
    }

    @Override
    protected void performContinue() {
        // The first attempt starts at retry count zero.
        summon(0);
    }

    @Override
    protected void obtainInitialContacts(BaseImportContactsActivity activity) {
        LinkedHashMap<Long, ExternalContact> summonMap = new LinkedHashMap<Long, ExternalContact>();
        Collection<ExternalContact> externalContacts = activity.getExternalContactsToSummon();
        if(externalContacts != null) {
            for(ExternalContact externalContact : externalContacts) {
                // The map keeps the activity's order. A repeated id replaces the earlier contact
                // but keeps its first position.
                summonMap.put(externalContact.getExternalContactId(), externalContact);
            }
        }
        phoneContactAdapter.setPhoneContacts(summonMap);

        // unselect all the items by default
        switchToSelectionMode(SelectionMode.SELECT);
        phoneContactAdapter.unSelectAll();

        // With no contacts to invite, the activity is told to finish at once.
        if(phoneContactAdapter.isEmpty()) {
            activity.finishImportingContacts(null);
        }
    }

    @Override
    protected boolean shouldDisableContinueButtonIfEmptySelection() {
        // Continue stays enabled even when nothing is selected.
        return false;
    }

    private void summon(int nRetries) {
        BaseImportContactsActivity activity = ((BaseImportContactsActivity)getActivity());
        activity.summonContacts(phoneContactAdapter.getSelectedPhoneContacts(), new SummonListener(nRetries));
    }

    @Override
    public void onRetryCallback(int nRetries, int token, Object tokenData) {
        summon(nRetries);
    }

    private class SummonListener implements BaseImportContactsActivity.ISummonListener {
        /**
         * The retry count of the attempt this listener belongs to, passed on to retryInvitation.
         */
        private final int mRetries;

        public SummonListener(int nRetries) {
            mRetries = nRetries;
        }

        @Override
        public boolean handleSummonResult(boolean bSuccess) {
            // Only a failure is handled here, by requesting a retry. On success it returns false,
            // reporting the result as not handled.
            boolean bResultHandled = false;

            if(!bSuccess) {
                retryInvitation(mRetries);
                bResultHandled = true;
            }

            return bResultHandled;
        }
    };
}
