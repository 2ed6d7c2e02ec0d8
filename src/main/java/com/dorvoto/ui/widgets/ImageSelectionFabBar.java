/*
 * Morphs a floating action button into a horizontal bar of buttons and back again. A click on the
 * fab calls showBar, which builds an animator with createAnimator: the fab's box first hides its
 * icon and follows a curved path while scaling, then grows over the bar before the bar's children
 * scale in. showFab(true) plays the same sequence in reverse. The two running animators are kept
 * in fields so the visibility checks count a transition in progress as already done. Every click,
 * from the fab or a bar button, is passed by view id to one listener.
 */
package com.dorvoto.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dorvoto.R;

import java.util.ArrayList;
import java.util.List;

public class ImageSelectionFabBar extends FrameLayout implements View.OnClickListener {

    private ViewGroup bar;
    private ViewGroup fabWrapper;
    private View fab;
    private FabBox fabBox;
    private OnFabBarClickListener clickListener;
    /**
     * Set only while the bar-to-fab animation runs and cleared in its end listener; showAnimator
     * works the same way for the fab-to-bar direction.
     */
    private Animator hideAnimator;
    private Animator showAnimator;

    public ImageSelectionFabBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        inflate(context, R.layout.widget_image_selection, this);

        fab = findViewById(R.id.fab);
        bar = (ViewGroup) findViewById(R.id.bar);
        fabBox = (FabBox) findViewById(R.id.fab_box);
        fabWrapper = (ViewGroup) findViewById(R.id.fab_wrapper);

