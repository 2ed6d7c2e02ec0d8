/*
 * Provides default canvas settings and hooks: rotation is allowed, saves use PNG, and the start
 * and stop callbacks do nothing. New image and JSON files are random temp paths. A canvas document
 * is read from disk for file URIs and fetched over HTTP for any other scheme.
 */
package com.dorvoto.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;

public class Configuration {

	private Context context;

	public Configuration(Context context) {
		this.context = context;
	}

	public boolean allowRotation() {
		return true;
	}

	public Bitmap.CompressFormat getSaveCompressFormat() {
		return Bitmap.CompressFormat.PNG;
	}

	public void onActivityStart(CanvasActivity activity) {

	}

	public void onActivityStop(CanvasActivity activity) {

	}

	public File onCreateNewImageFile() {
		return FileUtil.newTempFile(context, "png");
	}

	public File onCreateNewJsonFile() {
		return FileUtil.newTempFile(context, "json");
	}

	/**
	 * For schemes other than "file", a synchronous OkHttp GET blocks the calling thread and
	 * returns the whole response body as text.
	 */
	public String onLoadCanvasUri(Uri uri) throws IOException {
		if ("file".equals(uri.getScheme())) {
			return FileUtil.readFileToString(new File(uri.getPath()));
		} else {
			OkHttpClient client = new OkHttpClient();
			Request.Builder ab = new Request.Builder();
			ab.url(uri.toString());
			return client.newCall(ab.build()).execute().body().string();
		}
	}

	public Uri onResolveImageToLoad(Uri src) {
		return src;
	}

	public Uri onResolveImportedImage(String uri, Uri raw, String mime) {
		return raw;
	}
}
