/*
 * Receives confirmed X, Y and height values; GpsEditDialog dismisses when the result is false.
 */
package com.lorvetec.common.dialog;

public interface GpsResultListener {
    boolean onLocationConfirmed(double x, double y, double h);
}
