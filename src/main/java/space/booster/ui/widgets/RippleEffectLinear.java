/*
 * LinearLayout that owns a RippleEffect and forwards touch, click and drawing to it. The recorded
 * touch point is where the circle starts, a click grows it over the children, and its end calls
 * the OnRippleCompleteListener. Ordinary click listeners still fire at once through
 * super.performClick.
 */
package space.booster.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * LinearLayout that plays a ripple on a click and then calls its OnRippleCompleteListener.
 */
public class RippleEffectLinear extends LinearLayout {

    private OnRippleCompleteListener mOnRippleCompleteListener;
    /**
     * Built during field initialization, after LinearLayout's constructor, so RippleEffect's
     * setClickable(true) wins over the XML attribute.
     */
    private final RippleEffect mRipple = new RippleEffect(this, new Runnable() {
        @Override
        public void run() {
            // The ripple plays even with no listener; only the follow-up call is skipped.
            if (mOnRippleCompleteListener != null)
                mOnRippleCompleteListener.onComplete(RippleEffectLinear.this);
        }
    });

    public RippleEffectLinear(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRippleCompleteListener(OnRippleCompleteListener listener) {
        mOnRippleCompleteListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Passes the event on first so an ACTION_DOWN sets the circle's centre before any click
        // happens.
        mRipple.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // While a ripple is still running this call does nothing, but super.performClick still
        // fires the click listener.
        mRipple.start();
        return super.performClick();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children keeps the circle above them.
        super.dispatchDraw(canvas);
        mRipple.draw(canvas);
    }

    public interface OnRippleCompleteListener {
        void onComplete(RippleEffectLinear rippleView);
    }
}
