package space.booster.ui.widgets;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;

/**
 * SwitchCompat that holds checked-state changes while the flag is true. The flag starts true and
 * is cleared on attach.
 */
public class SwitchCompatCompat extends SwitchCompat {

    public SwitchCompatCompat(Context context) {
        super(context);
    }

    public SwitchCompatCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean mIsCheckedFromOutside = true;

    @Override
    public boolean isShown() {
        // Reports shown while the flag is set, whatever the real visibility.
        return mIsCheckedFromOutside || super.isShown();
    }

    public void toggleFromOutside() {
        // Sets the flag again only while detached, so this toggle is posted until the next attach
        // clears it. On an attached switch it is applied at once.
        mIsCheckedFromOutside = !ViewCompat.isAttachedToWindow(this);
        setChecked(!isChecked());
    }

    @Override
    public void setChecked(final boolean checked) {
        // While the flag is true, each call reposts itself instead of changing state.
        if (mIsCheckedFromOutside)
            // Defer until the view has been attached
            post(new Runnable() {
                @Override
                public void run() {
                    setChecked(checked);
                }
            });
        else super.setChecked(checked);
    }

    @Override
    public void jumpDrawablesToCurrentState() {
        // Skipped while the flag is set.
        if (!mIsCheckedFromOutside) super.jumpDrawablesToCurrentState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // From here on, setChecked reaches the superclass directly.
        mIsCheckedFromOutside = false;
    }
}
