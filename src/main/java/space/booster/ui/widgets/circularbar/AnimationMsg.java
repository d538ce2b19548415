/*
 * Message kinds for spinning, setting values and animation ticks.
 */
package space.booster.ui.widgets.circularbar;

enum AnimationMsg {
    START_SPINNING, STOP_SPINNING, SET_VALUE, SET_VALUE_ANIMATED, TICK

}
