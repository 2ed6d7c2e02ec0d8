/*
 * Deserializes JSON text into a CanvasWithTasks using one Gson instance, built once and shared.
 * Each node's "className" field decides which CanvasNode subclass it is read as.
 */
package com.dorvoto.canvas.plexi.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.dorvoto.canvas.plexi.model.Canvas;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.plexi.model.CanvasWithTasks;
import com.dorvoto.canvas.plexi.model.CompoundPath;
import com.dorvoto.canvas.plexi.model.Group;
import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.plexi.model.Raster;
import com.dorvoto.canvas.plexi.model.Shape;

public class DocumentParser {
    private static Gson gson;
    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // Each registered label maps a className value to a subclass. CanvasNode itself is
        // registered as the default subtype.
        RuntimeTypeAdapterFactory<CanvasNode> typeFactory = RuntimeTypeAdapterFactory
                .of(CanvasNode.class, "className");
        typeFactory.registerSubtype(Shape.class, "Shape");
        typeFactory.registerSubtype(Raster.class, "Raster");
        typeFactory.registerSubtype(Canvas.class, "Canvas");
        typeFactory.registerSubtype(Group.class, "Group");
        typeFactory.registerSubtype(Path.class, "Path");
        typeFactory.registerSubtype(CompoundPath.class, "CompoundPath");
        typeFactory.registerDefaultSubtype(CanvasNode.class);
        gsonBuilder.registerTypeAdapterFactory(typeFactory);
        gson = gsonBuilder.create();
    }

    public static CanvasWithTasks parse(String s) {
        // Gson throws JsonSyntaxException for malformed JSON and returns null for null or empty
        // input.
        return gson.fromJson(s, CanvasWithTasks.class);
    }
}
