package cn.dradavo.mapzone.wiget.menu;

/**
 * One entry of a ToolMenu.
 */
public class ToolMenuItem {
}
