/*
 * Builds three ObjectAnimators on a WaveView's ratio properties and plays them together in one
 * AnimatorSet.
 */
package space.booster.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.gelitenight.waveview.library.WaveView;

/**
 * Sets a WaveView's wave going: the wave shifts without end, the water rises once and the
 * amplitude swells and ebbs.
 */
public class WaveHelper {

    private WaveView mWaveView;

    public WaveHelper(WaveView waveView) {
        mWaveView = waveView;
    }

    public void start() {
        // One full shift from 0 to 1 each second, repeated. Linear timing makes the joins between
        // repeats invisible.
        ObjectAnimator shift = ObjectAnimator.ofFloat(mWaveView, "waveShiftRatio", 0f, 1f);
        shift.setRepeatCount(ValueAnimator.INFINITE);
        shift.setDuration(1000);
        shift.setInterpolator(new LinearInterpolator());

        // Not repeated: the water eases up to half height over ten seconds and stays there.
        ObjectAnimator level = ObjectAnimator.ofFloat(mWaveView, "waterLevelRatio", 0f, 0.5f);
        level.setDuration(10000);
        level.setInterpolator(new DecelerateInterpolator());

        ObjectAnimator amplitude = ObjectAnimator.ofFloat(mWaveView, "amplitudeRatio", 0.01f, 0.05f);
        amplitude.setRepeatCount(ValueAnimator.INFINITE);
        // REVERSE makes the amplitude swell for five seconds and ebb for five, with no end.
        amplitude.setRepeatMode(ValueAnimator.REVERSE);
        amplitude.setDuration(5000);

        // The set is not kept in a field, so each call to start builds and plays a fresh set of
        // animators.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(shift, level, amplitude);
        animatorSet.start();
    }
}
