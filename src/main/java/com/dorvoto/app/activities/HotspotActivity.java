/*
 * Shows a project's images one per page in a ViewPager, each page a HotspotEditorFragment, with
 * previous and next buttons on an overlay that fades in and out. The project comes from the
 * intent's "project-uid" and the starting image from "image-data-uid". A loader with id 1 queries
 * the project's content and feeds onContentLoaded, which fills the adapter and moves to the
 * starting image on the first load. An edit menu item, shown only when the current content has a
 * canvas, opens CanvasActivity; its result is written into the content by readCanvasResult,
 * stored, refreshed in the open page and synced. The current page and the pending uuids survive
 * recreation through the saved instance state.
 */
package com.dorvoto.app.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import app.db.dao.ContentCache;
import app.db.dao.ProjectDao;
import app.canvas.CanvasUris;
import app.canvas.ImageNames;
import app.canvas.MimeTypes;
import app.db.dao.CanvasImageCache;

import com.dorvoto.R;
import com.dorvoto.canvas.CanvasActivity;
import com.dorvoto.db.entities.CanvasImage;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.ContentBase;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.db.utils.OrmLiteListLoader;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.ui.widgets.FragmentTrackingPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HotspotActivity extends BaseActivity implements HotspotEditorFragment.HotspotEditorCallbacks, ViewPager.OnPageChangeListener, View.OnClickListener {

    private ProjectDao projectDao;
    private ContentCache contentCache;
    private ViewPager viewPager;
    private HotspotPagerAdapter pagerAdapter;
    private String imageDataUid;
    private Project project;
    /**
     * -1 means the page is unknown; it is filled from saved state or, on the first load, from the
     * position of imageDataUid.
     */
    private int currentItem = -1;
    private View buttonLayer;
    private View prevButton;
    private View nextButton;
    private ValueAnimator imageAnimator;
    private String pendingCropUuid;
    /**
     * Uuid of the content sent to CanvasActivity, read back when its result arrives.
     */
    private String pendingCanvasUuid;

    /**
     * A content counts as a canvas if it has either a canvas id or a canvas file uri; null counts
     * as none.
     */
    private boolean hasCanvas(Content content) {
        return content != null && (content.esCanvasId != null || content.esCanvasFileUri != null);
    }

    private void onContentLoaded(List<Content> contents) {

        // A non-empty project turning empty (for example, after its last image is deleted) closes
        // the screen; a null list from a loader reset does not.
        if (contents != null && contents.size() == 0) {
            finish();
            return;
        }

        // The adapter becomes loaded on its first setContents, so the search for the starting
        // image and the jump to it run only once; later loads swap the data and keep the user's
        // page.
        if (!pagerAdapter.isLoaded()) {
            pagerAdapter.setContents(contents);

            // The search runs only without a restored index; if no uuid matches, currentItem stays
            // -1.
            if (currentItem == -1 && contents != null) {
                for (int i = 0; i < contents.size(); i++) {
                    Content candidate = contents.get(i);
                    if (candidate.uuid.equals(imageDataUid)) {
                        currentItem = i;
                        break;
                    }
                }
            }

            viewPager.setCurrentItem(currentItem, false);
            animateButtonLayer(currentItem, true);
        } else {
            pagerAdapter.setContents(contents);
        }

        invalidateOptionsMenu();
    }

    /**
     * Fades the overlay from its current alpha to 1 or 0 over 150 ms, so a fade interrupted
     * halfway resumes from where it stopped.
     */
    private void animateButtonLayer(int item, boolean visible) {
        float startAlpha = buttonLayer.getAlpha();
        float endAlpha = visible ? 1f : 0f;

        if (imageAnimator != null) {
            // A cancelled animator still calls onAnimationEnd, so a cancelled fade-out may set
            // GONE; the setVisibility call just below runs after that and makes a fade-in visible
            // again.
            imageAnimator.cancel();
        }

        buttonLayer.setVisibility(visible ? View.VISIBLE : buttonLayer.getVisibility());

        imageAnimator = ValueAnimator.ofFloat(startAlpha, endAlpha);
        imageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                buttonLayer.setAlpha((float)animation.getAnimatedValue());
            }
        });
        imageAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only a fade-out changes visibility, to GONE, and only after the alpha reaches 0,
                // so the fade can be seen.
                buttonLayer.setVisibility(visible ? buttonLayer.getVisibility() : View.GONE);
            }
        });
        imageAnimator.setDuration(150);
        imageAnimator.start();

        // The buttons at the ends are dimmed: with 5 pages, item 0 dims prev and item 4 dims next.
        prevButton.setAlpha(item == 0 ? 0.2f : 1f);
        nextButton.setAlpha(item == pagerAdapter.getCount() - 1 ? 0.2f : 1f);
    }

    @Override
    public void addSyncCall(SyncCall syncCall) {
        super.addSyncCall(syncCall);
    }

    @Override
    public void onEditorActiveChanged(boolean active) {
        // An active editor hides the navigation overlay, and an inactive one brings it back on the
        // current page.
        animateButtonLayer(viewPager.getCurrentItem(), !active);
    }

    /**
     * Sends both loaded data and the null of a reset to onContentLoaded.
     */
    private static class ContentLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<Content>> {

        private HotspotActivity activity;
        private String projectUid;

        public ContentLoaderCallbacks(HotspotActivity activity, String projectUid) {
            this.activity = activity;
            this.projectUid = projectUid;
        }

        @Override
        public Loader<List<Content>> onCreateLoader(int id, Bundle args) {
            // The loader is built with ContentCache.imagesUri, and the query is limited to the
            // project passed in.
            OrmLiteListLoader<Content> loader = new OrmLiteListLoader<Content>(activity, ContentCache.imagesUri) {

                @Override
                protected List<Content> queryForAll(DbHelper databaseHelper) {
                    return databaseHelper.getContentDao().listWithOptions(false, projectUid, "seq", true, false);
                }
            };
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Content>> loader, List<Content> data) {
            activity.onContentLoaded(data);
        }

        @Override
        public void onLoaderReset(Loader<List<Content>> loader) {
            activity.onContentLoaded(null);
        }
    }

    /**
     * getFragments is read here as a map from page position to live fragment.
     */
    private class HotspotPagerAdapter extends FragmentTrackingPagerAdapter {

        private List<Content> contents;
        private FragmentManager fragmentManager;
        private boolean loaded;

        public HotspotPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public int getCount() {
            return contents != null ? contents.size() : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages rather than keep
            // the existing fragments.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            Content content = contents.get(position);

            Bundle args = new Bundle();
            // The fragment gets the uuids, not the objects, and Fragment.instantiate lets the
            // manager recreate it from these args.
            args.putString("project-uid", project.uuid);
            args.putString("image-data-uid", content.uuid);

            return Fragment.instantiate(HotspotActivity.this, HotspotEditorFragment.class.getName(), args);
        }

        public Content getContent(int position) {
            return contents == null ? null : contents.get(position);
        }

        public boolean isLoaded() {
            return loaded;
        }

        /**
         * Matches live pages by content uuid, not by position, and reloads the one that matches
         * with the new content.
         */
        public void refreshFragments(Content newContent) {
            Map<Integer,Fragment> fragments = getFragments();
            for (Integer i : fragments.keySet()) {
                HotspotEditorFragment frag = (HotspotEditorFragment)fragments.get(i);
                if (TextUtils.equals(newContent.uuid, frag.getContent().uuid)) {
                    frag.setContentAndReload(newContent, true);
                }
            }
        }

        /**
         * A change in count, say from 3 to 4, rebuilds the pages, but only while the fragment
         * manager's state is not saved. With the same count, each live page is given the new
         * content at its position and is not recreated.
         */
        public void setContents(List<Content> updatedContents) {
            this.loaded = true;
            int numContents = updatedContents == null ? 0 : updatedContents.size();
            // Compared before assigning, since getCount() reads this.contents.
            boolean countDirty = numContents != getCount();
            this.contents = updatedContents;
            if (countDirty) {
                if (!fragmentManager.isStateSaved()) {
                    /*
                     * Do we actually need to do this when the count changes?
                     */
                    notifyDataSetChanged();
                }
            } else {
                Map<Integer,Fragment> fragments = getFragments();
                for (Integer i : fragments.keySet()) {
                    HotspotEditorFragment frag = (HotspotEditorFragment)fragments.get(i);
                    if (frag != null) {
                        Content updatedContent = updatedContents.get(i);
                        frag.setContent(updatedContent);
                    }
                }
            }
        }
    }

    /**
     * ProjectActivity.REQUEST_CANVAS returns from CanvasActivity. The content updated is the one
     * recorded in pendingCanvasUuid, which is saved in the instance state so it survives recreation
     * while the canvas is open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK  && requestCode == ProjectActivity.REQUEST_CANVAS) {
            // pendingCanvasUuid was set in onOptionsItemSelected just before the canvas was
            // launched.
            Content content = contentCache.findByUuid(pendingCanvasUuid);
            readCanvasResult(data, project, content, getDbHelper().getCanvasImgDao());
            // Stores the changes readCanvasResult made, then notifies listeners of the cache about
            // the change.
            contentCache.updateEntity(project.uuid, content);
            contentCache.notifyChanged();

            // Reloads the open page, then rebuilds the pages through POSITION_NONE, and syncs the
            // edits.
            pagerAdapter.refreshFragments(content);
            pagerAdapter.notifyDataSetChanged();
            syncAll();
        }
    }

    /**
     * Fills the content from CanvasActivity's result extras and stores the images imported into
     * its document. ProjectActivity reads a new canvas screen the same way.
     */
    static void readCanvasResult(Intent data, Project project, Content content, CanvasImageCache imgDao) {
        Uri imageFile = data.getParcelableExtra(CanvasActivity.IMAGE_SAVE_LOCATION);
        Uri thumbFile = data.getParcelableExtra(CanvasActivity.THUMB_SAVE_LOCATION);
        Uri jsonDoc = data.getParcelableExtra(CanvasActivity.JSON_SAVE_LOCATION);
        // The content type comes from the thumbnail file, while the size comes from the full image
        // file.
        File thumbFileFile = new File(thumbFile.getPath());
        content.setParent(project);
        content.contentType = MimeTypes.getMimeType(thumbFileFile);
        content.imageFileUri = imageFile.toString();
        content.thumbFileUri = thumbFile.toString();
        content.esCanvasFileUri = jsonDoc.toString();
        content.size = new File(imageFile.getPath()).length();
        // The OR adds both upload flags and keeps any other bits already set.
        content.uploadState |= ContentBase.UPLOAD_IMAGE | ContentBase.UPLOAD_CANVAS;
        if (content.name == null) {
            // The name is built only when missing, from the project's next image index and the
            // thumbnail file.
            content.name = ImageNames.buildImageName(ImageNames.nextImageIndex(project), thumbFileFile);
        }

        ArrayList<CanvasActivity.ImportedImage> importedImages = data.getParcelableArrayListExtra(CanvasActivity.IMPORTED_IMAGES);
        // Each imported image is written with createOrUpdate, keyed by its uuid.
        for (CanvasActivity.ImportedImage importedImage : importedImages) {
            CanvasImage canvasImg = new CanvasImage();
            canvasImg.uuid = importedImage.uuid;
            canvasImg.destination = importedImage.destination;
            canvasImg.original = importedImage.original;
            canvasImg.uploadAttempts = 2;
            imgDao.createOrUpdate(canvasImg);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // Shows the overlay again, updates the button dimming for the new page, and rebuilds the
        // menu so the edit item matches this page.
        animateButtonLayer(position, true);
        invalidateOptionsMenu();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.prev_button) {
            // Steps one page with a smooth scroll; at the first or last page the ViewPager clamps
            // the index, so the page stays put.
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
        if (view.getId() == R.id.next_button) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotspot);

        setSupportActionBar((Toolbar) findViewById(R.id.my_toolbar));
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        Intent intent = getIntent();
        projectDao = getProjectDao();
        contentCache = getContentDao();
        this.imageDataUid = intent.getStringExtra("image-data-uid");
        String projectUid = intent.getStringExtra("project-uid");
        project = projectDao.findByUuid(projectUid);

        // Saved values are read before the adapter and the pager are built, so the restored index
        // is applied below.
        if (savedInstanceState != null) {
            currentItem = savedInstanceState.getInt("current_item");
            pendingCanvasUuid = savedInstanceState.getString("pending_canvas_uuid");
            pendingCropUuid = savedInstanceState.getString("pending_crop_uuid");
        }

        buttonLayer = findViewById(R.id.button_layer);
        prevButton = findViewById(R.id.prev_button);
        nextButton = findViewById(R.id.next_button);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        pagerAdapter = new HotspotPagerAdapter(getSupportFragmentManager());

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        viewPager.setOffscreenPageLimit(0);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        // The page count is still 0 here; onContentLoaded applies currentItem again once data
        // arrives, without repeating the uuid search.
        if (currentItem != -1) {
            viewPager.setCurrentItem(currentItem, false);
        }

        LoaderManager lm = getSupportLoaderManager();
        // Id 1 is this activity's only loader.
        lm.initLoader(1, null, new ContentLoaderCallbacks(this, projectUid));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_hotspot, menu);
        // Before the first load getContent returns null, so the edit item stays hidden.
        Content content = pagerAdapter.getContent(viewPager.getCurrentItem());
        MenuItem menuItem = menu.findItem(R.id.action_edit);
        menuItem.setVisible(hasCanvas(content));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (item.getItemId() == R.id.action_edit) {
            Content content = pagerAdapter.getContent(viewPager.getCurrentItem());
            if (hasCanvas(content)) {
                // The uuid is recorded before launching, so the result can be matched to this
                // content even if the activity is recreated in between.
                pendingCanvasUuid = content.uuid;

                Uri canvasUri = CanvasUris.getCanvasUri(this, content);
                Intent intent = new Intent(this, CanvasActivity.class);
                intent.putExtra("uri", canvasUri);
                intent.putExtra("project-uid", project.uuid);
                startActivityForResult(intent, ProjectActivity.REQUEST_CANVAS);
            }

        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putInt("current_item", viewPager.getCurrentItem());
        outState.putString("pending_crop_uuid", pendingCropUuid);
        outState.putString("pending_canvas_uuid", pendingCanvasUuid);
        super.onSaveInstanceState(outState);
    }
}
