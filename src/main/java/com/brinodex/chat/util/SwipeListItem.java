/*
 * Keeps a list row's swipe group hidden off to the right of the row until the row is scrolled
 * sideways. On attach it gives the group a no-op click listener, so taps on it are consumed by the
 * group rather than handled as clicks on the row. The first layout pass that reports a change and
 * finds the group shifts it right by the row's width, and that shift is applied only once.
 */
package com.brinodex.chat.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.brinodex.chat.R;

public class SwipeListItem extends RelativeLayout {

   public SwipeListItem(final Context context) {
      super(context);
   }

   public SwipeListItem(final Context context, final AttributeSet xmlAttr) {
      super(context, xmlAttr);
   }

   public SwipeListItem(final Context context, final AttributeSet xmlAttr, final int defStyleAttr) {
      super(context, xmlAttr, defStyleAttr);
   }

   @Override
   protected void onAttachedToWindow() {

      super.onAttachedToWindow();

      // The group is looked up by its resource id among this row's descendants; rows without one
      // get no listener.
      final View swipeGoup = getSwipeGroup();

      if (swipeGoup != null) {
         swipeGoup.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
         });
      }
   }

   @Override
   protected void onLayout(boolean bChanged, int left, int top, int right, int bottom) {

      super.onLayout(bChanged, left, top, right, bottom);

      // Waits for a changed layout because getWidth() is zero before the first one. The flag keeps
      // later layouts from reapplying the offset.
      if (bChanged && !mInitialized) {
         final View swipeGoup = getSwipeGroup();

         if (swipeGoup != null) {
            mInitialized = true;
            // keep the swipe group off-screen to the right until it is swiped in
            swipeGoup.setTranslationX(getWidth());
         }
      }
   }

   private View getSwipeGroup() {
      return findViewById(R.id.swipe_group);
   }

   /**
    * Set once the swipe group has been shifted, so the offset is applied only once per instance.
    */
   private boolean mInitialized = false;
}
