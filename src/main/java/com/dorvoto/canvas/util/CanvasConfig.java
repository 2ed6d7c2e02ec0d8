/*
 * Holds the canvas's touch thresholds and drawing paints, built once from a Context. Each
 * threshold is a density-independent amount multiplied by the screen density to give pixels, and
 * stroke widths are scaled the same way. The getters return the stored Paint instances themselves,
 * so a change made through one caller is seen by all others.
 */
package com.dorvoto.canvas.util;

import android.content.Context;
import android.graphics.Paint;
import android.view.ViewConfiguration;

public final class CanvasConfig {

    private final ViewConfiguration viewConfig;

    private final Paint paintControlsDefault = new Paint();
    private final Paint paintControlsActive = new Paint();
    private final Paint paintOpenGroup = new Paint();
    private final Paint paintGroupChildren = new Paint();
    private final Paint paintDocumentPaper = new Paint();
    private final Paint paintDocumentBorder = new Paint();

    private final float deviceDensity;

    private final float slopMoveElement;
    private final float slopMoveDocument;
    private final float slopActivateElement;
    private final float slopTap;

    public CanvasConfig(final Context context) {

        viewConfig = ViewConfiguration.get(context);

        // density is pixels per dp: on a 2.0 screen, slopMoveElement becomes 8, slopMoveDocument
        // 16, slopActivateElement 36 and slopTap 48 pixels.
        final float deviceDensity = context.getResources().getDisplayMetrics().density;

        this.deviceDensity = deviceDensity;

        slopMoveElement = 4 * deviceDensity;
        slopMoveDocument = 8 * deviceDensity;
        slopActivateElement = 18 * deviceDensity;
        slopTap = 24 * deviceDensity;

        paintControlsDefault.setStyle(Paint.Style.FILL);
        paintControlsDefault.setColor(0xff1fb6ff);
        paintControlsDefault.setAntiAlias(true);
        paintControlsDefault.setStrokeWidth(2 * deviceDensity);

        // Copies style, anti-aliasing and stroke width from the default control paint, so only the
        // colour differs.
        paintControlsActive.set(paintControlsDefault);
        paintControlsActive.setColor(0xff009eeb);

        paintOpenGroup.setStyle(Paint.Style.STROKE);
        paintOpenGroup.setColor(0xff00ff00);
        paintOpenGroup.setAntiAlias(true);
        paintOpenGroup.setStrokeWidth(1 * deviceDensity);

        paintGroupChildren.setStyle(Paint.Style.STROKE);
        paintGroupChildren.setAlpha(127);
        paintGroupChildren.setColor(0xff8b8bff);
        paintGroupChildren.setAntiAlias(true);
        paintGroupChildren.setStrokeWidth(1 * deviceDensity);

        paintDocumentPaper.setStyle(Paint.Style.FILL);
        // The paper fill and border skip anti-aliasing, unlike the control and outline paints.
        paintDocumentPaper.setAntiAlias(false);
        paintDocumentPaper.setColor(0xffffffff);

        paintDocumentBorder.setStyle(Paint.Style.STROKE);
        paintDocumentBorder.setAntiAlias(false);
        paintDocumentBorder.setStrokeWidth(1 * deviceDensity);
        paintDocumentBorder.setColor(0xffe0e6ed);

    }

    public final Paint getChildOutlinePaint() {
        return paintGroupChildren;
    }

    public final Paint getDocumentBorderPaint() {
        return paintDocumentBorder;
    }

    public final Paint getDocumentPaint() {
        return paintDocumentPaper;
    }

    public final Paint getGroupOutlinePaint() {
        return paintOpenGroup;
    }

    public Paint getPaintControlsActive() {
        return paintControlsActive;
    }

    public Paint getPaintControlsDefault() {
        return paintControlsDefault;
    }

    /**
     * The slop getters return values that are already in pixels, not dp.
     */
    public final float getSlopActivateElement() {
        return slopActivateElement;
    }

    public final float getSlopMoveDocument() {
        return slopMoveDocument;
    }

    public final float getSlopMoveElement() {
        return slopMoveElement;
    }

    public final float getTapSlop() {
        return slopTap;
    }

}
