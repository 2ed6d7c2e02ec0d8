/*
 * Builds the outline path for a shape element: a rectangle, a rounded rectangle, or an oval. The
 * path is sized to the element's edge lengths and then mapped onto its possibly rotated bounds.
 */
package com.dorvoto.canvas.plexi.elements;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import com.dorvoto.canvas.elements.CanvasShape;
import com.dorvoto.canvas.plexi.model.Shape;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.Pool;
import com.dorvoto.canvas.util.pathbounds.PathBounds;

public class PlexiShape extends PlexiBasePath implements CanvasShape {
  public Shape shape;

  private boolean hasBorderRadius;
  private boolean isRectangle;

  private RectF reusableRect = new RectF();

  public PlexiShape(Context context, Shape shapeNode) {
    super(context, shapeNode, true);
    shape = shapeNode;
    // Read once here; any type other than "rectangle" is drawn as an oval.
    isRectangle = shapeNode.type.equals("rectangle");
    hasBorderRadius = shape.radius[0] > 0 || shape.radius[1] > 0;
    setPathBoundsCalculator(new PathBounds(0, 0, shapeNode.size[0], shapeNode.size[1]));
  }

  @Override
  public float getBorderRadiusX() {
    return shape.radius[0];
  }

  @Override
  public float getBorderRadiusY() {
    return shape.radius[1];
  }

  @Override
  public String getShapeType() {
    return shape.type;
  }

  @Override
  public void setBorderRadius(float rx, float ry) {
    shape.radius[0] = rx;
    shape.radius[1] = ry;
    // Invalidating makes updateDrawnPath rebuild with the new radii, which ovals ignore.
    hasBorderRadius = rx > 0 || ry > 0;
    invalidateDrawPath();
    repaint();
  }

  @Override
  protected void updateDrawnPath(boolean wasCleared, Path path) {
    Bounds bounds = getOoMinimalBounds();
    float w = bounds.horizontalEdgeSize();
    float h = bounds.verticalEdgeSize();

    float[] initialPoints = Pool.floatArray8(0, 0, w, 0, w, h, 0, h);
    float[] rotatedPoints = Pool.floatArray8();
    reusableRect.set(0, 0, w, h);
    path.rewind();

    if (isRectangle && hasBorderRadius) {
      // Clamped to half a side, so a radius of 40 on a 60-high box gives ry 30.
      float rx = Math.min(shape.radius[0], w / 2);
      float ry = Math.min(shape.radius[1], h / 2);
      path.addRoundRect(reusableRect, rx, ry, Path.Direction.CW);
    } else if (isRectangle) {
      path.addRect(reusableRect, Path.Direction.CW);
    } else { // Oval
      path.rewind();
      path.addOval(reusableRect, Path.Direction.CW);
    }

    Matrix m = Pool.matrix();
    // Maps the upright box's corners onto the bounds' corners so the shape follows rotation and
    // skew.
    m.setPolyToPoly(initialPoints, 0, bounds.points(rotatedPoints), 0, 4);
    path.transform(m);
    Pool.recycle(m);

    // Arrays go back to the pool only after the mapping is done.
    Pool.recycle(initialPoints, rotatedPoints);

  }
}
