package space.booster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import space.booster.services.CleanerService;

/**
 * Does for the tests and the start what Android does and Robolectric leaves to the caller: one
 * real CleanerService, created once, handed to every bindService and given every startService.
 */
public class AppHost {

    public static CleanerService wireService() {
        Application app = RuntimeEnvironment.getApplication();
        CleanerService service = Robolectric.buildService(CleanerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CleanerService.class), service.onBind(null));
        // As on Android, unbinding does not report a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    /**
     * Gives the service the intents that started it so far. Robolectric records bindService
     * intents there too; they carry no extras, so the service ignores them as it would a plain
     * start.
     */
    public static void deliverStarts(CleanerService service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (CleanerService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 0);
        }
    }

    /**
     * A tap on a ripple view, through to the end of its ripple.
     */
    public static void click(View view) {
        view.performClick();
        idle(400);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Gives background work time to end, then runs the main looper; for checking what did not
     * happen.
     */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(500);
        }
    }

    /**
     * Runs the main looper, letting the service's background work finish, until done holds.
     */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
