package space.booster.models;

import java.util.List;

/**
 * The last scan's running apps, as Prefs stores them.
 */
public class RunningAppsObj {

    private List<RunningApp> apps;

    public List<RunningApp> getApps() {
        return apps;
    }

    public void setApps(List<RunningApp> apps) {
        this.apps = apps;
    }
}
