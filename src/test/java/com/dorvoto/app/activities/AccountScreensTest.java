/*
 * Drives sign-up, sign-in, password reset, sign-out and an expired session through the real
 * screens, against a StandInServer started before each test on the port from
 * R.string.marvel_live_server. Every activity started is pushed onto controllers, so that end()
 * can pause, stop and destroy each one and then end the sync service and stop the server. Screens
 * are chained as the system would chain them: next waits for the intent an activity asked to start
 * and builds that activity from it. returnTo hands a finished screen's result back to its caller.
 * Accounts and local rows are set up through RestApi and DbHelper directly, releasing the helper
 * after each use.
 */
package com.dorvoto.app.activities;

import static com.dorvoto.MainLooper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.Project;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.SyncServiceTest;
import com.dorvoto.ui.widgets.InputField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;

import app.canvas.DeviceFrame;
import app.canvas.Orientation;
import io.intercom.android.sdk.Intercom;
import standin.StandInServer;

/**
 * The account jobs against the stand-in server, through the screens a user goes through from the
 * launcher: sign up, sign in, the password reset link, sign out, and a session the server no
 * longer knows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final RestApi api = RestApi.get(app);
    private StandInServer server;
    /**
     * The newest controller is on top: launch and start push, and peek returns the activity just
     * built. One test pops the home screen to destroy it early, so that end() does not destroy it
     * a second time.
     */
    private final Deque<ActivityController<? extends Activity>> controllers = new ArrayDeque<>();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(port());
        // LocalBroadcastManager keeps the Application of the test that first asked for it, while
        // each test has its own: a fresh one delivers the token broadcast in this test's.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private int port() {
        return Uri.parse(app.getString(R.string.marvel_live_server)).getPort();
    }

    @After
    public void end() throws Exception {
        for (ActivityController<? extends Activity> controller : controllers) {
            // ArrayDeque iterates from the head, where push adds, so screens opened later are torn
            // down before the screens that started them.
            controller.pause().stop().destroy();
        }
        SyncServiceTest.endSyncService();
        server.stop();
    }

    private HomeActivity launch() throws Exception {
        controllers.push(HomeActivityTest.launch(app));
        return (HomeActivity) controllers.peek().get();
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        controllers.push(Robolectric.buildActivity(screen, intent).setup());
        return screen.cast(controllers.peek().get());
    }

    /** Starts the screen that was last asked for, as the system would. */
    private <T extends Activity> T next(Class<T> screen) throws Exception {
        // Polls the shadow application's queue of started activities while the looper runs,
        // because the request may only follow a server reply. It then removes the intent from the
        // queue and checks that it names the expected class.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    /** Waits for a screen to finish and hands its result to the screen that started it. */
    private static void returnTo(Activity caller, Activity screen) throws Exception {
        await(screen::isFinishing);
        // receiveResult matches the finished screen's starting intent to the caller's request. It
        // then calls the caller's onActivityResult with the result code and data the screen set
        // before finishing.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void type(Activity activity, int field, String text) {
        ((InputField) activity.findViewById(field)).setText(text);
    }

    /**
     * Each InputField shows its error in a child TextView with the id additional_text.
     */
    private static TextView errorOf(Activity activity, int field) {
        return activity.findViewById(field).findViewById(R.id.additional_text);
    }

    private static void openSettings(HomeActivity home) {
        ((ViewGroup) ((ViewGroup) home.findViewById(R.id.footer_tabs)).getChildAt(0)).getChildAt(2).performClick();
        shadowOf(home.getMainLooper()).idle();
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private UserTokenResponse createAccount(String email) throws Exception {
        // The array lets the anonymous listener store the response. Only onResponse is overridden,
        // so a failed create leaves the slot null, and await fails after its ten-second limit.
        UserTokenResponse[] created = {null};
        api.doAppCreate(email, "secret1", "Ada", new ApiListener<UserTokenResponse, ErrorSignIn>(app) {
            @Override
            public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
                created[0] = response;
            }
        });
        await(() -> created[0] != null);
        return created[0];
    }

    /** The state a sign-in leaves behind: the token and the current user. */
    private void signedIn(UserTokenResponse account) {
        // Sets the token on RestApi and saves the user through the DAO, then releases the helper
        // so the activity later gets its own from DbHelper.get.
        api.setMarvelToken(account.token);
        DbHelper.get(app).getUserDao().saveUser(account.user);
        DbHelper.releaseHelper();
    }

    private Project localProject(String name) {
        // The project is made straight in the database and never sent to the server. The sign-up
        // test expects it to have a positive server id after the sign-up's refresh.
        Project made = DbHelper.get(app).getProjectDao().createProject(name, DeviceFrame.NEXUS5, Orientation.PORTRAIT);
        DbHelper.releaseHelper();
        return made;
    }

    private SignUpActivity signUp(SignUpActivity activity, String name, String email, String password) {
        type(activity, R.id.name_field, name);
        type(activity, R.id.email_field, email);
        type(activity, R.id.password_field, password);
        // Clicking the button runs the screen's own field checks first; the empty-fields test
        // relies on this.
        activity.findViewById(R.id.signup_btn).performClick();
        return activity;
    }

    private SignInEmailActivity signIn(SignInEmailActivity activity, String email, String password) {
        type(activity, R.id.email_field, email);
        type(activity, R.id.password_field, password);
        activity.findViewById(R.id.signin_btn).performClick();
        return activity;
    }

    private SignInForgotPassActivity askResetLink(SignInForgotPassActivity activity, String email) {
        type(activity, R.id.email_field, email);
        activity.findViewById(R.id.send_btn).performClick();
        return activity;
    }

    @Test
    public void signUpFromSettingsReturnsHomeSignedInWithTheProjectMadeBefore() throws Exception {
        Project made = localProject("Made signed out");
        HomeActivity home = launch();
        openSettings(home);
        home.findViewById(R.id.settings_sign_up).performClick();
        SignUpActivity signUp = signUp(next(SignUpActivity.class), "Ada", "ada@example.com", "secret1");

        returnTo(home, signUp);
        shadowOf(home.getMainLooper()).idle();
        // After the sign-up result has been delivered, the home screen must be showing the
        // projects tab.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag(ProjectsTabFragment.class.getCanonicalName()).isVisible());
        await(() -> home.getCurrentUser() != null);
        assertEquals("ada@example.com", home.getCurrentUser().email);
        // The full refresh that counts the sign-up done also synced the project.
        assertTrue(home.getProjectDao().queryForId(made.uuid).id > 0);
        // No first-sync dialog may remain once the user has loaded.
        assertNull(dialog(home, "first-sync"));
    }

    @Test
    public void takenEmailShowsTheServersFirstMessage() throws Exception {
        createAccount("ada@example.com");
        // start with a null intent opens the screen on its own, without going through home.
        SignUpActivity activity = signUp(start(SignUpActivity.class, null), "Ada", "ada@example.com", "secret1");

        TextView emailError = errorOf(activity, R.id.email_field);
        await(() -> emailError.getText().length() > 0);
        assertEquals("An account with this email address already exists.", emailError.getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void emptyAndShortFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // An empty name, an empty email and a five-letter password each get their own field error.
        // No progress dialog appears, which shows that no request was sent.
        SignUpActivity activity = signUp(start(SignUpActivity.class, null), "", "", "short");

        assertEquals(app.getString(R.string.signup_input_error_fullname), errorOf(activity, R.id.name_field).getText().toString());
        assertEquals(app.getString(R.string.signup_input_error_email), errorOf(activity, R.id.email_field).getText().toString());
        assertEquals(app.getString(R.string.signup_input_error_pass), errorOf(activity, R.id.password_field).getText().toString());
        assertNull(dialog(activity, "sign-in-progress"));
    }

    @Test
    public void signInFromProjectsLinkShowsThatUsersProjects() throws Exception {
        // Server-side setup: an account that owns one project, Shop. onSignOut then clears the
        // client's session, so the launch starts signed out.
        api.setMarvelToken(createAccount("ada@example.com").token);
        Project shop = new Project();
        shop.name = "Shop";
        await(api.syncMergeProjects(new Project[] { shop })::isDone);
        api.onSignOut();

        HomeActivity home = launch();
        home.findViewById(R.id.sign_in_link).performClick();
        returnTo(home, signIn(next(SignInEmailActivity.class), "ada@example.com", "secret1"));

        // Waits until exactly one project has been loaded for the signed-in user.
        await(() -> home.getProjects() != null && home.getProjects().size() == 1);
        assertEquals("Shop", home.getProjects().get(0).name);
        // The signed-in user comes from its own loader, which may end after the projects.
        await(() -> home.findViewById(R.id.sign_in_link).getVisibility() == View.GONE);
    }

    @Test
    public void wrongPasswordShowsTheServersMessageInTheDialog() throws Exception {
        createAccount("ada@example.com");
        SignInEmailActivity activity = signIn(start(SignInEmailActivity.class, null), "ada@example.com", "wrong1");

        // A failed sign-in shows the server's text in a dialog tagged "dialog". The progress
        // dialog must be gone and the screen must stay open.
        await(() -> dialog(activity, "dialog") != null);
        TextView message = dialog(activity, "dialog").getDialog().findViewById(android.R.id.message);
        assertEquals("Wrong password.", message.getText().toString());
        assertNull(dialog(activity, "sign-in-progress"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void forgottenPasswordLinkIsConfirmed() throws Exception {
        createAccount("ada@example.com");
        SignInEmailActivity signIn = start(SignInEmailActivity.class, null);
        // The reset link is the button_link view inside the password field.
        signIn.findViewById(R.id.password_field).findViewById(R.id.button_link).performClick();
        SignInForgotPassActivity activity = askResetLink(next(SignInForgotPassActivity.class), "ada@example.com");

        await(() -> dialog(activity, "dialog") != null);
        ((AlertDialog) dialog(activity, "dialog").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(activity::isFinishing);
    }

    @Test
    public void unknownEmailIsRefused() throws Exception {
        SignInForgotPassActivity activity = askResetLink(start(SignInForgotPassActivity.class, null), "nobody@example.com");

        TextView emailError = errorOf(activity, R.id.email_field);
        await(() -> emailError.getText().length() > 0);
        assertEquals("No account uses this email address.", emailError.getText().toString());
        // An unknown email is reported on the email field, and no confirmation dialog is shown.
        assertNull(dialog(activity, "dialog"));
    }

    @Test
    public void signOutFromSettingsClearsLocalDataAndIntercom() throws Exception {
        UserTokenResponse account = createAccount("ada@example.com");
        signedIn(account);
        Project made = localProject("Shop");
        HomeActivity home = launch();
        await(() -> home.getProjects() != null);
        // Launching while signed in gives Intercom the user id, which sign-out must then clear.
        assertEquals(account.user.id, Intercom.client().getUserId());
        openSettings(home);

        home.findViewById(R.id.settings_sign_out).performClick();
        // Runs the pending fragment transaction, so the progress dialog fragment exists before it
        // is checked.
        home.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog(home, "sign-out-progress").getShowsDialog());
        // The progress dialog goes away when sign-out ends. At that point the user, the Intercom
        // id, the stored user row, the local project and the project list are all cleared, and the
        // signed-out header and sign-in link are shown.
        await(() -> dialog(home, "sign-out-progress") == null);
        assertNull(home.getCurrentUser());
        assertNull(Intercom.client().getUserId());
        assertEquals(View.VISIBLE, home.findViewById(R.id.signedout_header).getVisibility());
        assertNull(home.getUserDao().getCurrentUser());
        assertNull(home.getProjectDao().queryForId(made.uuid));
        await(() -> home.getProjects().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.sign_in_link).getVisibility());
    }

    @Test
    public void signOutGoesOnWhenTheScreenIsLeftBeforeItEnds() throws Exception {
        signedIn(createAccount("ada@example.com"));
        Project made = localProject("Shop");
        HomeActivity home = launch();
        await(() -> home.getProjects() != null);
        openSettings(home);

        home.findViewById(R.id.settings_sign_out).performClick();
        // Pops home off controllers and destroys it while sign-out is still running.
        controllers.pop().pause().stop().destroy();
        // Sign-out takes at least a second; its end comes to no screen.
        long ended = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > ended);
        // Sign-out's deletion of local projects still happened with no screen left to report to.
        assertNull(DbHelper.get(app).getProjectDao().queryForId(made.uuid));
        DbHelper.releaseHelper();
    }

    @Test
    public void sessionTheServerForgotSignsOutAndOffersSignIn() throws Exception {
        signedIn(createAccount("ada@example.com"));
        Project made = localProject("Shop");
        // A restarted server knows no session, so the launch's full refresh gets a 403.
        server.stop();
        // The new server runs on the same port but does not know the old token. createAccount
        // registers the email again, so the later sign-in with secret1 succeeds.
        server = StandInServer.start(port());
        createAccount("ada@example.com");

        launch();
        // The 403 makes the app start HomeActivity again and then SignInChoiceActivity, and the
        // test takes the two intents from the started-activity queue in that order.
        HomeActivity home = next(HomeActivity.class);
        assertNull(home.getCurrentUser());
        assertNull(home.getProjectDao().queryForId(made.uuid));
        SignInChoiceActivity choice = next(SignInChoiceActivity.class);
        // The choice screen must show the expired-session text.
        assertEquals(app.getString(R.string.sign_up_choice_expired), ((TextView) choice.findViewById(R.id.signin_text)).getText().toString());

        choice.findViewById(R.id.signin_email).performClick();
        returnTo(choice, signIn(next(SignInEmailActivity.class), "ada@example.com", "secret1"));
        // Results pass back in two steps, from sign-in to the choice screen and then from the
        // choice screen to home, after which home must have the signed-in user.
        returnTo(home, choice);
        await(() -> home.getCurrentUser() != null);
        assertEquals("ada@example.com", home.getCurrentUser().email);
    }
}
