/*
 * Lists running apps and lets the user stop them, all at once or one at a time, through a cooling
 * animation screen, while showing the battery temperature. A bound CleanerService runs live scans
 * and reports back through the running-apps listener. Between live scans, the list stored in Prefs
 * is reused with its uptimes moved forward. A battery receiver, registered only while resumed,
 * colours the temperature panel by range. Before ActivityCoolingAnimation is started with request
 * code 1, the chosen apps are written to Prefs. onActivityResult then reloads the stored list and
 * leaves the screen once that list is empty.
 */
package space.booster.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import space.booster.R;
import space.booster.models.RunningApp;
import space.booster.models.adapters.RunningAppsAdapter;
import space.booster.services.CleanerService;
import space.booster.ui.activities.ActivityCoolingAnimation;
import space.booster.ui.widgets.DividerDecoration;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RecyclerView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.BatteryHack;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;
import space.booster.utils.RecentTasksManager;
import space.booster.utils.UStats;

/**
 * Receives running-app scan events from the service. Of the clean callbacks, one only hides the
 * progress bar and the other does nothing.
 */
public class FragmentCooling extends Fragment implements CleanerService.OnRunningAppsListener {

    public static final String TAG = "FragmentCooling";
    private LinearLayout llTemperature;
    private RunningAppsAdapter mAppsListAdapter;
    private FontTextView tvTemperature, tvState;
    private FontTextView mEmptyView;
    private CleanerService mCleanerService;
    /**
     * Keeps the usage-access prompt to a single showing. Only the cool button resets it, just
     * before it rescans.
     */
    private boolean isDialogCalled;
    private View mProgressBar;
    private TextView mProgressBarText;
    private RippleEffectFrameLayout btnCool;
    private LinearLayoutManager mLayoutManager;



