package space.booster.models;

/**
 * An app seen running, with how long ago it was last used in milliseconds.
 */
public class RunningApp {

    private String packageName;
    private String applicationName;
    private long upTime;

    public RunningApp(String packageName, String applicationName, long upTime) {
        this.packageName = packageName;
        this.applicationName = applicationName;
        this.upTime = upTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public long getUpTime() {
        return upTime;
    }

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }
}
