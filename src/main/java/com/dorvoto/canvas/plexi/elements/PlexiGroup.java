package com.dorvoto.canvas.plexi.elements;

import android.content.Context;

import com.dorvoto.canvas.plexi.model.Group;

/**
 * Container for a Group node; its bounds are those of its children.
 */
public class PlexiGroup extends PlexiCanvasElement.PlexiContainer {

    public PlexiGroup(Context ctx, Group group) {
        super(ctx, group);
    }
}
