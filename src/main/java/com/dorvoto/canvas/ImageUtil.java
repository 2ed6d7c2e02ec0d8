package com.dorvoto.canvas;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

	/**
	 * This holder has no setters, and each value is fixed when importPickedImg creates it.
	 */
	public static final class FileImageData {

		private String uri;
		private int width;
		private int height;
		private String extension;

		FileImageData(String uri, int width, int height, String extension) {
			this.uri = uri;
			this.width = width;
			this.height = height;
			this.extension = extension;
		}

		public String getExtension() {
			return extension;
		}

		public int getHeight() {
			return height;
		}

		public String getUri() {
			return uri;
		}

		public int getWidth() {
			return width;
		}
	}

	public static FileImageData importPickedImg(Context context, Uri selectedImage) {

		ContentResolver contentResolver = context.getContentResolver();
		String extension = contentResolver.getType(selectedImage);

		// When the resolver reports no type, it is guessed from the path suffix. Any other suffix
		// leaves it null, which ends up as "jpg" below.
		if (null == extension) {
			String path = selectedImage.getPath();
			path = path.toLowerCase();

			if (path.endsWith("jpg") || path.endsWith("jpeg"))
				extension = "image/jpg";
			if (path.endsWith("png"))
				extension = "image/png";
		}

		extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(extension);

		// "jpeg" is normalised to "jpg", and an unknown or empty extension also defaults to "jpg".
		if (!TextUtils.isEmpty(extension) && extension.equals("jpeg"))
			extension = "jpg";
		if (TextUtils.isEmpty(extension))
			extension = "jpg";

		File extWorkDir = new File(context.getExternalFilesDir(null), ".imported");
		// The copy is named and reported with the computed extension, "jpg" when it is unknown.
		File extWorkImgFile = new File(extWorkDir, "pic_" + System.currentTimeMillis() + "." + extension);
		InputStream input = null;
		OutputStream output = null;

		boolean failed = false;

		try {
			// The folder and empty file are created first, then the bytes are streamed in
			// 1024-byte chunks.
			extWorkImgFile.getParentFile().mkdirs();
			extWorkImgFile.createNewFile();

			input = contentResolver.openInputStream(selectedImage);
			output = new FileOutputStream(extWorkImgFile);

			byte[] buffer = new byte[1024];
			int read;

			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} catch (Exception e) {
			failed = true;
		} finally {
			// The streams are closed even after a failure; a stream that was never opened makes
			// close throw, and that exception is ignored.
			try {
				input.close();
			} catch (Exception e) {
			}
			try {
				output.close();
			} catch (Exception e) {
			}
		}

		if (failed)
			return null;

		// find width and height of image
		int height = 0, width = 0;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decoding bounds only fills outWidth and outHeight without allocating pixels; if the copy
		// cannot be decoded, Android sets both to -1.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(extWorkImgFile.getPath(), options);

		height = options.outHeight;
		width = options.outWidth;

		return new FileImageData("file://" + extWorkImgFile.getAbsolutePath(), width, height, extension);
	}

	public void put(String filename, String url) {

	}
}
