package space.booster.models;

import java.util.List;

/**
 * The apps to stop, as Prefs stores them.
 */
public class AppsToStopObj {

    private List<RunningApp> apps;

    public List<RunningApp> getApps() {
        return apps;
    }

    public void setApps(List<RunningApp> apps) {
        this.apps = apps;
    }
}
