/*
 * A screen that binds to CleanerService when its view is made, sets itself as the action listener
 * and starts a cache scan as soon as the service connects. When the scan completes it fills a
 * plain list with one text row per app. The binding goes through the Application context and is
 * undone in onDestroyView, so it lasts as long as the view. Only onScanCompleted does work; the
 * other callbacks are empty. The back button replays a Back key press on the activity.
 */
package space.booster.ui.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import space.booster.R;
import space.booster.models.AppsListItem;
import space.booster.services.CleanerService;
import space.booster.ui.widgets.RippleEffectFrameLayout;

/**
 * Lists what the cache scan finds, one row an app with its cache size.
 */
public class FragmentAppsListClean extends Fragment implements CleanerService.OnActionListener {

    public static final String TAG = "FragmentAppsListClean";

    private CleanerService mCleanerService;
    private ArrayAdapter<String> mAdapter;

    public static FragmentAppsListClean newInstance() {
        return new FragmentAppsListClean();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_apps_list_clean, container, false);
        // Holds the row strings only; each is drawn with the platform's one-line text layout.
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((ListView) rootView.findViewById(R.id.list)).setAdapter(mAdapter);

        RippleEffectFrameLayout btnBack = (RippleEffectFrameLayout) rootView.findViewById(R.id.btn_back);
        btnBack.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                // Runs once the ripple has finished, not at the moment of the click.
                dispachBackKey();
            }
        });

        // Bound through the Application context, which is also the one onDestroyView unbinds from;
        // unbindService must be called on the same context that bound.
        getActivity().getApplication().bindService(new Intent(getActivity(), CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        return rootView;
    }

    /**
     * Sends both a down and an up event so the activity handles it as a full Back press.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public void onDestroyView() {
        getActivity().getApplication().unbindService(mServiceConnection);
        super.onDestroyView();
    }

    @Override
    public void onScanStarted(Context context) {
    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {
    }

    @Override
    public void onScanCompleted(Context context, List<AppsListItem> apps) {
        // Clearing first makes each completed scan replace the rows instead of adding to them.
        mAdapter.clear();
        for (AppsListItem app : apps)
            mAdapter.add(app.getApplicationName() + "  " + Formatter.formatShortFileSize(context, app.getCacheSize()));
    }

    @Override
    public void onCleanStarted(Context context) {
    }

    @Override
    public void onCleanCompleted(Context context, boolean succeeded) {
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds because CleanerService returns its own CleanerServiceBinder from
            // onBind within this process.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();
            mCleanerService.setOnActionListener(FragmentAppsListClean.this);
            // A scan starts on every connection, so every new view of this screen scans again.
            mCleanerService.scanCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called only when the service's process is lost unexpectedly, not on unbindService.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;
        }
    };
}
