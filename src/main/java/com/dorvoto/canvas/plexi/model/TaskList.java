/*
 * List of tasks, with its own className string.
 */
package com.dorvoto.canvas.plexi.model;

public class TaskList {
    public String className;
    public Task[] tasks;
}
