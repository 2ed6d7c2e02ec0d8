/*
 * Holds two process-wide caches shared by every instance through static fields: comments keyed by
 * explore item uuid, and paged explore lists keyed by list type. A comment entry is created on
 * first lookup with no expiry time, so it counts as expired until a network or local put sets one;
 * getComments then returns null, which the loaders take as a signal to fetch. A list entry stores
 * each loaded page and rebuilds one combined list without duplicates on every append. List reads
 * and writes lock the list map, and so does the comment-count rewrite after a local add.
 */
package com.dorvoto.explore;

import android.os.SystemClock;
import android.support.v4.util.LruCache;

import com.dorvoto.toolbox.ExploreList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExploreCache {
    private static Map<ExploreList, ExploreCachedValue> exploreCache = new HashMap<>();

    /**
     * At most 10 comment entries are kept; LruCache drops the least recently used one when an
     * eleventh is put, so that item's comments must be fetched again.
     */
    private static LruCache<String, CommentCacheValue> commentCache = new LruCache<String, CommentCacheValue>(10);

    /**
     * Never returns null: an unknown uuid gets an empty entry with expire 0, which hasExpired
     * reports as expired.
     */
    private CommentCacheValue getCachedCommentValue(ExploreData exploreData) {
        CommentCacheValue value = commentCache.get(exploreData.uuid);
        if (value == null) {
            value = new CommentCacheValue();
            commentCache.put(exploreData.uuid, value);
        }
        return value;
    }

    public List<Comment> getComments(ExploreData explore) {
        CommentCacheValue value = getCachedCommentValue(explore);
        // Null means expired, not empty; an unexpired entry whose map was never filled also gives
        // null.
        return value.hasExpired() ? null : value.getAsSortedList();
    }

    private void updateCommentsCache(ExploreData exploreData, Comment... comments) {
        getCachedCommentValue(exploreData).putAllFromNetwork(comments);
    }

    void updateCommentsFromNetwork(ExploreData exploreData, Comment[] comments) {
        updateCommentsCache(exploreData, comments);
    }

    /**
     * After a local add, the new total is written into every cached list entry with the same uuid.
     * If the entry has expired, the caller's count, already raised, is written and the entry stays
     * expired, so the comments are fetched again.
     */
    void updateCommentLocally(ExploreData exploreData, Comment comment) {
        CommentCacheValue value = getCachedCommentValue(exploreData);
        if (value.hasExpired()) {
            updateCommentsCount(exploreData.uuid, exploreData.commentCount);
            return;
        }
        value.putFromLocal(comment);
        List<Comment> newList = getComments(exploreData);
        // The count is the size of the merged map, so a comment already present under the same
        // uuid is not counted twice.
        updateCommentsCount(exploreData.uuid, newList != null ? newList.size() : 0);
    }

    /**
     * The same item can sit in several list types, so every cached copy with this uuid gets the
     * count; lists not yet cached are left untouched.
     */
    public void updateCommentsCount(String uuid, int count) {
        synchronized (exploreCache) {
            Collection<ExploreCachedValue> values = exploreCache.values();
            for (ExploreCachedValue value : values) {
                if (value.projects != null) {
                    for (ExploreData cachedData : value.projects) {
                        if (cachedData.uuid.equals(uuid)) {
                            cachedData.commentCount = count;
                        }
                    }
                }
            }
        }
    }

    private static class CommentCacheValue {
        private Map<String, Comment> all;
        private List<Comment> sorted;
        /**
         * Uptime in milliseconds after which the entry is stale; 0 until the first put.
         */
        private long expire;

        private boolean hasExpired() {
            return expire < SystemClock.uptimeMillis();
        }

        public void putAllFromNetwork(Comment[] comments) {
            // Network data stays fresh two minutes (120000 ms), and Math.max keeps any later
            // expiry already set. Comments are merged by uuid and never removed, so one missing
            // from a later response stays in the map.
            expire = Math.max(expire, SystemClock.uptimeMillis() + (1000 * 60 * 2));
            if (comments != null) {
                for (Comment comment : comments) {
                    // Clearing sorted makes getAsSortedList rebuild on the next read.
                    sorted = null;
                    getMap().put(comment.uuid, comment);
                }
            }
        }

        public void putFromLocal(Comment comment) {
            if (comment != null) {
                // A local add keeps the entry fresh for one more minute at least; a later network
                // expiry is kept.
                expire = Math.max(expire, SystemClock.uptimeMillis() + (1000 * 60));
                sorted = null;
                getMap().put(comment.uuid, comment);
            }
        }

        private Map<String, Comment> getMap() {
            if (all == null) {
                all = new HashMap<>();
            }
            return all;
        }

        /**
         * Sorts ascending by createdAt once after each change and reuses the list until the next
         * put.
         */
        private List<Comment> getAsSortedList() {
            if (sorted == null && all != null) {
                sorted = new ArrayList<>(all.values());
                Collections.sort(sorted, new Comparator<Comment>() {
                    @Override
                    public int compare(Comment lhs, Comment rhs) {
                        return lhs.createdAt.compareTo(rhs.createdAt);
                    }
                });
            }
            return sorted;
        }
    }

    public List<ExploreData> getExploreData(ExploreList listType) {
        synchronized (exploreCache) {
            ExploreCachedValue cache = exploreCache.get(listType);
            return cache == null ? null : cache.projects;
        }
    }

    public boolean hasMorePagesToLoad(ExploreList listType) {
        synchronized (exploreCache) {
            ExploreCachedValue cache = exploreCache.get(listType);
            return cache != null ? cache.hasMorePagesToLoad() : false;
        }
    }

    public void updateExploreCache(ExploreList listType, int page, ExploreResults results) {
        synchronized (exploreCache) {
            ExploreCachedValue cache = exploreCache.get(listType);
            if (cache == null) {
                cache = new ExploreCachedValue(listType);
                exploreCache.put(listType, cache);
            }
            cache.append(results, page);
        }
    }

    public int getLastPageLoad(ExploreList listType) {
        synchronized (exploreCache) {
            ExploreCachedValue cache = exploreCache.get(listType);
            // -1 for an uncached list, so a caller adding one gets page 0.
            return cache == null ? -1 : cache.lastPage;
        }
    }

    private class ExploreCachedValue {
        private Map<Integer, ExploreResults> pages = new LinkedHashMap<>();
        public List<ExploreData> projects;
        public ExploreList listType;
        public int lastPage;

        public ExploreCachedValue(ExploreList listType) {
            this.listType = listType;
        }

        public boolean hasMorePagesToLoad() {
            // Pages are keyed 0 to n-1: with pages 0, 1 and 2 cached, page 2's next link must be
            // set and 3 must be under getMaxPages.
            int lastPage = pages.size();
            return (lastPage != 0 && pages.get(lastPage - 1).next != null && pages.size() < listType.getMaxPages());
        }

        public void append(ExploreResults results, int page) {
            pages.put(page, results);
            // drop any pages after the one just loaded, then rebuild the combined list without duplicates
            int pageSize = pages.size();
            // Example: pages 0 to 3 cached and page 0 reloaded gives pageSize 4, so keys 1, 2 and
            // 3 are removed and only page 0 remains.
            for (int i = page + 1; i < pageSize; i++) {
                pages.remove(i);
            }
            Set<String> added = new HashSet<>();
            List<ExploreData> combined = new ArrayList<>();
            // Pages are walked in order, so the first occurrence of a uuid wins and a repeat on a
            // later page is dropped.
            for (int i = 0; i < pages.size(); i++) {
                ExploreData[] all = pages.get(i).results;
                if (all != null) {
                    for (ExploreData exploreData : all) {
                        if (!added.contains(exploreData.uuid)) {
                            combined.add(exploreData);
                            added.add(exploreData.uuid);
                        }
                    }
                }
            }
            // A new list is assigned rather than the old one changed, so a list already handed out
            // stays as it was.
            this.projects = combined;
            lastPage = page;
        }
    }

}
