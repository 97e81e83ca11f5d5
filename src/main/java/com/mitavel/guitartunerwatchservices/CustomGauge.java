/*
 * Draws a tuning gauge: a dark grey 270-degree scale arc, with a shorter, thicker pointer arc over
 * it at the current value. The pointer is shaded by a horizontal gradient between the two pointer
 * colours. Each setter stores its field and calls invalidate, and the next onDraw reads every
 * field afresh, working out the stroke and oval from the current size and padding.
 */
package com.mitavel.guitartunerwatchservices;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * A gauge for values from 0 to 225 (112 at its centre): a grey scale arc, and a pointer pointSize
 * degrees wide at the value, shaded from the point start colour to the point end colour.
 */
public class CustomGauge extends View {
    private static final int MAX_VALUE = 225;
    private static final float START_ANGLE = 135, SWEEP_ANGLE = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float pointSize = 1;
    private int value = 112;
    private int pointStartColor = Color.GRAY, pointEndColor = Color.GRAY;

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twentieth of the shorter side, 14 px on a 280 px view, and the oval is
        // inset by it beyond the padding so that the pointer, twice as thick, stays inside the
        // view.
        float stroke = Math.min(getWidth(), getHeight()) / 20f;
        oval.set(getPaddingLeft() + stroke, getPaddingTop() + stroke,
                getWidth() - getPaddingRight() - stroke, getHeight() - getPaddingBottom() - stroke);
        paint.setStrokeWidth(stroke);
        // Clears the gradient set by the previous frame's pointer, which would otherwise paint
        // over the grey colour.
        paint.setShader(null);
        paint.setColor(Color.DKGRAY);
        canvas.drawArc(oval, START_ANGLE, SWEEP_ANGLE, false, paint);

        paint.setShader(new LinearGradient(oval.left, 0, oval.right, 0,
                pointStartColor, pointEndColor, Shader.TileMode.CLAMP));
        paint.setStrokeWidth(stroke * 2);
        // Float arithmetic maps 0 to 135 degrees, 225 to 405 (the same as 45), and the centre
        // value 112 to 269.4, just short of the top at 270.
        float angle = START_ANGLE + SWEEP_ANGLE * value / MAX_VALUE;
        canvas.drawArc(oval, angle - pointSize / 2, pointSize, false, paint);
    }

    public void setPointSize(float pointSize) {
        this.pointSize = pointSize;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    public void setPointStartColor(int color) {
        pointStartColor = color;
        invalidate();
    }

    public void setPointEndColor(int color) {
        pointEndColor = color;
        invalidate();
    }
}
