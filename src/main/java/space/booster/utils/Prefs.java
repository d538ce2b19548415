/*
 * Reads and writes the app's settings through two private stores: a SharedPreferences file for
 * flags, language, timestamps and an ad-rotation counter, and a ComplexPreferences store for
 * RunningApp lists wrapped in holder objects. Every method is static and takes a Context, and
 * getPrefs and getObjPreff return null when that context is null. The boolean getters tolerate a
 * null context and answer true, while the setters and the other getters dereference the store
 * directly. SharedPreferences writes go through apply, so each call returns before the file is
 * written.
 */
package space.booster.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import space.booster.models.AppsToStopObj;
import space.booster.models.RunningApp;
import space.booster.models.RunningAppsObj;

public class Prefs {

    /**
     * Backing file for all scalar keys; changing it or any key string below leaves values stored
     * under the old name unread.
     */
    private static final String PREFS_FILENAME = "cant_stop";
    private static final String REBOOT_TIME = "reboot_time";
    private static final String LAST_COOL_TIME = "last_cool_time";
    private static final String CLEAN_TIME = "clean_time";
    private static final String STATIAL_KEY = "statial_key";
    private static final String NOTIFICATION = "notification_1";

    private static final String OPTIMIZATION = "optimization";
    private static final String PROTECTION = "protection";


    private static final String LOCK_SCREEN = "lock_screen";
    private static final String SMART_BOOST = "smart_boost";

    private static final String LANGUAGE = "language";
    private static final String CALL_REMINDER = "call_reminder";
    private static final String APPS_TO_STOP = "apps_to_stop";
    private static final String FAKE_APPS = "fake_apps_2";
    private static final String IS_OPTED_IN = "is_opted_in";
    private static final String IS_VISIBLE = "is_visible";
    private static final String TAG = "Prefs";
    private static final String IS_FIRST_START = "is_first_start";
    private static final String UUID_KEY = "app_uuid";
    private static final String KEY_CURRENT_HACK_PREFER_FS = "current_hack_prefer_fs";

