/*
 * States of a progress animation, including spinning-to-animating transitions.
 */
package space.booster.ui.widgets.circularbar;

public enum AnimationState {
    IDLE,
    SPINNING,
    END_SPINNING,
    END_SPINNING_START_ANIMATING,
    START_ANIMATING_AFTER_SPINNING,
    ANIMATING
}
