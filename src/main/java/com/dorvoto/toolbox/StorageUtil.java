/*
 * Static helpers for the app's image files: writing and deleting bitmaps in an "images" folder of
 * internal storage, creating empty camera capture files in a hidden folder of external app
 * storage, turning a content URI into a file URI through the media store, and screening URIs by
 * scheme, size and MIME type. The methods share no state, and each call builds its own paths from
 * the given Context.
 */
package com.dorvoto.toolbox;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.canvas.MimeTypes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageUtil {

	/**
	 * Writes into "images" under the app's internal files dir, replacing any file of that name, at
	 * quality 100 (PNG ignores quality). Null is returned when the file cannot be opened or written.
	 */
	public static File writeLocalBitmap(final Context context, final Bitmap bitmap, final String filename, final Bitmap.CompressFormat format) {
		final File imagesDir = new File(context.getFilesDir(), "images");
		final File newImage = new File(imagesDir, filename);
		FileOutputStream fout = null;

		try {
			// Only a missing file is created, along with its folders; an existing file is opened
			// and truncated by the stream below.
			if (!newImage.exists()) {
				newImage.getParentFile().mkdirs();
				newImage.createNewFile();
			}

			fout = new FileOutputStream(newImage);
			bitmap.compress(format, 100, fout);
		} catch (IOException e) {
			newImage.delete();
			return null;
		} finally {
			// When the stream failed to open, fout is still null here; the catch-all absorbs that
			// as well as any close error.
			try {
				fout.close();
			} catch (Exception e) {}
		}

		return newImage;
	}

	public static boolean deleteLocalImage(final Context context, final String filename) {
		final File imagesDir = new File(context.getFilesDir(), "images");
		final File image = new File(imagesDir, filename);

		// Returns false both when no such file exists and when the delete fails.
		return image.exists() && image.delete();
	}

	public static Uri getRealPathFromURI(final Context context, final Uri uri) {
		Uri realUri = uri;
		Cursor cursor = null;

		// Null and file-scheme URIs are returned as given; only other schemes reach the content
		// resolver.
		if (uri == null) {
			// Do nothing

		} else if ("file".equals(uri.getScheme())) {
			// do nothing

		} else {
			String realpath = null;

			// Any failure here, such as a null cursor, an empty result or a missing DATA column,
			// leaves realpath null, so the original URI is returned unchanged.
			try {
				final String[] filePathColumn = {MediaStore.Images.Media.DATA};
				cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
				cursor.moveToFirst();
				final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				realpath = cursor.getString(columnIndex);
				cursor.close();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
				} catch (Exception e2) {
				}
			}

			if (realpath != null) {
				realUri = Uri.fromFile(new File(realpath));
			}
		}

		return realUri;
	}

	public static File createCameraPictureFile(final Context context) {
		final File cameraDir = new File(context.getExternalFilesDir(null), ".camera");
		final File imageFile = new File(cameraDir, "pic_" + System.currentTimeMillis() + ".jpg");

		// A failed create is ignored, so the returned File may not exist on disk; callers get the
		// path either way.
		try {
			if (!imageFile.exists()) {
				imageFile.getParentFile().mkdirs();
				imageFile.createNewFile();
			}
		} catch (IOException e) {
		}

		return imageFile;
	}

	public static boolean isMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	public static boolean isImageFile(final String filename) {
		if (filename == null) {
			return false;
		} else if (MimeTypes.getMimeType(filename).startsWith("image")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isValidFile(final Uri fileUri) {
		boolean validFile = true;

		try {
			if (fileUri != null) {
				// Content URIs pass without checks, because no path or length is read for them.
				if ("content".equals(fileUri.getScheme())) {
					// Assume it's fine
				} else {
					final File file = new File(fileUri.getPath());
					String filename = file.getName();
					filename = filename.toLowerCase();

					// 8388608 bytes is 8 × 1024 × 1024, so a file of exactly that size is
					// rejected. The lower-cased name must also map to an image MIME type.
					if (file.length() < 8388608 && isImageFile(filename)) {
						// Valid file size and image
					} else {
						validFile = false;
					}
				}
			} else {
				validFile = false;
			}
		} catch (final Exception e) {
			validFile = false;
		}

		return validFile;
	}
}
