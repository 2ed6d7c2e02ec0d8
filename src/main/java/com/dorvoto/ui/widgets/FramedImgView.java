/*
 * Draws a device frame around a loaded image inside a custom view. Static tables map a device,
 * colour name and orientation to a frame drawable, and map each drawable to its screen area in
 * percent. findScreenRegion turns that percentage, or a scan for opaque pixels, into pixel bounds
 * and caches them. loadFrame starts a FrameRequest, which waits until the view has a size, loads
 * the frame drawable, builds a FrameLayout2 from the frame's size and screen region, and then
 * loads the image at the screen width. onDraw paints the background, the screen fill, the image
 * clipped to the screen, the frame and an optional centred icon, while attach and detach restart
 * or cancel the request.
 */
package com.dorvoto.ui.widgets;

import android.support.v4.util.LruCache;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import app.canvas.DeviceFrame;
import app.canvas.common.FrameColors;
import app.canvas.HtmlUtils;
import app.canvas.Orientation;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.api.images.ImageService.ImgContainer;
import com.dorvoto.api.images.ImageService.ImgListener;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The static tables, cache and scratch buffers are shared by every instance of the view, while
 * padding, paint and the current request belong to each view.
 */
public class FramedImgView extends View {

    // The left, top, right, and bottom sides of the image that the user can see.
    // Represented as a percentage of the total image width and height.
    private static Map<Integer, RectF> screenRects = new HashMap<Integer, RectF>();
    /**
     * Keys with a null colour hold the default frame for a device, which FrameRequest falls back
     * to when the requested colour has no entry.
     */
    private static Map<FrameKey, Integer> frameResourceIds = new HashMap<FrameKey, Integer>();
    /**
     * Keyed by drawable id alone, so a region computed for one bitmap size is returned for that id
     * even if a later bitmap of the same drawable has another size.
     */
    private static LruCache<Integer, ScreenRegion> regionCache;
    /**
     * Scratch buffer for the middle row of a frame bitmap; it starts at 300 entries and is
     * replaced by a larger array when a bitmap is wider.
     */
    private static int[] rowPixels;
    /**
     * Scratch buffer for the middle column, grown like rowPixels when a bitmap is taller than its
     * length.
     */
    private static int[] columnPixels;
    /**
     * Set at the end of the static block; while false, findScreenRegion would skip the percentage
     * table and always scan pixels.
     */
    private static boolean hasScreenRects;
    private Paint paint;
    /**
     * Read in pixels; each padding is subtracted twice, once per side, from the view size before
     * the frame is fitted.
     */
    private int verticalPadding;
    private int horizontalPadding;
    /**
     * Radius of the rounded background rectangle; the default of 0 gives square corners.
     */
    private float cornerRadius;
    /**
     * Reused for every bitmap and rectangle drawn in onDraw so drawing allocates no new RectF.
     */
    private RectF drawRect = new RectF();
    /**
     * Height of the view as a percentage of its width, used by onMeasure when the height is not
     * exact.
     */
    private int widthPercent;
    /**
     * The load in progress or finished for this view; loadFrame replaces it, detaching cancels it
     * and attaching starts it again.
     */
    private FrameRequest frameRequest;
    /**
     * Drawn centred over the screen area when set; null means no icon.
     */
    private Bitmap screenOverlayIcon;

