/*
 * Reads photos from a local endpoint, either as a keyword search or as a plain listing. load
 * builds the URL with the client id, page size and a one-based page number, and prints the URL
 * with the id masked. The base class decodes the reply into an UnsplashItem array. Each item
 * serves directly as a StockImageData, using its "regular" URL as the large image and its "thumb"
 * URL as the thumbnail.
 */
package com.dorvoto.canvas.stock.providers;

import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UnsplashProvider extends StockImageProvider<UnsplashProvider.UnsplashItem[]> {

    private int pageCount = 30;
    private String clientUrl = "http://127.0.0.1:8765/unsplash";
    /**
     * Sent as client_id on every request and masked in the printed URL.
     */
    private String clientId = "YOUR_UNSPLASH_CLIENT_ID";

    public UnsplashProvider() {
        super(false);
    }

    @Override
    public int getIconPadding(final Resources res) {
        return 0;
    }

    @Override
    public int getNumColResId() {
        return R.integer.columns_unsplash;
    }

    @Override
    public int getTitle() {
        return R.string.title_unsplash;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public List<StockImageData> load(String query, int page) throws IOException {

        final StringBuilder sb = new StringBuilder();

        sb.append(clientUrl);

        // A search uses the /search/photos path with its query first, so client_id follows "&";
        // the plain listing starts its parameters with "?".
        if (query != null) {
            // Uri.encode percent-encodes the query so spaces and reserved characters cannot break
            // the parameter list.
            sb.append("/search/photos/?query=" + Uri.encode(query));
            sb.append( "&client_id=");
        } else {
            sb.append("/photos").append("?client_id=");
        }

        sb.append(clientId);
        sb.append("&per_page=" + pageCount);
        sb.append("&page=");
        sb.append(page + 1); // zero indexed
        sb.append("&content_filter=high&safe=true");

        // Every occurrence of the client id is replaced by a marker before printing.
        System.out.println("Calling load " + sb.toString().replace(clientId, "<client_id>"));

        // A search reply is an object whose "results" array the base class extracts. The photo
        // listing is already an array and is used as it is.
        return super.loadJson(sb.toString(), UnsplashItem[].class);

    }

    @Override
    public int pageSize() {
        return pageCount;
    }

    @Override
    protected List<StockImageData> toStockImageDataList(final UnsplashItem[] response) {

        final List<StockImageData> items = new ArrayList<>();

        for (UnsplashItem u : response) {
            items.add(u);
        }

        return items;

    }

    public static class UnsplashItem implements StockImageData {

        private int width;
        private int height;
        private Urls urls;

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

        @Override
        public int getId() {
            return getLargeUrl().hashCode();
        }

        @Override
        public String getLargeUrl() {
            // This URL is also the source of getId's hash, so items with the same regular URL
            // share an id.
            return urls.regular;
        }

        @Override
        public String getThumbUrl() {
            return urls.thumb;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        public static class Urls {
            String raw;
            String full;
            String regular;
            String small;
            String thumb;
        }

    }

}
