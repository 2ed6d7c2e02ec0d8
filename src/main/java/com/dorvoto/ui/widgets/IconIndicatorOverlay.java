/*
 * Overlays an optional icon and can spin it continuously around its centre. setIndicator keeps the
 * last icon and spin flag, and onAttachedToWindow applies that flag again when the view is
 * attached.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorvoto.R;

public class IconIndicatorOverlay extends RelativeLayout {
    private Animation spinAnimation;
    private ImageView icon;
    private int iconRes = -1;
    private boolean spinning = false;

    public IconIndicatorOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns from 0 to 359 degrees, with the centre of the icon as pivot.
        spinAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        View.inflate(context, R.layout.widget_icon_overlay, this);
        icon = (ImageView) findViewById(R.id.icon);
        // One turn every four seconds at a constant speed, repeated with no end.
        spinAnimation.setDuration(4000);
        spinAnimation.setRepeatMode(Animation.INFINITE);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        spinAnimation.setInterpolator(new LinearInterpolator());
    }

    /**
     * An iconRes of -1 hides the icon and stops any spin; repeating the current arguments does
     * nothing.
     */
    public void setIndicator(int iconRes, boolean spinning) {
        //Skip for efficiency
        if (iconRes == this.iconRes && this.spinning == spinning) return;

        //Show or hide
        if (iconRes == -1) {
            icon.setVisibility(INVISIBLE);
            icon.clearAnimation();
        } else {
            icon.setVisibility(VISIBLE);
            icon.setImageResource(iconRes);
        }

        this.iconRes = iconRes;
        this.spinning = spinning;

        //Start or stop spin animation
        if (spinning) {
            Animation anim = icon.getAnimation();
            // Starts the spin only when none is running, so calling again does not restart a turn
            // partway through.
            if (anim == null || anim.hasEnded() || !anim.hasStarted()) {
                icon.startAnimation(spinAnimation);
            }
        } else {
            icon.clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Applies the stored spin state again on attach, starting the spin only if none is
        // running.
        if (spinning) {
            Animation anim = icon.getAnimation();
            if (anim == null || anim.hasEnded() || !anim.hasStarted()) {
                icon.startAnimation(spinAnimation);
            }
        } else {
            icon.clearAnimation();
        }
        super.onAttachedToWindow();
    }
}
