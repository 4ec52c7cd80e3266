/*
 * Extends LoginInfo with string fields and one Integer id, each exposed through a getter and
 * setter that add no checks. Beside them sits a list of public string constants giving a key name
 * for most fields. Most keys equal their field name, but a few differ, and one has no field at
 * all.
 */
package com.zallabex.zmnmodule.bean;

import cn.dradavo.mapzoneloginmodule.LoginInfo;

/**
 * getZqcode and setZqcode override LoginInfo's methods, so code holding this object as a LoginInfo
 * reads and writes the zqcode field declared here.
 */
public class XhUser extends LoginInfo {

    /**
     * id is an Integer, so it is null until set, and no key constant is declared for it.
     */
    private Integer id;
    private String user_id;
    /**
     * Held as a plain string with no transformation on set or get.
     */
    private String user_password;
    private String user_phone_num;
    private String user_status;
    private String user_role;
    private String user_department;
    private String layer_version;
    /**
     * sheng_*, shi_* and xian_* each come as a code and name pair; nothing here keeps a code and
     * its name in step.
     */
    private String sheng_code;
    private String sheng_name;
    private String shi_code;
    private String shi_name;
    private String xian_code;
    private String xian_name;
    private String org_id;
    private String org_bh;
    private String sos_call_phone;
    /**
     * enable_trtccalling is a String, not a boolean; callers decide which text values switch it
     * on.
     */
    private String enable_trtccalling;
    private String sos_sms_phone;
    private String position;
    private String real_name;
    private String education;
    private String maritalStatus;
    private String sex;
    private String nation;
    private String drawingReviewNo;
    private String org_name;
    /**
     * function_list and tianditu_tk are public, so other code can assign them directly and skip
     * their setters; any logic added to those setters would then be bypassed.
     */
    public String function_list;

    public String tianditu_tk;


    /**
     * Backs the overridden zqcode accessors, so this is the value LoginInfo callers get from
     * getZqcode.
     */
    private String zqcode;
    private String user_email;
    private String user_linkman;


    /**
     * Each key below equals its field name without the trailing underscore, except where noted;
     * renaming a field does not update its key.
     */
    public static final String user_id_ = "user_id";
    public static final String user_password_ = "user_password";
    public static final String user_phone_num_ = "user_phone_num";
    public static final String user_status_ = "user_status";
    public static final String user_role_ = "user_role";
    public static final String user_department_ = "user_department";
    public static final String layer_version_ = "layer_version";
    public static final String sheng_code_ = "sheng_code";
    public static final String sheng_name_ = "sheng_name";
    public static final String shi_code_ = "shi_code";
    public static final String shi_name_ = "shi_name";
    public static final String xian_code_ = "xian_code";
    public static final String xian_name_ = "xian_name";
    public static final String org_id_ = "org_id";
    public static final String org_bh_ = "org_bh";
    public static final String sos_call_phone_ = "sos_call_phone";
    public static final String sos_sms_phone_ = "sos_sms_phone";

    public static final String enable_trtccalling_ = "enable_trtccalling";



    public static final String real_name_ = "real_name";
    public static final String education_ = "education";
    public static final String maritalStatus_ = "maritalStatus";
    public static final String sex_ = "sex";
    public static final String nation_ = "nation";
    public static final String drawingReviewNo_ = "drawingReviewNo";
    public static final String position_ = "position";

    public static final String org_name_ = "org_name";

    /**
     * The key for function_list differs from the field name, so a lookup by the field name would
     * not find it.
     */
    public static final String function_list_ = "func_arg_authority";

    /**
     * tianditu_tk also has a key that differs from its field name.
     */
    public static final String tianditu_tk_ = "tdt_tk";

    /**
     * zqInfo_ has no matching field or accessor in this class.
     */
    public static final String zqInfo_ = "zqInfo";
    public static final String zqcode_ = "zqcode";
    public static final String user_email_ = "user_email";
    public static final String user_linkman_ = "user_linkman";

    /**
     * Getters return stored values as they are, so any field that was never set returns null.
     */
    public String getDrawingReviewNo() {
        return drawingReviewNo;
    }
    public String getEducation() {
        return education;
    }

