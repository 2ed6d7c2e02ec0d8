/*
 * Loads one paged explore list through ExploreCache, whose list store is shared by every loader,
 * and tells listeners when its loading state flips. A caller picks the page with loadNextPage or
 * refreshAll, and loadInBackground fetches it only when it is past the last cached page or a
 * refresh was asked for, then returns the combined cached list. After a successful fetch
 * pageToLoad becomes -1, so a later start or forced load with no new page request just returns the
 * cache.
 */
package com.dorvoto.explore;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.toolbox.ExploreList;

import java.util.ArrayList;
import java.util.List;

public class ExploreNetworkLoader extends AsyncTaskLoader<List<ExploreData>> {

    private ExploreList listType;
    private static ExploreCache exploreCache = new ExploreCache();
    private Context context;
    private int pageToLoad;
    private boolean forcePageLoad;
    private List<LoadStateListener> listeners = new ArrayList<>();

    public ExploreNetworkLoader(Context context, ExploreList listType) {
        super(context);
        this.listType = listType;
        this.context = context;
        pageToLoad = 0;
    }

    public void addListener(LoadStateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LoadStateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void forceLoad() {
        super.forceLoad();
        setIsLoading(true);
    }

    public void loadNextPage() {
        // With pages 0 and 1 cached this asks for page 2; with nothing cached, -1 + 1 gives page
        // 0.
        pageToLoad = exploreCache.getLastPageLoad(listType) + 1;
        forceLoad();
    }

    public void refreshAll() {
        pageToLoad = 0;
        forcePageLoad = true;
        forceLoad();
    }

    private boolean isLoading = false;
    /**
     * Listeners hear only real changes, so repeated calls with the same value notify once.
     */
    private void setIsLoading(boolean isLoading) {
        if (isLoading != this.isLoading) {
            this.isLoading = isLoading;
            for (LoadStateListener listener : listeners) {
                listener.onLoadStateChanged(listType, this);
            }
        }
    }

    public boolean isLoading() {
        return isLoading;
    }

    public boolean hasMorePagesToLoad() {
        return exploreCache.hasMorePagesToLoad(listType);
    }

    @Override
    public List<ExploreData> loadInBackground() {
        RestApi api = RestApi.get(context);
        try {
            if (pageToLoad != -1 &&
                    (forcePageLoad || exploreCache.getLastPageLoad(listType) < pageToLoad)) {
                ApiRequest.Future<ExploreResults> future = api.serialLoadExploreList(listType, pageToLoad);
                ExploreResults response = future.get();
                exploreCache.updateExploreCache(listType, pageToLoad, response);
                pageToLoad = -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exploreCache.getExploreData(listType);
    }

    @Override
    public void deliverResult(List<ExploreData> results) {
        if (!isReset()) {
            if (isStarted()) {
                super.deliverResult(results);
            }
            // Marked done even while stopped, because the load has finished either way.
            setIsLoading(false);
        }
    }

    @Override
    protected void onStartLoading() {
        // Set before the cached list goes out; deliverResult clears it, and forceLoad sets it
        // again when a fetch follows.
        setIsLoading(true);
        List<ExploreData> list = exploreCache.getExploreData(listType);
        if (list != null) {
            deliverResult(list);
        }
        if (takeContentChanged() || list == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
        setIsLoading(false);
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }

    public interface LoadStateListener {
        void onLoadStateChanged(ExploreList listType, ExploreNetworkLoader loader);
    }
}
