/*
 * Draws an image element: an outline path (a rectangle or a rounded rectangle fitted to the
 * element's possibly rotated bounds) clips the fill. Inside that clip it draws a Glide-loaded
 * bitmap stretched over the node's size. Until a bitmap arrives, it draws a flat colour with a
 * centred placeholder icon instead. Loading starts from onIdle, from updateBounds when attached
 * without a bitmap, or from setSource. The Glide callback stores the bitmap and repaints, and it
 * drops results whose URL no longer matches.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.dorvoto.canvas.GlideCustomLoader;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.plexi.model.Raster;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

public class PlexiRaster extends PlexiBasePath implements CanvasRaster {
  /**
   * Decoded from resources on the first construction and shared by every later instance.
   */
  private static Bitmap placeHolder;

  private Bitmap bitmap;
  private boolean hasBorderRadius;
  private int lastBitmapContainerH;
  private int lastBitmapContainerW;
  private Raster raster;
  /**
   * Scratch rectangle reused by onDrawFill and updateDrawnPath instead of allocating on each call.
   */
  private RectF reusableRect = new RectF();

  public PlexiRaster(Context context, Raster rasterNode) {
    super(context, rasterNode, true);
    raster = rasterNode;

    if (placeHolder == null) {
      placeHolder = BitmapFactory.decodeResource(context.getResources(),
          com.dorvoto.canvas.R.drawable.icon_whiteimageplaceholder_default_36dp);
    }

    hasBorderRadius = getBorderRadiusX() > 0 || getBorderRadiusY() > 0;
    setPathBoundsCalculator(new PathBounds(0, 0, rasterNode.size[0], rasterNode.size[1]));
    // Colour of the empty-state fill drawn behind the placeholder while no bitmap is loaded.
    getFillPaint().setColor(0xffe0e6ed);
  }

  private static class FillSpaceNoUpscaleTransform extends BitmapTransformation {
    public FillSpaceNoUpscaleTransform(Context context) {
      super(context);
    }

    @Override
    public String getId() {
      return "com.dorvoto.canvas.exacttransform";
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
      // Only shrinks: a source that fits the target in both dimensions comes back unchanged;
      // otherwise it is scaled to exactly the target, e.g. 800x600 into 400x400 gives 400x400.
      if (toTransform.getWidth() <= outWidth && toTransform.getHeight() <= outHeight) {
        return toTransform;
      }
      return Bitmap.createScaledBitmap(toTransform, outWidth, outHeight, true);
    }
  }

  private void updateBitmap() {
    Bounds bounds = getOoMinimalBounds();
    final int w = (int) bounds.horizontalEdgeSize();
    final int h = (int) bounds.verticalEdgeSize();

    if (w <= 0 || h <= 0 || getUrl() == null) return;

    // Refetch only when nothing is loaded or the container moved more than 10 px in either
    // direction, e.g. 300 to 305 keeps the bitmap while 300 to 320 reloads.
    boolean needToUpdateBitmap = bitmap == null
      || Math.abs(lastBitmapContainerH - h) > 10
      || Math.abs(lastBitmapContainerW - w) > 10;

    if (needToUpdateBitmap) {
      // Captured so the callback can tell whether the source changed while the request was in
      // flight.
      final String url = getUrl();
      Uri uri = Uri.parse(url);

      BitmapTypeRequest request = Glide
        .with(getApplicationContext())
        .using(new GlideCustomLoader(getApplicationContext()))
        .load(uri)
        .asBitmap();
      // SOURCE caches the unmodified download, so size-driven reloads decode it again instead of
      // fetching it.
      request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
      request.transform(new FillSpaceNoUpscaleTransform(getApplicationContext()));

      request.into(new SimpleTarget<Bitmap>(w, h) {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
          // A result for an earlier source is dropped so it cannot replace the newer image.
          if (!url.equals(getUrl())) return;
          bitmap = resource;
          // These are the sizes the 10 px check compares against on the next call.
          lastBitmapContainerW = w;
          lastBitmapContainerH = h;
          repaint();
        }
      });
    }
  }

  /**
   * Fits an srcW by srcH aspect ratio into a box at (left, top) whose width is rightPx and height
   * bottomPx, scaling up or down, then centres it with int-truncated offsets and sizes. Example:
   * box 200x100 at (0,0), source 400x100: factors 0.01 and 0.02, so 200 wide, 50 high, from (0,25)
   * to (200,75).
   */
  public final RectF fitInside(int left, int top, float rightPx, float bottomPx, int srcW, int srcH) {
    // Scale the source aspect ratio down by the larger of the two relative factors so it fits the container,
    // then center the result inside it.
    double heightDiff = 1 / (double) bottomPx;
    double widthDiff = (double) srcW / (double) srcH / (double) rightPx;

    double xRelImageScale = Math.max(heightDiff, widthDiff);

    double xNewImageWidth = (double) srcW / (double) srcH / xRelImageScale;
    double xNewImageHeight = 1 / xRelImageScale;

    RectF dest = new RectF();
    dest.left = left + (int) (rightPx / 2 - xNewImageWidth / 2);
    dest.top = top + (int) (bottomPx / 2 - xNewImageHeight / 2);

    dest.right = dest.left + (int) (xNewImageWidth);
    dest.bottom = dest.top + (int) (xNewImageHeight);
    return dest;
  }

  @Override
  public float getBorderRadiusX() {
    return raster.radius[0];
  }

  @Override
  public float getBorderRadiusY() {
    return raster.radius[1];
  }

  public String getUrl() {
    return raster.source;
  }

  @Override
  protected void onDrawFill(Paint paint, Path path, Canvas canvas) {
    Bitmap bitmap = this.bitmap;
    canvas.save();
    // Clipping to the outline gives the bitmap and the empty-state fill the same rounded corners.
    canvas.clipPath(path);

    if (bitmap != null) {
      canvas.concat(getDrawMatrix());
      // The bitmap is stretched over the node's own size, and the concatenated draw matrix puts
      // that box in place.
      reusableRect.set(0, 0, raster.size[0], raster.size[1]);
      canvas.drawBitmap(this.bitmap, null, reusableRect, paint);
      canvas.restore();
    }
    else {
      // Draw default color
      canvas.save();
      // The nested save keeps the draw matrix to the colour fill, so the placeholder below is
      // placed in canvas coordinates and keeps its pixel size.
      canvas.concat(getDrawMatrix());
      canvas.drawRect(0, 0, raster.size[0], raster.size[1], paint);
      canvas.restore();

      // Draw placeholder
      Bounds bounds = getOoMinimalBounds();
      float boundsCenterX = bounds.centerX();
      float boundsCenterY = bounds.centerY();

      Matrix matrix = Pool.matrix();
      // Centre the icon on the origin, rotate it with the element, then move it to the bounds
      // centre.
      matrix.postTranslate(-placeHolder.getWidth() / 2, -placeHolder.getHeight() / 2);
      matrix.postRotate(bounds.rotation());
      matrix.postTranslate(boundsCenterX, boundsCenterY);

      canvas.drawBitmap(placeHolder, matrix, paint);

      // Pops the save made before clipping.
      canvas.restore();
      Pool.recycle(matrix);
    }
  }

  @Override
  public void onIdle() {
    updateBitmap();
  }

  @Override
  public void setBorderRadius(float rx, float ry) {
    raster.radius[0] = rx;
    raster.radius[1] = ry;
    hasBorderRadius = rx > 0 || ry > 0;
    invalidateDrawPath();
    repaint();
  }

  @Override
  public void setSource(String source) {
    raster.source = source;
    // Clearing the bitmap shows the placeholder until the new image loads, and it makes
    // updateBitmap request regardless of size.
    bitmap = null;
    repaint();

    if (isAttachedToDocument()) {
      updateBitmap();
    }
  }

  @Override
  public void setSource(String source, int w, int h) {
    // Reshapes the element to the image's aspect ratio before loading it. The scale from fitInside
    // is applied along the element's own rotated axes around its centre, which therefore stays
    // put.
    Bounds bounds = getOoMinimalBounds();
    float[] points = new float[8];
    bounds.points(points);
    // Angle of the edge from the first to the fourth corner, minus 90 degrees: an upright box
    // gives atan2 of (h, 0), which is 90, so 0.
    float angle = (float) Math.toDegrees(Math.atan2(points[7] - points[1], points[6] - points[0]) - Math.toRadians(90));
    float boundsWidth = bounds.horizontalEdgeSize();
    float boundsHeight = bounds.verticalEdgeSize();

    RectF rect = fitInside(0, 0, boundsWidth, boundsHeight, w, h);
    // Example: bounds 200x100 and a 400x100 image fit to 200x50, so scaleX is 1 and scaleY is 0.5.
    float scaleX = rect.width() / boundsWidth;
    float scaleY = rect.height() / boundsHeight;

    Matrix m = Pool.matrix(getDrawMatrix());
    m.postTranslate(-bounds.centerX(), -bounds.centerY());
    m.postRotate(-angle);
    m.postScale(scaleX, scaleY);
    m.postRotate(angle);
    m.postTranslate(bounds.centerX(), bounds.centerY());

    // The parent's inverted draw matrix turns the new absolute matrix into one relative to the
    // parent; with no parent it is identity.
    Matrix toMe = Pool.matrix(getParent() == null ? new Matrix() : getParent().getDrawMatrix());
    toMe.invert(toMe);
    m.postConcat(toMe);

    setMatrix(m);
    setSource(source);
  }

  @Override
  protected void updateBounds() {
    super.updateBounds();

    if (isAttachedToDocument()) {
      if (bitmap == null) {
        // Retries a load that updateBitmap skipped because the element was detached or had no
        // size.
        updateBitmap();
      }
    }
  }

  @Override
  protected void updateDrawnPath(boolean wasCleared, Path path) {
    Bounds bounds = getOoMinimalBounds();
    float w = bounds.horizontalEdgeSize();
    float h = bounds.verticalEdgeSize();

    reusableRect.set(0, 0, w, h);

    float[] initialPoints = Pool.floatArray8(0, 0, w, 0, w, h, 0, h);
    float[] rotatedPoints = Pool.floatArray8();

    path.rewind();

    if (hasBorderRadius) {
      // Radii are clamped to half a side, e.g. 80 on a 100x60 box becomes 50 and 30.
      float rx = Math.min(getBorderRadiusX(), w / 2);
      float ry = Math.min(getBorderRadiusY(), h / 2);
      path.addRoundRect(reusableRect, rx, ry, Path.Direction.CW);
    }
    else {
      path.addRect(reusableRect, Path.Direction.CW);
    }

    Matrix m = Pool.matrix();
    // Maps the upright rectangle's corners onto the bounds' four corners, so the path follows
    // rotation and skew.
    m.setPolyToPoly(initialPoints, 0, bounds.points(rotatedPoints), 0, 4);
    path.transform(m);
    Pool.recycle(m);

    Pool.recycle(initialPoints, rotatedPoints);
  }
}
