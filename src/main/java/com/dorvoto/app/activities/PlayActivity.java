/*
 * Plays a prototype project full screen. LaunchParams works out from the launch intent which
 * project to show and whether it must be fetched again; if so, RefreshFragment fetches it and
 * calls showProject, otherwise showProject runs at once on the local copy. showProject indexes the
 * project's pages by uuid and by server id. showContent then caches images for pages reachable
 * through hotspots, and CacheProgress calls showStack once every image has reported.
 * ProgressThread blends the fetch stage and the image stage into one progress bar, with small fake
 * steps while it waits.
 */
package com.dorvoto.app.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvoto.toolbox.AppPreferences;
import app.canvas.DeviceFrame;
import app.canvas.HtmlUtils;
import app.canvas.ImageUrls;
import app.canvas.Orientation;
import app.canvas.ViewFader;

import app.db.dao.ProjectDao;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.HotSpot;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.CachedProps;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.ui.widgets.PlayViewStack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayActivity extends BaseActivity implements PlayViewStack.OnHotspotClickListener {

    /**
     * Resolved once in onCreate. A deep-link "key" query parameter takes precedence over the
     * "project_vanity_id" extra as the key. A "project-uid" extra takes precedence over the key
     * for the local database lookup.
     */
    private static class LaunchParams {
        private int projectType=-1;
        private String projectUid;
        private String projectKey;
        private Project project;
        private boolean refresh;
        private boolean deepLink;

        public LaunchParams(ProjectDao projectDao, Intent intent) {
            Uri data = intent.getData();
            String key = data == null ? null : data.getQueryParameter("key");
            this.projectUid = intent.getStringExtra("project-uid");
            // deepLink is true only when the key came from the intent's data URI, not from an
            // extra.
            this.deepLink = key != null;
            this.projectKey = key ;
            if (projectKey == null) projectKey = intent.getStringExtra("project_vanity_id");

            // The key is used for the local lookup only when no uuid was passed; if neither
            // matches, project stays null.
            if (projectUid != null) {
                project = projectDao.findByUuid(projectUid);
            } else if (projectKey != null) {
                project = projectDao.findByVanityUrl(projectKey);
            }

            if (project != null && projectUid == null)
                projectUid = project.uuid;

            // When no key was supplied, it is taken from the stored vanity URL: the regex captures
            // the lowercase alphanumeric segment after the host, so a URL ending in "/ab12" yields
            // "ab12".
            if (project != null && this.projectKey == null) {
                try {
                    Pattern pat = Pattern.compile(".*prototyper.example/([a-z0-9]+)");
                    Matcher matcher = pat.matcher(project.vanityUrl);
                    // If find() returns false, group(1) throws IllegalStateException; a null
                    // vanityUrl throws from matcher(). The catch below handles both.
                    matcher.find();
                    projectKey = matcher.group(1);
                } catch (Exception e) {
                    // the key stays unset when the vanity URL doesn't match
                }
            }

            this.projectType = intent.getIntExtra("project_type", -1);
            // Fallback when the extra is absent: use the stored category, else treat deep links as
            // shared, else treat the project as explore.
            if (projectType == -1) {
                if (project != null) {
                    projectType = project.projectCategory;
                } else if (deepLink) {
                    projectType = Project.CATEGORY_SHARED_PROJECT;
                } else {
                    projectType = Project.CATEGORY_EXPLORE;
                }
            }

            // Every project outside the user's own category is fetched again. The user's own
            // projects are fetched only when the record claims images but none are loaded, for
            // example numImages 5 with an empty or null images list.
            refresh = this.projectType != Project.CATEGORY_MY_PROJECT;
            if (!refresh) {
                refresh = (project != null) && (project.numImages > 0) && (project.images == null || project.images.size()== 0);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("====== REFRESH== : "+refresh+"\n");
            sb.append("Proj: "+project+"\n");
            sb.append("Deep: "+ deepLink +"\n");
            sb.append("UUID: "+this.projectUid +"\n");
            sb.append("KEY : "+this.projectKey +"\n");
            sb.append("TYPR: "+ this.projectType +"\n");
            if (project != null) {
              sb.append("VNTY: " + project.vanityUrl + "\n");
            }
            return sb.toString();
        }
    }

    /**
     * maxImages limit handed to collectImageUrls on each showContent call; 4 of the collected URLs
     * are also marked for preload.
     */
    static private final int INITIAL_CACHE_URLS = 12;

    private PlayViewStack viewStack;
    /**
     * These two maps let a hotspot's destination resolve either by uuid or by server id;
     * showProject fills both.
     */
    private Map<String,Content> contentsByUuid = new HashMap<>();
    private Map<Long,Content> contentsByServerId = new HashMap<>();

    private View loadingView;
    private View failedView;
    private Project project;

    private DeviceFrame deviceFrame;

    private ProgressThread progressThread;
    /**
     * Per-page hotspot lists sorted by y, keyed by content uuid. getSortedHotspots fills it
     * lazily, and nothing removes entries.
     */
    private Map<String, List<HotSpot>> hotspotsByUuid = new HashMap<>();
    private HotspotYComparator hotspotComparator;
    /**
     * Stays false until the first showStack. Until then showContent only caches, and the cache
     * completion shows the first page.
     */
    private boolean stackShown;
    private View helpOverlay;
    private View menuOverlay;
    private ViewFader menuSheet;
    private LaunchParams launchParams;

    private void handleRefreshState(LaunchParams launchParams) {
        // Its only effect is switching to the share tab for deep-linked shared projects.
        if (launchParams.deepLink && launchParams.projectType == Project.CATEGORY_SHARED_PROJECT) {
            AppPreferences.activateShareTab(this);
        }
    }

    private void hideSystemUi() {
        // Applies only when the preference is on and the API level is 19 or higher. The flags are
        // OR'ed into the current visibility, so flags already set are kept.
        if (AppPreferences.immersivePlayback(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() |
                    uiOptions |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    private class HotspotYComparator implements Comparator<HotSpot> {
        @Override
        public int compare(HotSpot o1, HotSpot o2) {
            // Ascending y, so the top-most hotspot comes first; this order drives both the tap
            // lists and the depth-first image walk.
            return o1.y - o2.y;
        }
    }

    private Content findDestContent(HotSpot spot) {
        // Looks up by uuid first and by server id as a fallback; returns null when neither index
        // matches.
        Content dest = contentsByUuid.get(spot.destImgUuid);
        if (dest == null)
            dest = contentsByServerId.get(spot.destImgFk);
        return dest;
    }

    private String getContentUrl(Content content) {
        return ImageUrls.getImageUrl(this, content);
    }

    private List<HotSpot> getSortedHotspots(Content content) {
        // Returns the cached list when present; otherwise it copies content.hotspots, sorts the
        // copy and stores it. Repeated calls return the same list instance.
        List<HotSpot> sortedHotspots = hotspotsByUuid.get(content.uuid);
        if (sortedHotspots != null) {
            return sortedHotspots;
        }
        sortedHotspots = new ArrayList<>();
        for (HotSpot hs : content.hotspots) {
            sortedHotspots.add(hs);
        }
        Collections.sort(sortedHotspots,hotspotComparator);
        hotspotsByUuid.put(content.uuid, sortedHotspots);
        return sortedHotspots;
    }

    private void showProject(Project project, boolean deleted) {
        // Runs either from onCreate or from RefreshFragment callbacks. Reaching here means any
        // fetch is over, so the first stage is set to 100.
        progressThread.setFirstStage(100);
        // With no project or no loaded images, the bar stops and only the failed view stays
        // visible.
        if (!hasImages(project)) {
            progressThread.cancel();
            failedView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.INVISIBLE);
            viewStack.setVisibility(View.INVISIBLE);
            return;
        }
        CachedProps props = project.getProps();
        boolean showHints = props.showHotspotHints();
        Orientation orientation = props.getOrientation();
        deviceFrame = props.getDeviceFrame();
        // True when the orientation already requested differs from the project's; setup stops here
        // in that case.
        if (applyOrientation(props)) return;

        viewStack.setShowHotspotHints(showHints);
        viewStack.setDeviceFrame(deviceFrame);
        this.project = project;
        Content startPage = null;
        // The start page is the first image in list order; every image is indexed, so later pages
        // can be hotspot destinations.
        for (Content content : project.images) {
            if (startPage==null) startPage = content;
            contentsByUuid.put(content.uuid, content);
            contentsByServerId.put(content.getServerId(), content);
        }

        PlayViewStack.ContentProps resumePage = new PlayViewStack.ContentProps();
        resumePage.setContentAndUrl(startPage, getContentUrl(startPage));
        resumePage.setHotSpots(getSortedHotspots(startPage));
        showContent(resumePage);
        // True only when RefreshFragment got a 404, so the locally stored copy is shown together
        // with this notice.
        if (deleted) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.player_shared_no_longer_msg);
            builder.setTitle(R.string.player_shared_no_longer_title);
            builder.setPositiveButton(R.string.dialog_button_ok, null);
            builder.show();
        }
    }

    private boolean hasImages(Project project) {
        // Requires both a positive count and a non-empty loaded list; a count with no loaded
        // images fails.
        return project != null && project.numImages > 0 && project.images != null && project.images.size() > 0;
    }

    /**
     * Bar value = second × secondWeight% + first × firstWeight%. For example, weight 15, first
     * stage 100 and second stage 50 give 50×0.85 + 100×0.15 = 57.5, truncated to 57.
     */
    private static class ProgressThread extends Thread {
        private ProgressBar progressBar;
        private int firstStageProgress;
        private int secondStageProgress;
        private int firstWeight;
        private int secondWeight;

        private boolean stopped = false;
        private int fakeStep;

        public ProgressThread(int firstWeight, ProgressBar progressBar) {
            this.firstWeight = firstWeight;
            // The two weights always sum to 100, so both stages at 100 give a full bar.
            this.secondWeight = 100 - firstWeight;
            this.progressBar = progressBar;
        }

        public void setSecondStage(int progress) {
            this.secondStageProgress = progress;
            refreshProgress();
        }

        public void setFirstStage(int progress) {
            this.firstStageProgress = progress;
            refreshProgress();
        }

        /**
         * The bar only moves forward. A real update resets fakeStep and calls notify() to wake
         * run() from its wait; synchronized is required to hold the monitor for notify.
         */
        public synchronized void updateProgress(int progress, boolean fake) {
            if (progress > progressBar.getProgress())
                progressBar.setProgress(progress);
            if (fake)
                fakeStep++;
            else {
                fakeStep = 0;
                notify();
            }
        }

        public void cancel() {
            stopped = true;
        }

        public void refreshProgress() {
            final int progress = (int) (secondStageProgress * (secondWeight/100f) + firstStageProgress * (firstWeight/100f));
            updateProgress(progress, false);
        }

        // Advances the bar by small fake steps while real progress is pending
        @Override
        public void run() {
            final Handler h = new Handler(Looper.getMainLooper());
            while (!stopped) {
                int progress = progressBar.getProgress();
                if (progress >= 90)
                    break;

                // Each wait is 200 ms plus 150 ms per fake step taken, so the waits grow 200, 350,
                // 500 … up to 1250 ms on step 7.
                if (fakeStep < 8) {
                    try {
                        synchronized (this) {
                            this.wait(200 + (fakeStep * 150));
                        }
                    } catch (Exception e) {
                        // ignore
                    }

                    // Math.random()*2 truncates to 0 or 1, so each fake step adds 1 or 2. The
                    // update is posted to the main looper because it touches the ProgressBar.
                    final int path = progressBar.getProgress() + 1 + (int)(Math.random() * 2);
                    if (path > 90)
                        break;
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            updateProgress(path, true);
                        }
                    });
                }
            }
        }
    }

    private void showStack(final PlayViewStack.ContentProps props) {
        // Only the first call puts the page into the stack. Later calls come after showContent has
        // already shown the page, so they only complete the second stage and reveal the views.
        if (!stackShown) {
            viewStack.show(props);
            // The help overlay shows when the preferences helper returns true for this project;
            // whether it is the user's own project is passed along.
            if (AppPreferences.showPlayerHelpAndFlag(this, project, launchParams.projectType == Project.CATEGORY_MY_PROJECT))
                helpOverlay.setVisibility(View.VISIBLE);
        }
        stackShown = true;
        progressThread.setSecondStage(100);
        loadingView.setVisibility(View.INVISIBLE);
        failedView.setVisibility(View.INVISIBLE);
        viewStack.setVisibility(View.VISIBLE);
    }

    private void setLoadProgress(int percent) {
        progressThread.setSecondStage(percent);
    }

    /**
     * Collects the stack's last shown URL first, then URLs reachable from the target page.
     * preloadImages takes the first preloadCount URLs, local files included. fullImages takes
     * every non-file URL not already in preload. For example, [a, b, file:c, d, e, f] with
     * preloadCount 4 gives preload [a, b, file:c, d], full [e, f] and a total of 6.
     */
    private void cacheImages(final PlayViewStack.ContentProps props, int maxImages, int preloadCount) {
        final Set<String> urls = new LinkedHashSet<>();
        final Set<String> visited = new HashSet<>();
        String lastContentUrl = viewStack.getLastContentUrl();
        if (lastContentUrl != null) urls.add(lastContentUrl);
        collectImageUrls(props.getContent(), maxImages, visited, urls);

        List<String> fullImages = new ArrayList<>();
        List<String> preloadImages = new ArrayList<>();
        for (String url : urls) {
            if (url.startsWith("file")) continue;
            fullImages.add(url);
        }
        int count = 0;
        for (String url : urls) {
            if (count++ >= preloadCount) break;
            preloadImages.add(url);
        }

        // With nothing to cache, the stack is shown immediately instead of waiting on callbacks.
        if (preloadImages.size() + fullImages.size() > 0) {
            fullImages.removeAll(preloadImages);
            CacheProgress cacheProgress = new CacheProgress(preloadImages.size() + fullImages.size(), props);

            for (String url : fullImages) ImageService.cacheImage(this, url, cacheProgress, false);
            for (String url : preloadImages) ImageService.cacheImage(this, url, cacheProgress, true);
        } else {
            showStack(props);
        }
    }

    private void collectImageUrls(Content content, int maxImages, Set<String> visited, Set<String> urls ) {
        // The visited check by uuid stops cycles between pages that link to each other.
        if (visited.contains(content.uuid)) return;

        visited.add(content.uuid);

        String url = getContentUrl(content);
        if (url != null) urls.add(url);
        // A page's own URL is added before this check, so the set can grow a little past
        // maxImages. Once it is over the limit, no further hotspots are followed from this page.
        if (urls.size()> maxImages) return;
        for (HotSpot spot : getSortedHotspots(content)) {
            Content dest = findDestContent(spot);
            if (dest != null)
                collectImageUrls(dest, maxImages, visited, urls);
        }
    }

    /**
     * Success and failure both count down, so a failed image never blocks the stack. With total 4,
     * the third callback leaves remaining 1, and (4−1)×100/4 = 75%.
     */
    private class CacheProgress implements ImageService.CacheListener {
        private int remaining;
        private int total;
        private PlayViewStack.ContentProps contentPage;

        public CacheProgress(int total, PlayViewStack.ContentProps contentPage){
            this.remaining = total;
            this.total = total;
            this.contentPage = contentPage;
        }

        private void reportProgress() {
            remaining--;
            setLoadProgress((int) ((total - remaining) * 100f / total));
            // At zero the stack is shown with the page this caching round was started for.
            if (remaining == 0) showStack(contentPage);
        }

        @Override
        public void onCached() {
            reportProgress();
        }

        @Override
        public void onNotCached() {
            reportProgress();
        }
    }

    private boolean needsOrientationChange(Orientation orientation) {
        // Only a fixed landscape or portrait request can disagree; unspecified or any other value
        // returns false.
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return (orientation != Orientation.LANDSCAPE);

            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return (orientation != Orientation.PORTRAIT);
        }
        return false;
    }

    private boolean applyOrientation(CachedProps props) {
        // Phone frames lock to the project's orientation, and any value other than LANDSCAPE
        // counts as portrait. Web and desktop frames unlock it. makeChange is computed before the
        // new lock is set, so it compares against the previous request.
        if (hasPhoneFrame(props)) {
            Orientation o = props.getOrientation();
            boolean makeChange = needsOrientationChange(o);
            if (o == Orientation.LANDSCAPE)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            return makeChange;
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            return false;
        }
    }

    private void showContent(PlayViewStack.ContentProps contentPage) {
        // Before the first reveal, only caching runs and CacheProgress shows this page. Afterwards
        // the page is pushed at once, and caching continues in the background with a new
        // CacheProgress.
        if (stackShown) {
            viewStack.show(contentPage);
        }
        cacheImages(contentPage, INITIAL_CACHE_URLS, 4);
    }

    private boolean hasPhoneFrame(CachedProps props) {
        DeviceFrame frame = props.getDeviceFrame();
        // Every frame other than WEBFRAME and DESKTOP is treated as a phone frame.
        return frame != DeviceFrame.WEBFRAME && frame != DeviceFrame.DESKTOP;
    }

    // A three-finger touch leaves the player
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int pointers = ev.getPointerCount();
        if (pointers == 3) {
            finish();
            // Returning true consumes the gesture, so no view receives it.
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onContentNavigate(Content fromContent) {
        // Pops the top page whatever fromContent is.
        viewStack.goBack();
    }

    @Override
    public void onTimerExpired(Content fromContent, HotSpot spot) {
        // Timer hotspots go through the same routing as taps; the "timer" action sends them down
        // the navigation branch.
        onHotspotClick(fromContent, spot);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolved before the layout is inflated, so an orientation switch can return first; in
        // that case viewStack and progressThread stay null, which onDestroy and onPause check for.
        launchParams = new LaunchParams(getProjectDao(), getIntent());
        project = launchParams.project;

        if (project != null) {
            if (applyOrientation(project.getProps())) return;
        }

        setContentView(R.layout.activity_play);
        hotspotComparator = new HotspotYComparator();
        loadingView = findViewById(R.id.view_loading);
        failedView = findViewById(R.id.failed_view);
        viewStack = (PlayViewStack) findViewById(R.id.view_flipper);
        viewStack.setOnHotspotClickListener(this);
        viewStack.setLongClickable(true);
        viewStack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press on the page stack fades the menu sheet in.
                menuSheet.fadeAlpha(true);
                return true;
            }
        });

        helpOverlay = findViewById(R.id.help_overlay);
        menuOverlay = findViewById(R.id.menu_overlay);
        menuSheet = new ViewFader(menuOverlay, View.INVISIBLE, View.INVISIBLE);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // The first stage gets weight 15 only when a server fetch is pending; otherwise image
        // loading fills the whole bar.
        progressThread = new ProgressThread(launchParams.refresh ? 15 : 0, progressBar);
        progressThread.start();

        findViewById(R.id.help_dismiss_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpOverlay.setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.player_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.player_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuOverlay.setVisibility(View.INVISIBLE);
                // Home re-shows the stack's bottom page; if the stack holds no page, props is null
                // and nothing happens.
                PlayViewStack.ContentProps props = viewStack.getPropsAt(0);
                if (props != null)
                    showContent(props);
            }
        });
        findViewById(R.id.close_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuSheet.fadeAlpha(false);
            }
        });

        handleRefreshState(launchParams);
        // On the refresh path, RefreshFragment calls showProject when the fetch ends. Otherwise
        // the local copy, possibly null, goes straight to showProject, and null leads to the
        // failed view.
        if (launchParams.refresh) {
            RefreshFragment.attach(this, launchParams);
        } else {
            if (project != null) showProject(project, false);
            else showProject(null, false);
        }

        hideSystemUi();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // viewStack is null when onCreate returned before inflating the layout.
        if (viewStack != null) {
            viewStack.pauseAll();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the down event keeps the framework from handling back itself; the page is
        // popped in onKeyUp.
        if (keyCode == KeyEvent.KEYCODE_BACK && viewStack.hasPrevious()) {
            // tracking lets a long press on back leave the player
            event.startTracking();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An open menu closes first; otherwise a page is popped. When goBack reports nothing
            // to pop, default back handling runs.
            if (menuOverlay.getVisibility() == View.VISIBLE) {
                menuSheet.fadeAlpha(false);
                return true;
            }
            if (viewStack.goBack()) {
                return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressThread != null) {
            // Stops the fake-progress loop so it does not keep posting updates.
            progressThread.cancel();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive flags are applied again each time the window regains focus.
            hideSystemUi();
        }
    }

    @Override
    public void onHotspotClick(Content fromContent, HotSpot spot) {
        // Standard hotspots and "timer" action hotspots navigate to a page. Every other type goes
        // back, scrolls to an anchor, or opens an external link.
        if (spot.type != HotSpot.TYPE_STANDARD && !"timer".equals(spot.action)) {
            int type = spot.type;
            if (type == HotSpot.TYPE_BACK) {
                viewStack.goBack();
            } else if (type == HotSpot.TYPE_ANCHOR) {
                viewStack.updateTopHotspot(spot.anchorYPos, spot.smoothScroll);
            } else {
                String url;
                if (type == HotSpot.TYPE_URL && spot.externalUrl != null) {
                    url = spot.externalUrl;
                } else {
                    // Returns for any other type, and for an embedded hotspot with no markup. A
                    // URL-type hotspot with a null externalUrl also returns here.
                    if (spot.type != HotSpot.TYPE_EMBEDDED || spot.externalUrl == null) return;
                    // For embedded hotspots, the link opened is the iframe src taken from the
                    // stored markup; if none can be taken, the tap is ignored.
                    url = HtmlUtils.extractIframeSrc(spot.externalUrl);
                    if (url == null) return;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // no app can open the link
                }
            }
        } else {
            Content dest = findDestContent(spot);
            // An unresolved destination ignores the tap. setHotSpot records which hotspot led to
            // the new page.
            if (dest != null) {
                PlayViewStack.ContentProps props = new PlayViewStack.ContentProps();
                props.setContentAndUrl(dest, getContentUrl(dest));
                props.setHotSpots(getSortedHotspots(dest));
                props.setHotSpot(spot);
                showContent(props);
            }
        }
    }

    /**
     * Headless retained fragment (setRetainInstance), so a fetch in flight outlives activity
     * recreation. attach points it at the current activity and onDetach clears the reference. A
     * result that arrives while detached is kept in project and shown later by showLoadedProject.
     */
    public static class RefreshFragment extends Fragment {

        private boolean loading;
        private Project project;
        private PlayActivity activity;
        private boolean showNotice=false;

        public static RefreshFragment attach(PlayActivity activity, LaunchParams launchParams) {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            RefreshFragment fragment = (RefreshFragment) fragmentManager.findFragmentByTag("RefreshFragment");
            if (fragment == null) {
                fragment = new RefreshFragment();
                fragment.activity = activity;
                fragment.setRetainInstance(true);
                // The fetch starts before the add commits; listeners read the activity field only
                // when their callback fires.
                fragment.fetchProject(activity, launchParams);
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragment, "RefreshFragment");
                ft.commit();
            } else {
                fragment.activity = activity;
                // loading is set true in fetchProject and never reset, so an existing fragment
                // always replays. If no result has arrived yet, showLoadedProject does nothing and
                // the pending listener delivers to the new activity.
                if (fragment.loading) {
                    fragment.showLoadedProject();
                } else{
                    fragment.fetchProject(activity, launchParams);
                }
            }

            return fragment;
        }

        public void showLoadedProject() {
            // Needs both a received project and an attached activity.
            if (project !=null && activity != null) activity.showProject(project, showNotice);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            activity = null;
        }

        public void fetchProject(PlayActivity playActivity, LaunchParams launchParams) {
            // With a key, the project detail is requested from the server. Without one, the
            // fragment's current project is shown; on a fresh fragment that is null, which leads
            // to the failed view.
            loading = true;
            showNotice = false;
            if (launchParams.projectKey != null) {
                RestApi.get(playActivity).getProjectDetail(launchParams.projectKey, new ProjectListener(playActivity, launchParams.project, launchParams.projectType));
            } else if (playActivity != null) {
                playActivity.showProject(project, false);
            }
        }

        private class ProjectListener extends ApiListener<Project, com.dorvoto.api.gson.Error> {
            private Project project;
            private int category;

            public ProjectListener(Context context, Project project, int category) {
                super(context);
                this.project = project;
                this.category = category;
            }

            @Override
            public void onErrorResponse(Throwable error, com.dorvoto.api.gson.Error errorResponse, int statusCode) {
                // On error, the locally stored project from launch is used; a 404 shows the
                // no-longer-shared dialog.
                RefreshFragment.this.project = project;
                if (activity != null)
                    activity.showProject(RefreshFragment.this.project, statusCode == 404);
            }

            @Override
            public void onResponse(Context context, DbHelper db, Project newProject) {
                super.onResponse(context, db, newProject);
                // The category from launch overrides the server's. Non-explore projects are merged
                // into the database and reloaded, so the stored instance is shown; explore
                // projects are shown from memory only.
                newProject.projectCategory = category;
                if (newProject.projectCategory != Project.CATEGORY_EXPLORE) {
                    ProjectDao projectDao = db.getProjectDao();
                    projectDao.diffEntity(false, true, null, newProject).apply();
                    RefreshFragment.this.project = projectDao.reload(newProject);
                } else
                    RefreshFragment.this.project = newProject;

                if (activity != null)
                    activity.showProject(RefreshFragment.this.project, false);
            }
        }
    }
}
