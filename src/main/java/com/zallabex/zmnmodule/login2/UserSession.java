/*
 * Keeps the current user and login token for the process and builds them from server JSON replies.
 * parseLoginResponse stores the token and hands the server list, submit rules and business version
 * to ServerAddressManager, BusinessCheckManager and ServerConfig. parseUserInfo fills the user
 * profile from a later reply and saves it to the cache table. getUser reads that table when no
 * user is held, so the save calls keep memory and storage in step.
 */
package com.zallabex.zmnmodule.login2;

import cn.dradavo.mapzone.project.ServerConfig;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.network2.ServerAddressManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {
    private static UserSession instance;
    private XhUser user;
    private String token;

    private UserSession() {
    }

    public static UserSession getInstance() {
        if (instance == null) {
            synchronized (UserSession.class) {
                if (instance == null) {
                    instance = new UserSession();
                }
            }
        }
        return instance;
    }

    public void setUser(XhUser user) {
        this.user = user;
    }

    /**
     * Falls back to the cache table's current user, then to a new empty XhUser, so it never
     * returns null; the result is the live session object shared by every caller.
     */
    public XhUser getUser() {
        if (user == null) {
            user = DatabaseManager.getInstance().getCacheTable().getCurrentUser();
        }
        if (user == null) {
            user = new XhUser();
        }
        return user;
    }

    public String getToken() {
        return token == null ? "" : token;
    }

    /**
     * All four fields are read before any state changes, so a non-array reply, an empty array or a
     * missing key throws JSONException and returns false with the session untouched.
     */
    public boolean parseLoginResponse(String response) {
        try {
            JSONArray userArr = new JSONArray(response);

            JSONObject firstObj = (JSONObject) userArr.get(0);
            String token = firstObj.get("token").toString();

            String server_address = firstObj.getString("server_address");

            String submit_rules = firstObj.getString("submit_rules");

            String business_version = firstObj.getString("business_version");


            // The token is set before setLoginInfo so the user passed on already carries it.
            UserSession.getInstance().setToken(token);
            LoginSet.userLogin.setLoginInfo(UserSession.getInstance().getUser());

            // server_address is passed whole; ServerAddressManager splits it on commas and ignores
            // it once servers are loaded.
            ServerAddressManager.getInstance().loadServers(server_address);

            BusinessCheckManager.getInstance().setCheckKeys(business_version);
            BusinessCheckManager.getInstance().setSyncStatus(submit_rules);

            if (server_address.contains("http://")) {
                ServerConfig.setServerAddress(server_address.split("http://")[1]);
            } else {
                ServerConfig.setServerAddress(server_address);
            }


            LoginState.getInstance().setState(0);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only touches a user already held in memory; with none, the token stays here and reaches the
     * user later through getToken, as parseUserInfo does.
     */
    public void setToken(String token) {
        this.token = token;
        if (user != null) {
            user.setToken(token);
            this.user.setUser(this.user.getUser_phone_num());
            this.user.setPwd(this.user.getUser_password());
        }
    }

    /**
     * Writes the version onto the session user and saves that user to the cache table; any
     * exception returns false.
     */
    public boolean updateLayerVersion(String version) {
        try {
            XhUser user = getUser();
            if (user == null) {
                user = new XhUser();
            }
            user.setLayer_version(version);
            UserSession.getInstance().setUser(user);
            DatabaseManager.getInstance().getCacheTable().saveUser(user);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The ten fields from user_id to position are required, and a missing one makes the method
     * return false; the rest are optional.
     */
    public boolean parseUserInfo(String resultData, String layer_version) {
        try {
            XhUser temp;
            JSONArray userArr = new JSONArray(resultData);

            JSONObject firstObj = (JSONObject) userArr.get(0);

            temp = getUser();
            if (temp == null) {
                temp = new XhUser();
            }

            temp.setUser_id(firstObj.getString("user_id"));
            temp.setReal_name(firstObj.getString("real_name"));
            temp.setUser_department(firstObj.getString("user_department"));
            temp.setSos_sms_phone(firstObj.getString("sos_sms_phone"));
            temp.setSos_call_phone(firstObj.getString("sos_call_phone"));
            temp.setSex(firstObj.getString("sex"));
            temp.setEducation(firstObj.getString("education"));
            temp.setNation(firstObj.getString("nation"));
            temp.setMaritalStatus(firstObj.getString("maritalStatus"));
            temp.setPosition(firstObj.getString("position"));

            if (firstObj.has("enable_trtccalling")) {
                temp.setEnable_trtccalling(firstObj.getString("enable_trtccalling"));
            }

            // When org_id is present, org_bh and org_name become required too, and only then is
            // layer_version applied.
            if (firstObj.has("org_id")) {
                temp.setOrg_id(firstObj.getString("org_id"));
                temp.setOrg_bh(firstObj.getString("org_bh"));
                temp.setOrg_name(firstObj.getString("org_name"));
                temp.setLayer_version(layer_version);
            }

            if (firstObj.has("zqcode")) {
                temp.setZqcode(firstObj.getString("zqcode"));
            }

            if (firstObj.has("zqInfo")) {
                temp.setZqInfo(firstObj.getString("zqInfo"));
            }

            if (firstObj.has("user_role")) {
                temp.setUser_role(firstObj.getString("user_role"));
            }
            if (firstObj.has("func_arg_authority")) {
                temp.setFunction_list(firstObj.getString("func_arg_authority"));
            }

            if (firstObj.has("tdt_tk")) {
                temp.setTianditu_tk(firstObj.getString("tdt_tk"));
            }
            if (firstObj.has("drawingReviewNo")) {
                temp.setDrawingReviewNo(firstObj.getString("drawingReviewNo"));
            }
            // Copies phone, password, current token and real name into the XhUser's login fields
            // before it replaces the session user and is saved.
            temp.setUser(temp.getUser_phone_num());
            temp.setPwd(temp.getUser_password());
            temp.setToken(UserSession.getInstance().getToken());
            temp.setUserName(temp.getReal_name());

            UserSession.getInstance().setUser(temp);
            DatabaseManager.getInstance().getCacheTable().saveUser(temp);
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
