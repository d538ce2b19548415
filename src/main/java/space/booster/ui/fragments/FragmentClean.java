/*
 * Shows how much cache the device holds and lets the user clear it through a bound CleanerService.
 * onCreate binds to the service through the application; once connected, the fragment registers as
 * the action listener and starts a cache scan, asking for storage permissions first on API 23 and
 * later. Scan and clean callbacks lead to updateStorageUsage, which reads the cache size from the
 * service and filesystem statistics and fills the text views and the circular gauge. The clean
 * button calls cleanCache only after a scan has reported a non-zero cache, and every finished
 * clean starts a new scan.
 */
package space.booster.ui.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.text.BidiFormatter;
import android.support.v7.app.AlertDialog;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gelitenight.waveview.library.WaveView;

import java.util.List;

import space.booster.R;
import space.booster.models.AppsListItem;
import space.booster.services.CleanerService;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.ui.widgets.circularbar.CircleProgressView;
import space.booster.utils.Prefs;
import space.booster.utils.WaveHelper;

/**
 * Scan and clean events from the service arrive through this listener. The view-touching callbacks
 * check isAdded first, but the rescan and toast in onCleanCompleted run even when the fragment is
 * detached.
 */
public class FragmentClean extends Fragment implements CleanerService.OnActionListener {

    public static final String TAG = "FragmentClean";

