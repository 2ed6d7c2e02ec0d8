package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;

import com.dorvoto.canvas.plexi.model.CompoundPath;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

/**
 * Path element drawn from the contours of all child Paths, each placed by its own matrix. The
 * children are part of this element, not elements of the tree.
 */
public class PlexiPathCompound extends PlexiPath {
    private CompoundPath compoundPath;

    public PlexiPathCompound(Context context, CompoundPath node) {
        super(context, node);
        compoundPath = node;
        Matrix matrix = new Matrix();
        PathBounds pathBounds = new PathBounds();

        initPathData();
        for (Path child : node.children) {
            Util.convertMatrix(child.itemProps == null ? null : child.itemProps.matrix, matrix);
            addPathData(child.segments, child.closed, matrix);
            pathBounds.addContour(child.segments, child.closed, matrix);
        }
        commitPathData();
        setPathBoundsCalculator(pathBounds);
    }

    /**
     * A drawing made by finger is a line: it has a stroke and no fill.
     */
    @Override
    public boolean isFillable() {
        ItemPropsData itemProps = compoundPath.itemProps;
        return itemProps == null || itemProps.data == null || !itemProps.data.isAndroidFingerDraw;
    }
}
