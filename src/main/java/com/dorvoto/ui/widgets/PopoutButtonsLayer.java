/*
 * Floating action menu. The main button toggles four popout buttons (gallery, camera, draw,
 * Dropbox), a near-opaque background fade and a swap between the main and close icons. showing is
 * the single open-state flag. Three things close the menu: toggleButtons, a touch on the layer
 * while it is open, and a click on any popout button, which forwards the click and closes without
 * animation. The Dropbox button takes part only when setShouldEnableDropbox found a connected
 * user, and each open or close notifies OnPopoutActionListener.
 */
package com.dorvoto.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.dorvoto.R;
import com.dorvoto.db.entities.User;

/**
 * Layer that manages a row of buttons that pop out when the main button is
 * pressed.
 */
public class PopoutButtonsLayer extends RelativeLayout implements View.OnClickListener {

    // Button holders

    private PopupHolder[] popupButtons;

    // Animation components for quickly transitioning between main/close buttons
    // & background fade layer

    private AnimationSet rotateAndFadeOut;
    private AnimationSet rotateAndFadeIn;
    private Animation bgFadeInAnim;
    private Animation bgFadeOutAnim;
    /**
     * True from showButtons until hideButtons; read by onTouchEvent, toggleButtons and
     * isShowingButtons.
     */
    private boolean showing;
    private OnPopoutActionListener onPopoutActionListener;
    private OnClickListener buttonClickListener;
    private View main;
    private View close;
    private View fadeLayer;
    /**
     * Starts false, so the Dropbox button stays hidden until setShouldEnableDropbox is called with
     * a connected user.
     */
    private boolean dropboxEnabled = false;

    public PopoutButtonsLayer( Context context, AttributeSet attrs ) {
        super(context, attrs);

        View.inflate(context, R.layout.widget_popout_btns, this);

        main = findViewById(R.id.main_button);
        close = findViewById(R.id.close_button);
        fadeLayer = findViewById(R.id.background_fade);

        // The third argument is each button's position 0 to 3, used to stagger its animations; see
        // PopupHolder.
        popupButtons = new PopupHolder[] { new PopupHolder(R.id.gallery_button, R.id.gallery_button_icon, 0), new PopupHolder(R.id.camera_button, R.id.camera_button_icon, 1), new PopupHolder(R.id.draw_button, R.id.draw_button_icon, 2), new PopupHolder(R.id.dropbox_button, R.id.dropbox_button_icon, 3), };
        for (PopupHolder button : popupButtons) {
            button.parent.setOnClickListener(this);
        }

        bgFadeInAnim = createFade(0, 0.98f, 350, 0);
        bgFadeOutAnim = createFade(0.98f, 0, 350, 0);
        // Holds the final alpha 0 once the fade-out ends instead of snapping back to the view's
        // own alpha.
        bgFadeOutAnim.setFillAfter(true);
        // rotate and fade in/out main/close buttons
        rotateAndFadeIn = new AnimationSet(true);
        // The same two rotate-and-fade sets are reused for both main and close, swapped between
        // opening and closing.
        rotateAndFadeIn.addAnimation(new AlphaAnimation(0, 1));
        rotateAndFadeIn.addAnimation(new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        rotateAndFadeIn.setDuration(350);
        rotateAndFadeOut = new AnimationSet(true);
        rotateAndFadeOut.addAnimation(new AlphaAnimation(1, 0));
        rotateAndFadeOut.addAnimation(new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        rotateAndFadeOut.setDuration(350);

        // Apply activate/deactivate click behaviors

        main.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick( View v ) {
                toggleButtons();
            }
        });

        // Starts fully transparent so the fade layer covers nothing before the first open.
        fadeLayer.setAlpha(0);
    }

    public void setShouldEnableDropbox( User currentUserRef ) {
        // A null user counts as not connected.
        dropboxEnabled = currentUserRef != null && currentUserRef.dropboxConnected;
    }

