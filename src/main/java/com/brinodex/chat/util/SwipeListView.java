/*
 * Lets the user drag a list row to the left to reveal content behind it, and reports the gesture
 * to an IMonitor. A touch listener installed on attach tracks each gesture: the down event picks
 * the row, moves decide whether it is a horizontal swipe and scroll the row's content, and up
 * either settles the row open at the scroll limit or animates it back to zero. Only one row is
 * current at a time; changing the current position always animates the previous row closed. The
 * list's selector is swapped for a transparent one during a swipe and restored when the touch
 * state resets. Nothing is tracked until setMonitorAndScrollLimit has supplied a monitor.
 */
package com.brinodex.chat.util;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.brinodex.chat.BitTorrentChatApplication;

public class SwipeListView extends ListView {

   /**
    * onSwipeBegin fires when a drag is recognised as a swipe; onSwipeDetected fires when the row
    * finishes animating open; onSwipeEnd fires when a row finishes animating back to zero or its
    * animation is cancelled.
    */
   public static interface IMonitor {
      void onSwipeBegin(final SwipeListView swipeListView, final int position, final View view);

      void onSwipeDetected(final SwipeListView swipeListView, final int position, final View view);

      void onSwipeEnd(final SwipeListView swipeListView, final int position, final View view);
   }

   public SwipeListView(final Context context) {
      super(context);
      init();
   }

