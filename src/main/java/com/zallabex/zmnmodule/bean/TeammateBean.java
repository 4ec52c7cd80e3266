/*
 * Plain holder for three string fields and a user_lat/user_lon pair of doubles, each with a getter
 * and setter that copy values in and out without checks.
 */
package com.zallabex.zmnmodule.bean;

//这个类就是讲的组员的信息
public class TeammateBean {

    private String real_name;
    private String user_id;
    private String user_tel;
    /**
     * user_lat and user_lon are primitive doubles, so coordinates that were never set read as 0.0
     * rather than null, which cannot be told apart from a real zero.
     */
    private double user_lat;
    private double user_lon;

    public String getReal_name() {
        return real_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public double getUser_lat() {
        return user_lat;
    }

    public double getUser_lon() {
        return user_lon;
    }

    public String getUser_tel() {
        return user_tel;
    }

    public void setReal_name(String real_name) {
        this.real_name = real_name;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setUser_lat(double user_lat) {
        this.user_lat = user_lat;
    }

    public void setUser_lon(double user_lon) {
        this.user_lon = user_lon;
    }

    public void setUser_tel(String user_tel) {
        this.user_tel = user_tel;
    }
}
