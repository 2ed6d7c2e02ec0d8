/*
 * Shows three explore lists (popular, staff picks, recent) as swipeable pages under the home
 * screen's tabs. Page order, loader order and tab titles all follow the index order of `types`.
 * Each page's data and loading state come from a loader owned by the home activity. This fragment
 * registers as a listener on each loader and removes itself in `onDestroy`. Pages call back
 * through `onRefresh` and `onLoadNextPage`, which forward to the matching loader; the loader's
 * result then returns through `onExploreProjectsUpdate` or `onLoadStateChanged`.
 */
package com.dorvoto.app.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreNetworkLoader;
import com.dorvoto.toolbox.ExploreList;
import com.dorvoto.ui.widgets.ExplorePage;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.List;

public class HomeExploreFragment extends HomeActivity.HomeFragment implements ExploreNetworkLoader.LoadStateListener, ExplorePage.OnLoadListener {

    private ViewPager pager;
    /**
     * Filled in `onCreateView`, one page per entry of `types`, at the same index.
     */
    private ExplorePage[] pages = new ExplorePage[3];
    private ExploreList[] types = {ExploreList.POPULAR, ExploreList.STAFF_PICKS, ExploreList.RECENT};

    /**
     * Set in `onActivityCreated`; stays null until then, so any code that reads it must run after
     * that point.
     */
    private ExploreNetworkLoader loaders[];

    @Override
    public void onShow(HomeActivity home, SearchToolbar toolbar, TabLayout tabs) {
        // Sets the title, menu and tabs for this fragment each time it is shown; tabs stay visible
        // because the pager supplies them.
        home.setTitle(getTitleResId());
        home.invalidateOptionsMenu();
        // Tabs used
        tabs.setVisibility(View.VISIBLE);
        toolbar.close(false);
        // The pager exists only after `onCreateView`, so tabs are linked to it only once the view
        // has been built.
        if (pager != null) {
            tabs.setupWithViewPager(pager);
        }
    }

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle bundle) {
        final View view = li.inflate(R.layout.fragment_explore, container, false);

        HomeActivity home = (HomeActivity) getActivity();
        for (int i = 0; i < types.length; i++) {
            pages[i] = new ExplorePage(home, types[i], this);
            // Gives each page a fixed id taken from its type's name, so `saveHierarchyState` in
            // the adapter has an id to store the page's state under.
            pages[i].setId(types[i].name().hashCode());
        }

        pager = (ViewPager) view.findViewById(R.id.view_pager);
        pager.setAdapter(new ViewPagerAdapter(pages));
        // With three pages, a limit of two keeps every page attached, so the adapter never
        // destroys a page while the user swipes.
        pager.setOffscreenPageLimit(2);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final HomeActivity home = (HomeActivity) getContext();

        loaders = new ExploreNetworkLoader[3];
        for (int i = 0; i < types.length; i++) {
            // `loaders[i]` must be set before the update call below, because
            // `onExploreProjectsUpdate` reads `loaders[index]`.
            loaders[i] = home.getExploreLoader(types[i]);
            loaders[i].addListener(this);

            // Pushes the list the activity already holds, so a page shows data at once instead of
            // waiting for the next loader callback.
            onExploreProjectsUpdate(home.getExploreList(types[i]), types[i]);

            pages[i].setLoading(loaders[i].isLoading(), loaders[i].hasMorePagesToLoad());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // `loaders` is still null if the fragment is destroyed before `onActivityCreated` ran.
        if (loaders != null) {
            for (ExploreNetworkLoader loader : loaders) {
                loader.removeListener(this);
            }
        }
    }

    /**
     * Maps a list type to its index in `types`, for example `STAFF_PICKS` to 1. Returns -1 for a
     * type not in `types`; callers use the result directly as an index, so they rely on the type
     * being one of the three.
     */
    private int getIndex(ExploreList type) {
        for (int i = 0; i < 3; i++) {
            if (types[i] == type) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void onExploreProjectsUpdate(List<ExploreData> projects, ExploreList type) {
        final int index = getIndex(type);
        pages[index].updateData(projects);
        pages[index].setLoading(loaders[index].isLoading(), loaders[index].hasMorePagesToLoad());
    }

    @Override
    public void onLoadStateChanged(ExploreList type, ExploreNetworkLoader exploreLoader) {
        final int index = getIndex(type);
        pages[index].setLoading(exploreLoader.isLoading(), exploreLoader.hasMorePagesToLoad());
    }

    @Override
    public void onRefresh(ExploreList type) {
        getHomeActivity().getExploreLoader(type).refreshAll();
    }

    @Override
    public void onLoadNextPage(ExploreList type) {
        getHomeActivity().getExploreLoader(type).loadNextPage();
    }

    @Override
    public int getTitleResId() {
        return R.string.explore_fragment_title;
    }

    /**
     * Serves the prebuilt page views as they are, without creating new ones, and saves or restores
     * each page's view state under the key `"explore-page" + i`.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        private ExplorePage[] pages;

        public ViewPagerAdapter(ExplorePage[] pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The same view object is both added and returned as the key, which `isViewFromObject`
            // compares by identity.
            View view = pages[position];
            collection.addView(view);
            return view;
        }

        @Override
        public Parcelable saveState() {
            Bundle bundle = new Bundle();
            for (int i = 0; i < pages.length; i++) {
                SparseArray<Parcelable> hs = new SparseArray<>();
                pages[i].saveHierarchyState(hs);
                bundle.putSparseParcelableArray("explore-page" + i, hs);
            }
            return bundle;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            Bundle bundle = (Bundle) state;
            // Sets the class loader so the bundle can unparcel the pages' saved view state.
            bundle.setClassLoader(loader);
            for (int i = 0; i < pages.length; i++) {
                SparseArray<Parcelable> hs = bundle.getSparseParcelableArray("explore-page" + i);
                // A page with no saved entry is left as it is.
                if (hs != null) {
                    pages[i].restoreHierarchyState(hs);
                }
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 0 to 2 follow the order of `types`; any other position gets the recent
            // title.
            switch (position) {
                case 0:
                    return getString(R.string.explore_fragment_tab_popular);
                case 1:
                    return getString(R.string.explore_fragment_tab_staff);
                case 2:
                    return getString(R.string.explore_fragment_tab_recent);
                default:
                    return getString(R.string.explore_fragment_tab_recent); /* recent as default */
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Only detaches the view; the page object is kept in the array for reuse.
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
