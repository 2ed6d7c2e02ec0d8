/*
 * Shows a perspective-corrected crop of a remote image inside a rounded image view.
 * loadCroppedImage stores the requested image and callback and cancels any earlier request. Once
 * the view has a size, it fetches the image at twice the view's dimensions, and onLayout replays
 * the stored request whenever the size changes. On arrival, the crop's four corner points are
 * mapped onto the rectangle the device frame computes for the view. The image is drawn through
 * that matrix into a view-sized bitmap that is reused across loads, and then the callback runs.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;

import com.makeramen.roundedimageview.RoundedImageView;
import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.api.images.ImageService.ImgContainer;
import com.dorvoto.api.images.ImageService.ImgListener;

public class CropableImageView extends FrameLayout {

    private RoundedImageView imageView;

    /**
     * Last requested image, kept so onLayout can redo the crop once the view has a real size or
     * changes size.
     */
    private CropableFileSet.CropableImage currentCroppable;
    /**
     * Drawing target reused while the view size stays the same and recreated when width or height
     * differ; RGB_565 has no alpha channel.
     */
    private Bitmap croppedBitmap;
    private View activeIndicator;
    /**
     * Handle of the in-flight load, cancelled before each new load and when the view leaves the
     * window.
     */
    private ImgContainer pendingImage;
    /**
     * Callback still owed for currentCroppable; it is cleared after firing so a later relayout
     * reload does not notify again.
     */
    private CropCallback currentCallback;

    public CropableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.widget_cropable_image_view, this);
        imageView = (RoundedImageView) findViewById(R.id.image_view);
        activeIndicator = findViewById(R.id.active_image);
        // Starts selected, so the image begins at full opacity.
        setSelected(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pendingImage != null) {
            pendingImage.cancelRequest();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only a size change needs a new crop, because the target rectangle and the bitmap both
        // depend on width and height.
        if (changed) {
            if (currentCroppable != null) {
                loadCroppedImage(currentCroppable, currentCallback);
            }
        }

    }

    @Override
    public void setActivated(boolean activated) {
        super.setActivated(activated);

        activeIndicator.setVisibility(activated ? View.VISIBLE : View.INVISIBLE);
    }

    public void loadCroppedImage(final CropableFileSet.CropableImage cropableImg, final CropCallback callback) {
        if (pendingImage != null) {
            pendingImage.cancelRequest();
        }

        this.currentCroppable = cropableImg;
        this.currentCallback = callback;

        // Before the first layout the size is zero, so the request is only recorded here and
        // onLayout carries it out.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }

        // Requests the image at twice the view's width and height.
        pendingImage = ImageService.loadImage(getContext(), cropableImg.getImageUrl(),
                new ImgListener() {
                    @Override
                    public void onResponse(ImgContainer response, boolean isImmediate, boolean errored) {
                        Bitmap image = response.getBitmap();

                        if (image == null) {
                            return;
                        } else {
                            DeviceFrame frame = cropableImg.getDeviceFrame();
                            Orientation orientation = cropableImg.getOrientation();

                            Rect bounds = new Rect();
                            // Fills bounds with the rectangle the frame computes for this
                            // orientation over the view's full area; the crop is stretched onto
                            // it.
                            frame.fitOutside(0, 0, getWidth(), getHeight(), bounds, orientation);

                            float[] points = cropableImg.getPoints();

                            // Without saved points, the item's default points are derived from the
                            // bitmap's pixel size.
                            if (points == null) {
                                points = cropableImg.defaultPoints(image.getWidth(), image.getHeight());
                            }

                            // Scale the normalised corner points to the bitmap's pixel size
                            float[] mapFrom = new float[points.length];

                            // Points are x,y pairs given as fractions of the bitmap, e.g. x 0.25
                            // on an 800-pixel-wide image becomes 200.
                            for (int i = 0; i < mapFrom.length; i += 2) {
                                mapFrom[i + 0] = image.getWidth() * points[i + 0];
                                mapFrom[i + 1] = image.getHeight() * points[i + 1];
                            }

                            // Target corners run top-left, top-right, bottom-right, bottom-left,
                            // and the source points must follow the same order.
                            float[] mapTo = new float[8];
                            mapTo[0] = bounds.left;
                            mapTo[1] = bounds.top;
                            mapTo[2] = bounds.right;
                            mapTo[3] = bounds.top;
                            mapTo[4] = bounds.right;
                            mapTo[5] = bounds.bottom;
                            mapTo[6] = bounds.left;
                            mapTo[7] = bounds.bottom;

                            Matrix matrix = new Matrix();
                            // Solves the perspective transform that carries the four source
                            // corners onto the bounds corners, so the chosen quad fills the
                            // rectangle.
                            matrix.setPolyToPoly(mapFrom, 0, mapTo, 0, 4);

                            imageView.setImageMatrix(matrix);

                            if (croppedBitmap == null ||
                                    croppedBitmap.getWidth() != getWidth() ||
                                    croppedBitmap.getHeight() != getHeight()) {
                                croppedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
                            }

                            Canvas canvas = new Canvas(croppedBitmap);
                            canvas.drawBitmap(image, matrix, null);

                            // Clears the failure colour that an earlier errored load may have set.
                            imageView.setBackground(null);

                            imageView.setImageBitmap(croppedBitmap);

                            // Uses the callback captured by this request, so it fires even if a
                            // newer load replaced currentCallback; the field is cleared only while
                            // it still holds this callback.
                            if (callback != null) {
                                if (currentCallback == callback) {
                                    currentCallback = null;
                                }
                                callback.onCropped();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ImgContainer response, Throwable cause, boolean isImmediate) {
                        // On failure the image is removed and a solid failure colour is shown;
                        // mutateBackground(true) makes the rounded view apply its corner shape to
                        // that background.
                        int failedColor = ContextCompat.getColor(getContext(), R.color.failed_crop_image_bg);
                        imageView.mutateBackground(true);
                        imageView.setImageBitmap(null);

                        imageView.setBackgroundColor(failedColor);
                    }
                },
                false,
                getWidth() * 2,
                getHeight() * 2
        );
    }

    /**
     * Same as loadCroppedImage with no callback.
     */
    public void setCroppable(final CropableFileSet.CropableImage cropableImg) {
        loadCroppedImage(cropableImg, null);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // Unselected images are drawn at 55% opacity.
        imageView.setAlpha(selected ? 1.0f : 0.55f);
    }

    public interface CropCallback {
        void onCropped();
    }
}
