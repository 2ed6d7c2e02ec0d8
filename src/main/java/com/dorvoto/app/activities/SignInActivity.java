/*
 * Runs sign-in and sign-up against the REST API through a retained, view-less SignInFragment that
 * lives while the requests are in flight. signIn and signUp first show a progress dialog tagged
 * "sign-in-progress", then start the fragment. Sign-in logs in for a token and then fetches the
 * user; sign-up creates the account and gets the token and user in one reply. Both paths end in
 * syncUser, which queues a full data sync and on success saves the user. Each error and finish
 * path removes the fragment and then dismisses the progress dialog through the activity,
 * optionally with an error dialog.
 */
package com.dorvoto.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorvoto.R;
import com.dorvoto.api.ApiListener;
import com.dorvoto.api.RestApi;
import com.dorvoto.api.gson.ErrorSignIn;
import com.dorvoto.api.gson.TokenResponse;
import com.dorvoto.api.gson.UserTokenResponse;
import com.dorvoto.db.entities.User;
import com.dorvoto.db.utils.DbHelper;
import com.dorvoto.sync.calls.SyncAllDataCall;
import com.dorvoto.sync.calls.SyncCall;

import app.ui.dialog.AlertDialogFragment;
import app.ui.dialog.ProgressDialogFragment;

/**
 * Proxy screen to handle sign in and related issues.
 */
public abstract class SignInActivity extends BaseActivity {
    
    /**
     * Has no layout and is added by tag only, to carry the request callbacks.
     */
    public static class SignInFragment extends Fragment {
        private SignInActivity activity;
        private RestApi restApi;

        public SignInFragment() {
            // Keeps this instance when the activity is recreated, and onAttach then points it at
            // the new activity so the callbacks reach a live screen.
            setRetainInstance(true);
        }

        private void fetchUser(Context context, String token) {
            // The token is set before getUser so that this request is made with the newly issued
            // token.
            restApi.setMarvelToken(token);

            restApi.getUser(new ApiListener<User, com.dorvoto.api.gson.Error>(context) {
                @Override
                public void onErrorResponse(Throwable cause, com.dorvoto.api.gson.Error error, int errorCode) {
                    removeSelf();
                    // No ErrorSignIn is passed, so the user sees the generic failure message.
                    activity.showSignInError(cause, null);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, User user) {
                    syncUser(user);
                }
            });
        }

        private void syncUser(final User user) {
            // The sync service is given the user before the full refresh is queued. If the sync
            // fails, the user is reset to null below.
            activity.getSyncService().updateUser(user);

            SyncCall syncCall = SyncAllDataCall.createSyncFullRefresh(user, activity);
            syncCall.addSyncCallListener(new SyncCall.SyncCallListener() {
                @Override
                public void onFinished(boolean bSuccess) {
                    removeSelf();
                    if (bSuccess) {
                        activity.onSignInSucceeded(user);
                    } else {
                        activity.getSyncService().updateUser(null);
                        activity.showSignInError(null, null);
                    }
                }
            });

            activity.addSyncCall(syncCall);
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);

            setActivity((Activity) context);
        }

        public void setActivity(Activity activity) {
            this.activity = (SignInActivity) activity;
        }

        /**
         * The callbacks can arrive after the activity has saved its state, and
         * commitAllowingStateLoss avoids the IllegalStateException that a plain commit would throw
         * then.
         */
        private void removeSelf() {
            activity.getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }

        /**
         * Unlike sign-in, a failed sign-up only dismisses the progress dialog and shows no error
         * dialog here.
         */
        public void signUpWithServer(Context context, FragmentManager fragmentManager, String email, String password, String name) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, "login-in");
            // The commit is asynchronous, so the activity is already set through setActivity in
            // case a callback arrives before onAttach.
            transaction.commit();

            restApi = RestApi.get(context);
            restApi.doAppCreate(email, password, name, new ApiListener<UserTokenResponse, ErrorSignIn>(context) {
                @Override
                public void onErrorResponse(Throwable cause, ErrorSignIn errorSignIn, int errorCode) {
                    removeSelf();
                    activity.hideSignInProgress(cause, errorSignIn);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, UserTokenResponse userTokenResponse) {
                    // The create reply already carries the user, so no separate user fetch is
                    // needed, unlike sign-in.
                    restApi.setMarvelToken(userTokenResponse.token);
                    syncUser(userTokenResponse.user);
                }
            });
        }

        public void signInWithServer(Context context, FragmentManager fragmentManager, String email, String password) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, "login-in");
            transaction.commit();

            restApi = RestApi.get(context);
            restApi.doAppLogin(email, password, new ApiListener<TokenResponse, ErrorSignIn>(context) {
                @Override
                public void onErrorResponse(Throwable cause, ErrorSignIn errorSignIn, int errorCode) {
                    removeSelf();
                    activity.showSignInError(cause, errorSignIn);
                }

                @Override
                public void onResponse(Context context, DbHelper dbHelper, TokenResponse tokenResponse) {
                    // Second step of sign-in. The token from the login reply is used to fetch the
                    // user record.
                    fetchUser(context, tokenResponse.token);
                }
            });
        }
    }

    @Override
    protected void onSignedOut() {
        // Closes the dialog tagged "sign-out-progress".
        dismissDialog(getSupportFragmentManager(), "sign-out-progress");
    }

    public void signIn(String email, String password) {
        // Show progress dialog
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setMessage(R.string.progress_login_message);
        fragment.show(getSupportFragmentManager(), "sign-in-progress");

        // Send sign-in request
        SignInFragment signIn = new SignInFragment();
        // The activity is set before the request starts so the callbacks have a target even before
        // the fragment is attached.
        signIn.setActivity(this);
        signIn.signInWithServer(this, getSupportFragmentManager(), email, password);
    }

    public void showSignInError(Throwable cause, ErrorSignIn errorSignIn) {
        dismissDialog(getSupportFragmentManager(), "sign-in-progress");

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setTitle(R.string.dialog_login_failed_title);

        // A password error is shown first, then an email error, and otherwise the generic message
        // from resources.
        if ((errorSignIn != null) && (errorSignIn.getPasswordError() != null)) {
            String errorReason = errorSignIn.getPasswordError();
            fragment.setMessageText(errorReason);
        } else if ((errorSignIn != null) && (errorSignIn.getEmailError() != null)) {
            String errorReason = errorSignIn.getEmailError();
            fragment.setMessageText(errorReason);
        } else {
            fragment.setMessageRes(R.string.dialog_login_failed_msg);
        }

        fragment.show(getSupportFragmentManager(), "dialog");

        // Clears any stored user, so a failed attempt leaves no signed-in user in the database.
        getDbHelper().clearUser();
    }

    public void signUp(String userName, String email, String password) {
        // Show progress dialog
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setMessage(R.string.progress_signup_message);
        fragment.show(getSupportFragmentManager(), "sign-in-progress");

        // Send registration request
        SignInFragment signIn = new SignInFragment();
        signIn.setActivity(this);
        // signUpWithServer takes the name last, after email and password.
        signIn.signUpWithServer(this, getSupportFragmentManager(), email, password, userName);
    }

    protected void hideSignInProgress(Throwable cause, ErrorSignIn errorSignIn) {
        dismissDialog(getSupportFragmentManager(), "sign-in-progress");
    }

    public void onSignInSucceeded(User user) {
        dismissDialog(getSupportFragmentManager(), "sign-in-progress");

        getUserDao().saveUser(user);
        // Other parts of the app are told about the new user only after it has been saved.
        getUserDao().notifyUserChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
}
