/*
 * Records one touch moment with up to two pointers in view coordinates, and works out canvas
 * coordinates and a hit element only when first asked. set fills it from an event. The inverse of
 * the view matrix maps the points, and DocumentUtil finds the element under the first pointer.
 * Both results are cached until the next set. Comparing a start snapshot with a later one tells
 * whether the touch moved past a slop distance and whether it counts as a single tap.
 */
package com.dorvoto.canvas.view;

import android.graphics.Matrix;

import com.dorvoto.canvas.elements.CanvasElement;
import com.dorvoto.canvas.util.DocumentUtil;
import com.dorvoto.canvas.util.Pool;

import java.util.Arrays;

public class TouchPoints {

    /**
     * Maximum age, in milliseconds, for a touch to still count as a single tap.
     */
    private final static long tapTime = 500l; 
    private boolean isMultiTouch = false;

	private Matrix viewMatrix; 
	private CanvasElement document;
    private long time;

	private boolean initHits;
	private CanvasElement active;
	private CanvasElement hit;

    private boolean initCanvasPoints;
    
    private float[] viewXY = new float[4];
    private float[] mapped = new float[4];

    /**
     * Largest distance seen so far, in view pixels, between this snapshot's first pointer and an
     * end point.
     */
    private float maxMove = 0f;

    /**
     * True only when possibleParent is a strict ancestor, found by walking up possibleChild's
     * parent chain; a null possibleParent gives false.
     */
    private final boolean desendent(CanvasElement possibleParent, CanvasElement possibleChild) {
        if (possibleParent != null) {
            while (true) {
                possibleChild = possibleChild.getParent();
                if (possibleChild == null) return false;
                if (possibleChild == possibleParent) return true;
            }
        }
        return false;
    }

    private boolean idleLessThan(long millis) {
        return timeSince() < millis;
    }

    /**
     * The search uses the first pointer in canvas coordinates and the first non-ghost parent of
     * the active element, if there is one.
     */
    private void initHits() {
        if (!initHits) {
            initHits = true;
            CanvasElement firstNonGhostParent = active == null ? 
            	null : DocumentUtil.firstNonGhostParent(active); 
            	
            hit = DocumentUtil.findClickedElement(document, firstNonGhostParent, canvasX(), canvasY());
        }
    }

    private void initMapped() {
    	if (!initCanvasPoints) {
            initCanvasPoints = true;
    		// Starts from a copy of the view points and maps them through the inverted view
    		// matrix; the matrix from Pool is handed back afterwards.
    		mapped = Arrays.copyOf(viewXY, 4);
    		Matrix invMat = Pool.matrix(viewMatrix);
    		invMat.invert(invMat);
    		invMat.mapPoints(mapped);
    		Pool.recycle(invMat);
    	}
    }

    private long timeSince() {
        // The time given to set must be on the System.currentTimeMillis clock for this age to be
        // meaningful.
        return System.currentTimeMillis() - time;
    }

    public float canvasX() {
        return getX(0, true);
    }

    public float canvasX(int index) {
        return getX(index, true);
    }

    public float canvasY() {
        return getY(0, true);
    }

    public float canvasY(int index) {
        return getY(index, true);
    }

    public CanvasElement getHit() {
        initHits();
        return hit;
    }

    /**
     * index 0 or 1 picks the pointer, whose pair sits at index*2 and index*2+1, so index 1 reads
     * slot 2. With one pointer, index 1 holds -1 in view coordinates.
     */
    public float getX(int index, boolean canvasCoordinates) {
    	if (canvasCoordinates) {
    		initMapped();
            return mapped[index*2];
    	}
        return viewXY[index*2];
    }

    public float getY(int index, boolean canvasCoordinates) {
    	if (canvasCoordinates) {
    		initMapped();
            return mapped[index*2+1];
    	}
        return viewXY[index*2+1];
    }
    
    public boolean hasExceedTouchSlop(TouchPoints endPoint, float touchSlop) {
        // Once exceeded, the result stays true even if the finger comes back. Example: a start at
        // (0,0) and an end at (3,4) give 5, under a slop of 8. A later end at (6,8) gives 10 and
        // returns true from then on.
        if (maxMove > touchSlop) return true;
        return (maxMove = Math.max(maxMove, (float) Math.hypot(
                viewX() - endPoint.viewX(), viewY() - endPoint.viewY()))) >
                    touchSlop;
    }

    public boolean isMultiTouch() {
        return isMultiTouch;
    }

    public boolean isSingleTap(TouchPoints endPoints, float touchSlop) {
        // The age runs from this snapshot's time to now, not to the end point's time.
        return !hasExceedTouchSlop(endPoints, touchSlop) && idleLessThan(tapTime);
    }

    public void set(CanvasElement document, CanvasElement active, Matrix viewMatrix, float x1, float y1, float x2, float y2, long time, int pointerCount) {
        this.time = time;
    	this.viewMatrix = viewMatrix;
    	this.document = document;
    	this.active = active;
        this.isMultiTouch = pointerCount > 1;
    	// Clearing these flags makes the next canvas or hit query recompute from the new points.
    	this.initHits = false;
        this.initCanvasPoints = false;
        this.maxMove = 0.0f;

    	this.viewXY[0] = x1;
    	this.viewXY[1] = y1;
    	this.viewXY[2] = isMultiTouch ? x2 : -1;
    	this.viewXY[3] = isMultiTouch ? y2 : -1;
    	
    	this.mapped[0] = x1;
    	this.mapped[1] = y1;
    	this.mapped[2] = isMultiTouch ? x1 : -1;
    	this.mapped[3] = isMultiTouch ? y1 : -1;
    }

    /**
     * Copies values, including the cached mapping and hit, into this object's own arrays, so the
     * two snapshots do not share point storage; the view matrix reference is shared.
     */
    public void set(TouchPoints other) {
        this.time = other.time;
        this.viewMatrix = other.viewMatrix;
        this.document = other.document;
        this.active = other.active;
        this.isMultiTouch = other.isMultiTouch;
        this.initHits = other.initHits;
        this.hit = other.hit;
        this.initCanvasPoints = other.initCanvasPoints;
        this.maxMove = other.maxMove;

        this.viewXY[0] = other.viewXY[0];
        this.viewXY[1] = other.viewXY[1];
        this.viewXY[2] = other.viewXY[2];
        this.viewXY[3] = other.viewXY[3];

        this.mapped[0] = other.mapped[0];
        this.mapped[1] = other.mapped[1];
        this.mapped[2] = other.mapped[2];
        this.mapped[3] = other.mapped[3];
    }

    public float viewX() {
        return getX(0, false);
    }

    public float viewX(int index) {
        return getX(index, false);
    }

    public float viewY() {
        return getY(0, false);
    }

    public float viewY(int index) {
        return getY(index, false);
    }

}
