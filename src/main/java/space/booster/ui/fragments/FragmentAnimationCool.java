/*
 * Animates each app in the stored stop list, one at a time, then leaves by sending Back.
 * onActivityCreated reads the list from Prefs and, after 500 ms, starts animateShreder on its
 * first entry. Each rotation shows that app's icon fading out and back in; when the rotation ends,
 * the app is removed from the list, the shorter list is saved, killTask runs, and the chain moves
 * on to the next entry or sends Back once the list is empty. Because the list is saved after each
 * app, a run that is interrupted picks up with the apps still stored.
 */
package space.booster.ui.fragments;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.util.List;

import space.booster.R;
import space.booster.models.RunningApp;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.Prefs;

public class FragmentAnimationCool extends Fragment {

    public static final String TAG = "FragmentAnimationCool";

    /**
     * View fields are reassigned by every onCreateView, since the retained instance outlives its
     * views.
     */
    private ImageView imgShreder;
    private ImageView imgApp;
    private FontTextView tvCount;

    private PackageManager packageManager;
    /**
     * Working list shared by onActivityCreated and the animation callbacks; it shrinks by one with
     * each finished rotation and is saved after each removal.
     */
    private List<RunningApp> apps;
    private int appsCount;
    // Both delayed steps go through this handler, so onDestroyView can drop the pending ones.
    private final Handler mHandler = new Handler();

    public static FragmentAnimationCool newInstance() {
        return new FragmentAnimationCool();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so the fields survive rotation while onCreateView
        // and onActivityCreated run again for the new activity.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_animation_cooling, container, false);

        imgShreder = (ImageView) rootView.findViewById(R.id.img_shreder);
        imgApp = (ImageView) rootView.findViewById(R.id.img_app);
        tvCount = (FontTextView) rootView.findViewById(R.id.tv_count);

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

        packageManager = getActivity().getPackageManager();
        apps = Prefs.getAppsToStop(getActivity());

        // With nothing to animate the screen leaves at once through the activity's Back handling,
        // which pops it off the back stack.
        if (apps == null || apps.isEmpty()) {
            dispachBackKey();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // apps is read when the delay expires, not when it is posted, so the first
                    // remaining entry at that moment is used.
                    animateShreder(apps.get(0));
                }
            }, 500);
        }
    }

    @Override
    public void onDestroyView() {
        // A pending step would run on the old views, or after detach. When a view comes back,
        // onActivityCreated starts the run again with the apps still stored.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void animateShreder(final RunningApp app) {
        // Fresh animations are loaded for each app so their listeners close over this app alone.
        final Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation);
        final Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_scale_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_scale_in);

        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                try {
                    // getApplicationIcon throws NameNotFoundException when the package is not
                    // installed.
                    imgApp.setImageDrawable(packageManager.getApplicationIcon(app.getPackageName()));
                } catch (PackageManager.NameNotFoundException e) {
                    // keep the current icon
                }
                imgApp.setVisibility(View.VISIBLE);
                imgApp.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The entry is removed and saved before killTask, so progress is stored even if
                // the screen goes away mid-run.
                apps.remove(app);
                Prefs.setAppsToStop(getActivity(), apps);
                killTask(app.getPackageName());
                // The next app starts a new chain through animateShreder; the chain ends only when
                // the list is empty.
                if (!apps.isEmpty())
                    animateShreder(apps.get(0));
                else
                    dispachBackKey();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Icon sequence for each app: shown, faded out, faded back in, then hidden, all
                // while the shredder image rotates.
                imgApp.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imgApp.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Each app waits 500 ms before its rotation, so three apps add about 1.5 s of waiting on
        // top of the rotations.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgShreder.startAnimation(rotation);
            }
        }, 500);
    }

    /**
     * Sends a full down and up pair. The down event reaches MainActivity.onKeyDown, which finishes
     * if the main screen is on top, and the up event completes the default Back that pops this
     * fragment.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Removes the first stored running entry with this package and saves the list, then asks the
     * system to kill that package's background processes. The break stops iteration right after
     * the removal, which would otherwise throw ConcurrentModificationException on the next step.
     */
    private void killTask(String packageName) {
        List<RunningApp> apps = Prefs.getFakeRunningApps(getActivity());
        for (RunningApp app : apps) {
            if (app.getPackageName().equals(packageName)) {
                apps.remove(app);
                Prefs.setFakeRunningApps(getActivity(), apps);
                break;
            }
        }
        ActivityManager mActivityManager = (ActivityManager) getActivity().
                getSystemService(Context.ACTIVITY_SERVICE);
        // killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission and affects only
        // processes that are in the background.
        mActivityManager.killBackgroundProcesses(packageName);
    }

    private void killAllTask() {
        final PackageManager pm = getActivity().getPackageManager();
        List<ApplicationInfo> packages;

        packages = pm.getInstalledApplications(0);

        ActivityManager mActivityManager = (ActivityManager) getActivity().
                getSystemService(Context.ACTIVITY_SERVICE);

        String myPackage = getActivity().getApplicationContext().getPackageName();

        for (ApplicationInfo packageInfo : packages) {
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) continue;
            if (packageInfo.packageName.equals(myPackage)) continue;
            Log.d("Installed ", "name " + packageInfo.packageName);

            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }

    }
}
