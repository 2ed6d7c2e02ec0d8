/*
 * Builds the home screen's settings page: a header that differs for signed-in and signed-out
 * users, three preference switches, support and sharing links, sign-in, sign-up and sign-out
 * actions, and a cache-clear action. onCreateView binds every clickable view to the single onClick
 * handler and loads each switch from AppPreferences. updateSignedIn then decides which header and
 * account-only controls are visible, and it runs again each time onUserUpdate delivers a user.
 * Each switch click flips the stored preference first and then reads it back into the switch, so
 * the preference store, not the widget, decides what the switch shows.
 */
package com.dorvoto.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.User;
import com.dorvoto.toolbox.AppPreferences;
import com.dorvoto.toolbox.ImageUrlUtil;
import com.dorvoto.toolbox.SocialUtil;
import com.dorvoto.ui.dialogs.DialogFragmentAlert;
import com.dorvoto.ui.widgets.TtfTextView;

import io.intercom.android.sdk.Intercom;

/**
 * One listener instance serves every button and switch; onClick tells them apart by view id.
 */
public class HomeSettingsFragment extends HomeActivity.HomeFragment implements View.OnClickListener {

  private ImageView avatarImage;
  private TextView userEmail;
  private TtfTextView userName;
  private View intercomButton, signedInHeader, signedOutHeader, signOutWrapper;
  /**
   * The checked state of these switches is reloaded from AppPreferences after each click, so the
   * state the widget toggles on its own is immediately replaced by the stored value.
   */
  private Switch customCamera, immersiveMode, optimizeImgs;

  @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
    final View view = inflater.inflate(R.layout.fragment_settings, container, false);

    final HomeActivity home = getHomeActivity();

    signedInHeader = view.findViewById(R.id.signedin_header);
    signedOutHeader = view.findViewById(R.id.signedout_header);
    signOutWrapper = view.findViewById(R.id.settings_sign_out_wrapper);

    optimizeImgs = (Switch) view.findViewById(R.id.settings_optimize_images);
    optimizeImgs.setOnClickListener(this);
    // Sets the initial checked state before any click, so the switch matches the stored preference
    // on first display.
    updateOptimizeToggle();

    immersiveMode = (Switch) view.findViewById(R.id.settings_immersive_mode);
    immersiveMode.setOnClickListener(this);
    updateImmersiveToggle();

    customCamera = (Switch) view.findViewById(R.id.settings_device_camera);
    customCamera.setOnClickListener(this);
    updateCameraToggle();

    avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
    userEmail = (TextView) view.findViewById(R.id.settings_label_email);
    userName = (TtfTextView) view.findViewById(R.id.settings_label_username);
    userName.setAutoCapWords(true);

    intercomButton = view.findViewById(R.id.intercom_chat_launch);

    view.findViewById(R.id.emailUs).setOnClickListener(this);
    view.findViewById(R.id.tweetUs).setOnClickListener(this);
    view.findViewById(R.id.share).setOnClickListener(this);
    view.findViewById(R.id.chatWithSupport).setOnClickListener(this);
    view.findViewById(R.id.reviewApp).setOnClickListener(this);
    view.findViewById(R.id.settings_sign_out).setOnClickListener(this);
    view.findViewById(R.id.settings_sign_in).setOnClickListener(this);
    view.findViewById(R.id.settings_sign_up).setOnClickListener(this);
    view.findViewById(R.id.settings_clear_cache).setOnClickListener(this);

    // Runs last because updateSignedIn touches the headers, labels and chat button, which must all
    // be bound by now; a null user still gets the header visibility set.
    updateSignedIn(home.getUser());

