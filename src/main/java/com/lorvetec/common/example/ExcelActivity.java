/*
 * Supplies a spreadsheet-style screen from the base Excel activity with fixed data. Every
 * dictionary lookup returns the same five-entry tree-species list, whatever dictId and cityId are.
 * Rows come back as an empty list, and every cell touch returns false. createFormModel turns one
 * row's key/value map into a form model.
 */
package com.lorvetec.common.example;

import android.view.View;

import com.lorvetec.common.activity.BaseExcelActivity;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.table.config.ExcelConfig;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.MapFormModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ExcelActivity extends BaseExcelActivity {
    @Override
    public DictData findDictionary(String dictId, String cityId) {
        DictData dict = new DictData("树种");
        dict.addEntry(new DictEntry("101", "云杉"));
        dict.addEntry(new DictEntry("102", "落叶松"));
        dict.addEntry(new DictEntry("103", "白杨"));
        dict.addEntry(new DictEntry("104", "水杉"));
        dict.addEntry(new DictEntry("105", "杨柳"));
        return dict;
    }

    @Override
    public FormModel createFormModel(ExcelConfig config, HashMap<String, String> map) {
        // Copies each map entry into the model under the same key. An empty map yields an empty
        // model.
        MapFormModel model = new MapFormModel();
        for(String key : map.keySet()) {
            model.setValue(key, map.get(key));
        }
        return model;
    }

    @Override
    public boolean onCellTouch(View view, int rowIndex, int columnIndex, int row) {
        return false;
    }

    @Override
    protected List<FormModel> queryRows(ExcelConfig config, String condition) {
        return new ArrayList<>();
    }
}
