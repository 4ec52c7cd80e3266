package cn.dradavo.mapzoneloginmodule;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 登录信息：用户名、密码、token 与 getUserInfo 返回的用户及政区信息
 */
public class LoginInfo implements Serializable {
    /** 3DES 密钥（占位值） */
    private static final String DES3_KEY = "LOGININFO_DES3_KEY_PLACE";

    private String user;
    private String pwd;
    private String token;
    private String userID;
    private String userName;
    private String userTel;
    private String zqcode;
    private String zqInfo;
    private String actionData;
    private String projectData;
    private long lastLoginTime;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserTel() {
        return userTel;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public String getZqcode() {
        return zqcode;
    }

    public void setZqcode(String zqcode) {
        this.zqcode = zqcode;
    }

    public String getZqInfo() {
        return zqInfo;
    }

    public void setZqInfo(String zqInfo) {
        this.zqInfo = zqInfo;
    }

    public void setActionData(String actionData) {
        this.actionData = actionData;
    }

    public void setProjectData(String projectData) {
        this.projectData = projectData;
    }

    public void setLastLoginTime(long lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("user", user);
            json.put("pwd", pwd);
            json.put("token", token);
            json.put("userID", getUserID());
            json.put("userName", getUserName());
            json.put("userTel", userTel);
            json.put("zqcode", getZqcode());
            json.put("zqInfo", getZqInfo());
            json.put("actionData", actionData);
            json.put("projectData", projectData);
            json.put("lastLoginTime", lastLoginTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 登录信息 json 经 3DES 加密后的 Base64 文本
     */
    public String infoDes3Json() {
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DES3_KEY.getBytes(StandardCharsets.UTF_8), "DESede"));
            byte[] encrypted = cipher.doFinal(toJsonString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
