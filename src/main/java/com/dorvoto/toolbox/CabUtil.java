/*
 * Recolors the status bar while a contextual action bar is open and restores the primary dark
 * color when it closes, only on Lollipop and later, where Window.setStatusBarColor exists. Also
 * holds 200 ms fade-out and fade-in helpers for views, using the support animator from Ice Cream
 * Sandwich on and a view AlphaAnimation before that.
 */
package com.dorvoto.toolbox;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dorvoto.R;

public class CabUtil {
    public static void onCabCreated(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(activity, R.color.cab_statusbar_color);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    public static void onCabDestroyed(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int color = ContextCompat.getColor(activity, R.color.colorPrimaryDark);
            activity.getWindow().setStatusBarColor(color);
        }
    }

    private static void hideView(final View toHide) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(toHide);
            animator.alpha(0f);
            animator.setDuration(200);
            animator.setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    // The view leaves layout only after the fade ends, so the fade itself stays
                    // visible.
                    view.setVisibility(View.GONE);
                }
            });
        } else {
            AlphaAnimation anim = new AlphaAnimation(1, 0);
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // An AlphaAnimation only draws the view faded and leaves its alpha property
                    // unchanged.
                    toHide.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            toHide.startAnimation(anim);
        }
    }

    private static void showView(final View toShow) {
        // Made visible first so the fade-in can be seen on a view that a fade-out left GONE.
        toShow.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(toShow);
            animator.alpha(1f);
            animator.setDuration(200);
            // Clears a listener left by hideView on this view's animator, so an unfinished
            // fade-out cannot set the view GONE after this fade-in starts.
            animator.setListener(null);
        } else {
            AlphaAnimation anim = new AlphaAnimation(0, 1);
            anim.setDuration(200);
            anim.setAnimationListener(null);
            toShow.startAnimation(anim);
        }
    }
}
