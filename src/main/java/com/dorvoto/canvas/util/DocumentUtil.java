package com.dorvoto.canvas.util;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;

/**
 * Queries over the element tree.
 */
public final class DocumentUtil {

    public interface OnVisit {
        void onVisit(CanvasElement element, int depth);
    }

    private DocumentUtil() {
    }

    /**
     * A ghost group is a group with a single child: it looks like that child, so selection and
     * ordering pass through it to its own parent.
     */
    public static boolean isGhostGroup(CanvasElement element) {
        return element.isContainer() && !(element instanceof CanvasDocument)
                && element.getChildCount() == 1;
    }

    /**
     * Walks up from the element's parent past ghost groups. The document, or null for an element
     * without a parent, means that no group is open.
     */
    public static CanvasElement firstNonGhostParent(CanvasElement element) {
        CanvasElement parent = element.getParent();
        while (parent != null && parent.getParent() != null && isGhostGroup(parent)) {
            parent = parent.getParent();
        }
        return parent;
    }

    /**
     * Returns the topmost child of scope whose stroked bounds contain the canvas point; when scope
     * is null or none is hit, the topmost such child of the document. Null when nothing is hit.
     */
    public static CanvasElement findClickedElement(CanvasElement document, CanvasElement scope, float x, float y) {
        CanvasElement hit = scope == null ? null : findTopmostChild(scope, x, y);
        if (hit == null && scope != document) {
            hit = findTopmostChild(document, x, y);
        }
        return hit;
    }

    private static CanvasElement findTopmostChild(CanvasElement parent, float x, float y) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            CanvasElement child = parent.getChild(i);
            if (child.getOoMinimalRectStroked().contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Visits the tree depth first, each element before its children. The root has depth 0 and is
     * visited only when includeRoot is set.
     */
    public static void walkTree(CanvasElement root, boolean includeRoot, OnVisit visitor) {
        if (includeRoot) {
            visitor.onVisit(root, 0);
        }
        walkChildren(root, 1, visitor);
    }

    private static void walkChildren(CanvasElement parent, int depth, OnVisit visitor) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            CanvasElement child = parent.getChild(i);
            visitor.onVisit(child, depth);
            walkChildren(child, depth + 1, visitor);
        }
    }
}
