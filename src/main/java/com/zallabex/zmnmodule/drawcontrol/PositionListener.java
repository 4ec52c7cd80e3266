package com.zallabex.zmnmodule.drawcontrol;

/**
 * Hears the rows of MultiLevelAdapter: a row tap (onPointRemoved) and its check button
 * (onPointAdded).
 */
public interface PositionListener {
    void onPointAdded(int position);

    void onPointRemoved(int position);
}
