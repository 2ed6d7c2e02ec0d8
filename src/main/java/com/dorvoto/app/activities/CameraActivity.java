/*
 * Runs a camera screen that shoots photos through a crop-frame overlay and collects each shot,
 * with its crop corners, into a CropableFileSet handed back to the caller. onCreate reads the
 * frame and orientation from the intent. When they do not match the screen, it only requests a
 * rotation and leaves the activity inactive. onResume opens camera 0 and onPause releases it. A
 * shot goes from the take button to onPictureTaken, then to a retained CaptureFragment that saves
 * and normalises it in the background, and finally to addCroppedItem, which updates the counter
 * and thumbnail and re-enables the button.
 */
package com.dorvoto.app.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import app.canvas.CameraController;
import app.canvas.DeviceFrame;
import app.canvas.MediaFiles;
import app.canvas.Orientation;
import app.canvas.ViewFader;

import com.dorvoto.R;
import com.dorvoto.ui.widgets.CameraPreview;
import com.dorvoto.ui.widgets.CameraPreviewWrapper;
import com.dorvoto.ui.widgets.CropFrameView;
import com.dorvoto.ui.widgets.CropableFileSet;
import com.dorvoto.ui.widgets.CropableImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends BaseActivity implements CameraController.ErrorListener,
        Camera.PictureCallback, Camera.ShutterCallback, View.OnClickListener, View.OnLayoutChangeListener {

    private CameraController cameraController;
    private CameraPreview preview;
    private CameraPreviewWrapper previewWrapper;
    private View flashView;
    private TextView captureCountText;

    private View lastTakenWrapper;
    private CropableImageView lastTakenImage;
    private CropFrameView cropFrameView;
    private ImageView takeButton, acceptButton, cancelButton;
    private ViewFader helpPill;

    /**
     * True only after onCreate inflated the layout; while false the views are null, so
     * releaseCamera and onResume skip all camera work.
     */
    private boolean active;
    private Orientation cropOrientation;
    private DeviceFrame cropFrame;
    /**
     * Captured items in shot order; saved under "result-map" across recreation and returned under
     * "croppable-items" on accept.
     */
    private CropableFileSet resultSet;
    /**
     * Item last loaded into the thumbnail, compared by identity so that a relayout does not reload
     * the same image.
     */
    private CropableFileSet.Item lastShownItem;
    /**
     * Current flash fade; cleared when it ends so that a new tap can tell whether one is still
     * running.
     */
    private ObjectAnimator flashAnimator;

    /**
     * Clears the preview's camera before releasing the controller; the active check avoids
     * touching views that were never inflated.
     */
    private void releaseCamera() {
        if (active) {
            preview.setCamera(null);
            if (cameraController != null) {
                cameraController.release();
                cameraController = null;
            }
        }
    }

    /**
     * Returns true when the requested crop orientation differs from the current screen
     * orientation, which makes onCreate request a rotation instead of building the screen; an
     * undefined screen orientation gives false. For example, a portrait screen with LANDSCAPE
     * requested gives true, and a portrait screen with PORTRAIT requested gives false.
     */
    private boolean isOrientationAllowed(Orientation orientation) {
        int screenOrientation = getResources().getConfiguration().orientation;
        switch(screenOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                return orientation != Orientation.LANDSCAPE;
            case Configuration.ORIENTATION_PORTRAIT:
                return orientation != Orientation.PORTRAIT;
            default:
                return false;
        }
    }

    /**
     * Pops the new thumbnail in by scaling it from a quarter of its size to full size over 100 ms.
     */
    private void playThumbnailAnimation() {
        ValueAnimator anim = ValueAnimator.ofFloat(0.25f, 1.0f);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                Float value = (Float) animation.getAnimatedValue();
                lastTakenImage.setScaleY(value);
                lastTakenImage.setScaleX(value);
            }
        });

        anim.setDuration(100);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.start();
    }

    /**
     * Releases any camera already held before opening the one at index. A null camera or any
     * exception gives false, and an exception also runs onError to hide the capture controls.
     */
    private boolean openCamera(int index) {

        try {
            releaseCamera();
            Camera camera = Camera.open(index);
            if(camera != null) {
                cameraController = new CameraController(this, camera, index);
                cameraController.setErrorListener(this);
                return true;
            }
        } catch (Exception e) {
            onError(e);
            e.printStackTrace();
        }

        return false;
    }

    /**
     * With at least one item, hides the help pill and shows the accept button, count and
     * thumbnail. The thumbnail is reloaded only when the view already has a size and the last item
     * changed, which is why onLayoutChange calls this again once layout gives it a size. An empty
     * set only hides accept.
     */
    private void updateCaptureUi(CropableFileSet set) {
        if (set.size() > 0) {
            helpPill.fadeAlpha(false);
            acceptButton.setVisibility(View.VISIBLE);
            CropableFileSet.Item lastProcessed = set.getLast();
            captureCountText.setText(String.valueOf(set.size()));
            lastTakenWrapper.setVisibility(View.VISIBLE);
            if(lastTakenImage.getWidth() > 0 && lastTakenImage.getHeight() > 0 && lastShownItem != lastProcessed) {

                lastShownItem = lastProcessed;
                lastTakenImage.loadCroppedImage(lastProcessed, new CropableImageView.CropCallback() {

                    @Override
                    public void onCropped() {
                        playThumbnailAnimation();
                    }
                });
            }
        } else {
            acceptButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by CaptureFragment with the saved item, or with null if saving failed; the take
     * button is re-enabled in both cases so the user can shoot again.
     */
    public void addCroppedItem(CropableFileSet.Item item) {
        if (item != null) {
            resultSet.add(item);
        }
        updateCaptureUi(resultSet);
        takeButton.setEnabled(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The button stays disabled until addCroppedItem runs, so a second tap cannot start
            // another capture while one is in flight; the activity is passed as both callbacks, so
            // the photo arrives in onPictureTaken.
            case R.id.take_button:
                startFlashAnimation(flashView);
                takeButton.setEnabled(false);
                cameraController.takePicture(this, null, this);
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.accept:
                Intent data = new Intent();
                // CropableFileSet is Parcelable, as onSaveInstanceState shows, so the whole set
                // travels in the result intent.
                data.putExtra("croppable-items", resultSet);
                setResult(RESULT_OK, data);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        cropFrame = (DeviceFrame) intent.getSerializableExtra("crop-frame");
        cropOrientation = (Orientation) intent.getSerializableExtra("crop-orientation");

        // A mismatched orientation only requests the rotation; this instance leaves active false
        // and inflates nothing, so onResume and onPause do no camera work for it.
        if (isOrientationAllowed(cropOrientation)) {
            setRequestedOrientation(cropOrientation == Orientation.LANDSCAPE ?
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices get no lock
            // here.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
            active = true;
            setContentView(R.layout.activity_camera);

            // A restored state brings back earlier shots; a missing parcel falls back to an empty
            // set just below.
            if (savedInstanceState == null) {
                resultSet = new CropableFileSet();
            } else {
                resultSet = savedInstanceState.getParcelable("result-map");
            }

            if (resultSet == null) {
                resultSet = new CropableFileSet();
            }

            preview = (CameraPreview) findViewById(R.id.camera_preview);
            preview.setKeepScreenOn(true);
            flashView = findViewById(R.id.flashAnim);
            previewWrapper = (CameraPreviewWrapper) findViewById(R.id.camera_preview_wrapper);
            captureCountText = (TextView) findViewById(R.id.num_captures);
            lastTakenWrapper = findViewById(R.id.last_taken_wrapper);
            takeButton = (ImageView) findViewById(R.id.take_button);
            takeButton.setOnClickListener(this);
            cropFrameView = (CropFrameView) findViewById(R.id.frame_view);
            cropFrameView.setFrame(cropFrame, cropOrientation);
            lastTakenImage = (CropableImageView) findViewById(R.id.last_taken);
            // Layout changes of the thumbnail re-run updateCaptureUi, since the cropped image is
            // loaded only once the view has a non-zero size.
            lastTakenImage.addOnLayoutChangeListener(this);
            helpPill = new ViewFader(findViewById(R.id.help_pill), View.VISIBLE, View.INVISIBLE);

            acceptButton = (ImageView) findViewById(R.id.accept);
            acceptButton.setOnClickListener(this);
            cancelButton = (ImageView) findViewById(R.id.cancel);
            cancelButton.setOnClickListener(this);

            updateCaptureUi(resultSet);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        if (view == lastTakenImage) {
            updateCaptureUi(resultSet);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released on every pause and reopened in onResume.
        releaseCamera();

        super.onPause();
    }

    @Override
    public void onPictureTaken(final byte[] data, final Camera camera) {
        preview.stopPreview();

        CaptureFragment fragment = new CaptureFragment();
        // Scale factors map preview-view pixels to camera preview-size pixels; for example, a
        // 1920-wide camera preview shown in a 960-pixel view gives scaleX 2. The crop points come
        // back as x, y pairs, as the fragment's loop reads them.
        float scaleX = (float)cameraController.getOptimalPreviewSize().width / preview.getWidth();
        float scaleY = (float)cameraController.getOptimalPreviewSize().height / preview.getHeight();
        float[] cropVertices = cropFrameView.getCropPoints(preview,
                cameraController.getDisplayOrientation(), scaleX, scaleY);

        // The work moves to a new retained fragment so that saving the JPEG survives a
        // configuration change and reports to whichever activity is attached when it ends.
        fragment.startCapture(this, getSupportFragmentManager(), cropFrame, cropOrientation, data, cropVertices, cameraController);
    }

    @Override
    protected void onResume() {
        super.onResume();

        boolean success = false;
        if(active) {
            // Opens camera index 0, and the controller is handed to the wrapper and preview only
            // when opening succeeded.
            success = openCamera(0);
        }
        if (success) {
            previewWrapper.setCameraController(cameraController);
            preview.setCamera(cameraController);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the captured items across recreation; onCreate reads them back from the same key.
        outState.putParcelable("result-map", resultSet);
    }

    @Override
    public void onShutter() {

    }

    /**
     * Fades the flash overlay from 0.8 alpha to 0 over 500 ms. Cancelling a running flash fires
     * its end listener, which hides the view and nulls the field before the new animator is
     * assigned.
     */
    public void startFlashAnimation(final View target) {
        if (flashAnimator != null && flashAnimator.isRunning()) {
            flashAnimator.cancel();
        }

        flashAnimator = ObjectAnimator.ofFloat(target, "alpha", 0.8f, 0f);
        flashAnimator.setDuration(500);

        flashAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Resets the overlay to transparent and hidden so it stays out of sight until the
                // next flash starts.
                target.setAlpha(0.0f);
                target.setVisibility(View.INVISIBLE);
                flashAnimator.removeAllListeners();
                flashAnimator = null;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
                target.setVisibility(View.VISIBLE);
            }
        });

        flashAnimator.start();
    }

    @Override
    public void onError(Exception e) {
        takeButton.setVisibility(View.INVISIBLE);
        preview.setVisibility(View.INVISIBLE);
    }

    /**
     * Retained fragment that owns one background save; retention lets the AsyncTask outlive
     * activity recreation, and onAttach rebinds the activity that the result is delivered to.
     */
    public static class CaptureFragment extends Fragment {

        private CameraActivity activity;
        private AsyncTask<Void, Void, CropableFileSet.Item> captureTask;

        public CaptureFragment() {
            setRetainInstance(true);
        }

        /**
         * The add is committed, not executed at once; it is scheduled on the main thread before
         * the task starts, so activity is set by the time onPostExecute reads it.
         */
        public void startCapture(final Context context, FragmentManager manager,
                final DeviceFrame frame, final Orientation orientation, final byte[] data,
                final float[] points, CameraController controller) {

            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, "capture-frag");
            transaction.commit();

            // Sizes are read on the calling thread and captured as finals for the background work.
            final Camera.Size pictureSize = controller.getPictureSize();
            final Camera.Size previewSize = controller.getPreviewSize();

            captureTask = new AsyncTask<Void, Void, CropableFileSet.Item>() {

                @Override
                protected CropableFileSet.Item doInBackground(Void... params) {

                    final File imageFile = MediaFiles.createCameraFile(context);

                    // Writes the raw JPEG bytes to a new camera file, closing the stream even if
                    // the write fails.
                    try {
                        FileOutputStream out = new FileOutputStream(imageFile);
                        try {
                            out.write(data, 0, data.length);
                            out.flush();
                        } finally {
                            out.close();
                        }

                        //and overwrite EXIF tag to always start with "0" rotation.
                        try {
                            // Failures here are swallowed, so the image is still used even if its
                            // tag could not be rewritten.
                            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                            exif.saveAttributes();
                        } catch (IOException e) {}

                        // Fits the picture into the preview by aspect ratio. For example, a
                        // 4000x3000 picture (1.33) in a 1920x1080 preview (1.78) takes the first
                        // branch with s = 0.48, giving a scaled size of 1920x1440.
                        float previewWidth = previewSize.width;
                        float previewHeight = previewSize.height;
                        float pictureWidth = pictureSize.width;
                        float pictureHeight = pictureSize.height;

                        float scaledPreviewWidth, scaledPreviewHeight;
                        if(pictureWidth/pictureHeight < previewWidth/previewHeight) {
                            //stretch picture to the width of preview and leave holes at the top/bottom
                            float s = previewWidth/pictureWidth;
                            scaledPreviewHeight = s * pictureHeight;
                            scaledPreviewWidth = previewWidth;
                        }
                        else {
                            //stretch picture to the height of the preview and leave holes to the side
                            float s = previewHeight/pictureHeight;
                            scaledPreviewWidth = s * pictureWidth;
                            scaledPreviewHeight = previewHeight;
                        }

                        // Turns each x, y pair into a fraction of the scaled picture, editing the
                        // points array in place. Continuing the example, x gets no offset and is
                        // divided by 1920, while y gets (1440-1080)/2 = 180 added and is divided
                        // by 1440, so a preview y of 0 becomes 0.125.
                        for(int i=0; i < points.length; i += 2) {
                            //first compensate for the added holes at top/bottom (or side).
                            points[i] = (points[i] + (scaledPreviewWidth - previewWidth)/2.0f) / scaledPreviewWidth;
                            points[i + 1] = (points[i + 1] + (scaledPreviewHeight - previewHeight)/2.0f) / scaledPreviewHeight;
                        }

                        // Any failure while writing the file returns null instead, which
                        // addCroppedItem skips.
                        return new CropableFileSet.Item(frame, orientation, Uri.fromFile(imageFile), points);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(CropableFileSet.Item result) {
                    // Runs on the main thread; after delivering the result the fragment removes
                    // itself, allowing state loss because the activity may already have saved its
                    // state.
                    activity.addCroppedItem(result);
                    FragmentManager fm = getFragmentManager();
                    if (fm != null) {
                        fm.beginTransaction().remove(CaptureFragment.this).commitAllowingStateLoss();
                    }
                }
            };
            captureTask.execute();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            // Rebinds to the current activity on every attach, including after recreation while
            // this instance was retained.
            activity = (CameraActivity) context;
        }
    }
}
