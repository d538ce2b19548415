/*
 * Runs the home screen: taps on its buttons lead to other screens, and a list of apps to stop is
 * kept current in Prefs. onActivityCreated wires each button to switch MainActivity's fragment or
 * start ActivityCoolingAnimation, sending an analytics screen view each time. It then clears the
 * stored list, binds CleanerService and checks usage-access and storage permissions. scanApps,
 * called from several lifecycle points, either asks the service to scan, with results arriving in
 * onScanCompleted, or reuses a cached list when the last cooling was within the hour.
 * mCleanerService stays null until the binding connects.
 */
package space.booster.ui.fragments;

import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import space.booster.AnalyticsApplication;
import space.booster.R;
import space.booster.models.RunningApp;
import space.booster.services.CleanerService;
import space.booster.ui.activities.ActivityCoolingAnimation;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.ui.widgets.RippleEffectRelativeLayout;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;
import space.booster.utils.UStats;

public class FragmentMain extends Fragment implements CleanerService.OnRunningAppsListener {

    public static final String TAG = "FragmentMain";

    /**
     * Null until onServiceConnected and again after disconnection; scanApps skips the service scan
     * while it is null, which is why the connection calls scanApps itself once bound.
     */
    private CleanerService mCleanerService;
    private RippleEffectRelativeLayout mBtnClean;
    private RippleEffectRelativeLayout mBtnBattery;
    private RippleEffectRelativeLayout mBtnCooling;
    private RippleEffectRelativeLayout mBtnBoost;
    private RippleEffectFrameLayout mBtnSettings;
    private RippleEffectFrameLayout mBtnBoostGlobal;

    /**
     * App-wide tracker taken from AnalyticsApplication in onActivityCreated; every button handler
     * reuses it.
     */
    private Tracker mTracker;

