/*
 * Shows one row for each advanced-setting field, with three buttons that insert the field as its
 * alias, as its bracketed name, or as both. All rows share one click listener, and the listener
 * finds the row from the Integer tag on the tapped button. A field whose bean reports isSelect()
 * has its buttons in blue; other fields are black. The separator in the combined text comes from
 * the title set through setSettingTitle and is worked out again each time a row is bound.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.bean.AdvancedSettingBean;

import com.calvira.dradavo.task2.SafeClickListener;

import java.util.List;

/**
 * The fields of the advanced-setting editor: a row a field with three buttons, its name, its value
 * and both, each tagged with the row's index for the field click listener. A field the text uses
 * shows highlighted.
 */
public class FieldListAdapter3 extends BaseAdapter {
    private final List<AdvancedSettingBean> fields;
    private final Context context;
    /**
     * Read when a row is bound, not when it is tapped, so rows drawn before this is set keep the
     * old listener until they are drawn again.
     */
    private SafeClickListener fieldClickListener;
    private String settingTitle;

    public FieldListAdapter3(List<AdvancedSettingBean> fields, Context context) {
        this.fields = fields;
        this.context = context;
    }

    public void setFieldClickListener(SafeClickListener fieldClickListener) {
        this.fieldClickListener = fieldClickListener;
    }

    /** The editor's title; attachment names join name and value with "_", the others with "：". */
    public void setSettingTitle(String settingTitle) {
        this.settingTitle = settingTitle;
    }

    @Override
    public int getCount() {
        return fields.size();
    }

    @Override
    public Object getItem(int position) {
        return fields.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, because every bind below sets all three texts, tags,
        // colours and listeners again.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_advanced_setting_field, parent, false);
        AdvancedSettingBean bean = fields.get(position);
        // A null title means "："; only the exact title string gives "_".
        String separator = "附件命名定义".equals(settingTitle) ? "_" : "：";
        Button nameButton = (Button) view.findViewById(R.id.custom_name);
        Button valueButton = (Button) view.findViewById(R.id.custom_value);
        Button nameValueButton = (Button) view.findViewById(R.id.custom_name_value);
        // For alias 名称 and name MC the buttons read 名称, [MC] and 名称：[MC], or 名称_[MC] under the
        // attachment-naming title.
        nameButton.setText(bean.getFieldAliasName());
        valueButton.setText("[" + bean.getFieldName() + "]");
        nameValueButton.setText(bean.getFieldAliasName() + separator + "[" + bean.getFieldName() + "]");
        // The highlight is taken from the bean itself, so marking a field used means changing its
        // bean and redrawing the list.
        int textColor = bean.isSelect() ? Color.rgb(0, 120, 215) : Color.BLACK;
        // Each button carries the row index so the one shared listener can look up the bean with
        // fields.get((Integer) v.getTag()).
        for (Button button : new Button[]{nameButton, valueButton, nameValueButton}) {
            button.setTag(position);
            button.setTextColor(textColor);
            button.setOnClickListener(fieldClickListener);
        }
        return view;
    }
}
