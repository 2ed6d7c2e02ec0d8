/*
 * Shows the home activity's projects in a one-column recycler inside a swipe-to-refresh layout. It
 * also has an empty state that switches between a signed-in prompt and a signed-out prompt.
 * Project lists come in through setProjects, both from HomeActivity in onCreateView and onResume
 * and from ProjectsTabFragment, and are handed to the inherited setProjects2. onProjectsLoaded and
 * onProjectClicked override hooks of ProjectListFragment2. Text typed in the shared SearchToolbar
 * is fed to the adapter's filter. A pull to refresh queues a full sync on the activity and stops
 * the spinner once that sync reports it has finished.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.canvas.ViewFader;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.ui.widgets.EmptyRecyclerViewLayout;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.List;

public class ProjectListFragment extends ProjectListFragment2 implements
        SwipeRefreshLayout.OnRefreshListener, SearchToolbar.SearchListener, View.OnClickListener {

    private RecyclerView projectRecycler;
    private SwipeRefreshLayout refreshLayout;
    private SearchToolbar searchToolbar;
    private EmptyRecyclerViewLayout emptyContainer;
    private View createProjectButton, createTextSignedIn, createTextSignedOut, signInLink;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_project_list, container, false);
        // A recycler left over from an earlier view of this fragment instance is detached from its
        // adapter before the new recycler is bound with getAdapter().
        if (projectRecycler != null)
            projectRecycler.setAdapter(null);
        projectRecycler = (RecyclerView) root.findViewById(R.id.project_list);
        projectRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        projectRecycler.setAdapter(getAdapter());
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        // Pull to refresh starts disabled, and onActivityCreated and updateSignInState turn it on
        // only when there is a user.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(this);
        emptyContainer = (EmptyRecyclerViewLayout) root.findViewById(R.id.recycler_view_container);
        createProjectButton = root.findViewById(R.id.create_project_button);
        createProjectButton.setOnClickListener(this);
        signInLink = root.findViewById(R.id.sign_in_link);
        signInLink.setOnClickListener(this);
        ViewFader headerHelpPill = new ViewFader(root.findViewById(R.id.header_help_pill), View.GONE, View.GONE);
        createTextSignedIn = root.findViewById(R.id.create_text_signed_in);
        createTextSignedOut = root.findViewById(R.id.create_text_signed_out);
        // The search toolbar belongs to the activity and is shared with other fragments; the
        // listener added here is removed in onDestroy.
        searchToolbar = getHomeActivity().getSearchToolbar();
        searchToolbar.addSearchListener(this);
        setProjects(getHomeActivity().getProjects());
        // Runs after the create-text and sign-in views are found above, since updateEmptyViews
        // writes to them.
        updateEmptyViews(getHomeActivity().getCurrentUser());
        return root;
    }

    /**
     * Chooses the empty-state prompt: with a user only the signed-in text shows; with no user the
     * signed-out text and the sign-in link show.
     */
    private void updateEmptyViews(User user) {
        boolean hasUser = user != null;
        setViewVisibility(createTextSignedIn, hasUser ? View.VISIBLE : View.GONE);
        setViewVisibility(createTextSignedOut, hasUser ? View.GONE : View.VISIBLE);
        setViewVisibility(signInLink, hasUser ? View.GONE : View.VISIBLE);
    }

    /**
     * The null check lets the empty-state update run before onCreateView has found the views, for
     * example when updateSignInState is called early.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view != null)
            view.setVisibility(visibility);
    }

    /**
     * The create button and the FAB id both open CreateActivity through the home activity with
     * request code 5008, the same code ProjectsTabFragment's FAB uses. The sign-in link is started
     * from this fragment with 5009, so its result is delivered to this fragment's
     * onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_project_button:
            case R.id.fab:
                Intent createProjectIntent = new Intent(getContext(), CreateActivity.class);
                getHomeActivity().startActivityForResult(createProjectIntent, 5008);
                break;
            case R.id.sign_in_link:
                Intent signInIntent = new Intent(getContext(), SignInEmailActivity.class);
                startActivityForResult(signInIntent, 5009);
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        BaseActivity homeActivity = (HomeActivity) getContext();
        refreshLayout.setEnabled(homeActivity.hasUser());
        updateSignInState(homeActivity.getCurrentUser());
    }

    /**
     * Search is closed every time this fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (searchToolbar != null)
            searchToolbar.close(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        HomeActivity homeActivity = (HomeActivity) getContext();
        setProjects(homeActivity.getProjects());
        updateSignInState(homeActivity.getCurrentUser());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchToolbar != null)
            searchToolbar.removeSearchListener(this);
    }

    /**
     * Picks the child shown by the empty container: null projects give -1, an empty list shows
     * R.id.empty, and a list of, say, three projects shows R.id.project_list.
     */
    @Override
    protected void onProjectsLoaded(List<Project> projects) {
        emptyContainer.setDisplayedId(projects == null ? -1 : projects.size() == 0 ? R.id.empty : R.id.project_list);
    }

    /**
     * Owned projects open in ProjectActivity keyed by uuid under "project-uid". ViewedListFragment
     * uses the same extra but opens PlayActivity.
     */
    @Override
    protected void onProjectClicked(Project project) {
        Intent playIntent = new Intent(getContext(), ProjectActivity.class);
        playIntent.putExtra("project-uid", project.uuid);
        startActivity(playIntent);
    }


    public void setProjects(List<Project> projects) {
        setProjects2(projects);
    }

    /**
     * Item animations are off while searching and are restored with a new DefaultItemAnimator on
     * close, so filtering redraws the list without add and remove animations.
     */
    @Override
    public void onSearchOpened() {
        projectRecycler.setItemAnimator(null);
    }

    @Override
    public void onSearchTextChange(String query) {
        adapter.getFilter().filter(query);
    }

    /**
     * The filter is run with a null query when search closes.
     */
    @Override
    public void onSearchClosed() {
        adapter.getFilter().filter(null);
        projectRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * Entering select mode turns on padding clipping, and disableSelectMode turns it off again.
     */
    @Override
    public void enableSelectMode() {
        super.enableSelectMode();
        projectRecycler.setClipToPadding(true);
    }

    @Override
    public void disableSelectMode() {
        super.disableSelectMode();
        projectRecycler.setClipToPadding(false);
    }

    /**
     * Only a signed-in user queues a full refresh. The listener moves to the UI thread before
     * touching the refresh layout, and it stops the spinner whether the sync succeeded or not.
     */
    @Override
    public void onRefresh() {
        final HomeActivity activity = (HomeActivity) getActivity();
        if (activity.hasUser()) {
            SyncCall syncCall = SyncAllDataCall.createFullRefresh(activity);
            syncCall.addSyncCallListener(new SyncCall.SyncCallListener() {
                @Override
                public void onFinished(boolean success) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setRefreshing(false);
                        }
                    });
                }
            });
            activity.addSyncCall(syncCall);
        }
    }

    /**
     * ProjectsTabFragment.onUser calls this, possibly before this fragment's view exists, hence
     * the null check. A null user disables refresh and shows the signed-out prompt.
     */
    public void updateSignInState(User user) {
        if (refreshLayout != null)
            refreshLayout.setEnabled(user != null);
        updateEmptyViews(user);
    }

    /**
     * The layout is disabled while the spinner runs, so a second pull cannot start another sync.
     * It is enabled again when refreshing stops.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
            refreshLayout.setEnabled(!refreshing);
        }
    }
}
