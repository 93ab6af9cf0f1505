/*
 * Hosts a RateCallDialog: it first shows the dialog in MESSAGE mode, and when the user chooses to
 * rate, onChooseRateCall shows it again under the same tag in COMBO mode.
 */
package com.brinodex.chat;

import android.os.Bundle;

import com.brinodex.chat.dialogs.RateCallDialog;

public class RateCallActivity extends AbstractBaseActivity implements RateCallDialog.RateCallListener {
   private static final String DIALOG_TAG = "rateCall";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // Skipped when a dialog with this tag already exists, as after recreation.
      if (null == getFragmentManager().findFragmentByTag(DIALOG_TAG)) {
         final RateCallDialog rateCallDialog = RateCallDialog.newInstance(RateCallDialog.RateDialogShown.MESSAGE);
         rateCallDialog.showDialog(this, DIALOG_TAG);
      }
   }

   @Override
   public void onChooseRateCall() {
      final RateCallDialog rateCallDialog = RateCallDialog.newInstance(RateCallDialog.RateDialogShown.COMBO);
      rateCallDialog.showDialog(this, DIALOG_TAG);
   }
}
