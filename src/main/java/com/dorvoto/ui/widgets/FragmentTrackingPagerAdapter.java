package com.dorvoto.ui.widgets;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * A FragmentStatePagerAdapter that remembers the fragment at each position while the pager holds
 * it, so its owner can reach the live pages.
 */
public abstract class FragmentTrackingPagerAdapter extends FragmentStatePagerAdapter {

    private final Map<Integer, Fragment> fragments = new HashMap<>();

    public FragmentTrackingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Position to fragment, for the pages currently instantiated.
     */
    public Map<Integer, Fragment> getFragments() {
        return fragments;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }
}
