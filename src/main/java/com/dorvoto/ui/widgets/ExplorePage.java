/*
 * Shows one explore list as a pull-to-refresh grid and leaves all fetching to its OnLoadListener.
 * A pull calls onRefresh, and a scroll that reaches the last row calls onLoadNextPage. The owner
 * reports back through setLoading and hands rows in through updateData. The loading flag is raised
 * here before a page is asked for and is lowered only by setLoading, so repeated scroll events do
 * not ask for the same page twice. Tapping a row opens ExploreActivity with that row's data.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvoto.R;
import com.dorvoto.app.activities.ExploreActivity;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.ExploreList;

import java.util.List;

/**
 * One explore list as a grid of projects. Pull down asks for a refresh, scrolling to the end asks
 * for the next page while there is one, and a project opens in ExploreActivity.
 */
public class ExplorePage extends SwipeRefreshLayout implements SwipeRefreshLayout.OnRefreshListener {

    public interface OnLoadListener {
        void onRefresh(ExploreList type);
        void onLoadNextPage(ExploreList type);
    }

    private final ExploreList type;
    private final OnLoadListener listener;
    private final ExploreAdapter adapter = new ExploreAdapter();
    private final GridLayoutManager layoutManager;
    private boolean loading;
    private boolean hasMore;

    public ExplorePage(Context context, ExploreList type, OnLoadListener listener) {
        super(context);
        this.type = type;
        this.listener = listener;

        RecyclerView recycler = new RecyclerView(context);
        // The column count comes from resources, so it can differ by screen configuration.
        layoutManager = new GridLayoutManager(context, getResources().getInteger(R.integer.device_grid_columns));
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                loadNextPageAtEnd();
            }
        });
        addView(recycler);
        setOnRefreshListener(this);
    }

    private void loadNextPageAtEnd() {
        // The item-count check matters on an empty list. There findLastVisibleItemPosition gives
        // RecyclerView.NO_POSITION (-1), which equals getItemCount() - 1. Without the check, a
        // page would be requested for a list with no rows.
        if (!loading && hasMore && adapter.getItemCount() > 0
                && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
            // The flag is raised before the listener is called, so a setLoading made from inside
            // onLoadNextPage is not overwritten afterwards.
            loading = true;
            listener.onLoadNextPage(type);
        }
    }

    @Override
    public void onRefresh() {
        listener.onRefresh(type);
    }

    public void updateData(List<ExploreData> projects) {
        // The list is kept by reference rather than copied, and the whole grid is rebound.
        adapter.projects = projects;
        adapter.notifyDataSetChanged();
    }

    /**
     * Passing hasMore false stops further next-page requests. The refresh spinner follows loading
     * for both refreshes and page loads.
     */
    public void setLoading(boolean loading, boolean hasMore) {
        this.loading = loading;
        this.hasMore = hasMore;
        setRefreshing(loading);
    }

    private class ExploreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

        private List<ExploreData> projects;

        @Override
        public int getItemCount() {
            return projects == null ? 0 : projects.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_projectlist, parent, false);
            view.setOnClickListener(this);
            // Rows need nothing beyond their itemView, so a bare anonymous holder is enough.
            return new RecyclerView.ViewHolder(view) {};
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ExploreData data = projects.get(position);
            CachedProps props = data.getProps();
            ProjectListItem item = (ProjectListItem) holder.itemView;
            // The row's data rides on the view's tag, so the one click listener shared by all rows
            // knows which project was tapped.
            item.setTag(data);
            item.setTitle(data.name);
            // A project without a user shows no subtitle text.
            item.setText(data.user == null ? null : data.user.username);
            item.bindProject(data.name, data.initialImageUrl, props.getDeviceFrame(), props.getOrientation(), props.getFrameColor(), null);
        }

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getContext(), ExploreActivity.class);
            // The extra key must match where ExploreActivity reads it, and it is spelled as it
            // stands.
            intent.putExtra("explore_parceable", (ExploreData) view.getTag());
            getContext().startActivity(intent);
        }
    }
}
