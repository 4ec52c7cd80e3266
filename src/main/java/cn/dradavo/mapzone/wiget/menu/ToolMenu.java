package cn.dradavo.mapzone.wiget.menu;

/**
 * A tool menu of the map home: the home screen builds its items (ToolMenuItem) for the map's
 * coordinate system when the menu opens.
 */
public class ToolMenu {
}
