/*
 * Serves as the base for fragments that list projects in a RecyclerView with name filtering and a
 * contextual delete mode. Data enters through swapData and passes through NameFilter, which keeps
 * the full list and republishes the filtered subset to LocalAdapter. The adapter keeps its
 * selections in step with the visible items. The action-mode callbacks switch the adapter into
 * selection mode, and subclasses supply the click, delete, empty-state and selection-count
 * behaviour. initAdapter must run before onDestroy and before any action mode starts, since those
 * use the adapter without a null check.
 */
package com.dorvoto.app.activities;

import android.content.res.Resources;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.ui.widgets.ProjectListItem;
import com.dorvoto.ui.widgets.SelectionRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base fragment for project lists, contains LocalAdapter
 */
public abstract class HomeBaseListFragment extends HomeActivity.HomeFragment
                                           implements android.support.v7.view.ActionMode.Callback
{
    protected LocalAdapter adapter;
    private ActionMode actionMode;

    /**
     * Invalidates the activity's options menu whenever the adapter reports a full data change.
     */
    private DataObserver dataObserver = new DataObserver();

    /**
     * The empty state is decided from the full, unfiltered list, and only when the fragment's view
     * exists.
     */
    protected void swapData(List<Project> data)
    {
        if(adapter != null) {
            adapter.setData(data);
        }

        if (getView() != null) {
            showEmpty(data);
        }
    }

    @Override
    public void onDestroy() {
        adapter.unregisterAdapterDataObserver(dataObserver);
        super.onDestroy();
    }

    protected LocalAdapter initAdapter() {
        adapter = new LocalAdapter(this);
        adapter.registerAdapterDataObserver(dataObserver);
        return adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Starts with a selection count of 0. Handing the mode to the adapter clears the
        // selections and rebinds the rows in delete mode.
        onUpdateActionModeText(0, mode);
        actionMode = mode;
        adapter.setActionMode(mode);
        mode.getMenuInflater().inflate(R.menu.menu_cab_delete, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed.
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Any menu item deletes. handleDelete runs before setActionMode(null) clears the
        // selection, so the selected uuids are still available to it.
        handleDelete();
        mode.finish();

        adapter.setActionMode(null);
        getActivity().invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        adapter.setActionMode(null);
    }

    protected ActionMode getActionMode() {
        return actionMode;
    }

    class DataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            if(getHomeActivity() != null)
            {
                getHomeActivity().invalidateOptionsMenu();
            }
        }
    }


    public abstract void onProjectClick(Project project);
    public abstract void handleDelete();
    public abstract void showEmpty(List<Project> data);
    public abstract void onUpdateActionModeText(int selected, ActionMode mode);


    public final Set<String> getSelectedUuids() {
        return adapter.getSelectedUuids();
    }


    /**
     * Keeps the unfiltered list and republishes the subset that matches a constraint to the
     * adapter. The last published constraint is remembered so that new data is filtered the same
     * way.
     */
    private static class NameFilter extends Filter {

        private List<Project> all;
        private CharSequence filter;
        private LocalAdapter adapter;

        public NameFilter(LocalAdapter adapter) {
            this.adapter = adapter;
        }

        public void setAll(List<Project> all) {
            this.all = all;
            // Reapplies the current constraint to the new list. Filter.filter runs
            // performFiltering on a worker thread and publishResults later on the UI thread, so
            // the adapter updates asynchronously.
            filter(filter);
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            this.filter = constraint;
            adapter.setDataInternal((List<Project>) results.values);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            String filterString = constraint == null ? null : constraint.toString();
            List<Project> filtered;
            // A null or empty constraint passes the full list through unchanged, even a null list,
            // whose count is then set to 0.
            if (filterString == null || filterString.length() == 0) {
                filtered = all;
            } else {
                filtered = new ArrayList<>();
                for (Project project : all) {
                    // Projects with a null name never match a non-empty search.
                    if (containsIgnoreCase(project.name, filterString)) {
                        filtered.add(project);
                    }
                }
            }

            FilterResults fr = new FilterResults();
            fr.count = filtered == null ? 0 : filtered.size();
            fr.values = filtered;

            return fr;
        }

        /**
         * Case-insensitive substring check
         */
        public static boolean containsIgnoreCase(String str, String searchStr) {
            if (str == null || searchStr == null) {
                return false;
            }
            // Tries each start offset where searchStr still fits. For "Home Screen" and "screen",
            // max is 5 and the region at offset 5 matches. A search longer than str makes max
            // negative, so the loop never runs; an empty search matches at offset 0.
            int len = searchStr.length();
            int max = str.length() - len;
            for (int i = 0; i <= max; i++) {
                if (str.regionMatches(true, i, searchStr, 0, len)) {
                    return true;
                }
            }
            return false;
        }
    }

    //
    // ADAPTER
    //
    public static class LocalAdapter extends SelectionRecyclerAdapter implements View.OnClickListener, Filterable {
        private List<Project> items;
        private ActionMode actionMode;
        private HomeBaseListFragment home;
        private NameFilter nameFilter;

        public LocalAdapter(HomeBaseListFragment home)
        {
            this.home = home;
            nameFilter = new NameFilter(this);
            setHasStableIds(true);
        }

        /**
         * Goes through the filter so the current search text is applied to the new data.
         */
        public void setData(List<Project> data)
        {
            nameFilter.setAll(data);
        }

        /**
         * Called with filter results. Drops the selections whose uuid is no longer among the shown
         * items, or all selections when the list is null.
         */
        public void setDataInternal(List<Project> data)
        {
            this.items = data;
            if (items == null) {
                clearAllSelected();
            } else {
                Set<String> uuids = new HashSet<>();
                for (Project project : items) {
                    uuids.add(project.uuid);
                }
                clearMissingUuids(uuids);
            }
            notifyDataSetChanged();
        }

        public void setActionMode(ActionMode actionMode)
        {
            // Switching mode, including ending it with null, clears all selections; setting the
            // same mode again does nothing.
            if (this.actionMode != actionMode) {
                clearAllSelected();
                this.actionMode = actionMode;
                notifyDataSetChanged();
            }
        }

        @Override
        public DefaultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(home.getContext()).inflate(R.layout.listitem_projectlist, parent, false);
            root.setOnClickListener(this);
            return new DefaultHolder(root);
        }

        @Override
        public void onBindViewHolder(DefaultHolder holder, int position) {
            Project project = items.get(position);
            ProjectListItem item = (ProjectListItem) holder.itemView;
            CachedProps props = project.getProps();

            String image_url = ImageUrlUtil.getProjectImage(home.getContext(), project);
            Resources res = home.getResources();
            item.setSelected(isSelected(project.uuid));
            item.setTitle(project.name);
            // The plural resource picks its wording from project.numImages, which is passed both
            // as the quantity and as the format argument.
            item.setText(res.getQuantityString(R.plurals.numScreens, project.numImages, project.numImages));
            item.setTag(project);
            item.setDeleteMode(actionMode != null);
            item.setImageData(project.name, image_url, props.getDeviceFrame(), props.getOrientation(),
                    props.getFrameColor(), null);
        }

        @Override
        public long getItemId(int position) {
            Project config = items.get(position);
            // The stable id is built from the project uuid, matching setHasStableIds(true) in the
            // constructor.
            return uuidToLongId(config.uuid);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        /**
         * Checks the database for the project, treating a missing row or a row marked deleted as
         * gone. The helper is released after the query.
         */
        private boolean idStillExists(Project item) {
            DbHelper helper = DbHelper.get(home.getContext());
            Project still = helper.getProjectDao().queryForId(item.uuid);
            boolean exists = still != null && !still.isDeleted;
            DbHelper.releaseHelper();
            return exists;
        }

        @Override
        public void onClick(View view) {
            Project item = (Project) view.getTag();
            // In delete mode a tap toggles the selection and reports the new count. Otherwise the
            // project opens only if it still exists in the database.
            if (actionMode != null) {
                toggleUuid(item.uuid);
                int selectedUuids = getSelectedUuids().size();
                home.onUpdateActionModeText(selectedUuids, actionMode);
            } else {
                if (idStillExists(item)) {
                    home.onProjectClick(item);
                }
            }
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }
    }
}
