/*
 * Converts between the plexi model's style and transform data and Android graphics objects, and
 * finds elements in a canvas tree by index path. Affine matrices are stored as six floats in the
 * order scaleX, skewY, skewX, scaleY, transX, transY, and colors as [r, g, b, a] arrays of 0..1
 * floats or as packed ARGB ints. Most converters fill and return a destination the caller passes
 * in, and the setters create missing arrays or style objects inside the model. getPositionInTree
 * builds paths with the leaf first, which is the order getElementByPosition reads them in, from
 * the end.
 */
package com.dorvoto.canvas.plexi.elements;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.text.TextPaint;

import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.model.FillStyleData;
import com.dorvoto.canvas.plexi.model.ItemPropsData;
import com.dorvoto.canvas.plexi.model.StrokeStyleData;
import com.dorvoto.canvas.plexi.model.TextStyleData;
import com.dorvoto.canvas.util.Pool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Util {
    /**
     * Reuses dst.matrix when it already exists. The nine Android values are read into a pooled
     * scratch array, which is returned to the pool once the six affine entries have been copied
     * out.
     */
    public static final float[] convertMatrix(final Matrix m, final ItemPropsData dst) {
        if (dst.matrix == null) {
            dst.matrix = new float[6];
        }
        if (m == null) {
            // A null Matrix gives six zeros, not the identity. Passing those zeros to the other
            // overload gives a zero-scale matrix, not a reset one.
            Arrays.fill(dst.matrix, 0f);
        } else {
            float[] values = Pool.floatArray9();
            m.getValues(values);
            dst.matrix[0] = values[Matrix.MSCALE_X];
            dst.matrix[1] = values[Matrix.MSKEW_Y];
            dst.matrix[2] = values[Matrix.MSKEW_X];
            dst.matrix[3] = values[Matrix.MSCALE_Y];
            dst.matrix[4] = values[Matrix.MTRANS_X];
            dst.matrix[5] = values[Matrix.MTRANS_Y];
            Pool.recycle(values);
        }
        return dst.matrix;
    }

    /**
     * Null f resets dst to the identity. Otherwise f must have at least six entries, and the
     * perspective row is forced to 0, 0, 1 so the result is always affine.
     */
    public static final Matrix convertMatrix(final float[] f, final Matrix dst) {
        if (f == null) {
            dst.reset();
        } else {
            float mx[] = Pool.floatArray9();
            mx[Matrix.MSCALE_X] = f[0];
            mx[Matrix.MSKEW_X] = f[2];
            mx[Matrix.MTRANS_X] = f[4];
            mx[Matrix.MSKEW_Y] = f[1];
            mx[Matrix.MSCALE_Y] = f[3];
            mx[Matrix.MTRANS_Y] = f[5];
            mx[Matrix.MPERSP_0] = 0;
            mx[Matrix.MPERSP_1] = 0;
            mx[Matrix.MPERSP_2] = 1;
            dst.setValues(mx);
            Pool.recycle(mx);
        }
        return dst;
    }

    /**
     * A null fs leaves the paint's color as it was but still switches the style to FILL. A null
     * fillColor gives color 0, which is fully transparent.
     */
    public static final Paint convertFill(final FillStyleData fs, final Paint paint) {
        if (fs != null) {
            int color = 0;
            if (fs.fillColor != null) {
                color = rgbaArrayToArgbColor(fs.fillColor);
            }
            paint.setColor(color);
        }
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    public static final Paint convertStroke(final StrokeStyleData ss, final Paint paint) {
        // The style is set before the null check, so a null ss still turns the paint into a
        // stroke.
        paint.setStyle(Paint.Style.STROKE);
        if (ss == null) return paint;


        int color = 0;
        if (ss.strokeColor != null) {
            color = rgbaArrayToArgbColor(ss.strokeColor);
        }
        paint.setColor(color);
        paint.setStrokeWidth(ss.strokeWidth);
        paint.setStrokeMiter(ss.miterLimit);

        Paint.Cap cap;
        // A Java string switch matches case-sensitively, so "Round" falls to the default, BUTT.
        // The join switch below works the same way and falls back to MITER.
        switch (ss.strokeCap != null ? ss.strokeCap : "butt") {
            case "round":
                cap = Paint.Cap.ROUND; break;
            case "butt":
                cap = Paint.Cap.BUTT; break;
            case "square":
                cap = Paint.Cap.SQUARE; break;
            default:
                cap = Paint.Cap.BUTT; break;
        }
        paint.setStrokeCap(cap);

        Paint.Join join;
        switch (ss.strokeJoin != null ? ss.strokeJoin : "miter") {
            case "miter":
                join = Paint.Join.MITER; break;
            case "bevel":
                join = Paint.Join.BEVEL; break;
            case "round":
                join = Paint.Join.ROUND; break;
            default:
                join = Paint.Join.MITER; break;
        }
        paint.setStrokeJoin(join);
        return paint;
    }

    public static final TextPaint convertTextPaint(final TextStyleData s, final TtfFont font, final TextPaint dst) {
        // Letter spacing exists only from API 21, so older devices keep their default spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) dst.setLetterSpacing(s.letterSpacing);
        dst.setAntiAlias(true);
        // The color comes from s.color, the array that setArgbTextColor links to
        // fillStyle.fillColor.
        dst.setColor(rgbaArrayToArgbColor(s.color));
        dst.setTextAlign(getTextAlign(s));
        dst.setTypeface(font.getTypeface());
        dst.setTextSize(s.fontSize);
        return dst;
    }

    public static final Paint.Align getTextAlign(final TextStyleData s) {
        final Paint.Align textAlign;
        // Matching ignores case, and a null or unknown value gives LEFT.
        if ("left".equalsIgnoreCase(s.align)) {
            textAlign = Paint.Align.LEFT;
        } else if ("right".equalsIgnoreCase(s.align)) {
            textAlign = Paint.Align.RIGHT;
        } else if ("center".equalsIgnoreCase(s.align)) {
            textAlign = Paint.Align.CENTER;
        } else {
            textAlign = Paint.Align.LEFT;
        }
        return textAlign;
    }

    /**
     * The reverse of the mapping above. A null align also gives "left".
     */
    public static final String getTextAlign(final Paint.Align al) {
        final String align;
        if (al == Paint.Align.LEFT) {
            align = "left";
        } else if (al == Paint.Align.CENTER) {
            align = "center";
        } else if (al == Paint.Align.RIGHT) {
            align = "right";
        } else {
            align = "left";
        }
        return align;
    }

    // Packs an [r, g, b, a] array of 0..1 floats into an ARGB int; null gives 0.
    public static final int rgbaArrayToArgbColor(final float[] rgba) {
        if (rgba == null) {
            return 0;
        }
        // Each channel is multiplied by 255 and truncated, not rounded. For example, [1, 0.5, 0,
        // 1] gives green (int)127.5 = 127, so the result is 0xFFFF7F00.
        return ((int) (rgba[3] * 255f) << 24)
                | ((int) (rgba[0] * 255f) << 16)
                | ((int) (rgba[1] * 255f) << 8)
                | ((int) (rgba[2] * 255f));
    }

    public static final void setColor(final float[] color, int c) {
        // The unsigned shift keeps alpha between 0 and 255 even when the top bit is set. For
        // example, 0x80FF0000 gives a = 128/255, r = 1, g = 0, b = 0.
        color[3] = (float) (((c & 0xff000000) >>> 24)) / 255f;
        color[0] = (float) (((c & 0x00ff0000) >>> 16)) / 255f;
        color[1] = (float) (((c & 0x0000ff00) >>> 8)) / 255f;
        color[2] = (float) (((c & 0x000000ff))) / 255f;
    }

    public static final void setArgbStrokeColor(final StrokeStyleData ss, int argbColor) {
        if (ss.strokeColor == null) {
            ss.strokeColor = new float[4];
        }
        setColor(ss.strokeColor, argbColor);
    }

    public static final void setArgbFillColor(final FillStyleData fs, int argbColor) {
        if (fs.fillColor == null) {
            fs.fillColor = new float[4];
        }
        setColor(fs.fillColor, argbColor);
    }

    public static final int getArgbStrokeColor(final StrokeStyleData ss) {
        return rgbaArrayToArgbColor(ss.strokeColor);
    }

    public static final int getArgbFillColor(final FillStyleData fs) {
        return rgbaArrayToArgbColor(fs.fillColor);
    }

    public static final void setArgbTextColor(final TextStyleData ts, int argbColor) {
        if ((ts.fillStyle == null)) {
            ts.fillStyle = new FillStyleData();
        }
        if (ts.fillStyle.fillColor == null) {
            ts.fillStyle.fillColor = new float[4];
        }
        setColor(ts.fillStyle.fillColor, argbColor);
        // After this, ts.color and ts.fillStyle.fillColor are the same array, so a later write
        // through either one is seen by both.
        ts.color = ts.fillStyle.fillColor;
    }

    public static final int getArgbTextColor(TextStyleData ts) {
        return rgbaArrayToArgbColor(ts.color);
    }

    /**
     * The position array lists the leaf's index first, so the loop starts at the last entry, which
     * indexes a child of the document. For example, [2, 0] selects document child 0 and then that
     * child's child 2. An empty array returns the document itself.
     */
    public static CanvasElement getElementByPosition(CanvasDocument m, int[] position) {
        CanvasElement res = m;
        for (int i = position.length - 1; i >= 0; i--) {
            res = res.getChild(position[i]);
        }
        return res;
    }

    /**
     * Climbs from el toward the root and records el's index in its parent, then the parent's
     * index, and so on. The root has no parent and adds nothing.
     */
    public static int[] getPositionInTree(CanvasElement el) {
        CanvasElement item = el;
        List<Integer> res = new ArrayList<>();
        do {
            int itemIdx;
            if (item.getParent() != null) {
                CanvasElement parent = item.getParent();
                for (itemIdx = 0; itemIdx < parent.getChildCount(); itemIdx++) {
                    if (parent.getChild(itemIdx) == item) {
                        break;
                    }
                }
                // If the search loop ran off the end, the item is not among its parent's children.
                // The climb then stops and returns only the indices gathered so far.
                if (itemIdx >= parent.getChildCount()) {
                    itemIdx = -1;
                }
                if (itemIdx != -1) {
                    res.add(itemIdx);
                } else {
                    break;
                }
            }
            item = item.getParent();
        } while (item != null);
        int[] arr = new int[res.size()];
        for (int idx = 0; idx < res.size(); idx++) {
            arr[idx] = res.get(idx);
        }
        return arr;
    }

    /**
     * Returns the largest rectangle with the container's aspect ratio that fits inside the w by h
     * box, centred on that box.
     */
    public static final RectF fitInside(float left, float top, float w, float h,
                                        float containerWidth, float containerHeight) {
        double ratio = (double) containerWidth / (double) containerHeight;
        double width = w;
        double height = h;
        // Takes the tighter of the width and height constraints. For example, a 200x100 container
        // gives ratio 2. In a 100x100 box, mx = max(0.02, 0.01) = 0.02, so width is 100 and height
        // is 50.
        double mx = Math.max(ratio / width, 1 / height);
        width = ratio / mx;
        height = 1 / mx;
        RectF rectF = new RectF();
        // The centring offsets and the size are truncated to whole pixels. In the example above,
        // the top offset is 25, giving the rectangle (left, top+25, left+100, top+75).
        rectF.left = left + (int) (w / 2 - width / 2);
        rectF.top = top + (int) (h / 2 - height / 2);
        rectF.right = rectF.left + (int) width;
        rectF.bottom = rectF.top + (int) height;
        return rectF;
    }
}
