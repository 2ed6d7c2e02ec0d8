/*
 * Shows the user's projects in a RecyclerView list that can be filtered by name and switched into
 * a multi-select mode. Data flows from setProjects2 into the adapter's setItems, through
 * ProjectFilter, which keeps the projects whose name contains the last search text, and back into
 * the adapter's updateProjects, which prunes the selection and refreshes the rows. An observer on
 * the adapter invalidates the host activity's options menu after each refresh. Row clicks either
 * toggle selection and report it to the listener, or hand a project that still exists in the
 * database to the subclass's onProjectClicked.
 */
package com.dorvoto.app.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import app.canvas.ImageUrls;

import com.dorvoto.R;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.ui.widgets.ProjectListItem;
import com.dorvoto.ui.widgets.SelectableItemAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ProjectListFragment2 extends Fragment {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(Set<String> selectedProjects);
    }

    /**
     * Holds the unfiltered list and the last published constraint, so that new data can be
     * filtered again with the current search text.
     */
    private static class ProjectFilter extends Filter {

        private ProjectAdapter adapter;
        private CharSequence lastConstraint;
        private List<Project> projects;

        public ProjectFilter(ProjectAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The constraint is recorded only once results are published, so before the first
            // filter call it is null and the whole list passes through.
            lastConstraint = constraint;
            // The value is the list built in performFiltering: either the unfiltered list itself
            // or a new filtered copy, and it may be null.
            adapter.updateProjects((List<Project>) results.values);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // As an Android Filter, this runs on a worker thread and publishResults later runs on
            // the UI thread. A null or empty constraint passes the same list reference through
            // unchanged.
            List<Project> values = projects;

            String s = constraint == null ? null : constraint.toString();
            if (s != null && s.length() != 0) {
                List<Project> filtered = new ArrayList<Project>();

                for (Project project : values) {
                    // Projects with no name are left out whenever a search text is set.
                    if (project.name != null) {
                        if (containsIgnoreCase(project.name, s)) {
                            filtered.add(project);
                        }
                    }
                }

                values = filtered;
            }

            FilterResults results = new FilterResults();
            results.count = values == null ? 0 : values.size();
            results.values = values;

            return results;
        }
        
        public void updateProjects(List<Project> projects) {
            this.projects = projects;

            // Re-runs the filter with the last constraint so that replacing the data keeps the
            // current search applied.
            filter(lastConstraint);
        }

        /**
         * Tries every start offset where the search text could fit. For example, "Dashboard" and
         * "BOARD" give length 5 and maxIndex 4, and the region at index 4 matches when case is
         * ignored. A search text longer than str makes maxIndex negative, so the method returns
         * false.
         */
        public static boolean containsIgnoreCase(String str, String searchStr)     {
            if ((str == null) || (searchStr == null)) {
                return false;
            }

            final int length = searchStr.length();
            final int maxIndex = str.length() - length;

            for (int i = 0; i <= maxIndex; ++i) {
                if (str.regionMatches(true, i, searchStr, 0, length)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Inner class, so it reads the enclosing fragment's listener field. Selection is tracked by
     * project uuid through SelectableItemAdapter.
     */
    public class ProjectAdapter extends SelectableItemAdapter implements View.OnClickListener, Filterable {

        private ProjectListFragment2 fragment;
        private ProjectFilter filter;
        private List<Project> projects;
        private boolean selectMode;

        public ProjectAdapter(ProjectListFragment2 fragment) {
            this.fragment = fragment;
            this.filter = new ProjectFilter(this);

            setHasStableIds(true);
        }

        /**
         * Checks the database copy by uuid, so a project that has been removed or flagged as
         * deleted since the list was loaded is treated as unavailable.
         */
        private boolean isProjectAvailable(Project project) {
            DbHelper dbHelper = DbHelper.get(fragment.getContext());
            Project dbProject = dbHelper.getProjectDao().findByUuid(project.uuid);
            boolean bProjectAvailable = (dbProject != null) && !dbProject.isDeleted;

            // Pairs with the DbHelper.get call above.
            DbHelper.releaseHelper();

            return bProjectAvailable;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        @Override
        public int getItemCount() {
            return projects == null ? 0 : projects.size();
        }

        /**
         * Maps each uuid to an id through getStableId, which setHasStableIds(true) in the
         * constructor relies on.
         */
        @Override
        public long getItemId(int position) {
            Project project = projects.get(position);
            return getStableId(project.uuid);
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            Project project = projects.get(position);

            ProjectListItem listItem = (ProjectListItem) holder.itemView;

            CachedProps cachedProps = project.getProps();
            String imgUrl = ImageUrls.getProjectImageUrl(fragment.getContext(), project);

            Resources res = fragment.getResources();

            boolean isSelected = isItemSelected(project.uuid);
            listItem.setSelected(isSelected);
            listItem.setTitle(project.name);
            listItem.setText(res.getQuantityString(R.plurals.numScreens, project.numImages, project.numImages));
            // The project is stored as the view tag so that onClick can find which project was
            // tapped.
            listItem.setTag(project);
            // In select mode each row shows its delete-mode look.
            listItem.setDeleteMode(selectMode);
            listItem.bindProject(project.name, imgUrl, cachedProps.getDeviceFrame(), cachedProps.getOrientation(), cachedProps.getFrameColor(), null);
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(fragment.getContext());
            View view = inflater.inflate(R.layout.listitem_projectlist, parent, false);
            // Every row shares this adapter as its click handler.
            view.setOnClickListener(this);

            return new SelectableViewHolder(view);
        }

        /**
         * Doesn't change the displayed list directly. The rows only update when the filter
         * publishes its results.
         */
        public void setItems(List<Project> projects) {
            filter.updateProjects(projects);
        }

        @Override
        public void onClick(View view) {
            Project project = (Project) view.getTag();

            if (selectMode) {
                toggleSelection(project.uuid);
                // Reports the whole current selection after each toggle, not just the item that
                // changed.
                listener.onSelectionChanged(getSelectedItems());
            } else {
                // Ignore project which are not available..
                if (isProjectAvailable(project)) {
                    fragment.onProjectClicked(project);
                }
            }
        }

        /**
         * Called from ProjectFilter.publishResults with the filtered list. For example, if {a, b}
         * is selected and the new list holds a and c, the selection becomes {a}.
         */
        public void updateProjects(List<Project> projects) {
            this.projects = projects;

            if (projects == null) {
                clearSelection();
            } else {
                // Set up set of current project uuids
                Set<String> currentUuids = new HashSet<>();
                for (Project project : this.projects) {
                    currentUuids.add(project.uuid);
                }

                // Keep only the selected uuids that still exist
                retainSelection(currentUuids);
            }

            // Notify
            notifyDataSetChanged();
        }

        /**
         * Acts only on a real change. The selection is cleared both when entering and when leaving
         * select mode, and every row is rebound so that its delete mode follows the new state.
         */
        public void setSelectMode(boolean selectMode) {
            if (this.selectMode != selectMode) {
                clearSelection();

                this.selectMode = selectMode;

                notifyDataSetChanged();
            }
        }
    }

    /**
     * The unfiltered list last passed to setProjects2, so hasProjects ignores the search filter.
     */
    private List<Project> projects;
    protected ProjectAdapter adapter;
    public OnSelectionChangedListener listener;
    private OptionsMenuObserver observer = new OptionsMenuObserver();

    class OptionsMenuObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            // The activity is null while the fragment is detached.
            if (ProjectListFragment2.this.getHomeActivity() != null) {
                ProjectListFragment2.this.getHomeActivity().invalidateOptionsMenu();
            }
        }
    }

    public void disableSelectMode() {
        if (adapter != null) {
            adapter.setSelectMode(false);
        }
    }

    protected ProjectAdapter getAdapter() {
        return adapter;
    }

    protected HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    public final Set<String> getSelectedUuids() {
        // Before onCreate, returns a new empty set rather than null.
        return adapter != null ? adapter.getSelectedItems() : new HashSet<String>();
    }
    
    public boolean hasProjects() {
        return projects != null && projects.size() > 0;
    }

    protected abstract void onProjectClicked(Project project);
    protected abstract void onProjectsLoaded(List<Project> projects);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A list set through setProjects2 before this point was only stored, so it is handed to
        // the adapter here.
        adapter = new ProjectAdapter(ProjectListFragment2.this);
        adapter.registerAdapterDataObserver(observer);
        adapter.setItems(projects);
    }

    @Override
    public void onDestroy() {
        if (adapter != null) {
            // Pairs with the register call in onCreate.
            adapter.unregisterAdapterDataObserver(observer);
        }

        super.onDestroy();
    }

    public void enableSelectMode() {
        if (adapter != null) {
            adapter.setSelectMode(true);
        }
    }

    public void setSelectionListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    protected void setProjects2(List<Project> projects) {
        this.projects = projects;

        if (adapter != null) {
            adapter.setItems(projects);
        }

        // Subclasses are told about the loaded list only once the fragment has a view.
        if (getView() != null) {
            onProjectsLoaded(projects);
        }
    }
}
