/*
 * Robolectric tests for MainActivity's start, its buttons, its notification shortcuts and the key
 * rotation in Prefs.getStatialKey. All tests share the Robolectric application as the context for
 * Prefs and the system services, and setUp runs AppHost.wireService before any activity is built.
 * The start helper drives the whole lifecycle and drains the main looper, and top reads the
 * fragment now shown in the container.
 */
package space.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import space.booster.services.CleanerService;
import space.booster.ui.activities.ActivityCoolingAnimation;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.fragments.FragmentBoost;
import space.booster.ui.fragments.FragmentClean;
import space.booster.ui.fragments.FragmentCooling;
import space.booster.ui.fragments.FragmentMain;
import space.booster.ui.fragments.FragmentSettings;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.wireService();
    }

    private MainActivity start(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the layout is attached
        // and findViewById works.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Work posted to the main thread during start-up, such as fragment transactions, waits in
        // the queue until idled, so without this the assertions could see a half-built screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Fragment top(MainActivity activity) {
        // With several fragments added to the container, findFragmentById returns the most
        // recently added one, which is the screen on top.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startShowsMainScreenStartsServiceAndPostsNotification() {
        // The main screen binds the service only once started, so this is MainActivity's start.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // create() alone is enough here: the service start is already recorded by the shadow
        // application before the activity is started or resumed.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CleanerService.class.getName(), started.getComponent().getClassName());

        MainActivity activity = controller.start().resume().visible().get();
        assertTrue(top(activity) instanceof FragmentMain);
        // No usage stats and no storage permission yet: the main screen asks for both.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // 100 is the id of the shortcut notification, the same id SettingsTest cancels and posts
        // again.
        assertNotNull(shadowOf(notifications()).getNotification(100));

        // The back key is sent to onKeyDown directly, and on the main screen it finishes the
        // activity instead of popping a fragment.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startPostsNoNotificationWhenItIsOff() {
        Prefs.setNotification(app, false);
        start(null);
        assertNull(shadowOf(notifications()).getNotification(100));
    }

    @Test
    public void mainButtonsOpenTheirScreensAndRecordThem() {
        MainActivity activity = start(null);
        int[] screenButtons = {R.id.btn_clean, R.id.btn_cool, R.id.btn_settings};
        Class<?>[] screens = {FragmentClean.class, FragmentCooling.class, FragmentSettings.class};
        // Buttons and fragments pair by index; the pop after each check brings FragmentMain back
        // so the next button is on screen.
        for (int i = 0; i < screenButtons.length; i++) {
            AppHost.click(activity.findViewById(screenButtons[i]));
            assertEquals(screens[i], top(activity).getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
        }

        int[] modeButtons = {R.id.btn_boost, R.id.btn_boost_glob, R.id.btn_battery};
        String[] modes = {"boost", "boost", "battery"};
        for (int i = 0; i < modeButtons.length; i++) {
            AppHost.click(activity.findViewById(modeButtons[i]));
            // getNextStartedActivity removes the intent it returns, so each pass reads the start
            // made by its own click.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(ActivityCoolingAnimation.class.getName(), started.getComponent().getClassName());
            assertTrue(started.hasExtra(modes[i]));
        }

        // The Tracker stub logs each hit as the screen name followed by the hit map, so the names
        // the app sets must contain texts such as "Clean screen"; "Main" comes from start-up.
        String log = ShadowLog.getLogsForTag("Tracker").toString();
        for (String screen : new String[]{"Main", "Clean", "Cool", "Settings", "Boost", "Battery"})
            assertTrue(screen, log.contains(screen + " screen"));
    }

    @Test
    public void notificationShortcutsPutTheirScreenOverTheMainOne() {
        // Values of the "notif" extra, paired by index with the screen each should put on top.
        String[] actions = {"clean", "cool", "boost"};
        Class<?>[] screens = {FragmentClean.class, FragmentCooling.class, FragmentBoost.class};
        for (int i = 0; i < actions.length; i++) {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("notif", actions[i])).setup();
            // A rotation restores the two screens and adds no third.
            MainActivity activity = controller.recreate().get();
            shadowOf(Looper.getMainLooper()).idle();
            // FragmentMain is itself a back stack entry, which is why one pop leaves it on top
            // rather than an empty container.
            assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertEquals(screens[i], top(activity).getClass());
            activity.getSupportFragmentManager().popBackStackImmediate();
            assertTrue(top(activity) instanceof FragmentMain);
        }
    }

    @Test
    public void statialKeyGivesTheHelperKeyEveryFourthCallButNeverOnSamsung() {
        // The opt-in flag is stored beside the counter and leaves it alone.
        Prefs.setOptedIn(app, true);
        for (int i = 1; i <= 8; i++) {
            // Calls 1 to 3 give STATIAL_ADD_KEY, call 4 the helper key, 5 to 7 the plain key again
            // and call 8 the helper key, so each call advances a stored count.
            String expected = i % 4 == 0 ? Consts.API.HELPER_STATIAL_ADD_KEY : Consts.API.STATIAL_ADD_KEY;
            assertEquals(expected, Prefs.getStatialKey(app));
        }
        // With the manufacturer set to samsung, all eight calls in a row give the plain key.
        ShadowBuild.setManufacturer("samsung");
        for (int i = 1; i <= 8; i++)
            assertEquals(Consts.API.STATIAL_ADD_KEY, Prefs.getStatialKey(app));
        assertTrue(Prefs.isOptedIn(app));
    }
}
