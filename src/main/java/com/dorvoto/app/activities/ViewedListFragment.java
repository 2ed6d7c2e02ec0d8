/*
 * Lists the home activity's viewed projects in a one-column recycler with a separate empty view,
 * and opens a picked project in PlayActivity. Data comes in through setViewedProjects, which is
 * fed from HomeActivity in onCreateView and onActivityCreated and from ProjectsTabFragment. It is
 * then passed to the inherited setProjects2. Text typed in the shared SearchToolbar is applied to
 * the adapter's filter, with item animations off while searching.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.ui.widgets.SearchToolbar;

import java.util.List;

public class ViewedListFragment extends ProjectListFragment2 implements SearchToolbar.SearchListener {

    private RecyclerView projectRecycler;
    private SearchToolbar searchToolbar;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_viewed_list, container, false);
        // A recycler from an earlier view of this fragment instance is detached from its adapter
        // before the new recycler is bound.
        if (projectRecycler != null)
            projectRecycler.setAdapter(null);
        projectRecycler = (RecyclerView) root.findViewById(R.id.project_list);
        projectRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        projectRecycler.setAdapter(getAdapter());
        emptyView = root.findViewById(R.id.empty);
        searchToolbar = getHomeActivity().getSearchToolbar();
        searchToolbar.addSearchListener(this);
        setViewedProjects(getHomeActivity().getViewedProjects());
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        HomeActivity homeActivity = (HomeActivity) getContext();
        // The list is loaded again once the activity is created, in addition to the load in
        // onCreateView.
        setViewedProjects(homeActivity.getViewedProjects());
    }

    /**
     * Removes the search listener added in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchToolbar != null)
            searchToolbar.removeSearchListener(this);
    }

    /**
     * Null hides both the list and the empty view. An empty list shows only the empty view, and a
     * list of, say, two projects shows only the list. INVISIBLE keeps each view's layout space.
     */
    @Override
    protected void onProjectsLoaded(List<Project> projects) {
        if (projects != null) {
            if (projects.size() > 0) {
                projectRecycler.setVisibility(View.VISIBLE);
            } else {
                projectRecycler.setVisibility(View.INVISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                return;
            }
        } else {
            projectRecycler.setVisibility(View.INVISIBLE);
        }
        emptyView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onProjectClicked(Project project) {
        Intent playIntent = new Intent(getContext(), PlayActivity.class);
        playIntent.putExtra("project-uid", project.uuid);
        startActivity(playIntent);
    }

    /**
     * Item animations are off while searching and are restored with a new DefaultItemAnimator when
     * search closes, when the filter is also run with a null query.
     */
    @Override
    public void onSearchOpened() {
        projectRecycler.setItemAnimator(null);
    }

    @Override
    public void onSearchTextChange(String query) {
        adapter.getFilter().filter(query);
    }

    @Override
    public void onSearchClosed() {
        adapter.getFilter().filter(null);
        projectRecycler.setItemAnimator(new DefaultItemAnimator());
    }

    public void setViewedProjects(List<Project> projects) {
        setProjects2(projects);
    }
}
