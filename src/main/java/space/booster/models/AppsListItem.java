package space.booster.models;

/**
 * An app found by the cache scan, with the bytes in its cache folder.
 */
public class AppsListItem {

    private String packageName;
    private String applicationName;
    private long cacheSize;

    public AppsListItem(String packageName, String applicationName, long cacheSize) {
        this.packageName = packageName;
        this.applicationName = applicationName;
        this.cacheSize = cacheSize;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public long getCacheSize() {
        return cacheSize;
    }
}
