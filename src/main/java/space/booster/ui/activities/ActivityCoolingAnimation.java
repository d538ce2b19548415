/*
 * Plays a shredder animation that appears to stop a list of apps read from Prefs, shows a result
 * and then leaves, showing an interstitial ad first when one is ready. onCreate picks a mode from
 * the intent extras: 0 by default, 1 for "boost" and 2 for "battery". If there are stored apps,
 * animateShreder rotates the shredder once per app while animateAppIcons chains icon flights; each
 * flight removes one app from the stored list and kills its background processes. With no stored
 * apps, animateEmptyShreder runs instead. When the rotation ends, the mode decides the text: freed
 * RAM for mode 1, or an estimated battery time for mode 2, using the level kept by the battery
 * receiver. Every exit goes through dispachBackKey.
 */
package space.booster.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import space.booster.R;
import space.booster.models.RunningApp;
import space.booster.ui.widgets.FontTextView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.BatteryHack;
import space.booster.utils.Prefs;

public class ActivityCoolingAnimation extends AppCompatActivity {
    public static final String TAG = "FragmentAnimationCool";
    private static final int ANIM_DURATION = 400;
    /**
     * Mode chosen in onCreate: 0 when neither extra is present, 1 for "boost", 2 for "battery".
     * Only mode 0 shows the remaining-apps counter.
     */
    private int state = 0;
    /**
     * Number of apps at start; it is the counter's denominator and sets how many turns the
     * rotation makes and how long it lasts.
     */
    private int totalCount;
    private int appsCount;
    /**
     * Percent from 0 to 100, written only by updateData. It stays 0 until the first battery
     * broadcast arrives, which would show "0 h 0 min".
     */
    private int batteryLevel;
    private FontTextView tvCount;
    private List<RunningApp> apps;
    private ImageView imgApp, imgShreder;
    private PackageManager packageManager;
    /**
     * Ten start/end translation pairs, built in the delayed runnable so the shredder's position
     * and size are read after layout.
     */
    private List<Vector> mVectors;
    /**
     * Used bytes measured before the boost; getMemoryInfo subtracts the later reading from it.
     */
    private long oldTotalRam = 0, freeRam = 0;
    private int adCounter = 0;
    private InterstitialAd mInterstitialAd;
    /**
     * Set by the listener; dispachBackKey requires both this flag and isLoaded() before showing
     * the ad.
     */
    private boolean isAdLoaded;
    /**
     * Closing the interstitial finishes with RESULT_OK, so the ad path ends the same way as the
     * direct exit in dispachBackKey.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_animation_cooling);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.purpleish_blue));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.robins_egg));
        }
        imgShreder = (ImageView) findViewById(R.id.img_shreder);
        imgApp = (ImageView) findViewById(R.id.img_app);
        tvCount = (FontTextView) findViewById(R.id.tv_count);
        Intent intent = getIntent();
        // Without either extra, state stays 0 and setCount writes the counter over this text.
        if (intent != null) {
            if (intent.hasExtra("boost")) {
                tvCount.setText(getString(R.string.tv_boosting));
                state = 1;
            } else if (intent.hasExtra("battery")) {
                tvCount.setText(getString(R.string.tv_optimizing));
                state = 2;
            }
        }

        RippleEffectFrameLayout btnBack = (RippleEffectFrameLayout) findViewById(R.id.btn_back);
        btnBack.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                dispachBackKey();
            }
        });
        packageManager = getPackageManager();
        apps = Prefs.getAppsToStop(this);
        // A null or empty stored list takes the no-app animation, which never touches mVectors or
        // apps.
        if (apps != null && !apps.isEmpty()) {
            totalCount = apps.size();
            setCount();
            // The one-second delay lets the views be laid out; before layout getX and getWidth
            // report 0, and every vector would start and end in the same place.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVectors = getVectors();
                    animateShreder(apps.get(0));
                }
            }, 1000);
        } else {
            animateEmptyShreder();
        }

        // Loading starts here so the interstitial may be ready by the time an exit path calls
        // dispachBackKey.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(Prefs.getStatialKey(this));
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(mAdListener);

        AdView banner = (AdView) findViewById(R.id.adView);
        // Start loading the ad.
        banner.loadAd(adRequest);
    }

    /**
     * Sets the app's icon, keeping the previous drawable if the package is not found. It then
     * flies the icon from the vector's start to its end in 400 ms, shrinking it from 1.2 to 0 and
     * fading it to half. After the same 400 ms the runnable removes the app, saves the shorter
     * list, updates the counter and kills the package. It then calls itself for the new head of
     * the list, so apps go strictly in order, one every 400 ms.
     */
    private void animateAppIcons(Vector vector, final RunningApp app) {
        try {
            imgApp.setImageDrawable(packageManager.getApplicationIcon(app.getPackageName()));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        AnimatorSet animSetXY = new AnimatorSet();
        ObjectAnimator y = ObjectAnimator.ofFloat(imgApp, "translationY",
                vector.fromY, vector.toY);
        ObjectAnimator x = ObjectAnimator.ofFloat(imgApp, "translationX",
                vector.fromX, vector.toX);

        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(imgApp, "scaleX", 1.2f, 0f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(imgApp, "scaleY", 1.2f, 0f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(imgApp, "alpha", 1f, 0.5f);
        animSetXY.playTogether(x, y, scaleDownX, scaleDownY, alpha);
        animSetXY.setInterpolator(new AccelerateInterpolator());
        animSetXY.setDuration(ANIM_DURATION);
        animSetXY.start();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                apps.remove(app);
                Prefs.setAppsToStop(ActivityCoolingAnimation.this, apps);
                setCount();
                killTask(app.getPackageName());
                if (!apps.isEmpty()) {
                    // Math.random() * 9 truncates to an index from 0 to 8.
                    animateAppIcons(mVectors.get((int) (Math.random() * 9)), apps.get(0));
                }
            }
        }, ANIM_DURATION);
    }

