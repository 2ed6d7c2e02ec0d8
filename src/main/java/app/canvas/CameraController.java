package app.canvas;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;

/**
 * Sets up an opened camera for a screen: the largest picture size, the preview size closest to
 * the picture's shape, and the display orientation of the activity's screen. Pictures stay in the
 * camera's own orientation.
 */
public class CameraController {

	public interface ErrorListener {
		void onError(Exception e);
	}

	private final Camera camera;
	private final Camera.Size pictureSize;
	private final Camera.Size previewSize;
	private final int displayOrientation;
	private ErrorListener errorListener;

	public CameraController(Activity activity, Camera camera, int index) {
		this.camera = camera;

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(index, info);
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		// The front camera is mirrored, so its rotation runs the other way.
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			displayOrientation = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(displayOrientation);

		Camera.Parameters params = camera.getParameters();
		Camera.Size largest = null;
		for (Camera.Size size : params.getSupportedPictureSizes()) {
			if (largest == null || size.width * size.height > largest.width * largest.height) {
				largest = size;
			}
		}
		params.setPictureSize(largest.width, largest.height);
		Camera.Size preview = closestShape(params.getSupportedPreviewSizes(),
				largest.width / (float) largest.height);
		params.setPreviewSize(preview.width, preview.height);
		List<String> focusModes = params.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
			params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		}
		camera.setParameters(params);
		pictureSize = largest;
		previewSize = preview;

		camera.setErrorCallback(new Camera.ErrorCallback() {
			@Override
			public void onError(int error, Camera camera) {
				if (errorListener != null) {
					errorListener.onError(new RuntimeException("camera error " + error));
				}
			}
		});
	}

	/**
	 * Of the sizes whose width/height is nearest the ratio, the largest.
	 */
	private static Camera.Size closestShape(List<Camera.Size> sizes, float ratio) {
		Camera.Size best = null;
		float bestDiff = Float.MAX_VALUE;
		for (Camera.Size size : sizes) {
			float diff = Math.abs(size.width / (float) size.height - ratio);
			if (diff < bestDiff - 0.01f ||
					(diff < bestDiff + 0.01f && size.width * size.height > best.width * best.height)) {
				best = size;
				bestDiff = Math.min(diff, bestDiff);
			}
		}
		return best;
	}

	public void setErrorListener(ErrorListener listener) {
		this.errorListener = listener;
	}

	public int getDisplayOrientation() {
		return displayOrientation;
	}

	public Camera.Size getPictureSize() {
		return pictureSize;
	}

	/**
	 * The preview size in the camera's orientation.
	 */
	public Camera.Size getPreviewSize() {
		return previewSize;
	}

	/**
	 * The preview size as shown: width and height swapped when the display orientation is 90 or
	 * 270 degrees.
	 */
	public Camera.Size getOptimalPreviewSize() {
		if (displayOrientation % 180 != 0) {
			return camera.new Size(previewSize.height, previewSize.width);
		}
		return previewSize;
	}

	public void startPreview(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			if (errorListener != null) {
				errorListener.onError(e);
			}
		}
	}

	public void stopPreview() {
		camera.stopPreview();
	}

	/**
	 * The camera stops its preview for a picture; it is started again once the JPEG has been
	 * handed over.
	 */
	public void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		camera.takePicture(shutter, raw, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				jpeg.onPictureTaken(data, camera);
				camera.startPreview();
			}
		});
	}

	public void release() {
		camera.stopPreview();
		camera.release();
	}
}
