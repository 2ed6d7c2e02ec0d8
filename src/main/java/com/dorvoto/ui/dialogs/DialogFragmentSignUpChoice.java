/*
 * Borderless dialog offering three account actions: sign up by email, sign in with Dropbox, or log
 * in by email. An optional title resource id is stored in the arguments Bundle attached in the
 * constructor, so callers set it with setTitleResId before showing, and it travels with the
 * fragment's arguments. The host activity must implement OnSignUpChoiceListener; each button click
 * dismisses the dialog and reports one of the listener's constants.
 */
package com.dorvoto.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvoto.R;

public class DialogFragmentSignUpChoice extends DialogFragment implements View.OnClickListener {

    private Bundle arguments = new Bundle();
    private OnSignUpChoiceListener listener;

    public DialogFragmentSignUpChoice() {
        setStyle(STYLE_NO_FRAME, R.style.Dialog_No_Border);
        setShowsDialog(true);
        setArguments(arguments);
    }

    public void setTitleResId( int resId ) {
        arguments.putInt("titleResId", resId);
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host context does not implement
        // OnSignUpChoiceListener.
        listener = (OnSignUpChoiceListener) context;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = createCustomView();

        // -1 means no title was set, and the layout's own title text is kept.
        int titleResId = getArguments().getInt("titleResId", -1);
        if (titleResId != -1) {
            TextView title = (TextView) view.findViewById(R.id.share_dialog_title);
            title.setText(titleResId);
        }

        // apply listeners
        view.findViewById(R.id.signup_with_email_btn).setOnClickListener(this);
        view.findViewById(R.id.signup_with_dropbox_btn).setOnClickListener(this);
        view.findViewById(R.id.login_btn).setOnClickListener(this);

        return view;
    }

    /**
     * Protected so a subclass can supply another layout, provided it contains the title and the
     * three button ids looked up in onCreateView.
     */
    protected View createCustomView() {
        return View.inflate(getActivity(), R.layout.dialog_signin_choice, null);
    }

    @Override
    public void onClick( View v ) {
        // dismissAllowingStateLoss avoids an exception if the host has already saved its state;
        // the listener is called after the dismiss.
        dismissAllowingStateLoss();

        if (v.getId() == R.id.signup_with_email_btn) {
            listener.onSignInClick(OnSignUpChoiceListener.SIGN_UP);
        } else if (v.getId() == R.id.signup_with_dropbox_btn) {
            listener.onSignInClick(OnSignUpChoiceListener.SIGN_IN_DROPBOX);
        } else if (v.getId() == R.id.login_btn) {
            listener.onSignInClick(OnSignUpChoiceListener.SIGN_IN_EMAIL);
        }
    }


    public interface OnSignUpChoiceListener {
        public static int SIGN_IN_DROPBOX = 1;
        public static int SIGN_IN_EMAIL = 2;
        public static int SIGN_UP = 3;

        public void onSignInClick( int action );
    }

}
