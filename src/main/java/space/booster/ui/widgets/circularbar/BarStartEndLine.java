/*
 * Which ends of the bar get a line: none, start, end or both.
 */
package space.booster.ui.widgets.circularbar;

public enum BarStartEndLine {
    NONE, START, END, BOTH
}
