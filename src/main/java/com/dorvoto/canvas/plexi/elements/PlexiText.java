/*
 * Draws a multi-line text element with an Android StaticLayout whose width follows the element's
 * bounds. The first updateBounds call made while attached resolves any "auto" width or height by
 * measuring the text once. It writes the result into the node as "absolute", and from then on the
 * box is that stored size mapped through the draw matrix. Style setters write both the node's
 * style and the TextPaint, then force a new layout, while updateBounds rebuilds only on a width
 * change. onDraw needs a layout, so relayout must have run while attached.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.dorvoto.canvas.elements.CanvasText;
import com.dorvoto.canvas.font.TtfFont;
import com.dorvoto.canvas.plexi.model.Text;
import com.dorvoto.canvas.plexi.model.TextBlock;
import com.dorvoto.canvas.plexi.model.TextStyleData;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;

public class PlexiText extends PlexiCanvasElement.PlexiLeaf implements CanvasText {
  private Paint layerPaint;
  private StaticLayout layout;
  private String string;
  private Text textNode;
  private float width;
  private float height;
  private boolean hasFixedSizes;
  private TextPaint textPaint = new TextPaint();

  public PlexiText(Context context, Text plexiNode) {
    super(context, plexiNode);
    layerPaint = new Paint();
    // Float.MIN_VALUE is the smallest positive float, not a negative marker; fixAutoSizes sets the
    // real sizes.
    width = Float.MIN_VALUE;
    height = Float.MIN_VALUE;
    hasFixedSizes = false;
    textNode = plexiNode;

    StringBuilder sb = new StringBuilder();

    // Each block, the last one included, is followed by a newline.
    for (TextBlock block : textNode.blocks) {
      sb.append(block.text);
      sb.append("\n");
    }

    string = sb.toString();
    Util.convertTextPaint(textNode.style, getTtfFont(), textPaint);
  }

  private StaticLayout createStaticLayout(int width) {
    // The extra spacing is the line height minus the font's own spacing, so lines sit lineHeight
    // apart, e.g. lineHeight 24 with spacing 19 adds 5.
    return new StaticLayout(getText(), textPaint, width,
                            Layout.Alignment.ALIGN_NORMAL, 1, getLineHeight() - (int) textPaint.getFontSpacing(), true);
  }

  private void fixAutoSizes() {
    if (!hasFixedSizes && isAttachedToDocument()) {
      // Set first so sizes are resolved at most once per element.
      hasFixedSizes = true;

      if ("auto" .equals(textNode.sizing[0])) {
        // An unbounded width stops wrapping, so each line reports its natural width.
        StaticLayout tempLayout = createStaticLayout(Integer.MAX_VALUE);
        float longestLine = 0;

        for (int i = 0; i < tempLayout.getLineCount(); i++) {
          longestLine = Math.max(longestLine, tempLayout.getLineWidth(i));
        }

        // The inverse draw matrix converts the measured length from canvas pixels into node units,
        // and hypot makes it independent of rotation, e.g. a uniform scale of 2 turns a 300 px
        // line into 150.
        Matrix matrix = new Matrix(getDrawMatrix());
        matrix.invert(matrix);

        float[] vector = {0, 0, longestLine, 0};
        matrix.mapPoints(vector);

        width = (float) Math.hypot(vector[2] - vector[0], vector[3] - vector[1]);

        textNode.size[0] = width;
        // Marking it absolute makes later loads use the stored size instead of measuring again.
        textNode.sizing[0] = "absolute";
      } else {
        width = textNode.size[0];
      }

      if ("auto" .equals(textNode.sizing[1])) {
        // Height is measured at the resolved width so the wrapping matches what is drawn.
        layout = createStaticLayout(Math.round(width));
        height = layout.getHeight();

        textNode.size[1] = height;
        textNode.sizing[1] = "absolute";
      } else {
        height = textNode.size[1];
      }
    }
  }

  private void relayout(boolean preferPreviousLayout) {
    if (isAttachedToDocument()) {
      int width = (int) (getOoMinimalBounds().horizontalEdgeSize() + 0.5F);

      // Rebuild when there is no layout, when forced, or when the width changed; both widths are
      // ints, so any change counts.
      if (layout == null || !preferPreviousLayout || Math.abs(layout.getWidth() - width) > 0.5f) {
        layout = createStaticLayout(width);
      }
    }

    // Repaints even when detached, when no layout was made.
    repaint();
  }

  @Override
  public int getArgbTextColor() {
    return Util.getArgbTextColor(textNode.style);
  }

  @Override
  public float getFontSize() {
    return textNode.style.fontSize;
  }

  @Override
  public float getLineHeight() {
    return textNode.style.lineHeight;
  }

  @Override
  public String getText() {
    return string;
  }

  @Override
  public Paint.Align getTextAlign() {
    return Util.getTextAlign(textNode.style);
  }

  @Override
  public TtfFont getTtfFont() {
    return TtfFont.getFont(textNode.style.fontFamily,
                           textNode.style.italic ? "italic" : "normal",
                           (int) textNode.style.fontWeight);
  }

  @Override
  public void onDraw(Canvas canvas) {
    canvas.save();

    Bounds bounds = getOoMinimalBounds();
    float w = bounds.horizontalEdgeSize();
    float h = bounds.verticalEdgeSize();

    float[] initialPoints = Pool.floatArray8(0, 0, w, 0, w, h, 0, h);
    float[] rotatedPoints = Pool.floatArray8();

    Matrix m = Pool.matrix();
    m.setPolyToPoly(initialPoints, 0, bounds.points(rotatedPoints), 0, 4);

    // Drawing into an alpha layer fades the text as one image instead of glyph by glyph.
    if (getOpacity() < 255) {
      layerPaint.setAlpha(getOpacity());
      canvas.saveLayer(ooMinRectStroked.left(), ooMinRectStroked.top(),
                       ooMinRectStroked.right(), ooMinRectStroked.bottom(),
                       layerPaint, Canvas.ALL_SAVE_FLAG);
    }

    canvas.concat(m);
    canvas.clipRect(0, 0, w, h);

    // The layout stays ALIGN_NORMAL, so right and centre alignment move the origin to the right
    // edge or middle of the box, where a paint with that alignment anchors each line.
    if (getTextAlign() == Paint.Align.RIGHT) {
      canvas.translate(w, 0);
    } else if (getTextAlign() == Paint.Align.CENTER) {
      canvas.translate(w / 2, 0);
    }

    layout.draw(canvas);

    canvas.restore();

    // Balances the extra layer saved for opacity so both saves are popped.
    if (getOpacity() < 255) {
      canvas.restore();
    }

    Pool.recycle(initialPoints, rotatedPoints);
    Pool.recycle(m);
  }

  @Override
  public void setArgbTextColor(int hex) {
    Util.setArgbTextColor(textNode.style, hex);
    textPaint.setColor(hex);
    repaint();
  }

  @Override
  public void setFontSize(float fontSize) {
    textNode.style.fontSize = fontSize;
    textNode.style.fontSizeUnit = "px";
    textPaint.setTextSize(fontSize);
    relayout(false);
  }

  @Override
  public void setLineHeight(float lineHeight) {
    textNode.style.lineHeight = lineHeight;
    relayout(false);
  }

  @Override
  public void setOpacity(int opacity) {
    super.setOpacity(opacity);
    relayout(false);
  }

  @Override
  public void setText(String text) {
    // String.split drops trailing empty pieces, so trailing newlines add no empty blocks, while
    // string keeps the text exactly as given.
    String[] textSegments = text.split("\n");
    textNode.blocks = new TextBlock[textSegments.length];

    for (int i = 0; i < textNode.blocks.length; i++) {
      textNode.blocks[i] = new TextBlock();
      textNode.blocks[i].text = textSegments[i];
    }

    string = text;
    relayout(false);
  }

  @Override
  public void setTextAlign(Paint.Align align) {
    textNode.style.align = Util.getTextAlign(align);
    textPaint.setTextAlign(align);
    relayout(false);
  }

  @Override
  public void setTtfFont(TtfFont font) {
    textNode.style.fontFamily = font.getFamily();
    textNode.style.fontWeight = font.getWeight();
    textNode.style.italic = "italic" .equals(font.getStyle());
    textPaint.setTypeface(font.getTypeface());
    relayout(false);
  }

  @Override
  protected final void updateBounds() {
    fixAutoSizes();
    // Box is the resolved size from the origin, mapped into canvas space by the draw matrix; text
    // has no stroke, so the stroked rect equals the plain one.
    ooMinBounds.set(0, 0, width, height);
    ooMinBounds.mapPoints(getDrawMatrix());
    ooMinRectDefault.set(ooMinBounds);
    ooMinRectDefault.toMinimumBoundingRect();
    ooMinRectStroked.set(ooMinRectDefault);
    // Passing true keeps the current layout unless the width changed.
    relayout(true);
  }
}
