package com.brinodex.chat;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Back as the platform takes it: Robolectric's Activity.onBackPressed only finishes, where the
 * platform first pops the fragment back stack and finishes only when there is nothing to pop.
 */
@Implements(Activity.class)
public class ShadowBackActivity extends ShadowActivity {

    @Implementation
    @Override
    protected void onBackPressed() {
        FragmentManager fragments = realActivity.getFragmentManager();
        if (fragments.isStateSaved() || !fragments.popBackStackImmediate()) {
            super.onBackPressed();
        }
    }
}
