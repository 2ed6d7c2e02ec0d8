/*
 * Lets the user pick a content item of a project and a transition type for a hotspot, then returns
 * both to the caller as the activity result. onCreate reads the hotspot, project and current image
 * ids from the intent extras. It fills one horizontal grid with the project's contents and another
 * with every TransitionType, then starts a loader that refreshes the content list. A click in
 * either grid updates that adapter's selection and invalidates the options menu, whose accept item
 * is hidden while either choice is missing. Accept returns the transition, the hotspot uid and the
 * content uid with RESULT_OK; the home item returns RESULT_CANCELED.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.canvas.TransitionType;
import app.db.dao.ContentCache;
import app.db.dao.ProjectDao;

import com.dorvoto.R;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.ui.widgets.ImageGridItem;
import com.dorvoto.ui.widgets.SelectableItemAdapter;
import com.dorvoto.ui.widgets.SelectableItemAdapter.SelectableViewHolder;
import com.dorvoto.ui.widgets.TransitionItem;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

public class LinkActivity extends BaseActivity {

    private RecyclerView imageGrid;
    private RecyclerView transitionGrid;

    private ContentGridAdapter contentAdapter;
    private TransitionAdapter transitionAdapter;

    /**
     * Read from the intent and only sent back unchanged in the result, so the caller can tell
     * which hotspot the choice belongs to.
     */
    private String hotspotUid;
    private ProjectDao dataStore;

    /**
     * Uid of the content being edited; handed to the adapter as the current uuid, which decides
     * which grid item shows the editing indicator.
     */
    private String imageDataUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_link);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        dataStore = getProjectDao();

        final Intent intent = getIntent();

        final String linkDataUuid = intent.getStringExtra("linked-data-uid");
        final TransitionType linkTransition = (TransitionType) intent.getSerializableExtra("hotspot-transition");
        hotspotUid = intent.getStringExtra("hotspot-uid");
        final String projectId = intent.getStringExtra("project-uid");
        final Project project = dataStore.findByUuid(projectId);
        this.imageDataUid = intent.getStringExtra("image-data-uid");

        contentAdapter = new ContentGridAdapter(this);
        contentAdapter.setCurrentUuid(imageDataUid);
        contentAdapter.setSelectionEnabled(true);
        // Contents are listed synchronously here so the grid and the preselection below work
        // before the loader delivers its own list.
        contentAdapter.setContents(getContentDao().listWithSort(false, projectId, "seq", true));
        // Restores the hotspot's existing link, so accept can be visible at once when a transition
        // was also passed in.
        if (linkDataUuid != null) {
            contentAdapter.selectItem(linkDataUuid);
        }

        imageGrid = (RecyclerView) findViewById(R.id.image_grid);
        imageGrid.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        imageGrid.setAdapter(contentAdapter);

        transitionAdapter = new TransitionAdapter(linkTransition);
        transitionGrid = (RecyclerView) findViewById(R.id.transition_grid);
        transitionGrid.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        transitionGrid.setAdapter(transitionAdapter);

        // Loader id 0; the callbacks hold the adapter and replace its contents whenever a load
        // finishes.
        getSupportLoaderManager().initLoader(0, null, new ContentLoaderCallbacks(this, contentAdapter, project.uuid));
    }

    private String getSelectedUuid() {
        final HashSet<String> uuids = contentAdapter.getSelectedItems();
        // The selection is a set, but only one element is used: the first one the iterator yields,
        // or null when nothing is selected.
        return uuids.size() == 0 ? null : uuids.iterator().next();
    }

    private TransitionType getSelectedTransition() {
        return transitionAdapter.getTransition();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_link, menu);
        // Runs again after each invalidateOptionsMenu from the click handlers, so the accept
        // item's visibility follows both selections.
        if (getSelectedUuid() == null || getSelectedTransition() == null) {
            menu.findItem(R.id.action_accept).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home and accept both fall through to finish below; any other item returns false and is
        // left to the framework.
        if (item.getItemId() == android.R.id.home) {

            setResult(Activity.RESULT_CANCELED);

        } else if (item.getItemId() == R.id.action_accept) {

            final Intent i = new Intent();
            i.putExtra("hotspot-transition", getSelectedTransition());
            i.putExtra("hotspot-uid", hotspotUid);
            i.putExtra("linked-data-uid", getSelectedUuid());

            setResult(Activity.RESULT_OK, i);
        } else {
            return false;
        }

        finish();
        return true;
    }

    /**
     * Shows one item per TransitionType constant, in declaration order, and holds the single
     * selected transition, which stays null if the intent carried none.
     */
    private class TransitionAdapter extends RecyclerView.Adapter<SelectableViewHolder> implements View.OnClickListener {

        private TransitionType[] transitions;
        private TransitionType transition;

        public TransitionAdapter(TransitionType transition) {
            setHasStableIds(true);
            this.transition = transition;
            this.transitions = TransitionType.values();
        }

        public TransitionType getTransition() {
            return transition;
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            final TransitionItem view = (TransitionItem) holder.itemView;
            // Enum constants are singletons, so == is enough to mark the stored transition as
            // selected.
            view.setTransition(transitions[position], transition == transitions[position]);
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final TransitionItem view = (TransitionItem) LayoutInflater.from(LinkActivity.this).inflate(R.layout.listitem_link_transition, parent, false);
            view.setOnClickListener(this);
            return new SelectableViewHolder(view);
        }

        public void setTransition(TransitionType transition) {
            this.transition = transition;
            // The whole set is redrawn so the previously highlighted item loses its highlight.
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return transitions.length;
        }

        @Override
        public long getItemId(int position) {
            // The ordinal is unique per constant, which makes it a valid stable id.
            return transitions[position].ordinal();
        }

        @Override
        public void onClick(View v) {
            final TransitionItem view = (TransitionItem) v;
            // The clicked view reports the constant it was bound to, so no position lookup is
            // needed.
            setTransition(view.getTransition());
            invalidateOptionsMenu();
        }
    }

    /**
     * Lists the project's contents and pads the list with a trailing help item when there are
     * fewer than two.
     */
    private class ContentGridAdapter extends SelectableItemAdapter implements View.OnClickListener {

        private List<Content> contents;

        private int screenViewType = 0, helpViewType = 1;
        private UUID placeholderId = UUID.randomUUID();

        public ContentGridAdapter(Context context) {
            setSelectionEnabled(true);
            setHasStableIds(true);
        }

        // true when a trailing help item pads the list
        private boolean shouldShowHelp() {
            return contents.size() != getItemCount();
        }

        @Override
        public int getItemCount() {
            // The count never drops below two while contents is set: one content gives 2 items,
            // with position 1 as the help slot, while three contents give 3 items and no help
            // slot.
            return contents == null ? 0 : Math.max(contents.size(), 2);
        }

        @Override
        public long getItemId(int position) {
            final String id;

            // The help slot's id comes from a UUID generated once per adapter, so it keeps the
            // same stable id across rebinds.
            if (shouldShowHelp() && position == getItemCount() - 1) { // the last one
                id = placeholderId.toString();
            } else {
                final Content content = contents.get(position);
                id = content.uuid;
            }

            // Maps the string id to the long id that stable ids require.
            return getStableId(id);
        }

        @Override
        public int getItemViewType(int position) {
            if (shouldShowHelp() && position == getItemCount() - 1) {
                return helpViewType;
            } else {
                return screenViewType;
            }
        }

        @Override
        public void onBindViewHolder(SelectableViewHolder holder, int position) {
            // The help slot has a fixed layout and needs no binding.
            if (!shouldShowHelp() || position != getItemCount() - 1) {

                final Content content = contents.get(position);

                final ImageGridItem layout = (ImageGridItem) holder.itemView;
                // The tag carries the content so onClick can recover which item was tapped.
                layout.setTag(content);
                layout.bind(position, content);
                layout.setSelectableForeground();
                layout.setEditingVisible(isCurrent(content.uuid));
                layout.setSelected(isItemSelected(content.uuid));
            }
        }

        @Override
        public SelectableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(LinkActivity.this);

            if (shouldShowHelp() && viewType == getItemCount() - 1) {

                final View layout = inflater.inflate(R.layout.listitem_link_help, parent, false);
                return new SelectableViewHolder(layout);

            } else {

                final ImageGridItem layout = (ImageGridItem) inflater.inflate(R.layout.listitem_link_screen, parent, false);
                // Only content items get the click listener, so tapping the help item selects
                // nothing.
                layout.setOnClickListener(this);
                return new SelectableViewHolder(layout);

            }

        }

        public void setContents(List<Content> contents) {
            this.contents = contents;
            // The list is also handed to the base adapter, so selection lookups work on the same
            // items.
            setItems(contents);
            notifyDataSetChanged();
        }

        @Override
        public void onClick(View v) {
            final Content content = (Content) v.getTag();
            // Selection is delegated to the base adapter, and the menu is refreshed to show or
            // hide accept.
            selectItem(content.uuid);
            invalidateOptionsMenu();
        }
    }

    /**
     * Connects the loader to the adapter, querying the contents of one project.
     */
    private static class ContentLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Content>> {

        private String projectUid;
        private ContentGridAdapter adapter;
        private LinkActivity activity;

        public ContentLoaderCallbacks(LinkActivity activity, ContentGridAdapter adapter, String projectUid) {
            this.adapter = adapter;
            this.projectUid = projectUid;
            this.activity = activity;
        }

        @Override
        public void onLoadFinished(Loader<List<Content>> loader, List<Content> data) {
            // Replaces the list filled synchronously in onCreate with the loader's result.
            adapter.setContents(data);
        }

        @Override
        public Loader<List<Content>> onCreateLoader(int i, Bundle bundle) {
            // The loader is tied to ContentCache.imagesUri, and queryForAll supplies its query.
            return new OrmLiteListLoader<Content>(activity, ContentCache.imagesUri) {
                // Kept on the loader instance, so only its first query passes true to
                // listWithOptions and every later reload passes false.
                private boolean firstLoad = true;

                @Override
                protected List<Content> queryForAll(DbHelper helper) {
                    final List<Content> images =
                            helper.getContentDao()
                                    .listWithOptions(false, projectUid, "seq", true, firstLoad);
                    firstLoad = false;
                    return images;
                }
            };
        }

        @Override
        public void onLoaderReset(Loader<List<Content>> imageListLoader) {
            // With contents null, getItemCount returns 0 and the grid empties.
            adapter.setContents(null);
        }
    }

}
