/*
 * Wraps a ProgressDialog in a fragment that keeps every setting in its arguments Bundle, so the
 * dialog can be rebuilt with the same title, message, progress and buttons. Progress, the message
 * string and the sub-message can change while the dialog is shown; their setters also push the new
 * value to the live dialog when one exists. Other settings take effect the next time
 * onCreateDialog runs. The time of first creation is kept across recreation so that dismissDelayed
 * can hold the dialog on screen for a minimum time. Cancelling can finish the host activity.
 */
package com.dorvoto.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

public class DialogFragmentProgress extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * Wall-clock millis when the dialog was first built; saved in onSaveInstanceState and restored
     * in onCreateDialog.
     */
    private long startTime;

    public DialogFragmentProgress() {
        // Not cancelable by default, so onCancel only runs when a subclass or caller turns
        // cancelling back on.
        setCancelable(false);
        setArguments(new Bundle());
    }

    public void setTitle(int id) {
        getArguments().putInt("title", id);
    }

    public void setMessage(int id) {
        getArguments().putInt("message", id);
    }

    public void setIndeterminate(boolean indeterminate) {
        getArguments().putBoolean("indeterminate", indeterminate);
    }

    public void setSpinner(boolean spinner) {
        getArguments().putBoolean("spinner", spinner);
    }

    public void setFinishActivityOnCancel(boolean finish) {
        getArguments().putBoolean("finishoncancel", finish);
    }

    public void setProgress(int progress) {
        getArguments().putInt("progress", progress);

        // The dialog is null until onCreateDialog has run, so before then the value is only kept
        // in the arguments.
        ProgressDialog dialog = (ProgressDialog)getDialog();
        if (dialog != null) {
            dialog.setProgress(progress);
        }
    }

    public void setMessage(String message) {
        getArguments().putString("message-str", message);

        ProgressDialog dialog = (ProgressDialog)getDialog();
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }

    public void setSubMessage(int subMessage) {
        getArguments().putInt("sub-message", subMessage);

        ProgressDialog dialog = (ProgressDialog)getDialog();
        if (subMessage > 0 && dialog != null) {
            dialog.setProgressNumberFormat(getContext().getString(subMessage));
        }
    }

    public void setMax(int max) {
        getArguments().putInt("max", max);
    }

    public void setPositiveButton(int id) {
        getArguments().putInt("pos-btn", id);
    }

    public void setNegativeButton(int id) {
        getArguments().putInt("neg-btn", id);
    }

    public void dismissDelayed(long minTime) {
        // Example: the dialog is created at 1000 ms and this is called at 1300 with minTime 1000,
        // so taken is 300 and dismissal is posted 700 ms later on the main looper. A taken value
        // of 1200 would dismiss at once.
        long taken = System.currentTimeMillis() - startTime;

        if (taken < minTime) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissAllowingStateLoss();
                }
            }, minTime - taken);
        } else {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("start-time", startTime);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fresh creation stamps the current time; a recreation reuses the saved stamp, so the
        // minimum display time keeps counting from the first showing.
        startTime = savedInstanceState == null
                ? System.currentTimeMillis()
                : savedInstanceState.getLong("start-time");

        Bundle args = getArguments();

        int titleResId = args.getInt("title");
        int messageResId = args.getInt("message");
        int subMessage = args.getInt("sub-message");
        String message = args.getString("message-str");
        // Both flags default to true when they were never set.
        boolean indeterminate = args.getBoolean("indeterminate", true);
        boolean spinner = args.getBoolean("spinner", true);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(args.getInt("progress"));
        dialog.setMax(args.getInt("max", 100));
        dialog.setIndeterminate(indeterminate);
        // This call replaces the horizontal style set above, so a horizontal bar needs
        // setSpinner(false).
        dialog.setProgressStyle(spinner ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);

        if (titleResId > 0) {
            dialog.setTitle(titleResId);
        }

        if (subMessage > 0) {
            dialog.setProgressNumberFormat(getContext().getString(subMessage));
        }

        if (messageResId > 0) {
            dialog.setMessage(getContext().getString(messageResId));
        }

        if (message != null) {
            dialog.setMessage(message);
        }

        int posButtonResId = args.getInt("pos-btn");
        int negButtonResId = args.getInt("neg-btn");

        if (posButtonResId > 0) {
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(posButtonResId), this);
        }

        if (negButtonResId > 0) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(negButtonResId), this);
        }

        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Activity activity = getActivity();
        Bundle args = getArguments();

        // The flag defaults to false, so the activity finishes only after
        // setFinishActivityOnCancel(true) and only while the fragment is still attached.
        if (activity != null && args.getBoolean("finishoncancel", false)) {
            activity.finish();
        }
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