        fab.setOnClickListener(this);
        findViewById(R.id.camera_button).setOnClickListener(this);
        findViewById(R.id.gallery_button).setOnClickListener(this);
        findViewById(R.id.canvas_button).setOnClickListener(this);
    }

    /**
     * Unscaled pixel size of fabBox, so the start and end scales in createAnimator are ratios
     * against it.
     */
    private static int getNormalFabSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
    }

    /**
     * Builds one direction of the morph, where hide=true runs the same motion backwards by
     * flipping the progress value. The positions are read from the current layout, so this must
     * run after layout.
     */
    private Animator createAnimator(final boolean hide) {

        final int barTop = bar.getTop();
        // left/top is the centre of fabBox; right mirrors that x across the wrapper's width, and
        // bottom is the bar's vertical middle. For example, a wrapper 1000 px wide with the fab
        // centred at x=900 gives right=100.
        final int left = fabBox.getLeft() + fabBox.getWidth() / 2,
                top = fabBox.getTop() + fabBox.getHeight() / 2,
                right = fabWrapper.getWidth() - left,
                bottom = barTop + bar.getHeight() / 2;

        final int fabSize = getNormalFabSize(getContext());
        final float startScale;
        {
            // Half the bar's height relative to the fab. With a 112 px bar and a 112 px fab this
            // gives 56/112 = 0.5.
            int barWidth = (int) ((bar.getHeight() * 0.5));
            startScale = barWidth / (float) fabSize;
        }

        final float endScale;
        {
            // Large enough for the circle to cover the bar. With a 1000 px bar, right=100 and a
            // 112 px fab: 900*2.1/112 ≈ 16.9.
            int barWidth = (int) ((bar.getWidth() - right) * 2.1);
            endScale = barWidth / (float) fabSize;
        }

        Path path = new Path();
        path.moveTo(0, 0);
        // Offsets from fabBox's untranslated spot. The control point lies below the fab, so the
        // curve heads down first and then sweeps sideways to (right-left, bottom-top), which is
        // -800 px in x in the example above.
        path.quadTo(0, getHeight() - top, right - left, bottom - top);

        final float[] position = new float[2];

        final PathMeasure pathMeasure = new PathMeasure(path, false);

        AnimatorSet animatorSet = new AnimatorSet();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                if (hide) f = 1 - f;

                // Reads the point at fraction f of the curve's arc length, so the box moves at an
                // even speed along it.
                pathMeasure.getPosTan(pathMeasure.getLength() * f, position, null);

                // First half: the scale goes linearly from 1 at f=0 to startScale at f=0.5 while
                // the wrapper stays at its own position.
                if (f < 0.5) {
                    fabWrapper.setTranslationY(0);
                    float scale = 1 - (1 - startScale) * f * 2;
                    fabBox.setScaleX(scale);
                    fabBox.setScaleY(scale);
                    fabBox.setTranslationX(position[0]);
                    fabBox.setTranslationY(position[1]);
                } else {
                    // Second half: the wrapper is moved to the bar's top and barTop is subtracted
                    // from the box's translation, so its on-screen point on the path stays the
                    // same while the scale runs from startScale to endScale.
                    fabWrapper.setTranslationY(barTop);
                    float factor = startScale + (endScale - startScale) * (f - 0.5f) * 2;
                    fabBox.setScaleX(factor);
                    fabBox.setScaleY(factor);
                    fabBox.setTranslationY(position[1] - barTop);
                    fabBox.setTranslationX(position[0]);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Showing ends with the wrapper hidden and the bar in its place. Hiding ends by
                // bringing the fab's icon back.
                if (!hide) {
                    fabWrapper.setVisibility(INVISIBLE);
                    bar.setVisibility(VISIBLE);
                } else {
                    fabBox.showChild();
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                // Hiding starts by swapping the bar out for the wrapper. Showing starts by hiding
                // the icon so FabBox draws only its plain circle, which is what gets scaled.
                if (hide) {
                    fabWrapper.setVisibility(VISIBLE);
                    bar.setVisibility(INVISIBLE);
                } else {
                    fabBox.hideChild();
                }
            }
        });
        animator.setDuration(350);

        AnimatorSet buttonsAnimatorSet = new AnimatorSet();
        List<Animator> buttonsAnimatorList = new ArrayList<>();
        // Each bar child gets its own 100 ms scale from 0 to 1, or from 1 to 0 when hiding, and
        // all of them play together.
        for (int i = 0; i < bar.getChildCount(); i++) {
            final View childAt = bar.getChildAt(i);
            ValueAnimator buttonAnimator = ValueAnimator.ofFloat(0, 1);
            buttonAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();
                    scale = hide ? 1 - scale : scale;
                    childAt.setScaleX(scale);
                    childAt.setScaleY(scale);
                }
            });
            buttonAnimator.setDuration(100);
            buttonsAnimatorList.add(buttonAnimator);
        }
        buttonsAnimatorSet.playTogether(buttonsAnimatorList);

        // The buttons collapse before the circle shrinks back, or appear after the circle has
        // spread. Either way the full set takes 450 ms.
        if (hide) {
            animatorSet.playSequentially(buttonsAnimatorSet, animator);
        } else {
            animatorSet.playSequentially(animator, buttonsAnimatorSet);
        }
        return animatorSet;
    }

    public View getBar() {
        return bar;
    }

    public View getFab() {
        return fab;
    }

    public boolean isBarVisible() {
        // Counts a running show animation as visible, so repeated fab clicks do not start a second
        // one.
        return bar.getVisibility() == VISIBLE || showAnimator != null;
    }

    public boolean isFabVisible() {
        return fabWrapper.getVisibility() == VISIBLE || hideAnimator != null;
    }

    /**
     * Does nothing if the bar is already shown or being shown. The field is cleared when the
     * animation ends.
     */
    public void showBar() {
        if (!isBarVisible()) {
            showAnimator = createAnimator(false);
            showAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    showAnimator = null;
                }
            });
            showAnimator.start();
        }
    }

    /**
     * With animated=false, any running animators are cancelled and the fab is snapped back: the
     * wrapper sits at its own top, fabBox has its translation cleared and its scale set to 1, the
     * icon is visible and the bar is hidden.
     */
    public void showFab(boolean animated) {
        if (!isFabVisible()) {
            if (!animated) {

                if (hideAnimator != null) {
                    hideAnimator.cancel();
                }

                if (showAnimator != null) {
                    showAnimator.cancel();
                }

                fabWrapper.setTranslationY(0);
                fabWrapper.setVisibility(VISIBLE);

                fabBox.setTranslationY(0);
                fabBox.setTranslationX(0);
                fabBox.setScaleX(1);
                fabBox.setScaleY(1);
                fabBox.showChild();

                bar.setVisibility(INVISIBLE);
            } else {
                hideAnimator = createAnimator(true);
                hideAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideAnimator = null;
                    }
                });
                hideAnimator.start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fab) {
            showBar();
        }

        if (clickListener != null) {
            clickListener.onItemClick(v.getId());
        }
    }

    /**
     * This is an overload, not View.setOnClickListener, because it takes the id-based listener
     * type; the internal View listener set in the constructor is left in place.
     */
    public void setOnClickListener(OnFabBarClickListener l) {
        clickListener = l;
    }

    public interface OnFabBarClickListener {
        void onItemClick(int id);
    }

    /**
     * Holds exactly one child, the fab's icon. While that child is hidden it paints a filled
     * circle the size of a normal fab, which the bar animation moves and scales.
     */
    public static class FabBox extends FrameLayout{

        private Paint circlePaint;
        private int circleSize;

        public FabBox(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Takes circleColor from the ImageSelectionFabBar styleable and defaults to white.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ImageSelectionFabBar, 0, 0);

            @ColorInt final int color = typedArray.getColor(R.styleable.ImageSelectionFabBar_circleColor, Color.WHITE);
            circlePaint = new Paint();
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(color);

            circleSize = getNormalFabSize(context);
            // FrameLayout skips onDraw by default, and the circle needs it.
            setWillNotDraw(false);

            typedArray.recycle();
        }

        /**
         * invalidate makes onDraw run again, so the circle appears in place of the icon.
         */
        public void hideChild() {
            getChildAt(0).setVisibility(INVISIBLE);
            invalidate();
        }

        @Override
        public void addView(View child) {
            // Both of these addView overloads throw once a child exists, because getChildAt(0)
            // elsewhere assumes a single child.
            if (getChildCount() > 0) {
                throw new IllegalStateException("FabBox can host only one direct child");
            }
            super.addView(child);
        }

        @Override
        public void addView(View child, int index) {
            if (getChildCount() > 0) {
                throw new IllegalStateException("FabBox can host only one direct child");
            }
            super.addView(child, index);
        }

        public void showChild() {
            getChildAt(0).setVisibility(VISIBLE);
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // The circle is centred in the box with radius circleSize/2 using integer division,
            // for example 112 px gives 56.
            if (getChildAt(0).getVisibility() != VISIBLE) {
                canvas.drawCircle(getWidth() / 2, getHeight() / 2, circleSize / 2, circlePaint);
            }
        }
    }
}
