package cn.dradavo.mapzone.config;

/**
 * One entry of the main menu (APPConfiguration.MainMenu.list): the action it runs and the title
 * shown for it.
 */
public class ConfigMenu {
    public String action;
    public String title;

    public ConfigMenu(String action, String title) {
        this.action = action;
        this.title = title;
    }
}
