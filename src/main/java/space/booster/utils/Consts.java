/*
 * Holds app-wide constants: durations in milliseconds, preference and intent keys, fragment
 * indices, battery extra keys, status and health codes, the database name, and network and ad
 * identifiers. Everything is static, and the private constructor throws, so no instance can be
 * created, even by reflection.
 */
package space.booster.utils;

public class Consts {
    /**
     * Same name and value as the private key in Prefs.
     */
    public static final String KEY_CURRENT_HACK_PREFER_FS = "current_hack_prefer_fs";
    /**
     * Each product is computed in int arithmetic and then widened to long; the largest,
     * FIVE_HOURS, is 5*60*60*1000 = 18,000,000, well inside int range.
     */
    public static final long HALF_HOUR = 30 * 60 * 1000;
    public static final long QUARTER_HOUR = 15 * 60 * 1000;
    public static final long ONE_HOUR = 60 * 60 * 1000;
    public static final long FIVE_HOURS = 5 * 60 * 60 * 1000;
    public static final String LOCK_SCREEN_ACTION = "android.intent.lockscreen";
    /**
     * Equal to ONE_HOUR, 3,600,000 ms.
     */
    public static final long WAIT_TIME = ONE_HOUR;

    private Consts() throws InstantiationException {
        throw new InstantiationException("This class is not for instantiation");
    }

    public static class FRAG {

        /**
         * Fragment indices run from 0 to 8 with no gaps; keep them unique if one is added.
         */
        public static final int FRAGMENT_MAIN = 0;
        public static final int FRAGMENT_APPS_LIST_CLEAN = 1;
        public static final int FRAGMENT_BATTERY = 2;
        public static final int FRAGMENT_COOLING = 3;
        public static final int FRAGMENT_ANIMATION_COOLING = 4;
        public static final int FRAGMENT_CLEAN = 5;
        public static final int FRAGMENT_BOOST = 6;
        public static final int FRAGMENT_SETTINGS = 7;
        public static final int FRAGMENT_LANGUAGES = 8;

    }

    public static class DB {

        public static final String DATABASE_NAME = "cleaner_db";

    }

    public static class BATTERY {

        public static final String EXTRA_HEALTH = "health";
        public static final String EXTRA_LEVEL = "level";
        public static final String EXTRA_SCALE = "scale";

        public static final String EXTRA_PLUGGED = "plugged";
        public static final String EXTRA_STATUS = "status";
        public static final String EXTRA_TEMPERATURE = "temperature";
        public static final String EXTRA_VOLTAGE = "voltage";

        /**
         * STATUS_MAX equals the highest status code, 5, so a valid status lies in 0..5.
         */
        public static final int STATUS_UNPLUGGED = 0;
        public static final int STATUS_UNKNOWN = 1;
        public static final int STATUS_CHARGING = 2;
        public static final int STATUS_DISCHARGING = 3;
        public static final int STATUS_NOT_CHARGING = 4;
        public static final int STATUS_FULLY_CHARGED = 5;
        public static final int STATUS_MAX = 5;

        /**
         * Health codes start at 1; HEALTH_MAX is the highest, 7.
         */
        public static final int HEALTH_UNKNOWN = 1;
        public static final int HEALTH_GOOD = 2;
        public static final int HEALTH_OVERHEAT = 3;
        public static final int HEALTH_DEAD = 4;
        public static final int HEALTH_OVERVOLTAGE = 5;
        public static final int HEALTH_FAILURE = 6;
        public static final int HEALTH_COLD = 7;
        public static final int HEALTH_MAX = 7;
    }

    public static class API {

        public static final String DOMAIN_BASE_URL = "http://news.example/";
        public static final String IMAGE_URL = "http://news.example/files/images/";
        public static final String VIDEO_URL = "http://news.example/files/video/";

        /**
         * getStatialKey in Prefs chooses between STATIAL_ADD_KEY and HELPER_STATIAL_ADD_KEY.
         */
        public static final String STATIAL_ADD_KEY = "YOUR_INTERSTITIAL_AD_UNIT_ID";
        public static final String BANNER_ADD_KEY = "YOUR_BANNER_AD_UNIT_ID";
        public static final String STARTAPP_ADD_KEY = "YOUR_STARTAPP_APP_ID";
        public static final String HELPER_STATIAL_ADD_KEY = "YOUR_HELPER_INTERSTITIAL_AD_UNIT_ID";

    }

}
