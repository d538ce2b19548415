/*
 * Hosts each screen of the app as a fragment in one container, swapped in by setFragment. onCreate
 * applies the stored language before inflating the layout and starts CleanerService. On a fresh
 * start it shows the main screen, plus any screen picked from the notification, then tints the
 * system bars, re-posts the ongoing notification if enabled and starts loading an interstitial ad.
 * Back is split in two: onKeyDown finishes the activity when the top back-stack entry is the main
 * screen, and otherwise onBackPressed may show the loaded ad before popping the stack. Fragments
 * close themselves by dispatching Back key events, which pass through the same path.
 */
package space.booster.ui.activities;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.RemoteViews;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Locale;

import space.booster.R;
import space.booster.services.CleanerService;
import space.booster.ui.fragments.FragmentAnimationCool;
import space.booster.ui.fragments.FragmentAppsListClean;
import space.booster.ui.fragments.FragmentBattery;
import space.booster.ui.fragments.FragmentBoost;
import space.booster.ui.fragments.FragmentClean;
import space.booster.ui.fragments.FragmentCooling;
import space.booster.ui.fragments.FragmentLanguages;
import space.booster.ui.fragments.FragmentMain;
import space.booster.ui.fragments.FragmentSettings;
import space.booster.utils.Consts;
import space.booster.utils.Prefs;

