/*
 * A bound, sticky service that runs the app's background scans. It sums and deletes the files in
 * installed apps' external cache folders, and lists recently used non-system apps from usage
 * stats. Each job runs in its own AsyncTask whose start, progress and end calls go to whichever
 * OnActionListener or OnRunningAppsListener is set at that moment. A cache scan leaves its total
 * and file list in mCacheSize and mCacheFiles, and cleanCache deletes that very list, so a clean
 * only has work after a scan has finished. The running-apps scan writes its list and its time to
 * Prefs.
 */
package space.booster.services;

import android.app.Service;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import space.booster.models.AppsListItem;
import space.booster.models.RunningApp;
import space.booster.ui.activities.MainActivity;
import space.booster.utils.Prefs;
import space.booster.utils.UStats;

/**
 * Scans and cleans the apps' cache folders, scans the apps in use, posts the shortcut
 * notification when started after boot, and keeps the lock screen receiver registered while it
 * runs. Results reach the listeners on the main thread.
 */
public class CleanerService extends Service {

    /**
     * Returned from onBind. Its getService hands a bound client this very instance, so the client
     * can set listeners and call the scans directly; the cast this needs works only for clients in
     * the same process.
     */
    private final IBinder mBinder = new CleanerServiceBinder();
    private final LockScreenReceiver mLockScreenReceiver = new LockScreenReceiver();
    /**
     * True only after onCreate registered the receiver, so onDestroy unregisters only then;
     * unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    private boolean mLockScreenRegistered;
    /**
     * One listener of each kind. Setting one replaces the previous, and while it is null the task
     * callbacks are dropped.
     */
    private OnActionListener mOnActionListener;
    private OnRunningAppsListener mOnRunningAppsListener;
    /**
     * Both are written only in onPostExecute, on the main thread. Before any scan the list is
     * empty, so a clean deletes nothing, leaves mLeft at 0 and reports success.
     */
    private long mCacheSize;
    private List<File> mCacheFiles = new ArrayList<>();

    public interface OnActionListener {
        void onScanStarted(Context context);

        void onScanProgressUpdated(Context context, int current, int max);

        void onScanCompleted(Context context, List<AppsListItem> apps);

        void onCleanStarted(Context context);

        void onCleanCompleted(Context context, boolean succeeded);
    }

    /**
     * Same shape as OnActionListener, but scanRunningApps passes RunningApp lists rather than
     * cache items.
     */
    public interface OnRunningAppsListener {
        void onScanStarted(Context context);

        void onScanProgressUpdated(Context context, int current, int max);

        void onScanCompleted(Context context, List<RunningApp> apps);

        void onCleanStarted(Context context);

        void onCleanCompleted(Context context, boolean succeeded);
    }

    public class CleanerServiceBinder extends Binder {
        public CleanerService getService() {
            return CleanerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Screen-off reaches only receivers registered at run time.
        if (Prefs.isLockScreen(this)) {
            registerReceiver(mLockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            // Set only here, and it is what onDestroy checks.
            mLockScreenRegistered = true;
        }
    }

    /**
     * START_STICKY lets the system recreate the service with a null intent, which is why the
     * intent is checked for null before its extra is read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // MyBootReceiver passes withNotif "1".
        if (intent != null && "1".equals(intent.getStringExtra("withNotif")) && Prefs.isNotification(this))
            MainActivity.setupNotif(this);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Skipped when the lock screen preference was off at onCreate, since no receiver was
        // registered then.
        if (mLockScreenRegistered)
            unregisterReceiver(mLockScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setOnActionListener(OnActionListener listener) {
        mOnActionListener = listener;
    }

    public void setOnRunningAppsListener(OnRunningAppsListener listener) {
        mOnRunningAppsListener = listener;
    }

    /**
     * The total of the last cache scan, less what a clean has since deleted.
     */
    public long getCacheSize() {
        return mCacheSize;
    }

    /**
     * Adds up the files in each installed app's external cache folder. Apps with an empty or no
     * folder are left out of the list.
     */
    public void scanCache() {
        // The total and the files gather in fields of the task and reach the service only in
        // onPostExecute, so the service's values change in one step when the scan ends and a
        // failed scan leaves the old ones.
        new AsyncTask<Void, Integer, List<AppsListItem>>() {
            private long mTotal;
            private final List<File> mFiles = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                if (mOnActionListener != null)
                    mOnActionListener.onScanStarted(CleanerService.this);
            }

            @Override
            protected List<AppsListItem> doInBackground(Void... params) {
                PackageManager pm = getPackageManager();
                // Flags 0 asks for the plain list of every installed package.
                List<ApplicationInfo> packages = pm.getInstalledApplications(0);
                List<AppsListItem> apps = new ArrayList<>();
                for (int i = 0; i < packages.size(); i++) {
                    ApplicationInfo info = packages.get(i);
                    // For a package com.example.app the folder is <external
                    // storage>/Android/data/com.example.app/cache.
                    File cache = new File(Environment.getExternalStorageDirectory(),
                            "Android/data/" + info.packageName + "/cache");
                    // addFiles returns 0 when the folder is missing or unreadable, so such apps
                    // fail the size > 0 test and are left out, while any files still join mFiles.
                    long size = addFiles(cache, mFiles);
                    if (size > 0) {
                        apps.add(new AppsListItem(info.packageName, pm.getApplicationLabel(info).toString(), size));
                        mTotal += size;
                    }
                    // Sent after every package, listed or not, so the first value runs from 1 up
                    // to the package count, e.g. (3, 120) after the third of 120.
                    publishProgress(i + 1, packages.size());
                }
                return apps;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (mOnActionListener != null)
                    mOnActionListener.onScanProgressUpdated(CleanerService.this, values[0], values[1]);
            }

            @Override
            protected void onPostExecute(List<AppsListItem> apps) {
                mCacheSize = mTotal;
                mCacheFiles = mFiles;
                if (mOnActionListener != null)
                    mOnActionListener.onScanCompleted(CleanerService.this, apps);
            }
        }.execute();
    }

