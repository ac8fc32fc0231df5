/*
 * Clips the ImageView's picture to a rounded rectangle whose corner radius is 10 dp. onDraw opens
 * an outer layer holding an anti-aliased rounded-rect mask, then an inner layer with a SRC_IN
 * paint into which the ImageView draws its picture.
 */
package com.ixrebex.xvideoplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture with rounded corners: the picture is drawn into a layer
 * and only the part inside a rounded rectangle is kept (SRC_IN).
 */
public class RoundImageViewByXfermode extends ImageView {
    private static final float RADIUS_DP = 10;
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint layerPaint = new Paint();
    private final RectF bounds = new RectF();

    public RoundImageViewByXfermode(Context context) {
        this(context, null);
    }

    public RoundImageViewByXfermode(Context context, AttributeSet attrs) {
        super(context, attrs);
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // The radius is recomputed on each draw from the display density, so 10 dp at density 2.0
        // gives 20 px.
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        bounds.set(0, 0, getWidth(), getHeight());
        int mask = canvas.saveLayer(bounds, null);
        canvas.drawRoundRect(bounds, radius, radius, maskPaint);
        canvas.saveLayer(bounds, layerPaint);
        super.onDraw(canvas);
        // Restoring to the outer layer's count pops both layers in turn, so the inner picture
        // layer is merged onto the mask before the result reaches the canvas.
        canvas.restoreToCount(mask);
    }
}
