/*
 * Shows the address-book step of onboarding, which the user leaves in one of two ways. Connecting
 * records the connect status, counts the import click in analytics and switches the host to the
 * add-contacts fragment. Skipping records the skip status and finishes importing at once. Both
 * handlers cast the activity to OnBoardingActivity, so this fragment has to be hosted there.
 */
package com.brinodex.chat.onboarding;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BitTorrentAnalytics;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;

public class OnBoardingConnectAddrBookFragment extends AbstractBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_onboarding_connect_addr_book, container, false);

        View connectAddrBook = rootView.findViewById(R.id.btn_connect_addr_book);

        connectAddrBook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_CONNECT_ADDRESS_BOOK.ordinal());
                BitTorrentAnalytics.incrementNumClicksImportAddrBook(activity);
                activity.switchToFragment(OnBoardingActivity.OnBoardingFragments.ADD_CONTACTS);
            }
        });

        TextView txrSkipStep = (TextView) rootView.findViewById(R.id.txt_skip_step);
        // Underlined so the skip text reads as a link.
        txrSkipStep.setPaintFlags(txrSkipStep.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txrSkipStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_SKIP_CONNECT_ADDRESS_BOOK.ordinal());
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                // Passes null rather than any contact data, since the import step was skipped.
                activity.finishImportingContacts(null);
            }
        });

        return rootView;
    }
}