    private static Animation createButtonScale( boolean in, long duration, long offset ) {
        float initial = in ? 0.1f : 1.0f;
        float end = in ? 1.0f : 0.1f;
        // The pivot is the horizontal centre and the bottom edge, so the icon grows upward from
        // its base, starting at 10% size.
        ScaleAnimation scale = new ScaleAnimation(initial, end, initial, end, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        scale.setStartOffset(offset);
        scale.setDuration(duration);
        return scale;
    }

    private static Animation createButtonFade( boolean fadeIn, long duration, long offset ) {
        float initial = fadeIn ? 0 : 1.0f;
        float end = fadeIn ? 1.0f : 0;
        AlphaAnimation fade = new AlphaAnimation(initial, end);
        fade.setStartOffset(offset);
        fade.setDuration(duration);
        return fade;
    }

    private static Animation createFade( float initial, float end, long duration, long offset ) {
        AlphaAnimation fade = new AlphaAnimation(initial, end);
        fade.setStartOffset(offset);
        fade.setDuration(duration);
        return fade;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // While open, any touch reaching the layer closes the menu with animation and is consumed.
        if (showing) {
            // Hide on touch
            toggleButtons();
            return true;
        }

        return super.onTouchEvent(event);
    }

    public void setOnPopoutActionListener( OnPopoutActionListener onPopoutActionListener ) {
        this.onPopoutActionListener = onPopoutActionListener;
    }

    @Override
    public void onClick( View v ) {
        // The external listener runs first and receives the tapped popout view, before the menu
        // closes.
        if (buttonClickListener != null) {
            buttonClickListener.onClick(v);
        }

        // Closed without animation, so the buttons vanish at once after a choice.
        hideButtons(false);
    }

    public void setOnButtonClickListener( OnClickListener onClickListener ) {
        buttonClickListener = onClickListener;
    }

    public boolean isShowingButtons() {
        return showing;
    }

    public void toggleButtons() {
        if (showing) {
            hideButtons(true);
        } else {
            showButtons();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Helper methods
    // ///////////////////////////////////////////////////////////////////////////

    private void showButtons() {
        // The flag is set before the listener is notified, so a listener calling isShowingButtons
        // sees the new state.
        showing = true;
        if (onPopoutActionListener != null) {
            onPopoutActionListener.onPopoutButtonToggle(true);
        }

        // pop out all buttons
        for (PopupHolder holder : popupButtons) {
            // skip dropbox button if disabled
            if (holder.getParentId() != R.id.dropbox_button || dropboxEnabled) {
                // Only the Dropbox holder is filtered; while dropboxEnabled is false it is never
                // made visible here.
                holder.runInAnimation();
            }
        }
        // fade in bg
        fadeLayer.setVisibility(View.VISIBLE);
        // bgFadeInAnim has no fillAfter, so after it finishes the view's own alpha of 0.95
        // applies.
        fadeLayer.setAlpha(0.95f);
        fadeLayer.startAnimation(bgFadeInAnim);

        // fade in close, fade out main
        close.startAnimation(rotateAndFadeIn);
        close.setVisibility(View.VISIBLE);
        main.startAnimation(rotateAndFadeOut);
        // Visibility is changed right after startAnimation; a view with a running animation is
        // still drawn while it fades.
        main.setVisibility(View.INVISIBLE);
    }

    private void hideButtons( boolean animate ) {
        showing = false;
        if (onPopoutActionListener != null) {
            onPopoutActionListener.onPopoutButtonToggle(false);
        }

        // pop in all buttons
        for (PopupHolder holder : popupButtons) {
            if (holder.getParentId() != R.id.dropbox_button || dropboxEnabled) {
                if (animate) {
                    holder.runOutAnimation();
                } else {
                    holder.parent.setVisibility(View.INVISIBLE);
                }
            }
        }

        // fade out close, fade in main
        close.setVisibility(View.INVISIBLE);
        main.setVisibility(View.VISIBLE);

        // fade out bg
        if (animate) {
            main.startAnimation(rotateAndFadeIn);
            close.startAnimation(rotateAndFadeOut);
            fadeLayer.startAnimation(bgFadeOutAnim);
        } else {
            fadeLayer.setAlpha(0);
            // Without animation the fade layer is also made invisible. On the animated path it
            // stays VISIBLE and the fade-out animation holds it transparent.
            fadeLayer.setVisibility(View.INVISIBLE);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////
    // Nested classes/interfaces
    // ///////////////////////////////////////////////////////////////////////////

    /**
     * Holds all details required for a popout button animation
     */
    private class PopupHolder implements Animation.AnimationListener {

        private int parentId;
        private View parent, toShow;
        private View icon;
        // In animations

        private Animation fadeIn, scaleIn;
        // Out animations

        private Animation fadeOut, scaleOut, toShowAnim;

        /**
         * startOffset is the index 0 to 3. Every fade-in starts at once, while the icon scale-in
         * starts 50 ms later per index (index 2 at 100 ms). Closing reverses the order with 50 ×
         * (3 − index): index 0 waits 150 ms and index 3 none.
         */
        public PopupHolder( int parentId, int iconId, int startOffset ) {
            this.parentId = parentId;

            this.parent = findViewById(parentId);
            this.icon = findViewById(iconId);

            fadeIn = createButtonFade(true, 75, startOffset * 0);
            scaleIn = createButtonScale(true, 75, startOffset * 50);

            fadeOut = createButtonFade(false, 75, 50 * (3 - startOffset));
            scaleOut = createButtonScale(false, 75, 50 * (3 - startOffset));
        }

        public int getParentId() {
            return parentId;
        }

        public void runInAnimation() {
            parent.setVisibility(View.VISIBLE);
            parent.startAnimation(fadeIn);

            icon.startAnimation(scaleIn);
        }

        public void runOutAnimation() {
            // The parent becomes invisible before its fade-out starts; the animation keeps it
            // drawn until it ends.
            parent.setVisibility(View.INVISIBLE);
            parent.startAnimation(fadeOut);

            icon.startAnimation(scaleOut);
        }

        @Override
        public void onAnimationEnd( Animation animation ) {
            toShow.setVisibility(View.VISIBLE);
            toShow.startAnimation(toShowAnim);
        }

        @Override
        public void onAnimationRepeat( Animation animation ) {
            // Do nothing
        }

        @Override
        public void onAnimationStart( Animation animation ) {
            // Do nothing
        }

    }

    public interface OnPopoutActionListener {
        void onPopoutButtonToggle( boolean visible );
    }

}
