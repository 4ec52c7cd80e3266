/*
 * Robolectric tests of dictionary lookups. One builds an in-memory code table of provinces and
 * cities, registers it, and parses a two-field form whose county field names prov as its parent.
 * It then checks that the entries delivered for county follow the record's current prov value. The
 * other test checks filtering by code and by pinyin initials.
 */
package com.lorvetec.common.dict;

import static org.junit.Assert.assertEquals;

import com.lorvetec.common.dict.source.DictSourceRegistry;
import com.lorvetec.common.dict.source.MemoryDictSource;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.JsonFormModel;
import com.lorvetec.common.model.ItemRegistry;
import com.lorvetec.common.util.FormJsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DictSourceTest {
    /**
     * County shares dictionary XZQ with prov and links to it through parent_field. Its choices are
     * therefore the XZQ entries whose parent code matches the prov value.
     */
    private static final String FORM = "{\"form_id\":\"F2\",\"views\":["
            + "{\"type\":\"single_selection\",\"title\":\"省\",\"data_key\":\"prov\",\"dictionary_key\":\"XZQ\"},"
            + "{\"type\":\"single_selection\",\"title\":\"县\",\"data_key\":\"county\",\"dictionary_key\":\"XZQ\",\"parent_field\":\"prov\"}]}";

    /**
     * Codes from every successful callback, or an "error:" line on failure, pile up here, so each
     * assertion compares one string of everything delivered.
     */
    private final List<String> seen = new ArrayList<>();
    private final ResultCallback<DictData> collect = new ResultCallback<DictData>() {
        @Override
        public void onSuccess(DictData entity) {
            for (DictEntry e : entity.getEntries()) {
                seen.add(e.getCode());
            }
        }

        @Override
        public void onError(String errorMessage) {
            seen.add("error:" + errorMessage);
        }
    };

    @Test
    public void childDictionaryFollowsParentCode() {
        DictData xzq = new DictData("XZQ");
        // The last argument matches the parent's code: top-level entries leave it empty, and 3301
        // and 3302 carry 33.
        xzq.addEntry(new DictEntry("", "33", "浙江", ""));
        xzq.addEntry(new DictEntry("", "3301", "杭州", "33"));
        xzq.addEntry(new DictEntry("", "3302", "宁波", "33"));
        xzq.addEntry(new DictEntry("", "44", "广东", ""));
        xzq.addEntry(new DictEntry("", "4401", "广州", "44"));
        HashMap<String, DictData> dicts = new HashMap<>();
        dicts.put("XZQ", xzq);
        MemoryDictSource memory = new MemoryDictSource("FORM");
        memory.setDicts(dicts);
        DictSourceRegistry registry = new DictSourceRegistry();
        registry.registerCodeTable(memory);

        FormTab page = FormJsonParser.parse(FORM, ItemRegistry.getInstance()).getPage(0);
        JsonFormModel record = new JsonFormModel("{\"prov\":\"44\"}");
        // With prov 44, only 4401 has parent 44, so the callback delivers [4401].
        registry.resolveParentValue(page.findWidget("county"), record, collect);
        assertEquals("[4401]", seen.toString());

        // seen accumulates across calls, so it is emptied before the record is reused.
        seen.clear();
        // Changing prov to 33 on the same record, with no re-registering, yields 3301 and 3302 in
        // insertion order.
        record.setValue("prov", "33");
        registry.resolveParentValue(page.findWidget("county"), record, collect);
        assertEquals("[3301, 3302]", seen.toString());
    }

    @Test
    public void pinyinInitialsFindTheEntry() {
        List<DictEntry> entries = new ArrayList<>();
        entries.add(new DictEntry("", "01", "林海泉", ""));
        entries.add(new DictEntry("", "02", "马尾松", ""));
        // "lhq" are the pinyin initials of 林海泉 and "mws" those of 马尾松. The third check shows a
        // code such as "01" also matches directly.
        assertEquals(1, DictData.filterEntries(entries, "lhq").size());
        assertEquals("02", DictData.filterEntries(entries, "mws").get(0).getCode());
        assertEquals("01", DictData.filterEntries(entries, "01").get(0).getCode());
    }
}
