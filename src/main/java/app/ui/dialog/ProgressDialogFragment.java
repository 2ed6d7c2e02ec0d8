/*
 * Shows a progress dialog whose title, messages, buttons, range and style are stored in the
 * arguments bundle by setters and applied when onCreateDialog builds it. The creation time is
 * saved across instance-state restores, so dismissDelayed can keep the dialog on screen for a
 * minimum time. setProgress and setSubMessage also update a dialog that is already showing; the
 * other setters take effect on the next onCreateDialog. Button clicks go to overridable hooks, and
 * cancelling can finish the host activity.
 */
package app.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

//-------------------------------------------------------------------------------------------------
public class ProgressDialogFragment extends DialogFragment
    implements DialogInterface.OnClickListener
{
    //---------------------------------------------------------------------------------------------
    private long startTime;

    //---------------------------------------------------------------------------------------------
    public ProgressDialogFragment()
    {
        // Not cancelable by default, so the back button does not close it unless a subclass or
        // caller turns this on.
        this.setCancelable(false);
        // Every setter goes through getArguments, so the bundle must exist before any setter runs.
        this.setArguments(new Bundle());
    }

    //---------------------------------------------------------------------------------------------
    // Keeps the dialog visible for at least the given time since it was created
    public void dismissDelayed(long delay)
    {
        // Example: created 300 ms ago with a delay of 1000 leaves 700 ms to wait; at 1200 ms it
        // dismisses at once. If onCreateDialog has not run, startTime is 0 and the dialog is
        // dismissed at once.
        long timeSinceShown = System.currentTimeMillis() - startTime;
        if (timeSinceShown < delay)
        {
            // Posted to the main looper so the dismiss runs on the UI thread whichever thread
            // calls this; state loss is allowed because it may fire after the activity has saved
            // its state.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    ProgressDialogFragment.this.dismissAllowingStateLoss();
                }
            }, delay - timeSinceShown);
        }
        else // Dismiss immediately
            this.dismissAllowingStateLoss();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);

        Activity activity = getActivity();
        Bundle args = getArguments();
        // Finishes the host only when setFinishOnCancel(true) was called and the fragment is still
        // attached.
        if (activity != null && args.getBoolean("finishoncancel", false))
            activity.finish();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
            onPositiveClick();
        else
            onNegativeClick();

        this.dismiss();
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A new dialog starts its clock now; a recreated one restores the saved time, so the
        // minimum display time still counts from the first showing.
        startTime = savedInstanceState == null ? System.currentTimeMillis() : savedInstanceState.getLong("start-time");

        Bundle args = this.getArguments();

        int title = args.getInt("title");
        int message = args.getInt("message");
        int subMessage = args.getInt("sub-message");
        String messageStr = args.getString("message-str");

        boolean indeterminate = args.getBoolean("indeterminate", true);
        boolean spinner = args.getBoolean("spinner", true);

        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Progress defaults to 0 and max to 100; the final style is chosen below from the spinner
        // flag.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setProgress(args.getInt("progress"));
        dialog.setMax(args.getInt("max", 100));
        dialog.setIndeterminate(indeterminate);
        // Spinner style unless setSpinner(false) was called, since the flag defaults to true.
        dialog.setProgressStyle(!spinner ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);

        if (title > 0)
            dialog.setTitle(title);

        if (subMessage > 0)
            dialog.setProgressNumberFormat(getContext().getString(subMessage));

        if (message > 0)
            dialog.setMessage(getContext().getString(message));

        // Text overrides a resource message when both are set.
        if (messageStr != null)
            dialog.setMessage(messageStr);

        // Unlike the alert dialog, no button is added unless a resource id has been set.
        int posBtn = args.getInt("pos-btn");
        int negBtn = args.getInt("neg-btn");

        if (posBtn > 0)
            dialog.setButton(ProgressDialog.BUTTON_POSITIVE, getContext().getString(posBtn), this);

        if (negBtn > 0)
            dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getContext().getString(negBtn), this);

        dialog.show();
        // Touches outside do not cancel the dialog, even when the fragment is cancelable.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    //---------------------------------------------------------------------------------------------
    public void onNegativeClick()
    {
    }

    //---------------------------------------------------------------------------------------------
    public void onPositiveClick()
    {
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreateDialog when the dialog is recreated.
        outState.putLong("start-time", startTime);
    }

    //---------------------------------------------------------------------------------------------
    public void setFinishOnCancel(boolean finishOnCancel)
    {
        getArguments().putBoolean("finishoncancel", finishOnCancel);
    }

    //---------------------------------------------------------------------------------------------
    public void setIndeterminate(boolean indeterminate)
    {
        getArguments().putBoolean("indeterminate", indeterminate);
    }

    //---------------------------------------------------------------------------------------------
    public void setMax(int max)
    {
        getArguments().putInt("max", max);
    }

    //---------------------------------------------------------------------------------------------
    public void setMessage(int resId)
    {
        getArguments().putInt("message", resId);
    }

    //---------------------------------------------------------------------------------------------
    public void setNegativeButton(int resId)
    {
        getArguments().putInt("neg-btn", resId);
    }

    //---------------------------------------------------------------------------------------------
    public void setPositiveButton(int resId)
    {
        getArguments().putInt("pos-btn", resId);
    }

    //---------------------------------------------------------------------------------------------
    public void setProgress(int value)
    {
        // Stored in the arguments so a recreated dialog shows the same value, and pushed to the
        // live dialog if one exists.
        getArguments().putInt("progress", value);

        ProgressDialog dialog = (ProgressDialog) getDialog();
        if (dialog != null)
            dialog.setProgress(value);
    }

    //---------------------------------------------------------------------------------------------
    public void setSpinner(boolean spinner)
    {
        getArguments().putBoolean("spinner", spinner);
    }

    //---------------------------------------------------------------------------------------------
    public void setSubMessage(int value)
    {
        getArguments().putInt("sub-message", value);

        ProgressDialog dialog = (ProgressDialog) getDialog();
        // A value of 0 or less is stored but leaves the live dialog's format unchanged.
        if (value > 0 && dialog != null)
            dialog.setProgressNumberFormat(getContext().getString(value));
    }

    //---------------------------------------------------------------------------------------------
    public void setTitle(int value)
    {
        getArguments().putInt("title", value);
    }
}