    return view;
  }

  @Override public void onUserUpdate(final User user) {
    super.onUserUpdate(user);
    updateSignedIn(user);
  }

  /**
   * Profile fields are filled only when a user is given, but visibility comes from
   * home.hasSignedInAccount() rather than from the argument, so a null user leaves the previous
   * avatar, name and email in the views.
   */
  private void updateSignedIn(final User user) {
    final HomeActivity home = getHomeActivity();
    if (user != null) {
      final String avatarUrl = ImageUrlUtil.getAvatarImage(user);
      ImageService.loadAvatar(getContext(), avatarImage, avatarUrl);
      userName.setText(user.username);
      userEmail.setText(user.email);
    }

    // The signed-out header is the inverse of the other three views: signed in shows the signed-in
    // header, the sign-out row and the chat button; signed out shows only the signed-out header.
    signedOutHeader.setVisibility(!home.hasSignedInAccount() ? View.VISIBLE : View.GONE);
    signedInHeader.setVisibility(home.hasSignedInAccount() ? View.VISIBLE : View.GONE);
    signOutWrapper.setVisibility(home.hasSignedInAccount() ? View.VISIBLE : View.GONE);
    intercomButton.setVisibility(!home.hasSignedInAccount() ? View.GONE : View.VISIBLE);
  }

  @Override public void onClick(final View v) {
    final HomeActivity home = (HomeActivity) getActivity();

    switch (v.getId()) {
      case R.id.settings_sign_in:
        Intent intent = new Intent(home, SignInEmailActivity.class);
        // Sign-in and sign-up both start through the activity with the same request code, so the
        // activity's result handling receives the outcome, not this fragment's.
        home.startActivityForResult(intent, 5009);
        break;
      case R.id.settings_sign_up:
        intent = new Intent(home, SignUpActivity.class);
        home.startActivityForResult(intent, 5009);
        break;
      case R.id.emailUs:
        SocialUtil.emailMarvelFeedback(home);
        break;
      case R.id.tweetUs:
        SocialUtil.tweetMarvelFeedback(home);
        break;
      case R.id.chatWithSupport:
        Intercom.client().displayMessenger();
        break;
      case R.id.reviewApp:
        SocialUtil.reviewMarvel(home);
        break;
      case R.id.share:
        SocialUtil.shareMarvel(home);
        break;
      case R.id.settings_immersive_mode:
        boolean immersive = AppPreferences.immersivePlayback(getActivity());
        AppPreferences.setImmersivePlayback(getActivity(), !immersive);
        updateImmersiveToggle();
        break;
      case R.id.settings_optimize_images:
        boolean optimize = AppPreferences.optimizeImageSizes(getActivity());
        // Turning optimisation off stores false and shows an alert with the no-optimize title and
        // message; turning it on stores true and shows nothing.
        if (optimize) {
          AppPreferences.setOptimizeImageSizes(getActivity(), false);

          final DialogFragmentAlert dialog = new DialogFragmentAlert();
          dialog.setTitle(R.string.settings_dialog_no_optimize_title);
          dialog.setMessage(R.string.settings_dialog_no_optimize_message);
          dialog.show(getActivity().getSupportFragmentManager(), "dialog");
        } else AppPreferences.setOptimizeImageSizes(getActivity(), true);
        updateOptimizeToggle();
        break;
      case R.id.settings_device_camera:
        boolean deviceCam = AppPreferences.useDeviceCamera(getActivity());
        AppPreferences.setUseDeviceCamera(getActivity(), !deviceCam);
        updateCameraToggle();
        break;
      case R.id.settings_clear_cache:
        // The memory cache is cleared on the UI thread right away; the disk clear blocks, so it
        // runs on a new thread, and the toast is posted back with runOnUiThread because a Toast
        // must be shown from the UI thread.
        ImageService.clearMemCache(getActivity());
        Thread thread = new Thread() { @Override public void run() {
          ImageService.clearDiskCacheBlocking(home);

          home.runOnUiThread(new Runnable() {
            @Override public void run() {
              Toast.makeText(home.getApplicationContext(), R.string.settings_toast_cache_cleared, Toast.LENGTH_SHORT).show();
            }
          });
        }};
        thread.start();
        break;
      case R.id.settings_sign_out:
        home.startSignOut();
        break;
    }
  }

  /**
   * Each update*Toggle method reads its preference fresh, so calling it straight after a setter
   * shows exactly what was stored.
   */
  private void updateCameraToggle() {
    boolean isOn = AppPreferences.useDeviceCamera(getActivity());
    customCamera.setChecked(isOn);
  }

  private void updateImmersiveToggle() {
    boolean isOn = AppPreferences.immersivePlayback(getActivity());
    immersiveMode.setChecked(isOn);
  }

  private void updateOptimizeToggle() {
    boolean isOn = AppPreferences.optimizeImageSizes(getActivity());
    optimizeImgs.setChecked(isOn);
  }

  @Override public int getTitleResId() {
    return R.string.home_title_settings;
  }
}
