/*
 * Exercises the explore screens against a local server. Before each test, a user is signed up, one
 * project named Shop is merged to the server and given a comment, and the first entry of the
 * RECENT explore list is kept as shop. open starts ExploreActivity with shop as a parcelable extra
 * and waits for the project row plus the comment rows. layout forces measure and layout at
 * 1080×1920 so the RecyclerView creates child views that can be counted. The tests post a comment
 * signed in, try one signed out, and page the home explore list.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiRequest;
import com.dorvoto.api.RestApi;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.explore.Comment;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.explore.ExploreResults;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.toolbox.ExploreList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.HashSet;

import standin.StandInServer;

/**
 * A public project of Ada's at the stand-in server, with a comment, opened from explore.
 */
@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DbHelper db = DbHelper.get(app);
    private final RestApi api = RestApi.get(app);
    private StandInServer server;
    private ExploreData shop;
    private ActivityController<? extends Activity> controller;
    private ExploreActivity activity;

    /**
     * Each call is awaited before the next: the comment refers to the project's uuid, so the
     * project sync must finish first. The RECENT list is loaded last so it can include the
     * project, and its results[0] is taken as shop.
     */
    @Before
    public void publishProjectWithComment() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
        SyncServiceTest.signUp(db, "ada@example.com");
        Project project = new Project();
        project.name = "Shop";
        await(api.syncMergeProjects(new Project[] { project })::isDone);
        Comment first = new Comment();
        first.message = "Nice flow";
        first.projectUuid = project.uuid;
        await(api.serialPostComment(null, first)::isDone);
        ApiRequest.Future<ExploreResults> recent = api.serialLoadExploreList(ExploreList.RECENT, 0);
        await(recent::isDone);
        shop = recent.get().results[0];
    }

    /**
     * Tears down in order: the activity, then the sync service, the database helper and finally
     * the server; every test sets controller.
     */
    @After
    public void end() throws Exception {
        controller.pause().stop().destroy();
        SyncServiceTest.endSyncService();
        DbHelper.releaseHelper(); // this test's
        server.stop();
    }

    /** Starts the screen as an explore page's item does, and waits for the comments. */
    private RecyclerView open(int comments) throws Exception {
        controller = Robolectric.buildActivity(ExploreActivity.class,
                new Intent(app, ExploreActivity.class).putExtra("explore_parceable", shop)).setup();
        activity = (ExploreActivity) controller.get();
        RecyclerView list = activity.findViewById(R.id.listView);
        // Waits until the list has exactly one row more than comments and the row at index
        // comments has a commentText view. With one comment that means two children, the comment
        // at index 1. layout runs inside the condition so each poll lays the list out again.
        await(() -> layout(list).getChildCount() == 1 + comments && list.getChildAt(comments).findViewById(R.id.commentText) != null);
        return list;
    }

    private static <T extends View> T layout(T view) {
        // A RecyclerView adds its children during layout, so the view is measured exactly at
        // 1080×1920 and placed at the origin before anyone counts children.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Types into the comment field and presses send; what follows depends on sign-in state, as the
     * next two tests show.
     */
    private void send(String message) {
        ((TextView) activity.findViewById(R.id.leaveCommentText)).setText(message);
        activity.findViewById(R.id.leaveCommentButton).performClick();
    }

    @Test
    public void showsProjectAndCommentsAndPostsOne() throws Exception {
        RecyclerView list = open(1);
        assertEquals("ada", text(list.getChildAt(0), R.id.projectUserName));
        assertEquals("Nice flow", text(list.getChildAt(1), R.id.commentText));

        send("Love the colours");

        // After the post the list grows to three rows: the project and two comments, in either
        // order.
        await(() -> layout(list).getChildCount() == 3);
        // Both comments may have been made in the same second, the server's resolution.
        assertEquals(new HashSet<>(Arrays.asList("Nice flow", "Love the colours")),
                new HashSet<>(Arrays.asList(text(list.getChildAt(1), R.id.commentText), text(list.getChildAt(2), R.id.commentText))));
        // A successful post empties the input field.
        assertEquals("", ((TextView) activity.findViewById(R.id.leaveCommentText)).getText().toString());
        // The comments are read back from the server to confirm the post was stored, not only
        // shown.
        ApiRequest.Future<Comment[]> stored = api.serialLoadComments(shop);
        await(stored::isDone);
        assertEquals(2, stored.get().length);

        // Tapping the project image starts PlayActivity with shop's vanityId and a project_type of
        // 2.
        list.getChildAt(0).findViewById(R.id.imageWrapper).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(shop.vanityId, play.getStringExtra("project_vanity_id"));
        assertEquals(2, play.getIntExtra("project_type", -1));
    }

    @Test
    public void signedOutCommentOffersSignIn() throws Exception {
        // With every user deleted, the screen treats the viewer as signed out.
        db.getUserDao().deleteAllUsers();
        open(1);

        send("Love the colours");

        // Instead of posting, send starts SignInChoiceActivity for a result, with request code
        // 5009 and sign_in_from 2, and the typed text stays in the field.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SignInChoiceActivity.class.getName(), signIn.intent.getComponent().getClassName());
        assertEquals(2, signIn.intent.getIntExtra("sign_in_from", 0));
        assertEquals(5009, signIn.requestCode);
        assertEquals("Love the colours", ((TextView) activity.findViewById(R.id.leaveCommentText)).getText().toString());
    }

    @Test
    public void homeExplorePagesThroughTheListsAndOpensAProject() throws Exception {
        // Ten more projects are added to the one from setup; the recent list first holds ten
        // items, and reaching the last one is expected to load one more, for 11.
        Project[] more = new Project[10];
        for (int i = 0; i < more.length; i++) {
            more[i] = new Project();
            more[i].name = "Project " + i;
        }
        await(api.syncMergeProjects(more)::isDone);
        controller = HomeActivityTest.launch(app);
        HomeActivity home = (HomeActivity) controller.get();
        HomeFragmentsTest.show(home, new HomeExploreFragment());

        ViewPager pager = home.findViewById(R.id.view_pager);
        layout(pager);
        // The third pager child is taken as the recent list's page, and its first child as the
        // RecyclerView.
        RecyclerView recent = (RecyclerView) ((ViewGroup) pager.getChildAt(2)).getChildAt(0);
        await(() -> recent.getAdapter().getItemCount() == 10);
        // Scrolling to position 9 and laying out again brings the last loaded item on screen,
        // which is what the wait for 11 items depends on.
        recent.scrollToPosition(9);
        layout(recent);
        await(() -> recent.getAdapter().getItemCount() == 11);
        recent.scrollToPosition(0);
        layout(recent);

        // After scrolling back, the first row is expected to be Project 9, the last of the batch
        // merged, which the extra check confirms.
        recent.getChildAt(0).performClick();
        Intent explore = shadowOf(home).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), explore.getComponent().getClassName());
        assertEquals("Project 9", explore.<ExploreData>getParcelableExtra("explore_parceable").name);
    }
}
