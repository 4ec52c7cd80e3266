// Stand-in for the map engine's renderer: picks each feature's symbol from its attribute record.
package app.map.render;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.map.symbol.Symbol;

public abstract class Renderer {
    /** The fields the renderer reads from each record. */
    public List<String> getFields() {
        return new ArrayList<>();
    }

    /** The symbol of a feature with this record (null record: the default symbol). */
    public abstract Symbol getSymbol(Object record);

    /** A field's value of an attribute record (any record type with getValue(String)). */
    public static String valueOf(Object record, String field) {
        if (record == null || field == null || field.isEmpty()) return null;
        try {
            Method m = record.getClass().getMethod("getValue", String.class);
            Object v = m.invoke(record, field);
            return v == null ? null : v.toString();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