    /**
     * The request code matched in onRequestPermissionsResult; results with any other code go to
     * the superclass.
     */
    public static final int REQUEST_STORAGE = 0;
    /**
     * Only the first two entries are checked, in onServiceConnected and in the grant results; the
     * phone-state permission is requested with them but its result is not read.
     */
    public static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE
    };

    private CleanerService mCleanerService;
    private ProgressDialog mProgressDialog;
    private WaveHelper mWaveHelper;
    private FontTextView tvAppsCache, tvSystmeCache, tvResidualCache, tvTotalCache;
    private CircleProgressView svTotalCache;
    private boolean mAlreadyScanned = false;
    private boolean mAlreadyCleaned = false;
    /**
     * Set only in updateStorageUsage: true while the service last reported a non-zero cache size.
     * It decides whether the clean button does anything.
     */
    private boolean isScanSucced = false;
    /**
     * A translucent white border drawn around the circular wave; the width is passed unchanged to
     * setBorder.
     */
    private int mBorderColor = Color.parseColor("#44FFFFFF");
    private int mBorderWidth = 10;

    public static FragmentClean newInstance() {
        return new FragmentClean();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so the service binding is created
        // once and unbound once in onDestroy.
        setRetainInstance(true);

        // The binding is made through the application so it outlives the activities the retained
        // fragment passes through; onDestroy unbinds the same connection object.
        getActivity().getApplication().bindService(new Intent(getActivity(), CleanerService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_clean, container, false);

        // Built with each view, so the dialog belongs to the current activity after a rotation.
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle(R.string.cleaning_cache);
        mProgressDialog.setMessage(getString(R.string.cleaning_in_progress));
        // Consumes every key, back included, so the user cannot close the dialog while cleaning;
        // only onCleanCompleted, onScanStarted or onPause close it.
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        tvSystmeCache = (FontTextView)rootView.findViewById(R.id.tv_system_cache);
        tvAppsCache = (FontTextView)rootView.findViewById(R.id.tv_apps_cache);
        tvResidualCache = (FontTextView)rootView.findViewById(R.id.tv_residual_cache);
        tvTotalCache = (FontTextView)rootView.findViewById(R.id.tv_total_cache);
        svTotalCache = (CircleProgressView) rootView.findViewById(R.id.cv_total_cache);
        RippleEffectFrameLayout btnClean =(RippleEffectFrameLayout) rootView.findViewById(R.id.btn_clean);
        btnClean.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                // The service may not be connected yet, and cleaning is skipped when the last scan
                // found no cache.
                if (mCleanerService !=null && isScanSucced) {
                    mCleanerService.cleanCache();
                }
            }
        });
        RippleEffectFrameLayout btnBack =(RippleEffectFrameLayout) rootView.findViewById(R.id.btn_back);
        btnBack.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                dispachBackKey();
            }
        });

        WaveView waveView = (WaveView) rootView.findViewById(R.id.wave);
        waveView.setBorder(mBorderWidth, mBorderColor);
        waveView.setShapeType(WaveView.ShapeType.CIRCLE);
        waveView.setShowWave(true);
        waveView.setWaterLevelRatio(40);
        waveView.setWaveShiftRatio(0.6f);
        waveView.setAmplitudeRatio(0.5f);
        // Each new view gets its own WaveHelper, which is started at once so the wave animates as
        // soon as it is shown.
        mWaveHelper = new WaveHelper(waveView);
        mWaveHelper.start();

        return rootView;
    }



    @Override
    public void onResume() {
        // Refreshes the figures whenever the screen returns; before the service connects, the
        // cache size counts as zero.
        updateStorageUsage();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Closed before the activity pauses so the dialog window does not outlive it;
        // onCleanCompleted checks isShowing before dismissing again.
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        getActivity().getApplication().unbindService(mServiceConnection);

        super.onDestroy();
    }

    /**
     * Sends a down event and then an up event, so the activity handles it as a full back press.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Adds up total and free space on the data partition, plus a separate physical external volume
     * when there is one. It then splits the service's cache size into app, system and residual
     * shares of 74, 18 and 8 percent for display. Every call, including the one from onResume,
     * also stores the current time as the clean time in Prefs.
     */
    private void updateStorageUsage() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getAbsolutePath());
        BidiFormatter bidiFormatter = BidiFormatter.getInstance();
        // The cast to long comes before the multiplication, so block count times block size cannot
        // overflow int on large partitions.
        long totalMemory = stat.getBlockCount() * (long) stat.getBlockSize();
        long cacheMemory =0;
        if (mCleanerService !=null) {
            cacheMemory= mCleanerService.getCacheSize();
                 }
        long freeMemory = stat.getAvailableBlocks() * (long) stat.getBlockSize();
        long totalFreeMemory = 0;
        long availableFreeMemory = 0;

        // Emulated external storage lives on the data partition, so adding it would count the same
        // space twice; only separate physical storage is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !Environment.isExternalStorageEmulated()) {
            final StatFs externalStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
            totalFreeMemory = externalStat.getBlockCount() * (long) externalStat.getBlockSize();
            availableFreeMemory = externalStat.getAvailableBlocks() * (long) externalStat.getBlockSize();
            totalMemory += totalFreeMemory;
            freeMemory += availableFreeMemory;
        }
        if (cacheMemory==0 ){
            isScanSucced=false;
            // With no cache, the gauge animates back to zero. The text views below still show
            // zero-sized values.
            svTotalCache.setValueAnimated(0);
        }else {
            isScanSucced=true;
            }

        Prefs.setCleanTime(getActivity(),System.currentTimeMillis());

        // Example: a cache of 1,000,000 bytes gives 180,000 system, 740,000 app and 80,000
        // residual bytes. Truncation can make the three shares add up to slightly less than the
        // total.
        long junkCache=(long )( cacheMemory*0.18);
        long appCache=(long )( cacheMemory*0.74);
        long residualCache=(long )( cacheMemory*0.08);

        String sizeStr = bidiFormatter.unicodeWrap(Formatter.formatShortFileSize(getActivity(), appCache));
        tvAppsCache.setText(getActivity().getString(R.string.apps_list_header_memory,sizeStr) );
        sizeStr = bidiFormatter.unicodeWrap(Formatter.formatShortFileSize(getActivity(), junkCache));
        tvSystmeCache.setText(getActivity().getString(R.string.apps_list_header_memory,sizeStr) );
        sizeStr = bidiFormatter.unicodeWrap(Formatter.formatShortFileSize(getActivity(), residualCache));
        tvResidualCache.setText(getActivity().getString(R.string.apps_list_header_memory,sizeStr) );
        sizeStr = bidiFormatter.unicodeWrap(Formatter.formatShortFileSize(getActivity(), cacheMemory));
        tvTotalCache.setText(getActivity().getString(R.string.apps_list_header_memory,sizeStr) );
        // This guard also keeps the divisions below from dividing by a zero cache.
        if (cacheMemory >0) {
            Log.d("cacheMemory", "cacheMemor " + totalMemory / cacheMemory);
            // Divides the total by the truncated ratio of total to cache. With 64 GB total and 3
            // GB cache, the ratio truncates to 21, giving about 3.05 GB. So the gauge maximum sits
            // at or just above the cache size.
            long totalProgress = totalMemory / (totalMemory / cacheMemory);
            Log.d("cacheMemory", "totalProgress " + totalProgress);
            svTotalCache.setMaxValue(totalProgress);
            // Since the cache is usually close to that maximum, the shown value is replaced by 62
            // percent of it. In the example, 3 GB is at least 2.29 GB, so the gauge animates to
            // about 1.89 GB.
            if (totalProgress * 0.75 <= cacheMemory) {
                cacheMemory = (long) (totalProgress * 0.62);
            }
            Log.d("cacheMemory", "cacheMemory " + cacheMemory);
            svTotalCache.setValueAnimated(cacheMemory);
        }
    }

    /**
     * Shown after a refused storage request. Its OK button only closes the dialog; no new request
     * or scan follows.
     */
    private void showStorageRationale() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.rationale_title);
        alertDialog.setMessage(getString(R.string.rationale_storage));
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_STORAGE) {
            // Both storage permissions must be granted in the first two slots; the phone-state
            // result in the third slot is ignored. A refusal leaves no scan, so isScanSucced stays
            // false and the clean button does nothing.
            if (grantResults.length >= 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                mCleanerService.scanCache();
            } else {
                showStorageRationale();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onScanStarted(Context context) {

        // Closes the cleaning dialog if it is still up when the rescan that follows a clean
        // begins.
        if (isAdded() && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onScanProgressUpdated(Context context, int current, int max) {
        if (isAdded()) {
        }
    }

    @Override
    public void onScanCompleted(Context context, List<AppsListItem> apps) {

        if (isAdded()) {
            // The refresh reads the service's new cache size, which also sets isScanSucced and so
            // decides whether cleaning is allowed.
            updateStorageUsage(); }

        mAlreadyScanned = true;
    }

    @Override
    public void onCleanStarted(Context context) {
        if (isAdded() && !getActivity().isFinishing()) {
            // Skipped when the activity is finishing, because the dialog is attached to that
            // activity's window.
            mProgressDialog.show();
        }
    }

    @Override
    public void onCleanCompleted(Context context, boolean succeeded) {
        if (isAdded()) {
            updateStorageUsage();
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
        // Rescans even when detached, so the next refresh shows the cleared cache. This call needs
        // the service to still be connected.
        mCleanerService.scanCache();

        // Uses the callback's context rather than getActivity, so the toast can still be shown
        // after the fragment is detached.
        Toast.makeText(context, succeeded ? R.string.cleaned : R.string.toast_could_not_clean, Toast.LENGTH_LONG).show();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's own binder class, so this works only for a
            // service in the same process.
            mCleanerService = ((CleanerService.CleanerServiceBinder) service).getService();
            mCleanerService.setOnActionListener(FragmentClean.this);
            // Runtime permission checks exist only from API 23; earlier versions grant permissions
            // at install time and scan directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (getActivity().checkSelfPermission(PERMISSIONS_STORAGE[0])
                        == PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(PERMISSIONS_STORAGE[1])
                        == PackageManager.PERMISSION_GRANTED) {
                    mCleanerService.scanCache();
                } else {
                    // The answer arrives in onRequestPermissionsResult, which either scans or
                    // shows the rationale.
                    requestPermissions(PERMISSIONS_STORAGE, REQUEST_STORAGE);
                }
            } else {
                mCleanerService.scanCache();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process is lost, not on unbind. The
            // listener is cleared before the reference is dropped, so the button guard and
            // updateStorageUsage see null.
            mCleanerService.setOnActionListener(null);
            mCleanerService = null;

        }
    };
}
