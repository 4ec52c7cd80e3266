package cn.dradavo.mapzone.bean;

import com.lorvetec.common.model.FieldSource;

/**
 * A data template of FS_SURVEYCLOUD_DATATEMPLATES as a field source: its guid, name, owner and
 * order; the open type ("1": every user sees it) is what the list query selects by.
 */
public class TemplateBean extends FieldSource {
    private final String openType;

    public TemplateBean(String mzguid, String templateName, String userId, String openType, int order) {
        super(mzguid, null, userId, templateName, order);
        this.openType = openType;
    }
}
