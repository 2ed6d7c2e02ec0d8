/*
 * Builds a simple alert dialog from values kept in the fragment's arguments bundle. Callers set a
 * title, a message resource or message text before showing, and onCreateDialog reads them back and
 * applies only those present. Button clicks go to overridable positive and negative hooks before
 * the dialog is dismissed. Subclasses can add a custom view through createContentView.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;

import com.dorvoto.R;

//-------------------------------------------------------------------------------------------------
public class AlertDialogFragment extends DialogFragment
    implements DialogInterface.OnClickListener
{
    //---------------------------------------------------------------------------------------------
    protected Bundle args;

    //---------------------------------------------------------------------------------------------
    public AlertDialogFragment()
    {
        // The same bundle is kept in args and registered as the arguments, so setter calls write
        // straight into the state that onCreateDialog later reads through getArguments.
        this.setArguments(args = new Bundle());
    }

    //---------------------------------------------------------------------------------------------
    // Subclasses may return a custom view to show inside the dialog
    protected View createContentView(LayoutInflater layoutInflater)
    {
        return null;
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any button other than positive goes to onNegativeClick.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle args = this.getArguments();

        // A missing int key reads as 0, which the checks below treat as unset.
        int title = args.getInt("title");
        int message = args.getInt("message");
        String messageStr = args.getString("message-str");

        // The positive button defaults to the OK string, so it appears unless pos-btn is stored as
        // 0 or less.
        int posBtn = args.getInt("pos-btn", R.string.dialog_button_ok);
        int negBtn = args.getInt("neg-btn");

        if (title > 0)
            builder.setTitle(title);

        if (message > 0)
            builder.setMessage(message);

        // Applied after the resource message, so message text wins when both are set.
        if (messageStr != null)
            builder.setMessage(messageStr);

        if (posBtn > 0)
            builder.setPositiveButton(posBtn, this);

        if (negBtn > 0)
            builder.setNegativeButton(negBtn, this);

        // The inflater comes from the builder's context, so a custom view is inflated with the
        // dialog's theme.
        View contentView = createContentView(LayoutInflater.from(builder.getContext()));

        if (contentView != null)
            builder.setView(contentView);

        return builder.create();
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
    public void setMessageRes(int message)
    {
        args.putInt("message", message);
    }

    //---------------------------------------------------------------------------------------------
    public void setMessageText(String message)
    {
        args.putString("message-str", message);
    }

    //---------------------------------------------------------------------------------------------
    public void setTitle(int title)
    {
        args.putInt("title", title);
    }
}
