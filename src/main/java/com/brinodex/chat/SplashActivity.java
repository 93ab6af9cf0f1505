/*
 * Shows a splash layout, then opens ChatActivity and finishes. Startup continues only once the
 * fixed delay has elapsed, the database is initialized, and the base class agrees.
 */
package com.brinodex.chat;

import android.content.Intent;
import android.os.Handler;

public class SplashActivity extends BaseStartupActivity {
   /**
    * Static, so the delay runs once per process and a recreated activity does not wait again.
    */
   private static boolean gInitialDelayCompleted = false;
   private static final int INITIAL_DELAY_MS = 2000;

   public SplashActivity() {
      super(R.layout.activity_splash);
   }

   @Override
   protected boolean onContinueCreate() {
      boolean bContinue = super.onContinueCreate();
      if (bContinue) {
         startInitialDelay();
      }
      return bContinue;
   }

   @Override
   protected boolean onContinueStartup() {
      boolean bContinue = gInitialDelayCompleted && isDatabaseInitialized() && super.onContinueStartup();
      if (bContinue) {
         Intent intent = new Intent(this, ChatActivity.class);
         startActivity(intent);
         finish();
      }
      return bContinue;
   }

   private void onInitialDelayFinished() {
      gInitialDelayCompleted = true;
      // If the activity is paused when the delay ends, it finishes instead of launching the chat.
      if (isPaused()) {
         if (!isFinishing()) {
            finish();
         }
      } else {
         onContinueStartup();
      }
   }

   private void startInitialDelay() {
      if (!gInitialDelayCompleted) {
         new Handler().postDelayed(new Runnable() {
            @Override public void run() {
               onInitialDelayFinished();
            }
         }, INITIAL_DELAY_MS);
      }
   }
}
