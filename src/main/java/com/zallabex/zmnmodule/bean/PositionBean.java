package com.zallabex.zmnmodule.bean;

/**
 * One live position sent by sendUserPosition.do: x, y and the time as yyyyMMddHHmmss.
 */
public class PositionBean {
    private double x;
    private double y;
    private String ts;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
