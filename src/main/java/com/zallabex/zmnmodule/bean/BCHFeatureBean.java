/*
 * Pairs a Geometry2 with a selection flag and a number for its area or length. The flag starts
 * false and the number starts at 0.0; nothing here computes the number from the geometry, so it
 * stays 0.0 until setiGeometryAreaOrLength is called.
 */
package com.zallabex.zmnmodule.bean;

import geo.mobile.map.sdk.core.data.geometry.Geometry2;

public class BCHFeatureBean {
    private boolean isCheck = false;
    private Geometry2 iGeometry;
    private double iGeometryAreaOrLength;

    public BCHFeatureBean(Geometry2 iGeometry) {
        this.iGeometry = iGeometry;
    }

    public Geometry2 getiGeometry() {
        return iGeometry;
    }

    public double getiGeometryAreaOrLength() {
        return iGeometryAreaOrLength;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }

    public void setiGeometry(Geometry2 iGeometry) {
        this.iGeometry = iGeometry;
    }

    public void setiGeometryAreaOrLength(double iGeometryAreaOrLength) {
        this.iGeometryAreaOrLength = iGeometryAreaOrLength;
    }
}