    public String getEnable_trtccalling() {
        return enable_trtccalling;
    }

    public String getFunction_list() {
        return function_list;
    }

    public Integer getId() {
        return id;
    }

    public String getLayer_version() {
        return layer_version;
    }

    public String getMaritalStatus() {
        return maritalStatus;
    }

    public String getNation() {
        return nation;
    }

    public String getOrg_bh() {
        return org_bh;
    }

    public String getOrg_id() {
        return org_id;
    }

    public String getOrg_name() {
        return org_name;
    }

    public String getPosition() {
        return position;
    }

    public String getReal_name() {
        return real_name;
    }

    public String getSex() {
        return sex;
    }

    public String getSheng_code() {
        return sheng_code;
    }

    public String getSheng_name() {
        return sheng_name;
    }

    public String getShi_code() {
        return shi_code;
    }

    public String getShi_name() {
        return shi_name;
    }

    public String getSos_call_phone() {
        return sos_call_phone;
    }

    public String getSos_sms_phone() {
        return sos_sms_phone;
    }

    public String getTianditu_tk() {
        return tianditu_tk;
    }

    public String getUser_department() {
        return user_department;
    }

    public String getUser_email() {
        return user_email;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_linkman() {
        return user_linkman;
    }

    public String getUser_password() {
        return user_password;
    }

    public String getUser_phone_num() {
        return user_phone_num;
    }

    public String getUser_role() {
        return user_role;
    }

    public String getUser_status() {
        return user_status;
    }

    public String getXian_code() {
        return xian_code;
    }

    public String getXian_name() {
        return xian_name;
    }

    /**
     * Calls made through a LoginInfo reference land here and return this class's zqcode field.
     */
    @Override
    public String getZqcode() {
        return zqcode;
    }

    /**
     * Setters store their argument unchanged, including null, and touch no other field.
     */
    public void setDrawingReviewNo(String drawingReviewNo) {
        this.drawingReviewNo = drawingReviewNo;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public void setEnable_trtccalling(String enable_trtccalling) {
        this.enable_trtccalling = enable_trtccalling;
    }

    public void setFunction_list(String function_list) {
        this.function_list = function_list;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLayer_version(String layer_version) {
        this.layer_version = layer_version;
    }

    public void setMaritalStatus(String maritalStatus) {
        this.maritalStatus = maritalStatus;
    }

    public void setNation(String nation) {
        this.nation = nation;
    }

    public void setOrg_bh(String org_bh) {
        this.org_bh = org_bh;
    }

    public void setOrg_id(String org_id) {
        this.org_id = org_id;
    }

    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setSheng_code(String sheng_code) {
        this.sheng_code = sheng_code;
    }

    public void setSheng_name(String sheng_name) {
        this.sheng_name = sheng_name;
    }

    public void setShi_code(String shi_code) {
        this.shi_code = shi_code;
    }

    public void setShi_name(String shi_name) {
        this.shi_name = shi_name;
    }

    public void setSos_call_phone(String sos_call_phone) {
        this.sos_call_phone = sos_call_phone;
    }

    public void setSos_sms_phone(String sos_sms_phone) {
        this.sos_sms_phone = sos_sms_phone;
    }

    public void setTianditu_tk(String tianditu_tk) {
        this.tianditu_tk = tianditu_tk;
    }

    public void setUser_department(String user_department) {
        this.user_department = user_department;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_linkman(String user_linkman) {
        this.user_linkman = user_linkman;
    }

    public void setUser_password(String user_password) {
        this.user_password = user_password;
    }

    public void setUser_phone_num(String user_phone_num) {
        this.user_phone_num = user_phone_num;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public void setUser_status(String user_status) {
        this.user_status = user_status;
    }

    public void setXian_code(String xian_code) {
        this.xian_code = xian_code;
    }

    public void setXian_name(String xian_name) {
        this.xian_name = xian_name;
    }

    /**
     * Overrides LoginInfo's setter, so a zqcode set through a LoginInfo reference is stored in
     * this class's field and is what getZqcode returns.
     */
    @Override
    public void setZqcode(String zqcode) {
        this.zqcode = zqcode;
    }
}