    static {
        // Each device gets a null-colour entry as its default, here the same drawables as the
        // black entry below it.
        registerFrame(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5black_land, R.drawable.frame_galaxys5black_port, null);
        registerFrame(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5black_land, R.drawable.frame_galaxys5black_port, "black");
        registerFrame(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5gold_land, R.drawable.frame_galaxys5gold_port, "gold");
        registerFrame(DeviceFrame.GALAXY_5, R.drawable.frame_galaxys5white_land, R.drawable.frame_galaxys5white_port, "white");

        registerFrame(DeviceFrame.HTC_ONE, R.drawable.frame_htcdark_land, R.drawable.frame_htcdark_port, null);

        registerFrame(DeviceFrame.IPAD, R.drawable.frame_ipadairblack_land, R.drawable.frame_ipadairblack_port, null);
        registerFrame(DeviceFrame.IPAD, R.drawable.frame_ipadairblack_land, R.drawable.frame_ipadairblack_port, "black");
        registerFrame(DeviceFrame.IPAD, R.drawable.frame_ipadairwhite_land, R.drawable.frame_ipadairwhite_port, "white");

        registerFrame(DeviceFrame.IPHONE4S, R.drawable.frame_iphone4sblack_land, R.drawable.frame_iphone4sblack_port, null);
        registerFrame(DeviceFrame.IPHONE4S, R.drawable.frame_iphone4sblack_land, R.drawable.frame_iphone4sblack_port, "black");
        registerFrame(DeviceFrame.IPHONE4S, R.drawable.frame_iphone4swhite_land, R.drawable.frame_iphone4swhite_port, "white");

        registerFrame(DeviceFrame.IPHONE5, R.drawable.frame_iphone5sblack_land, R.drawable.frame_iphone5sblack_port, null);
        registerFrame(DeviceFrame.IPHONE5, R.drawable.frame_iphone5swhite_land, R.drawable.frame_iphone5swhite_port, "white");
        registerFrame(DeviceFrame.IPHONE5, R.drawable.frame_iphone5sblack_land, R.drawable.frame_iphone5sblack_port, "black");
        registerFrame(DeviceFrame.IPHONE5, R.drawable.frame_iphone5sgold_land, R.drawable.frame_iphone5sgold_port, "gold");
        registerFrame(DeviceFrame.IPHONE5, R.drawable.frame_iphone5cyellow_land, R.drawable.frame_iphone5cyellow_port, "yellow");

        registerFrame(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cblue_land, R.drawable.frame_iphone5cblue_port, null);
        registerFrame(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cblue_land, R.drawable.frame_iphone5cblue_port, "blue");
        registerFrame(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cgreen_land, R.drawable.frame_iphone5cgreen_port, "green");
        registerFrame(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cred_land, R.drawable.frame_iphone5cred_port, "red");
        registerFrame(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cwhite_land, R.drawable.frame_iphone5cwhite_port, "white");
        registerFrame(DeviceFrame.IPHONE5C, R.drawable.frame_iphone5cyellow_land, R.drawable.frame_iphone5cyellow_port, "yellow");

        registerFrame(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plusgold_land, R.drawable.frame_iphone6plusgold_port, null);
        registerFrame(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plusgold_land, R.drawable.frame_iphone6plusgold_port, "gold");
        registerFrame(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plusgrey_land, R.drawable.frame_iphone6plusgrey_port, "grey");
        registerFrame(DeviceFrame.IPHONE_6_PLUS, R.drawable.frame_iphone6plussilver_land, R.drawable.frame_iphone6plussilver_port, "silver");

        registerFrame(DeviceFrame.IPHONE6, R.drawable.frame_iphone6black_land, R.drawable.frame_iphone6black_port,  null);
        registerFrame(DeviceFrame.IPHONE6, R.drawable.frame_iphone6black_land, R.drawable.frame_iphone6black_port,  "black");
        registerFrame(DeviceFrame.IPHONE6, R.drawable.frame_iphone6gold_land, R.drawable.frame_iphone6gold_port,  "gold");
        registerFrame(DeviceFrame.IPHONE6, R.drawable.frame_iphone6white_land, R.drawable.frame_iphone6white_port,  "white");

        registerFrame(DeviceFrame.NEXUS5, R.drawable.frame_nexus5_land, R.drawable.frame_nexus5_port, null);

        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiablack_land, R.drawable.frame_nokialumiablack_port,  null);
        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiablack_land, R.drawable.frame_nokialumiablack_port,  "black");
        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiablue_land, R.drawable.frame_nokialumiablue_port, "blue");
        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiagrey_land, R.drawable.frame_nokialumiagrey_port, "grey");
        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiared_land, R.drawable.frame_nokialumiared_port, "red");
        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiawhite_land, R.drawable.frame_nokialumiawhite_port, "white");
        registerFrame(DeviceFrame.LUMNIA_920, R.drawable.frame_nokialumiayellow_land, R.drawable.frame_nokialumiayellow_port, "yellow");

        // Watches use the portrait frame in both orientations
        registerFrame(DeviceFrame.WATCH42, R.drawable.frame_watch_port, R.drawable.frame_watch_port,
                null);
        // Both watch sizes share one drawable, so they also share one screenRects entry and one
        // cached region.
        registerFrame(DeviceFrame.WATCH38, R.drawable.frame_watch_port, R.drawable.frame_watch_port,
                null);

        // Each RectF holds left, top, right and bottom in percent of the frame bitmap. A bottom of
        // 100 puts the screen's lower edge on the bitmap's last row, which makes extendsBelow
        // false and keeps the frame at the bottom of the view.
        screenRects.put(R.drawable.frame_galaxys5black_land, new RectF(9.51f, 6.01f, 90.28f, 100f));
        screenRects.put(R.drawable.frame_galaxys5black_port, new RectF(5.36f, 17.75f, 93.93f, 100f));
        screenRects.put(R.drawable.frame_galaxys5gold_land, new RectF(9.31f, 6.03f, 90.28f, 100f));
        screenRects.put(R.drawable.frame_galaxys5gold_port, new RectF(5.38f, 17.75f, 94.27f, 100f));
        screenRects.put(R.drawable.frame_galaxys5white_land, new RectF(9.51f, 6.01f, 90.28f, 100f));
        screenRects.put(R.drawable.frame_galaxys5white_port, new RectF(5.38f, 17.75f, 94.27f, 100f));

        screenRects.put(R.drawable.frame_htcdark_land, new RectF(14.05f, 7.14f, 90.02f, 100f));
        screenRects.put(R.drawable.frame_htcdark_port, new RectF(6.55f, 19.52f, 92.76f, 100f));

        screenRects.put(R.drawable.frame_ipadairblack_land, new RectF(8.74f, 7.38f, 91.04f, 100f));
        screenRects.put(R.drawable.frame_ipadairblack_port, new RectF(5.97f, 16.38f, 93.51f, 100f));
        screenRects.put(R.drawable.frame_ipadairwhite_land, new RectF(8.74f, 7.38f, 91.04f, 100f));
        screenRects.put(R.drawable.frame_ipadairwhite_port, new RectF(5.97f, 16.38f, 93.51f, 100f));

        screenRects.put(R.drawable.frame_iphone4sblack_land, new RectF(17.26f, 8.96f, 82.53f, 100f));
        screenRects.put(R.drawable.frame_iphone4sblack_port, new RectF(7.88f, 33.56f, 92.81f, 100f));
        screenRects.put(R.drawable.frame_iphone4swhite_land, new RectF(17.4f, 8.96f, 82.39f, 100f));
        screenRects.put(R.drawable.frame_iphone4swhite_port, new RectF(7.88f, 33.56f, 92.81f, 100f));

        screenRects.put(R.drawable.frame_iphone5cblue_land, new RectF(14.23f, 9.41f, 85.36f, 100f));
        screenRects.put(R.drawable.frame_iphone5cblue_port, new RectF(8.05f, 30.74f, 92.28f, 100f));

        screenRects.put(R.drawable.frame_iphone5cgreen_land, new RectF(14.23f, 9.41f, 85.36f, 100f));
        screenRects.put(R.drawable.frame_iphone5cgreen_port, new RectF(8.05f, 30.74f, 92.28f, 100f));

        screenRects.put(R.drawable.frame_iphone5cred_land, new RectF(14.23f, 9.41f, 85.36f, 100f));
        screenRects.put(R.drawable.frame_iphone5cred_port, new RectF(8.05f, 30.74f, 92.28f, 100f));

        screenRects.put(R.drawable.frame_iphone5cwhite_land, new RectF(14.23f, 9.41f, 85.36f, 100f));
        screenRects.put(R.drawable.frame_iphone5cwhite_port, new RectF(8.05f, 30.74f, 92.28f, 100f));

        screenRects.put(R.drawable.frame_iphone5cyellow_land, new RectF(14.23f, 9.41f, 85.36f, 100f));
        screenRects.put(R.drawable.frame_iphone5cyellow_port, new RectF(8.05f, 30.74f, 92.28f, 100f));

        screenRects.put(R.drawable.frame_iphone5sblack_land, new RectF(14.05f, 8.78f, 85.12f, 100f));
        screenRects.put(R.drawable.frame_iphone5sblack_port, new RectF(8.14f, 30.85f, 92.54f, 100f));

        screenRects.put(R.drawable.frame_iphone5sgold_land, new RectF(14.05f, 8.78f, 85.33f, 100f));
        screenRects.put(R.drawable.frame_iphone5sgold_port, new RectF(8.14f, 30.61f, 92.54f, 100f));

        screenRects.put(R.drawable.frame_iphone5swhite_land, new RectF(14.05f, 8.78f, 85.33f, 100f));
        screenRects.put(R.drawable.frame_iphone5swhite_port, new RectF(8.14f, 30.61f, 92.54f, 100f));

        screenRects.put(R.drawable.frame_iphone6black_land, new RectF(11.75f, 6.42f, 87.85f, 100f));
        screenRects.put(R.drawable.frame_iphone6black_port, new RectF(5.99f , 23.63f, 93.66f, 100f));

        screenRects.put(R.drawable.frame_iphone6gold_land, new RectF(11.75f, 6.88f, 87.85f, 100f));
        screenRects.put(R.drawable.frame_iphone6gold_port, new RectF(5.99f, 23.63f, 93.66f, 100f));

        screenRects.put(R.drawable.frame_iphone6plusgold_land, new RectF(11.38f, 6.33f, 88.62f, 100f));
        screenRects.put(R.drawable.frame_iphone6plusgold_port, new RectF(5.99f, 21.92f, 94.01f, 100f));

        screenRects.put(R.drawable.frame_iphone6plusgrey_land, new RectF(11.38f, 6.33f, 88.62f, 100f));
        screenRects.put(R.drawable.frame_iphone6plusgrey_port, new RectF(5.99f, 21.92f, 94.01f, 100f));

        screenRects.put(R.drawable.frame_iphone6plussilver_land, new RectF(11.38f, 6.33f, 88.62f, 100f));
        screenRects.put(R.drawable.frame_iphone6plussilver_port, new RectF(5.99f, 21.92f, 94.01f, 100f));

        screenRects.put(R.drawable.frame_iphone6white_land, new RectF(11.75f, 6.88f, 87.85f, 100f));
        screenRects.put(R.drawable.frame_iphone6white_port, new RectF(5.99f, 23.63f, 93.66f, 100f));

        screenRects.put(R.drawable.frame_nexus5_land, new RectF(10.1f, 4.29f,  91.55f, 100f));
        screenRects.put(R.drawable.frame_nexus5_port, new RectF(4f, 15.41f, 94.91f, 100f));

        screenRects.put(R.drawable.frame_nokialumiablack_land, new RectF(16.77f, 9.36f, 90.48f, 100f));
        screenRects.put(R.drawable.frame_nokialumiablack_port, new RectF(8.25f, 17.79f, 90.43f, 100f));

        screenRects.put(R.drawable.frame_nokialumiablue_land, new RectF(16.77f, 9.36f, 90.48f, 100f));
        screenRects.put(R.drawable.frame_nokialumiablue_port, new RectF(8.25f, 17.79f, 90.43f, 100f));

        screenRects.put(R.drawable.frame_nokialumiagrey_land, new RectF(17.45f, 9.36f, 90.55f, 100f));
        screenRects.put(R.drawable.frame_nokialumiagrey_port, new RectF(8.25f, 17.79f, 90.43f, 100f));

        screenRects.put(R.drawable.frame_nokialumiared_land, new RectF(17.11f, 9.36f, 90.52f, 100f));
        screenRects.put(R.drawable.frame_nokialumiared_port, new RectF(8.25f, 17.79f, 90.43f, 100f));

        screenRects.put(R.drawable.frame_nokialumiawhite_land, new RectF(17.45f, 9.36f, 90.55f, 100f));
        screenRects.put(R.drawable.frame_nokialumiawhite_port, new RectF(8.25f, 17.79f, 90.43f, 100f));

        screenRects.put(R.drawable.frame_nokialumiayellow_land, new RectF(17.11f, 9.36f, 90.52f, 100f));
        screenRects.put(R.drawable.frame_nokialumiayellow_port, new RectF(8.25f, 17.79f, 90.43f, 100f));

        // The only entry whose bottom is below 100: for a 400 px tall bitmap the bottom is
        // ceil(345.36) = 346, which is less than 399, so extendsBelow is true and the frame is
        // centred vertically.
        screenRects.put(R.drawable.frame_watch_port, new RectF(14.85f, 14.1f, 79.7f, 86.34f));

        // The cache keeps at most 80 regions, and both scratch buffers start at 300 entries before
        // findScreenRegion grows them.
        regionCache = new LruCache<Integer, ScreenRegion>(80);
        rowPixels = new int[300];
        columnPixels = new int[300];

        hasScreenRects = true;
    }

    /**
     * Used when the view is inflated from layout XML with no default style.
     */
    public FramedImgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FramedImgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.FramedImgView, defStyle, 0);
        // The indices follow the order of attributes in R.styleable.FramedImgView. The defaults are
        // 20 px padding, a height of 75% of the width, and square corners.
        verticalPadding = (int)a.getDimension(R.styleable.FramedImgView_verticalPadding, 20);
        horizontalPadding = (int)a.getDimension(R.styleable.FramedImgView_horizontalPadding, 20);
        widthPercent = a.getInteger(R.styleable.FramedImgView_widthPercent, 75);
        cornerRadius = a.getDimension(R.styleable.FramedImgView_cornerRadius, 0);
        // The TypedArray is recycled only after all four values are read, since it cannot be used
        // afterwards.
        a.recycle();

        paint = new Paint();
        // Frames and images are always drawn scaled into rectangles, and filtering smooths that
        // scaling.
        paint.setFilterBitmap(true);
    }

    /**
     * Stores one key per orientation. A later call with the same device and colour replaces the
     * earlier ids, because HashMap.put overwrites.
     */
    private static void registerFrame(DeviceFrame deviceType, int landscapeResourceId,
            int portraitResourceId, String colorName) {
        frameResourceIds.put(new FrameKey(deviceType, colorName, Orientation.LANDSCAPE),
                landscapeResourceId);
        frameResourceIds.put(new FrameKey(deviceType, colorName, Orientation.PORTRAIT),
                portraitResourceId);
    }

    /**
     * Returns the pixel bounds of the screen inside a frame bitmap. A cached region comes first,
     * then the percentage table, and the pixel scan runs only for drawables missing from both.
     * Every result is cached under the resource id.
     */
    public static ScreenRegion findScreenRegion(Bitmap bitmap, int resourceId) {
        ScreenRegion region = regionCache.get(resourceId);
        if (region != null) {
            return region;
        }

        int top;
        int bottom;
        int left;
        int right;

        int bWidth = bitmap.getWidth();
        int bHeight = bitmap.getHeight();

        if (hasScreenRects){
            RectF knownRect = screenRects.get(resourceId);
            if (knownRect != null){
                // Percentages are scaled by the bitmap size, and left and top round down while
                // right and bottom round up. For the Galaxy black portrait frame at 500 px wide,
                // left is floor(26.8) = 26 and right is ceil(469.65) = 470.
                left = (int)Math.floor((knownRect.left / 100) * bitmap.getWidth());
                right = (int)Math.ceil((knownRect.right / 100) * bitmap.getWidth());
                top = (int)Math.floor((knownRect.top / 100) * bitmap.getHeight());
                bottom = (int)Math.ceil((knownRect.bottom / 100) * bitmap.getHeight());

                // extendsBelow is true only when the screen ends above the bitmap's second-to-last
                // row, meaning frame pixels lie below it.
                region = new ScreenRegion(left, top, right, bottom, bottom < bHeight - 1);
                regionCache.put(resourceId, region);

                return region;
            }
        }


        // Buffers only grow and never shrink, so one large bitmap keeps a large array for the life
        // of the process.
        if (rowPixels.length < bWidth) {
            rowPixels = new int[bWidth];
        }

        if (columnPixels.length < bHeight) {
            columnPixels = new int[bHeight];
        }

        // Copies the single row at half height, then the single column at half width. The column
        // uses a stride of 1 so its pixels land one after another in columnPixels.
        bitmap.getPixels(rowPixels, 0, bWidth, 0, bHeight / 2, bWidth, 1);
        bitmap.getPixels(columnPixels, 0, 1, bWidth / 2, 0, 1, bHeight);

        // Scan outwards from the centre until a fully opaque pixel is reached
        left = bWidth / 2;
        while (left >= 0 && (rowPixels[left--] >> 24 != -1));

        // The left scan above stops after reading a pixel whose alpha is 255, because an
        // arithmetic shift of such a pixel by 24 gives -1. The post-decrement leaves left one
        // index beyond it: an opaque pixel at 30 gives left = 29, and no opaque pixel gives -1.
        // The right scan mirrors this, so an opaque pixel at 470 gives right = 471, and none gives
        // bWidth.
        right = bWidth / 2;
        while (right < bWidth && (rowPixels[right++] >> 24 != -1));

        // The top scan uses the middle column in the same way, ending one index above the first
        // opaque pixel or at -1.
        top = bHeight / 2;
        while (top >= 0 && (columnPixels[top--] >> 24 != -1));

        // The bottom scan ends one index below the first opaque pixel, or at bHeight when the
        // column is transparent to the bottom edge.
        bottom = bHeight / 2;
        while (bottom < bHeight && (columnPixels[bottom++] >> 24 != -1));

        // When the downward scan found opaque pixels before the last rows, the frame continues
        // below the screen and extendsBelow is true.
        region = new ScreenRegion(left, top, right, bottom, bottom < bHeight - 1);
        regionCache.put(resourceId, region);

        return region;
    }

    /**
     * Returns -1 when no drawable is registered for the key, the same sentinel FrameRequest uses
     * for "no frame".
     */
    private int frameResourceId(FrameKey key) {
        Integer i = frameResourceIds.get(key);
        return i == null ? -1 : i;
    }

    /**
     * Scales a shape with the ratio srcWidth/srcHeight as large as it fits in width by height,
     * centres it, and writes it into outRect, which is also returned. bestRatio picks whichever
     * side limits the fit. For a ratio of 1.35 in 400 by 200, 1/200 beats 1.35/400, giving 270 by
     * 200 placed at left (int)(200 - 135) = 65 and top 0. width/2 and height/2 use integer
     * division, and the results are truncated to whole pixels.
     */
    public static final RectF fitRectInto(float srcWidth, float srcHeight, int x, int y,
            int width, int height, RectF outRect) {
        double sourceRatio = (double)srcWidth / srcHeight;
        double bestRatio =
                Math.max(sourceRatio / width, (double)1 / height);

        double newWidth = sourceRatio / bestRatio;
        double newHeight = (double)1 / bestRatio;

        outRect.left = x + (int)((width / 2) - (newWidth / 2));
        outRect.top = y + (int)((height / 2) - (newHeight / 2));
        outRect.right = outRect.left + (int)newWidth;
        outRect.bottom = outRect.top + (int)newHeight;

        return outRect;
    }

    /**
     * desktopUrl becomes the request's image URL and sourceUrl its key, the reverse of the
     * parameter order here.
     */
    public void loadFrame(String sourceUrl, String desktopUrl, DeviceFrame deviceType,
            Orientation orientation, String colorName, int[] rgb) {
        // A live request with identical arguments is kept, so repeated calls, for example from
        // rebinding the same item, cause no reload.
        if (frameRequest != null && !frameRequest.isCancelled() &&
                frameRequest.matches(deviceType, orientation, colorName, desktopUrl, sourceUrl,
                        rgb)) {
            return;
        }

        // Cancelling the old request clears its layout and makes its listeners ignore late
        // results.
        if (frameRequest != null) {
            frameRequest.cancelRequests();
        }

        frameRequest = new FrameRequest(deviceType, orientation, colorName, desktopUrl, sourceUrl,
                rgb);
        // startLoad does nothing until the view has a non-zero size; onLayout calls it again once
        // the size is known.
        frameRequest.startLoad();

        // Redraws at once so the new request's background colour shows before any image arrives.
        invalidate();
    }

    /* (non-Javadoc)
     * @see android.view.View#onAttachedToWindow()
     */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A request cancelled by detaching is reset, which clears both flags, so it can load again
        // from the start.
        if (frameRequest != null && frameRequest.isCancelled()) {
            frameRequest.reset();
            frameRequest.startLoad();
        }
    }

    /* (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling also drops the layout and image, so a reattached view reloads them instead of
        // drawing stale bitmaps.
        if (frameRequest != null && !frameRequest.isCancelled()) {
            frameRequest.cancelRequests();
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no request there is nothing to draw beyond what View itself draws.
        if (frameRequest == null) {
            return;
        }

        int backgroundColor = frameRequest.getBackgroundColor();
        Bitmap overlayBitmap = frameRequest.getOverlayBitmap();
        FrameLayout2 layout = frameRequest.getLayout();

        // Fill colour for the screen area; with a white background it stays white.
        int bgColor = Color.WHITE;
        if (backgroundColor != Color.WHITE){

            int r = Color.red(backgroundColor);
            int g = Color.green(backgroundColor);
            int b = Color.blue(backgroundColor);

            boolean black = false;

            // Only pure black is treated specially, and alpha is ignored in this check.
            if (r == 0 && g == 0 && b == 0) {
                black = true;
            }

            // Dividing each channel by 0.7 brightens it by about 43 percent, capped at 255. For
            // example, rgb(100, 50, 0) becomes (142, 71, 0).
            double h = 0.7;

            // The screen area gets a lighter shade of the background colour
            if (black) {
                bgColor = Color.rgb(3, 3, 3);
            }
            else {
                // Channels of 1 or 2 are raised to 3 so division gives a visible step: 2 / 0.7
                // truncates to 2, while 3 / 0.7 gives 4. Zero channels stay zero.
                if (g > 0 && g < 3) g = 3;
                if (b > 0 && b < 3) b = 3;
                if (r > 0 && r < 3) r = 3;
                r = Math.min(255, (int) ((double) r / h));
                g = Math.min(255, (int) ((double) g / h));
                b = Math.min(255, (int) ((double) b / h));
                bgColor = Color.rgb(r, g, b);
            }
        }

        // A white background is not painted at all; any other colour fills the whole view with
        // rounded corners and keeps its alpha.
        if (backgroundColor != Color.WHITE) {
            paint.setColor(backgroundColor);
            drawRect.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, paint);
        }

        // Before the frame or layout exists, only the background is drawn.
        if (layout != null) {
            paint.setColor(bgColor);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(layout.left, layout.top, layout.right, layout.bottom, paint);

            if (overlayBitmap != null) {
                // The image is scaled to the screen width and its height follows its own aspect
                // ratio. Anything taller than the screen is cut off by the clip below.
                float scale = layout.boundsWidth / ((float)overlayBitmap.getWidth());

                drawRect.set(
                        layout.left,
                        layout.top,
                        layout.right,
                        layout.top + (overlayBitmap.getHeight() * scale));

                // save and restore confine the clip to the image, so the frame drawn next can
                // cover the full view.
                canvas.save();
                canvas.clipRect(layout.left, layout.top, layout.right, layout.bottom);
                canvas.drawBitmap(overlayBitmap, null, drawRect, paint);
                canvas.restore();
            }

            // The frame bitmap is drawn after the screen contents so its edges cover them.
            if (layout.overlayBitmap != null) {
                drawRect.set(
                        layout.offsetX,
                        layout.offsetY,
                        layout.endX,
                        layout.endY);
                canvas.drawBitmap(layout.overlayBitmap, null, drawRect, paint);
            }

            // Centres the icon on the screen area. With left 24, boundsWidth 352 and a 48 px icon,
            // x is 200 - 24 = 176.
            if (screenOverlayIcon != null) {
                int x = ((int) (layout.left + (layout.boundsWidth / 2f))) -
                        (screenOverlayIcon.getWidth() / 2);
                int y = ((int) (layout.top + (layout.boundsHeight / 2f))) -
                        (screenOverlayIcon.getHeight() / 2);
                canvas.drawBitmap(screenOverlayIcon, x, y, paint);
            }
        }
    }

    /**
     * Layout is the first point where getWidth and getHeight are non-zero. The started flag keeps
     * later layouts from loading again.
     */
    @Override protected void onLayout(boolean setFrame, int left, int top, int right, int bottom) {
        super.onLayout(setFrame, left, top, right, bottom);
        if (frameRequest != null && !frameRequest.isCancelled()) {
            frameRequest.startLoad();
        }
    }

    /**
     * When the height is not exact, it becomes widthPercent of the width. A width of 400 at 75
     * gives an exact height of 300.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.getMode(heightMeasureSpec) !=
                MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec((int)((width / 100f) *
                        widthPercent), MeasureSpec.EXACTLY) : heightMeasureSpec);
    }

    /**
     * Decodes the icon synchronously when called; it does not invalidate, so the icon appears on
     * the next draw.
     */
    public void setScreenOverlayIcon(int r) {
        screenOverlayIcon = BitmapFactory.decodeResource(getResources(), r);
    }

    /**
     * Lookup key for frameResourceIds. Devices and orientations compare by identity and colours
     * compare null-safely, so a null colour matches only a null colour.
     */
    private static class FrameKey {
        private DeviceFrame deviceType;
        private String colorName;
        private Orientation orientation;

        public FrameKey(DeviceFrame dt, String c, Orientation o) {
            this.deviceType = dt;
            this.colorName = c;
            this.orientation = o;
        }

        @Override public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }

            FrameKey other = (FrameKey)obj;
            return other.orientation == orientation && other.deviceType == deviceType &&
                    HtmlUtils.equalsNullSafe(other.colorName, colorName);
        }

        @Override public int hashCode() {
            // Equal keys give equal hashes: a null colour adds nothing, and a named colour adds
            // its string hash to the device's hash.
            return (colorName != null ? deviceType.hashCode() + colorName.hashCode()
                    : deviceType.hashCode()) + orientation.hashCode();
        }
    }

    /**
     * Holds the screen area in view coordinates (left to bottom) and, when a frame bitmap is used,
     * the frame's rectangle (offsetX to endY) and its scale.
     */
    public static class FrameLayout2 {

        public float left, top, right, bottom;
        public float boundsWidth, boundsHeight;
        public Bitmap overlayBitmap;
        public float scale;
        public int fittedWidth, fittedHeight;
        public int offsetX, offsetY;
        public int endX, endY;

        private RectF scratchRect = new RectF();

        /**
         * Used when no frame drawable exists. A 1.35:1 box is fitted into the padded area, centred
         * horizontally and pushed to the bottom edge. For a 400 by 300 view with 20 px padding,
         * the inner area is 360 by 260, the box is 351 by 260, and it ends at left 24, top 40,
         * right 376 and bottom 300.
         */
        public FrameLayout2(int width, int height, int horizontalPadding, int verticalPadding) {
            fitRectInto(1.35f, 1.0f, 0, 0,
                    width - (horizontalPadding * 2), height - (verticalPadding * 2), scratchRect);

            scratchRect.offsetTo((width / 2) - (scratchRect.width() / 2),
                    height - scratchRect.height());

            left = (float)Math.floor(scratchRect.left);
            top = (float)Math.floor(scratchRect.top);
            right = (float)Math.ceil(scratchRect.right);
            bottom = (float)Math.ceil(scratchRect.bottom);

            boundsWidth = right - left;
            boundsHeight = bottom - top;
        }

        /**
         * Fits the frame bitmap into the padded area, then maps the bitmap's screen region through
         * the same scale to get the screen's position in the view.
         */
        public FrameLayout2(int width, int height, int horizontalPadding, int verticalPadding,
                Bitmap overlayBitmap, ScreenRegion region) {
            this.overlayBitmap = overlayBitmap;

            int width2 = overlayBitmap.getWidth();
            int height2 = overlayBitmap.getHeight();

            fitRectInto(width2, height2, 0, 0, width - (horizontalPadding * 2),
                    height - (verticalPadding * 2), scratchRect);

            // fittedWidth and fittedHeight are the frame's drawn size in view pixels.
            fittedWidth = (int)scratchRect.width();
            fittedHeight = (int)scratchRect.height();

            offsetX = (width / 2) - (fittedWidth / 2);
            // Frames that extend below the screen are centred vertically, others sit at the bottom
            int frameBottom = height;
            int frameHeight = fittedHeight;
            // With extendsBelow, halving both values gives offsetY = height/2 - fittedHeight/2,
            // which centres the frame. Otherwise offsetY = height - fittedHeight, so the frame
            // touches the bottom.
            if (region.extendsBelow) {
                frameBottom /= 2;
                frameHeight /= 2;
            }
            offsetY = frameBottom - frameHeight;
            endX = offsetX + fittedWidth;
            endY = offsetY + fittedHeight;

            // View pixels per frame-bitmap pixel, used to place the screen region; only the width
            // is used because fitRectInto keeps the aspect ratio.
            scale = ((float)fittedWidth) / width2;

            // Screen edges round outward, down for left and top and up for right and bottom, so
            // the fill reaches under the frame's edge.
            left = (float)Math.floor(offsetX + (region.left * scale));
            top = (float)Math.floor(offsetY + (region.top * scale));
            right = (float)Math.ceil(offsetX + (region.right * scale));
            bottom = (float)Math.ceil(offsetY + (region.bottom * scale));

            boundsWidth = right - left;
            boundsHeight = bottom - top;
        }
    }

    /**
     * Screen bounds in frame-bitmap pixels. extendsBelow marks frames that continue below the
     * screen, which FrameLayout2 centres vertically instead of bottom-aligning.
     */
    public static class ScreenRegion {
        int left, top, right, bottom;
        boolean extendsBelow;

        public ScreenRegion(int left, int top, int right, int bottom, boolean extendsBelow) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
            this.extendsBelow = extendsBelow;
        }
    }

    /**
     * Holds one load for the enclosing view. The frame drawable comes first when one is
     * registered, then the image, then optionally colours taken from that image. Every listener
     * checks cancelled before storing anything, then invalidates the view.
     */
    private class FrameRequest implements FrameColors.Callback {

        private DeviceFrame deviceType;
        private Orientation orientation;
        private String colorName, imageUrl, imageKey;
        /**
         * Stays -1 when neither the requested colour nor the device's default is registered, which
         * selects the frameless layout.
         */
        private int resourceId = -1;
        /**
         * cancelled blocks all further storing and loading until reset; started keeps startLoad
         * from running twice.
         */
        private boolean cancelled, started;
        private FrameColors.Swatch background;
        private int[] colors;
        private ImgContainer resourceContainer, imageContainer;

        private FrameLayout2 layout;
        private Bitmap overlayBitmap;

        public FrameRequest(
                DeviceFrame dt, Orientation o, String c, String url, String key, int[] rgb) {
            this.deviceType = dt;
            this.colors = rgb;
            this.orientation = o;
            this.colorName = c;
            this.imageKey = key;

            // With no colours and no image URL, the background comes straight from FrameColors for
            // the key, because no image will be loaded to derive it from.
            if (rgb == null && url == null) {
                FrameColors.Swatch swatch = FrameColors.get(key);
                background = swatch;
            }

            FrameKey frameKey = new FrameKey(dt, c, o);
            resourceId = frameResourceId(frameKey);

            // An unknown colour falls back to the device's null-colour default.
            if (resourceId == -1 && c != null) {
                frameKey = new FrameKey(dt, null, o);
                resourceId = frameResourceId(frameKey);
            }

            imageUrl = url;
        }

        private void loadResourceImage() {
            if (resourceId != -1) {
                // The frame bitmap arrives in FrameImageListener, which then builds the layout and
                // starts the image load.
                resourceContainer = ImageService.loadRes(getContext(), resourceId,
                        new FrameImageListener());
            }
        }

        private void loadFrameImage(FrameLayout2 layout) {
            if (imageUrl != null) {
                // The image is requested with the layout's screen width.
                imageContainer = ImageService.loadImage(getContext(), imageUrl,
                        new BackgroundImageListener(), true, (int)layout.boundsWidth, -1);
            }
        }

        public void cancelRequests() {
            // Repeated calls do nothing, so detaching an already cancelled request is harmless.
            if (!cancelled) {
                cancelled = true;

                if (resourceContainer != null) {
                    resourceContainer.cancelRequest();
                }

                if (imageContainer != null) {
                    imageContainer.cancelRequest();
                }

                // Clearing these makes onDraw show only the background until a new load completes.
                layout = null;
                overlayBitmap = null;
            }
        }

        public int getBackgroundColor() {
            if (colors != null) {
                // The array is read as red, green, blue, alpha at indices 0 to 3, so it needs at
                // least four entries.
                return Color.argb(colors[3], colors[0], colors[1], colors[2]);
            }
            else if (background != null) {
                return background.color();
            }

            // Light grey is used when there are neither explicit colours nor a swatch.
            return Color.rgb(242, 242, 242);
        }

        public FrameLayout2 getLayout() {
            return layout;
        }

        public Bitmap getOverlayBitmap() {
            return overlayBitmap;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean matches(DeviceFrame deviceType, Orientation orientation, String colorName,
                String imageUrl, String imageKey, int[] rgb) {
            // Arrays.equals treats two null arrays as equal, so requests without colours can still
            // match.
            return deviceType == this.deviceType && orientation == this.orientation &&
                    Arrays.equals(this.colors, rgb) && HtmlUtils.equalsNullSafe(imageKey, this.imageKey) &&
                    HtmlUtils.equalsNullSafe(colorName, this.colorName) &&
                    HtmlUtils.equalsNullSafe(this.imageUrl, imageUrl);
        }

        /**
         * Called back by FrameColors.load after colours are taken from the loaded image.
         */
        @Override public void onColorLoaded(
                FrameColors.Swatch swatch, Bitmap bitmap, boolean responseFromCache) {
            if (!isCancelled()) {
                background = swatch;
            }

            invalidate();
        }

        /**
         * cancelRequests runs first so pending loads stop and the layout is cleared before the
         * flags are reopened.
         */
        public void reset() {
            cancelRequests();
            cancelled = false;
            started = false;
        }

        public void startLoad() {
            // Requires a measured view, because the layout and the image size both depend on
            // getWidth and getHeight.
            if (!cancelled && !started && getWidth() != 0 && getHeight() != 0) {
                started = true;

                // With a frame drawable, the layout must wait for its bitmap. Without one, the
                // frameless layout is built here and the image load starts at once.
                if (resourceId != -1) {
                    loadResourceImage();
                }
                else {
                    layout = new FrameLayout2(getWidth(), getHeight(), horizontalPadding,
                            verticalPadding);
                    loadFrameImage(layout);
                }
            }
        }

        private class BackgroundImageListener implements ImgListener {

            @Override public void onErrorResponse(
                    ImgContainer response, Throwable e, boolean callbackCalled) {
                invalidate();
            }

            /**
             * Stores the image, then asks FrameColors for colours from it unless explicit colours
             * were given. Results that arrive after cancelling are dropped, though the view still
             * redraws.
             */
            @Override public void onResponse(
                    ImgContainer response, boolean responseFromCache, boolean sameImg) {
                if (!isCancelled()) {
                    overlayBitmap = response.getBitmap();
                }

                if (!isCancelled()) {
                    if (colors == null) {
                        FrameColors.load(imageUrl, overlayBitmap, imageKey, FrameRequest.this);
                    }
                }

                invalidate();
            }
        }

        private class FrameImageListener implements ImgListener {

            /**
             * On failure the layout stays null, so only the background is drawn.
             */
            @Override public void onErrorResponse(
                    ImgContainer response, Throwable e, boolean callbackCalled) {
                invalidate();
            }

            /**
             * Once the frame bitmap arrives, its screen region and the layout are computed, and
             * only then is the image requested, since its size depends on the screen width.
             */
            @Override public void onResponse(
                    ImgContainer response, boolean responseFromCache, boolean sameImg) {
                if (!isCancelled()) {
                    Bitmap bitmap = response.getBitmap();
                    ScreenRegion region = findScreenRegion(bitmap, resourceId);

                    layout = new FrameLayout2(getWidth(), getHeight(), horizontalPadding,
                            verticalPadding, bitmap, region);
                    loadFrameImage(layout);
                }

                invalidate();
            }
        }
    }
}
