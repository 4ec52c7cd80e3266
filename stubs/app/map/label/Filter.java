// Stand-in for the map engine's label expression: field names in brackets with text between,
// e.g. "[NAME]-[CODE]", filled from a feature's attribute record.
package app.map.label;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.map.render.Renderer;

public class Filter {
    private static final Pattern FIELD = Pattern.compile("\\[([^\\]]+)\\]");
    private String expression;

    public Filter(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }

    /** withBrackets: the fields as "[A],[B]"; else "A,B". */
    public String getText(boolean withBrackets) {
        StringBuilder sb = new StringBuilder();
        Matcher m = FIELD.matcher(expression);
        while (m.find()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(withBrackets ? m.group(0) : m.group(1));
        }
        return sb.toString();
    }

    /** The label of a record: each [FIELD] replaced by its value. */
    public String format(Object record) {
        Matcher m = FIELD.matcher(expression);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String v = Renderer.valueOf(record, m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
