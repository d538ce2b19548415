/*
 * A boost screen whose work is tied to an animation. Half a second after the activity is created
 * the shredder image starts rotating. When the rotation starts, used RAM is sampled, the stored
 * apps to stop have their background processes killed and this process asks for finalization and
 * garbage collection. When it ends, used RAM is sampled again and the text shows the drop. The
 * first sample lives in a field between the two callbacks, and the layout is the battery one with
 * its text set to boosting.
 */
package space.booster.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import space.booster.R;
import space.booster.models.RunningApp;
import space.booster.ui.activities.ActivityCoolingAnimation;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.Prefs;

/**
 * Boost as a screen: while the shredder turns, memory is freed and the apps to stop are stopped;
 * then it shows how far used RAM went down.
 */
public class FragmentBoost extends Fragment {

    public static final String TAG = "FragmentBoost";

    private ImageView imgShreder;
    private FontTextView tvOptimization;
    /**
     * Used RAM in bytes, sampled when the rotation starts and compared when it ends.
     */
    private long usedRamBefore;

    public static FragmentBoost newInstance() {
        return new FragmentBoost();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the battery layout; the next lines switch its text to the boosting string.
        View rootView = inflater.inflate(R.layout.fragment_battery, container, false);

        tvOptimization = (FontTextView) rootView.findViewById(R.id.tv_optimizing);
        tvOptimization.setText(R.string.tv_boosting);
        imgShreder = (ImageView) rootView.findViewById(R.id.img_shreder);

        RippleEffectFrameLayout btnBack = (RippleEffectFrameLayout) rootView.findViewById(R.id.btn_back);
        btnBack.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                dispachBackKey();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The length of this animation sets how long the processes get to exit before the second
        // RAM sample.
        final Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.long_rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Sampled before anything is killed, so the difference covers the kills and the
                // collection.
                usedRamBefore = getUsedRam();
                ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                // Kills the background processes of each package in the list Prefs holds.
                for (RunningApp app : Prefs.getAppsToStop(getActivity()))
                    am.killBackgroundProcesses(app.getPackageName());
                // Finalization and gc act on this app's own heap only.
                System.runFinalization();
                System.gc();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                long usedRam = getUsedRam();
                // With 2,000,000,000 bytes used before and 1,800,000,000 after, 200,000,000 goes
                // to humanReadableByteCount with si true and the lowercased action_boost string is
                // appended. When used RAM rose, the fixed message is shown instead.
                if (usedRamBefore >= usedRam) {
                    tvOptimization.setText(ActivityCoolingAnimation.humanReadableByteCount(usedRamBefore - usedRam, true)
                            + " " + getString(R.string.action_boost).toLowerCase());
                } else {
                    tvOptimization.setText("Optimized successfully");
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // The Handler is made on the main thread here, so the delayed start of the animation runs
        // on the UI thread 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgShreder.startAnimation(rotation);
            }
        }, 500);
    }

    private long getUsedRam() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
        // Used RAM is total minus available, e.g. 3 GB total with 1 GB available gives 2 GB.
        return mi.totalMem - mi.availMem;
    }

    /**
     * Sends a down and an up event so the activity sees a complete Back press.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
