/*
 * Converts between JSON text and a tree of Plexi canvas elements, and builds new elements with
 * default styles. deserialize parses the text with a shared Gson that picks each node's model
 * class from its "className" field. It then walks Canvas and Group children depth-first, and map
 * wraps each node in the matching element class. serialize runs the other way: toCanvasNode writes
 * each element's current children back into the model nodes, and the root Canvas is wrapped with
 * an empty task list. The new* methods fill in a model object, apply setDefaults, and wrap the
 * result in its element class.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.CanvasPath;
import com.dorvoto.canvas.elements.CanvasRaster;
import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.elements.ElementFactory;
import com.dorvoto.canvas.elements.Type;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.model.ArtBoard;
import com.dorvoto.canvas.plexi.model.Canvas;
import com.dorvoto.canvas.plexi.model.CanvasNode;
import com.dorvoto.canvas.plexi.model.CanvasNodeBase;
import com.dorvoto.canvas.plexi.model.CanvasWithTasks;
import com.dorvoto.canvas.plexi.model.CompoundPath;
import com.dorvoto.canvas.plexi.model.DataObject;
import com.dorvoto.canvas.plexi.model.FillStyleData;
import com.dorvoto.canvas.plexi.model.Group;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.Path;
import com.dorvoto.canvas.plexi.model.Raster;
import com.dorvoto.canvas.plexi.model.ShadowStyleData;
import com.dorvoto.canvas.plexi.model.Shape;
import com.dorvoto.canvas.plexi.model.StrokeStyleData;
import com.dorvoto.canvas.plexi.model.Task;
import com.dorvoto.canvas.plexi.model.TaskList;
import com.dorvoto.canvas.plexi.model.Text;
import com.dorvoto.canvas.plexi.model.TextBlock;
import com.dorvoto.canvas.plexi.model.TextStyleData;
import com.dorvoto.canvas.plexi.parser.RuntimeTypeAdapterFactory;
import com.dorvoto.canvas.util.PathSegment;

import java.util.List;

public class PlexiElementFactory implements ElementFactory {
    /**
     * Built once in the static block and shared by every instance for both parsing and writing.
     */
    private static Gson gson;
    private Context context;

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The "className" JSON field chooses which registered model class is instantiated; map
        // later switches on the same string.
        RuntimeTypeAdapterFactory<CanvasNode> adapter = RuntimeTypeAdapterFactory.of(CanvasNode.class, "className");
        adapter.registerSubtype(Shape.class, "Shape");
        adapter.registerSubtype(Raster.class, "Raster");
        adapter.registerSubtype(Canvas.class, "Canvas");
        adapter.registerSubtype(Group.class, "Group");
        adapter.registerSubtype(Path.class, "Path");
        adapter.registerSubtype(Text.class, "Text");
        adapter.registerSubtype(CompoundPath.class, "CompoundPath");
        // CanvasNode is registered as the default subtype; map's default branch wraps such nodes
        // in PlexiUnknown.
        adapter.registerDefaultSubtype(CanvasNode.class);
        gsonBuilder.registerTypeAdapterFactory(adapter);
        gson = gsonBuilder.create();
    }

    public PlexiElementFactory(Context context) {
        // Only the application context is kept, so the factory holds no reference to the caller's
        // Activity or other short-lived context.
        this.context = context.getApplicationContext();
    }

    private FillStyleData newDefaultFillStyle() {
        FillStyleData fillStyle = new FillStyleData();
        // All four colour components start at zero.
        fillStyle.fillColor = new float[]{0f, 0f, 0f, 0f};
        fillStyle.fillRule = "nonzero";
        return fillStyle;
    }

    private ItemPropsData newDefaultItemProps() {
        ItemPropsData itemProps = new ItemPropsData();
        itemProps.data = new DataObject();
        // Six-value affine matrix set to identity: scale 1 on both axes, no skew, no translation.
        itemProps.matrix = new float[]{1f, 0f, 0f, 1f, 0f, 0f};
        itemProps.opacity = 1f;
        return itemProps;
    }

    private ShadowStyleData newDefaultShadowStyle() {
        ShadowStyleData shadowStyle = new ShadowStyleData();
        shadowStyle.shadowBlur = 0f;
        shadowStyle.shadowColor = new float[]{0f, 0f, 0f, 1f};
        shadowStyle.shadowOffset = new float[]{0f, 0f};
        return shadowStyle;
    }

    private StrokeStyleData newDefaultStrokeStyle() {
        StrokeStyleData strokeStyle = new StrokeStyleData();
        strokeStyle.strokeWidth = 0f;
        strokeStyle.strokeScaling = false;
        strokeStyle.strokeCap = "butt";
        strokeStyle.strokeJoin = "miter";
        strokeStyle.strokeColor = new float[]{0f, 0f, 0f, 1f};
        strokeStyle.miterLimit = 10f;
        strokeStyle.dashArray = new float[]{};
        strokeStyle.dashOffset = 0f;
        return strokeStyle;
    }

    /**
     * Replaces all four style objects outright, so any colour or flag set on them must come after
     * this call, as newEllipse and newCompoundPath do.
     */
    private void setDefaults(CanvasNodeBase node) {
        node.fillStyle = newDefaultFillStyle();
        node.strokeStyle = newDefaultStrokeStyle();
        node.itemProps = newDefaultItemProps();
        node.shadowStyle = newDefaultShadowStyle();
    }

    /**
     * Recurses depth-first, and each element is attached to its parent before its own children are
     * mapped. Only Canvas and Group nodes have their children walked here; every other node
     * becomes a leaf.
     */
    private CanvasElement toCanvasElement(PlexiCanvasElement parent, CanvasNode node) {
        PlexiCanvasElement e = map(node);
        if (parent != null) parent.addChild(e);
        CanvasNode[] children = null;
        if (node instanceof Canvas) children = ((Canvas) node).children;
        if (node instanceof Group) children = ((Group) node).children;
        for (int i = 0; children != null && i < children.length; i++) {
            toCanvasElement(e, children[i]);
        }
        return e;
    }


    @Override
    public CanvasDocument deserialize(String s) {
        CanvasWithTasks cn = gson.fromJson(s, CanvasWithTasks.class);
        // The cast holds only if the root node's className maps to CANVAS, so that map returns a
        // PlexiDocument.
        CanvasDocument doc = (CanvasDocument) toCanvasElement(null, cn.canvas);
        // Runs once, after the whole tree has been built and linked.
        doc.invalidateChildren();
        return doc;
    }

    PlexiCanvasElement map(CanvasNode node) {
        PlexiCanvasElement res;
        // Dispatch is by the className string, not the Java class, so each cast below relies on
        // Gson having created the subtype registered under that same name.
        switch (Type.find(node.className)) {
            case SHAPE:
                res = new PlexiShape(context, (Shape) node);
                break;
            case GROUP:
                res = new PlexiGroup(context, (Group) node);
                break;
            case RASTER:
                res = new PlexiRaster(context, (Raster) node);
                break;
            case CANVAS:
                res = new PlexiDocument(context, (Canvas) node);
                break;
            case PATH:
                res = new PlexiPathSimple(context, (Path) node);
                break;
            case COM_PATH:
                res = new PlexiPathCompound(context, (CompoundPath) node);
                break;
            case TEXT:
                res = new PlexiText(context, (Text) node);
                break;
            default:
                res = new PlexiUnknown(context, node);
        }
        return res;
    }

    @Override
    public CanvasPath newCompoundPath(List<PathSegment> contours) {
        // Builds one Path per contour; the point arrays returned by getContourPoints are stored in
        // segments as they are, without copying.
        Path[] paths = new Path[contours.size()];
        for (int j = 0; j < paths.length; j++) {
            paths[j] = new Path();
            paths[j].className = "Path";
            PathSegment pathSegment = contours.get(j);
            List<float[]> contourPoints = pathSegment.getContourPoints();

            float[][] newPoints = new float[contourPoints.size()][];
            for (int i = 0; i < contourPoints.size(); i++) {
                newPoints[i] = contourPoints.get(i);
            }
            paths[j].segments = newPoints;
            paths[j].closed = pathSegment.isClosed();
            setDefaults(paths[j]);
        }
        CompoundPath path = new CompoundPath();
        path.className = "CompoundPath";
        path.children = paths;
        setDefaults(path);
        // Set after setDefaults, because setDefaults is what creates the data object this flag
        // lives on.
        path.itemProps.data.isAndroidFingerDraw = true;
        return new PlexiPathCompound(context, path);
    }

    @Override
    public CanvasDocument newDocument(String title, int w, int h) {
        ArtBoard artboard = new ArtBoard();
        artboard.size = new float[]{w, h};
        artboard.point = new float[]{0, 0};
        float[] color = {0f, 0f, 0f, 0f};
        // The zeroed array is filled from the ARGB value 0xffffffff, which is opaque white.
        Util.setColor(color, 0xffffffff);
        artboard.fillColor = color;
        Canvas canvas = new Canvas();
        canvas.artboard = artboard;
        canvas.className = "Canvas";
        canvas.title = title;
        return new PlexiDocument(context, canvas);
    }

    @Override
    public CanvasShape newEllipse(int w, int h) {
        Shape shape = new Shape();
        shape.radius = new float[]{0f, 0f};
        shape.size = new float[]{w, h};
        shape.type = "ellipse";
        shape.className = "Shape";
        setDefaults(shape);
        // Fill and stroke colours are given as packed ARGB ints.
        Util.setArgbFillColor(shape.fillStyle, 0xffc0ccda);
        Util.setArgbStrokeColor(shape.strokeStyle, 0xff000000);
        return new PlexiShape(context, shape);
    }

    @Override
    public CanvasElement newGroup() {
        Group group = new Group();
        group.className = "Group";
        group.itemProps = new ItemPropsData();
        group.itemProps.matrix = new float[]{1, 0, 0, 1, 0, 0};
        setDefaults(group);
        return new PlexiGroup(context, group);
    }

    @Override
    public CanvasPath newPath(PathSegment contour) {
        Path p = new Path();
        p.className = "Path";
        List<float[]> contourPoints = contour.getContourPoints();
        float[][] newPoints = new float[contourPoints.size()][];
        for (int i = 0; i < contourPoints.size(); i++) {
            newPoints[i] = contourPoints.get(i);
        }
        p.segments = newPoints;
        p.closed = contour.isClosed();
        setDefaults(p);
        return new PlexiPathSimple(context, p);
    }

    @Override
    public CanvasRaster newRaster(String s, int width, int height, int widthLimit) {
        Raster raster = new Raster();
        raster.className = "Raster";
        raster.source = s;
        raster.radius = new float[]{0f, 0f};
        raster.size = new float[]{width, height};
        setDefaults(raster);
        Util.setArgbStrokeColor(raster.strokeStyle, 0xff000000);
        PlexiRaster resRaster = new PlexiRaster(context, raster);
        Matrix drawMatrix = new Matrix(resRaster.getMatrix());
        // The scale is the requested display width divided by the pixel width. For example, width
        // 2000 and widthLimit 500 give 0.25, applied on both axes after the raster's existing
        // matrix. width must be nonzero.
        float ratio = ((float) widthLimit) / width;
        drawMatrix.postScale(ratio, ratio);
        resRaster.setMatrix(drawMatrix);
        return resRaster;
    }

    @Override
    public CanvasShape newRectangle(int w, int h) {
        Shape shape = new Shape();
        shape.radius = new float[]{0f, 0f};
        shape.size = new float[]{w, h};
        shape.type = "rectangle";
        shape.className = "Shape";
        setDefaults(shape);
        Util.setArgbFillColor(shape.fillStyle, 0xffc0ccda);
        Util.setArgbStrokeColor(shape.strokeStyle, 0xff000000);
        return new PlexiShape(context, shape);
    }

    @Override
    public CanvasText newText(String text, int w) {
        TtfFont defaultFont = TtfFont.getDefault();
        Text textNode = new Text();
        textNode.className = "Text";
        textNode.sizing = new String[]{"absolute", "auto"};
        textNode.size = new float[]{w, 0f};
        textNode.blocks = new TextBlock[7];
        TextStyleData style = new TextStyleData();
        textNode.style = style;
        style.letterSpacingUnit = "px";
        style.fontSizeUnit = "px";
        style.lineHeightUnit = "px";
        style.fontSize = 25f;
        style.lineHeight = 27f;
        style.letterSpacing = 0f;
        style.fontFamily = defaultFont.getFamily();
        textNode.style.fontWeight = defaultFont.getWeight();
        // italic is true only when the default font's style string is exactly "italic".
        textNode.style.italic = "italic".equals(defaultFont.getStyle());
        style.align = "left";
        style.color = new float[4];
        Util.setArgbTextColor(style, 0xffc0ccda);

        // Produces one TextBlock per line. Java's split drops trailing empty strings, so "a\n\n"
        // gives one block, while "" gives a single empty block.
        String[] textLines = text.split("\n");
        textNode.blocks = new TextBlock[textLines.length];
        for (int i = 0; i < textNode.blocks.length; i++) {
            textNode.blocks[i] = new TextBlock();
            textNode.blocks[i].text = textLines[i];
        }
        setDefaults(textNode);
        return new PlexiText(context, textNode);
    }

    @Override
    public String serialize(CanvasDocument document) {
        // The document must be a PlexiCanvasElement whose node is a Canvas, or the casts here and
        // below throw.
        CanvasNode node = toCanvasNode((PlexiCanvasElement) document);
        CanvasWithTasks withTasks = new CanvasWithTasks();
        withTasks.canvas = (Canvas) node;
        TaskList tasks = new TaskList();
        withTasks.tasks = tasks;
        tasks.className = "TaskList";
        // Always written as an empty task list.
        tasks.tasks = new Task[0];
        return gson.toJson(withTasks, CanvasWithTasks.class);
    }

    /**
     * Returns the element's own node, changed in place. Its children array is rebuilt from the
     * current element tree, recursing so that nested groups are refreshed too. Nodes that are
     * neither Group nor Canvas get no children written.
     */
    public CanvasNode toCanvasNode(PlexiCanvasElement document) {
        CanvasNode node = document.getNode();
        CanvasNode[] children = new CanvasNode[document.getChildCount()];
        for (int i = 0; i < document.getChildCount(); i++) {
            PlexiCanvasElement child = (PlexiCanvasElement) document.getChild(i);
            children[i] = child.getNode();
            toCanvasNode(child);
        }
        if (node instanceof Group) {
            ((Group) node).children = children;
        }
        if (node instanceof Canvas) {
            ((Canvas) node).children = children;
        }
        return node;
    }
}
