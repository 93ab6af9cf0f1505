/*
 * Builds the intro layout and wires its two choices the same way: a click first records an
 * onboarding status, the ordinal of a BitTorrentCommunicator ping status, through
 * OnBoardingStatus, then asks the host activity to switch fragments, to CONTACT_INFO for a new
 * account or to SCAN_QR for an import. The fragment keeps no state between clicks.
 */
package com.brinodex.chat.onboarding;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;

/**
 * First onboarding screen: create a new account or import an existing one from another device's
 * QR code. The host must be an OnBoardingActivity, since both listeners cast to it.
 */
public class OnBoardingIntroFragment extends AbstractBaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's result is dropped; the inflated layout below is the fragment's view.
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_onboarding_intro, container, false);

        View createAccount = rootView.findViewById(R.id.btn_create_account);

        createAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ordinal is what gets stored, so the order of the enum's constants fixes the
                // recorded values.
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_CREATE_ACCOUNT.ordinal());
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                activity.switchToFragment(OnBoardingActivity.OnBoardingFragments.CONTACT_INFO);
            }
        });

        TextView txtImportAccount = (TextView) rootView.findViewById(R.id.txt_import_account);
        // The underline makes the text read as a link.
        txtImportAccount.setPaintFlags(txtImportAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        txtImportAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the create path: status first, then the fragment switch.
                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_PREPARE_TO_IMPORT.ordinal());
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                activity.switchToFragment(OnBoardingActivity.OnBoardingFragments.SCAN_QR);
            }
        });

        return rootView;
    }
}
