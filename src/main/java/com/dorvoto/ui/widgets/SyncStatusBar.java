/*
 * Shows sync progress in a bar anchored to the bottom of a CoordinatorLayout. update() stores the
 * SyncState, adds or removes the bar (sliding it when the parent is attached) and rewrites the
 * text, retry button and spinning icon. While attached, a self-rescheduling ticker re-renders the
 * retry countdown on each whole second. The flags animateInOnLayout and animatingOut handle show
 * or hide requests that arrive before the first layout or during a slide-out. A click on the
 * button is forwarded to the registered listener.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.sync.SyncState;

public class SyncStatusBar extends LinearLayout implements View.OnClickListener {
    private ImageView icon;
    private TextView text;
    private TextView button;
    private int fixedHeight;
    private SyncStatusBarListener syncStatusBarListener;
    private SyncState state;

    private Handler handler;
    private Runnable ticker;

    /**
     * Set on detach so the ticker stops re-posting itself, and cleared on attach so a re-attached
     * bar ticks again.
     */
    private boolean abortTicker = false;
    /**
     * Set when a slide-in is requested before the bar has been laid out, because its height is
     * still zero then; onLayout consumes it.
     */
    private boolean animateInOnLayout = false;
    /**
     * True while a slide-out runs. The end listeners remove the bar only if it is still set, so a
     * show during the slide cancels the removal.
     */
    private boolean animatingOut = false;

    public interface SyncStatusBarListener {
        void onRetrySyncClicked();
    }

    public SyncStatusBar(Context context) {
        super(context, null);

        inflate(context, R.layout.widget_syncbar, this);
        icon = (ImageView) findViewById(R.id.image_view);
        text = (TextView) findViewById(R.id.text_view);
        button = (TextView) findViewById(R.id.button);
        button.setOnClickListener(this);

        fixedHeight = (int) getResources().getDimension(R.dimen.sync_bar_height);

        // Bottom gravity pins the bar to the parent's bottom edge, and insetEdge lets siblings
        // that dodge the bottom inset move clear of it.
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        params.insetEdge = Gravity.BOTTOM;
        setLayoutParams(params);
    }

    private void setIcon(int resId, boolean animate) {
        // A resId of -1 means no icon, which collapses the view with GONE instead of leaving an
        // empty slot.
        if (resId != -1) {
            icon.setImageResource(resId);
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setImageDrawable(null);
            icon.setVisibility(View.GONE);
        }
        if (animate) {
            Animation current = icon.getAnimation();
            // A new rotation starts only when none is running, so repeated SYNCING updates do not
            // snap the spinner back to zero degrees.
            if (current == null || current.hasEnded() || !current.hasStarted()) {
                Animation rotate = new RotateAnimation(0.0f, 359.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setRepeatMode(-1);
                rotate.setRepeatCount(Animation.INFINITE);
                // One full turn every 4 seconds; the linear interpolator keeps the speed constant
                // across repeats.
                rotate.setDuration(4000);
                rotate.setInterpolator(new LinearInterpolator());
                icon.startAnimation(rotate);
            }
        } else {
            icon.clearAnimation();
        }
    }

    public void setSyncStatusBarListener(SyncStatusBarListener syncStatusBarListener) {
        this.syncStatusBarListener = syncStatusBarListener;
    }

    @Override
    public void onClick(View v) {
        if (syncStatusBarListener != null) {
            syncStatusBarListener.onRetrySyncClicked();
        }
    }

    private void show(CoordinatorLayout parent, boolean show, boolean animate) {
        // Covers a bar that is not in the hierarchy yet. A bar already shown and not sliding out
        // needs no change.
        if (show && getParent() == null) {
            parent.addView(this);
            if (animate) {
                // Right after addView the bar is usually not laid out, so the slide-in waits for
                // onLayout to supply a real height.
                if (ViewCompat.isLaidOut(this)) {
                    animateViewIn(this, null);
                } else {
                    animateInOnLayout = true;
                }
            }
        } else if (show && animatingOut) {
            // A show arriving during the slide-out keeps the bar and brings it back.
            animatingOut = false;
            if (animate) {
                animateViewIn(this, null);
            } else {
                // A non-animated show snaps the bar back: it cancels the property animation,
                // resets the translation and clears any tween used on older platforms.
                ViewCompat.animate(this).cancel();
                ViewCompat.setTranslationY(this, 0);
                clearAnimation();
            }
        }

        if (!show && getParent() != null) {
            // Records whether removal is deferred to the slide-out's end listener; without
            // animation the bar is removed at once.
            animatingOut = animate;
            if (animate) {
                animateViewOut(parent);
            } else {
                parent.removeView(this);
            }
        }
    }

    public void update(CoordinatorLayout parent, SyncState syncState) {
        this.state = syncState;

        // Animates only when the parent is attached to a window; otherwise the bar is added or
        // removed instantly.
        show(parent, syncState.indicateToUser(), ViewCompat.isAttachedToWindow(parent));
        updateTextAndIcon(syncState);
    }

    // PENDING: waiting to retry, SYNCING: syncing
    private void updateTextAndIcon(SyncState state) {
        if (state.getState() == SyncState.PENDING) {
            if (state.hasConnection()) {
                Resources res = getResources();
                // Adds one to the remaining seconds, so a state reporting 4 seconds till the next
                // attempt displays 5.
                String str = res.getString(R.string.sync_bar_retrying, String.valueOf(1L + state.getSecondsTillNext()));
                text.setText(str);
                button.setText(R.string.sync_bar_btn_retry);
                button.setVisibility(View.VISIBLE);
                setIcon(-1, false);
            } else {
                text.setText(R.string.sync_bar_paused);
                button.setVisibility(View.GONE);
                setIcon(-1, false);
            }
        } else if (state.getState() == SyncState.SYNCING) {
            text.setText(R.string.sync_bar_syncing);
            button.setVisibility(View.GONE);
            setIcon(R.drawable.ic_sync_white_24dp, true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        // Cleared before the new ticker is built, so a detach followed by a re-attach starts
        // ticking again.
        abortTicker = false;
        super.onAttachedToWindow();
        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                if (!abortTicker) {
                    // Only the PENDING-with-connection state has text that changes with time, so
                    // other states skip re-rendering but keep the tick scheduled.
                    if (showCountdownState(state)) {
                        updateTextAndIcon(state);
                        invalidate();
                    }

                    // Schedule the next tick on the next whole second
                    long now = SystemClock.uptimeMillis();
                    // Rounds up to the next whole second of uptime: at now = 12345 the next tick
                    // is 13000, and at exactly 12000 it is 13000.
                    long next = now + (1000 - now % 1000);
                    handler.postAtTime(ticker, next);
                }
            }
        };
        // The first run renders immediately and schedules every later tick.
        ticker.run();
    }

    private boolean showCountdownState(SyncState state) {
        return state != null && state.getState() == SyncState.PENDING && state.hasConnection();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Posted ticks are not removed; the pending tick still runs once, sees the flag and posts
        // nothing further.
        abortTicker = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (animateInOnLayout) {
            // Runs on the first layout after a deferred show, when getHeight() is finally valid.
            animateViewIn(this, null);
            animateInOnLayout = false;
        }
    }

    /**
     * Slides the bar down by its own height over 300 ms, then removes it from the parent.
     */
    private void animateViewOut(final CoordinatorLayout parent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(this);
            animator.translationY(getHeight());
            animator.setDuration(300);
            animator.setListener(new ViewPropertyAnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(View view) {
                    if (animatingOut) {
                        animatingOut = false;
                        parent.removeView(SyncStatusBar.this);
                    }
                }
            });
            animator.start();
        } else {
            // On older platforms the tween moves from 0 to 100% of the bar's own height downward.
            TranslateAnimation anim =
                    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
            anim.setDuration(300);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (animatingOut) {
                        animatingOut = false;
                        parent.removeView(SyncStatusBar.this);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            startAnimation(anim);
        }
    }

    private void animateViewIn(View view, final ViewGroup parent) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Starts one full height below the resting position and animates back to zero.
            ViewCompat.setTranslationY(view, view.getHeight());
            ViewPropertyAnimatorCompat animator = ViewCompat.animate(this);
            animator.translationY(0);
            animator.setDuration(300);
            // The animator returned for this view is shared, so clearing the listener stops an
            // interrupted slide-out's end callback from removing the bar.
            animator.setListener(null);
            animator.start();
        } else {
            TranslateAnimation anim =
                    new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                            Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
            anim.setAnimationListener(null);
            anim.setDuration(300);
            view.startAnimation(anim);
        }
    }
}
