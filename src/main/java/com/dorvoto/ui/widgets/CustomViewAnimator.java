/*
 * Switches between exactly two stacked children, with optional in and out animations. Child index
 * 1 counts as the shown view and index 0 as the next one. showNext brings child 0 to the front,
 * which moves it to index 1, so repeated calls alternate the pair. Leftover animations on both
 * children are cancelled before the new ones start. The old view is then hidden either right away
 * or, when only an in animation is set, once that animation ends.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class CustomViewAnimator extends FrameLayout {
    private int displayedChild = 0;

    private Animation inAnimation;
    private Animation outAnimation;

    public CustomViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A third child is refused; adding the second hides the first, so only the newest child
        // shows.
        if (getChildCount() >= 2) {
            throw new IllegalStateException("Can't add more than 2 views to a CustomViewAnimator");
        } else if (getChildCount() == 1) {
            getChildAt(0).setVisibility(View.INVISIBLE);
        }

        super.addView(child, index, params);
    }

    /**
     * After showNext, the child brought to the front sits at index 1, so this is the view
     * currently shown.
     */
    public View getCurrentView() {
        return getChildAt(1);
    }

    public int getDisplayedChild() {
        return displayedChild;
    }

    public Animation getInAnimation() {
        return inAnimation;
    }

    public View getNextView() {
        return getChildAt(0);
    }

    public Animation getOutAnimation() {
        return outAnimation;
    }

    public void setInAnimation(Animation inAnimation) {
        this.inAnimation = inAnimation;
    }

    public void setOutAnimation(Animation outAnimation) {
        this.outAnimation = outAnimation;
    }

    public void showNext() {
        final int inViewIndex = 0;
        final int outViewIndex = 1;

        final View newView = getChildAt(inViewIndex);
        final View oldView = getChildAt(outViewIndex);

        // Animations left from an earlier switch are stopped and their listeners dropped, so an
        // old end callback cannot hide a view that is now shown.
        Animation inAnim = newView.getAnimation();
        Animation outAnim = oldView.getAnimation();

        if (inAnim != null) {
            inAnim.reset();
            inAnim.cancel();
            inAnim.setAnimationListener(null);
        }

        if (outAnim != null) {
            outAnim.reset();
            outAnim.cancel();
            outAnim.setAnimationListener(null);
        }

        newView.clearAnimation();
        oldView.clearAnimation();

        newView.invalidate();
        oldView.invalidate();

        // Moves child 0 to the top of the drawing order and to index 1, swapping the two
        // children's roles for the next call.
        bringChildToFront(newView);

        if (inAnimation != null) {
            // Drops the hide listener a previous call may have attached before the animation is
            // reused.
            inAnimation.setAnimationListener(null);
            newView.startAnimation(inAnimation);
        }

        newView.setVisibility(View.VISIBLE);

        if (outAnimation != null) {
            oldView.startAnimation(outAnimation);
        } else if (inAnimation != null) {
            inAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    oldView.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            return;
        }
        oldView.setVisibility(View.INVISIBLE);
    }
}