    /**
     * The temperature extra is in tenths of a degree Celsius, so temp / 10 gives whole degrees.
     * Example: 245 gives 24 and counts as cold, 250 to 299 is warm, and 300 or more is hot. A
     * missing extra reads as 0, which falls under cold.
     */
    private BroadcastReceiver mBatInfoReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context arg0, Intent intent) {
                    int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                    if (temp / 10 <= 24) {
                        tvState.setText(getString(R.string.temp_cold));
                        llTemperature.setBackgroundColor(getResources().getColor(R.color.green));
                    } else if (temp / 10 > 24 && temp / 10 <= 29) {
                        tvState.setText(getString(R.string.temp_warm));
                        llTemperature.setBackgroundColor(getResources().getColor(R.color.orange));
                    } else {
                        tvState.setText(getString(R.string.temp_fire));
                        llTemperature.setBackgroundColor(getResources().getColor(R.color.red));
                    }
                    tvTemperature.setText(BatteryHack.formatTemp(getActivity(), temp, false));
                }
            };
    /**
     * Stopping one row writes only that app to Prefs as the stop list. It then opens the animation
     * screen with request code 1, the same code the cool button uses, so onActivityResult handles
     * both.
     */
    private ListActionListener mListActionListener = new ListActionListener() {

        @Override
        public void onClick(RunningApp app) {
            List<RunningApp> apps = new ArrayList<>();
            apps.add(app);
            Prefs.setAppsToStop(getActivity(), apps);
            Intent i = new Intent(getActivity(), ActivityCoolingAnimation.class);
            startActivityForResult(i, 1);
        }
    };

    public static FragmentCooling newInstance() {
        return new FragmentCooling();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
        // Created once in onCreate, so the retained fragment keeps its list when the view is
        // rebuilt; each onCreateView attaches this same adapter.
        mAppsListAdapter = new RunningAppsAdapter(getContext(), mListActionListener);
        // Bound through the application so the binding survives activity recreation;
        // onServiceConnected then runs the first scan.
        getActivity().getApplication().bindService(new Intent(getActivity(), CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cooling, container, false);
        tvTemperature = (FontTextView) rootView.findViewById(R.id.tv_temperature);
        tvState = (FontTextView) rootView.findViewById(R.id.tv_state);
        llTemperature = (LinearLayout) rootView.findViewById(R.id.ll_temperature);
        btnCool = (RippleEffectFrameLayout) rootView.findViewById(R.id.btn_cool);
        mEmptyView = (FontTextView) rootView.findViewById(R.id.empty_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAppsListAdapter);
        recyclerView.setEmptyView(mEmptyView);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity()));
        mProgressBar = rootView.findViewById(R.id.progressBar);
        mProgressBarText = (TextView) rootView.findViewById(R.id.progressBarText);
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
        // The button is grey when the stored list is empty and orange otherwise; later scans that
        // find apps switch it to orange.
        if (Prefs.getFakeRunningApps(getActivity()).isEmpty()) {
            btnCool.setBackgroundResource(R.drawable.selector_grey);
        } else {
            btnCool.setBackgroundResource(R.drawable.selector_orange);
        }
        btnCool.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                // Recent tasks are cleared on every press, before the choice between a scan and
                // the animation.
                removeRecentTasks();
                try {
                    List<RunningApp> apps = Prefs.getFakeRunningApps(getActivity());
                    if (apps.isEmpty()) {
                        // With nothing stored, the prompt flag is reset so scanApps may ask for
                        // usage access again, and a scan runs instead of cooling.
                        isDialogCalled = false;
                        scanApps();
                    } else {
                        Prefs.setAppsToStop(getActivity(), apps);
                        Intent i = new Intent(getActivity(), ActivityCoolingAnimation.class);
                        startActivityForResult(i, 1);
                    }
                } catch (NullPointerException e) {
                    ;
                }

            }
        });
    }

    private boolean isProgressBarVisible() {
        return mProgressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Hiding plays the platform fade-out on the bar and sets it GONE; showing is immediate.
     */
    private void showProgressBar(boolean visibility) {
        if (visibility) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);
            mProgressBar.startAnimation(animation);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The positive button opens the system usage-access settings; the negative one only closes the
     * dialog. Neither clears the flag, so later scans stay silent until the cool button resets it.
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

                    return;
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * A down event followed by an up event, handled by the activity as a full back press.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scans only when the adapter is empty, so returning to a filled list keeps it as it is.
        if (mAppsListAdapter.getItemCount() == 0)
            scanApps();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
        // state as soon as it is registered.
        getActivity().registerReceiver(mBatInfoReceiver,
                new IntentFilter(
                        Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no temperature updates arrive while the
        // screen is paused.
        getActivity().unregisterReceiver(mBatInfoReceiver);
    }

    /**
     * On API 21+, an empty usage stats list triggers the usage-access prompt instead of a scan.
     * After more than an hour since the last cool, it runs a live scan, but only when connected.
     * Otherwise it reuses the stored list.
     */
    private void scanApps() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            if (UStats.getUsageStatsList(getActivity()).isEmpty()) {
                callDialog();
            } else {
                // A live scan runs only when more than Consts.ONE_HOUR has passed since the last
                // cool; inside that window, the stored list is shown.
                if (System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) > Consts.ONE_HOUR) {
                    // Without a connected service nothing happens here; onServiceConnected calls
                    // scanApps again once the binding is made.
                    if (mCleanerService != null) {
                        mCleanerService.scanRunningApps();
                    }
                } else {
                    List<RunningApp> apps = Prefs.getFakeRunningApps(getActivity());
                    for (RunningApp app : apps) {
                        // Adds the time since the last cool to each stored uptime. Example: an app
                        // stored with 10 minutes, last cooled 20 minutes ago, shows 30 minutes.
                        app.setUpTime(System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) + app.getUpTime());
                    }
                    mAppsListAdapter.setItems(apps);
                    if (!apps.isEmpty()) {
                        btnCool.setBackgroundResource(R.drawable.selector_orange);
                    }
                    // No scan callback follows this branch, so the progress bar is hidden here
                    // directly.
                    showProgressBar(false);
                }
            }
        } else {
            // Before Lollipop there is no usage-stats check, and the same time rule decides
            // between a live scan and the stored list.
            if (System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) > Consts.ONE_HOUR) {
                if (mCleanerService != null) {
                    mCleanerService.scanRunningApps();
                }
            } else {
                List<RunningApp> apps = Prefs.getFakeRunningApps(getActivity());
                for (RunningApp app : apps) {
                    app.setUpTime(System.currentTimeMillis() - Prefs.getLastCoolTime(getActivity()) + app.getUpTime());
                }
                mAppsListAdapter.setItems(apps);
                if (!apps.isEmpty()) {
                    btnCool.setBackgroundResource(R.drawable.selector_orange);
                }
                showProgressBar(false);
            }
        }
    }

    private void removeRecentTasks() {
        RecentTasksManager rtm = new RecentTasksManager(getActivity());
        rtm.clearRecentTasks();
    }

    @Override
    public void onScanStarted(Context context) {
        // Starts with generic text; onScanProgressUpdated replaces it with counts as the scan goes
        // on.
        mProgressBarText.setText(R.string.scanning);
        showProgressBar(true);
    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {
        if (isAdded()) {
            // Checked with isAdded because getString needs the fragment to be attached to an
            // activity.
            String progress = getString(R.string.scanning_m_of_n, current, max);
            mProgressBarText.setText(progress);
        }
    }

    @Override
    public void onScanCompleted(Context context, List<RunningApp> apps) {
        // The retained fragment holds the adapter, so it is updated even when detached, and a
        // rebuilt view shows the result.
        mAppsListAdapter.setItems(apps);
        if (!apps.isEmpty()) {
            btnCool.setBackgroundResource(R.drawable.selector_orange);
        }
        if (isAdded()) {
            showProgressBar(false);
        }
    }

    @Override
    public void onCleanStarted(Context context) {
        // A clean that starts hides a scan progress bar still left visible.
        if (isAdded() && isProgressBarVisible()) {
            showProgressBar(false);
        }
    }

    @Override
    public void onCleanCompleted(Context context, boolean succeeded) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", "requestCode " + requestCode + " resultCode " + resultCode);
        // Only request code 1 is handled, whatever the result code. The adapter is reloaded from
        // the stored list, and when that list is empty the fragment also sends a back press to
        // leave the screen.
        if (requestCode == 1) {
            if (Prefs.getFakeRunningApps(getActivity()).isEmpty()) {
                mAppsListAdapter.setItems(Prefs.getFakeRunningApps(getActivity()));
                dispachBackKey();
            } else
                mAppsListAdapter.setItems(Prefs.getFakeRunningApps(getActivity()));
        }
    }

    @Override
    public void onDestroy() {
        // Matches the application-level bind in onCreate.
        getActivity().getApplication().unbindService(mServiceConnection);

        super.onDestroy();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // After the binder cast, the fragment registers for running-app events and runs the
            // first scan now that the service exists.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();
            mCleanerService.setOnRunningAppsListener(FragmentCooling.this);
            scanApps();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the service's process is lost, not on unbind; dropping the reference makes
            // scanApps skip live scans until the service reconnects.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;
        }
    };

    /**
     * The row callback given to the adapter in onCreate; each call passes the app that was tapped.
     */
    public interface ListActionListener {
        void onClick(RunningApp app);
    }
}
