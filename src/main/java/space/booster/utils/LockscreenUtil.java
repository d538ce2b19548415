package space.booster.utils;

import android.content.Context;

/**
 * Tells whether the system keyguard or the app's own lock screen is in use.
 */
public class LockscreenUtil {

    private Context mContext;

    private LockscreenUtil(Context context) {
        mContext = context.getApplicationContext();
    }

    public static LockscreenUtil getInstance(Context context) {
        return new LockscreenUtil(context);
    }

    /**
     * True when the app's own lock screen is off, so the system keyguard stays.
     */
    public boolean isStandardKeyguardState() {
        return !Prefs.isLockScreen(mContext);
    }
}
