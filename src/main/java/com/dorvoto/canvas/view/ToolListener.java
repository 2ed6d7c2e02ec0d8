package com.dorvoto.canvas.view;

/**
 * Receives a sub tool's value: on every change while it is open, and once more with finished set
 * when it is confirmed or cancelled.
 */
public interface ToolListener<T> {
    void onToolResult(ToolMenu.Tool tool, T result, boolean finished);
}
