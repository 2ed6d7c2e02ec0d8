/*
 * Interface for making elements: a document round trips through a string with deserialize and
 * serialize, and each other method builds one new element or document.
 */
package com.dorvoto.canvas.elements;

import com.dorvoto.canvas.util.PathSegment;

import java.util.List;

/**
 * Makes new elements and documents, and reads and writes documents as text.
 */
public interface ElementFactory {

    CanvasDocument deserialize(String s);

    String serialize(CanvasDocument document);

    CanvasDocument newDocument(String title, int w, int h);

    CanvasShape newEllipse(int w, int h);

    CanvasShape newRectangle(int w, int h);

    CanvasElement newGroup();

    CanvasPath newPath(PathSegment contour);

    /**
     * One PathSegment per contour.
     */
    CanvasPath newCompoundPath(List<PathSegment> contours);

    CanvasRaster newRaster(String source, int width, int height, int widthLimit);

    CanvasText newText(String text, int w);
}
