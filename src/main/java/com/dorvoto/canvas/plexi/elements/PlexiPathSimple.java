/*
 * Builds a path element from one Path node, feeding its segments both to the drawn path and to the
 * bounds calculator.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;

import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

/**
 * Path element with a single contour.
 */
public class PlexiPathSimple extends PlexiPath {

    public PlexiPathSimple(Context context, Path node) {
        super(context, node);
        // Identity, so the contour keeps the coordinates the node gives it.
        Matrix identity = new Matrix();
        PathBounds pathBounds = new PathBounds();

        initPathData();
        addPathData(node.segments, node.closed, identity);
        pathBounds.addContour(node.segments, node.closed, identity);
        commitPathData();
        setPathBoundsCalculator(pathBounds);
    }
}
