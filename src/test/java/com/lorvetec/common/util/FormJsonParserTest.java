/*
 * Robolectric tests of FormJsonParser and RangeRule. They parse a four-field form and check its
 * submit mode, fields, options, range rule and cascade link, plus a round trip through toJson.
 * They check that a broken or mistyped form returns null with a reason recorded in ItemRegistry,
 * and that range ends are open or closed as written.
 */
package com.lorvetec.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.rule.RangeRule;
import com.lorvetec.common.model.ItemRegistry;
import com.lorvetec.common.panel.rule.NumberItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FormJsonParserTest {
    /**
     * save_type is submit_save, and the options give a list for name. count has range [0,100] with
     * error_handling 2, and county links to prov through parent_field.
     */
    private static final String FORM = "{\"form_id\":\"F1\",\"form_name\":\"样地\",\"save_type\":\"submit_save\","
            + "\"options\":{\"name\":[\"张三\"]},"
            + "\"views\":[{\"type\":\"text\",\"title\":\"名称\",\"data_key\":\"name\",\"state\":\"y\"},"
            + "{\"type\":\"int\",\"title\":\"株数\",\"data_key\":\"count\",\"range\":\"[0,100]\",\"error_handling\":\"2\"},"
            + "{\"type\":\"single_selection\",\"title\":\"省\",\"data_key\":\"prov\",\"dictionary_key\":\"XZQ\"},"
            + "{\"type\":\"single_selection\",\"title\":\"县\",\"data_key\":\"county\",\"parent_field\":\"prov\"}]}";

    @Test
    public void formReadsBackAsWrittenWithRulesAndCascade() {
        FormDefinition form = FormJsonParser.parse(FORM, ItemRegistry.getInstance());
        assertTrue(form.isSubmitSave());
        FormTab page = form.getPage(0);
        assertEquals(4, page.getWidgets().size());
        // Looking up "NAME" finds the field written as "name", so findWidget matches keys
        // regardless of case; state "y" makes isStateOne true.
        assertTrue(page.findWidget("NAME").isStateOne());
        assertEquals("[张三]", page.getSourceKeys("name").toString());

        FormCell count = page.findWidget("count");
        assertEquals(FormCell.TYPE_INT, count.getType());
        RangeRule range = count.getRange();
        // 100 passes because of the closed upper end and 150 fails, while error_handling "2" reads
        // back as LEVEL_REFUSE.
        assertTrue(range.check(count, "100"));
        assertFalse(range.check(count, "150"));
        assertEquals(NumberItem.LEVEL_REFUSE, range.getLevel());

        // parent_field resolves to the very same prov cell object.
        assertSame(page.findWidget("prov"), page.findWidget("county").getLinkedCell());
        // Serialising with toJson and parsing again keeps the range text "[0,100]".
        assertEquals("[0,100]", FormJsonParser.parse(form.toJson().toString(), ItemRegistry.getInstance())
                .getPage(0).findWidget("count").getRange().toString());
    }

    @Test
    public void brokenFormIsRefusedWithItsReason() {
        ItemRegistry errors = ItemRegistry.getInstance();
        // A form without form_id returns null and leaves its reason as the registry's first item
        // label; plain text that is not JSON also returns null.
        assertNull(FormJsonParser.parse("{\"views\":[]}", errors));
        assertEquals("表单解析失败：缺少 form_id。", errors.getFirstItemLabel());
        assertNull(FormJsonParser.parse("not json", errors));
    }

    /** A form whose line has a mistyped colour is refused with the reason, as a broken form is. */
    @Test
    public void mistypedColourIsRefusedWithItsReason() {
        ItemRegistry errors = ItemRegistry.getInstance();
        assertNull(FormJsonParser.parse("{\"form_id\":\"F2\",\"views\":[{\"type\":\"line\",\"bg_color\":\"#FF3366C\"}]}", errors));
        assertTrue(errors.getFirstItemLabel().startsWith("表单解析失败："));
    }

    @Test
    public void rangeEndsAreOpenOrClosedAsWritten() {
        RangeRule r = RangeRule.parse("(0,10]");
        // "(" excludes 0 and "]" includes 10. "[5,)" has no upper end, so 1e9 passes, and "0-10"
        // is not bracket syntax, so it parses to null. check is called here with a null cell.
        assertFalse(r.check(null, "0"));
        assertTrue(r.check(null, "10"));
        assertTrue(RangeRule.parse("[5,)").check(null, "1e9"));
        assertNull(RangeRule.parse("0-10"));
    }
}
