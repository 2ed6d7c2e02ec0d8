/*
 * Maps transition keys from the server to pairs of view animations: one for the view coming in and
 * one for the view going out. Each constant holds a server key, a display name and a loader.
 * load(forward) asks the loader to build new animation objects, while NONE has no loader and
 * returns a pair whose fields are both null. Every loader sets outAnimation only when forward is
 * true, so a backward transition animates just the incoming view. The static create* helpers and
 * Rotate3dAnimation supply the pieces that the loaders combine.
 */
package app.canvas;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public enum TransitionType {
	/**
	 * The empty key lets getFromServerKey("") resolve to NONE as a direct match.
	 */
	NONE("", "None", null),
	FADE("fade", "Fade", new FadeLoader()),
	/**
	 * The PUSH constants pass bothWays true, so a forward transition also moves the outgoing view;
	 * the SLIDE constants move only the incoming one.
	 */
	PUSHLEFT("pushright", "Push Left", new SlideLoader(Gravity.LEFT, true)),
	PUSHRIGHT("pushleft", "Push Right", new SlideLoader(Gravity.RIGHT, true)),
	SLIDELEFT("slide", "Slide Left", new SlideLoader(Gravity.LEFT, false)),
	SLIDERIGHT("slide-left", "Slide Right", new SlideLoader(Gravity.RIGHT, false)),
	SLIDEUP("slideup", "Slide Up", new SlideLoader(Gravity.TOP, false)),
	SLIDEDOWN("slidedown", "Slide Down", new SlideLoader(Gravity.BOTTOM, false)),
	POP("pop", "Pop", new PopLoader()),
	FLIP("flip", "Flip", new FlipLoader()),
	FLOW("flow", "Flow", new FlowLoader()),
	SLIDEFADE("slidefade", "Slide Fade", new SlideFadeLoader());

	private String serverKey;
	private String friendlyName;
	private AnimLoader animLoader;

	TransitionType(String serverKey, String friendlyName, AnimLoader animLoader) {
		this.serverKey = serverKey;
		this.friendlyName = friendlyName;
		this.animLoader = animLoader;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getServerKey() {
		return serverKey;
	}

	public AnimPair load(boolean forward) {
		if (animLoader != null) {
			return this.animLoader.createAnimations(forward);
		}
		return new AnimPair();
	}

	/**
	 * Scans the constants in declaration order. A null or unknown key matches none, since
	 * serverKey.equals(null) is false, and falls back to NONE.
	 */
	public static TransitionType getFromServerKey(String key) {
		for (TransitionType type : TransitionType.values()) {
			if (type.serverKey.equals(key)) {
				return type;
			}
		}
		return NONE;
	}

	public static AlphaAnimation createAlpha(float fromAlpha, float toAlpha) {
		return new AlphaAnimation(fromAlpha, toAlpha) {
			// reports the animation as changing the transformation matrix
			@Override
			public boolean willChangeTransformationMatrix() {
				return true;
			}
		};
	}

	public static ScaleAnimation createScale(float fromScale, float toScale) {
		final float pivot = 0.5f;
		// Pivots at 0.5 relative to the view itself, so it scales about the view's centre.
		ScaleAnimation animation = new ScaleAnimation(fromScale, toScale, fromScale, toScale, Animation.RELATIVE_TO_SELF, pivot,
				Animation.RELATIVE_TO_SELF, pivot);
		return animation;
	}

	/**
	 * LEFT gives vector 1, RIGHT -1, TOP vectorVert 1 and BOTTOM -1; any other value leaves both
	 * at 0 and gives a translation that does not move. With reverse and LEFT, the view starts one
	 * parent width to the right and slides to its rest position. Without reverse and LEFT, it
	 * slides from rest to one parent width left.
	 */
	public static TranslateAnimation createTranslate(boolean reverse, int direction) {
		float vector = 0;
		if (direction == Gravity.RIGHT || direction == Gravity.LEFT) {
			vector = direction == Gravity.LEFT ? 1 : -1;
		}
		float vectorVert = 0;
		if (direction == Gravity.TOP || direction == Gravity.BOTTOM) {
			vectorVert = direction == Gravity.TOP ? 1 : -1;
		}
		TranslateAnimation animation;
		if (reverse) {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, vector, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_PARENT, vectorVert, Animation.RELATIVE_TO_SELF, 0);
		} else {
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -vector,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, -vectorVert);
		}
		return animation;
	}

	/**
	 * Either field may be null, meaning that view gets no animation.
	 */
	public static class AnimPair {
		public Animation inAnimation;
		public Animation outAnimation;
	}

	private static abstract class AnimLoader {
		public abstract AnimPair createAnimations(boolean forward);
	}

	private static class FadeLoader extends AnimLoader {
		@Override
		public AnimPair createAnimations(boolean forward) {
			AnimPair output = new AnimPair();
			output.inAnimation = TransitionType.createAlpha(0f, 1f);
			output.inAnimation.setDuration(300);
			if (forward) {
				output.outAnimation = TransitionType.createAlpha(1f, 0f);
				output.outAnimation.setDuration(400);
			}
			return output;
		}
	}

	private static class SlideLoader extends AnimLoader {
		/**
		 * Holds a Gravity constant that is passed straight to createTranslate as its direction.
		 */
		private int distance;
		private boolean bothWays;

		public SlideLoader(int distance, boolean bothWays) {
			this.distance = distance;
			this.bothWays = bothWays;
		}

		@Override
		public AnimPair createAnimations(boolean forward) {
			AnimPair output = new AnimPair();
			output.inAnimation = TransitionType.createTranslate(true, distance);
			output.inAnimation.setDuration(500);
			if (forward && bothWays) {
				output.outAnimation = TransitionType.createTranslate(false, distance);
				output.outAnimation.setDuration(500);
			}
			return output;
		}
	}

	private static class PopLoader extends AnimLoader {
		@Override
		public AnimPair createAnimations(boolean forward) {
			final Animation in;
			final Animation out;
			Animation scale, alpha;
			// The incoming view grows from half size over 300 ms while fading in over 500 ms.
			scale = TransitionType.createScale(0.5f, 1f);
			scale.setDuration(300);
			alpha = TransitionType.createAlpha(0f, 1f);
			alpha.setDuration(500);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(scale);
			set.addAnimation(alpha);
			in = set;
			if (forward) {
				// Going forward, the scale is delayed 300 ms so it starts as the outgoing view
				// finishes shrinking to half size.
				scale.setStartOffset(300);
				out = TransitionType.createScale(1f, 0.5f);
				out.setDuration(300);
			} else {
				out = null;
			}
			AnimPair output = new AnimPair();
			output.inAnimation = in;
			output.outAnimation = out;
			return output;
		}
	}

	private static class FlipLoader extends AnimLoader {
		@Override
		public AnimPair createAnimations(boolean forward) {
			final Animation in;
			final Animation out;
			if (forward) {
				in = new Rotate3dAnimation(250, 90, 0, 0.5f, 0.5f);
				in.setStartOffset(250);
				out = new Rotate3dAnimation(250, 0, -90, 0.5f, 0.5f);
			} else {
				Animation alpha;
				Rotate3dAnimation rotate;
				AnimationSet set = new AnimationSet(true);
				// Going backward, the incoming view rotates 180 to 0 degrees over 500 ms while
				// fading in during the first 250 ms.
				rotate = new Rotate3dAnimation(500, 180, 0, 0.5f, 0.5f);
				alpha = TransitionType.createAlpha(0f, 1f);
				alpha.setDuration(250);
				set.addAnimation(alpha);
				set.addAnimation(rotate);
				in = set;
				out = null;
			}
			AnimPair output = new AnimPair();
			output.inAnimation = in;
			output.outAnimation = out;
			return output;
		}
	}

	private static class FlowLoader extends AnimLoader {
		@Override
		public AnimPair createAnimations(boolean forward) {
			final Animation in;
			final Animation out;
			in = TransitionType.createTranslate(true, Gravity.LEFT);
			in.setDuration(400);
			if (forward) {
				// Going forward, the outgoing view shrinks to 0.6 over 0–200 ms and then slides
				// left over 200–600 ms. The incoming view slides in from the right over the same
				// 200–600 ms window.
				in.setStartOffset(200);
				Animation scale, slide;
				scale = TransitionType.createScale(1f, .6f);
				scale.setDuration(200);
				slide = TransitionType.createTranslate(false, Gravity.LEFT);
				slide.setDuration(400);
				slide.setStartOffset(200);
				AnimationSet set = new AnimationSet(true);
				set.addAnimation(scale);
				set.addAnimation(slide);
				out = set;
			} else {
				out = null;
			}
			AnimPair output = new AnimPair();
			output.inAnimation = in;
			output.outAnimation = out;
			return output;
		}
	}

	private static class SlideFadeLoader extends AnimLoader {
		@Override
		public AnimPair createAnimations(boolean forward) {
			final Animation in;
			final Animation out;
			final Animation alpha = TransitionType.createAlpha(0f, 1f);
			alpha.setDuration(400);
			in = alpha;
			if (forward) {
				// The fade-in is delayed 300 ms while the outgoing view slides left over 400 ms.
				alpha.setStartOffset(300);
				Animation slide;
				slide = TransitionType.createTranslate(false, Gravity.LEFT);
				slide.setDuration(400);
				out = slide;
			} else {
				out = null;
			}
			AnimPair output = new AnimPair();
			output.inAnimation = in;
			output.outAnimation = out;
			return output;
		}
	}

	/**
	 * Rotates a view about its vertical (Y) axis with a Camera, pivoting at a point given as
	 * fractions of the view's width and height.
	 */
	public static class Rotate3dAnimation extends Animation {
		private float fromDegrees;
		private float degreesRange;
		private float pivotXRatio;
		private float pivotYRatio;
		private float pivotX;
		private float pivotY;
		private Camera camera;

		public Rotate3dAnimation(long duration, float fromDegrees, float toDegrees, float pivotXRatio, float pivotYRatio) {
			super();
			// The angle at time t is fromDegrees + degreesRange * t; for 90 to 0 degrees, t = 0.5
			// gives 45.
			this.degreesRange = toDegrees - fromDegrees;
			this.fromDegrees = fromDegrees;
			this.pivotXRatio = pivotXRatio;
			this.pivotYRatio = pivotYRatio;
			setDuration(duration);
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			// Size is known only in initialize, so the pivot and camera are set up here, and
			// applyTransformation depends on initialize having run first.
			pivotX = width * pivotXRatio;
			pivotY = height * pivotYRatio;
			camera = new Camera();
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			Matrix matrix = transformation.getMatrix();
			// save and restore keep each frame's rotation from building on the one before.
			camera.save();
			camera.rotateY(fromDegrees + (degreesRange * interpolatedTime));
			camera.getMatrix(matrix);
			camera.restore();
			// Moving the pivot to the origin before the rotation and back after it makes the view
			// turn about the pivot, its centre for ratios of 0.5.
			matrix.preTranslate(-pivotX, -pivotY);
			matrix.postTranslate(pivotX, pivotY);
		}
	}
}