public class MainActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate before the first setFragment call; setFragment dereferences it, so it
     * must not run before onCreate.
     */
    private FragmentManager mFragmentManager;
    private InterstitialAd mInterstitialAd;
    /**
     * Starts false; only the ad listener changes it, true on a successful load and false on a
     * failed one. onBackPressed checks it before asking the ad itself.
     */
    private boolean isAdLoaded;
    private int adCounter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout inflates with the chosen locale's strings;
        // views inflated earlier would keep the old ones.
        updateLang();
        setContentView(R.layout.activity_main);
        // Started on every onCreate, including recreations; startService on a running service only
        // delivers another start command.
        Intent intent = new Intent(this, CleanerService.class);
        startService(intent);

        mFragmentManager = getSupportFragmentManager();

        // Only on a fresh start, because after recreation the fragment manager restores the
        // container and back stack itself, and adding FragmentMain again would leave a duplicate
        // entry.
        if (savedInstanceState == null)
            setFragment(Consts.FRAG.FRAGMENT_MAIN, 0);

        // A notification button adds its screen on top of FragmentMain, so Back from that screen
        // lands on the main screen. Unknown values are ignored. After recreation the restored back
        // stack already holds that screen.
        if (savedInstanceState == null && getIntent().hasExtra("notif")) {
            String notifAction = getIntent().getStringExtra("notif");
            if (notifAction.equals("clean"))
                setFragment(Consts.FRAG.FRAGMENT_CLEAN, 0);
            else if (notifAction.equals("cool"))
                setFragment(Consts.FRAG.FRAGMENT_COOLING, 0);
            else if (notifAction.equals("boost"))
                setFragment(Consts.FRAG.FRAGMENT_BOOST, 0);
        }

        // setStatusBarColor and setNavigationBarColor exist only from API 21; older devices keep
        // the theme's colors.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.purpleish_blue));
            window.setNavigationBarColor(getResources().getColor(R.color.robins_egg));
        }

        // The notification is posted again on each launch while the setting is on; the fixed id in
        // setupNotif makes this replace the existing one rather than add another.
        if (Prefs.isNotification(this))
            setupNotif(this);

        // The ad is requested once per activity instance; nothing here requests another after it
        // is shown or fails.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Prefs.getStatialKey(this));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(mAdListener);


        // Cleared on every onCreate, so a reader of this flag sees true only until this activity
        // has been created once.
        Prefs.setFirstStart(this, false);
    }

    /**
     * Posts an ongoing notification whose four areas each reopen this activity, three of them
     * carrying a "notif" action. CleanerService posts it too after boot.
     */
    public static void setupNotif(Context context) {

        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.view_notif);

        final NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context.getApplicationContext())
                        .setSmallIcon(R.mipmap.icn_notif)
                        .setContent(remoteViews)
                        .setOngoing(true);

        Intent mainIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        // The request codes 0 to 3 keep the four PendingIntents distinct. The intents differ only
        // in extras, which PendingIntent matching ignores, so with one shared code every area
        // would get the same PendingIntent carrying the first intent's extras.
        PendingIntent mainPendingIntent =
                PendingIntent.getActivity(context.getApplicationContext(), 0, mainIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_main, mainPendingIntent);

        Intent cleanIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        cleanIntent.putExtra("notif", "clean");
        PendingIntent cleanPendingIntent =
                PendingIntent.getActivity(context.getApplicationContext(), 1, cleanIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_clean, cleanPendingIntent);

        Intent boostIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        boostIntent.putExtra("notif", "boost");
        PendingIntent boostPendingIntent =
                PendingIntent.getActivity(context.getApplicationContext(), 2, boostIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_boost, boostPendingIntent);

        Intent cooltIntent = new Intent(context.getApplicationContext(), MainActivity.class);
        cooltIntent.putExtra("notif", "cool");
        PendingIntent coolPendingIntent =
                PendingIntent.getActivity(context.getApplicationContext(), 3, cooltIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.notif_cool, coolPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id of 100 lets each call, from here or from CleanerService, replace the same
        // notification; setOngoing keeps the user from swiping it away.
        mNotificationManager.notify(100, mBuilder.build());
    }


    /**
     * Writes the language from Prefs into this activity's Resources configuration, so later
     * getString and inflation calls resolve in that locale.
     */
    public void updateLang() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // setLocale exists only from API 17; below it the configuration is written back unchanged
        // and the system language stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(new Locale(Prefs.getLanguage(this)));
        }
        res.updateConfiguration(conf, dm);
    }


    /**
     * Each known index replaces the container with a new instance and pushes a back-stack entry
     * whose name equals the fragment's tag; an unknown index does nothing. Example: from the main
     * screen, FRAGMENT_CLEAN gives the stack [FragmentMain, FragmentClean], Back pops to
     * FragmentMain, and a second Back finds FragmentMain on top and finishes.
     */
    public void setFragment(int index, long id) {
        Fragment fragment;
        switch (index) {
            case Consts.FRAG.FRAGMENT_MAIN:
                fragment = FragmentMain.newInstance();
                // commitAllowingStateLoss lets a call that comes after onSaveInstanceState, such
                // as one from a delayed fragment callback, go through instead of throwing; the
                // change can then be lost if the activity is recreated.
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentMain")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentMain")
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_APPS_LIST_CLEAN:
                fragment = FragmentAppsListClean.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentAppsListClean")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentAppsListClean")
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_BATTERY:
                fragment = FragmentBattery.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, FragmentBattery.TAG)
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack(FragmentBattery.TAG)
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_COOLING:
                fragment = FragmentCooling.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentCooling")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentCooling")
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_ANIMATION_COOLING:
                fragment = FragmentAnimationCool.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, FragmentAnimationCool.TAG)
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack(FragmentAnimationCool.TAG)
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_CLEAN:
                fragment = FragmentClean.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentClean")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentClean")
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_BOOST:
                fragment = FragmentBoost.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentBoost")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentBoost")
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_SETTINGS:
                fragment = FragmentSettings.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentSettings")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentSettings")
                        .commitAllowingStateLoss();
                break;
            case Consts.FRAG.FRAGMENT_LANGUAGES:
                fragment = FragmentLanguages.newInstance();
                mFragmentManager.beginTransaction()
                        .replace(R.id.container, fragment, "FragmentLanguages")
                        .setCustomAnimations(R.anim.fade_out_medium, 0)
                        .addToBackStack("FragmentLanguages")
                        .commitAllowingStateLoss();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with FragmentMain on top finishes the activity and returns true, so the default
        // handling, and with it onBackPressed and the ad, is not reached. Any other key or screen
        // falls through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            String str = getActiveFragment();
            if (str != null && str.length() > 0) {

                if (str.equals("FragmentMain")) {
                    finish();
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the top back-stack entry's name, which setFragment makes equal to the fragment tag,
     * or null when the stack is empty.
     */
    private String getActiveFragment() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return null;
        }
        return getSupportFragmentManager().getBackStackEntryAt(
                getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
    }

    @Override
    public void onBackPressed() {
        // Both the listener flag and the ad's own isLoaded must agree before showing. Showing does
        // not block, so the stack pops underneath the ad either way.
        if (isAdLoaded)
            if (mInterstitialAd.isLoaded())
                mInterstitialAd.show();
        super.onBackPressed();
    }

    /**
     * Only load success and failure change state here; open and close just defer to the base
     * class.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            isAdLoaded = false;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            isAdLoaded = true;
        }
    };
}
