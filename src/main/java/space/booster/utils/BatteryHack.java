package space.booster.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * The battery level from the kernel's capacity file, which counts single percents where some
 * phones report the level in steps.
 */
public class BatteryHack {

    private static final String CAPACITY_FILE = "/sys/class/power_supply/battery/capacity";

    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Stored in Prefs' file. Needs setContext first.
     */
    public static void setPreferFS(boolean preferFS) {
        Prefs.getPrefs(sContext).edit().putBoolean(Consts.KEY_CURRENT_HACK_PREFER_FS, preferFS).apply();
    }

    /**
     * The capacity file's value when the file is preferred and reads as a number, else percent.
     * Without setContext the file is not preferred.
     */
    public static int attemptOnePercentHack(int percent) {
        if (sContext == null || !Prefs.getPrefs(sContext).getBoolean(Consts.KEY_CURRENT_HACK_PREFER_FS, false))
            return percent;
        try (BufferedReader reader = new BufferedReader(new FileReader(CAPACITY_FILE))) {
            return Integer.parseInt(reader.readLine().trim());
        } catch (IOException | RuntimeException e) {
            return percent;
        }
    }

    /**
     * Battery temperatures come in tenths of a degree Celsius: 287 gives "28.7°C", or "83.7°F".
     */
    public static String formatTemp(Context context, int tenths, boolean fahrenheit) {
        float celsius = tenths / 10f;
        if (fahrenheit)
            return String.format(Locale.US, "%.1f°F", celsius * 9 / 5 + 32);
        return String.format(Locale.US, "%.1f°C", celsius);
    }
}
