/*
 * Static file helpers copy files, delete them, and build paths under external storage, the public
 * Pictures folder or the app's files directory. Each path builder creates its folder first. The
 * helpers also make randomly named and time-named temp files, and read or write text and bitmaps.
 * Most helpers swallow exceptions, so a caller learns of a failure only from the result. For
 * example, MainActivity compares file lengths after copy.
 */
package com.dorvoto.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;

public class FileUtil {

	/**
	 * One shared generator supplies the random bits for every temp file name.
	 */
	private static SecureRandom random = new SecureRandom();

	/**
	 * Any exception leaves dst missing, empty or partly written, and the caller is not told; the
	 * finally block closes whichever channels were opened.
	 */
	public static void copy(File src, File dst) {
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
			inChannel.close();
			outChannel.close();
		} catch (Exception e) {

		} finally {
			try {
				if (inChannel != null)
					inChannel.close();
			} catch (Exception e) {

			}
			try {
				if (outChannel != null)
					outChannel.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * If the immediate delete fails, the JVM retries the deletion when it exits.
	 */
	public static void delete(File file) {
		if (!file.delete())
			file.deleteOnExit();
	}

	public static File newExternalFile(Context context, String pathname, String name) {
		File sdcard = Environment.getExternalStorageDirectory();
		File appFolder = new File(sdcard, pathname);
		appFolder.mkdirs();

		return new File(appFolder, name);
	}

	public static File newExternalPicFile(Context context, String pathname, String name) {
		File sdcard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File appFolder = new File(sdcard, pathname);
		appFolder.mkdirs();

		return new File(appFolder, name);
	}

	public static File newInternalFile(Context context, String pathname, String name) {
		File storage = context.getFilesDir();
		File appFolder = new File(storage, pathname);
		appFolder.mkdirs();

		return new File(appFolder, name);
	}

	/**
	 * The returned path is directly inside the files directory and only names a file; nothing is
	 * written here.
	 */
	public static File newTempFile(Context context, String extension) {
		File storage = context.getFilesDir();
		new File(storage, "tmp").mkdirs();
		return new File(storage, randomName() + "." + extension);
	}

	private static String randomName() {
		// The name is 50 random bits written in base 32, so it has at most 10 digits and fewer
		// when the leading bits are zero.
		return new BigInteger(50, random).toString(32);
	}

	/**
	 * Lines are joined with their terminators removed. On any error it returns what was read so
	 * far, which is empty if the file could not be opened.
	 */
	public static String readFileToString(File file) {
		StringBuilder contents = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String text = null;
			while ((text = reader.readLine()) != null) {
				contents.append(text);
			}
			reader.close();
		} catch (Exception e) {

		} finally {
			try {
				reader.close();
			} catch (Exception e) {

			}
		}
		return contents.toString();
	}

	/**
	 * Errors are swallowed, so the file may be missing or partly written.
	 */
	public static void writeFile(File file, String contents) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(contents);
			writer.close();
		} catch (Exception e) {

		} finally {
			try {
				writer.close();
			} catch (Exception e) {

			}
		}
	}

	public static void writeJpg(File outputFile, Bitmap bitmap) {
		try {
			FileOutputStream outstr = new FileOutputStream(outputFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outstr);
			outstr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Android ignores the quality argument for PNG, so the 90 affects only the JPEG variant.
	 */
	public static void writePng(File outputFile, Bitmap bitmap) {
		try {
			FileOutputStream outstr = new FileOutputStream(outputFile);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, outstr);
			outstr.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The name uses the current time in milliseconds, so two calls in the same millisecond write
	 * to the same file.
	 */
	public static File writeTempFile(Context context, String contents) {
		File storage = context.getFilesDir();
		String name = "tmp_canvas_" + String.valueOf(System.currentTimeMillis());
		File tmpFile = new File(storage, name + ".json");
		FileUtil.writeFile(tmpFile, contents);
		return tmpFile;
	}
}
