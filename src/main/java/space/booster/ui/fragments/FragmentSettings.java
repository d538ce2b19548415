/*
 * Runs the settings screen: five switches backed by Prefs flags, a language row that opens the
 * languages screen, and a back button. onCreateView inflates the layout and finds the views.
 * onActivityCreated makes each label toggle its switch, loads every switch from Prefs, and only
 * then attaches the change listeners, so loading stored values writes nothing back and posts no
 * notification. The notification switch also shows or cancels an ongoing notification with id 100.
 * Its buttons reopen MainActivity, with a "notif" extra on three of the four.
 */
package space.booster.ui.fragments;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RemoteViews;

import space.booster.R;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.ui.widgets.RippleEffectLinear;
import space.booster.ui.widgets.SwitchCompatCompat;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;

public class FragmentSettings extends Fragment {

    public static final String TAG = "FragmentSettings";
    private SwitchCompatCompat mSwitchNotification;
    private SwitchCompatCompat mSwitchBoost;
    private SwitchCompatCompat mSwitchRealTimeProtection;
    private SwitchCompatCompat mSwitchOptimization;
    private SwitchCompatCompat mSwitchCallRiminder;


    /**
     * Labels beside the switches; tapping a label toggles its switch, and toggle fires the same
     * change listener as tapping the switch itself.
     */
    private FontTextView tvNotif;
    private FontTextView tvBost;
    private FontTextView tvRealTime;
    private FontTextView tvOptimization;
    private FontTextView tvCall;
    private SwitchCompatCompat mSwitchSmartLock;
    private FontTextView tvSmartLock;

    public static FragmentSettings newInstance() {
        return new FragmentSettings();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // The back button sends a synthetic Back key press, the same way FragmentLanguages does.
        RippleEffectFrameLayout btnBack = (RippleEffectFrameLayout) view.findViewById(R.id.btn_back);
        btnBack.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
              dispachBackKey();
            }
        });

        RippleEffectLinear btnLanguage = (RippleEffectLinear) view.findViewById(R.id.ll_language);
        btnLanguage.setOnRippleCompleteListener(new RippleEffectLinear.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectLinear rippleView) {
                ((MainActivity)getActivity()).setFragment(Consts.FRAG.FRAGMENT_LANGUAGES, 0);
            }
        });

        tvNotif = (FontTextView) view.findViewById(R.id.tv_notification);
        tvBost = (FontTextView) view.findViewById(R.id.tv_smart_boost);
        tvRealTime = (FontTextView) view.findViewById(R.id.tv_real_time);
        tvOptimization = (FontTextView) view.findViewById(R.id.tv_optimization);
        tvCall = (FontTextView) view.findViewById(R.id.tv_call_reminder);
        mSwitchNotification = (SwitchCompatCompat) view.findViewById(R.id.sc_notification);
        mSwitchBoost = (SwitchCompatCompat) view.findViewById(R.id.sc_smart_boost);
        mSwitchRealTimeProtection = (SwitchCompatCompat) view.findViewById(R.id.sc_real_time);
        mSwitchOptimization = (SwitchCompatCompat) view.findViewById(R.id.sc_optimization);
        mSwitchCallRiminder = (SwitchCompatCompat) view.findViewById(R.id.sc_call_reminder);
        return view;
    }

    /**
     * A down event followed by an up event reaches the activity as one complete Back press.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Empties the stored apps-to-stop list each time the settings screen is set up.
        Prefs.cleanAppsToStop(getActivity());

        tvNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchNotification.toggle();
            }
        });
        tvBost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchBoost.toggle();
            }
        });
        tvRealTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchRealTimeProtection.toggle();
            }
        });
        tvOptimization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchOptimization.toggle();
            }
        });
        tvCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSwitchCallRiminder.toggle();
            }
        });


        // Each switch is loaded before any listener is attached. Calling setChecked with listeners
        // already set would write the value back to Prefs and, for notifications, call setupNotif
        // or removeNotif on every visit.
        mSwitchNotification.setChecked(Prefs.isNotification(getContext()));
        mSwitchBoost.setChecked(Prefs.isSmartBoost(getContext()));
        mSwitchRealTimeProtection.setChecked(Prefs.isProtection(getContext()));
        mSwitchOptimization.setChecked(Prefs.isOptimization(getContext()));
        mSwitchCallRiminder.setChecked(Prefs.isCallReminder(getContext()));

        mSwitchNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stores the flag first, then posts or cancels the notification; both paths use id
                // 100, so the cancel removes the one that was posted.
                Prefs.setNotification(getContext(), isChecked);
                if (isChecked)
                    setupNotif();
                else
                    removeNotif();
            }
        });

        mSwitchBoost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setSmartBoost(getContext(), isChecked);
            }
        });
        mSwitchRealTimeProtection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setProtection(getContext(), isChecked);
            }
        });
        mSwitchOptimization.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setOptimization(getContext(), isChecked);
            }
        });
        mSwitchCallRiminder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setCallReminder(getContext(), isChecked);
            }
        });

    }

    /**
     * Cancels by the same id 100 used in setupNotif; cancelling when no such notification is shown
     * does nothing.
     */
    private void removeNotif() {
        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.cancel(100);

    }

    /**
     * Builds a custom-layout notification from RemoteViews, marked ongoing so the user cannot
     * swipe it away. Four tappable areas each open MainActivity through their own PendingIntent.
     */
    private void setupNotif() {
        RemoteViews remoteViews = new RemoteViews(getContext().getPackageName(),
                R.layout.view_notif);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getContext().getApplicationContext())
                        .setSmallIcon(R.mipmap.icn_notif)
                        .setContent(remoteViews)
                        .setOngoing(true);

        Intent mainIntent = new Intent(getContext().getApplicationContext(), MainActivity.class);
        PendingIntent mainPendingIntent =
                PendingIntent.getActivity(getContext().getApplicationContext(), 0, mainIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_main, mainPendingIntent);


        Intent cleanIntent = new Intent(getContext().getApplicationContext(), MainActivity.class);
        // The three action areas pass "clean", "boost" or "cool" under the "notif" key; the main
        // area passes no extra.
        cleanIntent.putExtra("notif", "clean");
        PendingIntent cleanPendingIntent =
                PendingIntent.getActivity(getContext().getApplicationContext(), 1, cleanIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_clean, cleanPendingIntent);

        Intent boostIntent = new Intent(getContext().getApplicationContext(), MainActivity.class);
        boostIntent.putExtra("notif", "boost");
        PendingIntent boostPendingIntent =
                PendingIntent.getActivity(getContext().getApplicationContext(), 2, boostIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_boost, boostPendingIntent);

        Intent cooltIntent = new Intent(getContext().getApplicationContext(), MainActivity.class);
        cooltIntent.putExtra("notif", "cool");
        PendingIntent coolPendingIntent =
                PendingIntent.getActivity(getContext().getApplicationContext(), 3, cooltIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_cool, coolPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with id 100 replaces any notification already shown under that id, so turning
        // the switch on again leaves a single notification.
        mNotificationManager.notify(100, mBuilder.build());
    }

}
