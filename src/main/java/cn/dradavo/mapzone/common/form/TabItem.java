package cn.dradavo.mapzone.common.form;

/**
 * One form of a table as its form source lists them: the form's id (code) and the title of its
 * tab.
 */
public class TabItem {
    public String code;
    public String title;

    public TabItem(String code, String title) {
        this.code = code;
        this.title = title;
    }
}
