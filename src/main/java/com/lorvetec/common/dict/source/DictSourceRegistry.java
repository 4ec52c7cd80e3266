/*
 * Keeps named DictSource instances under uppercased names and routes a form cell's dictionary
 * request to one of them. resolveParentValue uses defaultSource when that source can handle the
 * cell. Otherwise it picks a source by the name in the cell's help text, falling back to the
 * default name and then to any registered source. When no source exists, it reports an error
 * through the callback.
 */
package com.lorvetec.common.dict.source;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;

import java.util.HashMap;

public class DictSourceRegistry implements DictResolver {
    private String defaultName = "FORM";
    private DictSource defaultSource;
    private HashMap<String, DictSource> sources = new HashMap<>();

    private DictSource selectSource(String sourceName) {
        if (TextUtils.isEmpty(sourceName)) {
            sourceName = defaultName;
        }
        DictSource source = getCodeTable(sourceName);
        if (null == source) {
            source = getCodeTable(this.defaultName);
        }
        if (null == source && this.sources.size() > 0) {
            for (DictSource firstSource : sources.values()) {
                source = firstSource;
                if (source != null) {
                    break;
                }
            }
        }
        return source;
    }

    @Override
    public boolean registerCodeTable(DictSource codeTable) {
        // The name is uppercased, so "form" and "FORM" share one slot and a later registration
        // replaces an earlier one. The method returns false in every case.
        String codeTableName = codeTable.getName();
        if (TextUtils.isEmpty(codeTableName)) {
            return false;
        }
        this.sources.put(codeTableName.toUpperCase(), codeTable);
        return false;
    }

    public void setDefaultName(String name) {
        this.defaultName = (TextUtils.isEmpty(name) ? "FORM" : name);
    }

    /**
     * Example: with sources FORM and LOCAL, "local" finds LOCAL. An unknown "X" falls back to the
     * source stored under defaultName, then to whichever source the map iterates first. An empty
     * name gives null.
     */
    @Override
    public DictSource getCodeTable(String sourceName) {
        if (TextUtils.isEmpty(sourceName)) {
            return null;
        }

        if (TextUtils.isEmpty(sourceName)) {
            sourceName = this.defaultName;
        }
        DictSource result = this.sources.get(sourceName.toUpperCase());
        if (null == result) {
            result = this.sources.get(this.defaultName);
        }
        if (null == result && this.sources.size() > 0) {
            for (DictSource firstSource : sources.values()) {
                result = firstSource;
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public boolean resolveParentValue(FormCell cell, FormModel form, ResultCallback<DictData> callback) {
        String sourceName = resolveSourceName(cell);
        if (null != this.defaultSource && this.defaultSource.canHandle(cell, form)) {
            this.defaultSource.load(cell, form, callback);
            return true;
        } else {
            DictSource source = selectSource(sourceName);
            if (null != source) {
                source.load(cell, form, callback);
            } else {
                callback.onError("获取字典失败：未找到字典源。");
            }
        }
        return true;
    }

    private String resolveSourceName(FormCell cell) {
        // The cell's help text serves as the source name, and the default name is used when it is
        // empty.
        String sourceName = cell.getHelpText();
        if (TextUtils.isEmpty(sourceName)) {
            sourceName = this.defaultName;
        }
        return sourceName;
    }
}
