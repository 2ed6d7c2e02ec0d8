/*
 * Builds a configurable alert dialog from title, message and button values stored in the
 * fragment's arguments Bundle, so the values survive recreation of the fragment. Setters write
 * into that Bundle before the dialog is shown, and onCreateDialog reads it back. Button taps go to
 * onClick, which calls an overridable positive or negative hook and then dismisses. Subclasses can
 * add content by overriding createCustomView.
 */
package com.dorvoto.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvoto.R;

public class DialogFragmentAlert extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * The constructor hands this same Bundle to setArguments, so the setters below change the
     * fragment's arguments directly.
     */
    protected Bundle arguments = new Bundle();

    public DialogFragmentAlert() {
        setArguments(arguments);
    }

    public void setTitle(int id) {
        arguments.putInt("title", id);
    }

    public void setMessage(int id) {
        arguments.putInt("message", id);
    }

    public void setMessage(String message) {
        arguments.putString("message-str", message);
    }

    public void setPositiveButton(int id) {
        arguments.putInt("pos-btn", id);
    }

    public void setNegativeButton(int id) {
        arguments.putInt("neg-btn", id);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = getArguments();

        int titleResId = args.getInt("title");
        int messageResId = args.getInt("message");
        String messageStr = args.getString("message-str");
        // Missing keys read as 0 and the checks below skip them, except the positive button, which
        // defaults to the OK string; setPositiveButton(0) removes it.
        int posButtonResId = args.getInt("pos-btn", R.string.dialog_button_ok);
        int negButtonResId = args.getInt("neg-btn");

        if (titleResId > 0) {
            builder.setTitle(titleResId);
        }

        if (messageResId > 0) {
            builder.setMessage(messageResId);
        }

        // Applied after the resource message, so a string message wins when both are set.
        if (messageStr != null) {
            builder.setMessage(messageStr);
        }

        if (posButtonResId > 0) {
            builder.setPositiveButton(posButtonResId, this);
        }

        if (negButtonResId > 0) {
            builder.setNegativeButton(negButtonResId, this);
        }

        View custom = createCustomView(LayoutInflater.from(builder.getContext()));
        if (custom != null) {
            builder.setView(custom);
        }

        return builder.create();
    }

    protected View createCustomView(LayoutInflater inflater) {
        return null;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onPositiveButtonClick();
        } else {
            onNegativeButtonClick();
        }

        dismiss();
    }

    public void onPositiveButtonClick() {

    }

    public void onNegativeButtonClick() {

    }
}
