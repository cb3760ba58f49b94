package de.belsatix.playerwidgets;

/**
 * Receiver of the 4x2 widget: the manifest gives it that size's widget info, and
 * PlayerWidgetProvider draws the widgets of every size.
 */
public class PlayerWidgetProvider4x2 extends PlayerWidgetProvider {
}
