package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.activity.AttributeAutoFillActivity;

import com.draderio.base.data.table.LayerFieldInfo;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.draderio.data.core.bean.AutoFillBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The automatic fills of a table's fields, one row each: the field's alias, how it is filled and a
 * delete button that asks the screen to confirm the removal.
 */
public class AttributeFillAdapter extends BaseAdapter {
    private final Context context;
    private final String tableName;
    private List<AutoFillBean> fillBeans = new ArrayList<>();

    public AttributeFillAdapter(Context context, String tableName) {
        this.context = context;
        this.tableName = tableName;
    }

    public void setData(List<AutoFillBean> fillBeans) {
        this.fillBeans = fillBeans == null ? new ArrayList<>() : fillBeans;
    }

    /** The alias of the field of that table, its name when the table or the field is unknown. */
    public static String getFieldAlias(LayerFieldInfo table, String fieldName) {
        FieldInfo field = table == null ? null : table.getField(fieldName);
        return field == null ? fieldName : field.alias;
    }

    /** The name of a fill type as the fill editor lists it. */
    private static String fillTypeName(int fillType) {
        switch (fillType) {
            case 1:
                return "跨图层获取";
            case 2:
                return "固定值";
            case 4:
                return "预设值";
            default:
                return "未选择填写方式";
        }
    }

    @Override
    public int getCount() {
        return fillBeans.size();
    }

    @Override
    public AutoFillBean getItem(int position) {
        return fillBeans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_attribute_fill, parent, false);
        AutoFillBean bean = getItem(position);
        TableInfo table = ConfigManager.getInstance().getTableByName(tableName);
        ((TextView) view.findViewById(R.id.tv_field_attribute_fill))
                .setText(getFieldAlias(table == null ? null : table.getLayerFieldInfo(), bean.getFieldName()));
        ((TextView) view.findViewById(R.id.tv_type_attribute_fill)).setText(fillTypeName(bean.getFillType()));
        view.findViewById(R.id.tv_delete_attribute_fill).setOnClickListener(v -> {
            if (context instanceof AttributeAutoFillActivity) {
                ((AttributeAutoFillActivity) context).confirmDeleteItem(position);
            }
        });
        return view;
    }
}
