/*
 * Named screen transitions, each mapped to a key received from a server and to a display name,
 * with all but NONE carrying a loader that builds view animations. load(change) returns an
 * Animations holder: its in animation plays on the arriving view and its out animation on the
 * leaving one. The loaders build out only when change is true. The static create helpers supply
 * the alpha, scale and translate pieces the loaders combine, and FlipAnimation adds a 3D turn.
 */
package com.dorvoto.toolbox;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public enum Transition {
	NONE("", "None", null), FADE("fade", "Fade", new FadeLoader()), PUSHLEFT("pushright", "Push Left", new TranslateLoader(
			Gravity.LEFT, true)), PUSHRIGHT("pushleft", "Push Right", new TranslateLoader(Gravity.RIGHT, true)), SLIDELEFT(
			"slide", "Slide Left", new TranslateLoader(Gravity.LEFT, false)), SLIDERIGHT("slide-left", "Slide Right", new TranslateLoader(
			Gravity.RIGHT, false)), SLIDEUP("slideup", "Slide Up", new TranslateLoader(Gravity.TOP, false)), SLIDEDOWN("slidedown",
			"Slide Down", new TranslateLoader(Gravity.BOTTOM, false)), POP("pop", "Pop", new PopLoader()), FLIP("flip", "Flip",
			new FlipAnimLoader()), FLOW("flow", "Flow", new FlowLoader()), SLIDEFADE("slidefade", "Slide Fade", new SlideFadeLoader());

	private String serverKey;
	private String friendlyName;
	private AnimationLoader animLoader;

	private Transition(final String serverKey, final String friendlyName, final AnimationLoader animLoader) {
		this.serverKey = serverKey;
		this.friendlyName = friendlyName;
		this.animLoader = animLoader;
	}

	public String getServerKey() {
		return serverKey;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * Matching is exact and case-sensitive; a null or unknown key yields NONE rather than an
	 * error.
	 */
	public static Transition getFromServerKey(final String serverKey) {

		// Search for exact value that matches server key to string
		for (final Transition t : values()) {
			if (t.serverKey.equals(serverKey)) {
				return t;
			}
		}

		// If no match, default to NONE
		return NONE;
	}

	public Animations load(final boolean change) {
		// NONE has no loader, so it yields a holder with both animations null.
		return animLoader != null ? animLoader.load(change) : new Animations();
	}

	// ANIMATION UTILITIES //

	public static AlphaAnimation createAlpha(final float startAlpha, final float endAlpha) {
		// This subclass reports that it changes the transformation matrix, which a plain
		// AlphaAnimation does not.
		return new AlphaAnimation(startAlpha, endAlpha) {
			@Override
			public boolean willChangeTransformationMatrix() {
				return true;
			}
		};
	}

	public static ScaleAnimation createScale(final float start, final float end) {
		// Scales both axes alike around the view's own centre.
		return new ScaleAnimation(start, end, start, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	}

	public static TranslateAnimation createTranslate(final boolean open, final int direction) {
		float toX = 0;
		float toY = 0;

		// Only LEFT, RIGHT, TOP and BOTTOM move anything; any other gravity leaves both offsets at
		// zero.
		if (direction == Gravity.LEFT || direction == Gravity.RIGHT) {
			toX = direction == Gravity.LEFT ? 1 : -1;

		}
		if (direction == Gravity.TOP || direction == Gravity.BOTTOM) {
			toY = direction == Gravity.TOP ? 1 : -1;
		}

		// toX and toY are start offsets, in parent sizes, for an opening view, and negated end
		// offsets for a closing one. With LEFT, an opening view moves from one parent width to the
		// right into place, and a closing view moves from its place to one width left, so content
		// travels leftward.
		return open ? new TranslateAnimation(Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, toY,
				Animation.RELATIVE_TO_SELF, 0) : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -toX,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -toY);
	}

	// ANIMATION CLASSES //

	private abstract static class AnimationLoader {
		/**
		 * Each loader here builds new Animation objects on every call; change says whether a
		 * leaving view needs an out animation.
		 */
		public abstract Animations load(boolean change);
	}

	private static class FadeLoader extends AnimationLoader {

		@Override
		public Animations load(final boolean change) {
			final Animations anims = new Animations();

			anims.in = createAlpha(0, 1);
			anims.in.setDuration(300);

			if (change) {
				anims.out = createAlpha(1, 0);
				anims.out.setDuration(400);
			}

			return anims;
		}
	}

	private static class TranslateLoader extends AnimationLoader {

		private int direction;
		/**
		 * When false, as for the slide transitions, the leaving view gets no animation and the new
		 * view slides over it.
		 */
		private boolean push;

		public TranslateLoader(final int direction, final boolean push) {
			this.direction = direction;
			this.push = push;
		}

		@Override
		public Animations load(final boolean change) {
			final Animations anims = new Animations();

			anims.in = createTranslate(true, direction);
			anims.in.setDuration(500);

			if (change && push) {
				anims.out = createTranslate(false, direction);
				anims.out.setDuration(500);
			}

			return anims;
		}
	}

	private static class PopLoader extends AnimationLoader {

		@Override
		public Animations load(final boolean change) {
			final Animation scale = createScale(0.5f, 1);
			scale.setDuration(300);

			final Animation alpha = createAlpha(0, 1);
			alpha.setDuration(500);

			final AnimationSet inSet = new AnimationSet(true);
			inSet.addAnimation(scale);
			inSet.addAnimation(alpha);

			final Animations anims = new Animations();
			anims.in = inSet;

			// On a change, the incoming scale waits 300 ms for the outgoing shrink (1 to 0.5 over
			// 300 ms) to finish, while the fade-in starts at once.
			if (change) {
				scale.setStartOffset(300);
				anims.out = createScale(1, 0.5f);
				anims.out.setDuration(300);
			}

			return anims;
		}
	}

	private static class FlowLoader extends AnimationLoader {

		@Override
		public Animations load(final boolean change) {
			final Animations anims = new Animations();

			anims.in = createTranslate(true, Gravity.LEFT);
			anims.in.setDuration(400);

			if (change) {
				// Flow timeline: the leaving view shrinks to 0.6 over 0–200 ms and then slides
				// left over 200–600 ms, while the new view slides in over the same 200–600 ms.
				anims.in.setStartOffset(200);

				final Animation scale = createScale(1, 0.6f);
				scale.setDuration(200);

				final TranslateAnimation translate = createTranslate(false, Gravity.LEFT);
				translate.setDuration(400);
				translate.setStartOffset(200);

				final AnimationSet scaleTranslate = new AnimationSet(true);
				scaleTranslate.addAnimation(scale);
				scaleTranslate.addAnimation(translate);

				anims.out = scaleTranslate;
			}

			return anims;
		}
	}

	private static class SlideFadeLoader extends AnimationLoader {

		@Override
		public Animations load(final boolean change) {
			final Animations anims = new Animations();

			anims.in = createAlpha(0, 1);
			anims.in.setDuration(400);

			if (change) {
				// The fade-in starts 300 ms into the 400 ms slide-out, so the two overlap for the
				// last 100 ms.
				anims.in.setStartOffset(300);
				anims.out = createTranslate(false, Gravity.LEFT);
				anims.out.setDuration(400);
			}

			return anims;
		}
	}

	private static class FlipAnimLoader extends AnimationLoader {

		@Override
		public Animations load(final boolean change) {
			final Animations anims = new Animations();

			if (change) {
				// The leaving view turns from 0 to -90 degrees over the first 250 ms and ends
				// edge-on. The new view starts edge-on at 90 degrees and turns back to 0 from 250
				// to 500 ms.
				anims.in = new FlipAnimation(250, 90, 0, 0.5f, 0.5f);
				anims.in.setStartOffset(250);

				anims.out = new FlipAnimation(250, 0, -90, 0.5f, 0.5f);
			} else {
				final AnimationSet set = new AnimationSet(true);

				final Animation in1 = createAlpha(0, 1);
				in1.setDuration(250);
				set.addAnimation(in1);

				// Without a change, the view fades in over 250 ms while making a half turn from
				// 180 to 0 degrees over 500 ms.
				final Animation in2 = new FlipAnimation(500, 180, 0, 0.5f, 0.5f);
				set.addAnimation(in2);

				anims.in = set;
			}

			return anims;
		}
	}

	/**
	 * Rotates a view about its vertical axis with a Camera, around a pivot given as fractions of
	 * the view's own width and height.
	 */
	public static class FlipAnimation extends Animation {

		private float startDegrees;
		private float degreeDif;
		private float centerX;
		private float centerY;
		private float pivotX;
		private float pivotY;

		private Camera camera;

		public FlipAnimation(final long duration, final float startDegrees, final float endDegrees, final float pivotX, final float pivotY) {
			degreeDif = endDegrees - startDegrees;
			this.startDegrees = startDegrees;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
			setDuration(duration);
		}

		@Override
		public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// The pivot fractions become pixel positions here, and the Camera is created here, so
			// applyTransformation depends on initialize having run first.
			centerX = width * pivotX;
			centerY = height * pivotY;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(final float interpolatedTime, final Transformation t) {
			final Matrix matrix = t.getMatrix();

			camera.save();

			camera.rotateY(startDegrees + (degreeDif * interpolatedTime));

			camera.getMatrix(matrix);
			camera.restore();

			// Moving the pivot to the origin before the rotation and back after it makes the turn
			// happen around the pivot rather than the top-left corner.
			matrix.preTranslate(-centerX, -centerY);
			matrix.postTranslate(centerX, centerY);
		}
	}

	public static class Animations {
		/**
		 * out stays null when no outgoing animation applies.
		 */
		public Animation in;
		public Animation out;
	}
}
