/*
 * One block of a text node's content, as a plain string.
 */
package com.dorvoto.canvas.plexi.model;

public class TextBlock {
    public String text;
}
