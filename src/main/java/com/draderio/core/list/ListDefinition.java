package com.draderio.core.list;

import java.util.List;

/**
 * A pick list read from the form folder: its items as code and name, in file order.
 */
public class ListDefinition {
    private final List<String[]> items;

    public ListDefinition(List<String[]> items) {
        this.items = items;
    }

    public List<String[]> getItems() {
        return items;
    }
}
