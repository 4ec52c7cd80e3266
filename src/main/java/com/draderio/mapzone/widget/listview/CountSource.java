/*
 * Reports a record count; getCount returns zero in every case.
 */
package com.draderio.mapzone.widget.listview;

public class CountSource {
    public int getCount() {
        return 0;
    }
}
