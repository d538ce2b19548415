package space.booster.ui.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * The ripple of RippleEffectFrameLayout, RippleEffectRelativeLayout and RippleEffectLinear: a
 * click grows a circle from the touch point over the children, and the done action runs when it
 * ends. Clicks during a ripple are ignored.
 */
class RippleEffect {

    private static final int DURATION = 250;

    private final ViewGroup mView;
    private final Runnable mOnComplete;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator mAnimator;
    private float mX = -1;
    private float mY = -1;
    private float mRadius;

    RippleEffect(ViewGroup view, Runnable onComplete) {
        mView = view;
        mOnComplete = onComplete;
        mPaint.setColor(Color.argb(70, 255, 255, 255));
        view.setClickable(true);
    }

    void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mX = event.getX();
            mY = event.getY();
        }
    }

    /**
     * Without a touch point, as after a key press, the circle grows from the centre.
     */
    void start() {
        if (mAnimator != null && mAnimator.isRunning())
            return;
        if (mX < 0) {
            mX = mView.getWidth() / 2f;
            mY = mView.getHeight() / 2f;
        }
        mAnimator = ValueAnimator.ofFloat(0, (float) Math.hypot(mView.getWidth(), mView.getHeight()));
        mAnimator.setDuration(DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mRadius = (float) animation.getAnimatedValue();
                mView.invalidate();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mRadius = 0;
                mX = -1;
                mView.invalidate();
                mOnComplete.run();
            }
        });
        mAnimator.start();
    }

    void draw(Canvas canvas) {
        if (mRadius > 0)
            canvas.drawCircle(mX, mY, mRadius, mPaint);
    }
}
