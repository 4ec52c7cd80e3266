/*
 * Holds one contact record as eight strings: a user's id, name, phone, role, title and online
 * state, plus a department code and name. One constructor fills them all at once, and each field
 * has its own getter and setter. No field is checked, trimmed or converted, so callers read back
 * exactly the text they passed in.
 */
package com.zallabex.zmnmodule.bean;

public class AddressBean {
  private  String user_id;
  private String user_name;
  private String user_tel;
  private String department_bh;
  private String department_name;
  private String user_role;
  /**
   * Kept as text rather than a boolean, and nothing here interprets its value, so readers must
   * agree on its format with whoever sets it.
   */
  private String is_online;
  private String user_title;

    /**
     * Every parameter is a String, so the compiler cannot catch two arguments passed in swapped
     * order; keep callers in the order listed here.
     */
    public AddressBean(String user_id,String user_name,String user_tel,String department_bh,String department_name,
                       String user_role,String is_online, String user_title){
        this.user_id =user_id;
        this.user_name = user_name;
        this.user_tel = user_tel;
        this.department_bh  = department_bh;
        this.department_name = department_name;
        this.user_role = user_role;
        this.is_online = is_online;
        this.user_title = user_title;
    }
    /**
     * Leaves every field null until the setters are called.
     */
    public AddressBean(){

    }

    public String getDepartment_bh() {
        return department_bh;
    }

    public String getDepartment_name() {
        return department_name;
    }

    public String getIs_online() {
        return is_online;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getUser_role() {
        return user_role;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public String getUser_title() {
        return user_title;
    }

    public void setDepartment_bh(String department_bh) {
        this.department_bh = department_bh;
    }

    public void setDepartment_name(String department_name) {
        this.department_name = department_name;
    }

    public void setIs_online(String is_online) {
        this.is_online = is_online;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public void setUser_role(String user_role) {
        this.user_role = user_role;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }

    public void setUser_title(String user_title) {
        this.user_title = user_title;
    }
}
