/*
 * Runs RestApi requests against a StandInServer started before each test on the port taken from
 * R.string.marvel_live_server, and stopped after it. Listener calls go through Reply, which
 * records the response or the error with its code and sets a done flag. MainLooper.await keeps the
 * main looper running until that flag or a Future finishes. The merge, upload, explore and comment
 * tests all build on mergeNewProject, which signs up, sets the token and syncs one new project.
 */
package com.dorvoto.api;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvoto.R;
import com.dorvoto.api.gson.Error;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.TokenResponse;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.Content;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.explore.Comment;
import com.dorvoto.explore.ExploreData;
import com.dorvoto.toolbox.ExploreList;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import javax.imageio.ImageIO;

import standin.StandInServer;

/**
 * RestApi against the stand-in server, started on the port of R.string.marvel_live_server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestApiTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RestApi api = RestApi.get(app);
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(Uri.parse(app.getString(R.string.marvel_live_server)).getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Waits through await, which idles the main looper, until the future reports done, and only
     * then reads its result.
     */
    private static <T> T get(ApiRequest.Future<T> future) throws Exception {
        await(future::isDone);
        return future.get();
    }

    /**
     * Captures a single listener callback: onResponse keeps the response, and onErrorResponse
     * keeps the parsed error body and HTTP code. Either one sets done, which the tests poll.
     */
    private static class Reply<Rs, Er> extends ApiListener<Rs, Er> {
        Rs response;
        Er error;
        int code;
        boolean done;

        Reply(Context context) {
            super(context);
        }

        @Override
        public void onResponse(Context context, DbHelper dbHelper, Rs response) {
            this.response = response;
            done = true;
        }

        @Override
        public void onErrorResponse(Throwable t, Er error, int code) {
            this.error = error;
            this.code = code;
            done = true;
        }
    }

    /**
     * Creates an account with the fixed password secret1, which the login calls in the other tests
     * rely on, and returns the token together with the user.
     */
    private UserTokenResponse signUp(String email) throws Exception {
        Reply<UserTokenResponse, ErrorSignIn> created = new Reply<>(app);
        api.doAppCreate(email, "secret1", "Ada Lovelace", created);
        await(() -> created.done);
        return created.response;
    }

    private Reply<TokenResponse, ErrorSignIn> login(String email, String password) throws Exception {
        Reply<TokenResponse, ErrorSignIn> login = new Reply<>(app);
        api.doAppLogin(email, password, login);
        await(() -> login.done);
        return login;
    }

    @Test
    public void signUpThenLoginGivesTokenAndUser() throws Exception {
        UserTokenResponse created = signUp("ada@example.com");
        assertNotNull(created.token);
        assertEquals("ada@example.com", created.user.email);

        // getUser is sent with the login token rather than the sign-up one, and it must return the
        // user id the sign-up reported.
        api.setMarvelToken(login("ada@example.com", "secret1").response.token);
        Reply<User, Error> user = new Reply<>(app);
        api.getUser(user);
        await(() -> user.done);
        assertEquals(created.user.id, user.response.id);
    }

    @Test
    public void wrongPasswordGivesTheSignInError() throws Exception {
        signUp("ada@example.com");
        Reply<TokenResponse, ErrorSignIn> login = login("ada@example.com", "wrong");
        // A wrong password comes back as HTTP 400 with an ErrorSignIn whose password error holds
        // the server's text.
        assertEquals(400, login.code);
        assertEquals("Wrong password.", login.error.getPasswordError());
    }

    private Project mergeNewProject() throws Exception {
        // Every request after this carries the new account's token, so the merged project and
        // later comment belong to that account, which the comment test expects to appear as "bob".
        api.setMarvelToken(signUp("bob@example.com").token);
        Project project = new Project();
        project.name = "Shop";
        Content screen = new Content();
        screen.seq = 1;
        screen.setParent(project);
        project.images = Collections.singletonList(screen);

        // The merge returns an array whose first element must keep the client's uuid, gain a
        // positive server id and carry a higher version. Its screen must likewise keep its uuid,
        // gain an id and point back to the returned project object itself.
        Project merged = get(api.syncMergeProjects(new Project[] { project }))[0];
        assertEquals(project.uuid, merged.uuid);
        assertTrue(merged.id > 0);
        assertTrue(merged.version > project.version);
        Content mergedScreen = merged.images.iterator().next();
        assertEquals(screen.uuid, mergedScreen.uuid);
        assertTrue(mergedScreen.id > 0);
        assertSame(merged, mergedScreen.getParent());
        return merged;
    }

    @Test
    public void mergeOfNewProjectReturnsItWithIdsAndHigherVersion() throws Exception {
        mergeNewProject();
    }

    @Test
    public void uploadedImageIsFetchedBackByItsUrl() throws Exception {
        Project project = mergeNewProject();
        Content screen = project.images.iterator().next();
        screen.name = "screen.png";
        File file = File.createTempFile("screen", ".png");
        file.deleteOnExit();
        // The upload body is a 4x3 black PNG written to a temporary file, and deleteOnExit removes
        // that file when the JVM ends.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);

        Content uploaded = get(api.uploadContentImg(file, project, screen, null));
        // Fetches the returned url with a plain OkHttpClient, outside RestApi, and compares the
        // bytes, so the server must hand back exactly what was uploaded.
        byte[] fetched = new OkHttpClient().newCall(new Request.Builder().url(uploaded.url).build())
                .execute().body().bytes();
        assertArrayEquals(Files.readAllBytes(file.toPath()), fetched);
    }

    @Test
    public void publicProjectIsExploredAndItsCommentsLoaded() throws Exception {
        Project project = mergeNewProject();
        // The project just merged must come first in the RECENT explore list.
        ExploreData explored = get(api.serialLoadExploreList(ExploreList.RECENT, 0)).results[0];
        assertEquals(project.uuid, explored.uuid);

        Comment comment = new Comment();
        comment.message = "Nice flow";
        comment.projectUuid = explored.uuid;
        // Posting returns the stored comment. Loading then lists exactly that one comment, with
        // "bob" as its author and a creation time filled in.
        assertEquals("Nice flow", get(api.serialPostComment(explored, comment)).message);
        Comment[] comments = get(api.serialLoadComments(explored));
        assertEquals(1, comments.length);
        assertEquals("bob", comments[0].marvelUserFk.username);
        assertNotNull(comments[0].createdAt);
    }

    @Test
    public void forbiddenOnTokenRequestSendsInvalidateToken() throws Exception {
        boolean[] invalidated = {false};
        // Listens on the app's LocalBroadcastManager for the action RestApi sends when the server
        // rejects the token.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                invalidated[0] = true;
            }
        }, new IntentFilter("com.dorvoto.invalidate.token"));
        // The server does not know this token, so getUser is forbidden.
        api.setMarvelToken("revoked");

        Reply<User, Error> user = new Reply<>(app);
        api.getUser(user);
        await(() -> invalidated[0]);
        // By the time the broadcast has arrived, the listener has not been called; the rejection
        // shows up as the broadcast, not through onErrorResponse.
        assertFalse(user.done);
    }
}
