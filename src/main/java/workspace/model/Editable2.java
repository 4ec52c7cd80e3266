/*
 * Gives an editable object's table configuration; LayerImpl implements it.
 */
package workspace.model;

import com.draderio.core.data.table.TableInfo;

public interface Editable2 {

    /**
     * 编辑对象对应的表信息
     */
    TableInfo getEditObject();

}
