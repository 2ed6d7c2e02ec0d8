/*
 * Fades or scales a single view in and out over 150 ms with a ValueAnimator. It tracks the running
 * animator so that a new request can reverse it from its current value. A hide ends by setting
 * finalVisibility, which is GONE unless given, and a show makes the view VISIBLE before animating.
 */
package com.dorvoto.toolbox;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * This class provides 'quick fade on/off' functionality for a View.
 */
public class ViewFader {

	private View view;
	/**
	 * Non-null only while an animation runs; the end listener clears it.
	 */
	private ValueAnimator current;
	private int finalVisibility = View.GONE;

	public ViewFader(final View view) {
		this.view = view;
	}

	public ViewFader(final View view, final int defaultVisibility) {
		this.view = view;
		this.view.setVisibility(defaultVisibility);
	}
	
	public ViewFader(final View view, final int defaultVisibility, final int finalVisiblity) {
		this.view = view;
		this.finalVisibility = finalVisiblity;
		this.view.setVisibility(defaultVisibility);
	}

	private void showAnim(final boolean show, final float startValue, final float endValue, final ValueAnimator.AnimatorUpdateListener listener) {

		// Don't attempt to animate to the same state
		if (current == null && ((show && view.getVisibility() == View.VISIBLE) || (!show && view.getVisibility() != View.VISIBLE))) {
			return;
		}

		// Cancelling fires the old end listener, so a reversed hide first applies finalVisibility,
		// and the next line then makes the view visible again.
		if (current != null) {
			current.cancel();
		}

		view.setVisibility(show ? View.VISIBLE : view.getVisibility());

		current = ValueAnimator.ofFloat(startValue, endValue);
		current.addUpdateListener(listener);

		current.addListener(new AnimatorListenerAdapter() {
			public void onAnimationEnd(final Animator animation) {
				current = null;
				view.setVisibility(!show ? finalVisibility : view.getVisibility());
			}
		});

		current.setDuration(150);
		current.start();
	}

	public void showWithScale(final boolean show) {
		// Mid-animation, the start value is the view's current scale, so reversing a half-finished
		// hide grows back from, say, 0.4 instead of jumping to 0.
		final float startScale = current != null ? view.getScaleX() : show ? 0f : 1f;

		this.showAnim(show, startScale, show ? 1f : 0f, new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(final ValueAnimator valueAnimator) {
				view.setScaleX((Float) valueAnimator.getAnimatedValue());
				view.setScaleY((Float) valueAnimator.getAnimatedValue());
			}
		});
	}

	public void showWithFade(final boolean show) {
		final float startAlpha = current != null ? view.getAlpha() : show ? 0f : 1f;

		this.showAnim(show, startAlpha, show ? 1f : 0f, new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(final ValueAnimator valueAnimator) {
				view.setAlpha((Float) valueAnimator.getAnimatedValue());
			}
		});
	}
}
