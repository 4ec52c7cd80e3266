package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import mz.gis.map.engine.core.project.create.ProjectStep;
import mz.gis.map.engine.core.project.create.TemplateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The project templates, each shown by its name and remark; the detail list shows the layers of
 * the template last tapped, the first one until then.
 */
public class TemplateAdapter extends ArrayAdapter<TemplateInfo> {
    private ListView detailList;

    public TemplateAdapter(Context context, List<TemplateInfo> templates) {
        super(context, android.R.layout.simple_list_item_1, templates);
    }

    /** Shows the first template's layers in the given list. */
    public void bindDetailList(ListView detailList) {
        this.detailList = detailList;
        if (getCount() > 0) {
            showDetails(getItem(0));
        }
    }

    private void showDetails(TemplateInfo template) {
        if (detailList == null) {
            return;
        }
        List<String> layers = new ArrayList<>();
        for (ProjectStep step : template.getSteps()) {
            layers.add(step.getAlias());
        }
        detailList.setAdapter(new StringListAdapter(getContext(), layers));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        final TemplateInfo template = getItem(position);
        view.setText(template.getName() + "\n" + template.getRemark());
        view.setOnClickListener(v -> showDetails(template));
        return view;
    }
}
