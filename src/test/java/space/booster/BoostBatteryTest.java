/*
 * Robolectric tests of the boost and battery screens. Each test begins with the shared
 * CleanerService wired in and a sticky battery broadcast at level 37 of 100. RAM use is faked
 * through the shadow ActivityManager's MemoryInfo. Screens are opened through intent extras or
 * setFragment, then the main looper's clock is advanced with AppHost.idle before text views or
 * shadow state are read.
 */
package space.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import space.booster.models.RunningApp;
import space.booster.ui.activities.ActivityCoolingAnimation;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.fragments.FragmentMain;
import space.booster.utils.BatteryHack;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class BoostBatteryTest {

    /**
     * A decimal megabyte, so 4000 MB of total memory is 4,000,000,000 bytes.
     */
    private static final long MB = 1000 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.wireService();
        // The broadcast is sticky, so receivers the screens register later still get level 37 at
        // once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 37).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * Used memory is set as total minus available. For example, 3000 MB used leaves 1000 MB
     * available out of 4000.
     */
    private void usedRam(long usedMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = 4000 * MB;
        info.availMem = info.totalMem - usedMb * MB;
        shadowOf(activityManager()).setMemoryInfo(info);
    }

    private ActivityManager activityManager() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void boostStopsTheAppsToStopAndShowsTheFreedMemory() {
        List<RunningApp> apps = Arrays.asList(new RunningApp("com.example.alpha", "Alpha", 1));
        Prefs.setFakeRunningApps(app, apps);
        Prefs.setAppsToStop(app, apps);
        usedRam(3000);
        ActivityCoolingAnimation activity = Robolectric.buildActivity(ActivityCoolingAnimation.class,
                new Intent(app, ActivityCoolingAnimation.class).putExtra("boost", "1")).setup().get();
        // Four seconds of looper time lets the animation reach the point where the app is stopped
        // and the count is written.
        AppHost.idle(4000);

        // getBackgroundPackage holds the last package passed to killBackgroundProcesses, so this
        // shows that Alpha was stopped.
        assertEquals("com.example.alpha", shadowOf(activityManager()).getBackgroundPackage());
        assertTrue(Prefs.getAppsToStop(app).isEmpty());
        // Robolectric's memory reading stays put while the animation runs.
        assertEquals("0 B boost", text(activity, R.id.tv_count));
        // A further 1.5 s, 5.5 s in all, lets the screen finish itself.
        AppHost.idle(1500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void boostScreenRunsAndItsBackButtonLeaves() {
        usedRam(3000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("notif", "boost")).setup().get();
        AppHost.idle(4000);

        assertEquals("0 B boost", text(activity, R.id.tv_optimizing));
        // click also idles 400 ms for the ripple, after which the container must hold FragmentMain
        // again.
        AppHost.click(activity.findViewById(R.id.btn_back));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMain);
    }

    @Test
    public void batteryShowsTheRemainingTimeAsItsShareOfADay() {
        ActivityCoolingAnimation cooling = Robolectric.buildActivity(ActivityCoolingAnimation.class,
                new Intent(app, ActivityCoolingAnimation.class).putExtra("battery", "1")).setup().get();
        AppHost.idle(4000);
        // With level 37, the remaining time is 37% of 24 h: 0.37 × 86,400,000 ms = 31,968,000 ms,
        // which Utils.msecToNormalTime writes as 8 h 52 min.
        assertEquals("Remaining\n8 h 52 min", text(cooling, R.id.tv_count));

        // The battery fragment on the main screen must show the same figure; five seconds lets its
        // animation end.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.setFragment(Consts.FRAG.FRAGMENT_BATTERY, 0);
        AppHost.idle(5000);
        assertEquals("Remaining\n8 h 52 min", text(activity, R.id.tv_optimizing));
    }

    @Test
    public void onePercentHackFallsBackToTheLevelAndTemperaturesFormat() {
        BatteryHack.setContext(app);
        // With the file preferred, attemptOnePercentHack tries to read the capacity file instead
        // of returning the level at once.
        BatteryHack.setPreferFS(true);
        // No kernel capacity file here, so the reported level stands.
        assertEquals(37, BatteryHack.attemptOnePercentHack(37));
        // 287 tenths is 28.7 °C. In Fahrenheit, 28.7 × 9 / 5 + 32 = 83.66, which %.1f rounds to
        // 83.7.
        assertEquals("28.7°C", BatteryHack.formatTemp(app, 287, false));
        assertEquals("83.7°F", BatteryHack.formatTemp(app, 287, true));
    }
}
