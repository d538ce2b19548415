/*
 * Robolectric tests of cooling: the list of recently used apps, stopping them through
 * ActivityCoolingAnimation or the animation fragment, the hourly rescan and the temperature
 * states. Setup installs two user apps and one system app and records daily usage for them and for
 * the app itself. It then sends a battery temperature of 28.7 °C. The apps to stop and the stored
 * running apps are read and written through Prefs, and each stop shows as the shadow
 * ActivityManager's background package.
 */
package space.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import space.booster.models.RunningApp;
import space.booster.ui.activities.ActivityCoolingAnimation;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.fragments.FragmentMain;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class CoolTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One timestamp for the whole test, so usage times and last-cool checks are all measured from
     * the same instant.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        AppHost.wireService();
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        // Flagged as a system app; the cooling list must leave it out.
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        used("com.example.alpha", now - 2 * Consts.ONE_HOUR);
        used("com.example.beta", now - Consts.HALF_HOUR);
        used("com.example.system", now - Consts.HALF_HOUR);
        used(app.getPackageName(), now - Consts.HALF_HOUR);
        battery(287);
    }

    private void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void used(String packageName, long lastTimeUsed) {
        // Each record spans from three hours ago to one second ago, inside the last 24 hours.
        // lastTimeUsed sets how long ago the app was used.
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(now - 3 * Consts.ONE_HOUR)
                        .setLastTimeStamp(now - 1000).setLastTimeUsed(lastTimeUsed).build());
    }

    private void battery(int tenths) {
        // Only the temperature extra is sent. The idle lets receivers that are already registered
        // take the sticky broadcast.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths));
        AppHost.idle(100);
    }

    /**
     * Collects the text of every visible TextView in the tree, depth first, each followed by "|".
     * A hidden view drops its whole subtree, so a row reads like "Alpha|2 h 0 min|".
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static View rowOf(MainActivity activity, String name) {
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matching the first text plus "|" means Alpha cannot match a longer label that only
            // starts with Alpha.
            if (texts(list.getChildAt(i)).startsWith(name + "|"))
                return list.getChildAt(i);
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Runs the cooling animation the screen started and hands its result back.
     */
    private void runCooling(MainActivity activity) {
        // The screen started the animation activity for a result, and the test builds that
        // activity from the very intent it was given.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCoolingAnimation.class.getName(), started.getComponent().getClassName());
        Activity cooling = Robolectric.buildActivity(ActivityCoolingAnimation.class, started).setup().get();
        // Ten seconds of looper time lets the animation run out and finish with RESULT_OK.
        AppHost.idle(10000);
        assertTrue(cooling.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cooling).getResultCode());
        // Robolectric does not pass the result back on its own, so it is handed to the main
        // activity here.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent());
        AppHost.idle(500);
    }

    private static Fragment top(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Only the package from the most recent killBackgroundProcesses call is kept.
     */
    private String killed() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
    }

    @Test
    public void coolingScreenListsUsedAppsAndStopsThemOneByOneOrAll() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("notif", "cool")).setup().get();
        // The scan runs in the background, and the list is ready once Beta appears.
        AppHost.waitFor(() -> texts(activity.findViewById(R.id.recycler_view)).contains("Beta"));
        String screen = texts(activity.findViewById(R.id.container));
        // Each app's time is the time since its last use: Alpha, used 2 h ago, shows 2 h 0 min,
        // and Beta, used 30 min ago, shows 0 h 30 min.
        assertTrue(screen, screen.contains("Alpha|2 h 0 min|") && screen.contains("Beta|0 h 30 min|"));
        // 287 tenths reads as 28.7°C, which falls in the Warm state.
        assertTrue(screen, screen.contains("28.7°C|Warm|") && !screen.contains("System"));
        // Opening the screen with a scan stores a fresh last cool time.
        assertTrue(now - Prefs.getLastCoolTime(app) < Consts.QUARTER_HOUR);

        // The row's stop button puts just that app into the apps to stop.
        AppHost.click(rowOf(activity, "Alpha").findViewById(R.id.btn_stop));
        assertEquals("com.example.alpha", Prefs.getAppsToStop(app).get(0).getPackageName());
        runCooling(activity);
        assertEquals("com.example.alpha", killed());
        assertTrue(Prefs.getAppsToStop(app).isEmpty());
        screen = texts(activity.findViewById(R.id.recycler_view));
        // After the stop, Alpha is gone from the list and Beta stays.
        assertTrue(screen, screen.contains("Beta") && !screen.contains("Alpha"));

        // The cool button stops everything left, here only Beta. The stored running apps then end
        // up empty and the main fragment is back.
        AppHost.click(activity.findViewById(R.id.btn_cool));
        runCooling(activity);
        assertEquals("com.example.beta", killed());
        assertTrue(Prefs.getFakeRunningApps(app).isEmpty());
        assertTrue(top(activity) instanceof FragmentMain);
    }

    /**
     * Opens the animation screen over the main one, with Alpha and Beta to stop.
     */
    private MainActivity openAnimation() {
        // The third argument is the up time in ms, as the test further down shows when it advances
        // it.
        List<RunningApp> apps = Arrays.asList(new RunningApp("com.example.alpha", "Alpha", 1),
                new RunningApp("com.example.beta", "Beta", 1));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main screen's own scan is over before the apps to stop are set.
        AppHost.waitFor(() -> Prefs.getLastCoolTime(app) > 0);
        Prefs.setFakeRunningApps(app, apps);
        Prefs.setAppsToStop(app, apps);
        // The animation fragment is opened directly on the main screen; 100 ms lets the
        // transaction run.
        activity.setFragment(Consts.FRAG.FRAGMENT_ANIMATION_COOLING, 0);
        AppHost.idle(100);
        return activity;
    }

    @Test
    public void animationFragmentStopsTheAppsToStopAndLeaves() {
        MainActivity activity = openAnimation();
        AppHost.idle(5000);
        assertTrue(Prefs.getAppsToStop(app).isEmpty());
        assertTrue(Prefs.getFakeRunningApps(app).isEmpty());
        // Beta shows because it is the last stop made, and getBackgroundPackage keeps only one
        // package.
        assertEquals("com.example.beta", killed());
        assertTrue(top(activity) instanceof FragmentMain);
    }

    @Test
    public void animationLeftEarlyStopsNothingMore() {
        MainActivity activity = openAnimation();
        // Back leaves the animation before its work is done, so both apps must stay in the apps to
        // stop.
        activity.onBackPressed();
        AppHost.idle(5000);
        assertEquals(2, Prefs.getAppsToStop(app).size());
        assertTrue(top(activity) instanceof FragmentMain);
    }

    @Test
    public void withinTheHourTheStoredAppsComeBackWithAdvancedUpTimes() {
        Prefs.setFakeRunningApps(app, new ArrayList<>(Arrays.asList(new RunningApp("com.example.alpha", "Alpha", 1000))));
        // Ten minutes ago is well inside the hour, so MainActivity must reuse the stored apps
        // instead of rescanning.
        long lastCool = now - 10 * 60 * 1000;
        Prefs.setLastCoolTime(app, lastCool);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle();

        // The last cool time is unchanged, which shows that no rescan ran.
        assertEquals(lastCool, Prefs.getLastCoolTime(app));
        List<RunningApp> apps = Prefs.getAppsToStop(app);
        assertEquals(1, apps.size());
        // The stored 1,000 ms grows by the 10 minutes since the last cool to 601,000 ms, with 5 s
        // of slack for the time the test itself takes.
        assertEquals(10 * 60 * 1000 + 1000, apps.get(0).getUpTime(), 5000);
    }

    @Test
    public void afterAnHourTheMainScreenRescans() {
        Prefs.setFakeRunningApps(app, new ArrayList<>(Arrays.asList(new RunningApp("com.example.gone", "Gone", 1000))));
        // One hour and one minute ago is past the hour, so the main screen rescans. Gone is then
        // replaced by the two used user apps, Alpha and Beta.
        Prefs.setLastCoolTime(app, now - Consts.ONE_HOUR - 60 * 1000);
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.waitFor(() -> Prefs.getAppsToStop(app).size() == 2);
        assertTrue(now - Prefs.getLastCoolTime(app) < Consts.QUARTER_HOUR);
    }

    @Test
    public void temperatureStatesAreColdUpTo24WarmTo29AndHotAbove() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setFragment(Consts.FRAG.FRAGMENT_COOLING, 0);
        AppHost.idle(300);
        // Boundaries in tenths: 249 (24.9 °C) is Cold, 250 and 299 are Warm, and 300 is Hot. Warm
        // therefore covers 25.0 to 29.9 °C.
        int[] tenths = {249, 250, 299, 300};
        String[] states = {"Cold", "Warm", "Warm", "Hot"};
        for (int i = 0; i < tenths.length; i++) {
            // battery idles 100 ms after each broadcast, so the screen's receiver has updated
            // tv_state before the check.
            battery(tenths[i]);
            assertEquals(states[i], ((TextView) activity.findViewById(R.id.tv_state)).getText().toString());
        }
    }
}
