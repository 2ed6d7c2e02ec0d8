/*
 * Hosts the projects screen: a ViewPager with the owned-projects list and, while it has projects,
 * a second page of viewed projects. The screen also has a floating create button, a sync status
 * bar and a contextual action bar for deleting. HomeActivity pushes data through
 * onProjectsChanged, onViewedProjectsChanged, onUser and onSyncState, which are forwarded to the
 * child list fragments, the pager adapter and the status bar. Both children report selection
 * changes back here, and one action mode spans both lists. Its delete marks owned projects deleted
 * for sync and removes viewed ones from the local database. FAB visibility and the options menu
 * are recomputed on page scroll state changes, action mode start and end, and project changes.
 */
package com.dorvoto.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.toolbox.CabUtil;
import app.canvas.ViewFader;
import app.db.dao.ProjectDao;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.sync.SyncState;
import com.dorvoto.ui.widgets.SearchToolbar;
import com.dorvoto.ui.widgets.SyncStatusBar;

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class ProjectsTabFragment extends HomeActivity.HomeFragment implements ViewPager.OnPageChangeListener, ActionMode.Callback, SyncStatusBar.SyncStatusBarListener, ProjectListFragment2.OnSelectionChangedListener {
    private CoordinatorLayout coordinatorLayout;
    private ViewPager viewPager;
    private SyncStatusBar syncStatusBar;
    /**
     * Non-null only while the contextual action bar is open; updateFabState and
     * updateActionModeTitle use it as the select-mode flag.
     */
    private ActionMode actionMode;
    private ViewFader fabVisibility;
    /**
     * Both children are taken from the pager adapter in onCreate and are then used directly for
     * data, selection and select mode.
     */
    private ProjectListFragment myProjectsFragment;
    private ViewedListFragment viewedProjectsFragment;
    private ProjectsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter and its child fragments are created here, before any view exists, so
        // onProjectsChanged and onViewedProjectsChanged can pass data to them before onCreateView runs.
        pagerAdapter = new ProjectsPagerAdapter(getContext(), getChildFragmentManager());
        myProjectsFragment = pagerAdapter.getProjectsFragment();
        myProjectsFragment.setSelectionListener(this);
        viewedProjectsFragment = pagerAdapter.getViewedFragment();
        viewedProjectsFragment.setSelectionListener(this);
        // The adapter's constructor has already read hasProjects(), so this call only notifies the
        // pager if the value has changed since then.
        pagerAdapter.setShowViewedPage(viewedProjectsFragment.hasProjects());
        syncStatusBar = new SyncStatusBar(getContext());
        syncStatusBar.setSyncStatusBarListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_projects_tab, container, false);
        coordinatorLayout = (CoordinatorLayout) root.findViewById(R.id.home_tabs_layout);

        viewPager = (ViewPager) root.findViewById(R.id.projects_view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);
        // With at most two pages, a limit of one keeps both pages alive while either is on screen.
        viewPager.setOffscreenPageLimit(1);
        final HomeActivity activity = getHomeActivity();
        View fab = root.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent createProjectIntent = new Intent(getContext(), CreateActivity.class);
                activity.startActivityForResult(createProjectIntent, 5008);
            }
        });
        // The FAB starts visible only if the activity already has at least one project; later
        // changes are animated by updateFabState.
        List<Project> projects = activity == null ? null : activity.getProjects();
        boolean hasProjects = projects != null && projects.size() > 0;
        fabVisibility = new ViewFader(fab, hasProjects ? View.VISIBLE : View.GONE);
        onSyncState(getHomeActivity().getSyncState());
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the sync state on each resume, so the status bar matches the activity after the
        // fragment has been away.
        onSyncState(getHomeActivity().getSyncState());
    }

    @Override
    public int getTitleResId() {
        return R.string.home_title_projects;
    }

    /**
     * Delete and search are hidden when the current page has nothing to select. The menu is
     * rebuilt through invalidateOptionsMenu on page scroll state changes and after a delete.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home_project_list, menu);
        if (!hasSelectableItems()) {
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Delete opens the contextual action bar with this fragment as its callback. Search opens the
     * shared toolbar, and the item is then passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            getHomeActivity().startSupportActionMode(this);
            return true;
        } else if (item.getItemId() == R.id.action_search) {
            SearchToolbar searchToolbar = getHomeActivity().getSearchToolbar();
            searchToolbar.open(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Viewed projects are passed on even before the view exists. When the viewed list becomes
     * empty the adapter drops to one page. For example, if page 1 was showing, the pager moves
     * back to page 0 and the tab strip is hidden.
     */
    @Override
    public void onViewedProjectsChanged(List<Project> projects) {
        viewedProjectsFragment.setViewedProjects(projects);
        if (pagerAdapter != null) {
            pagerAdapter.setShowViewedPage(viewedProjectsFragment.hasProjects());
            if (pagerAdapter.getCount() == 1 && viewPager != null) {
                viewPager.setCurrentItem(0);
            }
        }
        updateTabLayoutVisibility();

    }

    @Override
    public void onSyncState(SyncState syncState) {
        if (syncStatusBar != null)
            syncStatusBar.update(coordinatorLayout, syncState);
    }

    /**
     * Only the owned-projects page reacts to sign-in changes, which enable refresh and switch its
     * empty-state prompt.
     */
    @Override
    public void onUser(User user) {
        myProjectsFragment.updateSignInState(user);
    }

    @Override
    public void onRetrySyncClicked() {
        HomeActivity activity = (HomeActivity) getActivity();
        activity.syncAll(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    /**
     * Runs when a swipe starts, settles or goes idle, so the menu and FAB are recomputed for
     * whichever page becomes current.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        getHomeActivity().invalidateOptionsMenu();
        updateFabState();
    }

    /**
     * The mode is stored before updateActionModeTitle and updateFabState run, since both read
     * actionMode. The FAB then hides, both lists enter select mode, and the title starts at the
     * count already selected.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        CabUtil.onCabCreated(getHomeActivity());
        actionMode = mode;
        updateActionModeTitle();
        updateFabState();
        myProjectsFragment.enableSelectMode();
        viewedProjectsFragment.enableSelectMode();
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_cab_delete, menu);
        return true;
    }

    /**
     * Returning false tells the action mode its menu needs no refresh.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Any item click is handled as a delete. Owned selections are marked for deletion and synced,
     * while viewed selections are removed straight from the local database. Finishing the mode
     * runs onDestroyActionMode, which leaves select mode. The options menu is then rebuilt, so
     * delete and search hide if nothing is left.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        markProjectsDeleted(myProjectsFragment.getSelectedUuids());
        deleteProjectsFromDb(viewedProjectsFragment.getSelectedUuids());
        mode.finish();
        getActivity().invalidateOptionsMenu();
        return true;
    }

    /**
     * actionMode is cleared before updateFabState runs, so the FAB can show again when the other
     * conditions allow it.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        CabUtil.onCabDestroyed(getHomeActivity());
        actionMode = null;
        updateFabState();
        myProjectsFragment.disableSelectMode();
        viewedProjectsFragment.disableSelectMode();
    }

    @Override
    public void onSelectionChanged(Set<String> selected) {
        updateActionModeTitle();
    }

    /**
     * Each uuid is marked deleted in the project cache, the cache is notified once after the loop,
     * and a sync of all data starts. An empty selection does nothing, so no sync is started.
     */
    private void markProjectsDeleted(Set<String> selectedUuids) {
        if (selectedUuids.size() > 0) {
            ProjectDao cache = getHomeActivity().getProjectDao();
            for (String uuid : selectedUuids)
                cache.markDeletedLater(uuid, uuid);
            cache.notifyChanged();
            getHomeActivity().syncAll();
        }
    }

    /**
     * All cascade deletes run in one transaction, and listeners are notified once after it. An
     * empty selection skips both steps.
     */
    private void deleteProjectsFromDb(Set<String> selectedUuids) {
        if (selectedUuids.size() > 0) {
            final ProjectDao dao = getHomeActivity().getProjectDao();
            dao.runInTransaction(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    for (String uuid : selectedUuids)
                        dao.deleteCascade(uuid);
                    return null;
                }
            });
            dao.notifyChanged();
        }
    }

    /**
     * The title is the total selected across both pages; for example, two owned plus one viewed
     * shows "3". Outside action mode nothing happens.
     */
    public void updateActionModeTitle() {
        if (actionMode != null) {
            int numSelected = myProjectsFragment.getSelectedUuids().size();
            numSelected += viewedProjectsFragment.getSelectedUuids().size();
            actionMode.setTitle(String.valueOf(numSelected));
        }
    }

    // The FAB is shown only on the first tab, outside the CAB, and when there are projects
    private void updateFabState() {
        final HomeActivity activity = getHomeActivity();
        List<Project> projects = activity == null ? null : activity.getProjects();
        // Before the view exists viewPager is null and the first tab is assumed. For example, page
        // 0 with no action mode and five projects shows the FAB, while the same state on page 1
        // hides it.
        boolean onFirstTab = viewPager == null || viewPager.getCurrentItem() == 0;
        boolean inCabMode = actionMode != null;
        boolean hasProjects = projects != null && projects.size() > 0;
        if (fabVisibility != null)
            fabVisibility.animateScale(onFirstTab && !inCabMode && hasProjects);
    }

    /**
     * && binds tighter than ||, so this is true when page 0 has owned projects or when page 1 has
     * viewed projects. viewPager must already exist.
     */
    private boolean hasSelectableItems() {
        return viewPager.getCurrentItem() == 0 && myProjectsFragment.hasProjects()
                || viewPager.getCurrentItem() == 1 && viewedProjectsFragment.hasProjects();
    }

    /**
     * The activity's tab strip is kept so later changes in page count can show or hide it.
     */
    @Override
    public void onShow(HomeActivity activity, SearchToolbar searchToolbar, TabLayout tabLayout) {
        this.tabLayout = tabLayout;
        updateTabLayoutVisibility();
    }

    /**
     * Tabs show only when both pages exist and are re-bound to the pager each time; with one page
     * the strip is hidden. Nothing happens until onShow has supplied the tab layout.
     */
    private void updateTabLayoutVisibility() {
        if (tabLayout != null) {
            if (pagerAdapter.getCount() == 2) {
                tabLayout.setVisibility(View.VISIBLE);
                tabLayout.setupWithViewPager(viewPager);
            } else {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Owned projects go to the first page, and the FAB is re-evaluated because it depends on there
     * being at least one project.
     */
    @Override
    public void onProjectsChanged(List<Project> projects) {
        myProjectsFragment.setProjects(projects);
        updateFabState();
    }

    /**
     * Serves a fixed set of fragment instances instead of creating pages on demand, switching
     * between a two-page array and a one-page array.
     */
    public static class ProjectsPagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private ProjectListFragment projectsFragment;
        private ViewedListFragment viewedFragment;
        private boolean showViewedPage;
        private Fragment[] currentPages;
        private Fragment[] allPages;
        private Fragment[] projectsOnlyPages;

        /**
         * Child fragments the manager already holds, for example after the host is recreated, are
         * reused so the adapter and the manager refer to the same instances. New fragments with
         * options menus are created only when none is found, and if several of one type exist the
         * last in the list wins.
         */
        public ProjectsPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
            List<Fragment> fragments = fm.getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof ProjectListFragment)
                        projectsFragment = (ProjectListFragment) fragment;
                    if (fragment instanceof ViewedListFragment)
                        viewedFragment = (ViewedListFragment) fragment;
                }
            }
            if (projectsFragment == null) {
                projectsFragment = new ProjectListFragment();
                projectsFragment.setHasOptionsMenu(true);
            }
            if (viewedFragment == null) {
                viewedFragment = new ViewedListFragment();
                viewedFragment.setHasOptionsMenu(true);
            }
            allPages = new Fragment[]{projectsFragment, viewedFragment};
            projectsOnlyPages = new Fragment[]{projectsFragment};
            showViewedPage = viewedFragment.hasProjects();
            currentPages = showViewedPage ? allPages : projectsOnlyPages;
        }

        // The second tab is only shown while there are viewed projects
        private void setShowViewedPage(boolean showViewedPage) {
            if (showViewedPage != this.showViewedPage) {
                this.showViewedPage = showViewedPage;
                currentPages = showViewedPage ? allPages : projectsOnlyPages;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return currentPages.length;
        }

        /**
         * Fragments in the current array keep their index. Any other fragment, such as the viewed
         * page after it is hidden, gets POSITION_NONE, so the pager removes it on
         * notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            for (int i = 0; i < currentPages.length; i++)
                if (object == currentPages[i])
                    return i;
            return POSITION_NONE;
        }

        /**
         * Position 1 gets the shared-tab title, and every other position gets the my-projects
         * title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return position == 1 ? context.getString(R.string.home_tab_shared) : context.getString(R.string.home_tab_myprojects);
        }

        /**
         * Returns the pre-built instance for the position. FragmentPagerAdapter calls this only
         * when it has no fragment attached for that position yet.
         */
        @Override
        public Fragment getItem(int position) {
            return currentPages[position];
        }

        public ProjectListFragment getProjectsFragment() {
            return projectsFragment;
        }

        public ViewedListFragment getViewedFragment() {
            return viewedFragment;
        }
    }
}
