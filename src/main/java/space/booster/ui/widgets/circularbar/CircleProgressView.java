/*
 * Draws a faint full ring and, over it, a round-capped arc whose sweep is value divided by max,
 * capped at a full circle. setValueAnimated runs a ValueAnimator from the value on screen to the
 * target. Each frame stores the new value in mValue and invalidates, so onDraw works out the sweep
 * and the bar colour again on every frame. setMaxValue only redraws with the new maximum; it
 * starts no animation.
 */
package space.booster.ui.widgets.circularbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc over it for value / max. The arc turns from green to orange as it fills.
 */
public class CircleProgressView extends View {

    private static final int START_COLOR = Color.parseColor("#F07A1A");
    private static final int END_COLOR = Color.parseColor("#2E9E4F");

    private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private ValueAnimator mAnimator;
    private float mMaxValue = 100;
    private float mValue;

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width of 8 dp in pixels, so 16 px on a density-2 screen. Rim and bar share it, so
        // the arc lies exactly over the ring.
        float width = 8 * getResources().getDisplayMetrics().density;
        mRimPaint.setStyle(Paint.Style.STROKE);
        mRimPaint.setStrokeWidth(width);
        mRimPaint.setColor(Color.argb(60, 255, 255, 255));
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeWidth(width);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setMaxValue(float maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    /**
     * Moves the arc from the current value to the new one.
     */
    public void setValueAnimated(float value) {
        // A running animation is cancelled first so two animators never write mValue in turn. The
        // new one starts from wherever the old one stopped.
        if (mAnimator != null)
            mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mValue, value);
        mAnimator.setDuration(900);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mValue = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The oval is inset by half the stroke so the stroke's outer edge meets the view edge and
        // is not clipped. With a 16 px stroke in a 200 px view, the oval spans 8 to 192.
        float inset = mRimPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, 0, 360, false, mRimPaint);
        // A max of zero or less gives an empty arc instead of a division by zero, and values above
        // max are capped at 1. For example, value 50 with max 200 gives 0.25, a 90 degree sweep.
        float proportion = mMaxValue > 0 ? Math.min(1f, mValue / mMaxValue) : 0;
        mBarPaint.setColor(ColorUtils.getRGBGradient(START_COLOR, END_COLOR, proportion));
        // A start angle of -90 puts the start of the arc at the top, and drawArc sweeps clockwise
        // from there.
        canvas.drawArc(mBounds, -90, 360 * proportion, false, mBarPaint);
    }
}
