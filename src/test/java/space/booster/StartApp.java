/*
 * Walks the view tree of the started launcher screen, and of any dialog still showing, and prints
 * one indented line for each visible view that has an id or text or is clickable, adding a
 * checkable's state. Views with none of these print nothing and pass their indent on to their
 * children.
 */
package space.booster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import space.booster.services.CleanerService;

/**
 * The start: `mvn -q test -Dtest=StartApp` opens the manifest's launcher activity in Robolectric,
 * with its application class and the real CleanerService, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolved from the manifest's launcher entry; the activity class is then loaded by name
        // because the intent carries only a component name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        CleanerService service = AppHost.wireService();
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        AppHost.deliverStarts(service);
        // Drains the work posted by the activity and the service before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + app.getClass().getSimpleName() + " / " + launcher.getSimpleName());
        // android.R.id.content holds the activity's own layout, so the window decor above it is
        // left out.
        print(activity.findViewById(android.R.id.content), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views with no id (View.NO_ID is -1) get an empty name, since getResourceEntryName throws
        // for them.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? ((TextView) view).getText().toString() : "";
        if (!id.isEmpty() || !text.isEmpty() || view.isClickable()) {
            System.out.println(indent + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (view instanceof Checkable ? (((Checkable) view).isChecked() ? " [on]" : " [off]") : "")
                    + (text.isEmpty() ? "" : ": " + text));
            indent += "  ";
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
