package com.draderio.mapzone.mzlistview_new.jianchi2;

import java.io.Serializable;

/**
 * One kind counted under each value of a tally, titled by its name.
 */
public class JianChiItem implements Serializable {
    private final String name;

    public JianChiItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
