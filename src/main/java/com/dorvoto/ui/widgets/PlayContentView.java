/*
 * Shows one content image with its hotspots inside a padded, optionally coloured frame, and
 * switches between a progress view, a failure view and the image. setProps sets the background and
 * margins, hands the content and hotspots to InnerFrameLayout and starts an ImageService request;
 * ImageService reports back through onResponse or onErrorResponse. InnerFrameLayout cuts the
 * content into a fixed header, a scrolling body and a fixed footer. Each part is a
 * HotspotScrollView around a HotspotView, which draws its slice of the bitmap and the hotspot
 * highlights. Touches on a HotspotView go through a HotspotGestureDetector whose listener is this
 * outer view, which turns them into click callbacks and gesture hint toasts.
 */
package com.dorvoto.ui.widgets;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.canvas.util.ColourUtils;
import app.canvas.ImageUrls;
import app.canvas.VideoSource;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements both listener interfaces so that image load results and hotspot gestures from the
 * child views come back to this one object.
 */
public class PlayContentView extends FrameLayout implements ImageService.ImgListener, HotspotGestureDetector.OnHotspotGestureListener {

    private PlayViewStack.ContentProps props;
    private FrameLayout paddedFrame;
    private FrameLayout paddedChild;
    private InnerFrameLayout innerFrame;
    private ImageService.ImgContainer imgContainer;
    private PlayViewStack.OnHotspotClickListener hotspotClickListener;
    private Content content;
    /**
     * Used when the overlay hotspot's colour makes parseColour return null, and always for
     * non-overlay content.
     */
    private int[] defaultBackgroundColour = new int[]{0, 0, 0, 255};
    private View progressWrapper;
    private View failedView;
    private View failedText;
    /**
     * Static, so it is filled once at class load and shared by every instance. Gesture types with
     * no entry show no hint.
     */
    private static Map<Integer, Integer> gestureHintStrings = new HashMap<>();
    /**
     * Holds the most recent hint toast so a hotspot click can cancel it.
     */
    private Toast hintToast;

    static {
        // Hint text for each gesture type
        gestureHintStrings.put(2, R.string.player_gest_hint_double_click);
        gestureHintStrings.put(3, R.string.player_gest_hint_swipe_right);
        gestureHintStrings.put(4, R.string.player_gest_hint_swipe_left);
        gestureHintStrings.put(5, R.string.player_gest_hint_swipe_up);
        gestureHintStrings.put(6, R.string.player_gest_hint_swipe_down);
        gestureHintStrings.put(7, R.string.player_gest_hint_pinch_in);
        gestureHintStrings.put(8, R.string.player_gest_hint_pinch_out);
    }

    public PlayContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating into this view first is required, because the findViewById calls below look up
        // views from that layout.
        inflate(context, R.layout.widget_play_screen, this);
        // A click on this view that is not taken by a child opens the whole content through the
        // hotspot click listener.
        setOnClickListener(new HotspotClickListener());

