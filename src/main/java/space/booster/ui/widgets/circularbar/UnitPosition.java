/*
 * Six placements for the unit text: above, below, or four corners.
 */
package space.booster.ui.widgets.circularbar;

public enum UnitPosition {

    TOP,

    BOTTOM,

    LEFT_TOP,

    RIGHT_TOP,

    LEFT_BOTTOM,

    RIGHT_BOTTOM

}
