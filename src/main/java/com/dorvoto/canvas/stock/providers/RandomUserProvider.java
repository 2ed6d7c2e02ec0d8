/*
 * Reads portrait images page by page from a local endpoint and takes no query. load asks for
 * pageCount results on the given page. The base class decodes the reply into a RandomUserItem
 * array, and each element serves directly as a StockImageData item. Every item reports its large
 * picture URL and a fixed 200 by 200 size.
 */
package com.dorvoto.canvas.stock.providers;

import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RandomUserProvider extends StockImageProvider<RandomUserProvider.RandomUserItem[]> {

    private String clientUrl = "http://127.0.0.1:8765/randomuser";
    private int pageCount = 30;

    public RandomUserProvider() {
        // false keeps OkHttp's default protocol list.
        super(false);
    }

    @Override
    public int getIconPadding(final Resources res) {
        return 0;
    }

    @Override
    public int getNumColResId() {
        return R.integer.columns_random_user;
    }

    @Override
    public int getTitle() {
        return R.string.title_randomuser;
    }

    @Override
    public boolean isSearchable() {
        return false;
    }

    @Override
    public List<StockImageData> load(String query, int page) throws IOException {

        // The query is ignored. When the reply is an object, the base class hands its "results"
        // array to Gson, so the decoded type is the array itself.
        return super.loadJson(clientUrl + "?results=" + pageCount + "&page=" + page, RandomUserItem[].class);

    }

    @Override
    public int pageSize() {
        return pageCount;
    }

    @Override
    protected List<StockImageData> toStockImageDataList(RandomUserItem[] response) {

        final List<StockImageData> items = new ArrayList<>();

        // The array elements are the StockImageData items, kept in reply order.
        for (RandomUserItem i : response) {
            items.add(i);
        }

        return items;

    }

    public static class Wrapper {

        private RandomUserItem[] results;

    }

    public static class RandomUserItem implements StockImageData {

        private Picture picture;

        @Override
        public int getId() {
            return getLargeUrl().hashCode();
        }

        @Override
        public String getLargeUrl() {
            return picture.large;
        }

        @Override
        public String getThumbUrl() {
            // The thumbnail is the large picture as well.
            return picture.large;
        }

        @Override
        public int getWidth() {
            // Width and height are fixed values, not read from the reply.
            return 200;
        }

        @Override
        public int getHeight() {
            return 200;
        }

        @Override
        public String getExtension() {
            // Always reported as jpg
            final String extension = MimeTypeMap.getFileExtensionFromUrl(getLargeUrl()).toLowerCase();
            if (!TextUtils.isEmpty(extension)) {
                if (extension.equals("jpeg")) {
                    return "jpg";
                }
            }
            return "jpg";
        }

        public static class Picture {
            String large;
            String medium;
            String thumbnail;
        }

    }

}
