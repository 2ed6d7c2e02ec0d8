/*
 * Creates and finds files in the app's storage and checks picked media before upload. Camera
 * capture files go in a ".camera" folder under the external app files directory. Private,
 * random-named and bitmap files go under the internal files directory, and each of these paths
 * runs through getPrivateFile, which creates an empty file when none exists. resolveLocalUri turns
 * a content URI into a file URI through its "_data" column, and isUploadableImage accepts content
 * URIs or small local image files. One static SecureRandom backs every random name.
 */
package app.canvas;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class MediaFiles {

	private static SecureRandom random = new SecureRandom();

	public static File createCameraFile(Context context) {
		// The name comes from the current time in milliseconds, so two calls in the same
		// millisecond return the same, already created file.
		File directory = new File(context.getExternalFilesDir(null), ".camera");
		File file = new File(directory, "pic_" + System.currentTimeMillis() + ".jpg");
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				// An IOException is swallowed, so the returned File may not exist on disk; callers
				// get a path either way.
				file.createNewFile();
			}
		} catch (IOException e) {
		}
		return file;
	}

	public static Uri resolveLocalUri(Context context, Uri uri) {
		if (uri == null) {
			return null;
		} else if ("file".equals(uri.getScheme())) {
			return uri;
		}

		String filePath = null;
		Cursor cursor = null;
		try {
			String[] projection = { "_data" };
			// Any exception while querying or reading the "_data" column, including a null cursor,
			// leaves filePath null, so the original uri is returned unchanged.
			cursor = context.getContentResolver().query(uri, projection, null, null, null);
			cursor.moveToFirst();
			filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
				}
			}
		}

		if (filePath == null) {
			return uri;
		}

		return Uri.fromFile(new File(filePath));
	}

	public static boolean isImageMimeType(String file) {
		if (file == null) {
			return false;
		}

		return MimeTypes.getMimeType(file).startsWith("image");
	}

	public static boolean isUploadableImage(Uri image) {
		if (image == null) {
			return false;
		}

		try {
			// Content URIs are accepted without any size or type check.
			if ("content".equals(image.getScheme())) {
				return true;
			}

			File file = new File(image.getPath());
			long size = file.length();
			String name = file.getName().toLowerCase();
			// The limit is 8 * 1024 * 1024 = 8,388,608 bytes, and larger files are rejected.
			// File.length() is 0 for a missing file, so only the name's MIME type decides that
			// case.
			if (size < 8 * 1024 * 1024) {
				return isImageMimeType(name);
			}
		} catch (Exception e) {
		}

		return false;
	}

	public static File getPrivateFile(Context context, String directory, String fileName) {
		File dir = new File(context.getFilesDir(), directory);
		File file = new File(dir, fileName);
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		} catch (Exception e) {
		}
		return file;
	}

	public static File createRandomFile(Context context, String directory, String extension) {
		// Yields names such as "k3x9a0qz.png", one of 36^8. On a repeat name, getPrivateFile
		// returns the existing file instead of a new one.
		String fileName = randomString(8) + "." + extension;
		return getPrivateFile(context, directory, fileName);
	}

	public static String randomString(int length) {
		StringBuilder builder = new StringBuilder(length);
		String characters = "0123456789abcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < length; i ++) {
			builder.append(characters.charAt(random.nextInt(characters.length())));
		}
		return builder.toString();
	}

	public static File saveBitmap(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat format) {
		File file = MediaFiles.getPrivateFile(context, "images", fileName);
		FileOutputStream fileStream = null;
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			fileStream = new FileOutputStream(file);
			// Quality 100 is the highest setting. If an IOException occurs, the partly written
			// file is deleted and null is returned.
			bitmap.compress(format, 100, fileStream);
		} catch (IOException e) {
			file.delete();
			return null;
		} finally {
			try {
				fileStream.close();
			} catch (Exception e) {
			}
		}
		return file;
	}
}
