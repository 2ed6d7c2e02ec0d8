/*
 * Builds the settings screen. It has a header that shows either the current user's avatar, name
 * and email or sign-in and sign-up buttons, plus three preference switches, support and sharing
 * links, and a cache-clear action. A single onClick routes every clickable view by its id. Each
 * switch stores the inverse of the saved preference and then reloads its checked state from
 * AppPreferences, so it always shows what is stored. The header is filled when the view is created
 * and again whenever the activity reports a user change through onUser.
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

import com.dorvoto.toolbox.AppPreferences;
import app.canvas.ImageUrls;
import com.dorvoto.toolbox.SocialUtil;
import app.ui.dialog.AlertDialogFragment;

import com.dorvoto.R;
import com.dorvoto.api.images.ImageService;
import com.dorvoto.db.entities.User;
import com.dorvoto.ui.widgets.TtfTextView;

public class SettingsFragment extends HomeActivity.HomeFragment implements View.OnClickListener {

    private ImageView avatarImage;
    private TtfTextView usernameLabel;
    private TextView emailLabel;
    private Switch immersiveModeSwitch, optimizeImagesSwitch, deviceCameraSwitch;
    private View signedInHeader, signedOutHeader, signOutWrapper;

    @Override
    public int getTitleResId() {
        return R.string.home_title_settings;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        BaseActivity activity = getHomeActivity();

        signedInHeader = view.findViewById(R.id.signedin_header);
        signedOutHeader = view.findViewById(R.id.signedout_header);
        signOutWrapper = view.findViewById(R.id.settings_sign_out_wrapper);

        optimizeImagesSwitch = (Switch) view.findViewById(R.id.settings_optimize_images);
        optimizeImagesSwitch.setOnClickListener(this);
        // Each switch is loaded from AppPreferences as soon as it is found, before any click can
        // toggle it.
        refreshOptimizeImagesSwitch();

        immersiveModeSwitch = (Switch) view.findViewById(R.id.settings_immersive_mode);
        immersiveModeSwitch.setOnClickListener(this);
        refreshImmersiveModeSwitch();

        deviceCameraSwitch = (Switch) view.findViewById(R.id.settings_device_camera);
        deviceCameraSwitch.setOnClickListener(this);
        refreshDeviceCameraSwitch();

        avatarImage = (ImageView) view.findViewById(R.id.avatar_image);
        emailLabel = (TextView) view.findViewById(R.id.settings_label_email);
        usernameLabel = (TtfTextView) view.findViewById(R.id.settings_label_username);
        usernameLabel.setAutoCapWords(true);

        view.findViewById(R.id.emailUs).setOnClickListener(this);
        view.findViewById(R.id.tweetUs).setOnClickListener(this);
        view.findViewById(R.id.share).setOnClickListener(this);
        view.findViewById(R.id.videoTutorial).setOnClickListener(this);
        view.findViewById(R.id.reviewApp).setOnClickListener(this);
        view.findViewById(R.id.settings_sign_out).setOnClickListener(this);
        view.findViewById(R.id.settings_sign_in).setOnClickListener(this);
        view.findViewById(R.id.settings_sign_up).setOnClickListener(this);
        view.findViewById(R.id.settings_clear_cache).setOnClickListener(this);

        // Runs last, after every view it writes has been found.
        updateUserInfo(activity.getCurrentUser());

        return view;
    }

    private void refreshDeviceCameraSwitch() {
        deviceCameraSwitch.setChecked(AppPreferences.useDeviceCamera(getActivity()));
    }

    private void refreshImmersiveModeSwitch() {
        immersiveModeSwitch.setChecked(AppPreferences.immersivePlayback(getActivity()));
    }

    private void refreshOptimizeImagesSwitch() {
        optimizeImagesSwitch.setChecked(AppPreferences.optimizeImageSizes(getActivity()));
    }


    /**
     * The avatar and labels are written only for a non-null user. The three visibility toggles
     * follow activity.hasUser() rather than the argument, so with no user the signed-out header
     * shows and the sign-out row is hidden.
     */
    private void updateUserInfo(User user) {
        BaseActivity activity = getHomeActivity();
        if (user != null) {
            String avatarUrl = ImageUrls.getGravatarUrl(user);
            ImageService.loadAvatar(getContext(), avatarImage, avatarUrl);
            usernameLabel.setText(user.username);
            emailLabel.setText(user.email);
        }
        signedOutHeader.setVisibility(activity.hasUser() ? View.GONE : View.VISIBLE);
        signedInHeader.setVisibility(activity.hasUser() ? View.VISIBLE : View.GONE);
        signOutWrapper.setVisibility(activity.hasUser() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onUser(User user) {
        super.onUser(user);
        updateUserInfo(user);
    }

    /**
     * The activity is read again on every click. Sign-in and sign-up both start through the
     * activity with request code 5009, the same code ProjectListFragment's sign-in link uses.
     */
    @Override
    public void onClick(View v) {
        HomeActivity activity = (HomeActivity) getActivity();
        Intent intent;
        switch (v.getId()) {
            case R.id.emailUs:
                SocialUtil.emailMarvelFeedback(activity);
                break;
            case R.id.tweetUs:
                SocialUtil.tweetMarvelFeedback(activity);
                break;
            case R.id.share:
                SocialUtil.shareMarvel(activity);
                break;
            case R.id.videoTutorial:
                intent = new Intent(activity, WistiaVideoActivity.class);
                intent.putExtra("wistia-video-id",
                        getString(R.string.wistia_tutorial_video));
                activity.startActivity(intent);
                break;
            case R.id.reviewApp:
                SocialUtil.reviewMarvel(activity);
                break;
            case R.id.settings_clear_cache:
                // The memory cache is cleared right away on the UI thread.
                ImageService.clearMemCache(getActivity());
                // The disk cache is cleared off the UI thread
                final HomeActivity hostActivity = activity;
                new Thread() {
                    @Override
                    public void run() {
                        ImageService.clearDiskCacheBlocking(hostActivity);
                        // The toast is posted back to the UI thread once the blocking disk clear
                        // returns.
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(hostActivity, R.string.settings_toast_cache_cleared, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }.start();
                break;
            // Turning optimization off saves the new value first and then shows an informational
            // dialog; turning it on saves silently. In both cases the switch is then reloaded from
            // the stored value.
            case R.id.settings_optimize_images:
                boolean optimize = AppPreferences.optimizeImageSizes(getActivity());
                if (optimize) {
                    AppPreferences.setOptimizeImageSizes(getActivity(), false);
                    AlertDialogFragment dialog = new AlertDialogFragment();
                    dialog.setTitle(R.string.settings_dialog_no_optimize_title);
                    dialog.setMessageRes(R.string.settings_dialog_no_optimize_message);
                    dialog.show(getActivity().getSupportFragmentManager(), "dialog");
                } else AppPreferences.setOptimizeImageSizes(getActivity(), true);
                refreshOptimizeImagesSwitch();
                break;
            // Flips the stored camera preference and reloads the switch from it, instead of
            // reading the switch's own checked state.
            case R.id.settings_device_camera:
                boolean deviceCamera = AppPreferences.useDeviceCamera(getActivity());
                AppPreferences.setUseDeviceCamera(getActivity(), !deviceCamera);
                refreshDeviceCameraSwitch();
                break;
            case R.id.settings_immersive_mode:
                boolean immersiveMode = AppPreferences.immersivePlayback(getActivity());
                AppPreferences.setImmersivePlayback(getActivity(), !immersiveMode);
                refreshImmersiveModeSwitch();
                break;
            case R.id.settings_sign_in:
                intent = new Intent(activity, SignInEmailActivity.class);
                activity.startActivityForResult(intent, 5009);
                break;
            case R.id.settings_sign_out:
                activity.signOut();
                break;
            case R.id.settings_sign_up:
                intent = new Intent(activity, SignUpActivity.class);
                activity.startActivityForResult(intent, 5009);
                break;
        }
    }
}
