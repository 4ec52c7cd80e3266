package cn.dradavo.mapzone.bean;

import android.text.TextUtils;

/** An entry of a record's tool menu: its kind, name and icon. One with no name only fills a cell. */
public class DetailsMenusBean {
    private final int type;
    private final String menuName;
    private final int menuImgResourceId;

    public DetailsMenusBean(int type, String menuName, int menuImgResourceId) {
        this.type = type;
        this.menuName = menuName;
        this.menuImgResourceId = menuImgResourceId;
    }

    public String getMenuName() {
        return menuName;
    }

    public int getMenuImgResourceId() {
        return menuImgResourceId;
    }

    public boolean isEmpty() {
        return TextUtils.isEmpty(menuName);
    }
}
