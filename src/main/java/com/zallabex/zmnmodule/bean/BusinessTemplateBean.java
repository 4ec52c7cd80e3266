/*
 * Describes one business template with its key, display name, icon, version, sort position and
 * JSON definition, and builds such a template from a BusinessCheckEntity. The conversion copies
 * order, version and key directly, and reads the icon and name out of the entity's JSON text.
 */
package com.zallabex.zmnmodule.bean;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务模板，也就是业务类型
 */
public class BusinessTemplateBean {


    public final static String sortOrder_ = "sortOrder";//排序，顺序
    public final static String bnusinessKey_ = "bnusinessKey";//业务的标识
    public final static String bnusinessName_ = "bnusinessName";//业务的名称
    public final static String bnusinessJson_ = "bnusinessJson";//业务模板，业务的json模板
    public final static String icon_ = "icon";
    public final static String bnusinessVersion_ = "bnusinessVersion";
    private Integer id;
    private int sortOrder;
    private String bnusinessKey;
    private String bnusinessName;
    private String bnusinessJson;
    private String icon;
    /**
     * Held as text; mergeBusinessCheckEntity fills it from the entity's version.
     */
    private String bnusinessVersion;

    /**
     * @return The id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id The id
     */
    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * @return The sortOrder
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * @param sortOrder The sortOrder
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }


    /**
     * @return The bnusinessKey
     */
    public String getBnusinessKey() {
        return bnusinessKey;
    }

    /**
     * @param bnusinessKey The bnusinessKey
     */
    public void setBnusinessKey(String bnusinessKey) {
        this.bnusinessKey = bnusinessKey;
    }


    /**
     * @return The bnusinessName
     */
    public String getBnusinessName() {
        return bnusinessName;
    }

    /**
     * @param bnusinessName The bnusinessName
     */
    public void setBnusinessName(String bnusinessName) {
        this.bnusinessName = bnusinessName;
    }

    /**
     * @return The bnusinessJson
     */
    public String getBnusinessJson() {
        return bnusinessJson;
    }

    /**
     * @param bnusinessJson The bnusinessJson
     */
    public void setBnusinessJson(String bnusinessJson) {
        this.bnusinessJson = bnusinessJson;
    }


    public static BusinessTemplateBean mergeBusinessCheckEntity(BusinessCheckEntity businessCheckEntity) {
        // A null entity yields null instead of an empty template.
        if(businessCheckEntity==null){
            return null;
        }
        BusinessTemplateBean businessTemplateBean = new BusinessTemplateBean();
        businessTemplateBean.setSortOrder(businessCheckEntity.getOrder());
        // Concatenating with an empty string turns the version into its text form, so a version of
        // 3 is stored as "3".
        businessTemplateBean.setBnusinessVersion(businessCheckEntity.getVersion() + "");
        businessTemplateBean.setBnusinessKey(businessCheckEntity.getKey());

        try {
            String bussinessJson = businessCheckEntity.getBusinessJson();
            // When the JSON text is empty, the result carries only order, version and key, and its
            // JSON, icon and name stay null.
            if (!TextUtils.isEmpty(bussinessJson)) {
                JSONObject jsonObject = new JSONObject(bussinessJson);
                // These removals change only the local parsed object used to read icon and name;
                // the JSON stored on the template is the entity's original text with those entries
                // still in it.
                jsonObject.remove("color");
                jsonObject.remove("historyview");
                jsonObject.remove("todayview");
                businessTemplateBean.setBnusinessJson(businessCheckEntity.getBusinessJson());
                // getString throws when "icon" or "name" is missing, and the catch below then
                // discards the whole template, including the fields already copied.
                businessTemplateBean.setIcon(jsonObject.getString("icon"));
                businessTemplateBean.setBnusinessName(jsonObject.getString("name"));
            }

        } catch (JSONException e) {
            // Any JSON failure, whether unparseable text or a missing key, makes the method return
            // null.
            businessTemplateBean = null;
            e.printStackTrace();
        }
        return businessTemplateBean;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBnusinessVersion() {
        return bnusinessVersion;
    }

    public void setBnusinessVersion(String bnusinessVersion) {
        this.bnusinessVersion = bnusinessVersion;
    }
}