   public SwipeListView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      init();
   }

   public SwipeListView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      init();
   }

   /**
    * Closes the row only if it is still the current one, so a stale position from the monitor
    * cannot close a different row.
    */
   public void endSwipe(final int position) {
      if (position == mCurrentListPosition)
         resetCurrentListPosition();
   }

   public int getScrollLimit() {
      return mScrollLimit;
   }

   @Override
   protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      mCurrentListPosition = INVALID_POSITION;
      // A new listener is created on each attach, so any half-tracked gesture state from before is
      // discarded.
      setOnTouchListener(new SwipeTouchListener());
   }

   /**
    * The display multipliers and the scroll limit are only set when a monitor is given; with a
    * null monitor the old limit stays and touches are ignored.
    */
   public void setMonitorAndScrollLimit(final IMonitor monitor, final int scrollLimit) {
      mMonitor = monitor;
      if (mMonitor != null) {
         initResources();
         mScrollLimit = scrollLimit;
      }
   }

   /**
    * Animates one row's horizontal scroll from its current scrollX to a target and, when done,
    * reports either a completed open or a close depending on whether the target was zero.
    */
   private class SwipeAnimator extends ValueAnimator implements Animator.AnimatorListener,
         ValueAnimator.AnimatorUpdateListener {

      public SwipeAnimator(final int position, final View view, final int toCoord) {
         // A target of zero means the row is closing, so even a settle with a scroll limit of zero
         // is reported as an end rather than a detection.
         mCanceling = toCoord == 0;
         mPosition = position;
         mView = view;
         final int fromCoord = mView.getScrollX();
         setIntValues(fromCoord, toCoord);
         setDuration(SWIPE_ANIMATION_DURATION);
         addListener(this);
         addUpdateListener(this);
      }

      @Override
      public void onAnimationStart(Animator Animator) {
      }

      @Override
      public void onAnimationEnd(Animator Animator) {
         // Finishing a close and being cancelled both reach onSwipeEnd; only a finished open
         // reaches onSwipeDetected.
         if (mCanceling)
            onSwipeCancel(mPosition, mView);
         else
            onSwipeDetected(mPosition, mView);
      }

      @Override
      public void onAnimationCancel(Animator Animator) {
         onSwipeCancel(mPosition, mView);
      }

      @Override
      public void onAnimationRepeat(Animator Animator) {
      }

      @Override
      public void onAnimationUpdate(ValueAnimator valueAnimator) {
         final Object value = valueAnimator.getAnimatedValue();
         final int scrollX = (Integer) value;
         mView.scrollTo(scrollX, 0);
      }

      private final boolean mCanceling;

      private final int mPosition;

      private final static long SWIPE_ANIMATION_DURATION = 250;

      private final View mView;
   }

   private class SwipeTouchListener implements View.OnTouchListener {

      public SwipeTouchListener() {
         resetState();
      }

      /**
       * Returns true only while a swipe is in progress, which keeps the ListView from also
       * treating the events as scrolls or clicks.
       */
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {

         boolean bHandled = false;

         final int action = motionEvent.getAction();

         switch (action) {

            case MotionEvent.ACTION_DOWN: {

               if (mMonitor != null) {

                  final float x = motionEvent.getX();
                  final float y = motionEvent.getY();
                  final int cx = Math.round(x);
                  final int cy = Math.round(y);
                  final int pos = pointToPosition(cx, cy);

                  // Moving to a new row, or to no row, animates the previously current row closed
                  // before tracking begins.
                  setCurrentListPosition(pos);

                  if (pos != INVALID_POSITION && !mTracking) {

                     mTracking = true;
                     mStartX = x;
                     mStartY = y;
                     // The row may be dragged only while its scroll stays below the list width
                     // minus the scroll limit; for a 1080 px list with a 200 px limit, scrolling
                     // stops at 880.
                     mMaxScroll = getWidth() - getScrollLimit();
                  }
               }

               break;
            }

            case MotionEvent.ACTION_MOVE: {

               if (mTracking) {

                  final float x1 = motionEvent.getX();
                  // Positive when the finger has moved left of where it went down; rightward moves
                  // do nothing.
                  final float sx = mStartX - x1;

                  if (sx > 0) {

                     final int scrollX = Math.round(sx);

                     if (!mSwiping) {

                        final float y1 = motionEvent.getY();
                        final float sy = mStartY - y1;
                        final float ay = Math.abs(sy);

                        // The detection uses the largest horizontal and vertical distances seen so
                        // far in the gesture, not the current ones.
                        if (mDetectH < sx)
                           mDetectH = sx;
                        if (mDetectV < ay)
                           mDetectV = ay;

                        // Detection runs in two stages: once either distance passes 5 px a 50 ms
                        // window starts, and the first move after that window ends makes the
                        // decision.
                        if (mDetecting) {
                           long now = System.currentTimeMillis();
                           if (now >= mDetectTargetTime) {
                              // A swipe needs horizontal travel more than twice the vertical
                              // travel and above 20 in the units from makeDPX. For example, with
                              // xdpi 320, 60 px left and 10 px down gives 60 > 20 and 30 > 20, so
                              // it counts.
                              if (mDetectH > (mDetectV + mDetectV)) {
                                 int px = makeDPX(mDetectH);
                                 if (px > SWIPE_DETECT_MAX_THRESHOLD) {
                                    mSwiping = true;
                                    onSwipeStart();
                                 }
                              }

                              // A failed decision drops the whole gesture; it cannot become a
                              // swipe later even if the finger keeps moving sideways.
                              if (!mSwiping) {
                                 // not swiping
                                 resetCurrentListPosition();
                                 resetState();
                              }
                           }
                        } 
                        else if ((mDetectH > SWIPE_DETECT_MIN_THRESHOLD)
                              || (mDetectV > SWIPE_DETECT_MIN_THRESHOLD)) {
                           // detect again until the end of SWIPE_DETECT_DELAY_THRESHOLD
                           mDetectTargetTime = System.currentTimeMillis()
                                 + SWIPE_DETECT_DELAY_THRESHOLD;
                           mDetecting = true;
                        }
                     }

                     // The row first moves on the move that starts the swipe, with the full
                     // distance from the down point.
                     if (mSwiping && (scrollX < mMaxScroll)) {
                        scrollRowTo(scrollX);
                     }
                  }

                  if (mSwiping)
                     bHandled = true;
               }

               break;
            }

            case MotionEvent.ACTION_UP: {

               if (mTracking) {
                  // Decides whether the row settles open or closes; if the finger is lifted
                  // without a swipe, the row is released and animates closed.
                  if (mSwiping) {
                     bHandled = true;
                     // check for a swipe
                     onSwipeStop();
                  } else {
                     // not swiping
                     resetCurrentListPosition();
                  }
               }

               // The touch state is reset on every up, even one that was not tracked, so the next
               // down starts clean.
               resetState();
               break;
            }

            case MotionEvent.ACTION_CANCEL: {

               // A cancelled gesture always closes the tracked row, even if it was more than
               // halfway open.
               if (mTracking)
                  resetCurrentListPosition();

               resetState();
               break;
            }
         }

         return bHandled;
      }

      private static final long SWIPE_DETECT_DELAY_THRESHOLD = 50;
      private static final float SWIPE_DETECT_MAX_THRESHOLD = 20;
      private static final float SWIPE_DETECT_MIN_THRESHOLD = 5;

      private long mDetectTargetTime;
      private float mDetectV;
      private float mDetectH;
      boolean mDetecting;

      /**
       * Besides clearing the gesture fields, this puts back the selector saved by onSwipeStart, so
       * the list's normal highlight returns once the touch ends.
       */
      private void resetState() {
         if (mSavedSelector != null) {
            setSelector(mSavedSelector);
            mSavedSelector = null;
         }
         mDetectTargetTime = 0;
         mStartY = 0;
         mStartX = 0;
         mDetectV = 0;
         mDetectH = 0;
         mMaxScroll = 0;
         mTracking = false;
         mSwiping = false;
         mDetecting = false;
      }

      private float mStartX;
      private float mStartY;
      private int mMaxScroll;
      private boolean mSwiping;
      private boolean mTracking;
   }

   private void dbg(final String msg) {
      BitTorrentChatApplication.dbg(getClass().getSimpleName(), msg);
   }

   private View getRowView() {
      return lookupView(mCurrentListPosition);
   }

   private void init() {
      mCurrentListPosition = INVALID_POSITION;
      mScrollLimit = 0;
      mMakeMultiplierX = 0;
      mMakeMultiplierDPX = 0;
   }

   private void initResources() {
      final Resources resources = getResources();
      final DisplayMetrics dm = resources.getDisplayMetrics();
      // The multipliers convert between pixels and units of the default density using the
      // horizontal physical dpi; with xdpi 320 they are 2 and 0.5.
      mMakeMultiplierX = dm.xdpi / ((float) DisplayMetrics.DENSITY_DEFAULT);
      mMakeMultiplierDPX = ((float) DisplayMetrics.DENSITY_DEFAULT) / dm.xdpi;
   }

   private View lookupView(final int position) {
      return Utils.lookupView(this, position);
   }

   /**
    * Uses the pixel-to-unit multiplier, which stays zero until a monitor has been set.
    */
   private int makeDPX(final float x) {
      final float dp = x * mMakeMultiplierDPX;
      return Math.round(dp);
   }

   private float makeX(final int dp) {
      float px = 0;
      if (dp != 0)
         px = dp * mMakeMultiplierX;
      return px;
   }

   private void onSwipeCancel(final int position, final View view) {
      if (mMonitor != null)
         mMonitor.onSwipeEnd(this, position, view);
   }

   private void onSwipeDetected(final int position, final View view) {
      if (mMonitor != null)
         mMonitor.onSwipeDetected(this, position, view);
   }

   /**
    * Clears the row's checked state and the list selection and hides the selector, so the row
    * being dragged does not show a press highlight.
    */
   private void onSwipeStart() {

      final int position = mCurrentListPosition;

      setItemChecked(position, false);
      setSelection(INVALID_POSITION);
      final ColorDrawable transparentDrawable = new ColorDrawable();
      transparentDrawable.setAlpha(0);
      // The original selector is saved only once, so a second start before a reset does not
      // overwrite it with the transparent one.
      if (mSavedSelector == null)
         mSavedSelector = getSelector();
      setSelector(transparentDrawable);
      invalidate();

      if (mMonitor != null) {
         final View view = getRowView();
         if (view != null) {
            mMonitor.onSwipeBegin(this, position, view);
         }
      }
   }

   /**
    * Opens or closes the row depending on how far it was dragged. When no monitor or row view is
    * found, it also closes.
    */
   private void onSwipeStop() {

      boolean bCancel = true;
      final int position = mCurrentListPosition;

      if (mMonitor != null) {
         final View view = getRowView();
         if (view != null) {
            final int sx = view.getScrollX();
            final int midDistance = mScrollLimit / 2;
            // More than half the limit settles the row open: with a limit of 200, a scroll of 120
            // animates to 200 and 100 animates back to 0.
            if (sx > midDistance) {
               bCancel = false;
               smoothScrollRowTo(position, mScrollLimit);
            }
         }
      }
      if (bCancel)
         endSwipe(position);
   }

   private void resetCurrentListPosition() {
      setCurrentListPosition(INVALID_POSITION);
   }

   /**
    * The old row is animated back to zero only when the position really changes, so calling again
    * with the current row does not close it.
    */
   private void setCurrentListPosition(final int newPosition) {
      final int oldPosition = mCurrentListPosition;
      mCurrentListPosition = newPosition;
      if (oldPosition != newPosition)
         smoothScrollRowTo(oldPosition, 0);
   }

   /**
    * Does nothing when lookupView finds no view for the position, so no callback fires for rows
    * that are not shown.
    */
   private void smoothScrollRowTo(final int position, final int toCoord) {
      final View view = lookupView(position);
      if (view != null) {
         SwipeAnimator swipeAnimator = new SwipeAnimator(position, view, toCoord);
         swipeAnimator.start();
      }
   }

   private void scrollRowTo(final int coord) {
      scrollRowTo(mCurrentListPosition, coord);
   }

   /**
    * Moves the row's content at once, with no animation and no monitor callback.
    */
   private void scrollRowTo(final int position, final int coord) {
      final View view = lookupView(position);
      if (view != null)
         view.scrollTo(coord, 0);
   }

   private int mCurrentListPosition;
   private float mMakeMultiplierDPX;
   private float mMakeMultiplierX;
   private IMonitor mMonitor;
   private int mScrollLimit;
   private Drawable mSavedSelector;
}
