package space.booster;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application. It holds the one analytics tracker that the screens report to.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Made on the first call and returned on every later one.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
