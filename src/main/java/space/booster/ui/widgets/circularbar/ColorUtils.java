/*
 * Blends two colours channel by channel into an opaque colour; alpha is always 255, whatever the
 * inputs' alpha.
 */
package space.booster.ui.widgets.circularbar;

import android.graphics.Color;
import android.support.annotation.ColorInt;

public class ColorUtils {

    public static int getRGBGradient(@ColorInt int startColor, @ColorInt int endColor, float proportion) {
        int[] rgb = {
                interpolate(Color.red(startColor), Color.red(endColor), proportion),
                interpolate(Color.green(startColor), Color.green(endColor), proportion),
                interpolate(Color.blue(startColor), Color.blue(endColor), proportion)
        };

        return Color.argb(255, rgb[0], rgb[1], rgb[2]);
    }

    private static int interpolate(float start, float end, float proportion) {
        // proportion weights start, so 1 gives start and 0 gives end; red 255 to 0 at 0.25 gives
        // round(63.75) = 64.
        return Math.round(start * proportion + (1 - proportion) * end);
    }

}
