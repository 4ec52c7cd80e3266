/*
 * Named list of key/value field pairs, as returned by a form data source; the list is stored and
 * returned as passed.
 */
package com.lorvetec.common.form.cell;

import java.util.List;

public class FieldGroup {

    private String name;
    private List<FieldPair> pairs;

    public FieldGroup(String name, List<FieldPair> pairs) {
        this.name = name;
        this.pairs = pairs;
    }

    public String getName() {
        return name;
    }

    public List<FieldPair> getPairs() {
        return pairs;
    }
}