    /**
     * Adds the files under dir to files and returns their size.
     */
    private static long addFiles(File dir, List<File> files) {
        long size = 0;
        // listFiles returns null for a path that is not a directory or cannot be read, which ends
        // this branch with 0.
        File[] children = dir.listFiles();
        if (children == null)
            return 0;
        // Only files are collected; the folders stay, so a clean empties the cache tree without
        // removing it. For a.tmp of 100 bytes and sub/b.tmp of 50, both files are added and 150 is
        // returned.
        for (File child : children) {
            if (child.isDirectory()) {
                size += addFiles(child, files);
            } else {
                files.add(child);
                size += child.length();
            }
        }
        return size;
    }

    /**
     * Deletes the files the last scan counted. It succeeds only when every one is deleted.
     */
    public void cleanCache() {
        // Takes the list as it stands at the call, so a scan finishing mid-clean replaces
        // mCacheFiles without changing what this task deletes.
        final List<File> files = mCacheFiles;
        new AsyncTask<Void, Void, Boolean>() {
            // Bytes of the files that could not be deleted.
            private long mLeft;

            @Override
            protected void onPreExecute() {
                if (mOnActionListener != null)
                    mOnActionListener.onCleanStarted(CleanerService.this);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                for (File file : files) {
                    // Length is read before delete because File.length returns 0 once the file is
                    // gone.
                    long size = file.length();
                    if (!file.delete())
                        mLeft += size;
                }
                // With files of 10, 20 and 30 bytes where the 20-byte one will not delete, mLeft
                // ends at 20 and the clean reports false.
                return mLeft == 0;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                // The cache size becomes just the bytes left behind, and the list is emptied, so a
                // second clean without a rescan deletes nothing and reports true.
                mCacheSize = mLeft;
                mCacheFiles = new ArrayList<>();
                if (mOnActionListener != null)
                    mOnActionListener.onCleanCompleted(CleanerService.this, succeeded);
            }
        }.execute();
    }

    /**
     * Lists the installed apps, other than this one and the system's, that were used in the
     * last day, each with the time since its last use. The list and the scan time are stored, as
     * the hourly rescan and the up time advance of the screens read them.
     */
    public void scanRunningApps() {
        new AsyncTask<Void, Integer, List<RunningApp>>() {
            @Override
            protected void onPreExecute() {
                if (mOnRunningAppsListener != null)
                    mOnRunningAppsListener.onScanStarted(CleanerService.this);
            }

            @Override
            protected List<RunningApp> doInBackground(Void... params) {
                PackageManager pm = getPackageManager();
                // Reads usage stats through UStats; the mapping below keeps only the latest use
                // time of each package.
                List<UsageStats> stats = UStats.getUsageStatsList(CleanerService.this);
                // Daily stats may hold several entries for one app: the latest use counts.
                Map<String, Long> lastUsed = new HashMap<>();
                for (UsageStats stat : stats) {
                    Long time = lastUsed.get(stat.getPackageName());
                    // With entries for one package used at 1000 and at 5000, the map ends holding
                    // 5000.
                    if (time == null || time < stat.getLastTimeUsed())
                        lastUsed.put(stat.getPackageName(), stat.getLastTimeUsed());
                }
                long now = System.currentTimeMillis();
                List<RunningApp> apps = new ArrayList<>();
                int current = 0;
                for (Map.Entry<String, Long> entry : lastUsed.entrySet()) {
                    // Progress counts every entry before the skips, so the bar reaches the map's
                    // size even when apps are dropped.
                    publishProgress(++current, lastUsed.size());
                    // This app itself is never listed.
                    if (entry.getKey().equals(getPackageName()))
                        continue;
                    try {
                        ApplicationInfo info = pm.getApplicationInfo(entry.getKey(), 0);
                        // Apps with FLAG_SYSTEM set are skipped.
                        if ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
                            continue;
                        // The up time is the gap from the last use to now, e.g. an app last used
                        // 90 seconds ago gets 90000.
                        apps.add(new RunningApp(info.packageName, pm.getApplicationLabel(info).toString(),
                                now - entry.getValue()));
                    } catch (PackageManager.NameNotFoundException e) {
                        // no longer installed
                    }
                }
                return apps;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (mOnRunningAppsListener != null)
                    mOnRunningAppsListener.onScanProgressUpdated(CleanerService.this, values[0], values[1]);
            }

            @Override
            protected void onPostExecute(List<RunningApp> apps) {
                // Prefs is written before the listener hears of the result, so a listener that
                // reads Prefs already sees this scan.
                Prefs.setFakeRunningApps(CleanerService.this, apps);
                Prefs.setLastCoolTime(CleanerService.this, System.currentTimeMillis());
                if (mOnRunningAppsListener != null)
                    mOnRunningAppsListener.onScanCompleted(CleanerService.this, apps);
            }
        }.execute();
    }
}
