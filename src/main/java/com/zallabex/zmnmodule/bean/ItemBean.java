/*
 * Represents one department in a tree: its own id, its parent id in pid, its department code and
 * name, and flags for checked, expanded and index state and for being the lowest level. Both
 * constructors compute level once, from the department code relative to the org_bh of the user
 * that UserSession holds at that moment, so a later change of user does not update it; setLevel
 * can override it. chilCount starts at 0 and changes only through its setter.
 */
package com.zallabex.zmnmodule.bean;

import com.alibaba.fastjson.JSONObject;
import com.zallabex.zmnmodule.login2.UserSession;

//子像对象
/*"department_id":"",//部门id
              "department_bh":"",//部门编号
              "department_pid":"",//父部门id
              "department_name":"",//部门名称*/
public class ItemBean {
    private String department_bh;
    private String department_name;

    private int level;//根据部门码判断其级别
    private String id;
    private String pid;
    private int chilCount;//子数量

    private boolean isIndex = false;
    private boolean isChecked = false;
    private boolean isExpand = false;
    private boolean is_end_level = false;//是否最底层级


    public ItemBean(String id, String pid, String department_bh, String department_name) {

        this.id = id;
        this.pid = pid;
        this.department_bh = department_bh;
        this.department_name = department_name;
        // department_bh must not be null here, since getLevel calls methods on it.
        level = getLevel(this.department_bh);
    }

    public int getChilCount() {
        return chilCount;
    }

    public String getDepartment_bh() {
        return department_bh;
    }

    public String getDepartment_name() {
        return department_name;
    }

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isExpand() {
        return isExpand;
    }

    public boolean isIndex() {
        return isIndex;
    }

    public boolean isIs_end_level() {
        return is_end_level;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setChilCount(int chilCount) {
        this.chilCount = chilCount;
    }

    public void setDepartment_bh(String department_bh) {
        this.department_bh = department_bh;
    }

    public void setDepartment_name(String department_name) {
        this.department_name = department_name;
    }

    public void setExpand(boolean expand) {
        isExpand = expand;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIndex(boolean index) {
        isIndex = index;
    }

    public void setIs_end_level(boolean is_end_level) {
        this.is_end_level = is_end_level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    @Override
    public String toString() {
        return "ItemBean{" +
                "department_bh='" + department_bh + '\'' +
                ", department_name='" + department_name + '\'' +
                ", level=" + level +
                ", id='" + id + '\'' +
                ", pid='" + pid + '\'' +
                ", chilCount=" + chilCount +
                ", isIndex=" + isIndex +
                ", isChecked=" + isChecked +
                ", isExpand=" + isExpand +
                '}';
    }

    /**
     * 获取层级，主要是是否子父类用到
     * @param department_bh2
     * @return
     */
    public int getLevel(String department_bh2) {
        // With no session user, org_bh is empty and every department code gets level 0.
        XhUser xhUser=UserSession.getInstance().getUser();
        String org_bh =xhUser==null?"" : xhUser.getOrg_bh();
        if (department_bh2.equalsIgnoreCase(org_bh)) {
            return 0;
        }
        if (!org_bh.isEmpty() && department_bh2.contains(org_bh)) {
            // Start and end are both shifted back by one, so the slice length is the code length
            // minus the org code length. For example, a 12-character code under a 4-character org
            // code gives substring(3, 11), eight characters, and so level 2. contains matches
            // anywhere in the code and is case sensitive, unlike the equality test above.
            String child = department_bh2.substring(org_bh.length() - 1, department_bh2.length() - 1);
            // 每一级部门编码占 4 位
            return child.length() / 4;
        }
        // Codes that do not contain the org code also get 0, the same level as the org itself.
        return 0;
    }

    public int getLevel() {
        return level;
    }



    /**
     * 将数据解析成单独对象
     *
     * @param jsonObject
     */
    public ItemBean(JSONObject jsonObject) {

        // With a null object every field keeps its default, leaving the strings null and level 0.
        if (null != jsonObject) {
            setId(jsonObject.getString("department_id"));
            setPid(jsonObject.getString("department_pid"));
            this.department_bh = jsonObject.getString("department_bh");
            this.department_name = jsonObject.getString("department_name");
            // is_end_level is read from the JSON here, while the other constructor leaves it
            // false.
            this.is_end_level = jsonObject.getBoolean("is_end_level");
            this.level = getLevel(this.department_bh);


        }


    }
}