        paddedFrame = (FrameLayout) findViewById(R.id.padded_frame);
        paddedChild = (FrameLayout) findViewById(R.id.padded_child);
        // A clickable view consumes the taps it receives, so taps inside the inset area stop there
        // and do not reach this view's navigate listener.
        paddedChild.setClickable(true);
        innerFrame = (InnerFrameLayout) findViewById(R.id.inner_frame);
        // The same listener reaches the gesture detectors of all three HotspotViews.
        innerFrame.setOnGestureListener(this);
        progressWrapper = findViewById(R.id.progress_wrapper);
        failedView = findViewById(R.id.failed_view);
        failedText = findViewById(R.id.failed_text);
    }

    /**
     * Does nothing until the view has a size, and onSizeChanged calls it again then. For example,
     * a 1080x1920 view with bounds (40,100,1040,1800) gives paddedFrame margins of 40, 100, 40 and
     * 120.
     */
    private void applyPadding(PlayViewStack.ContentProps props) {
        if (getWidth() != 0 && getHeight() != 0) {
            // We want to move the inner contents of the frame to the correct position.
            Rect rect = new Rect(0, 0, getWidth(), getHeight());
            rect = props.getBounds(rect);

            applyMargins(paddedFrame, rect.left, rect.top, getWidth() - rect.right, getHeight() - rect.bottom);

            // Inner frame apply
            Rect childRect = props.applyOverlayBounds(rect);
            // applyOverlayBounds works in this view's coordinates. Shifting by the frame's origin
            // makes the child rect relative to paddedFrame, which the margins above already place
            // at rect.left/top.
            childRect.offset(-rect.left, -rect.top);

            // The right and bottom margins are the gaps between the child rect and paddedFrame's
            // own right and bottom edges.
            applyMargins(paddedChild, childRect.left, childRect.top,
                    rect.width() - childRect.right, rect.height() - childRect.bottom);

            invalidate();
        }
    }

    private void applyMargins(View v, int left, int top, int right, int bottom) {
        // Fresh MATCH_PARENT params replace whatever params the view had, so only these margins
        // decide its size.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(left, top, right, bottom);
        v.setLayoutParams(lp);
        v.requestLayout();
    }

    private void showContent() {
        failedView.setVisibility(INVISIBLE);
        progressWrapper.setVisibility(INVISIBLE);
        innerFrame.setVisibility(VISIBLE);
    }

    /**
     * Callers pass props.isOverlay(), so overlay content shows the failure view without its text.
     */
    private void showFailed(boolean fullBleed) {
        // Clearing the bitmap stops an earlier image from staying visible under the failure view.
        innerFrame.setBitmap(null);
        progressWrapper.setVisibility(INVISIBLE);
        failedView.setVisibility(VISIBLE);
        failedText.setVisibility(fullBleed ? GONE : VISIBLE);
        innerFrame.setVisibility(VISIBLE);
    }

    private void showProgress() {
        progressWrapper.setVisibility(VISIBLE);
        failedView.setVisibility(INVISIBLE);
        // The inner frame is hidden while loading, so old content is not shown during a load.
        innerFrame.setVisibility(INVISIBLE);
    }

    public Content getContent() {
        return content;
    }

    /**
     * Gives the body's scroll position as a fraction of the full content height. It is 0 before
     * any content is set.
     */
    public float getContentScrollYPercent() {
        return innerFrame.getContentScrollYPercent();
    }

    public PlayViewStack.ContentProps getProps() {
        return props;
    }

    /**
     * If a content image has not been requested for this view yet, loads the content image
     * for this view.
     */
    public void loadContentImage() {
        // imgContainer is null only before the first request or after cancelImageRequest or
        // clearImage. Because setProps already starts a request, this call only reloads after one
        // of those resets.
        if (props != null && imgContainer == null) {
            if (props.getUrl() != null) {
                showProgress();
                // The thumbnail URL is requested together with the full image. onResponse shows
                // the full bitmap when it has one and the thumbnail otherwise.
                String thumb = ImageUrls.getThumbUrl(getContext(), content);
                String url = ImageUrls.getImageUrl(getContext(), content);
                imgContainer = ImageService.loadImage(getContext(), url, thumb, this);
            } else {
                // Trigger an error response so "image failed to load" message is shown
                onErrorResponse(null, null, false);
            }
        }
    }

    /**
     * Unlike clearImage, this keeps the bitmap already shown. Both reset imgContainer so that
     * loadContentImage can request again.
     */
    public void cancelImageRequest() {
        if (imgContainer != null) {
            imgContainer.cancelRequest();
            imgContainer = null;
        }
    }

    public void clearImage() {
        innerFrame.setBitmap(null);

        if (imgContainer != null) {
            imgContainer.cancelRequest();
            imgContainer = null;
        }
    }

    public void scrollToHotspot(int index, boolean animate) {
        // The argument is passed on as a content-space y and is always offset by the header
        // height; see InnerFrameLayout.scrollToHotspot.
        innerFrame.scrollToHotspot(index, true, animate);
    }

    void setProps(PlayViewStack.ContentProps props, int scrollY) {
        // This compares references. The same props object is a no-op with no reload, while an
        // equal but separate object still reloads everything.
        if (this.props == props) return;

        content = props.getContent();
        this.props = props;

        // Overlay content takes its background from the overlay hotspot's colour string.
        if (props.isOverlay()) {
            int[] intColour = ColourUtils.parseColour(props.getHotSpot().overlayBackgroundColour);
            int[] bgColour = (intColour == null) ? defaultBackgroundColour : intColour;
            paddedFrame.setBackgroundColor(ColourUtils.toColourInt(bgColour));
        } else {
            paddedFrame.setBackgroundColor(ColourUtils.toColourInt(defaultBackgroundColour));
        }

        // If the view has no size yet, this is skipped and onSizeChanged applies it later.
        applyPadding(props);
        showProgress();
        // The bitmap is cleared before the new geometry is set, so the old image is never drawn in
        // the new content's slices.
        innerFrame.setBitmap(null);
        // scrollY is in content units. The body scroll view keeps it pending and applies it at its
        // next layout.
        innerFrame.setContent(content, props.getHotSpots(), scrollY);

        if (imgContainer != null) {
            // The previous request is cancelled before a new one replaces it.
            imgContainer.cancelRequest();
        }

        if (props.getUrl() != null) {
            String thumb = ImageUrls.getThumbUrl(getContext(), content);
            String url = ImageUrls.getImageUrl(getContext(), content);
            imgContainer = ImageService.loadImage(getContext(), url, thumb, this);
        } else {
            // Trigger an error response so "image failed to load" message is shown
            onErrorResponse(null, null, false);
        }
    }

    @Override
    public void onErrorResponse(ImageService.ImgContainer imgContainer, Throwable e, boolean fromCache) {
        // This fails only when nothing can be shown. If a thumbnail is already in the container,
        // an error on the full image leaves the thumbnail in place. A null container, which means
        // there is no URL, always fails.
        if (imgContainer == null || imgContainer.getBitmapThumb() == null) {
            innerFrame.setBitmap(null);
            showFailed(props.isOverlay());
        }
    }

    @Override
    public void onLongPress() {
        // A long press on any hotspot view is reported as a long click of this whole view, so this
        // view's OnLongClickListener handles it.
        super.performLongClick();
    }

    @Override
    public void onResponse(ImageService.ImgContainer imgContainer, boolean animate, boolean fromCache) {
        // The full bitmap is preferred over the thumbnail. If both are null, nothing changes and
        // the progress view stays up.
        Bitmap bmp = imgContainer.getBitmap();
        if (bmp == null) {
            bmp = imgContainer.getBitmapThumb();
        }
        if (bmp != null) {
            innerFrame.setBitmap(bmp);
            showContent();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Margins depend on the real size, so they are recomputed whenever the size changes.
        super.onSizeChanged(w, h, oldw, oldh);
        if (props != null) {
            applyPadding(props);
        }
    }

    public void setOnHotspotClickListener(PlayViewStack.OnHotspotClickListener listener) {
        this.hotspotClickListener = listener;
    }


    public void setShowHotspotHints(boolean showHotspotHints) {
        innerFrame.setShowHotspotHints(showHotspotHints);
    }

    @Override
    public void onHotspotPressed(HotSpot hotSpot, boolean isDown, boolean shouldLongPress) {
        // The highlight is set only while isDown is true and cleared otherwise.
        innerFrame.setDownHotspot(isDown ? hotSpot : null);
        // While a press may become a long press, the scroll views are asked not to intercept, so
        // scrolling cannot take over the gesture.
        innerFrame.setDisallowInterceptTouch(shouldLongPress);
    }

    @Override
    public void showGestureHint(int type) {
        // Looks up the hint text for this gesture type. Types with no entry show nothing.
        Integer c = gestureHintStrings.get(type);

        if (c != null) {
            // A new toast is made on each call. Only the latest one is kept, for onHotspotClicked
            // to cancel.
            hintToast = Toast.makeText(getContext(), c, Toast.LENGTH_SHORT);
            hintToast.show();
        }
    }

    @Override
    public void onGestureFinished(boolean hasGestures) {
        // When no gesture matched, the hint pulse runs in all three sections to show where the
        // hotspots are.
        if (!hasGestures) {
            innerFrame.clearHints();
        }
    }

    /**
     * Stacks a header, a scrolling body and a footer, all views onto the same content image. The
     * header and footer are fixed strips; only the body's scroll position is set from outside.
     */
    public static class InnerFrameLayout extends FrameLayout {

        private HotspotScrollView headerScrollView;
        private HotspotScrollView contentScrollView;
        private HotspotScrollView footerScrollView;
        private Bitmap bitmap;
        private Content content;
        private int footerHeight;
        private int headerHeight;

        public InnerFrameLayout(Context context, AttributeSet attrs) {
            super(context, attrs);
            headerScrollView = new HotspotScrollView(context);
            footerScrollView = new HotspotScrollView(context);
            contentScrollView = new HotspotScrollView(context);

            addView(headerScrollView);
            addView(footerScrollView);
            // The content view is added last, so it is drawn above the other two if they ever
            // overlap.
            addView(contentScrollView);
        }

        public void setDisallowInterceptTouch(boolean disallow) {
            headerScrollView.requestDisallowInterceptTouchEvent(disallow);
            footerScrollView.requestDisallowInterceptTouchEvent(disallow);
            contentScrollView.requestDisallowInterceptTouchEvent(disallow);
        }

        public void clearHints() {
            headerScrollView.startHintAnimation();
            footerScrollView.startHintAnimation();
            contentScrollView.startHintAnimation();
        }

        /**
         * Header height is the y of a TOP fixed-horizontal hotspot, and footer height is
         * content.height minus the y of a BOTTOM one. If several match, the last one in the list
         * wins; if none match, the height is 0. For example, height 3000 with TOP y=200 and BOTTOM
         * y=2800 gives header 0–200, body 200–2800 and footer 2800–3000.
         */
        public void setContent(Content content, List<HotSpot> hotSpots, int scrollY) {
            footerHeight = 0;
            headerHeight = 0;
            for (HotSpot hotSpot : hotSpots) {
                if (hotSpot.type == HotSpot.TYPE_FIXED_HORIZONTAL) {
                    if (hotSpot.location == HotSpot.LOCATION_POSITION_BOTTOM) {
                        footerHeight = content.height - hotSpot.y;
                    }
                    if (hotSpot.location == HotSpot.LOCATION_POSITION_TOP) {
                        headerHeight = hotSpot.y;
                    }
                }
            }

            this.content = content;

            // -1 means the header and footer have no pending scroll.
            headerScrollView.setContent(content, hotSpots, 0, headerHeight, -1);
            contentScrollView.setContent(content, hotSpots, headerHeight, content.height - footerHeight, scrollY);
            footerScrollView.setContent(content, hotSpots, content.height - footerHeight, content.height, -1);

            requestLayout();
        }

        /**
         * contentToView gives pixels from the top of the content. The body's scroll 0 sits at
         * headerHeight, which is the header view's pixel height, so subtracting that height gives
         * a body scroll offset. For example, with scale 0.5 and header 200, which is 100 px,
         * y=1000 gives 500 px and a scroll of 400.
         */
        public void scrollToHotspot(int y, boolean offsetByHeader, boolean animate) {
            float yOff = contentScrollView.hotspotView.contentToView(y);
            if (offsetByHeader) {
                contentScrollView.scrollToY((int) yOff - headerScrollView.getHeight(), animate);
            } else {
                contentScrollView.scrollToY((int) yOff, animate);
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public float getContentScrollYPercent() {
            if (content == null) return 0;
            int scrollY = contentScrollView.getScrollY();
            // viewToContent gives content units past the body's top, not counting the header, and
            // this is divided by the full content height. For example, scale 0.5, scroll 400 px,
            // content height 3000 gives 800/3000, about 0.27.
            return contentScrollView.hotspotView.viewToContent(scrollY) / (float) content.height;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Children are placed only after content is set. The scale comes from the width, so
            // header and footer pixel heights follow the content's aspect ratio, and the body
            // fills the space between them.
            if (content != null) {
                int w = right - left;
                int h = bottom - top;

                float contentScale = w / (float) content.width;

                headerScrollView.layout(0, 0, w, (int) (headerHeight * contentScale));
                footerScrollView.layout(0, h - (int) (footerHeight * contentScale), w, h);
                contentScrollView.layout(0, headerScrollView.getBottom(), w, footerScrollView.getTop());
            }
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            headerScrollView.setBitmap(bitmap);
            contentScrollView.setBitmap(bitmap);
            footerScrollView.setBitmap(bitmap);
        }

        public void setDownHotspot(HotSpot hotspot) {
            headerScrollView.setDownHotspot(hotspot);
            contentScrollView.setDownHotspot(hotspot);
            footerScrollView.setDownHotspot(hotspot);
        }

        public void setOnGestureListener(HotspotGestureDetector.OnHotspotGestureListener listener) {
            headerScrollView.setOnGestureListener(listener);
            footerScrollView.setOnGestureListener(listener);
            contentScrollView.setOnGestureListener(listener);
        }

        public void setShowHotspotHints(boolean showHotspotHints) {
            headerScrollView.setShowHotspotHints(showHotspotHints);
            footerScrollView.setShowHotspotHints(showHotspotHints);
            contentScrollView.setShowHotspotHints(showHotspotHints);
        }
    }

    /**
     * A ScrollView holding exactly one HotspotView. It keeps a requested scroll until layout has
     * given the child its height.
     */
    private static class HotspotScrollView extends ScrollView {

        private ObjectAnimator scrollAnimator;
        private HotspotView hotspotView;

        public HotspotScrollView(Context context) {
            super(context);
            hotspotView = new HotspotView(context);
            addView(hotspotView);
        }

        public void animateScrollTo(int y) {
            // A running animation is cancelled first so that two animators never drive scrollY at
            // once.
            if (scrollAnimator != null) {
                scrollAnimator.cancel();
            }
            // Animates the "scrollY" property through View.setScrollY over 750 ms.
            scrollAnimator = ObjectAnimator.ofInt(this, "scrollY", y);
            scrollAnimator.setDuration(750);
            scrollAnimator.start();
        }

        public void startHintAnimation() {
            hotspotView.startHintAnimation();
        }

        public void setBitmap(Bitmap bitmap) {
            hotspotView.setBitmap(bitmap);
        }

        /**
         * -1 means no scroll is pending.
         */
        private int pendingScrollY = -1;

        public void scrollToY(int y, boolean animate) {
            // The top limit is the child's measured height minus this view's height, and never
            // below 0. For example, with a child of 2400 and a view of 1600, a request for 1000
            // becomes 800.
            int contentEnd = (getChildCount() > 0) ? getChildAt(0).getMeasuredHeight() : 0;
            int maxScrollY = Math.max(0, contentEnd - getHeight());
            if (y > maxScrollY) {
                y = maxScrollY;
            } else if (contentEnd < 0) {
                y = 0;
            }

            if (animate) {
                animateScrollTo(y);
            } else {
                scrollTo(getScrollX(), y);
            }
        }

        /**
         * top and bottom are content-space limits of this slice. The scroll is only stored,
         * because pixel sizes are not known until layout.
         */
        public void setContent(Content content, List<HotSpot> hotSpots, float top, float bottom, int scrollY) {
            pendingScrollY = scrollY;
            hotspotView.setContent(content, hotSpots, top, bottom);
            requestLayout();
        }

        public void setDownHotspot(HotSpot hotspot) {
            hotspotView.setDownHotspot(hotspot);
        }

        public void setOnGestureListener(HotspotGestureDetector.OnHotspotGestureListener listener) {
            hotspotView.setOnGestureListener(listener);
        }

        public void setShowHotspotHints(boolean showHotspotHints) {
            hotspotView.setShowHotspotHints(showHotspotHints);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // After super.onLayout the child's measured height is current, so the clamp in
            // scrollToY is correct. The value is reset so that later layouts do not jump back to
            // it.
            if (pendingScrollY != -1) {
                scrollToY((int) hotspotView.contentToView(pendingScrollY), false);
                pendingScrollY = -1;
            }
        }
    }

    /**
     * Draws the content slice from visibleTop to visibleBottom, scaled to the view width, along
     * with embedded hotspots, hint pulses and the pressed highlight. It uses three coordinate
     * spaces: content units, view pixels (content times contentScale) and bitmap pixels (view
     * divided by bitmapScale).
     */
    public static class HotspotView extends View {

        private int linkedFillColour;
        private int linkedBorderColour;
        private float strokeWidth;

        private Content content;
        private Bitmap bitmap;

        /**
         * Both scales are view width divided by a source width. They stay 0 until updateScale runs
         * with a real width, or, for bitmapScale, with a bitmap set.
         */
        private float contentScale;
        /**
         * These are content units, not pixels.
         */
        private float visibleTop;
        private float visibleBottom;
        private float bitmapScale;

        private HotspotGestureDetector gestureListener;

        private Paint paint = new Paint();

        private List<HotSpot> hotspots = new ArrayList<>();
        /**
         * Parsed sources are cached by hotspot uuid so that externalUrl is not parsed again on
         * each draw.
         */
        private Map<String, VideoSource> embedCache = new HashMap<String, VideoSource>();
        /**
         * Decoded icons are kept by drawable id and shared by all hotspots in this view.
         */
        private Map<Integer, Bitmap> embedBitmapCache = new HashMap<Integer, Bitmap>();

        private boolean hotspotHintsEnabled = true;

        /**
         * Null until the first hint. After that it points to the reused pulseAnimation.
         */
        private Animation activeAnimation;
        private Animation pulseAnimation;
        private Transformation transformation = new Transformation();
        private HotSpot downHotspot;

        public HotspotView(Context context) {
            super(context);
            Resources res = context.getResources();
            gestureListener = new HotspotGestureDetector(context, this);
            linkedFillColour = ContextCompat.getColor(context, R.color.hotspot_bg_linked_normal);
            linkedBorderColour = ContextCompat.getColor(context, R.color.hotspot_border_linked_normal);
            strokeWidth = res.getDimension(R.dimen.hotspot_editor_stroke_width);
            // Fades from 0 to 0.7 in 300 ms and then back, about 600 ms in total. onDraw reads its
            // alpha by hand instead of applying it to the view.
            pulseAnimation = new AlphaAnimation(0, 0.7f);
            pulseAnimation.setDuration(300);
            pulseAnimation.setRepeatCount(1);
            pulseAnimation.setRepeatMode(Animation.REVERSE);
        }

        /**
         * Draws a fill and then a border at the given alpha. The canvas is shifted up by the slice
         * top in pixels so that content coordinates land inside this slice, and the shift is
         * undone at the end, since contentToView(visibleTop) equals visibleTop*contentScale.
         */
        private void drawLinkedHotspot(Canvas canvas, HotSpot hotspot, boolean hint, int alpha) {
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float x = contentToView(hotspot.x);
            float x2 = contentToView(hotspot.x2);
            float y = contentToView(hotspot.y);
            float y2 = contentToView(hotspot.y2);
            canvas.translate(0, -contentToView(visibleTop));
            paint.setColor(linkedFillColour);
            // setColor also sets alpha from the colour, so setAlpha has to come after it every
            // time.
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(x, y, x2, y2, paint);
            paint.setColor(linkedBorderColour);
            paint.setAlpha(alpha);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(x, y, x2, y2, paint);
            canvas.translate(0, visibleTop * contentScale);
            // The paint is shared, so the alpha is put back to opaque for later drawing.
            paint.setAlpha(255);
        }

        /**
         * Drawn for every embedded hotspot whether or not hints are enabled: a filled, outlined
         * box with the source icon centred in it.
         */
        private void drawEmbeddedHotspot(Canvas canvas, HotSpot hotspot) {
            float left = contentToView(hotspot.x);
            float right = contentToView(hotspot.x2);
            float top = contentToView(hotspot.y);
            float bottom = contentToView(hotspot.y2);

            float centreX = left + ((right - left) / 2.0f);
            float centreY = top + ((bottom - top) / 2.0f);

            canvas.translate(0, -contentToView(visibleTop));
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffafc0cc);

            canvas.drawRect(left, top, right, bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xffc2cfd9);

            canvas.drawRect(left, top, right, bottom, paint);

            Bitmap bmp = getEmbedBitmap(getEmbed(hotspot));
            if (bmp != null) {
                // save and restore keep the clip limited to the icon draw.
                canvas.save();
                canvas.clipRect(left, top, right, bottom);
                canvas.drawBitmap(bmp, centreX - bmp.getWidth() / 2,
                        centreY - bmp.getHeight() / 2, paint);
                canvas.restore();
            }

            canvas.translate(0, contentToView(visibleTop));
        }

        private Bitmap getEmbedBitmap(VideoSource source) {
            // Unknown or null sources use the default icon. Each drawable is decoded only once per
            // view.
            int resource = R.drawable.ic_embedded_default;
            if (source != null) {
                switch (source) {
                    case SOUNDCLOUD:
                        resource = R.drawable.ic_embedded_soundcloud;
                        break;
                    case SPOTIFY:
                        resource = R.drawable.ic_embedded_spotify;
                        break;
                    case YOUTUBE:
                        resource = R.drawable.ic_embedded_youtube;
                        break;
                    case VIMEO:
                        resource = R.drawable.ic_embedded_vimeo;
                        break;
                }
            }

            Bitmap result = embedBitmapCache.get(resource);
            if (result == null) {
                result = BitmapFactory.decodeResource(getResources(), resource);
                embedBitmapCache.put(resource, result);
            }
            return result;
        }

        private VideoSource getEmbed(HotSpot hotspot) {
            if (hotspot.type == HotSpot.TYPE_EMBEDDED) {
                VideoSource embed = embedCache.get(hotspot.uuid);
                if (embed == null) {
                    embed = VideoSource.parse(hotspot.externalUrl);
                    embedCache.put(hotspot.uuid, embed);
                }
                return embed;
            }
            return null;
        }

        private void startHintAnimation() {
            // Does nothing when hints are off. invalidate starts onDraw, which keeps invalidating
            // until the pulse ends.
            if (hotspotHintsEnabled) {
                activeAnimation = pulseAnimation;
                activeAnimation.startNow();
                invalidate();
            }
        }

        private boolean containsPoint(HotSpot hotSpot, float x, float y) {
            // Uses content units and strict comparisons, so a point exactly on an edge is outside.
            return (x > hotSpot.x) && (x < hotSpot.x2) && (y > hotSpot.y) && (y < hotSpot.y2);
        }

        private boolean isVisibleInRange(HotSpot hotSpot, float y, float y2) {
            // Overlap test that counts a hotspot touching either end of the range as visible.
            return !(hotSpot.y2 < y) && !(hotSpot.y > y2);
        }

        private void updateScale() {
            if (content != null) {
                contentScale = getWidth() / (float) content.width;
            }
            if (bitmap != null) {
                bitmapScale = getWidth() / (float) bitmap.getWidth();
            }
        }

        private boolean isInteractive(HotSpot hotSpot) {
            // Header and footer hotspots are never highlighted.
            return hotSpot != null && !hotSpot.isHeaderOrFooter();
        }

        protected HotSpot findHotspotAt(float x, float y) {
            // Scaling is uniform, so the same conversion works for x. Touch y is measured from the
            // slice top, so visibleTop is added. The first matching hotspot in the list wins.
            float contentX = viewToContent(x);
            float contentY = viewToContent(y) + visibleTop;
            for (HotSpot hotSpot : hotspots) {
                if (containsPoint(hotSpot, contentX, contentY)) {
                    return hotSpot;
                }
            }
            return null;
        }

        public float contentToBitmap(float contentY) {
            // Example: content width 1000, view width 500 and bitmap width 2000 give contentScale
            // 0.5 and bitmapScale 0.25. Content y 300 becomes 150 px and then 600 bitmap px.
            return viewToBitmap(contentToView(contentY));
        }

        public float contentToView(float contentY) {
            return contentY * contentScale;
        }

        public float viewToBitmap(float viewY) {
            return viewY / bitmapScale;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (bitmap != null) {
                float top = contentToBitmap(visibleTop);
                float bottom = contentToBitmap(visibleBottom);

                // The source is the bitmap band for this slice, and it is stretched over the whole
                // view with filtering.
                Rect src = new Rect(0, (int) top, bitmap.getWidth(), (int) bottom);
                RectF dst = new RectF(0, 0, getWidth(), getHeight());

                paint.setFilterBitmap(true);
                canvas.drawBitmap(bitmap, src, dst, paint);
            }

            for (HotSpot hotSpot : hotspots) {
                if (hotSpot.type == HotSpot.TYPE_EMBEDDED) {
                    drawEmbeddedHotspot(canvas, hotSpot);
                }
            }

            if (activeAnimation != null && hotspotHintsEnabled) {
                long now = AnimationUtils.currentAnimationTimeMillis();

                activeAnimation.getTransformation(now, transformation);
                // Alpha is taken from the pulse at the current time, and hotspots are skipped
                // while it is 0.
                if (transformation.getAlpha() != 0) {
                    for (HotSpot hotSpot : hotspots) {
                        if (isInteractive(hotSpot) && isVisibleInRange(hotSpot, visibleTop, visibleBottom)) {
                            drawLinkedHotspot(canvas, hotSpot, true, (int) (transformation.getAlpha() * 255.0f));
                        }
                    }
                }
            }

            if (downHotspot != null && hotspotHintsEnabled) {
                if (isInteractive(downHotspot)) {
                    // The pressed hotspot is drawn at a fixed alpha of 200, on top of any pulse.
                    drawLinkedHotspot(canvas, downHotspot, false, 200);
                }
            }

            // Asks for another frame on every draw while the pulse is still running.
            if (activeAnimation != null && !activeAnimation.hasEnded()) {
                invalidate();
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            // The scales depend on the width, which is only final after layout.
            updateScale();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (content != null) {
                int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
                float contentScale = contentWidth / (float) (content.width);
                // The height is forced to the slice height at the measured width. For example, a
                // slice of 200–2800 (2600 units) at width 540 with content width 1080 gives a
                // scale of 0.5 and a height of 1300 px. Without content, the normal measuring is
                // used.
                int viewHeight = (int) ((visibleBottom - visibleTop) * contentScale);
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // All touch handling goes to the detector, and the view is redrawn when it consumed
            // the event so the pressed state shows.
            boolean result = gestureListener.onTouchEvent(event);
            if (result) {
                invalidate();
            }
            return result;
        }

        public float viewToContent(float viewY) {
            // The inverse of contentToView.
            return viewY / contentScale;
        }

        public void setContent(Content content, List<HotSpot> hotSpots, float top, float bottom) {
            this.content = content;
            // The caller's list is kept by reference, so all three views share the same hotspot
            // list.
            this.hotspots = hotSpots;
            this.visibleTop = top;
            this.visibleBottom = bottom;
            updateScale();
            invalidate();
            requestLayout();
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            // A null bitmap leaves the previous bitmapScale unchanged.
            updateScale();
            invalidate();
        }

        public void setDownHotspot(HotSpot hotspot) {
            downHotspot = hotspot;
            invalidate();
        }

        private void setOnGestureListener(HotspotGestureDetector.OnHotspotGestureListener listener) {
            gestureListener.setListener(listener);
        }

        public void setShowHotspotHints(boolean showHotspotHints) {
            hotspotHintsEnabled = showHotspotHints;
        }
    }

    /**
     * Opens the whole content when a click reaches this view itself.
     */
    private class HotspotClickListener implements OnClickListener {

        @Override
        public void onClick(View view) {
            if (hotspotClickListener != null) {
                hotspotClickListener.onContentNavigate(content);
            }
        }

    }

    @Override
    public void onHotspotClicked(HotspotView view, HotSpot hotSpot, int gesture) {
        // Reports the hotspot click and then cancels any hint toast that is still showing.
        if (hotspotClickListener != null) {
            hotspotClickListener.onHotspotClick(content, hotSpot);
        }
        if (hintToast != null) {
            hintToast.cancel();
        }
    }
}
