/*
 * Lists shared projects in a single-column grid and lets the user delete selected ones through an
 * action mode. The project list comes from HomeActivity in onActivityCreated and again on each
 * onSharedProjectsUpdate, and is handed to swapData in HomeBaseListFragment, whose adapter and
 * selection this class uses. This class supplies the layout, the empty-state toggle, the batch
 * delete and what tapping a project does.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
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

import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public class HomeSharedFragment extends HomeBaseListFragment {

  private RecyclerView recyclerView;
  private View empty;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
    View view = inflater.inflate(R.layout.fragment_viewed_list, container, false);

    // When the view is re-created, the adapter is detached from the old RecyclerView before the
    // field is replaced, so it does not stay bound to a discarded view.
    if (recyclerView != null) recyclerView.setAdapter(null);
    recyclerView = (RecyclerView) view.findViewById(R.id.project_list);
    // A GridLayoutManager with a span count of 1 lays the items out as a single column.
    recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
    recyclerView.setAdapter(initAdapter());

    empty = view.findViewById(R.id.empty);

    return view;
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // getContext() is cast to HomeActivity, so this fragment must be hosted by one.
    HomeActivity home = (HomeActivity) getContext();
    onSharedProjectsUpdate(home.getSharedProjectList());
  }

  @Override public void onSharedProjectsUpdate(List<Project> projects) {
    super.swapData(projects);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // Delete does not remove anything here; it starts an action mode with this fragment as the
    // callback, so the user can choose items first.
    if (item.getItemId() == R.id.action_delete) {
      getHomeActivity().startSupportActionMode(this);
      return true;
    } else
      return super.onOptionsItemSelected(item);
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // The count is read before inflating; with 0 items the delete entry is both hidden and
    // disabled, so it cannot start an empty selection mode.
    long count = adapter.getItemCount();
    inflater.inflate(R.menu.menu_home_viewed_frag, menu);

    // Hide the Delete option when the adapter is empty
    if (count == 0) {
      menu.findItem(R.id.action_delete).setVisible(false);
      menu.findItem(R.id.action_delete).setEnabled(false);
    }
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override public void handleDelete() {
    final Set<String> uuids = getSelectedUuids();
    // An empty selection does nothing. All deletes run inside one callBatchTasks batch, and
    // notifyChanged fires once afterwards; for example, three selected uuids give three
    // deleteCascade calls and one change notification.
    if (uuids.size() > 0) {
      final ProjectDao projectDao = getHomeActivity().getProjectDao();
      projectDao.callBatchTasks(new Callable<Void>() { @Override public Void call() throws Exception {
        for (String uuid : uuids)
          projectDao.deleteCascade(uuid);
        return null;}});
      projectDao.notifyChanged();
    }
  }

  @Override public void showEmpty(List<Project> projects) {
    // There are three states: a non-empty list shows the RecyclerView, an empty list shows the
    // empty view, and null hides both views.
    if (projects != null) {
      if (projects.size() > 0) {
        recyclerView.setVisibility(View.VISIBLE);
        empty.setVisibility(View.INVISIBLE);
      } else {
        recyclerView.setVisibility(View.INVISIBLE);
        empty.setVisibility(View.VISIBLE);
      }
    } else {
      recyclerView.setVisibility(View.INVISIBLE);
      empty.setVisibility(View.INVISIBLE);
    }
  }

  @Override public void onUpdateActionModeText(int numSelected, ActionMode mode) {
    getResources();
    mode.setTitle(String.valueOf(numSelected));
  }

  @Override public void onProjectClick(Project item) {
    Intent intent = new Intent(getContext(), PlayActivity.class);
    // The player receives the project's uuid under the "project-uid" extra.
    intent.putExtra("project-uid", item.uuid);
    startActivity(intent);
  }

  @Override public int getTitleResId() {
    return R.string.home_title_shared_projects;
  }
}
