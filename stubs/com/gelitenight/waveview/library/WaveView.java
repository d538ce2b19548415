/*
 * Each setter stores its value and invalidates, so onDraw reads all state afresh: with the wave
 * shown and a nonzero width, it clips to the circle or the full rectangle, traces one sine period
 * across the width in one-pixel steps and fills below it, then strokes any border inset by half
 * its width.
 */
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Replacement for the wave view library, which no registry serves: a view that draws a sine wave
 * filled up to the water level, shifted and scaled by the given ratios, inside a circle or
 * square with a border.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE, SQUARE
    }

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mWavePath = new Path();
    private final Path mClipPath = new Path();
    private ShapeType mShapeType = ShapeType.CIRCLE;
    private boolean mShowWave;
    /**
     * Share of the height under water; 1 or more fills the view.
     */
    private float mWaterLevelRatio = 0.5f;
    /**
     * Horizontal shift as a share of one wave length.
     */
    private float mWaveShiftRatio;
    /**
     * Wave height as a share of the view height.
     */
    private float mAmplitudeRatio = 0.05f;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWavePaint.setColor(Color.parseColor("#883CC6D9"));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(0);
    }

    public void setBorder(int width, int color) {
        mBorderPaint.setStrokeWidth(width);
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
        invalidate();
    }

    public void setWaterLevelRatio(float waterLevelRatio) {
        mWaterLevelRatio = waterLevelRatio;
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        mWaveShiftRatio = waveShiftRatio;
        invalidate();
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        mAmplitudeRatio = amplitudeRatio;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        float border = mBorderPaint.getStrokeWidth();
        float radius = Math.min(width, height) / 2f - border / 2f;

        if (mShowWave && width > 0) {
            canvas.save();
            mClipPath.reset();
            if (mShapeType == ShapeType.CIRCLE) {
                mClipPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
            } else {
                mClipPath.addRect(0, 0, width, height, Path.Direction.CW);
            }
            canvas.clipPath(mClipPath);

            float level = height * (1f - mWaterLevelRatio);
            float amplitude = height * mAmplitudeRatio;
            mWavePath.reset();
            mWavePath.moveTo(0, height);
            for (int x = 0; x <= width; x++) {
                double angle = 2 * Math.PI * ((float) x / width + mWaveShiftRatio);
                mWavePath.lineTo(x, level + amplitude * (float) Math.sin(angle));
            }
            mWavePath.lineTo(width, height);
            mWavePath.close();
            canvas.drawPath(mWavePath, mWavePaint);
            canvas.restore();
        }

        if (border > 0) {
            if (mShapeType == ShapeType.CIRCLE) {
                canvas.drawCircle(width / 2f, height / 2f, radius, mBorderPaint);
            } else {
                canvas.drawRect(border / 2f, border / 2f, width - border / 2f, height - border / 2f, mBorderPaint);
            }
        }
    }
}
