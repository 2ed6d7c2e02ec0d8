/*
 * Shows or hides one view by animating its alpha or scale over 150 ms with a ValueAnimator. A show
 * makes the view VISIBLE before animating, while a hide leaves it visible until the animation ends
 * and then applies hiddenVisibility. Only one animator runs at a time: a new request cancels the
 * running one and starts from the view's current alpha or scale, so reversing mid-way does not
 * jump.
 */
package app.canvas;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.view.View;

public class ViewFader {

	private ValueAnimator animator;
	private View view;
	/**
	 * Defaults to GONE; the three-argument constructor can use another value, such as INVISIBLE.
	 */
	private int hiddenVisibility = View.GONE;

	public ViewFader(View view) {
		this.view = view;
	}

	public ViewFader(View view, int visibilityCurrent) {
		this.view = view;
		this.view.setVisibility(visibilityCurrent);
	}

	public ViewFader(View view, int visibilityCurrent, int visibilityHide) {
		this.view = view;
		hiddenVisibility = visibilityHide;
		this.view.setVisibility(visibilityCurrent);
	}

	private void animateTo(final boolean visible, float from, float to, AnimatorUpdateListener update) {
		// Showing a VISIBLE view with no animation running, or hiding a non-VISIBLE one, does
		// nothing. A view being hidden stays VISIBLE until its animation ends.
		if (visible && view.getVisibility() == View.VISIBLE && animator == null) {
			return;
		} else if (!visible && view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (animator != null) {
			// Cancelling runs the old listener's onAnimationEnd, which may apply hiddenVisibility,
			// so the next line must come after this to make a new show VISIBLE again.
			animator.cancel();
		}
		view.setVisibility(visible ? View.VISIBLE : view.getVisibility());
		animator = ValueAnimator.ofFloat(from, to);
		animator.addUpdateListener(update);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
				// Applies hiddenVisibility only once a hide has finished; a show keeps the view's
				// current visibility.
				view.setVisibility(visible ? view.getVisibility() : hiddenVisibility);
			}
		});
		animator.setDuration(150);
		animator.start();
	}

	public void fadeAlpha(final boolean visible) {
		// While an animation runs, the fade starts from the current alpha; for example, showing
		// during a fade-out at 0.4 animates 0.4 to 1.
		float alphaIn = animator != null ? view.getAlpha() : visible ? 0f : 1f;
		float alphaOut = visible ? 1f : 0f;
		animateTo(visible, alphaIn, alphaOut, new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setAlpha(((Float) animation.getAnimatedValue()).floatValue());
			}
		});
	}

	public void animateScale(final boolean visible) {
		// Reads only scaleX and applies the animated value to both axes, so the two scales stay
		// equal.
		float scaleIn = animator != null ? view.getScaleX() : visible ? 0f : 1f;
		float scaleOut = visible ? 1f : 0f;
		animateTo(visible, scaleIn, scaleOut, new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.setScaleX(((Float) animation.getAnimatedValue()).floatValue());
				view.setScaleY(((Float) animation.getAnimatedValue()).floatValue());
			}
		});
	}
}
