/*
 * Reads icons from a local icon search and icon set endpoint over HTTP/1.1 only. load builds
 * either a search URL or a set listing URL and adds paging and filter parameters. The base class
 * then fetches the reply and decodes it into a Wrapper, whose icons array becomes the result list.
 * Each IconSetItem is itself the StockImageData and takes its URLs and size from its 512 and 128
 * raster entries.
 */
package com.dorvoto.canvas.stock.providers;

import android.content.res.Resources;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class IconFinderProvider extends StockImageProvider<IconFinderProvider.Wrapper> {

    private String clientUrl = "http://127.0.0.1:8765/iconfinder/v2";

    private int pageCount = 30;

    public IconFinderProvider() {
        super(true);
    }

    @Override
    public int getIconPadding(final Resources res) {
        return (int) res.getDimension(R.dimen.stock_image_padding_iconfinder);
    }

    @Override
    public int getNumColResId() {
        return R.integer.columns_icon_finder;
    }

    @Override
    public int getTitle() {
        return R.string.title_iconfinder;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public List<StockImageData> load(String query, int page) throws IOException {

        final StringBuilder sb = new StringBuilder();

        sb.append(clientUrl);

        // A search puts its own query parameter first, so the shared parameters follow "&"; the
        // listing path ends in "?" instead.
        if (query != null) {
            sb.append("/icons/search?query=").append(URLEncoder.encode(query, "UTF-8"));
            sb.append("&");
        } else {
            sb.append("/iconsets/pictype-free-vector-icons/icons?");
        }

        // page is zero based and becomes an item offset: page 2 with 30 per page gives
        // count=30&offset=60.
        sb.append("count=" + pageCount).append("&offset=" + page * pageCount).append("&licence=commercial-nonattribution").append("&premium=0").append("&minimum_size=512");

        return super.loadJson(sb.toString(), Wrapper.class);

    }

    @Override
    public int pageSize() {
        return pageCount;
    }

    @Override
    protected List<StockImageData> toStockImageDataList(Wrapper response) {

        final List<StockImageData> items = new ArrayList<>();

        // The reply object has no "results" key, so the base class keeps the whole body and icons
        // is filled from its "icons" array.
        for (IconSetItem i : response.icons) {
            items.add(i);
        }

        return items;

    }

    public static class Wrapper {

        private IconSetItem[] icons;

    }

    public static class IconSetItem implements StockImageData {

        /**
         * Filled from the "raster_sizes" array through the snake_case naming policy.
         */
        private RasterSize[] rasterSizes;

        /**
         * Linear search for the entry whose size equals the argument; returns null when none
         * matches.
         */
        private RasterSize getRasterSize(final int size) {
            for (RasterSize r : rasterSizes) {
                if (r.size == size) {
                    return r;
                }
            }
            return null;
        }

        @Override
        public int getId() {
            // Derived from the 512 preview URL, so items sharing that URL share an id.
            return getLargeUrl().hashCode();
        }

        @Override
        public String getLargeUrl() {
            return getRasterSize(512).formats[0].previewUrl;
        }

        @Override
        public String getThumbUrl() {
            final RasterSize r = getRasterSize(128);
            // Prefers the 128 preview and falls back to the 512 one when there is no 128 entry.
            return r == null ? getRasterSize(512).formats[0].previewUrl : getRasterSize(128).formats[0].previewUrl;
        }

        @Override
        public int getWidth() {
            // Width, height and extension all read the 512 entry and its first format, as
            // getLargeUrl does.
            return getRasterSize(512).sizeWidth;
        }

        @Override
        public int getHeight() {
            return getRasterSize(512).sizeHeight;
        }

        @Override
        public String getExtension() {
            return getRasterSize(512).formats[0].format;
        }

        public static class RasterSize {
            int size;
            int sizeWidth;
            int sizeHeight;
            Format[] formats;
        }

        public static class Format {
            String format;
            String previewUrl;
            String downloadUrl;
        }

    }

}
