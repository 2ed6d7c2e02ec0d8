/*
 * Lets the user adjust a four-corner crop for each image in a parcelled set, then warps the
 * included images, saves them as JPEGs with thumbnails and returns the files as the activity
 * result. Tapping a thumbnail loads that image into the pinch view, whose draw matrix is built
 * from normalized corner points; each drag writes the inverse-mapped corners back into a per-path
 * store that is kept in the instance state. Cropping runs on a retained fragment's AsyncTask,
 * which starts each full-size load on the main thread, waits for it in the background and reports
 * progress and results to whichever activity is attached.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.canvas.DeviceFrame;
import app.canvas.ImageUrls;
import app.canvas.MediaFiles;
import app.canvas.Orientation;
import app.canvas.ViewFader;

import app.ui.dialog.ProgressDialogFragment;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.api.images.ImageService.ImgContainer;
import com.dorvoto.api.images.ImageService.ImgListener;
import com.dorvoto.ui.widgets.CropFrameView;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.CropableFileSet.CropableItem;
import com.dorvoto.ui.widgets.CropableImageView;
import com.dorvoto.ui.widgets.PinchBitmapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class CropActivity extends BaseActivity implements View.OnLayoutChangeListener, PinchBitmapView.InnerDragListener, View.OnClickListener {

    private CropFrameView frameView;
    private PinchBitmapView pinchView;
    private RecyclerView itemsView;
    private CropAdapter adapter;

    private String namePrefix;

    private CropableFileSet items;

    /**
     * currentItem and currentBitmap are set together, only when a load delivers a bitmap; until
     * then both stay null and showItem returns without drawing.
     */
    private CropableItem currentItem;
    private Bitmap currentBitmap;
    /**
     * Handle of the in-flight preview load, cancelled before each new load and in onDestroy.
     */
    private ImgContainer pendingRequest;

    private View revertPill;
    private ViewFader revertState;
    private View loadingView;
    private View failedView;

    /**
     * Crop corners per image path as fractions of the bitmap size; saved in onSaveInstanceState
     * and restored in onCreate.
     */
    private CropPoints cropPoints;

    /**
     * Blocks a background thread until an image request started on the main thread completes.
     */
    private static class ImageLoadFuture implements Future<ImgContainer>, ImgListener {

        /**
         * Set by either callback, so an error also delivers its container; stays null when get
         * returns after a timeout or a cancel with no response.
         */
        private volatile ImgContainer result = null;
        private volatile boolean cancelled = false;
        /**
         * One count, released by the first response, error or cancel; later countDown calls have
         * no effect.
         */
        private final CountDownLatch latch = new CountDownLatch(1);

        public ImageLoadFuture() {

        }

        @Override
        public ImgContainer get() throws InterruptedException {
            // Must be called off the main thread: the load is posted to the main looper, so
            // blocking that thread would keep the callback from ever running.
            latch.await();
            return result;
        }

        @Override
        public ImgContainer get(long timeout, TimeUnit unit) throws InterruptedException {
            // The await result is ignored, so after a timeout this returns whatever result holds,
            // possibly null.
            latch.await(timeout, unit);
            return result;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancelling releases any thread blocked in get(), which then returns whatever result
            // holds.
            if (isDone()) {
                return false;
            }
            latch.countDown();
            cancelled = true;
            return isDone() ? false : true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public boolean isDone() {
            return latch.getCount() == 0;
        }

        @Override
        public void onErrorResponse(ImgContainer container, Throwable t, boolean isCache) {
            result = container;
            latch.countDown();
        }

        @Override
        public void onResponse(ImgContainer container, boolean isImmediate, boolean isCached) {
            result = container;
            latch.countDown();
        }
    }

    /**
     * Keyed by URI path, so two items with the same path share one entry.
     */
    private static class CropPoints implements Parcelable {
        private Map<String, float[]> pointsByPath = new HashMap<>();

        public float[] getPoints(CropableItem item) {
            // Falls back to the item's default points, which can be null before
            // computeDefaultPoints has run; showItem handles that null.
            float[] points = pointsByPath.get(item.getUri().getPath());
            return points != null ? points : item.getDefaultPoints();
        }

        public void setPoints(CropableItem item, float[] points) {
            // Eight floats are four x,y corners; createFromParcel relies on this length when it
            // reads each array into a fresh float[8].
            if (points.length != 8) {
                throw new IllegalArgumentException("length must be 8");
            }
            this.pointsByPath.put(item.getUri().getPath(), points);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written as a count followed by path and array pairs; createFromParcel reads them
            // back in the same order.
            dest.writeInt(pointsByPath.size());
            for (String key : pointsByPath.keySet()) {
                dest.writeString(key);
                dest.writeFloatArray(pointsByPath.get(key));
            }
        }

        public static final Parcelable.Creator<CropPoints> CREATOR = new Parcelable.Creator<CropPoints>() {
            @Override
            public CropPoints createFromParcel(Parcel parcel) {
                int size = parcel.readInt();
                CropPoints result = new CropPoints();
                for (int i = 0; i < size; i++) {
                    float[] points = new float[8];
                    String path = parcel.readString();
                    parcel.readFloatArray(points);

                    result.pointsByPath.put(path, points);
                }
                return result;
            }

            @Override
            public CropPoints[] newArray(int i) {
                return new CropPoints[i];
            }
        };
    }

    public static class CropTaskFragment extends Fragment {

        private AsyncTask<Void, Integer, CropResult[]> cropTask;

        public CropTaskFragment() {
            // Retained across configuration changes, so the AsyncTask keeps running and its
            // callbacks reach the newly attached activity through getActivity().
            setRetainInstance(true);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        /**
         * Loads the full image, warps the quadrilateral given by the normalized points into an
         * upright rectangle sized by the item's frame, and saves it plus a screen-sized thumbnail.
         * Returns null on any exception or when either file could not be saved.
         */
        private CropResult cropItem(final Context context, String namePrefix, CropableItem item, float[] points) {
            ImgContainer img = null;
            try {
                // Blocks this background thread until the main-thread load delivers a container;
                // an error container has no bitmap and ends in the exception below.
                img = loadImageSync(context, item.getUri()).get();
                Bitmap origBitmap = img.getBitmap();

                if (origBitmap == null) {
                    throw new IllegalStateException("failed to load bitmap");
                }

                if (points == null) {
                    // No stored or default points yet: defaults are computed from the full-size
                    // bitmap.
                    points = item.computeDefaultPoints(origBitmap.getWidth(), origBitmap.getHeight());
                }

                DeviceFrame frame = item.getFrame();
                Orientation orientation = item.getOrientation();
                Rect dimens = new Rect();
                // Longest output side is capped at 1600: a 4000x3000 image gives 1600, a 1200x900
                // image gives 1200; fitInside fills dimens, which sets the output size.
                int maxSize = Math.min(1600, Math.max(origBitmap.getWidth(), origBitmap.getHeight()));
                frame.fitInside(0, 0, maxSize, maxSize, dimens, orientation);

                float[] src = new float[points.length];
                // Scales fractions to pixels, e.g. (0.25, 0.5) on a 2000x1000 bitmap becomes (500,
                // 500).
                for (int i = 0; i < src.length; i += 2) {
                    src[i + 0] = points[i + 0] * origBitmap.getWidth();
                    src[i + 1] = points[i + 1] * origBitmap.getHeight();
                }

                // Destination corners in order top-left, top-right, bottom-right, bottom-left, so
                // the stored points must list the matching corners in the same order.
                float[] dst = new float[8];
                dst[0] = 0;
                dst[1] = 0;
                dst[2] = dimens.width();
                dst[3] = 0;
                dst[4] = dimens.width();
                dst[5] = dimens.height();
                dst[6] = 0;
                dst[7] = dimens.height();

                Matrix m = new Matrix();
                // Perspective transform taking the four source corners onto the output rectangle;
                // drawing the whole bitmap through it leaves the cropped quad filling the canvas.
                m.setPolyToPoly(src, 0, dst, 0, dst.length / 2);

                Bitmap croppBitmap = Bitmap.createBitmap(dimens.width(), dimens.height(), Bitmap.Config.RGB_565);
                Canvas c = new Canvas(croppBitmap);
                c.setMatrix(m);
                c.drawBitmap(origBitmap, 0, 0, new Paint());

                // A random eight-character suffix separates the names of successive crops; the
                // thumbnail reuses the name with a th_ prefix.
                String fileName = namePrefix + "_" + MediaFiles.randomString(8) + ".jpg";
                File croppedFile = MediaFiles.saveBitmap(context, croppBitmap, fileName,
                        Bitmap.CompressFormat.JPEG);

                // thumbnail scaled to the screen size, keeping the aspect ratio
                Point p = ImageUrls.getScreenSize(context);
                int tw = p.x;
                int th = p.y;
                int bw = croppBitmap.getWidth();
                int bh = croppBitmap.getHeight();
                // Fits the longer side to the screen: on a 1080x1920 screen a 1600x1200 crop gives
                // 1080x810 and a 900x1600 crop gives 1080x1920.
                if (bw > bh) {
                    th = (int) (((float) bh * tw) / bw);
                } else {
                    tw = (int) (((float) bw * th) / bh);
                }

                Bitmap thumb = Bitmap.createScaledBitmap(croppBitmap, tw, th, true);
                File thumbFile = MediaFiles.saveBitmap(context, thumb, "th_" + fileName,
                        Bitmap.CompressFormat.JPEG);
                if (croppedFile == null || thumbFile == null) {
                    return null;
                }

                CropResult result = new CropResult();
                result.width = dimens.width();
                result.height = dimens.height();
                result.file = croppedFile;
                result.thumbnailFile = thumbFile;
                result.fileName = fileName;
                return result;

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            } finally {
                // Runs on success and failure alike; the container is released on the main thread,
                // where its load was started.
                releaseContainer(img);
            }
        }

        /**
         * ImageService.loadImage runs on the main looper; the returned future lets the calling
         * background thread wait for its callback.
         */
        private ImageLoadFuture loadImageSync(final Context context, final Uri uri) {
            final ImageLoadFuture future = new ImageLoadFuture();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImageService.loadImage(context.getApplicationContext(), uri, future, false, 1800, 1800);
                }
            });
            return future;
        }

        private void releaseContainer(ImgContainer container) {
            if (container == null) {
                return;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    container.cancelRequest();
                }
            });
        }

        /**
         * Adds this fragment, then crops the items in order on an AsyncTask. Progress and results
         * go to the activity the fragment is attached to.
         */
        public void startCrop(
                final CropActivity activity,
                FragmentManager fragmentManager,
                String namePrefix,
                final List<CropableItem> items,
                CropPoints points) {

            FragmentTransaction t = fragmentManager.beginTransaction();
            // Adding the fragment attaches it to the activity, so getActivity() works in the task
            // callbacks.
            t.add(this, "crop-frag");
            t.commit();

            cropTask = new AsyncTask<Void, Integer, CropResult[]>() {
                @Override
                protected CropResult[] doInBackground(Void... voids) {

                    List<CropResult> result = new ArrayList<>();
                    // each item takes at least this long so the progress stays visible
                    long delay = items.size() > 0 ? (800 / items.size()) : 0;
                    for (int i = 0; i < items.size(); i++) {
                        long start = System.currentTimeMillis();

                        CropableItem item = items.get(i);
                        float[] pts = points.getPoints(item);

                        try {
                            // A failed item is skipped: a null result or an exception leaves it
                            // out, so fewer results than items can come back.
                            CropResult cropped = cropItem(activity.getApplicationContext(), namePrefix, item, pts);
                            if (cropped != null) {
                                result.add(cropped);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        CropActivity hostActivity = (CropActivity) getActivity();
                        long duration = System.currentTimeMillis() - start;
                        if (duration < delay) {
                            SystemClock.sleep(delay - duration);
                        }
                        // Reports the zero-based index of the finished item and the total count.
                        publishProgress(i, items.size());
                    }
                    SystemClock.sleep(200);
                    return result.toArray(new CropResult[result.size()]);
                }

                @Override
                protected void onPostExecute(CropResult[] cropResults) {
                    super.onPostExecute(cropResults);

                    // Looks up the current host rather than the activity passed in, which may have
                    // been recreated; results are dropped while no activity is attached.
                    CropActivity host = (CropActivity) getActivity();
                    if (host != null) {
                        host.onCropFinished(cropResults);
                    }
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    CropActivity host = (CropActivity) getActivity();
                    if (host != null) {
                        host.onCropProgress(values[0], values[1]);
                    }
                }
            };

            cropTask.execute();

        }
    }

    private class CropAdapter extends RecyclerView.Adapter<CropViewHolder> implements View.OnClickListener,
            View.OnLongClickListener {

        private long activeItemId;
        private Context context;
        private CropableFileSet items;
        private Set<Long> selectedIds = new HashSet<>();

        public CropAdapter(Context context, CropableFileSet items) {
            this.context = context;
            this.items = items;
            // Starts with the first item active, matching onCreate loading items.get(0).
            if (getItemCount() > 0) {
                activeItemId = getItemId(0);
            }
        }

        @Override
        public void onBindViewHolder(CropViewHolder holder, int position) {

            // Long-pressed ids are excluded; selectable here means the item will still be cropped.
            boolean selectable = !selectedIds.contains(getItemId(position));
            boolean active = getItemId(position) == activeItemId;

            holder.bind(items.get(position), selectable, active);
        }

        @Override
        public CropViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CropableImageView view = (CropableImageView) LayoutInflater.from(context).inflate(R.layout.listitem_cropable_image, parent, false);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            return new CropViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return getItemKey(items.get(position));
        }

        private long getItemKey(CropableItem item) {
            // The URI hash widened to long serves as the id, so items whose URIs hash equally
            // share one id, one active state and one exclusion mark.
            return item.getUri().hashCode();
        }

        public boolean isSelectable(CropableItem item) {
            return !selectedIds.contains(getItemKey(item));
        }

        @Override
        public void onClick(View v) {
            notifyDataSetChanged();
            // The tag was set in bind; rebinding all rows moves the active highlight to the tapped
            // item.
            CropableItem item = (CropableItem) v.getTag();
            activeItemId = getItemKey(item);
            loadItem(item);
        }

        @Override
        public boolean onLongClick(View v) {
            CropableItem item = (CropableItem) v.getTag();
            long key = getItemKey(item);

            // Long-press toggles exclusion from the crop list built in onOptionsItemSelected.
            if (!selectedIds.contains(key)) {
                selectedIds.add(key);
            } else {
                selectedIds.remove(key);
            }

            notifyDataSetChanged();
            return true;
        }
    }

    private static class CropViewHolder extends RecyclerView.ViewHolder {

        CropableImageView imageView;

        CropViewHolder(CropableImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }

        public void bind(CropableItem item, boolean selectable, boolean active) {
            imageView.setCroppable(item);
            // Selected marks the active item; activated marks an item that is still included.
            imageView.setSelected(active);
            imageView.setActivated(selectable);
            imageView.setTag(item);
        }
    }

    public static class CropResult implements Parcelable {

        File file;
        File thumbnailFile;
        int width;
        int height;
        String fileName;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Fields are written and read in the same order; the Files travel as Serializable.
            dest.writeSerializable(file);
            dest.writeSerializable(thumbnailFile);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(fileName);
        }

        public static final Parcelable.Creator<CropResult> CREATOR = new Parcelable.Creator<CropResult>() {
            @Override
            public CropResult createFromParcel(Parcel parcel) {
                CropResult result = new CropResult();
                result.file = (File) parcel.readSerializable();
                result.thumbnailFile = (File) parcel.readSerializable();
                result.width = parcel.readInt();
                result.height = parcel.readInt();
                result.fileName = parcel.readString();

                return result;
            }

            @Override
            public CropResult[] newArray(int i) {
                return new CropResult[i];
            }
        };
    }

    private class CropLoadListener implements ImgListener {

        private CropableItem item;

        public CropLoadListener(CropableItem item) {
            this.item = item;
        }

        @Override
        public void onErrorResponse(ImgContainer container, Throwable t, boolean isCache) {
            // An error swaps the spinner for the failure view and leaves the frame view as it is.
            loadingView.setVisibility(View.INVISIBLE);
            pinchView.setVisibility(View.INVISIBLE);
            failedView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onResponse(ImgContainer container, boolean isImmediate, boolean isCached) {
            Bitmap b = container.getBitmap();
            // A null bitmap leaves all views unchanged, so the loading view stays up.
            if (b != null) {
                loadingView.setVisibility(View.INVISIBLE);
                frameView.setVisibility(View.VISIBLE);
                pinchView.setVisibility(View.VISIBLE);

                currentBitmap = b;
                currentItem = item;
                showItem(currentItem, currentBitmap);
            }
        }
    }

    private void loadItem(CropableItem item) {
        if (pendingRequest != null) {
            pendingRequest.cancelRequest();
        }
        // Sets the frame shape before the image arrives, since showItem reads the frame's corners
        // to build the matrix.
        frameView.setFrame(item.getFrame(), item.getOrientation());
        pinchView.setVisibility(View.INVISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.INVISIBLE);

        CropLoadListener task = new CropLoadListener(item);
        pendingRequest = ImageService.loadImage(this, item.getUri(), task, false, 1800, 1800);
    }

    /**
     * Works from currentItem and currentBitmap: computes their default points if missing and
     * returns the matrix that shows that default crop.
     */
    private Matrix getDefaultMatrix(CropableItem item) {
        if (currentItem.getDefaultPoints() == null) {
            currentItem.computeDefaultPoints(currentBitmap.getWidth(),
                    currentBitmap.getHeight());
        }

        return createCropMatrix(currentBitmap, currentItem.getDefaultPoints());
    }

    /**
     * Maps the normalized crop points of the bitmap onto the frame's corners.
     */
    private Matrix createCropMatrix(Bitmap bitmap, float[] cropPoints) {
        // Same normalized-to-pixel scaling as the crop task, so preview and saved output share one
        // point convention.
        float[] src = new float[cropPoints.length];
        for (int i = 0; i < src.length; i += 2) {
            src[i + 0] = cropPoints[i + 0] * bitmap.getWidth();
            src[i + 1] = cropPoints[i + 1] * bitmap.getHeight();
        }

        // Frame corners in the pinch view's coordinates, so the crop quad is drawn filling the
        // frame.
        float[] dst = frameView.getPointsFor(pinchView);

        Matrix result = new Matrix();
        result.setPolyToPoly(src, 0, dst, 0, 4);
        return result;
    }

    private void updateRevertState(Matrix drawMatrix) {

        int w = currentBitmap.getWidth();
        int h = currentBitmap.getHeight();

        // Only two mapped corners are compared, the bitmap's top-left and bottom-right, under the
        // current and default matrices.
        float[] points = new float[]{0, 0, w, h};
        drawMatrix.mapPoints(points);

        float[] defaultPoints = new float[4];
        defaultPoints[0] = 0;
        defaultPoints[1] = 0;
        defaultPoints[2] = w;
        defaultPoints[3] = h;

        getDefaultMatrix(currentItem).mapPoints(defaultPoints);

        // Differences under half a pixel on all four coordinates count as the default crop and
        // pass false to fadeAlpha; any larger difference passes true.
        float threshold = 0.5f;
        if (
                Math.abs(points[0] - defaultPoints[0]) < threshold &&
                Math.abs(points[1] - defaultPoints[1]) < threshold &&
                Math.abs(points[2] - defaultPoints[2]) < threshold &&
                Math.abs(points[3] - defaultPoints[3]) < threshold) {
            revertState.fadeAlpha(false);
        } else {
            revertState.fadeAlpha(true);
        }
    }

    private void showItem(CropableItem item, Bitmap bitmap) {

        if (item == null || bitmap == null) {
            return;
        }

        float[] points = cropPoints.getPoints(item);

        // First display of an item without defaults: they are computed and stored, so later drags
        // and the crop task find them.
        if (points == null) {
            points = item.computeDefaultPoints(bitmap.getWidth(), bitmap.getHeight());
            cropPoints.setPoints(item, points);
        }

        Matrix drawMatrix = createCropMatrix(bitmap, points);

        pinchView.setVisibility(View.VISIBLE);
        pinchView.setBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), item.getUri().getPath());
        pinchView.setDrawMatrix(drawMatrix);

        updateRevertState(drawMatrix);
    }

    public void onCropFinished(CropResult[] cropResults) {
        // Removes the progress dialog, then returns the results under cropped-items with
        // RESULT_OK.
        BaseActivity.dismissDialog(getSupportFragmentManager(), "crop-progress");

        Intent data = new Intent();
        data.putExtra("cropped-items", cropResults);
        setResult(RESULT_OK, data);
        finish();
    }

    public void onCropProgress(int idx, int cnt) {
        ProgressDialogFragment d = (ProgressDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("crop-progress");
        if (d != null) {
            // Converts the zero-based index into a count of finished items, out of the dialog's
            // max.
            d.setProgress(idx + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        Intent intent = getIntent();

        namePrefix = intent.getStringExtra("name-prefix");
        if (namePrefix == null) {
            namePrefix = "image";
        }

        items = intent.getParcelableExtra("croppable-items");

        // An empty set finishes at once; the rest of onCreate, including loadItem(items.get(0)),
        // needs at least one item.
        if (items.size() == 0) {
            finish();
            return;
        }

        // Restores stored corners after recreation; a fresh start begins with an empty store.
        cropPoints = savedInstanceState == null ? new CropPoints() : (CropPoints) savedInstanceState.get("crop-points");

        loadingView = findViewById(R.id.loading_bitmap);
        failedView = findViewById(R.id.failed_bitmap);

        frameView = (CropFrameView) findViewById(R.id.frame_view);
        // Frame geometry feeds the crop matrix, so each layout change redraws the current item.
        frameView.addOnLayoutChangeListener(this);

        revertPill = findViewById(R.id.revert_pill);
        revertPill.setOnClickListener(this);
        revertState = new ViewFader(revertPill);

        pinchView = (PinchBitmapView) findViewById(R.id.pinch_view);
        pinchView.setRotationEnabled(true);
        pinchView.setOnInnerDragListener(this);

        itemsView = (RecyclerView) findViewById(R.id.croppable_items);

        adapter = new CropAdapter(this, items);

        itemsView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        itemsView.setAdapter(adapter);

        // Only the first item loads here; the others load when tapped in the strip.
        loadItem(items.get(0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_crop, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingRequest != null) {
            pendingRequest.cancelRequest();
        }
    }

    @Override
    public void onDragStarted() {

    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // showItem returns early until an image has loaded, so early layout passes are harmless.
        showItem(currentItem, currentBitmap);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_crop) {

            ProgressDialogFragment d = new ProgressDialogFragment();
            // Indeterminate for one item or none; max is the full item count, while the list below
            // holds only the included items.
            d.setIndeterminate(items.size() <= 1);
            d.setSpinner(false);
            d.setTitle(R.string.crop_crop_dialog_title);
            d.setMessage(R.string.crop_crop_dialog_message);
            d.setMax(items.size());
            d.show(getSupportFragmentManager(), "crop-progress");

            CropTaskFragment task = new CropTaskFragment();

            // Items long-pressed in the strip are left out of the crop.
            List<CropableItem> list = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (adapter.isSelectable(items.get(i))) {
                    list.add(items.get(i));
                }
            }

            task.startCrop(this, getSupportFragmentManager(), namePrefix, list, cropPoints);
        }

        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }

        // Returns true for every menu item.
        return true;
    }

    @Override
    public void onDirectionChanged(int translateDirection) {

        // After the user moves the image, records the crop as the frame's corners in normalized
        // bitmap coordinates, the inverse of createCropMatrix.
        Matrix drawMatrix = pinchView.getDrawMatrix();

        // Checked before the inversion below, which overwrites drawMatrix in place.
        updateRevertState(drawMatrix);

        float[] points = frameView.getPointsFor(pinchView);

        // map the frame corners back into bitmap space and normalize them
        drawMatrix.invert(drawMatrix);
        drawMatrix.mapPoints(points);

        // E.g. a corner at (500, 250) on a 2000x1000 bitmap is stored as (0.25, 0.25).
        for (int i = 0; i < points.length; i += 2) {
            points[i + 0] /= currentBitmap.getWidth();
            points[i + 1] /= currentBitmap.getHeight();
        }

        CropableItem item = currentItem;
        cropPoints.setPoints(item, points);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate when the activity is recreated.
        outState.putParcelable("crop-points", cropPoints);
    }

    @Override
    public void onInnerDraggingChanged(boolean dragging) {

    }

    @Override
    public void onClick(View v) {
        // Animates to the default crop; cropPoints itself is not changed here.
        Matrix m = createCropMatrix(currentBitmap, currentItem.getDefaultPoints());
        pinchView.animateDrawMatrix(m);
    }
}
