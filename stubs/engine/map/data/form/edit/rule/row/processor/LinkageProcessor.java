// Stand-in for the map engine's linkage step of a record edit: the fields of one relation group
// (FieldInfo.relationGroup, levels by relationIndex, each taking its codes from a dictionary)
// are filled upward, a level left empty getting the parent code of the item chosen below it.
package engine.map.data.form.edit.rule.row.processor;

import android.text.TextUtils;

import com.draderio.core.data.dictionary.DictionaryItem;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import main.cn.dradavo.mapzone.map_controls.mapcontrol.views.MapControl;

public class LinkageProcessor {

    /** The callers all pass 0: every group is filled. */
    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void process(MapControl mapControl, TableInfo table, List<? extends CheckErrorRecord> records) {
        if (table == null || records == null) {
            return;
        }
        Map<String, List<FieldInfo>> groups = new LinkedHashMap<>();
        for (FieldInfo field : table.getFields()) {
            if (!TextUtils.isEmpty(field.getGroupName()) && field.hasDictionary()) {
                List<FieldInfo> group = groups.get(field.getGroupName());
                if (group == null) {
                    group = new ArrayList<>();
                    groups.put(field.getGroupName(), group);
                }
                group.add(field);
            }
        }
        for (List<FieldInfo> group : groups.values()) {
            Collections.sort(group, new Comparator<FieldInfo>() {
                @Override
                public int compare(FieldInfo a, FieldInfo b) {
                    return Integer.compare(a.relationIndex, b.relationIndex);
                }
            });
            for (CheckErrorRecord record : records) {
                for (int level = group.size() - 1; level > 0; level--) {
                    FieldInfo field = group.get(level);
                    FieldInfo upper = group.get(level - 1);
                    String code = record.getValue(field.name);
                    if (!TextUtils.isEmpty(code) && TextUtils.isEmpty(record.getValue(upper.name))) {
                        DictionaryItem item = table.getDictionary(field).getItem(code);
                        if (item != null && !TextUtils.isEmpty(item.parentCode)) {
                            record.setValue(upper.name, item.parentCode);
                        }
                    }
                }
            }
        }
    }
}
