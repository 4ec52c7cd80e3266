package cn.dradavo.mapzone.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved analysis: its name, the table analysed, the grouping conditions, the fields summed and
 * whether a total row is shown ("1" or "0", as stored in the history).
 */
public class TemplateAnalyzeBean implements Cloneable {
    private String analyzeName;
    private String targetTable;
    private List<String> analyzeConditions = new ArrayList<>();
    private List<String> analyzeFields = new ArrayList<>();
    private String isShowTotal;

    public String getAnalyzeName() {
        return analyzeName;
    }

    public void setAnalyzeName(String analyzeName) {
        this.analyzeName = analyzeName;
    }

    public String getTargetTable() {
        return targetTable;
    }

    public void setTargetTable(String targetTable) {
        this.targetTable = targetTable;
    }

    public List<String> getAnalyzeConditions() {
        return analyzeConditions;
    }

    public void setAnalyzeConditions(List<String> analyzeConditions) {
        this.analyzeConditions = analyzeConditions;
    }

    public List<String> getAnalyzeFields() {
        return analyzeFields;
    }

    public void setAnalyzeFields(List<String> analyzeFields) {
        this.analyzeFields = analyzeFields;
    }

    public String getIsShowTotal() {
        return isShowTotal;
    }

    public void setIsShowTotal(String isShowTotal) {
        this.isShowTotal = isShowTotal;
    }

    /** A copy whose lists can be changed without changing this one. */
    @Override
    public Object clone() {
        try {
            TemplateAnalyzeBean copy = (TemplateAnalyzeBean) super.clone();
            copy.analyzeConditions = new ArrayList<>(analyzeConditions);
            copy.analyzeFields = new ArrayList<>(analyzeFields);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
