/*
 * One entry of a TaskList; it declares no fields of its own.
 */
package com.dorvoto.canvas.plexi.model;

public class Task {
}
