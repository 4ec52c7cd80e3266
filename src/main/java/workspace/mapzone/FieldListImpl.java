/*
 * Holds native field infos, either starting empty and filled by addField before
 * WorkspaceImpl.createLayer, or wrapping a dataset's existing fields as LayerImpl does.
 */
package workspace.mapzone;

import com.lorvetec.api.spatialdatabase.mzFieldInfo;
import com.lorvetec.api.spatialdatabase.mzFieldInfos;

import workspace.model.FieldDef;
import workspace.model.FieldList;

public class FieldListImpl extends FieldList {

    private mzFieldInfos fieldInfos;

    public FieldListImpl() {
        fieldInfos = new mzFieldInfos();
    }

    public void addField(FieldDef def) {
        // Only FieldDefImpl instances are accepted; any other FieldDef throws ClassCastException
        // here.
        FieldDefImpl defImpl = (FieldDefImpl)def;
        mzFieldInfo fieldInfo = defImpl.getFieldInfo();
        fieldInfos.add(fieldInfo);
    }

    public FieldListImpl(mzFieldInfos fieldInfos) {
        this.fieldInfos = fieldInfos;
    }

    public mzFieldInfos getFieldInfos() {
        return fieldInfos;
    }
}
