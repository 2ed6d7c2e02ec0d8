/*
 * Holds a document canvas together with its list of tasks.
 */
package com.dorvoto.canvas.plexi.model;

public class CanvasWithTasks {
    public Canvas canvas;
    public TaskList tasks;
}
