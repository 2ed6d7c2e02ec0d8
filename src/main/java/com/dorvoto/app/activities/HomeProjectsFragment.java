/*
 * Lists the user's projects, with swipe-to-refresh, a sync status bar, search filtering and a
 * contextual action mode for deleting projects. Data reaches it from HomeActivity through
 * `onMyProjectsUpdate`, `onUserUpdate` and `onSyncStateUpdate`. The fragment also pulls these
 * values itself in `onActivityCreated` and `onResume`, so it is current even if it missed a push.
 * The search toolbar is captured in `onFragmentShown`; its listener is removed in `onDestroy` and
 * its search is hidden in `onPause`. Sign-in state decides whether refresh is enabled and which
 * empty-list text is shown.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import app.db.dao.ProjectDao;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.sync.SyncState;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.toolbox.CabUtil;
import com.dorvoto.toolbox.ViewFader;
import com.dorvoto.ui.widgets.EmptyRecyclerViewLayout;
import com.dorvoto.ui.widgets.SearchToolbar;
import com.dorvoto.ui.widgets.SyncStatusBar;

import java.util.List;
import java.util.Set;

public class HomeProjectsFragment extends HomeBaseListFragment implements SwipeRefreshLayout.OnRefreshListener, SyncStatusBar.SyncStatusBarListener, SearchToolbar.OnSearchListener, View.OnClickListener {

    private RecyclerView recyclerView;
    private EmptyRecyclerViewLayout emptyRecyclerViewLayout;

    private View createButton, signInLink, createTextSignedIn, createTextSignedOut;
    private SearchToolbar toolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;
    private CoordinatorLayout layout;
    private SyncStatusBar syncBar;

    private ViewFader fabFader, pillFader;

    @Override
    public View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        final View view = li.inflate(R.layout.fragment_project_list, container, false);
        // When the view is rebuilt, the old list is detached from the shared adapter before the
        // new list takes it.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        recyclerView = (RecyclerView) view.findViewById(R.id.project_list);
        // A span count of 1 gives a single-column list.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        recyclerView.setAdapter(initAdapter());

        layout = (CoordinatorLayout) view.findViewById(R.id.project_list_fragment);

        // The bar is built in code; it gets the coordinator layout only when `onSyncStateUpdate`
        // calls `update`.
        syncBar = new SyncStatusBar(getContext());
        syncBar.setSyncStatusBarListener(this);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        // Disabled until `onActivityCreated` or `onUserUpdate` knows whether an account is signed
        // in.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(this);

        emptyRecyclerViewLayout = (EmptyRecyclerViewLayout) view.findViewById(R.id.recycler_view_container);

        createButton = view.findViewById(R.id.create_project_button);
        createButton.setOnClickListener(this);

        signInLink = view.findViewById(R.id.sign_in_link);
        signInLink.setOnClickListener(this);

        fab = (FloatingActionButton) view.findViewById(R.id.fab);
        fab.setOnClickListener(this);

        final View pill = view.findViewById(R.id.header_help_pill);

        // `fabFader` is driven by action mode and by `showEmpty`; `pillFader` is driven only by
        // action mode.
        fabFader = new ViewFader(fab, View.GONE);
        pillFader = new ViewFader(pill, View.GONE, View.GONE);

        createTextSignedIn = view.findViewById(R.id.create_text_signed_in);
        createTextSignedOut = view.findViewById(R.id.create_text_signed_out);
        // Applies the sign-in-dependent texts now; `onUserUpdate` repeats this later when the user
        // changes.
        updateEmptyProjectsText(getHomeActivity().getUser());

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_in_link:
                Intent intent = new Intent(getContext(), SignInEmailActivity.class);
                // `intent` is declared in this case; both cases share the switch's scope, so the
                // create case below reassigns the same variable.
                startActivityForResult(intent, 5009);
                break;
            case R.id.fab:
            case R.id.create_project_button:
                intent = new Intent(getContext(), CreateActivity.class);
                // 5008 is the request code that `onActivityResult` checks for.
                startActivityForResult(intent, 5008);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (toolbar != null) {
            toolbar.hideSearch(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (toolbar != null) {
            toolbar.removeSearchListener(this);
        }
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        CabUtil.onCabCreated(getHomeActivity());
        // While selecting, the list clips to its padding, the create button hides and the help
        // pill shows; `onDestroyActionMode` reverses each step.
        recyclerView.setClipToPadding(true);
        fabFader.showWithFade(false);
        pillFader.showWithFade(true);
        return super.onCreateActionMode(mode, menu);
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        CabUtil.onCabDestroyed(getHomeActivity());
        recyclerView.setClipToPadding(false);
        fabFader.showWithFade(true);
        pillFader.showWithFade(false);
        super.onDestroyActionMode(mode);
    }

    @Override
    public void onFragmentShown(HomeActivity home, SearchToolbar toolbar, TabLayout tabs) {
        super.onFragmentShown(home, toolbar, tabs);
        this.toolbar = toolbar;
        this.toolbar.addOnSearchListener(this);
    }

    @Override
    public void onSearchClosed() {
        recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public void onSearchOpened() {
        // Turns off item animations while the search filter reshapes the list; `onSearchClosed`
        // restores a default animator.
        recyclerView.setItemAnimator(null);
    }

    @Override
    public void onSearchTextChange(String query) {
        adapter.getFilter().filter(query);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            final ActionMode actionMode = getActionMode();
            // Ends any open selection when the fragment is hidden, so it does not come back
            // half-finished.
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final HomeActivity home = (HomeActivity) getContext();
        onMyProjectsUpdate(home.getMyProjectList());
        onUserUpdate(home.getUser());
        onSyncStateUpdate(home.getSyncState());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final HomeActivity home = (HomeActivity) getContext();
        // Refresh is allowed only with a signed-in account.
        swipeRefreshLayout.setEnabled(home.hasSignedInAccount());
        onMyProjectsUpdate(home.getMyProjectList());
        onUserUpdate(home.getUser());
        onSyncStateUpdate(home.getSyncState());
    }

    @Override
    public void onMyProjectsUpdate(List<Project> projects) {
        super.swapData(projects);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The count is read before the menu is inflated; with no projects, delete and search are
        // hidden because there is nothing to act on.
        final long count = adapter.getItemCount();
        inflater.inflate(R.menu.menu_home_project_list, menu);
        if (count == 0) {
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_search).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a successful create, the result's extras are passed on unchanged to
        // ProjectActivity.
        if ((requestCode == 5008) && (resultCode == Activity.RESULT_OK)) {
            Intent intent = new Intent(getContext(), ProjectActivity.class);
            intent.replaceExtras(data);
            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_delete) {
            // Starts the delete selection mode with this fragment as its callback; the event is
            // consumed and does not reach the superclass.
            getHomeActivity().startSupportActionMode(this);
        } else {
            if (item.getItemId() == R.id.action_search) {
                // Opens the search field and still lets the superclass handle the item.
                toolbar.showSearch(true);
            }
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void handleDelete() {
        final Set<String> uuids = getSelectedUuids();
        // An empty selection changes nothing and does not start a sync.
        if (uuids.size() > 0) {
            final ProjectDao projectDao = getHomeActivity().getProjectDao();
            for (String uuid : uuids) {
                projectDao.markDeletedLater(uuid, uuid);
            }
            // Listeners are notified once after all deletions are marked, then a full sync is
            // started.
            projectDao.notifyChanged();
            getHomeActivity().triggerFullSync();
        }
    }

    @Override
    public void onRefresh() {
        HomeActivity home = (HomeActivity) getActivity();
        // When no account is signed in, no sync is started.
        if (home.hasSignedInAccount()) {
            SyncCall resync = SyncAllDataCall.createFullRefresh(home);
            resync.addSyncCallListener(new SyncCall.SyncCallListener() {
                @Override
                public void onFinished(boolean success) {
                    // The finish callback may run off the UI thread, so stopping the spinner is
                    // posted to the UI thread.
                    home.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(false);
                        }
                    });
                }
            });
            home.triggerSync(resync);
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
            // Swiping is disabled while a refresh runs and enabled again when it ends.
            swipeRefreshLayout.setEnabled(!refreshing);
        }
    }

    /**
     * Sync Listener
     */

    @Override
    public void onRetrySyncClicked() {
        ((HomeActivity) getActivity()).triggerFullSync(true);
    }

    @Override
    public void onSyncStateUpdate(SyncState state) {
        syncBar.update(layout, state);
    }


    @Override
    public void onUserUpdate(User user) {
        if (swipeRefreshLayout != null) {
            // Refresh is enabled only when a user is present; the null check covers calls made
            // before the view exists.
            swipeRefreshLayout.setEnabled(user != null);
        }
        updateEmptyProjectsText(user);
    }

    private void updateEmptyProjectsText(User user) {
        // For a signed-in user: show the signed-in text and hide the signed-out text and sign-in
        // link; otherwise the reverse.
        final boolean visible = (user != null);
        safeSetViewVisibility(createTextSignedIn, visible ? View.VISIBLE : View.GONE);
        safeSetViewVisibility(createTextSignedOut, visible ? View.GONE : View.VISIBLE);
        safeSetViewVisibility(signInLink, visible ? View.GONE : View.VISIBLE);
    }

    private void safeSetViewVisibility(View view, int visibility) {
        // These views are null before `onCreateView` runs.
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    @Override
    public void showEmpty(List<Project> list) {
        if (list == null) {
            // A null list passes -1, which matches neither child id used below.
            emptyRecyclerViewLayout.showView(-1);
        } else if (list.size() == 0) {
            // An empty list hides the create button and shows the empty view; a non-empty list
            // shows the button and the list.
            fabFader.showWithScale(false);
            emptyRecyclerViewLayout.showView(R.id.empty);
        } else {
            fabFader.showWithScale(true);
            emptyRecyclerViewLayout.showView(R.id.project_list);
        }
    }

    @Override
    public void onUpdateActionModeText(int deleteCount, ActionMode actionMode) {
        final Resources res = getResources();
        // The title is only the number of selected items, for example "3".
        actionMode.setTitle(String.valueOf(deleteCount));
    }

    @Override
    public void onProjectClick(Project project) {
        Intent intent = new Intent(getContext(), ProjectActivity.class);
        // The project is identified to ProjectActivity by its uuid under the key "project-uid".
        intent.putExtra("project-uid", project.uuid);
        startActivity(intent);
    }

    @Override
    public int getTitleResId() {
        return R.string.home_title_projects;
    }

}
