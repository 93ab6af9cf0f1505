/*
 * Reads a QR code that packs a country number, a nickname and an encoded account key, and imports
 * that account. The scanned text is turned back into bytes and parsed. The key is sent to an
 * import task, and after it succeeds, a chain of asynchronous tasks runs: fetch all local users,
 * take the first one, fetch its identities, and pass the resulting Identifier list to the host
 * activity with the parsed nickname and country. The parsed values are kept in fields so that the
 * last callback can use them. A malformed scan or a failed import shows an error and restarts
 * scanning.
 */
package com.brinodex.chat.onboarding;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brinodex.chat.AbstractBaseFragment;
import com.brinodex.chat.BitTorrentAnalytics;
import com.brinodex.chat.BitTorrentCommunicator;
import com.brinodex.chat.R;
import com.brinodex.chat.communicator.CommunicatorGetAllUsersTask;
import com.brinodex.chat.communicator.CommunicatorGetIdentitiesTask;
import com.brinodex.chat.communicator.CommunicatorImportAccountTask;
import com.brinodex.chat.communicator.CommunicatorTaskListener;
import com.brinodex.chat.modal.Identifier;
import com.brinodex.chat.qrcode.GenericQRCodeFragment;
import com.google.zxing.Result;

import java.nio.charset.Charset;
import java.util.ArrayList;

public class OnBoardingScanQRFragment extends GenericQRCodeFragment {

    /**
     * Filled by processScanResult and read later by the identities callback.
     */
    private String mNickname;

    /**
     * Country number from the first two bytes, stored as a decimal string.
     */
    private String mCountry;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View contentView = inflater.inflate(R.layout.fragment_onboarding_scan_qr, container, false);

        View btnCancel = contentView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        attachScannerView(contentView);

        return contentView;
    }

    @Override
    public void onDestroyView() {
        detachScannerView();

        super.onDestroyView();
    }

    @Override
    protected void processScanResult(Result rawResult) {

        // ISO-8859-1 maps each character from 0 to 255 to exactly one byte, so the scanned text
        // turns back into the raw bytes it encodes.
        Charset iso88591 = Charset.forName("ISO-8859-1");
        Charset utf8 = Charset.forName("UTF-8");
        byte[] data = rawResult.getText().getBytes(iso88591);


        try {
            // data format: 2-bytes for country code
            //            : 1-byte for nickname length
            //            : nickname
            //            : encoded account data
            if (data.length <= 3) {
                // At least four bytes are needed: a three-byte header plus data after it.
                throw new Exception("scanned data is too short: " + data.length);
            }
            // Big-endian 16-bit value; for example, bytes 0x00 0x2C give 44, which is stored as
            // "44".
            int country = (( data[0] & 0xFF ) << 8) + (data[1] & 0xFF);
            mCountry = Integer.toString(country);

            int nickLen = data[2] & 0xFF;
            // At least one key byte must follow the nickname; for example, nickLen 5 with 8 bytes
            // in total fails because 3 + 5 >= 8.
            if ( ( 3 + nickLen ) >= data.length ) {
                throw new Exception("scanned data is too short: " + data.length);
            }
            mNickname = new String(data, 3, nickLen, utf8);

            // get the encoded account key representation
            byte[] encKey = new byte[ data.length - (3 + nickLen) ];
            // Copies the rest of the array; for example, with 12 bytes and nickLen 5, bytes 8 to
            // 11 become a four-byte key.
            for (int i = (3 + nickLen); i < data.length; i++) {
                encKey[i - (3 + nickLen)] = data[i];
            }
            CommunicatorImportAccountTask myTask = new CommunicatorImportAccountTask(encKey, new CommunicatorTaskListener<BitTorrentCommunicator.ResponseCode>() {
                @Override
                public void onTaskComplete(BitTorrentCommunicator.ResponseCode code) {
                    handleCommunicatorResponse(code);
                }
            });
            myTask.execute();

        } catch (Exception e) {
            // Any parse problem shows the same generic error and resumes the scanner.
            error(R.string.onboarding_qr_scan_error);
            scanAgain();
        }
    }

    private void handleCommunicatorResponse(BitTorrentCommunicator.ResponseCode code) {

        Activity activity = getActivity();
        // The task finishes asynchronously, so the fragment may already be detached; in that case
        // the result is ignored.
        if (activity != null) {
            // get the users stored on the local device
            if (code == BitTorrentCommunicator.ResponseCode.SUCCESS) {
                // Starts the users-then-identities chain before the analytics user type and import
                // status are recorded.
                getAllUsers();

                BitTorrentAnalytics.setUserType(activity, BitTorrentAnalytics.UserTypes.IMPORTED.value());

                OnBoardingStatus.setStatus(BitTorrentCommunicator.OnboardingPingStatus.ONBOARDING_QR_CODE_IMPORT.ordinal());

            } else {
                // A parse error from the import gets the same message as a malformed QR code;
                // other codes use the communicator's own message text.
                if (code == BitTorrentCommunicator.ResponseCode.PARSE_ERROR) {
                    error(R.string.onboarding_qr_scan_error);
                } else {
                    String errMsg = BitTorrentCommunicator.getErrorMessage(activity, code);
                    error(errMsg);
                }
                scanAgain();
            }
        }
    }

    /**
     * An empty or null user list only shows an error and does not restart scanning; otherwise only
     * the first user name is used.
     */
    private void getAllUsers() {
        CommunicatorGetAllUsersTask allUserstask = new CommunicatorGetAllUsersTask(new CommunicatorTaskListener<String[]>() {
            @Override
            public void onTaskComplete(final String[] userNames) {
                // check if error happened
                if((userNames == null) || (userNames.length == 0)) {
                    AbstractBaseFragment.error(R.string.onboarding_get_users_error);
                }
                else if (getActivity() != null){
                    importIdentities(userNames[0]);
                }
            }
        });

        allUserstask.execute();
    }

    private void importIdentities(String user) {
        // now, set the user name as current user and import identities
        CommunicatorGetIdentitiesTask identTask = new CommunicatorGetIdentitiesTask(user, new CommunicatorTaskListener<String[]>() {
            @Override
            public void onTaskComplete(String[] identities) {
                ArrayList<Identifier> identifers = new ArrayList<Identifier>();
                // Null entries are skipped; an entry without the "email:" prefix is treated as a
                // phone number, with any "phone:" prefix removed.
                for (String identity : identities) {
                    if (identity != null) {
                        String identityData;
                        boolean bPhone = true;
                        //Example: identity = "email:someone@mail.example"  identity = "phone:+15555555555"
                        if (identity.startsWith("email:")) {
                            identityData = identity.replaceFirst("email:", "");
                            bPhone = false;
                        } else {
                            identityData = identity.replaceFirst("phone:", "");
                            bPhone = true;
                        }
                        Identifier imported;
                        if (bPhone) {
                            imported = Identifier.verified(identityData, null, Identifier.Type.PHONE);
                        } else {
                            imported = Identifier.verified(identityData, null, Identifier.Type.EMAIL);
                        }
                        identifers.add(imported);
                    }
                }
                // Checked again because this callback also arrives after an asynchronous task.
                OnBoardingActivity activity = (OnBoardingActivity) getActivity();
                if (activity != null) {
                    activity.completeImportAccount(identifers , user, mNickname, mCountry);
                }
            }
        });
        identTask.execute();
    }

}
