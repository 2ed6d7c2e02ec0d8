/*
 * Lets the user pick a stock image from one of several online providers, chosen by the "tool"
 * extra, and returns the chosen image's thumbnail and large URLs, extension and size as the
 * activity result. Results arrive a page at a time from a single AsyncTaskLoader with id 0 and are
 * kept in a ProviderCache. That cache sits in a static map per tool, so pages and the last search
 * outlive one activity instance within the process. A load runs load →
 * ImageLoader.loadInBackground → onLoadFinished → ProviderCache.setLoadResults → updateViews,
 * which gives the flat list to GalleryAdaptor and shows one of the grid, spinner, failure or
 * no-results views. Scrolling the footer into view fetches the next page, while searching, closing
 * search or tapping the failure view restart at page 0.
 */
package com.dorvoto.canvas;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.LoaderManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.canvas.stock.StockImageData;
import com.dorvoto.canvas.stock.StockImageProvider;
import com.dorvoto.canvas.stock.providers.IconFinderProvider;
import com.dorvoto.canvas.stock.providers.RandomUserProvider;
import com.dorvoto.canvas.stock.providers.UnsplashProvider;
import com.dorvoto.canvas.view.StockPhotoView;
import com.dorvoto.canvas.view.ToolMenu;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockImagePicker extends AppCompatActivity implements LoaderManager.LoaderCallbacks<List<StockImageData>>, View.OnClickListener, SearchToolbar.OnSearchListener {
    /**
     * Static and keyed by tool, so an entry lives as long as the process rather than the activity,
     * and onCreate reuses the entry for its tool.
     */
    private static Map<ToolMenu.Tool, ProviderCache> CACHES = new HashMap<>();
    private View failedView;
    private StockImageProvider provider;
    private RecyclerView recyclerGallery;
    private SearchToolbar toolbar;
    private GalleryAdaptor galleryAdapter;
    private View loadingView;
    private View noResults;
    /**
     * Current query; null stands for the provider's default listing and is also the key that
     * listing is cached under.
     */
    private String search;
    /**
     * Cache entry for this activity's tool. The loader only reads it to reuse a stored page;
     * results are written into it in onLoadFinished.
     */
    private ProviderCache cache;
    private StaggeredGridLayoutManager manager;

    /**
     * Null-safe equality: two nulls match, so the default listing compares equal to itself.
     */
    static boolean compare(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search", search);
    }

    /**
     * Starts or reuses loader 0 for this search and page, then refreshes the views at once so the
     * spinner shows while the load runs. Calling setLoading first clears any earlier failure, so a
     * retry shows the loading view instead of the failure view.
     */
    private void load(String search, int page) {
        this.search = search;
        Bundle bundle = new Bundle();
        bundle.putString("search", search);
        bundle.putInt("page", page);
        cache.setLoading(search);

        LoaderManager loaderManager = getSupportLoaderManager();
        ImageLoader loader = (ImageLoader) loaderManager.<List<StockImageData>>getLoader(0);
        if (loader == null) {
            loaderManager.initLoader(0, bundle, this);
        } else {
            // A loader already fetching or holding this exact search and page is left alone. Any
            // other request, including a retry after a failed load, restarts it with the new
            // arguments.
            if (loader.isLoadingOrLoaded(search, page)) {
                //already loading
            } else {
                loaderManager.restartLoader(0, bundle, this);
            }
        }
        updateViews(cache);
    }

    /**
     * Derives everything shown from the cache for the current search. Paging is offered only when
     * the newest page came back full. With a page size of 30, pages of 30 and 30 allow another
     * page, while 30 and 12 do not. No pages or a failed last load never allow it.
     */
    private void updateViews(ProviderCache cache) {
        List<StockImageData> data = cache.getAll(search);
        int lastPageSize = cache.lastPageSize(search);
        boolean lastLoadFailed = cache.lastLoadFailed(search);
        boolean canPage = lastPageSize == provider.pageSize() && cache.getPageCount(search) > 0 && !lastLoadFailed;
        galleryAdapter.setData(data, canPage, provider.getIconPadding(getResources()));

        // All four state views are hidden first so exactly one ends up visible. With no images,
        // stored but empty pages mean no results, a failed last load means the failure view, and
        // otherwise a load is still pending.
        loadingView.setVisibility(View.INVISIBLE);
        failedView.setVisibility(View.INVISIBLE);
        recyclerGallery.setVisibility(View.INVISIBLE);
        noResults.setVisibility(View.INVISIBLE);
        if (data.size() == 0) {
            if (cache.getPageCount(search) > 0) {
                noResults.setVisibility(View.VISIBLE);
            } else if (cache.lastLoadFailed(search)) {
                failedView.setVisibility(View.VISIBLE);
            } else {
                loadingView.setVisibility(View.VISIBLE);
            }
        } else {
            recyclerGallery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the failure view registers this listener; tapping it retries the current search from
     * page 0.
     */
    public void onClick(View view) {
        if (view == failedView) {
            load(search, 0);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_photo_picker);

        // The tool extra picks the provider, and any other tool value falls back to Unsplash.
        ToolMenu.Tool tool = (ToolMenu.Tool) getIntent().getSerializableExtra("tool");
        switch (tool) {
            case IMG_ICON_FINDER:
                provider = new IconFinderProvider();
                break;
            case IMG_UNSPLASH:
                provider = new UnsplashProvider();
                break;
            case IMG_RANDOM_USER:
                provider = new RandomUserProvider();
                break;
            default:
                provider = new UnsplashProvider();
                break;
        }
        // Reuses the cache left by an earlier instance for this tool, so earlier pages show
        // without reloading.
        cache = CACHES.get(tool);
        if (cache == null) {
            cache = new ProviderCache();
            CACHES.put(tool, cache);
        }

        toolbar = (SearchToolbar) findViewById(R.id.search_toolbar);
        toolbar.addOnSearchListener(this);
        toolbar.getBaseToolbar().setTitle(provider.getTitle());
        toolbar.getBaseToolbar().setNavigationIcon(R.drawable.icon_cancel_white_24dp);
        setSupportActionBar(toolbar.getBaseToolbar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerGallery = (RecyclerView) findViewById(R.id.image_grid);
        loadingView = findViewById(R.id.loading);
        noResults = findViewById(R.id.no_results);
        failedView = findViewById(R.id.load_failed);
        failedView.setOnClickListener(this);

        // Restores the search last loaded for this tool into the toolbar, so the shown query
        // matches the cached results.
        search = cache.getLastSearch();
        if (search != null) {
            toolbar.showSearch(false, search);
        }

        galleryAdapter = new GalleryAdaptor(this);
        galleryAdapter.setOnItemClickListener(new GalleryAdaptor.OnItemClickListener() {
            public void onClick(StockImageData data) {
                // Returns the picked image's data plus every extra of the launching intent, so the
                // caller gets back what it passed in, such as the tool.
                Intent result = new Intent();
                result.putExtra("stock-thumb", data.getThumbUrl());
                result.putExtra("stock-large", data.getLargeUrl());
                result.putExtra("stock-ext", data.getExtension());
                result.putExtra("stock-width", data.getWidth());
                result.putExtra("stock-height", data.getHeight());
                result.putExtras(getIntent());

                setResult(RESULT_OK, result);
                finish();
            }
        });

        // Column count comes from a provider-specific integer resource; the grid stacks that many
        // staggered columns vertically.
        int numCol = getResources().getInteger(provider.getNumColResId());
        manager = new StaggeredGridLayoutManager(numCol, StaggeredGridLayoutManager.VERTICAL);
        // With no item animator, the full refreshes done by setData redraw without animating.
        recyclerGallery.setItemAnimator(null);
        recyclerGallery.setLayoutManager(manager);
        recyclerGallery.setAdapter(galleryAdapter);
        recyclerGallery.addOnScrollListener(new SpinnerVisibleListener());

        // Page 0 is fetched only when nothing is cached for this search; otherwise the cached
        // images show directly.
        if (!cache.hasResults(search)) {
            load(search, 0);
        }

        updateViews(cache);
    }

    /**
     * Builds loader 0 from the bundle given by load. With no bundle it loads page 0 of the default
     * listing.
     */
    public android.support.v4.content.Loader<List<StockImageData>> onCreateLoader(int id, Bundle args) {
        String search = args == null ? null : args.getString("search");
        int page = args == null ? 0 : args.getInt("page");
        return new ImageLoader(this, provider, search, page, cache);
    }

    /**
     * The search action is offered only when the provider supports searching. The method still
     * returns true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (provider.isSearchable()) {
            inflater.inflate(R.menu.menu_stock_picker, menu);
        }
        return true;
    }

    /**
     * Stores the result under the loader's own search and page, not the activity's current fields,
     * so it lands in the right cache slot. A null result marks that search's last load as failed.
     */
    public void onLoadFinished(android.support.v4.content.Loader<List<StockImageData>> loader, List<StockImageData> data) {
        ImageLoader l = (ImageLoader) loader;

        cache.setLoadResults(l.page, l.search, data);
        updateViews(cache);
    }

    /**
     * Drops the adapter's reference to the list the loader delivered.
     */
    public void onLoaderReset(android.support.v4.content.Loader<List<StockImageData>> loader) {
        galleryAdapter.setData(null, false, 0);
    }

    /**
     * Home closes the picker without setting a result, and the search item opens the toolbar's
     * search field. Every item is reported as handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.action_search) {
            toolbar.showSearch(true);
        }
        return true;
    }

    /**
     * Closing search returns to the default listing, which is cached under the null key.
     */
    public void onSearchClosed() {
        load(null, 0);
    }

    public void onSearchOpened() {

    }

    public void onSearchTextChange(String s) {

    }

    /**
     * Trimming makes " cats " and "cats" share one cache entry.
     */
    public void onSearchTextConfirmed(String s) {
        load(s.trim(), 0);
    }

    /**
     * Per-provider store of loaded pages, with one SearchCache per search string and the search of
     * the last finished load. The null search is a valid key here, which HashMap allows.
     */
    public static class ProviderCache {
        private String lastSearchLoad;
        private Map<String, SearchCache> cached = new HashMap<>();

        /**
         * Creates an entry on first access, so even read-only queries add an empty entry for an
         * unseen search and never get null.
         */
        private SearchCache get(String search) {
            SearchCache v = cached.get(search);
            if (v == null) {
                v = new SearchCache();
                cached.put(search, v);
            }
            return v;
        }

        /**
         * Returns a view of the first size elements. size must lie between 0 and the list's size,
         * or subList throws IndexOutOfBoundsException.
         */
        public static <T> List<T> shrinkTo(List<T> list, int size) {
            return list.subList(0, size);
        }

        public List<StockImageData> getAll(String search) {
            return get(search).all;
        }

        public String getLastSearch() {
            return lastSearchLoad;
        }

        /**
         * Returns null when the index is out of range; ImageLoader treats null or an empty page as
         * a signal to ask the provider.
         */
        public List<StockImageData> getPage(String search, int page) {
            if (page >= 0 && get(search).pages.size() > page) {
                return get(search).pages.get(page);
            } else {
                return null;
            }
        }

        public int getPageCount(String search) {
            return get(search).pages.size();
        }


        public boolean hasResults(String search) {
            return get(search).all.size() > 0;
        }

        public boolean lastLoadFailed(String search) {
            return get(search).lastLoadFailed;
        }

        /**
         * Size of the newest page, or -1 when none is stored.
         */
        public int lastPageSize(String search) {
            SearchCache cache = get(search);
            if (cache.pages.size() > 0) {
                return cache.pages.get(cache.pages.size() - 1).size();
            } else {
                return -1;
            }
        }

        /**
         * Pages are 0-based, so the next index is the stored page count: after pages 0 and 1 it
         * returns 2.
         */
        public int nextPage(String search) {
            return get(search).pages.size();
        }


        /**
         * On success, keeps the first page pages and appends data, so the new data sits at index
         * page and any later pages are dropped. With three pages stored, reloading page 0 leaves
         * only the new page 0. page must not exceed the page count. On failure (null) the pages
         * stay as they were and only the flag is set. The flat list is rebuilt either way.
         */
        public void setLoadResults(int page, String search, List<StockImageData> data) {
            SearchCache cache = get(search);
            // Recorded even when the load failed, so onCreate restores this search next time.
            lastSearchLoad = search;
            if (data != null) {
                cache.pages = shrinkTo(cache.pages, page);
                cache.pages.add(data);
            }
            cache.lastLoadFailed = data == null;
            cache.updateAll();
        }

        /**
         * Called before each load, so an earlier failure does not show while the new load is
         * pending.
         */
        public void setLoading(String search) {
            get(search).lastLoadFailed = false;
        }


        /**
         * Holds the pages in page order and all, their concatenation. updateAll rebuilds all after
         * every result, so getAll can return the flat list without copying.
         */
        private class SearchCache {
            private List<List<StockImageData>> pages = new ArrayList<>();
            private boolean lastLoadFailed;
            private List<StockImageData> all = new ArrayList<>();

            private void updateAll() {
                all = new ArrayList<>();
                for (List<StockImageData> pageData : pages) {
                    for (StockImageData item : pageData) {
                        all.add(item);
                    }
                }
            }
        }
    }

    /**
     * Shows the images and, when another page can load, one spinner item after them. Stable ids
     * are on and come from the thumbnail URL's hash code, so RecyclerView can match views across
     * the full refreshes done by setData.
     */
    public static class GalleryAdaptor extends RecyclerView.Adapter<GalleryAdaptor.ViewHolder> implements View.OnClickListener {

        private int SPINNER = 0;
        private int ITEM = 1;
        private OnItemClickListener onItemClickListener;
        private Context mContext;
        private List<StockImageData> data;
        private boolean canPage;
        private int padding;

        public GalleryAdaptor(Context context) {
            this.mContext = context;
            setHasStableIds(true);
        }

        /**
         * Replaces the list and the paging flag and redraws everything. The new padding affects
         * only image views created after this call.
         */
        private void setData(List<StockImageData> data, boolean canPage, int padding) {
            this.data = data;
            this.padding = padding;
            this.canPage = canPage;
            notifyDataSetChanged();
        }

        /**
         * Requires at least one image, so an empty list never shows a lone spinner.
         */
        private boolean showLoadingFooter() {
            return canPage && getImageCount() > 0;
        }

        public int getImageCount() {
            return data == null ? 0 : data.size();
        }

        /**
         * Adds one position for the footer: 10 images with paging give 11 items, at positions 0 to
         * 10.
         */
        public int getItemCount() {
            int numImages = getImageCount();
            return showLoadingFooter() ? numImages + 1 : numImages;
        }

        /**
         * The footer gets the fixed id -1.
         */
        public long getItemId(int position) {
            if (showLoadingFooter() && isLast(position)) {
                return -1;
            } else {
                return data != null ? data.get(position).getThumbUrl().hashCode() : position;
            }
        }

        public int getItemViewType(int position) {
            return showLoadingFooter() && isLast(position) ? SPINNER : ITEM;
        }

        /**
         * Compares against the count that includes the footer. With 10 images and a footer, only
         * position 10, the spinner, is last.
         */
        public boolean isLast(int position) {
            return position == getItemCount() - 1;
        }

        /**
         * Views are created without a parent, so they may have no layout params yet;
         * staggered-grid params are added here. The spinner spans all columns, and each image
         * takes one column and gets its data.
         */
        public void onBindViewHolder(ViewHolder holder, int position) {
            StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.itemView.setLayoutParams(layoutParams);
            }
            boolean fullSpan = false;
            if (getItemViewType(position) == ITEM) {
                StockImageData dto = data.get(position);
                StockPhotoView view = (StockPhotoView) holder.itemView;
                view.setStockImageData(dto);
            } else {
                fullSpan = true;
            }
            layoutParams.setFullSpan(fullSpan);
        }

        /**
         * One listener is shared by every image view; it forwards the data of the tapped view.
         */
        public void onClick(View v) {
            StockPhotoView view = (StockPhotoView) v;
            if (onItemClickListener != null) {
                onItemClickListener.onClick(view.getStockImageData());
            }
        }

        /**
         * Images become StockPhotoViews built with the current padding; the other view type gets
         * the inflated spinner layout.
         */
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ITEM) {
                StockPhotoView view = new StockPhotoView(mContext, padding);
                view.setOnClickListener(this);
                return new ViewHolder(view);
            } else {
                View view = View.inflate(mContext, R.layout.widget_stock_photo_spinner, null);
                return new ViewHolder(view);
            }
        }


        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        public interface OnItemClickListener {
            public void onClick(StockImageData data);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View itemView) {
                super(itemView);

            }
        }

    }

    /**
     * Fetches one page for one search on a background thread, reusing a non-empty cached page and
     * otherwise asking the provider. An IOException yields a null result, which onLoadFinished
     * records as a failed load. isLoading and loadSuccess let the activity tell whether this
     * loader already covers a request.
     */
    public static class ImageLoader extends android.support.v4.content.AsyncTaskLoader<List<StockImageData>> {
        private ProviderCache cached;
        private String search;
        private int page;
        private StockImageProvider provider;
        private boolean loadSuccess;
        private boolean isLoading;

        public ImageLoader(Context context, StockImageProvider provider, String search, int page, ProviderCache cached) {
            super(context);
            this.cached = cached;
            this.search = search;
            this.page = page;
            this.provider = provider;
            // Marks the content as changed so the first onStartLoading sees takeContentChanged()
            // as true and forces the load.
            onContentChanged();
        }

        /**
         * True only while this exact search and page is in flight or has loaded successfully.
         * After a failure it is false, so a retry restarts the loader.
         */
        public boolean isLoadingOrLoaded(String search, int page) {
            return (isLoading || loadSuccess) && this.page == page && compare(search, this.search);
        }

        public List<StockImageData> loadInBackground() {
            isLoading = true;
            // A cached page is reused as it is. onLoadFinished then stores it again at index
            // page.
            List<StockImageData> stockItems = cached.getPage(search, page);
            if (stockItems != null && stockItems.size() > 0) {
                isLoading = false;
                loadSuccess = true;
                return stockItems;
            } else {
                try {
                    stockItems = provider.load(search, page);
                    isLoading = false;
                    loadSuccess = true;
                    return stockItems;
                } catch (IOException e) {
                    isLoading = false;
                    loadSuccess = false;
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Fetches only when content was marked changed, which the constructor does once, so a
         * later start of the same loader does not fetch again.
         */
        protected void onStartLoading() {
            if (takeContentChanged())
                forceLoad();
        }
    }

    /**
     * Requests the next page when the loading footer scrolls into view.
     */
    private class SpinnerVisibleListener extends RecyclerView.OnScrollListener {

        private Handler handler = new Handler(Looper.getMainLooper());

        private boolean isLastVisible;

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            boolean visible = recyclerView.getVisibility() == View.VISIBLE;
            boolean imagesShown = galleryAdapter.getImageCount() > 0;
            boolean canPage = galleryAdapter.showLoadingFooter();

            // Returns unless the grid is showing images with a footer; isLastVisible keeps its old
            // value in that case.
            if (!visible || !imagesShown || !canPage) {
                return;
            }
            // Each staggered column has its own last visible position. The footer counts as
            // visible if any column's last position is the last item.
            int[] positions = new int[manager.getSpanCount()];
            manager.findLastVisibleItemPositions(positions);

            boolean wasVisible = isLastVisible;

            for (int i = 0; i < positions.length; i++) {
                int pos = positions[i];
                isLastVisible = galleryAdapter.isLast(pos);
                if (isLastVisible) {
                    break;
                }
            }
            // Only the change from hidden to visible triggers a load, so further scroll events
            // while the footer stays on screen do not ask again. The load is posted to the main
            // looper because it refreshes the adapter, which RecyclerView does not allow while it
            // is scrolling or computing a layout.
            if (!wasVisible && isLastVisible) {
                handler.post(new Runnable() {
                    public void run() {
                        // Asks for the page after the stored ones, such as page 2 when pages 0 and
                        // 1 are cached.
                        load(search, cache.nextPage(search));
                    }
                });
            }

        }
    }

}
