/*
 * Keeps a tool's starting value and its current value, updates the current one with each reported
 * change, and wires a ConfirmTextView's buttons so that they report a finished result. Subclasses
 * inflate their own layout, call registerConfirmTextView, and decide how the two values are
 * written to and read from the saved-state Bundle, which this class wraps around the parent view's
 * state.
 */
package com.dorvoto.canvas.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A panel that edits one value of type T for the tool set on it. Changes are reported while it is
 * open; confirming reports the current value as finished, cancelling reports the initial one.
 */
public abstract class SubTool<T> extends FrameLayout {

    private ToolMenu.Tool tool;
    private ToolListener<T> listener;
    private ConfirmTextView confirmTextView;
    private T initial;
    private T current;

    public SubTool(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T restoreInitial(Bundle state);

    public abstract T restoreCurrent(Bundle state);

    public abstract void onSave(Bundle state, T current, T initial);

    public void setTool(ToolMenu.Tool tool) {
        this.tool = tool;
    }

    public ToolMenu.Tool getTool() {
        return tool;
    }

    /**
     * Valid only after registerConfirmTextView, since confirmTextView is null until then.
     */
    public void setTitle(int resId) {
        confirmTextView.setTitle(resId);
    }

    public void setToolListener(ToolListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Sets both values, so a cancel straight after this reports this same value.
     */
    public void setInitialValue(T value) {
        initial = value;
        current = value;
    }

    public T getCurrent() {
        return current;
    }

    /**
     * Stores the value before notifying, so getCurrent matches what the listener received; with no
     * listener set, the value is still kept.
     */
    public void fireToolUpdate(T value, boolean finished) {
        current = value;
        if (listener != null) {
            listener.onToolResult(tool, value, finished);
        }
    }

    public void registerConfirmTextView(ConfirmTextView view) {
        confirmTextView = view;
        view.setOnConfirmListener(new ConfirmTextView.OnConfirmListener() {
            @Override
            public void onConfirm() {
                fireToolUpdate(getCurrent(), true);
            }

            @Override
            public void onCancel() {
                // Cancel reports the value given to setInitialValue as finished, so the listener
                // ends with the value the tool opened with.
                fireToolUpdate(initial, true);
            }
        });
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        state.putSerializable("tool", tool);
        onSave(state, current, initial);
        return state;
    }

    /**
     * Expects the Bundle built by onSaveInstanceState, with the parent's state under "super"; the
     * tool is restored before the subclass reads its values.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle b = (Bundle) state;
        super.onRestoreInstanceState(b.getParcelable("super"));
        tool = (ToolMenu.Tool) b.getSerializable("tool");
        initial = restoreInitial(b);
        current = restoreCurrent(b);
    }
}
