/*
 * Robolectric tests of what the app does at boot and at screen off. Boot must start
 * CleanerService, which posts notification 100 unless the notification preference is off. Screen
 * off must open LockscreenActivity only while a created CleanerService is listening, the app's
 * lock screen is on and the phone is idle. The last two tests cover the unlock button and
 * LockScreenReceiver.setLockGuard's effect on the keyguard lock.
 */
package space.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowKeyguardManager;

import space.booster.services.CleanerService;
import space.booster.services.LockScreenReceiver;
import space.booster.ui.activities.LockscreenActivity;
import space.booster.utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class BootLockTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private boolean bootPostsNotification() {
        CleanerService service = AppHost.wireService();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.idle(100);
        // Only peeked, not taken, so deliverStarts can still take this intent off the queue and
        // hand it to the service.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(CleanerService.class.getName(), started.getComponent().getClassName());
        // Robolectric records the start but never calls onStartCommand. deliverStarts does that,
        // so the notification check has to come after it.
        AppHost.deliverStarts(service);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(notifications).getNotification(100) != null;
    }

    @Test
    public void bootStartsTheServiceWhichPostsTheNotificationWhenEnabled() {
        // No preference is set here, so this checks the default behaviour.
        assertTrue(bootPostsNotification());
    }

    @Test
    public void bootPostsNoNotificationWhenDisabled() {
        Prefs.setNotification(app, false);
        assertFalse(bootPostsNotification());
    }

    private String startedOnScreenOff(int callState) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(callState);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppHost.idle(100);
        // getNextStartedActivity takes the intent off the queue, so an activity started by one
        // call is not seen again by the next.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void screenOffOpensTheLockScreenWhileTheRunningServiceListensAndThePhoneIsIdle() {
        // No service has been created yet, so nothing should answer screen off.
        assertNull(startedOnScreenOff(TelephonyManager.CALL_STATE_IDLE));

        // The service is only created, not started, and that is enough for screen off to open the
        // lock screen.
        ServiceController<CleanerService> service = Robolectric.buildService(CleanerService.class).create();
        assertEquals(LockscreenActivity.class.getName(), startedOnScreenOff(TelephonyManager.CALL_STATE_IDLE));
        // A ringing phone or an active call keeps the lock screen from opening.
        assertNull(startedOnScreenOff(TelephonyManager.CALL_STATE_RINGING));
        assertNull(startedOnScreenOff(TelephonyManager.CALL_STATE_OFFHOOK));

        // Once the service is destroyed, screen off must open nothing.
        service.destroy();
        assertNull(startedOnScreenOff(TelephonyManager.CALL_STATE_IDLE));
    }

    @Test
    public void withTheLockScreenOffTheServiceDoesNotListen() {
        // The preference is switched off before the service is created.
        Prefs.setLockScreen(app, false);
        Robolectric.buildService(CleanerService.class).create();
        assertNull(startedOnScreenOff(TelephonyManager.CALL_STATE_IDLE));
    }

    @Test
    public void unlockFinishesTheLockScreen() {
        Activity lockscreen = Robolectric.buildActivity(LockscreenActivity.class).setup().get();
        // No looper time is run, so the finish has to happen within the click itself.
        lockscreen.findViewById(R.id.btn_unlock).performClick();
        assertTrue(lockscreen.isFinishing());
    }

    @Test
    public void lockGuardDisablesTheKeyguardForTheAppsLockScreenAndKeepsItOtherwise() {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The check asks for the lock again through newKeyguardLock, so it only sees the
        // receiver's change if the shadow hands back the same lock.
        new LockScreenReceiver().setLockGuard(app);
        // With the default lock-screen preference, setLockGuard leaves the keyguard disabled.
        assertFalse(((ShadowKeyguardManager.ShadowKeyguardLock) shadowOf(keyguard.newKeyguardLock("keyguard"))).isEnabled());

        // With the app's lock screen off, setLockGuard must leave the keyguard enabled.
        Prefs.setLockScreen(app, false);
        new LockScreenReceiver().setLockGuard(app);
        assertTrue(((ShadowKeyguardManager.ShadowKeyguardLock) shadowOf(keyguard.newKeyguardLock("keyguard"))).isEnabled());
    }
}
