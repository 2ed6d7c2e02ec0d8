/*
 * Runs the home screen, where a footer tab bar switches among fragments stacked in one content
 * frame: the chosen fragment is shown and every visible registered fragment is hidden. Two
 * database loaders (ids 0 and 1) fill the project fields, and one network loader per explore type
 * (ids from 2 up) fills the explore map. Each setter stores its value and then pushes it to every
 * HomeFragment in the registered list. HomeFragment subclasses register once their activity is
 * created and unregister on detach. They call selectFragment whenever they become visible, which
 * resets the toolbar, the tabs and the footer selection. A full sync is queued on the first start
 * of an activity that was not restored.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.View;
import android.view.animation.Animation;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.OrmLiteProjectPropsLoader;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreNetworkLoader;
import com.dorvoto.sync.SyncState;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.ExploreList;
import com.dorvoto.ui.widgets.FooterTabs;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.prefs.SessionPrefs;

public class HomeActivity extends BaseActivity implements FooterTabs.TabClickListener {

    private SearchToolbar searchToolbar;
    private TabLayout tabLayout;
    /**
     * Null until the first load with id 0 finishes, and set back to null when that loader is
     * reset.
     */
    private List<Project> projects;
    private List<Project> viewedProjects;
    /**
     * Keyed by explore type, and each delivery replaces the previous list for that type;
     * getExploreList returns null for a type that has never delivered.
     */
    private Map<ExploreList, List<ExploreData>> exploreLists = new HashMap<>();
    private FooterTabs footerTabs;
    private ActionMode actionMode;
    /**
     * Fragments add themselves in onActivityCreated and remove themselves in onDetach; the
     * synchronized methods below iterate and change this list under the activity's lock.
     */
    private List<HomeFragment> fragments = new ArrayList<HomeFragment>();

    /**
     * Maps a fragment class to the index of its footer tab; classes with no entry (or a null
     * entry) leave the footer selection unchanged in selectFragment.
     */
    private Map<Class<? extends HomeFragment>, Integer> fragmentPositions = new HashMap<>();

    /**
     * Starts true for a restored activity, so onStart queues the full refresh at most once, and
     * only for an instance created fresh.
     */
    private boolean initialized;

    /**
     * The canonical class name is the tag, so the manager holds at most one instance of each
     * class; an instance found by tag is reused, otherwise one is built and added, and all changes
     * go into a single transaction.
     */
    private void showFragment(Class<? extends Fragment> fragmentClass) {
        String tag = fragmentClass.getCanonicalName();
        FragmentManager fm = getSupportFragmentManager();
        Fragment currFragment = fm.findFragmentByTag(tag);
        try {
            FragmentTransaction ft = fm.beginTransaction();
            if (currFragment == null) {
                // Needs a public no-argument constructor; if creation throws, the catch below
                // drops the transaction uncommitted.
                currFragment = fragmentClass.newInstance();
                ft.add(R.id.content_frame, currFragment, tag);
            }
            // A fragment added a moment ago is not in this list yet, because it registers only in
            // onActivityCreated.
            for (HomeFragment frag :  fragments) {
                if (!frag.isHidden()) {
                    ft.hide(frag);
                }
            }
            ft.show(currFragment);
            // Once the transaction runs, the shown fragment gets onHiddenChanged(false) or
            // onStart, and either one calls selectFragment.
            ft.commit();
        } catch (Exception e) {
            // The fragment could not be created or shown; leave the current state as it is.
        }
    }

    @Override
    protected void onSyncStateUpdate(SyncState state) {
        super.onSyncStateUpdate(state);
        dispatchSyncState(state);
    }

    @Override
    protected void onUserUpdate(User user) {
        dispatchUser(user);
        invalidateOptionsMenu();
    }

    /**
     * Called from the id 0 loader callbacks; null means the loader was reset, and every registered
     * fragment receives that null as well.
     */
    synchronized void setProjects(List<Project> projects) {
        this.projects = projects;
        for (HomeFragment fragment : fragments) {
            fragment.onProjectsChanged(projects);
        }
        invalidateOptionsMenu();
    }

    synchronized void setViewedProjects(List<Project> viewedProjects) {
        this.viewedProjects = viewedProjects;
        for (HomeFragment fragment : fragments) {
            fragment.onViewedProjectsChanged(viewedProjects);
        }
        invalidateOptionsMenu();
    }

    /**
     * Synchronized with register and unregister, so the list cannot change in the middle of the
     * loop through those methods.
     */
    synchronized void dispatchSyncState(SyncState state) {
        for (HomeFragment fragment : fragments) {
            fragment.onSyncState(state);
        }
    }

    synchronized void dispatchUser(User user) {
        for (HomeFragment fragment : fragments) {
            fragment.onUser(user);
        }
    }

    List<Project> getProjects() {
        return projects;
    }

    List<Project> getViewedProjects() {
        return viewedProjects;
    }

    /**
     * The list goes out together with its type, so every fragment receives every type and has to
     * check which one it got.
     */
    synchronized void setExploreList(ExploreList type, List<ExploreData> list) {
        exploreLists.put(type, list);
        for (HomeFragment fragment : fragments) {
            fragment.onExploreProjectsUpdate(list, type);
        }
    }

    List<ExploreData> getExploreList(ExploreList type) {
        return exploreLists.get(type);
    }

    /**
     * Ids 2 to 4 follow the two project loaders. A loader is made on first use, and one that
     * exists is kept and bound to this activity, which receives any data it already holds.
     */
    ExploreNetworkLoader getExploreLoader(ExploreList type) {
        LoaderManager lm = getSupportLoaderManager();
        // The cast holds because the callbacks for these ids always create an
        // ExploreNetworkLoader; reordering the ExploreList constants changes which id each type
        // uses.
        Loader<List<ExploreData>> loader = lm.initLoader(2 + type.ordinal(), null, new ExploreLoaderCallbacks(this, type));
        return (ExploreNetworkLoader) loader;
    }

    /**
     * The answer page takes the question's place in its footer tab.
     */
    void onFreedbackClick(boolean positive) {
        Class<? extends HomeFragment> answer = positive ? HomeFeedbackPosFragment.class : HomeFeedbackNegFragment.class;
        // If the root class has no position, the answer is mapped to null, and selectFragment then
        // keeps the current footer selection.
        fragmentPositions.put(answer, fragmentPositions.get(HomeFeedbackRootFragment.class));
        showFragment(answer);
    }

    public SearchToolbar getSearchToolbar() {
        return searchToolbar;
    }

    /**
     * Clears the shared chrome before the new fragment sets it up: the menu is rebuilt, the tab
     * layout is detached from any pager and hidden, and search is closed. Any open action mode is
     * finished, which clears actionMode through onSupportActionModeFinished. Last, onShow lets the
     * fragment turn the tabs or search back on.
     */
    protected void selectFragment(HomeFragment fragment) {
        invalidateOptionsMenu();
        tabLayout.setupWithViewPager(null);
        tabLayout.setVisibility(View.GONE);
        searchToolbar.close(false);
        if (actionMode != null) {
            //noinspection ConstantConditions
            actionMode.finish();
        }
        setTitle(fragment.getTitleResId());
        // A fragment without a footer tab (not in fragmentPositions) leaves the selection as it is.
        Integer position = fragmentPositions.get(fragment.getClass());
        if (position != null) footerTabs.setSelected(position);
        fragment.onShow(this, searchToolbar, tabLayout);
    }

    /**
     * Adds without checking for duplicates; each registration is balanced by the removal in
     * onDetach.
     */
    synchronized void registerFragment(HomeFragment fragment) {
        fragments.add(fragment);
    }

    synchronized void unregisterFragment(HomeFragment fragment) {
        fragments.remove(fragment);
    }

    @Override
    public void onTabClick(FooterTabs.TabItem tabItem) {

        Class<? extends HomeFragment> fragmentClass;
        // Indexes match the TabItems added in onCreate (0, 2, 3); any other index, such as 1,
        // returns without changing the screen.
        switch (tabItem.index) {
            case 0:
                fragmentClass = ProjectsTabFragment.class;
                break;
            case 2:
                fragmentClass = HomeFreePadFragment.class;
                break;
            case 3:
                fragmentClass = SettingsFragment.class;
                break;

            default:
            return;
        }
        showFragment(fragmentClass);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 5009 is the sign-in request started in onCreate: on success the projects tab is shown
        // and the first sync dialog follows.
        if (requestCode == 5009 && resultCode == RESULT_OK) {
            showFragment(ProjectsTabFragment.class);
            showFirstSyncDialog();
        }
        if (requestCode == 5008 && resultCode == RESULT_OK) {
            // 5008 passes the result's extras on unchanged to a new ProjectActivity.
            Intent importIntent = new Intent(this, ProjectActivity.class);
            importIntent.replaceExtras(data);
            startActivity(importIntent);
        }
    }

    @Override
    public void onBackPressed() {
        if (searchToolbar.isOpen()) {
            searchToolbar.close(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A user of the older app sees the migration welcome first, until it is accepted.
        if (SessionPrefs.hasSavedSession(this) && !AppPreferences.popMigrationAccepted(this)) {
            startActivity(new Intent(this, PopWelcomeActivity.class));
            // Finishing and returning here leaves the layout, the tabs and the loaders unset for
            // this instance.
            finish();
            return;
        }
        setContentView(R.layout.activity_home);
        searchToolbar = (SearchToolbar) findViewById(R.id.search_toolbar);
        setSupportActionBar(searchToolbar.getBaseToolbar());

        // These indexes must equal the TabItem indexes below, so that the tab selectFragment
        // highlights is the tab that was clicked.
        fragmentPositions.put(ProjectsTabFragment.class, 0);
        fragmentPositions.put(HomeFreePadFragment.class, 2);
        fragmentPositions.put(SettingsFragment.class, 3);

        tabLayout = (TabLayout)findViewById(R.id.tabs);
        footerTabs = (FooterTabs)findViewById(R.id.footer_tabs);
        footerTabs.setOnButtonClickListener(this);

        footerTabs.addTab(new FooterTabs.TabItem(0, R.drawable.icon_folder_black_24dp, R.string.footer_tab_home));
        footerTabs.addTab(new FooterTabs.TabItem(2, R.drawable.icon_print_black_24dp, R.string.footer_tab_print));
        footerTabs.addTab(new FooterTabs.TabItem(3, R.drawable.icon_settings_black_24dp, R.string.footer_tab_settings));

        onUserUpdate(getCurrentUser());       // at start, inherit the user value

        // On restore the fragment manager brings back the fragments, so the initial showFragment
        // call and the sign-in prompts are skipped.
        boolean restored = savedInstanceState != null;

        initialized = restored;

        if (!restored) {
            showFragment(ProjectsTabFragment.class);
            // The two extras are checked in order: "show-signin-dialog" wins over
            // "show-firsttime-signin", and both results come back under 5009.
            if (getIntent().getBooleanExtra("show-signin-dialog", false)) {
                Intent signinIntent = new Intent(this, SignInChoiceActivity.class);
                signinIntent.putExtra("sign_in_from", 4);
                startActivityForResult(signinIntent, 5009);
            } else if (getIntent().getBooleanExtra("show-firsttime-signin", false)) {
                String email = getIntent().getStringExtra("email-address");
                Intent emailSignIn = new Intent(this, SignInEmailActivity.class);
                emailSignIn.putExtra("email-address", email);
                startActivityForResult(emailSignIn, 5009);
            }
        }

        // Runs for both fresh and restored starts; initLoader keeps a loader that already exists
        // and hands its current data to the new callbacks.
        LoaderManager lm = getSupportLoaderManager();
        lm.initLoader(0, null, new ProjectsLoaderCallbacks(this));
        lm.initLoader(1, null, new ViewedProjectsLoaderCallbacks(this));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible; the flag limits the full refresh to
        // the first start.
        if (!initialized) {
            addSyncCall(SyncAllDataCall.createFullRefresh(this));
            initialized = true;
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);
        actionMode = null;
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);
        // Kept so selectFragment can finish the mode when another fragment is selected.
        actionMode = mode;
    }

    /**
     * Feeds the id 0 loader into setProjects; the only difference from the viewed-projects
     * callbacks is the true passed to OrmLiteProjectPropsLoader.
     */
    private static class ProjectsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Project>> {

        private HomeActivity activity;

        public ProjectsLoaderCallbacks(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
            return new OrmLiteProjectPropsLoader(activity, true);
        }

        @Override
        public void onLoadFinished(Loader<List<Project>> loader, List<Project> data) {
            activity.setProjects(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Project>> loader) {
            activity.setProjects(null);
        }
    }

    private static class ViewedProjectsLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Project>> {

        private HomeActivity activity;

        public ViewedProjectsLoaderCallbacks(HomeActivity activity) {
            this.activity = activity;
        }

        @Override
        public Loader<List<Project>> onCreateLoader(int id, Bundle args) {
            return new OrmLiteProjectPropsLoader(activity, false);
        }

        @Override
        public void onLoadFinished(Loader<List<Project>> loader, List<Project> data) {
            activity.setViewedProjects(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Project>> loader) {
            activity.setViewedProjects(null);
        }
    }

    /**
     * Holds the type so that both results and resets land under the right key in the explore map.
     */
    private static class ExploreLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<ExploreData>> {

        private HomeActivity activity;
        private ExploreList type;

        public ExploreLoaderCallbacks(HomeActivity activity, ExploreList type) {
            this.activity = activity;
            this.type = type;
        }

        @Override
        public Loader<List<ExploreData>> onCreateLoader(int id, Bundle args) {
            return new ExploreNetworkLoader(activity, type);
        }

        @Override
        public void onLoadFinished(Loader<List<ExploreData>> loader, List<ExploreData> data) {
            activity.setExploreList(type, data);
        }

        @Override
        public void onLoaderReset(Loader<List<ExploreData>> loader) {
            activity.setExploreList(type, null);
        }
    }

    /**
     * Base class for every page in the content frame; the constructor turns on its options menu,
     * and the hooks with empty bodies receive the activity's broadcasts.
     */
    public abstract static class HomeFragment extends Fragment {

        /**
         * Static, so one switch covers transitions for all HomeFragment instances.
         */
        public static boolean disableAnimation;

        public HomeFragment() {
            setHasOptionsMenu(true);
        }

        public HomeActivity getHomeActivity() {
            return (HomeActivity)getActivity();
        }

        public abstract int getTitleResId();

        public void onUser(User user) {
        }

        public void onSyncState(SyncState state) {
        }

        public void onShow(HomeActivity activity, SearchToolbar searchToolbar, TabLayout tabLayout) {
        }

        public void onProjectsChanged(List<Project> projects) {
        }

        public void onViewedProjectsChanged(List<Project> projects) {
        }

        public void onExploreProjectsUpdate(List<ExploreData> projects, ExploreList type) {
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // Registration waits until the activity exists, so setter broadcasts only reach
            // attached fragments.
            super.onActivityCreated(savedInstanceState);
            ((HomeActivity)getContext()).registerFragment(this);
        }

        @Override
        public void onDetach() {
            // Matches the registration made in onActivityCreated, so a detached fragment stops
            // getting broadcasts.
            super.onDetach();
            ((HomeActivity)getActivity()).unregisterFragment(this);
        }

        @Override
        public void onHiddenChanged(boolean hidden) {
            super.onHiddenChanged(hidden);
            // Becoming visible through showFragment's show() on an existing fragment lands here.
            if (!hidden) {
                getHomeActivity().selectFragment(this);
            }
        }

        @Override
        public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
            if (disableAnimation) {
                // The empty Animation leaves the view unchanged, and with zero duration the
                // transition completes at once.
                Animation a = new Animation() {
                };
                a.setDuration(0);
                return a;
            } else {
                return super.onCreateAnimation(transit, enter, nextAnim);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            // Covers a fragment that is newly added or restored while visible, since it gets no
            // onHiddenChanged call.
            if (!isHidden()) {
                getHomeActivity().selectFragment(this);
            }
        }
    }
}
