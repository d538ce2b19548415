package space.booster.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The lock screen's service, which LockScreenReceiver stops before it shows LockscreenActivity.
 * It holds no work of its own.
 */
public class LockscreenViewService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
