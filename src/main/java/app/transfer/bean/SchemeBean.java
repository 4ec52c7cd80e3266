/*
 * Holds one download scheme as the server lists it: its creation time, enable flag, id and name.
 * All four are set once by the constructor and are only read afterwards, since there are no
 * setters.
 */
package app.transfer.bean;

/**
 * 服务器上的一个数据下载方案（v1/schemes.do 的一项）
 */
public class SchemeBean {
    private String createTime;
    /** 1 可用；列表按它逆序排列 */
    private int enable;
    private String schemeID;
    private String schemeName;

    public SchemeBean(String createTime, int enable, String schemeID, String schemeName) {
        this.createTime = createTime;
        this.enable = enable;
        this.schemeID = schemeID;
        this.schemeName = schemeName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getEnable() {
        return enable;
    }

    public String getSchemeId() {
        return schemeID;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
