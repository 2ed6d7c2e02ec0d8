package com.dorvoto.explore;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.toolbox.ExploreList;

import java.util.Collections;
import java.util.List;

/**
 * Loads the comments of one explore item. A fresh cached list is delivered at once, and the
 * network is only hit when that cache has expired or content changed.
 */
public class CommentNetworkLoader extends AsyncTaskLoader<List<Comment>> {

    private ExploreList listType;
    private ExploreCache exploreCache = new ExploreCache();
    private Context context;
    private ExploreData exploreData;

    public CommentNetworkLoader(Context context, ExploreData data) {
        super(context);
        this.exploreData = data;
        listType = listType;
        this.context = context;
    }

    /**
     * Shows a comment the user just added without a network round trip while the cached list is
     * fresh. The cache is updated first, then the new sorted list is pushed to a started loader.
     */
    public void addComment(Comment comment) {
        exploreCache.updateCommentLocally(exploreData, comment);
        List<Comment> comments = exploreCache.getComments(exploreData);
        deliverResult(comments);
        // An expired cache keeps no local add, so the list with the new comment is fetched.
        if (comments == null) onContentChanged();
    }

    @Override
    public List<Comment> loadInBackground() {
        RestApi api = RestApi.get(context);
        try {
            // An item reporting zero comments skips the request, so only what is already cached
            // gets returned.
            if (exploreData.commentCount > 0) {
                ApiRequest.Future<Comment[]> future = api.serialLoadComments(exploreData);
                Comment[] response = future.get();
                exploreCache.updateCommentsFromNetwork(exploreData, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<Comment> cached = exploreCache.getComments(exploreData);
        // An expired or never-filled cache gives an empty list, never null.
        return cached == null ? Collections.<Comment>emptyList() : cached;
    }

    @Override
    public void deliverResult(List<Comment> results) {
        if (!isReset() && isStarted()) {
            super.deliverResult(results);
        }
    }

    @Override
    protected void onStartLoading() {
        List<Comment> cached = exploreCache.getComments(exploreData);
        if (cached != null) {
            deliverResult(cached);
        }
        // Refetch when content changed or nothing fresh is cached. A cached list delivered above
        // is then replaced by the result.
        if (takeContentChanged() || cached == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
    }
}
