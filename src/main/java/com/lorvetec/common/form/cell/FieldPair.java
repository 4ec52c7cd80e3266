/*
 * Key/value pair of text whose equality depends on the key alone.
 */
package com.lorvetec.common.form.cell;

public class FieldPair {
    private String key;
    private String value;

    public FieldPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getKey() {
        return key;
    }

    /**
     * Values are ignored and only exact FieldPair instances match, so list searches such as
     * indexOf find a pair by its key.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null || obj.getClass() != FieldPair.class) {
            return false;
        }
        FieldPair pair = (FieldPair) obj;
        return key.equals(pair.key);
    }
}
