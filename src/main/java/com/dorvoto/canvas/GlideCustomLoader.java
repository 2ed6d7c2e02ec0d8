package com.dorvoto.canvas;

import android.content.Context;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.File;
import java.io.InputStream;

/**
 * Loads the images of raster elements through the Uri loader registered with Glide. An imported
 * image whose file is not written yet is loaded from its original.
 */
public class GlideCustomLoader implements StreamModelLoader<Uri> {
    private final ModelLoader<Uri, InputStream> uriLoader;

    public GlideCustomLoader(Context context) {
        uriLoader = Glide.buildStreamModelLoader(Uri.class, context);
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(Uri model, int width, int height) {
        String original = MappedImageStore.getInstance().getOriginal(model.toString());
        if (original != null && "file".equals(model.getScheme()) && !new File(model.getPath()).exists()) {
            model = Uri.parse(original);
        }
        return uriLoader.getResourceFetcher(model, width, height);
    }
}
