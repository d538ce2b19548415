/*
 * Spins an image through one long rotation, then shows a remaining-time figure derived from the
 * latest battery level. While the screen is resumed, a receiver for ACTION_BATTERY_CHANGED hands
 * each broadcast to updateData, which scales, refines and clamps the level into batteryLevel.
 * onActivityCreated sets up BatteryHack, loads the rotation and starts it after a one-second
 * delay. When the rotation ends, the percentage is mapped linearly onto 24 hours and written to
 * the text view. ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at
 * once and batteryLevel is normally set long before the rotation ends.
 */
package space.booster.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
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

import java.util.concurrent.TimeUnit;

import space.booster.R;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.BatteryHack;

public class FragmentBattery extends Fragment {

    public static final String TAG = "FragmentBattery";

    private ImageView imgShreder;
    private FontTextView tvOptimization;
    private Animation rotation;
    /**
     * Ranges over 0 to 100, written by updateData and read when the rotation ends; if no broadcast
     * has arrived it stays 0, which shows 0 h 0 min.
     */
    private int batteryLevel;

    public static FragmentBattery newInstance() {
        return new FragmentBattery();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so batteryLevel survives rotation.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_battery, container, false);

        tvOptimization = (FontTextView) rootView.findViewById(R.id.tv_optimizing);
        imgShreder = (ImageView) rootView.findViewById(R.id.img_shreder);

        final RippleEffectFrameLayout btnBack = (RippleEffectFrameLayout) rootView
                .findViewById(R.id.btn_back);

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

        // Configured in onActivityCreated, which runs before onResume registers the receiver that
        // calls attemptOnePercentHack.
        BatteryHack.setContext(getActivity());
        BatteryHack.setPreferFS(true);

        rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.long_rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    // Worked example: a day is 86,400,000 ms, so a level of 73 gives 63,072,000
                    // ms, which is 17 h and 1051 whole minutes; 1051 − 17·60 leaves 31, shown as
                    // "17 h 31 min".
                    long day = 24 * 60 * 60 * 1000;
                    long remain = batteryLevel * day / 100;

                    long hours = TimeUnit.MILLISECONDS.toHours(remain);
                    long minutes = TimeUnit.MILLISECONDS.toMinutes(remain)
                            - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remain));

                    tvOptimization.setText(
                            getString(R.string.tv_remaining)
                                    + "\n"
                                    + hours + " h "
                                    + minutes + " min");
                } catch (Exception e) {
                    // Any failure in building the text, for example getString after the fragment
                    // has detached, sends Back instead of showing a figure.
                    dispachBackKey();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Waits one second before the rotation starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgShreder.startAnimation(rotation);
            }
        }, 1000);

    }

    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }


    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateData(intent);
        }
    };

    private void updateData(Intent intent) {
        // Missing extras fall back to level 50 out of 100. Example: level 180 with scale 200 gives
        // 180·100/200 = 90.
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

        int realPercent = level * 100 / scale;

        // refine the level with the one-percent hack
        realPercent = BatteryHack.attemptOnePercentHack(realPercent);

        // keep the level within 0..100
        if (realPercent > 100) {
            realPercent = 100;
        }
        if (realPercent < 0) {
            realPercent = 0;
        }

        batteryLevel = realPercent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so the pair stays balanced and
        // batteryLevel only updates while the screen is in the foreground.
        getActivity().registerReceiver(mBatInfoReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mBatInfoReceiver);
    }
}
