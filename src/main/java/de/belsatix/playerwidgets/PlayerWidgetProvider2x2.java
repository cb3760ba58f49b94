package de.belsatix.playerwidgets;

/**
 * Receiver of the 2x2 widget: the manifest gives it that size's widget info, and
 * PlayerWidgetProvider draws the widgets of every size.
 */
public class PlayerWidgetProvider2x2 extends PlayerWidgetProvider {
}
