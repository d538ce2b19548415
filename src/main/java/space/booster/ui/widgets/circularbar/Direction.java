package space.booster.ui.widgets.circularbar;

/**
 * Direction in which the circular bar runs.
 */
public enum Direction {

    CW, // Clockwise

    CCW // Counter Clockwise

}
