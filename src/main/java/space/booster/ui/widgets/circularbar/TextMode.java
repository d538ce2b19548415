/*
 * Choices for the bar's text: fixed text, a percent or a value.
 */
package space.booster.ui.widgets.circularbar;

public enum TextMode {

    TEXT,

    PERCENT,

    VALUE

}
