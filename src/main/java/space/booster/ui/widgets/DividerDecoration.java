/*
 * Item decoration that reserves a gap under each row and paints a faint white bar of that height
 * into the gaps between the attached children.
 */
package space.booster.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A thin line below each row but the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {

    private final Paint mPaint = new Paint();
    private final int mHeight;

    public DividerDecoration(Context context) {
        // The height is the screen density cut to a whole number but never below 1: density 0.75
        // gives 1, density 2.625 gives 2.
        mHeight = Math.max(1, (int) context.getResources().getDisplayMetrics().density);
        // White at an alpha of 60 out of 255.
        mPaint.setColor(Color.argb(60, 255, 255, 255));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The gap is reserved under every row, the last included; the last one simply gets no bar.
        outRect.set(0, 0, 0, mHeight);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Runs over the attached children, stopping one short, so the last child on screen gets no
        // bar.
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // The bar spans the list's width inside its padding and fills the reserved gap under
            // the child.
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight(), child.getBottom() + mHeight, mPaint);
        }
    }
}