    /**
     * Mode 0 only. For example, with 3 apps left of 5 it shows the tv_remaining string, a newline
     * and "3/5".
     */
    private void setCount() {
        if (state == 0) {
            tvCount.setText(getString(R.string.tv_remaining) + "\n" + apps.size() + "/" + totalCount);
        }
    }

    /**
     * Used when no apps are stored. A rotation loaded from resources starts after 500 ms, and its
     * end handler shows the mode's result.
     */
    private void animateEmptyShreder() {
        Animation rotation = AnimationUtils.loadAnimation(this, R.anim.long_rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The memory baseline is taken at the start so the reading at the end can show the
                // difference.
                if (state == 1) {
                    getMemoryBeforeBoost();
                    freeMemory();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (state == 1) {
                    getMemoryInfo();
                } else if (state == 2) {
                    // Treats a full charge as one day. At 37%, remain = 37 × 86,400,000 / 100 =
                    // 31,968,000 ms, which gives 8 hours, and 532 − 480 = 52, so "8 h 52 min".
                    long day = 1000 * 60 * 60 * 24;
                    try {
                        long remain = batteryLevel * day / 100;

                        long hours = TimeUnit.MILLISECONDS.toHours(remain);
                        long min = TimeUnit.MILLISECONDS.toMinutes(remain) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remain));
                        tvCount.setText(getString(R.string.tv_remaining) + "\n" + hours + " h " + min + " min");
                    } catch (Exception e) {
                        dispachBackKey();
                    }
                } else {
                    // Mode 0 with an empty list has no counter to show, so it shows fixed text.
                    tvCount.setText("Optimized successfully");
                }

                // Leaves 1.5 s to read the result before the exit path runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispachBackKey();
                    }
                }, 1500);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                imgShreder.startAnimation(rotation);
            }
        }, 500);
    }

    private void animateShreder(final RunningApp app) {
        // Makes totalCount full turns over totalCount × 400 + 2000 ms. For 5 apps that is 1800°
        // over 4000 ms, while the icon chain needs 5 × 400 = 2000 ms, so the chain ends before the
        // rotation does.
        ObjectAnimator rotate = ObjectAnimator.ofFloat(imgShreder, "rotation", 0, totalCount * 360);
        rotate.setInterpolator(new AccelerateDecelerateInterpolator());
        rotate.setDuration(totalCount * ANIM_DURATION + 2000);
        rotate.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (state == 1) {
                    getMemoryBeforeBoost();
                    freeMemory();
                }
                // Only the first icon starts here; the rest are chained from animateAppIcons.
                animateAppIcons(mVectors.get((int) (Math.random() * 9)), app);
                imgApp.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // In mode 0 the text is left as is; setCount has already brought the counter down
                // to 0/total.
                if (state == 1) {
                    getMemoryInfo();
                } else if (state == 2) {
                    long day = 1000 * 60 * 60 * 24;
                    try {
                        long remain = batteryLevel * day / 100;

                        long hours = TimeUnit.MILLISECONDS.toHours(remain);
                        long min = TimeUnit.MILLISECONDS.toMinutes(remain) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remain));
                        tvCount.setText(getString(R.string.tv_remaining) + "\n" + hours + " h " + min + " min");
                    } catch (Exception e) {
                        dispachBackKey();
                    }
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dispachBackKey();
                    }
                }, 1500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The pivot is set to the centre inside the delayed runnable so width and height
                // are measured values.
                imgShreder.setPivotX(imgShreder.getWidth() / 2);
                imgShreder.setPivotY(imgShreder.getHeight() / 2);
                rotate.start();
            }
        }, 500);
    }

    /**
     * Shows the interstitial when it is ready, and onAdClosed then finishes; otherwise it finishes
     * at once with RESULT_OK.
     */
    public void dispachBackKey() {
        if (isAdLoaded && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same exit, so pressing it can also show the ad.
        dispachBackKey();
    }

    /**
     * Removes the first stored entry whose package matches and saves the list. The break stops the
     * loop right after the removal, because going on iterating a list modified inside a for-each
     * would throw ConcurrentModificationException. It then asks ActivityManager to kill that
     * package's background processes.
     */
    private void killTask(String packageName) {
        List<RunningApp> apps = Prefs.getFakeRunningApps(this);
        for (RunningApp app : apps) {
            if (app.getPackageName().equals(packageName)) {
                apps.remove(app);
                Prefs.setFakeRunningApps(this, apps);
                break;
            }
        }

        ActivityManager mActivityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mActivityManager.killBackgroundProcesses(packageName);
    }

    /**
     * Calls killBackgroundProcesses for every installed application except this app and those
     * whose flags AND FLAG_SYSTEM equal 1.
     */
    private void killAllTask() {
        List<ApplicationInfo> packages;
        PackageManager pm;
        pm = getPackageManager();
        //get a list of installed apps.
        packages = pm.getInstalledApplications(0);

        ActivityManager mActivityManager =
                (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String myPackage = getApplicationContext().getPackageName();
        for (ApplicationInfo packageInfo : packages) {
            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1)
                continue;
            if (packageInfo.packageName.equals(myPackage))
                continue;
            mActivityManager.killBackgroundProcesses(packageInfo.packageName);
        }
    }

    /**
     * Runs pending finalizers and requests garbage collection in this process only.
     */
    public void freeMemory() {
        System.runFinalization();
        Runtime.getRuntime().gc();
        System.gc();
    }

    /**
     * Used bytes are total minus available, as reported by ActivityManager.
     */
    private void getMemoryBeforeBoost() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        oldTotalRam = mi.totalMem - mi.availMem;
    }

    /**
     * Compares used memory now with the baseline. For example, 2,500,000,000 bytes before and
     * 2,300,000,000 after gives 200,000,000, shown as "200.0 MB" followed by the lowercased
     * action_boost string. If usage grew, it shows fixed text instead. The new reading becomes the
     * baseline.
     */
    private void getMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        long usedRams = mi.totalMem - mi.availMem;
        if (oldTotalRam >= usedRams) {
            // the shown amount is the measured difference
            long freeRams = oldTotalRam - usedRams;
            tvCount.setText(humanReadableByteCount(freeRams, true) + " " + getString(R.string.action_boost).toLowerCase());
        } else {
            tvCount.setText("Optimized successfully");
        }
        oldTotalRam = usedRams;
    }

    /**
     * The unit is 1000 when si is true, otherwise 1024. exp is the floor of the log, which picks
     * the prefix letter. For example, 1,536 bytes gives exp 1, which is "1.5 kB" with si true or
     * "1.5 KiB" with si false. Values below the unit are returned as plain bytes. String.format
     * uses the default locale, so the decimal separator can vary.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Registered in onResume and unregistered in onPause. ACTION_BATTERY_CHANGED is sticky, so
     * registering delivers the current level straight away.
     */
    private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            updateData(intent);
        }
    };

    private void updateData(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 50);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is scaled to a percent: level 45 on scale 50 gives 90. Missing extras default
        // to 50 and 100, giving 50.
        int percent = level * 100 / scale;
        percent = BatteryHack.attemptOnePercentHack(percent);

        // The result of the BatteryHack call is clamped to the range 0 to 100 before it is stored.
        if (percent > 100) {
            percent = 100;
        }
        if (percent < 0) {
            percent = 0;
        }
        batteryLevel = percent;
    }

    @Override
    public void onResume() {
        super.onResume();

        registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterReceiver(mBatInfoReceiver);
    }

    /**
     * All ten vectors share one end point: the shredder's x and y moved up and left by half its
     * size. The starts lie at fixed dp offsets around its edges. The values are used as
     * translationX and translationY of imgApp.
     */
    private List<Vector> getVectors() {
        int toX = (int) (imgShreder.getX() - imgShreder.getWidth() / 2);
        int toY = (int) (imgShreder.getY() - imgShreder.getHeight() / 2);
        int leftX = (int) (imgShreder.getX());
        int rightX = (int) (imgShreder.getX()) + imgShreder.getWidth();
        int topY = (int) (imgShreder.getY());
        int botY = (int) (imgShreder.getY()) + imgShreder.getHeight();

        // Pixels per dp on this screen; at 3.0, an offset of 15 dp becomes 45 px.
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        List<Vector> vectors = new ArrayList<>();
        Vector vector = new Vector(leftX - (int) (5 * dp), topY - (int) (15 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(rightX + (int) (10 * dp), botY + (int) (15 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(leftX + (int) (25 * dp), botY + (int) (5 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(rightX + (int) (5 * dp), topY - (int) (35 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(leftX - (int) (15 * dp), botY + (int) (35 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(leftX + (int) (50 * dp), topY - (int) (15 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(leftX + (int) (100 * dp), botY + (int) (5 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(rightX - (int) (60 * dp), topY - (int) (20 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(leftX - (int) (5 * dp), topY + (int) (100 * dp), toX, toY);
        vectors.add(vector);
        vector = new Vector(rightX + (int) (5 * dp), topY + (int) (130 * dp), toX, toY);
        vectors.add(vector);
        return vectors;
    }

    /**
     * A start and end translation pair for one icon flight.
     */
    private class Vector {
        int fromX;
        int fromY;
        int toX;
        int toY;

        public Vector(int fromX, int fromY, int toX, int toY) {
            this.fromX = fromX;
            this.fromY = fromY;
            this.toX = toX;
            this.toY = toY;
        }
    }
}
