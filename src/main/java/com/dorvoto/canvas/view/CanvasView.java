package com.dorvoto.canvas.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvoto.canvas.R;
import com.dorvoto.canvas.elements.CanvasDocument;
import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.elements.DocumentListener;
import com.dorvoto.canvas.plexi.elements.Util;
import com.dorvoto.canvas.util.Bounds;
import com.dorvoto.canvas.util.CanvasConfig;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.Pool;

public class CanvasView extends DrawView implements DocumentListener,
		CanvasControls.CanvasControlsListener {
	public interface CanvasListener {
		void onElementActivated(CanvasElement active);

		void onElementDoubleTap(CanvasElement active);
	}

	/**
	 * blockNextTap stops the release of a gesture that this action used from counting as a tap.
	 */
	public abstract class MoveAction {
		private boolean blockNextTap;

		public void blockNextTap() {
			blockNextTap = true;
		}

		public void clearTapBlock() {
			blockNextTap = false;
		}

		abstract boolean handleActivate(TouchPoints start);

		abstract boolean handleCancel(TouchPoints move);

		abstract boolean handleMove(TouchPoints start, TouchPoints move);

		public boolean isBlockNextTap() {
			return blockNextTap;
		}
	}

	public class MoveActionActivateChild extends MoveAction {
		public MoveActionActivateChild() {
		}

		@Override
		public boolean handleActivate(TouchPoints start) {
			if (start.isMultiTouch()) {
				return false;
			}

			boolean canActivateClickTarget = false;

			// don't activate an element if the already activated element
			// contains the touch point
			if (activated != null
					&& activated.getOoMinimalRectStroked().contains(
							start.canvasX(), start.canvasY())) {
				canActivateClickTarget = false;
			} else {
				canActivateClickTarget = start.getHit() != null;
			}

			return canActivateClickTarget;
		}

		@Override
		public boolean handleCancel(TouchPoints move) {
			// no op
			return false;
		}

		@Override
		public boolean handleMove(TouchPoints start, TouchPoints move) {
			CanvasElement hit = start.getHit();

			// does this move exceed the element touch slop
			if (start.hasExceedTouchSlop(move, config.getSlopActivateElement())) {
				blockNextTap();
				killLongPressRunner();
				setActivated(hit);

				return false;
			}

			// tell the caller we still got it
			return true;
		}

	}

	private class MoveActionCanvasControls extends MoveAction {
		private CanvasControls controls;

		MoveActionCanvasControls(CanvasControls controls) {
			this.controls = controls;
		}

		@Override
		public boolean handleActivate(TouchPoints start) {
			boolean activated = false;

			if (!start.isMultiTouch()) {
				// test for someone translating or resizing the element
				if (controls.isAnchorHit(start.viewX(), start.viewY())) {
					activated = true;
					blockNextTap();
				}
				if (controls.isTranslateHit(start.viewX(), start.viewY())) {
					activated = true;
				}
			}

			// Always set, which clears a stale pending move when nothing was hit.
			controls.setMovePending(activated);
			return activated;
		}

		@Override
		public boolean handleCancel(TouchPoints move) {
			// cancel the active control
			return controls.handleCancel(move.viewX(), move.viewY());
		}

		@Override
		public boolean handleMove(TouchPoints start, TouchPoints move) {
			// update the active control
			if (controls.isDragging()
					&& controls.handleMove(move.viewX(), move.viewY())) {
				// tell caller we still got it
				return true;
			} else {
				// drill into the anchor we hit on the start touch
				if (controls.startAnchorHit(start.viewX(), start.viewY())) {
					// kill the long press runner since we are starting an op
					killLongPressRunner();
					blockNextTap();
					return true;
				}

				// no anchors hit, see if the user is dragging anywhere within
				// the element bounds to start a translate

				// does this move exceed the element touch slop
				if (start.hasExceedTouchSlop(move, config.getSlopMoveElement())) {
					if (controls.startTranslate(move.viewX(), move.viewY())) {
						killLongPressRunner();
					}
				}

				// tell the caller we still got it
				return true;
			}
		}
	}

	private class MoveActionZoomCanvas extends MoveAction {
		private boolean init = false;
		private float lastX0;
		private float lastY0;
		private float lastX1;
		private float lastY1;
		private boolean lastMulti;
		private boolean started;
		private TouchPoints pts = new TouchPoints();
		private Matrix start = new Matrix();

		private MoveActionZoomCanvas() {
		}

		@Override
		public boolean handleActivate(TouchPoints start) {
			// a double touch slides => move canvas
			return start.isMultiTouch() || start.getHit() == null;
		}

		/**
		 * Commits the panning matrix accumulated during the gesture into the display and resets
		 * it. This runs on up or cancel, and also when another action takes the gesture over.
		 */
		@Override
		public boolean handleCancel(TouchPoints move) {
			// now committing the move
			init = false;
			started = false;
			display.commitPanningMatrix(this.start);
			fireViewMatrixUpdate(display.getDisplayMatrix());
			this.start.reset();

			return true;
		}

		@Override
		public boolean handleMove(TouchPoints start, TouchPoints move) {
			// && binds tighter than ||, so a multi-touch move starts zooming at once, while a
			// single finger on empty canvas must first pass the document slop.
			if (move.isMultiTouch() || start.getHit() == null
					&& start.hasExceedTouchSlop(move, config.getSlopMoveDocument())) { // check
																						// future
																						// move
																						// needs
																						// to
																						// start
																						// with
																						// a
																						// previous
																						// threshold
																						// move
				// if thats the case - we found our handler
				started = true;
				blockNextTap();
				killLongPressRunner();
			}

			if (started) {
				// The first started move records the down points as the baseline, and the start
				// matrix is accumulated from identity.
				if (!init) {
					init = true;
					// starting move
					this.start.reset();
					lastX0 = start.viewX(0);
					lastY0 = start.viewY(0);
					lastX1 = start.viewX(1);
					lastY1 = start.viewY(1);
					lastMulti = start.isMultiTouch();
				}

				// When the finger count changes, the last points are reset to the current ones, so
				// the next mapMatrix sees equal midpoints and distances and adds no jump.
				if (lastMulti != move.isMultiTouch()) {
					// bandaid for 1 => 2 pts & vice versa
					// its necessary though for 1st touches
					lastX0 = move.viewX(0);
					lastY0 = move.viewY(0);
					lastX1 = move.viewX(1);
					lastY1 = move.viewY(1);
					lastMulti = move.isMultiTouch();
				}

				// first update the modified start matrix
				mapMatrix(this.start, lastX0, lastY0, lastX1, lastY1,
						lastMulti, move);

				// update last points
				lastX0 = move.viewX(0);
				lastY0 = move.viewY(0);
				lastX1 = move.viewX(1);
				lastY1 = move.viewY(1);
				lastMulti = move.isMultiTouch();

				// notify display that we want to move the doc
				display.setPanningMatrix(this.start);

				controls.onViewMatrixUpdate(display.getCurrentMatrix());
			}

			return true;
		}

		/**
		 * Maps the previous finger pair onto the current one: translate the old midpoint to the
		 * origin, scale by the ratio of finger distances, then translate to the new midpoint. One
		 * finger gets a fake second point offset by (+1, +1), so both distances are about 1.414
		 * and the scale is 1, leaving a pure pan. For example, old (10,10) and new (20,15) give
		 * midpoints (10.5,10.5) and (20.5,15.5), so the pan is (10,5). Two fingers going from
		 * (0,0),(100,0) to (0,0),(200,0) scale by 2 about the midpoint.
		 */
		public void mapMatrix(Matrix a, float ax0, float ay0, float ax1,
				float ay1, boolean amulti, TouchPoints b) {
			// second point of the previous gesture (fake one for single touch)
			float ax1Used = amulti ? ax1 : ax0 + 1;
			float ay1Used = amulti ? ay1 : ay0 + 1;

			float cx0 = b.viewX(0);
			float cy0 = b.viewY(0);
			float cx1 = b.isMultiTouch() ? b.viewX(1) : cx0 + 1;
			float cy1 = b.isMultiTouch() ? b.viewY(1) : cy0 + 1;

			float adx = ax1Used - ax0;
			float acx = ax0 + (adx / 2);

			float ady = ay1Used - ay0;
			float acy = ay0 + (ady / 2);

			float bdx = cx1 - cx0;
			float bcx = cx0 + (bdx / 2);

			float bdy = cy1 - cy0;
			float bcy = cy0 + (bdy / 2);

			float dA = (float) Math.hypot(adx, ady);
			float dB = (float) Math.hypot(bdx, bdy);

			a.postTranslate(-acx, -acy);
			float s = dB / dA;
			a.postScale(s, s);
			a.postTranslate(bcx, bcy);
		}
	}

	private class LongPressRunner implements Runnable {
		float x;
		float y;

		LongPressRunner(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Fires 1000 ms after a down. Inside an activated container, it selects the element under
		 * the down point, in canvas coordinates.
		 */
		@Override
		public void run() {
			if (activated != null && activated.isContainer()) {
				CanvasElement activate = DocumentUtil.findClickedElement(
						document, activated, x, y);
				if (activate != null) {
					setActivated(activate);
					performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
				}
			}
		}
	}

	private boolean hasCenteredDocument;
	private int colorBackground;
	private CanvasDocument document;
	private Bitmap bufferBitmap;
	private Canvas bufferCanvas;
	private CanvasControls controls;
	private CanvasDisplay display;
	private CanvasConfig config;

	private MoveAction[] moveActions;
	private MoveAction currentMoveAction = null;

	private CanvasElement activated;
	private CanvasListener canvasListener;
	private TouchPoints scratchPoints = new TouchPoints();
	private Path scratchPath = new Path();
	private TouchPoints lastDown;
	private TouchPoints lastTap;
	private Matrix viewMatrix = new Matrix();
	private Handler handler = new Handler(Looper.getMainLooper());
	private LongPressRunner longPressRunner;

	private float docBounds[] = new float[4];
	private float docBoundsTransformed[] = new float[4];
	private boolean showControls = true;
	private boolean showOffDocumentElements = true;

	private float documentPaddingTop;
	private float documentPaddingRight;
	private float documentPaddingBottom;
	private float documentPaddingLeft;

	private Paint bitmapPaint = new Paint();
	private RectF lastGroupBounds = null;

	public CanvasView(Context context, AttributeSet attrs) {
		super(context, attrs);

		config = new CanvasConfig(context);
		display = new CanvasDisplay();
		display.init(viewMatrix);

		bitmapPaint.setDither(false);

		colorBackground = ContextCompat.getColor(context, R.color.document_bg_color);

		controls = new CanvasControls(getContext(), config);
		controls.setCanvasControlsListener(this);

		// Order sets priority: activateTouchAction gives the gesture to the first action whose
		// handleActivate accepts it, so controls win over child activation, and zoom comes last.
		moveActions = new MoveAction[] { new MoveActionCanvasControls(controls),
				new MoveActionActivateChild(), new MoveActionZoomCanvas() };

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.CanvasView, 0, 0);
		documentPaddingTop = a.getDimension(
				R.styleable.CanvasView_artboardPaddingTop, -1);
		documentPaddingBottom = a.getDimension(
				R.styleable.CanvasView_artboardPaddingBottom, -1);
		documentPaddingLeft = a.getDimension(
				R.styleable.CanvasView_artboardPaddingLeft, -1);
		documentPaddingRight = a.getDimension(
				R.styleable.CanvasView_artboardPaddingRight, -1);
		a.recycle();
	}

	private MoveAction activateTouchAction(TouchPoints start) {
		MoveAction activated = null;
		for (MoveAction action : moveActions) {
			if (action.handleActivate(start)) {
				activated = action;
				break;
			}
		}

		// cancel a previous move action
		if (activated != currentMoveAction && currentMoveAction != null) {
			currentMoveAction.handleCancel(start);
			currentMoveAction.clearTapBlock();
		}

		return activated;
	}

	/**
	 * Updates the first rect with the passed in rect.
	 * 
	 * @param rect
	 *            The rect to be populated
	 * @param newRect
	 *            The new dimensions to fill it with
	 */
	private void setOrUnion(RectF rect, Rect newRect) {
		// A zero-area target is treated as unset and replaced. A zero-area newRect is ignored.
		if (newRect.width() != 0 && newRect.height() != 0) {
			if (rect.width() == 0 || rect.height() == 0) {
				rect.set(newRect);
			} else {
				rect.union(newRect.left, newRect.top, newRect.right,
						newRect.bottom);
			}
		}
	}

	/**
	 * Updates the first rect with the passed in rect.
	 * 
	 * @param rect
	 *            The rect to be populated
	 * @param newRect
	 *            The new dimensions to fill it with
	 */
	private void setOrUnion(RectF rect, RectF newRect) {
		if (newRect.width() != 0 && newRect.height() != 0) {
			if (rect.width() == 0 || rect.height() == 0) {
				rect.set(newRect);
			} else {
				rect.union(newRect);
			}
		}
	}

	private final RectF calculateControlDirtyRect(RectF rect) {
		// grab the dirty rect from the controls
		rect.set(controls.getDirtyRect());

		// The outline of the open group, inflated by 2 px, plus the previous frame's outline, is
		// added so the old outline gets repainted.
		CanvasElement bounds = activated;
		RectF nbounds = null;

		// find the oldest open container
		if (bounds != null) {
			bounds = DocumentUtil.firstNonGhostParent(bounds);
		}

		if (bounds != null && bounds != document) {
			Bounds groupBounds = bounds.getOoMinimalRectStroked();
			nbounds = new RectF();
			nbounds.set(groupBounds.left(), groupBounds.top(), groupBounds.right(),
					groupBounds.bottom());

			display.getCurrentMatrix().mapRect(nbounds);
			nbounds.inset(-2, -2);

			rect.union(nbounds);
		}

		// lastGroupBounds is already in screen coordinates and inflated
		if (lastGroupBounds != null) {
			rect.union(lastGroupBounds);
		}

		lastGroupBounds = nbounds;

		return rect;
	}

	/**
	 * Recursively unions every element's positive-area dirty rect in document coordinates. doPaint
	 * maps the result to the screen.
	 */
	private final RectF calculateElementDirtyRect(CanvasElement ele, RectF rect) {
		RectF eleRect = ele.getDirtyRect();
		if (eleRect.width() > 0 && eleRect.height() > 0) {
			if (rect.width() == 0 || rect.height() == 0) {
				rect.set(eleRect);
			} else {
				rect.union(eleRect);
			}
		}

		int chlen = ele.getChildCount();
		for (int i = 0; i < chlen; i++) {
			calculateElementDirtyRect(ele.getChild(i), rect);
		}

		return rect;
	}

	/**
	 * The four corners of the bounds are joined into a closed path, which handles rotated bounds,
	 * and mapped to view coordinates.
	 */
	private void drawBounds(Canvas c, Bounds b, Paint paint, Matrix m) {
		float[] pts = Pool.floatArray8();
		b.points(pts);
		scratchPath.rewind();
		scratchPath.moveTo(pts[0], pts[1]);
		scratchPath.lineTo(pts[2], pts[3]);
		scratchPath.lineTo(pts[4], pts[5]);
		scratchPath.lineTo(pts[6], pts[7]);
		scratchPath.close();
		scratchPath.transform(m);
		c.drawPath(scratchPath, paint);
		Pool.recycle(pts);
	}

	private void fireDoubleTap(CanvasElement element) {
		canvasListener.onElementDoubleTap(element);
		repaint();
	}

	private void fireElementActivated(CanvasElement element) {
		// Reselecting the same element is a no-op. canvasListener must be set by init before any
		// activation or double tap.
		if (element != activated) {
			activated = element;
			controls.init(element);
			canvasListener.onElementActivated(activated);
			repaint();
		}
	}

	private void fireSingleTap(CanvasElement element) {
		fireElementActivated(element);
	}

	private void fireViewMatrixUpdate(Matrix m) {
		// viewMatrix now refers to the display's matrix.
		viewMatrix = m;
		viewMatrix.mapPoints(docBoundsTransformed, docBounds);
		controls.onViewMatrixUpdate(m);
		repaint();
	}

	private void initalizeDocumentBounds(int w, int h) {
		// Runs once, when both the document and a positive size are known. It is called from init
		// and from onSizeChanged, whichever comes last. A padding attribute left unset is -1,
		// which widens the area by 1 px on that side.
		if (document != null && w > 0 && h > 0 && !hasCenteredDocument) {
			hasCenteredDocument = true;
			float padLeft = documentPaddingLeft;
			float padTop = documentPaddingTop;
			float padRight = documentPaddingRight;
			float padBottom = documentPaddingBottom;

			float sw = w - (padLeft + padRight);
			float sh = h - (padTop + padBottom);

			RectF doc = Util.fitInside(padLeft, padTop, sw, sh,
					document.width(), document.height());
			// The scale is the fitted width over the document width, for example 1000 / 2000 =
			// 0.5.
			float s = doc.width() / document.width();
			viewMatrix.setScale(s, s);
			viewMatrix.postTranslate(doc.left, doc.top);
			display.init(viewMatrix);
			controls.onViewMatrixUpdate(viewMatrix);
			repaint();
		}
	}

	private void killLongPressRunner() {
		if (longPressRunner != null) {
			handler.removeCallbacks(longPressRunner);
		}
	}

	private void renderArtboard(Canvas canvas) {
		canvas.drawColor(colorBackground);

		display.getCurrentMatrix().mapPoints(docBoundsTransformed, docBounds);

		canvas.drawRect(docBoundsTransformed[0], docBoundsTransformed[1],
				docBoundsTransformed[2], docBoundsTransformed[3],
				config.getDocumentPaint());
		canvas.drawRect(docBoundsTransformed[0], docBoundsTransformed[1],
				docBoundsTransformed[2], docBoundsTransformed[3],
				config.getDocumentBorderPaint());
	}

	private void renderControls(Canvas canvas, CanvasControls controls) {
		controls.draw(canvas);
		controls.setClean();
	}

	private static void renderDocument(Canvas bufferCanvas,
			CanvasDocument document, Matrix localMatrix, RectF localDirty,
			boolean showOffDocument, boolean clearPrevious) {
		// nothing dirty, nothing to render
		if (localDirty.width() == 0 || localDirty.height() == 0) {
			return;
		}

		bufferCanvas.save();

		// keep the dirty rect a sane number
		localDirty.top = Math.max(0, localDirty.top);
		localDirty.left = Math.max(0, localDirty.left);
		localDirty.right = Math.min(bufferCanvas.getWidth(), localDirty.right);
		localDirty.bottom = Math.min(bufferCanvas.getHeight(),
				localDirty.bottom);

		bufferCanvas.clipRect(localDirty);
		bufferCanvas.concat(localMatrix);

		bufferCanvas.save();

		if (clearPrevious) {
			bufferCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
		}

		renderElement(bufferCanvas, document, document, showOffDocument);

		bufferCanvas.restore();
		bufferCanvas.restore();
	}

	private static void renderElement(Canvas c, CanvasDocument doc,
			CanvasElement ele, boolean showOffDocument) {

		Bounds bo = ele.getOoMinimalRectStroked();
		float w = doc.width();
		float h = doc.height();

		c.save();

		// clip the docuemnt bounds
		boolean clipped = ele == doc;

		// only clip children
		if (ele != doc && bo.intersects(0, 0, w, h)) {
			c.clipRect(0, 0, w, h);
			clipped = true;
		}

		boolean doDraw = (clipped || showOffDocument)
				&& !c.quickReject(bo.left(), bo.top(), bo.right(), bo.bottom(),
						Canvas.EdgeType.AA);

		if (doDraw) {
			// draw children of this doc
			int chlen = ele.getChildCount();
			for (int i = 0; i < chlen; i++) {
				renderElement(c, doc, ele.getChild(i), showOffDocument);
			}

			// draw the element on top
			ele.onDraw(c);

			// make sure next pass we know if its been edited again
			ele.setClean();
		}

		c.restore();
	}

	private void renderOpenGroup(Canvas canvas, CanvasElement activated) {
		if (activated == null) {
			return;
		}

		CanvasElement bounds = DocumentUtil.firstNonGhostParent(activated);

		// nothing to draw
		if (bounds == null || bounds == document) {
			return;
		}

		// render outline for the bounds
		drawBounds(canvas, bounds.getOoMinimalRectStroked(),
				config.getGroupOutlinePaint(), display.getCurrentMatrix());
	}

	private void startLongPressRunner(float x, float y) {
		// Only one long press can be pending: a new down, including a second pointer, replaces it.
		killLongPressRunner();
		longPressRunner = new LongPressRunner(x, y);
		handler.postDelayed(longPressRunner, 1000);
	}

	public Bitmap createDocumentBitmap() {
		Bitmap bitmap = Bitmap.createBitmap((int) document.width(),
				(int) document.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		canvas.drawColor(0xffffffff);

		// A huge dirty rect is clamped to the bitmap. clearPrevious is false, so the white fill
		// stays under the elements.
		RectF dirty = new RectF(-Integer.MAX_VALUE, -Integer.MAX_VALUE,
				Integer.MAX_VALUE, Integer.MAX_VALUE);
		Matrix matrix = new Matrix();
		renderDocument(canvas, document, matrix, dirty, false, false);

		return bitmap;
	}

	@Override
	public void doPaint() {

		if (document == null) {
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(colorBackground);
			holder.unlockCanvasAndPost(canvas);
			return;
		}

		RectF dirty = Pool.rectF(0, 0, 0, 0);
		RectF controlDirty = Pool.rectF(0, 0, 0, 0);

		// find the dirty rect for document
		calculateElementDirtyRect(document, dirty);

		// find the controls dirty rect
		calculateControlDirtyRect(controlDirty);

		// transform to screen coords
		display.getCurrentMatrix().mapRect(dirty);

		RectF canvasDirty = Pool.rectF();

		// add document dirty if possible
		setOrUnion(canvasDirty, dirty);

		// add controls dirty if possible
		setOrUnion(canvasDirty, controlDirty);

		// if display is dirty (zoom/position said unclean) we need the doc all
		// to redraw to account for two issues:
		// 1. appropriate render of on/off-document elements
		// 2. optimization for lower render pass count for high pass-through
		// docs (no scrolling)
		if (display.isDirty()) {
			// add the entire document to be redrawn
			setOrUnion(canvasDirty, holder.getSurfaceFrame());

			// fill the document dirty to force re-render
			dirty.set(-Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE,
					Integer.MAX_VALUE);
		}

		// While panning, the surface is redrawn in full but the buffer is not re-rendered.
		// onRender skips renderDocument and moves the cached pixels with the panning matrix.
		if (display.isPanning()) {
			// add the entire document to be redrawn
			setOrUnion(canvasDirty, holder.getSurfaceFrame());
		}

		// turn the canvas dirty into an integer based rect for locking
		Rect canvasDirtyIntRect = Pool.rect();
		// Floor and ceil cover partly touched pixels, for example 10.3..20.7 becomes 10..21.
		canvasDirtyIntRect.left = (int) Math.floor(canvasDirty.left);
		canvasDirtyIntRect.top = (int) Math.floor(canvasDirty.top);
		canvasDirtyIntRect.right = (int) Math.ceil(canvasDirty.right);
		canvasDirtyIntRect.bottom = (int) Math.ceil(canvasDirty.bottom);

		Canvas canvas = holder.lockCanvas(canvasDirtyIntRect);

		onRender(canvas, dirty);

		holder.unlockCanvasAndPost(canvas);

		// Pooled objects go back after unlock and must not be kept.
		Pool.recycle(dirty);
		Pool.recycle(controlDirty);
		Pool.recycle(canvasDirty);
		Pool.recycle(canvasDirtyIntRect);
	}

	public CanvasElement getActivated() {
		return activated;
	}

	public CanvasDocument getDocument() {
		return document;
	}

	public Matrix getViewMatrix() {
		return viewMatrix;
	}

	public void init(CanvasDocument document, CanvasListener listener) {
		canvasListener = listener;
		this.document = document;
		this.document.setDocumentListener(this);

		config.getDocumentPaint().setColor(this.document.getArgbFillColor());

		docBounds[0] = 0;
		docBounds[1] = 0;
		docBounds[2] = document.width();
		docBounds[3] = document.height();

		// create the transformed doc bounds
		viewMatrix.mapPoints(docBoundsTransformed, docBounds);

		initalizeDocumentBounds(getWidth(), getHeight());

		repaint();
	}

	@Override
	public void onBoundsUpdated(CanvasElement ele) {
		// Not while dragging, so the controls' own drag is not reset by the bounds change it
		// causes.
		if (activated == ele && !controls.isDragging()) {
			controls.init(ele);
		}
	}

	protected void onRender(Canvas canvas, RectF dirty) {
		renderArtboard(canvas);

		if (!display.isPanning()) {
			renderDocument(bufferCanvas, document, display.getCurrentMatrix(),
					dirty, showOffDocumentElements, true);
		}

		// The buffer is drawn through the panning matrix, which moves the cached render during a
		// pan.
		canvas.drawBitmap(bufferBitmap, display.getPanningMatrix(), bitmapPaint);

		if (showControls) {
			renderOpenGroup(canvas, activated);
			renderControls(canvas, controls);
		}

		// Cleared only after rendering, so one full re-render is done per dirty mark.
		display.setDirty(false);
	}

	@Override
	public void onRepaintRequested(CanvasElement element) {
		repaint();
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		if (bundle.containsKey("view-matrix")) {
			Matrix viewMatrix = new Matrix();
			viewMatrix.setValues(bundle.getFloatArray("view-matrix"));
			display.init(viewMatrix);
			fireViewMatrixUpdate(display.getDisplayMatrix());
			hasCenteredDocument = bundle.getBoolean("cented-doc");
		}

		if (bundle.containsKey("active-index")) {
			int[] index = bundle.getIntArray("active-index");
			CanvasElement active = Util.getElementByPosition(document, index);
			fireElementActivated(active);
		}

		super.onRestoreInstanceState(bundle.getParcelable("super"));
	}

	public void onResume() {
		// Forces a full re-render on resume.
		display.setDirty(true);
		repaint();
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		float m[] = new float[9];
		viewMatrix.getValues(m);
		Bundle bundle = new Bundle();
		bundle.putParcelable("super", super.onSaveInstanceState());
		bundle.putFloatArray("view-matrix", m);
		bundle.putBoolean("cented-doc", hasCenteredDocument);
		// The active element is saved as its path in the tree. Restoring it needs the document
		// already set.
		if (activated != null) {
			bundle.putIntArray("active-index",
					Util.getPositionInTree(activated));
		}
		return bundle;
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		Bitmap newBufferBitmap = Bitmap
				.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas newBufferCanvas = new Canvas(newBufferBitmap);

		// The old frame is copied at the origin, so it shows until the next render.
		if (bufferBitmap != null) {
			newBufferCanvas.drawBitmap(bufferBitmap, 0, 0, bitmapPaint);
		}

		bufferBitmap = newBufferBitmap;
		bufferCanvas = newBufferCanvas;
		initalizeDocumentBounds(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (document == null) {
			return false;
		}

		int action = event.getActionMasked();

		float x1 = event.getX();
		float y1 = event.getY();

		// -1 marks a missing second pointer.
		float x2 = event.getPointerCount() > 1 ? event.getX(1) : -1;
		float y2 = event.getPointerCount() > 1 ? event.getY(1) : -1;

		scratchPoints.set(document, activated, display.getCurrentMatrix(), x1,
				y1, x2, y2, System.currentTimeMillis(),
				event.getPointerCount());

		// first touch
		if (action == MotionEvent.ACTION_DOWN
				|| action == MotionEvent.ACTION_POINTER_DOWN) {

			// first touch, create ref point
			lastDown = new TouchPoints();
			// Copied, because scratchPoints is reused on every event.
			lastDown.set(scratchPoints);

			// start the long click timer
			startLongPressRunner(scratchPoints.canvasX(),
					scratchPoints.canvasY());

			// determine what touch action can take over based on the first point
			currentMoveAction = activateTouchAction(scratchPoints);
		}

		// touch up
		if (action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// touch up, kill the long press runner
			killLongPressRunner();

			// default to true since nothing is active
			boolean commitChanges = true;

			// finalize a current op
			if (currentMoveAction != null) {
				// Finalizes the action. A blocked tap means the gesture was a drag, so no tap
				// fires. CANCEL never taps.
				currentMoveAction.handleCancel(scratchPoints);
				commitChanges = currentMoveAction.isBlockNextTap() ? false
						: true;
				currentMoveAction.clearTapBlock();
				currentMoveAction = null;
			}

			// only tap if we aren't being told to not commit anything
			if (commitChanges && action == MotionEvent.ACTION_UP) {
				// compare to the last click, if we have one
				if (lastTap != null
						&& lastTap.isSingleTap(scratchPoints,
								config.getTapSlop())) {
					// if at or under the threshold, its a double click!
					fireDoubleTap(scratchPoints.getHit());
				} else if (lastDown != null
						&& lastDown.isSingleTap(scratchPoints,
								config.getTapSlop())) {
					// first touch holds a source tap point, create a new click
					// point
					lastTap = new TouchPoints();
					lastTap.set(lastDown);

					fireSingleTap(scratchPoints.getHit());
				} else {
					lastTap = null;
				}
			}
		}

		// there is an active op
		if (action == MotionEvent.ACTION_MOVE && currentMoveAction != null) {
			if (!currentMoveAction.handleMove(lastDown, scratchPoints)) {
				// there are new moving orders!
				currentMoveAction = activateTouchAction(scratchPoints);
			}
		}

		repaint();

		// Consumes every event once a document is set, so later events of the gesture keep
		// arriving.
		return true;
	}

	@Override
	public void onTransformEnd(CanvasElement element) {
		if (element != null) {
			element.onIdle();
		}
	}

	@Override
	public void onTransfromStart(CanvasElement element) {
	}

	public void repaint() {
		super.requestPaint();
	}

	public void setActivated(CanvasElement element) {
		fireElementActivated(element);
	}

	public void setRotationEnabled(boolean allowRotation) {
		controls.setRotationEnabled(allowRotation);
	}

	public void setShowControls(boolean showControls) {
		this.showControls = showControls;
		repaint();
	}

	public void setShowOffDocumentElements(boolean show) {
		showOffDocumentElements = show;
		// Visibility off the document changes anywhere, so a full re-render is forced.
		display.setDirty(true);
		repaint();
	}
}
