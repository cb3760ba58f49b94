package de.belsatix.playerwidgets;

/**
 * Receiver of the 1x1 widget: the manifest gives it that size's widget info, and
 * PlayerWidgetProvider draws the widgets of every size.
 */
public class PlayerWidgetProvider1x1 extends PlayerWidgetProvider {
}
