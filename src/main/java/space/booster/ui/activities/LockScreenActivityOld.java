package space.booster.ui.activities;

/**
 * The lock screen under the name that LockScreenReceiver's older path starts.
 */
public class LockScreenActivityOld extends LockscreenActivity {
}
