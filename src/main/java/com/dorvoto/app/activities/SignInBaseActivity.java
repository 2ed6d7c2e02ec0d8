/*
 * Shared base for sign-in screens: it handles email login, account sign-up and Dropbox OAuth
 * sign-in through a retained, view-less fragment that survives configuration changes while network
 * calls are running. Each path shows a progress dialog tagged "sign-in-progress", adds
 * RetainedLoginFragment under "login-in", gets a server token, receives or fetches the user, and
 * then runs a full data resync. Only a successful resync leads to onSignInSuccess, which stores
 * the user; failures lead to onSignInFailed or onSignUpError. All three outcomes dismiss the
 * dialog and remove the fragment.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.Error;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.TokenResponse;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.dialogs.DialogFragmentProgress;

public abstract class SignInBaseActivity extends BaseActivity {

  /**
   * The session and API are built in onCreate from the key pair in string resources; onResume
   * reads the session back through dropboxApi.
   */
  private AndroidAuthSession session;
  private DropboxAPI<AndroidAuthSession> dropboxApi;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Resources res = getResources();
    final AppKeyPair appKeys = new AppKeyPair(res.getString(R.string.dropbox_consumer_key),
                                              res.getString(R.string.dropbox_consumer_secret));
    session = new AndroidAuthSession(appKeys);
    dropboxApi = new DropboxAPI<>(session);
  }

  @Override protected void onResume() {
    super.onResume();
    final AndroidAuthSession session = dropboxApi.getSession();

    // The Dropbox OAuth flow returns here: startDropboxSignIn leaves for the auth screen, and when
    // this activity resumes, authenticationSuccessful reports whether that flow completed.
    if (session.authenticationSuccessful()) {
      try {
        session.finishAuthentication();
        final String token = session.getOAuth2AccessToken();
        // The token is read before unlink clears the session, so the next Dropbox sign-in starts
        // fresh while this token is passed on to RestApi.addToken.
        session.unlink(); // reset

        final DialogFragmentProgress signInProgress = new DialogFragmentProgress();
        signInProgress.setMessage(R.string.progress_login_message);
        signInProgress.show(getSupportFragmentManager(), "sign-in-progress");

        RetainedLoginFragment retained = new RetainedLoginFragment();
        // This path does not call setActivity; the fragment gets its activity reference in
        // onAttach once the add transaction is executed.
        retained.run(this, getSupportFragmentManager(), token);

      } catch (IllegalStateException e) {
        // finishAuthentication throws IllegalStateException when authentication did not complete;
        // the exception is only printed, and no progress dialog is left open because the dialog is
        // shown only after the token is read.
        e.printStackTrace();
      }
    }
  }

  @Override protected void onSignedOut() {
    // Dismisses the "sign-out-progress" dialog that the sign-out flow shows.
    dismissDialog(getSupportFragmentManager(), "sign-out-progress");
  }

  public void startDropboxSignIn() {
    session.startOAuth2Authentication(this);
  }

  public void startSignIn(final String email, final String password) {
    final DialogFragmentProgress signInProgress = new DialogFragmentProgress();
    signInProgress.setMessage(R.string.progress_login_message);
    signInProgress.show(getSupportFragmentManager(), "sign-in-progress");

    final RetainedLoginFragment retained = new RetainedLoginFragment();
    // setActivity is called directly so the API callbacks have a target even before the committed
    // transaction attaches the fragment.
    retained.setActivity(this);
    retained.run(this, getSupportFragmentManager(), email, password);
  }

  public void startSignUp(final String name, final String email, final String password) {
    final DialogFragmentProgress signInProgress = new DialogFragmentProgress();
    signInProgress.setMessage(R.string.progress_signup_message);
    signInProgress.show(getSupportFragmentManager(), "sign-in-progress");

    final RetainedLoginFragment retained = new RetainedLoginFragment();
    retained.setActivity(this);
    retained.appCreate(this, getSupportFragmentManager(), email, password, name);
  }

  /**
   * Only dismisses the progress dialog and drops the login fragment; no message is shown at this level.
   */
  protected void onSignUpError(final Throwable throwable, final ErrorSignIn error) {
    dismissDialog(getSupportFragmentManager(), "sign-in-progress");
    removeLoginFragment();
  }

  /**
   * Reached only after the resync reports success; the user is saved and notifyChanges lets
   * observers of the user DAO react.
   */
  public void onSignInSuccess(final User user) {
    dismissDialog(getSupportFragmentManager(), "sign-in-progress");
    removeLoginFragment();
    getUserDao().putUser(user);
    getUserDao().notifyChanges();
  }

  public void onSignInFailed(final Throwable throwable, final ErrorSignIn error) {
    dismissDialog(getSupportFragmentManager(), "sign-in-progress");
    removeLoginFragment();
    DialogFragmentAlert dialog = new DialogFragmentAlert();
    dialog.setTitle(R.string.dialog_login_failed_title);

    // Message priority is the password error, then the email error, then the generic resource
    // text. The Dropbox token path, the user fetch and a failed resync all pass a null error, so
    // they always get the generic message.
    if (error != null && error.getPasswordError() != null)
      dialog.setMessage(error.getPasswordError());
    else if (error != null && error.getEmailError() != null)
      dialog.setMessage(error.getEmailError());
    else
      dialog.setMessage(R.string.dialog_login_failed_msg);

    dialog.show(getSupportFragmentManager(), "dialog");

    // The locally stored user is cleared on every failure that reaches this method.
    getDbHelper().clearUser();
  }

  private void removeLoginFragment() {
    final FragmentManager fragMan = getSupportFragmentManager();
    final Fragment login = fragMan.findFragmentByTag("login-in");
    // commitAllowingStateLoss lets the removal happen even if a callback arrives after the
    // activity has saved its state, where a plain commit would throw.
    if (login != null) fragMan.beginTransaction().remove(login).commitAllowingStateLoss();
  }

  public static class RetainedLoginFragment extends Fragment {

    private RestApi restApi;
    private SignInBaseActivity signInActivity;

    public RetainedLoginFragment() {
      // Retaining the instance keeps restApi and the pending callbacks across activity
      // re-creation; onAttach then points signInActivity at the new activity.
      setRetainInstance(true);
    }

    public void setActivity(final Activity activity) {
      signInActivity = (SignInBaseActivity) activity;
    }

    @Override public void onAttach(final Context context) {
      super.onAttach(context);
      // The cast is unconditional, so the host must be a SignInBaseActivity.
      setActivity((Activity) context);
    }

    public void appCreate(final Context context, final FragmentManager fragMan, final String email,
                          final String password, final String fullname) {
      // The fragment is added under "login-in" so removeLoginFragment can find it later; each
      // entry point adds its own new instance.
      final FragmentTransaction tran = fragMan.beginTransaction();
      tran.add(this, "login-in");
      tran.commit();

      restApi = RestApi.get(context);
      restApi.doAppCreate(email, password, fullname, new ApiListener<UserTokenResponse, ErrorSignIn>(context) {
        @Override public void onErrorResponse(Throwable throwable, ErrorSignIn error) {
          signInActivity.onSignUpError(throwable, error);
        }
        @Override public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse response) {
          // Sign-up returns the token and the user together, so it skips the getUser step the
          // login paths need and goes straight to the resync.
          restApi.setMarvelToken(response.token);
          resyncProjectList(response.user);
        }
      });
    }

    public void run(final Context context, final FragmentManager fragMan, final String email,
                    final String password) {
      final FragmentTransaction tran = fragMan.beginTransaction();
      tran.add(this, "login-in");
      tran.commit();

      restApi = RestApi.get(context);
      restApi.doAppLogin(email, password, new ApiListener<TokenResponse, ErrorSignIn>(context) {
        @Override public void onErrorResponse(Throwable throwable, ErrorSignIn error) {
          signInActivity.onSignInFailed(throwable, error);
        }
        @Override public void onResponse(Context context, DbHelper dbHelper, TokenResponse response) {
          onMarvelTokenReceived(context, response.token);
        }
      });
    }

    public void run(final Context context, final FragmentManager fragMan, final String token) {
      final FragmentTransaction tran = fragMan.beginTransaction();
      tran.add(this, "login-in");
      tran.commit();

      restApi = RestApi.get(context);
      // The Dropbox token is exchanged for a server token; this listener's error type is Error
      // rather than ErrorSignIn, so a failure reports a null error and the generic message is
      // shown.
      restApi.addToken(token, new ApiListener<TokenResponse, Error>(context) {
        @Override public void onErrorResponse(Throwable throwable, Error error) {
          signInActivity.onSignInFailed(throwable, null);
        }
        @Override public void onResponse(Context context, DbHelper dbHelper, TokenResponse response) {
          onMarvelTokenReceived(context, response.token);
        }
      });
    }

    /**
     * The token is set on the shared RestApi before getUser is issued; a successful user response
     * then goes into the same resync as sign-up.
     */
    private void onMarvelTokenReceived(final Context context, final String marvelToken) {
      restApi.setMarvelToken(marvelToken);
      restApi.getUser(new ApiListener<User, Error>(context) {
        @Override public void onErrorResponse(Throwable throwable, Error error) {
          signInActivity.onSignInFailed(throwable, null);
        }
        @Override public void onResponse(Context context, DbHelper dbHelper, User user) {
          resyncProjectList(user);
        }
      });
    }

    private void resyncProjectList(final User user) {
      // The sync service is given the user before the resync is built; if the resync fails, the
      // user is reset to null and the failure is reported with no error, so the generic message
      // appears.
      signInActivity.getSyncService().updateUser(user);

      final SyncCall resync = SyncAllDataCall.createSyncFullRefresh(user, signInActivity);
      resync.addSyncCallListener(new SyncCall.SyncCallListener() {
        @Override public void onFinished(boolean success) {
          if (success) signInActivity.onSignInSuccess(user);
          else {
            signInActivity.getSyncService().updateUser(null);
            signInActivity.onSignInFailed(null, null);
          }
        }
      });
      // triggerSync starts the resync, and its onFinished listener is the only route to
      // onSignInSuccess on every sign-in path.
      signInActivity.triggerSync(resync);
    }
  }
}
