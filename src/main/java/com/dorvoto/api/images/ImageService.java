/*
 * Static helpers over Glide. Some load straight into ImageViews; others only fill Glide's caches;
 * others load bitmaps into an invisible target and report through ImgListener. The ImgListener
 * loaders build a bitmap request and attach a RequestListener. That listener stores each result in
 * a new ImgContainer and forwards it. The request then runs into a NoOpTarget, which the container
 * keeps so cancelRequest can clear it. The thumbnail placeholder and error drawables are built
 * lazily, once, and shared by every call.
 */
package com.dorvoto.api.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.dorvoto.R;

public class ImageService {

    /**
     * Built on first use by the synchronized getters below, from whatever context the first caller
     * passes, then reused.
     */
    private static Drawable THUMB_PLACEHOLDER;
    private static Drawable THUMB_ERROR;

    /**
     * A null url clears any request still pending for the view, so it cannot later replace the
     * placeholder shown here.
     */
    public static void loadThumb(Context context, ImageView view, String url) {
        if (url == null) {
            Glide.clear(view);
            view.setImageDrawable(getThumbPlaceHolderDrawable(context));
            return;
        }
        // The disk strategy is set on the drawable request and again on the bitmap builder that
        // into() actually runs. SOURCE caches the downloaded original, not the transformed result.
        DrawableTypeRequest<String> request = Glide.with(context).load(url);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(getThumbPlaceHolderDrawable(context))
                .error(getThumbErrorDrawable(context))
                .transform(new CropToImageView(context, .15f))
                .into(view);
    }

    /**
     * Crops a bitmap to the aspect ratio of the requested output size without scaling it; outWidth
     * and outHeight are used only for their ratio.
     */
    private static class CropToImageView extends BitmapTransformation {
        private float ratioDiffThreshold;
        public String url;

        public CropToImageView(Context context, float ratioDiffThreshold) {
            super(context);
            this.ratioDiffThreshold = ratioDiffThreshold;
        }

        @Override
        public String getId() {
            // A constant id that every instance returns, whatever its threshold.
            return "crop-size-for-imageview";
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // Ratios are width over height. Example: a 200x100 target gives 2.0; a 400x400 source
            // gives 1.0. Their difference of 1.0 is over 0.15, so the source is cropped.
            double targetRatio = (float) outWidth / (float) outHeight;
            double sourceRatio = (float) toTransform.getWidth() / (float) toTransform.getHeight();

            // if the difference between aspect ratios is to small, don't bother cropping the image
            if (Math.abs(targetRatio - sourceRatio) < ratioDiffThreshold) {
                return toTransform;
            }

            // Target wider or equal: keep the full width and cut the height from the top. Example:
            // 400 / 2.0 = 200, so rows 0 to 200 are kept, giving 400x200.
            if (targetRatio >= sourceRatio) {
                return Bitmap.createBitmap(toTransform, 0, 0, toTransform.getWidth(), (int) (toTransform.getWidth() / targetRatio));
            } else {
                // Target narrower: the kept width is height times targetRatio, centred
                // horizontally. Example: a 100x200 target (0.5) on a 400x400 source keeps 200
                // columns starting at x = 200 - 100 = 100.
                int newHeight = (int) (toTransform.getHeight() * targetRatio);

                return Bitmap.createBitmap(
                        toTransform,
                        toTransform.getWidth() / 2 - newHeight / 2,
                        0,
                        newHeight,
                        toTransform.getHeight()
                );
            }
        }
    }

    private static synchronized Drawable getThumbPlaceHolderDrawable(Context context) {
        if (THUMB_PLACEHOLDER == null) {
            THUMB_PLACEHOLDER = new CenteredDrawable(context, R.drawable.img_loading_place_holder);
        }

        return THUMB_PLACEHOLDER;
    }

    private static synchronized Drawable getThumbErrorDrawable(Context context) {
        if (THUMB_ERROR == null) {
            THUMB_ERROR = new CenteredDrawable(context, R.drawable.img_failed_place_holder);
        }

        return THUMB_ERROR;
    }

