/*
 * Reacts to the screen turning off by stopping LockscreenViewService. When no call is ringing or
 * active, it then opens LockscreenActivity in a new task. It keeps one KeyguardManager and one
 * KeyguardLock in fields, which setLockGuard uses to disable or re-enable the system keyguard
 * according to LockscreenUtil's stored state. A toast is shown for every broadcast received.
 */
package space.booster.services;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import space.booster.ui.activities.LockScreenActivityOld;
import space.booster.ui.activities.LockscreenActivity;
import space.booster.utils.LockscreenUtil;

public class LockScreenReceiver extends BroadcastReceiver {

    private KeyguardManager mKeyManager = null;
    private KeyguardManager.KeyguardLock mKeyLock = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean phoneIDLE = false;
        Toast.makeText(context, "LockScreenReceiver", Toast.LENGTH_SHORT).show();

        // Only ACTION_SCREEN_OFF does anything; any other action ends after the toast.
        if (context != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            Intent startLockscreenIntent = new Intent(context, LockscreenViewService.class);
            context.stopService(startLockscreenIntent);

            TelephonyManager tManager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            // CALL_STATE_IDLE means no call is ringing or in progress; any other state leaves the
            // lock screen closed.
            if (tManager.getCallState() == TelephonyManager.CALL_STATE_IDLE)
                phoneIDLE = true;

            if (phoneIDLE) {
                Log.d("LockScreenReceiver", "onReceive " + phoneIDLE);
                startLockscreenActivity(context);
            }
        }
    }

    private void startLockscreenActivity(Context context){
        Intent startLockscreenActIntent = new Intent(context, LockscreenActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's non-activity
        // context; CLEAR_TOP closes any activities above an existing LockscreenActivity in its
        // task instead of stacking a second one.
        startLockscreenActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startLockscreenActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startLockscreenActIntent);
    }

    public void setLockGuard(Context context) {
        initKeyguardService(context);

        // on unlock
        if (!LockscreenUtil.getInstance(context).isStandardKeyguardState()) {
            setStandardKeyguardState(false);
        }
        // on lock
        else {
            setStandardKeyguardState(true);
        }
    }

    /**
     * The KeyguardLock is made once and kept, so re-enabling acts on the lock that disabled the
     * keyguard.
     */
    private void initKeyguardService(Context context) {
        if (mKeyManager != null) {
            mKeyManager = null;
        }
        mKeyManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyManager != null) {
            if (mKeyLock == null) {
                mKeyLock = mKeyManager.newKeyguardLock("keyguard");
            }
        }
    }

    /**
     * true re-enables through the kept lock and false disables it; both rely on
     * initKeyguardService having run first, as setLockGuard does.
     */
    private void setStandardKeyguardState(boolean on) {
        if(on) {
            if (mKeyLock != null) {
                mKeyLock.reenableKeyguard();
            }
        }
        else {
            if (mKeyManager != null) {
                mKeyLock.disableKeyguard();
            }
        }
    }

    private void start_lockscreen(Context context)
    {
        // From API 23 on, drawing over other apps needs the user's grant, so without it the
        // overlay settings page for this package opens instead of the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                context.startActivity(intent);
            } else {
                Intent mIntent = new Intent(context, LockScreenActivityOld.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mIntent);
            }
        }
        else
        {
            Intent mIntent = new Intent(context, LockScreenActivityOld.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(mIntent);
        }

    }

}
