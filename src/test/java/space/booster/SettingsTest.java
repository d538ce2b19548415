/*
 * Robolectric tests for the settings screen, which setUp reaches on a fresh MainActivity by
 * clicking btn_settings before each test. They check that labels and switches flip both the shown
 * switch and the matching Prefs value, that the notification switch cancels and reposts
 * notification 100, and that a language picked in FragmentLanguages is stored and relabels the
 * screens.
 */
package space.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.Predicate;

import space.booster.ui.activities.MainActivity;
import space.booster.ui.fragments.FragmentLanguages;
import space.booster.ui.fragments.FragmentMain;
import space.booster.ui.widgets.SwitchCompatCompat;
import space.booster.utils.Prefs;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() {
        AppHost.wireService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.click(activity.findViewById(R.id.btn_settings));
    }

    @Test
    public void eachLabelTogglesItsSwitchAndItsSetting() {
        int[] labels = {R.id.tv_notification, R.id.tv_smart_boost, R.id.tv_real_time, R.id.tv_optimization, R.id.tv_call_reminder};
        // The three arrays pair by index, and tv_real_time and sc_real_time go with
        // Prefs.isProtection.
        int[] switches = {R.id.sc_notification, R.id.sc_smart_boost, R.id.sc_real_time, R.id.sc_optimization, R.id.sc_call_reminder};
        // Java cannot create an array of Predicate<Context>, so a raw array is filled and each
        // method reference is cast to get that type.
        @SuppressWarnings("unchecked")
        Predicate<Context>[] settings = new Predicate[]{(Predicate<Context>) Prefs::isNotification,
                (Predicate<Context>) Prefs::isSmartBoost, (Predicate<Context>) Prefs::isProtection,
                (Predicate<Context>) Prefs::isOptimization, (Predicate<Context>) Prefs::isCallReminder};
        for (int i = 0; i < labels.length; i++) {
            SwitchCompat switchView = activity.findViewById(switches[i]);
            // False then true means every setting starts on: the first click on the label turns it
            // off and the second turns it back on.
            for (boolean expected : new boolean[]{false, true}) {
                activity.findViewById(labels[i]).performClick();
                assertEquals(expected, switchView.isChecked());
                assertEquals(expected, settings[i].test(app));
            }
        }
    }

    @Test
    public void aToggleFromOutsideChangesAShownSwitchAndItsSetting() {
        SwitchCompatCompat switchView = activity.findViewById(R.id.sc_smart_boost);
        switchView.toggleFromOutside();
        // Exactly five queued main-thread tasks are run, one at a time, instead of idling, and the
        // switch and the setting have to change within them.
        for (int i = 0; i < 5; i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        // Smart boost starts on, so one outside toggle turns it off.
        assertFalse(switchView.isChecked());
        assertFalse(Prefs.isSmartBoost(app));
    }

    @Test
    public void notificationSwitchCancelsAndPostsTheShortcutNotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This time the switch itself is clicked, not its label; the first click turns
        // notifications off and removes id 100, and the second posts it again.
        activity.findViewById(R.id.sc_notification).performClick();
        assertNull(shadowOf(notifications).getNotification(100));
        activity.findViewById(R.id.sc_notification).performClick();
        assertNotNull(shadowOf(notifications).getNotification(100));
    }

    private void pick(String language) {
        AppHost.click(activity.findViewById(R.id.ll_language));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentLanguages);
        ViewGroup list = activity.findViewById(R.id.recycler_view);
        // Only rows the RecyclerView has laid out are children here, and every row whose
        // tv_language text matches has its root clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.tv_language)).getText().toString().equals(language))
                list.getChildAt(i).findViewById(R.id.root).performClick();
        }
        // AppHost.idle(1000) runs after the click and before the callers read Prefs and the
        // labels.
        AppHost.idle(1000);
    }

    @Test
    public void pickedLanguageIsStoredAndTheScreensShowIt() {
        pick("हिन्दी");
        assertEquals("hi", Prefs.getLanguage(app));
        // The first child of ll_language is its label, now in Hindi.
        assertEquals("भाषा", ((TextView) ((ViewGroup) activity.findViewById(R.id.ll_language)).getChildAt(0)).getText());
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentMain);
        // Back on FragmentMain, the clean button's label is in Hindi too, so the language reaches
        // screens beyond settings.
        assertEquals("साफ़ करें", ((TextView) ((ViewGroup) activity.findViewById(R.id.btn_clean)).getChildAt(0)).getText());

        AppHost.click(activity.findViewById(R.id.btn_settings));
        pick("Indonesia");
        // Indonesian is stored as "in", not "id".
        assertEquals("in", Prefs.getLanguage(app));
        assertEquals("Bahasa", ((TextView) ((ViewGroup) activity.findViewById(R.id.ll_language)).getChildAt(0)).getText());
    }
}