    public static FragmentMain newInstance() {
        return new FragmentMain();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks the views up here; their listeners are attached later in onActivityCreated.
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        mBtnClean = (RippleEffectRelativeLayout) view.findViewById(R.id.btn_clean);
        mBtnBattery = (RippleEffectRelativeLayout) view.findViewById(R.id.btn_battery);
        mBtnCooling = (RippleEffectRelativeLayout) view.findViewById(R.id.btn_cool);
        mBtnBoost = (RippleEffectRelativeLayout) view.findViewById(R.id.btn_boost);
        mBtnSettings = (RippleEffectFrameLayout) view.findViewById(R.id.btn_settings);
        mBtnBoostGlobal = (RippleEffectFrameLayout) view.findViewById(R.id.btn_boost_glob);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        // The screen name stays set on the tracker, so each later hit carries the last name set;
        // every handler below sets its own name before sending.
        mTracker.setScreenName("Main screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        mBtnClean.setOnRippleCompleteListener(new RippleEffectRelativeLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectRelativeLayout rippleView) {
                ((MainActivity) getActivity()).setFragment(Consts.FRAG.FRAGMENT_CLEAN, 0);

                mTracker.setScreenName("Clean screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });

        mBtnBattery.setOnRippleCompleteListener(new RippleEffectRelativeLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectRelativeLayout rippleView) {
                Intent i = new Intent(getActivity(), ActivityCoolingAnimation.class);
                // Starts the animation activity with request code 1 and a "battery" extra; both
                // boost buttons start the same activity with the same code and a "boost" extra
                // instead.
                i.putExtra("battery", "1");
                startActivityForResult(i, 1);

                mTracker.setScreenName("Battery screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });

        mBtnCooling.setOnRippleCompleteListener(new RippleEffectRelativeLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectRelativeLayout rippleView) {
                ((MainActivity) getActivity()).setFragment(Consts.FRAG.FRAGMENT_COOLING, 0);

                mTracker.setScreenName("Cool screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });

        mBtnBoost.setOnRippleCompleteListener(new RippleEffectRelativeLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectRelativeLayout rippleView) {
                Intent i = new Intent(getActivity(), ActivityCoolingAnimation.class);
                i.putExtra("boost", "1");
                startActivityForResult(i, 1);

                mTracker.setScreenName("Boost screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });

        mBtnSettings.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                ((MainActivity) getActivity()).setFragment(Consts.FRAG.FRAGMENT_SETTINGS, 0);

                mTracker.setScreenName("Settings screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            }
        });

        // Behaves exactly like mBtnBoost: same intent extra, request code and analytics screen
        // name.
        mBtnBoostGlobal.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                Intent i = new Intent(getActivity(), ActivityCoolingAnimation.class);
                i.putExtra("boost", "1");
                startActivityForResult(i, 1);

                mTracker.setScreenName("Boost screen");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            }
        });

        // Empties the stored apps-to-stop list first, so a fresh scan or the cached copy
        // repopulates it.
        Prefs.cleanAppsToStop(getActivity());
        // Binding goes through the application context with BIND_AUTO_CREATE, which creates the
        // service if needed; onDestroy must unbind through the same context and connection.
        getActivity().getApplication().bindService(new Intent(getActivity(), CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);


        // Only on API 21 and 22 an empty usage-stats list, meaning no usage data is available,
        // shows the usage-access dialog right away. isDialogCalled keeps the later check in
        // scanApps from showing it twice.
        if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 23) {
            List<UsageStats> mStats = UStats.getUsageStatsList(getActivity());
            if (mStats.isEmpty()) {
                callDialog();
            }
        }

        // Below API 23 permissions are granted at install time, so the final else scans directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // PERMISSIONS_STORAGE needs at least two entries, and both must be granted before
            // scanning. Otherwise the request returns through onRequestPermissionsResult.
            if (getActivity().checkSelfPermission(FragmentClean.PERMISSIONS_STORAGE[0]) == PackageManager.PERMISSION_GRANTED
                    && getActivity().checkSelfPermission(FragmentClean.PERMISSIONS_STORAGE[1]) == PackageManager.PERMISSION_GRANTED) {
                scanApps();

            } else requestPermissions(FragmentClean.PERMISSIONS_STORAGE, FragmentClean.REQUEST_STORAGE);
        } else
            scanApps();

    }

    /**
     * On API 21 and above, an empty usage-stats list shows the dialog and skips scanning entirely.
     * Otherwise, and always below API 21, the hour rule applies: past the hour the service scans,
     * within it the cached list is re-timed and saved.
     */
    private void scanApps() {
        if (Build.VERSION.SDK_INT >= 21) {
            List<UsageStats> mStats = UStats.getUsageStatsList(getActivity());
            if (mStats.isEmpty()) {
                callDialog();

            } else {
                // More than an hour since the last cooling triggers a real scan; within the hour
                // the cached list is reused.
                if (System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) > Consts.ONE_HOUR) {
                    // If the service is not bound yet nothing is stored on this call;
                    // onServiceConnected calls scanApps again once it is.
                    if (mCleanerService != null)
                        mCleanerService.scanRunningApps();
                } else {
                    // Within the hour no service is needed: the cached list is read back, each
                    // uptime is advanced by the time since the last cooling, and the list is
                    // stored as the apps to stop.
                    List<RunningApp> apps = Prefs.getFakeRunningApps(getActivity());

                    for (RunningApp app: apps) {
                        // Example: with the last cooling 20 minutes ago and a cached uptime of 5
                        // minutes, the new uptime is 20 + 5 = 25 minutes, in milliseconds.
                        app.setUpTime(System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) + app.getUpTime());
                    }

                    Prefs.setAppsToStop(getActivity(), apps);
                }
            }
        } else {
            // Below API 21 no usage-access check is made; the same hour rule runs directly.
            if (System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) > Consts.ONE_HOUR) {
                if (mCleanerService != null)
                    mCleanerService.scanRunningApps();
            } else {
                List<RunningApp> apps = Prefs.getFakeRunningApps(getActivity());

                for (RunningApp app: apps) {
                    app.setUpTime(System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) + app.getUpTime());
                }

                Prefs.setAppsToStop(getActivity(), apps);
            }
        }

    }

    /**
     * Per-instance flag, so the usage-access dialog appears at most once in this fragment's life
     * even though several paths call callDialog.
     */
    boolean isDialogCalled;

    /**
     * OK opens the system usage-access settings; Cancel only dismisses. Neither choice resets
     * isDialogCalled.
     */
    private void callDialog() {

        if (!isDialogCalled) {
            isDialogCalled = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.usage_state_permission);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog dialog = builder.create();

            dialog.show();
        }
    }

    /**
     * The grant results are not inspected: whether storage access was granted or denied, the code
     * ends in scanApps. Other request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == FragmentClean.REQUEST_STORAGE) {
            // Same usage-access check as in onActivityCreated; with isDialogCalled set, the dialog
            // is not shown again.
            if (Build.VERSION.SDK_INT >= 21) {
                List<UsageStats> mStats = UStats.getUsageStatsList(getActivity());
                if (mStats.isEmpty()) {
                    callDialog();
                }
            }


            scanApps();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds with the same application context and connection that were used in
        // onActivityCreated.
        getActivity().getApplication().unbindService(mServiceConnection);
        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Casts the binder to CleanerServiceBinder to reach the service object. It registers
            // this fragment so onScanCompleted receives results, then scans at once, since earlier
            // scanApps calls had no service.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();
            mCleanerService.setOnRunningAppsListener(FragmentMain.this);
            scanApps();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCleanerService.setOnActionListener(null);
            // Clears the reference so scanApps stops calling the service until it is bound again.
            mCleanerService = null;
        }
    };

    /**
     * Of the service callbacks only onScanCompleted does work; the start, progress and clean
     * callbacks are left empty.
     */
    @Override
    public void onScanStarted(Context context) {

    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {

    }

    @Override
    public void onScanCompleted(Context context, List<RunningApp> apps) {
        // Saves the scanned apps as the apps to stop, replacing whatever cleanAppsToStop or the
        // cached path left there.
        Prefs.setAppsToStop(getActivity(), apps);
    }

    @Override
    public void onCleanStarted(Context context) {
    }

    @Override
    public void onCleanCompleted(Context context, boolean succeeded) {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rescans whenever the fragment resumes, for example after the user returns from the
        // usage-access settings screen.
        scanApps();
    }
}