    /**
     * Glide's clearDiskCache works synchronously and must be called off the main thread.
     */
    public static void clearDiskCacheBlocking(Context context) {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Glide's clearMemory is meant to be called on the main thread.
     */
    public static void clearMemCache(Context context) {
        Glide.get(context).clearMemory();
    }

    /**
     * Uses the default avatar both while loading and on failure; dontAnimate swaps the image in
     * without a fade.
     */
    public static void loadAvatar(Context context, ImageView yourImageView, String url) {
        DrawableTypeRequest<String> request = Glide.with(context).load(url);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .dontAnimate()
                .into(yourImageView);
    }

    /**
     * SIZE_ORIGINAL decodes the icon at its full size instead of fitting it to the view's size.
     */
    public static void loadAppIcon(Context context, ImageView yourImageView, String url) {
        DrawableTypeRequest<String> request = Glide.with(context).load(url);
        request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        request.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                .dontAnimate()
                .into(yourImageView);
    }

    /**
     * Receives the bitmap and ignores it; callers get results through the RequestListener instead.
     * Its size decides the decode size.
     */
    private static class NoOpTarget extends SimpleTarget<Bitmap> {
        public NoOpTarget() {
            super(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
        }
        public NoOpTarget(int width, int height) {
            // A -1 in either dimension means no limit for that dimension.
            super(width == -1 ? Target.SIZE_ORIGINAL : width, height == -1 ? Target.SIZE_ORIGINAL : height);
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {}
    }

    /**
     * Result holder handed back to callers, with separate slots for the full image and the
     * thumbnail. The target it keeps lets the caller cancel the load.
     */
    public static class ImgContainer {
        public Bitmap full;
        public Bitmap thumb;

        private Target<?> target;

        /**
         * Does nothing until setTarget has been called.
         */
        public void cancelRequest() {
            if (target != null) {
                Glide.clear(target);
            }
        }

        public void setBitmap(Bitmap bitmap, boolean isThumb) {
            if (isThumb) {
                thumb = bitmap;
            } else {
                full = bitmap;
            }
        }

        public Bitmap getBitmap() {
            return full;
        }

        public Bitmap getBitmapThumb() {
            return thumb;
        }

        public void setTarget(Target<?> target) {
            this.target = target;
        }
    }

    public interface ImgListener {
        void onResponse(ImgContainer response, boolean isImmediate, boolean isThumb);

        void onErrorResponse(ImgContainer response, Throwable throwable, boolean isImmediate);
    }

    public interface CacheListener {
        void onCached();
        void onNotCached();
    }

    /**
     * Listener for loadRes. Every success counts as the full image. The memory-cache flag becomes
     * isImmediate, and errors always report isImmediate as false. Returning false lets Glide still
     * deliver to the target.
     */
    private static class ResourceCallbackListener implements RequestListener<Integer, Bitmap> {
        private ImgContainer container;
        private ImgListener listener;

        public ResourceCallbackListener(ImgContainer container, ImgListener listener) {
            this.container = container;
            this.listener = listener;
        }

        @Override
        public boolean onException(final Exception e, final Integer model, Target<Bitmap> target, boolean isFirstResource) {
            listener.onErrorResponse(container, e, false);

            return false;
        }

        @Override
        public boolean onResourceReady(final Bitmap resource, final Integer model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            container.setBitmap(resource, false);

            listener.onResponse(container, isFromMemoryCache, false);

            return false;
        }
    }

    /**
     * Same forwarding as ResourceCallbackListener, for Uri models used by the Uri loadImage.
     */
    private static class UriCallbackListener implements RequestListener<Uri, Bitmap> {
        private ImgContainer container;
        private ImgListener listener;

        public UriCallbackListener(ImgContainer container, ImgListener listener) {
            this.container = container;
            this.listener = listener;
        }

        @Override
        public boolean onException(final Exception e, final Uri model, Target<Bitmap> target, boolean isFirstResource) {
            listener.onErrorResponse(container, e, false);

            return false;
        }

        @Override
        public boolean onResourceReady(final Bitmap resource, final Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            container.setBitmap(resource, false);

            listener.onResponse(container, isFromMemoryCache, false);

            return false;
        }
    }

    /**
     * One instance serves both the main request and its thumbnail request. It tells them apart by
     * comparing the model against thumbUrl.
     */
    private static class CallbackManagerListener implements RequestListener<String, Bitmap> {
        private ImgContainer container;
        private String url;
        private String thumbUrl;
        private ImgListener listener;

        /**
         * Set once a main-image load fails, and never reset; from then on successful loads are
         * stored but not reported.
         */
        private boolean largeFailed;

        private CallbackManagerListener(ImgContainer container, ImgListener listener) {
            this(container, listener, null, null);
        }

        private CallbackManagerListener(ImgContainer container, ImgListener listener, String url, String thumbUrl) {
            this.container = container;
            // When both urls are equal, thumbUrl is dropped, so results for that url count as the
            // full image, not the thumbnail.
            if (url != null && url.equals(thumbUrl)) {
                thumbUrl = null;
            }

            this.listener = listener;
            this.url = url;
            this.thumbUrl = thumbUrl;
        }

        @Override
        public boolean onException(final Exception e, final String model, Target<Bitmap> target, boolean isFirstResource) {
            // A null model is treated as the main image.
            final boolean isThumb = model != null && model.equals(thumbUrl);

            largeFailed |= !isThumb;

            // Thumbnail failures are silent; only a main-image failure reaches the listener, so
            // the third argument passed there is always false.
            if (!isThumb) {
                if (listener != null) {
                    listener.onErrorResponse(container, e, isThumb);
                }
            }

            return false;
        }

        @Override
        public boolean onResourceReady(final Bitmap resource, final String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
            final boolean isThumb = model.equals(thumbUrl);

            // The bitmap is stored even after largeFailed; only the callback is held back.
            container.setBitmap(resource, isThumb);

            if (!largeFailed) {
                if (listener != null) {
                    listener.onResponse(container, isFromMemoryCache, isThumb);
                }
            }

            return false;
        }
    }

    /**
     * Loads a drawable resource at IMMEDIATE priority and original size. The result arrives
     * through ResourceCallbackListener.
     */
    public static ImgContainer loadRes(Context context, int resId, ImgListener listener) {
        final ImgContainer container = new ImgContainer();

        final RequestListener<Integer, Bitmap> rawListener = new ResourceCallbackListener(container, listener);

        DrawableTypeRequest<Integer> request = Glide.with(context).load(resId);
        request.priority(Priority.IMMEDIATE);
        BitmapTypeRequest<Integer> req = request.asBitmap();
        req.listener(rawListener);

        NoOpTarget target = new NoOpTarget();

        req.into(target);

        // The target is stored after into() so the returned container can cancel the running
        // request.
        container.setTarget(target);

        return container;
    }

    /**
     * Loads an image only to warm Glide's caches, keeping the source data on disk. onlyBmp picks a
     * bitmap request; otherwise the default drawable request runs. The listener hears onCached or
     * onNotCached.
     */
    public static void cacheImage(Context context, String url, final CacheListener listener, boolean onlyBmp) {
        if (onlyBmp) {
            CacheOnlyListener<Bitmap> bitmapListener = new CacheOnlyListener<>(listener);

            DrawableTypeRequest<String> request = Glide.with(context).load(url);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            BitmapTypeRequest<String> bitmapRequest = request.asBitmap();
            bitmapRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            bitmapRequest.into(bitmapListener);
        } else {
            CacheOnlyListener<GlideDrawable> drawableListener = new CacheOnlyListener<>(listener);

            DrawableTypeRequest<String> request = Glide.with(context).load(url);
            request.diskCacheStrategy(DiskCacheStrategy.SOURCE);
            request.into(drawableListener);
        }
    }

    /**
     * Target that only reports whether a load succeeded, then lets go of the result.
     */
    private static class CacheOnlyListener<T> extends SimpleTarget<T> {
        private CacheListener listener;
        private boolean cached;

        public CacheOnlyListener(CacheListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            if (!cached) {
                listener.onNotCached();
            }
        }

        @Override
        public void onLoadFailed(Exception e, Drawable errorDrawable) {
            listener.onNotCached();
        }

        @Override
        public void onResourceReady(T resource, GlideAnimation<? super T> glideAnimation) {
            // cached is set before clearing because clearing the request calls onLoadCleared,
            // which would otherwise also report onNotCached.
            cached = true;
            Glide.clear(this);

            listener.onCached();
        }
    }

    /**
     * FitCenter that only scales down. Example: a 300x200 bitmap in a 1000x1000 box is returned as
     * is. A 2000x1000 bitmap is fitted to 1000x500.
     */
    public static class LimitFitCenter extends FitCenter {
        public LimitFitCenter(Context context) {
            super(context);
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            // only scale down images that exceed the requested size
            if (toTransform.getHeight() <= outHeight && toTransform.getWidth() <= outWidth) {
                return toTransform;
            } else {
                return super.transform(pool, toTransform, outWidth, outHeight);
            }
        }
    }

    /**
     * useDiskCache picks SOURCE or no disk caching for both builders. maxWidth and maxHeight cap
     * the decode size, with -1 meaning no cap.
     */
    public static ImgContainer loadImage(Context context, Uri url, ImgListener listener, boolean useDiskCache, int maxWidth, int maxHeight) {
        ImgContainer container = new ImgContainer();

        RequestListener<Uri, Bitmap> rawListener = new UriCallbackListener(container, listener);

        DrawableTypeRequest<Uri> request = Glide.with(context).load(url);
        request.diskCacheStrategy(useDiskCache ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
        BitmapTypeRequest<Uri> req = request.asBitmap();
        req.transform(new LimitFitCenter(context))
                .diskCacheStrategy(useDiskCache ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
                .listener(rawListener);

        NoOpTarget target;
        // Only when both are -1 is the no-argument target used; a single -1 is mapped by the
        // two-argument constructor.
        if (maxWidth == -1 && maxHeight == -1) {
            target = new NoOpTarget();
        } else {
            target = new NoOpTarget(maxWidth, maxHeight);
        }

        req.into(target);

        container.setTarget(target);

        return container;
    }

    /**
     * Passes -1, -1, so the image is requested at its original size.
     */
    public static ImgContainer loadImage(Context context, String url, ImgListener listener, boolean useDiskCache) {
        return loadImage(context, url, listener, useDiskCache, -1, -1);
    }

    public static ImgContainer loadImage(Context context, String url, ImgListener listener, boolean useDiskCache, int maxWidth, int maxHeight) {
        final ImgContainer container = new ImgContainer();

        // With no thumbUrl, every success is reported as the full image.
        RequestListener<String, Bitmap> rawListener = new CallbackManagerListener(container, listener, url, null);

        DrawableTypeRequest<String> request = Glide.with(context).load(url);
        request.diskCacheStrategy(useDiskCache ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE);
        BitmapTypeRequest<String> req = request.asBitmap();
        req.transform(new LimitFitCenter(context))
                .diskCacheStrategy(useDiskCache ? DiskCacheStrategy.SOURCE : DiskCacheStrategy.NONE)
                .listener(rawListener);

        NoOpTarget target;
        if (maxWidth == -1 && maxHeight == -1) {
            target = new NoOpTarget();
        } else {
            target = new NoOpTarget(maxWidth, maxHeight);
        }

        req.into(target);

        container.setTarget(target);

        return container;
    }

    private static class BasicTarget extends SimpleTarget<Bitmap> {
        private boolean clearOnLoad;

        public BasicTarget(boolean clearOnLoad) {
            this.clearOnLoad = clearOnLoad;
        }

        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
            if (clearOnLoad) {
                Glide.clear(this);
            }
        }
    }

    /**
     * Two-stage load. defaultImageUrl runs as a thumbnail request beside the main request for
     * sizedImageUrl, and both share one CallbackManagerListener. That listener reports the
     * thumbnail into container.thumb and the sized image into container.full. If the sized image
     * fails, any later thumbnail success is stored but not reported.
     */
    public static ImgContainer loadImage(Context context, String sizedImageUrl, String defaultImageUrl, ImgListener listener) {
        ImgContainer container = new ImgContainer();

        RequestListener<String, Bitmap> primaryListener = new CallbackManagerListener(container, listener, sizedImageUrl, defaultImageUrl);

        RequestManager manager = Glide.with(context);

        DrawableTypeRequest<String> d2 = manager
                .load(defaultImageUrl);
        d2.diskCacheStrategy(DiskCacheStrategy.SOURCE);

        BitmapRequestBuilder<String, Bitmap> req2 = d2.asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(primaryListener);

        DrawableTypeRequest<String> d1 = manager
                .load(sizedImageUrl);
        d1.diskCacheStrategy(DiskCacheStrategy.SOURCE);

        BitmapTypeRequest<String> req1 = d1.asBitmap();
        // The same listener is set on both requests, so routing depends only on which url each
        // result came from.
        req1.thumbnail(req2)
                .listener(primaryListener);

        NoOpTarget target = new NoOpTarget();

        // The container keeps only the main request's target.
        req1.into(target);

        container.setTarget(target);

        return container;
    }
}
