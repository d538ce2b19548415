/*
 * Callback taking an AnimationState, for reacting to animation changes.
 */
package space.booster.ui.widgets.circularbar;

public interface AnimationStateChangedListener {
    void onAnimationStateChanged(AnimationState state);
}