    public static SharedPreferences getPrefs(Context ctx) {
        return ctx != null ? ctx.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE) : null;
    }

    public static ComplexPreferences getObjPreff(Context ctx) {
        // Object values live in a separate store named ComplexPreferences, not in the file above.
        return ctx != null ? ComplexPreferences.getComplexPreferences(ctx, "ComplexPreferences", Context.MODE_PRIVATE) : null;
    }

    public static void setIsVisible(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        // Throws NullPointerException for a null context, since getPrefs then returns null; every
        // setter behaves this way.
        prefs.edit().putBoolean(IS_VISIBLE, b).apply();
    }

    public static boolean isVisible(Context context) {
        // Short-circuits to true on a null context or store; otherwise returns the stored flag,
        // which defaults to true when unset.
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(IS_VISIBLE, true);
    }

    public static void setFirstStart(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(IS_FIRST_START, b).apply();
    }

    public static boolean isFirstStart(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(IS_FIRST_START, true);
    }

    public static void setOptedIn(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(IS_OPTED_IN, b).apply();
    }

    public static boolean isOptedIn(Context context) {
        // Unlike the other flags, the stored default is false, yet a null context still returns
        // true: isOptedIn(null) is true, while a fresh install with a context gives false.
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(IS_OPTED_IN, false);
    }

    public static void setCallReminder(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(CALL_REMINDER, b).apply();
    }

    public static boolean isCallReminder(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(CALL_REMINDER, true);
    }

    public static void setOptimization(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(OPTIMIZATION, b).apply();
    }

    public static boolean isOptimization(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(OPTIMIZATION, true);
    }

    public static void setProtection(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(PROTECTION, b).apply();
    }

    public static boolean isProtection(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(PROTECTION, true);
    }

    public static void setNotification(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(NOTIFICATION, b).apply();
    }

    public static boolean isNotification(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(NOTIFICATION, true);
    }

    public static void setLockScreen(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(LOCK_SCREEN, b).apply();
    }

    public static boolean isLockScreen(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(LOCK_SCREEN, true);
    }

    public static void setSmartBoost(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean(SMART_BOOST, b).apply();
    }

    public static boolean isSmartBoost(Context context) {
        return context == null || getPrefs(context) == null || getPrefs(context).getBoolean(SMART_BOOST, true);
    }


    public static void setLanguage(Context context, String s) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(LANGUAGE, s).apply();
    }

    public static String getLanguage(Context context) {
        // No null guard here, so a null context throws; an unset language reads as "en".
        return getPrefs(context).getString(LANGUAGE, "en");
    }

    public static void setRebootTime(Context context, long timeValue) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putLong(REBOOT_TIME, timeValue).apply();
    }

    public static long getRebootTime(Context context) {
        // 0 means never recorded; the same holds for the cool and clean times below.
        return getPrefs(context).getLong(REBOOT_TIME, 0);
    }

    public static void setStatialKey(Context context, int time) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt(STATIAL_KEY, time).apply();
    }

    // Every fourth call (except on Samsung and Sony) returns the helper ad key
    public static String getStatialKey(Context context) {
        // The stored count starts at 0. Stored values 0, 1 and 2 each return the main key and
        // store 1, 2 and 3; a stored 3 returns the helper key and resets to 0, so calls go main,
        // main, main, helper. When the manufacturer check fails, the count only rises and the main
        // key is always returned.
        int value = getPrefs(context).getInt(STATIAL_KEY, 0);
        String key;
        if (value >= 3 && !Build.MANUFACTURER.equalsIgnoreCase("samsung") && !Build.MANUFACTURER.equalsIgnoreCase("sony")) {
            value = 0;
            key = Consts.API.HELPER_STATIAL_ADD_KEY;
        } else {
            value++;
            key = Consts.API.STATIAL_ADD_KEY;
        }
        // apply updates the in-memory value at once, so an immediate next call sees the new count
        // even before the disk write finishes.
        Prefs.setStatialKey(context, value);
        return key;
    }

    public static void setLastCoolTime(Context context, long timeValue) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putLong(LAST_COOL_TIME, timeValue).apply();
    }

    public static long getLastCoolTime(Context context) {
        return getPrefs(context).getLong(LAST_COOL_TIME, 0);
    }

    public static void setCleanTime(Context context, long timeValue) {
        SharedPreferences prefs = getPrefs(context);

        prefs.edit().putLong(CLEAN_TIME, timeValue).apply();
    }

    public static long getCleanTime(Context context) {
        return getPrefs(context).getLong(CLEAN_TIME, 0);
    }

    public static void cleanAppsToStop(Context context) {
        ComplexPreferences prefs = getObjPreff(context);
        // Stores an empty list instead of removing the key, so getAppsToStop returns that empty
        // list from storage.
        AppsToStopObj rao = new AppsToStopObj();
        rao.setApps(new ArrayList<RunningApp>());
        prefs.putObject(APPS_TO_STOP, rao);
        prefs.apply();
    }

    public static void setAppsToStop(Context context, List<RunningApp> apps) {
        ComplexPreferences prefs = getObjPreff(context);
        AppsToStopObj rao = new AppsToStopObj();
        rao.setApps(apps);
        prefs.putObject(APPS_TO_STOP, rao);
        // putObject is followed by apply, the same pairing every object writer here uses.
        prefs.apply();
    }

    public static List<RunningApp> getAppsToStop(Context context) {
        ComplexPreferences prefs = getObjPreff(context);
        // Must be read back as AppsToStopObj, the class that setAppsToStop and cleanAppsToStop
        // write under this key.
        AppsToStopObj object = prefs.getObject(APPS_TO_STOP, AppsToStopObj.class);

        // A missing entry yields a new empty list, not null.
        return object != null ? object.getApps() : new ArrayList<RunningApp>();
    }

    public static void setFakeRunningApps(Context context, List<RunningApp> apps) {
        ComplexPreferences prefs = getObjPreff(context);
        // Fake apps are wrapped in RunningAppsObj, a different holder from the apps-to-stop list,
        // under their own key.
        RunningAppsObj rao = new RunningAppsObj();
        rao.setApps(apps);
        prefs.putObject(FAKE_APPS, rao);
        prefs.apply();
    }

    public static List<RunningApp> getFakeRunningApps(Context context) {
        ComplexPreferences prefs = getObjPreff(context);
        // Reads as RunningAppsObj to match setFakeRunningApps; when nothing is stored it returns a
        // new empty list.
        RunningAppsObj object = prefs.getObject(FAKE_APPS, RunningAppsObj.class);

        return object != null ? object.getApps() : new ArrayList<RunningApp>();
    }
}
