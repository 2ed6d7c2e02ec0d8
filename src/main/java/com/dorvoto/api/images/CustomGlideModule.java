/*
 * Configures Glide for the app. applyOptions sizes the memory cache and bitmap pool from the VM's
 * heap limit, in five tiers. registerComponents sends GlideUrl loads through an OkHttp client
 * whose read, write and connect timeouts come from TimeOuts.IMAGE_DOWNLOAD.
 */
package com.dorvoto.api.images;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.GlideModule;
import com.dorvoto.api.TimeOuts;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class CustomGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Cache sizes grow with the memory available to the app
        LruBitmapPool pool;
        // The heap limit in bytes; the tiers below compare it against 32, 64, 128 and 256 MiB.
        final long maxMem = Runtime.getRuntime().maxMemory();
        // Below 32 MiB the sizes are fixed rather than proportional. Example: a 24 MiB heap gets a
        // 4 MiB cache and a 2 MiB pool.
        if (maxMem < 1024 * 1024 * 32) {
            builder.setMemoryCache(new LruResourceCache(4 * 1024 * 1024));
            pool = new LruBitmapPool(2 * 1024 * 1024);
        } else if (maxMem < 1024 * 1024 * 64) {
            builder.setMemoryCache(new LruResourceCache(10 * 1024 * 1024));
            pool = new LruBitmapPool(5 * 1024 * 1024);
        } else if (maxMem < 1024 * 1024 * 128) {
            // Example: a 100 MiB heap (104857600 bytes) lands here, giving a 26214400-byte (25
            // MiB) cache and a 10485760-byte (10 MiB) pool.
            builder.setMemoryCache(new LruResourceCache((int) (maxMem / 4f)));
            pool = new LruBitmapPool((int) (maxMem / 10f));
        } else if (maxMem < 1024 * 1024 * 256) {
            builder.setMemoryCache(new LruResourceCache((int) (maxMem / 3f)));
            pool = new LruBitmapPool((int) (maxMem / 6f));
        } else {
            // Example: a 512 MiB heap gives about 204.8 MiB of cache and 102.4 MiB of pool.
            builder.setMemoryCache(new LruResourceCache((int) ((float) maxMem / 2.5)));
            pool = new LruBitmapPool((int) (maxMem / 5f));
        }

        // Every branch assigns pool, so it is always set here.
        builder.setBitmapPool(pool);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
        TimeOuts timeouts = TimeOuts.IMAGE_DOWNLOAD;
        OkHttpClient client = new OkHttpClient();
        client.setReadTimeout(timeouts.getReadSeconds(), TimeUnit.SECONDS);
        client.setWriteTimeout(timeouts.getWriteSeconds(), TimeUnit.SECONDS);
        client.setConnectTimeout(timeouts.getConnSeconds(), TimeUnit.SECONDS);
        // Replaces Glide's default network stack for GlideUrl to InputStream loads, so image
        // downloads use the timeouts set above.
        glide.register(
                GlideUrl.class,
                InputStream.class, new OkHttpUrlLoader.Factory(client)
        );
    }
}
