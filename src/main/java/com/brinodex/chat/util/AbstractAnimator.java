/*
 * Base for animators that drive one view with a float value. The constructor sets the range and
 * duration, registers the object as its own update listener and starts at once. Each frame then
 * passes the animated value to the subclass hook for the current target view.
 */
package com.brinodex.chat.util;

import android.animation.ValueAnimator;
import android.view.View;

public abstract class AbstractAnimator extends ValueAnimator implements ValueAnimator.AnimatorUpdateListener
{
    private View mTargetView;
    
    protected AbstractAnimator(View view, float startingValue, float endingValue, long duration)
    {
        setFloatValues(startingValue, endingValue);
        setDuration(duration);
        addUpdateListener(this);
        mTargetView = view;
        start();
    }
    
    public void abort()
    {
        removeAllListeners();
        cancel();
        setTargetView(null);
    }
    
    public View getTargetView()
    {
        return mTargetView;
    }
    
    public void setTargetView(View view)
    {
        if (view != mTargetView) {
            mTargetView = view;
            // The current animated value is applied to the new view right away rather than on the
            // next frame; a null view skips the hook.
            updateTarget();
        }
    }
    
    protected abstract void onUpdateTargetView(View view, float f);
    
    @Override
    public void onAnimationUpdate(ValueAnimator animation) 
    {
        // We are both the animator and the listener, so if they don't match
        // (which should never happen), skip updating the target.
        if (animation == this) {
            updateTarget();
        }
    }
    
    private void updateTarget()
    {
        if (mTargetView != null) {
            onUpdateTargetView(mTargetView, (Float)getAnimatedValue());
        }
    }
}
