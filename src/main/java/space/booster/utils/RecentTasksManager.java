package space.booster.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

/**
 * Clears this app's entries from the recent tasks.
 */
public class RecentTasksManager {

    private Activity mActivity;

    public RecentTasksManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Removes every task of this app except the caller's own.
     */
    public void clearRecentTasks() {
        ActivityManager am = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            if (task.getTaskInfo().id != mActivity.getTaskId())
                task.finishAndRemoveTask();
        }
    }
}
