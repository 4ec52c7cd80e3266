/*
 * Lists templates in a RecyclerView with at most one selected at a time. Each row's view tag holds
 * its position. The shared click listener uses that tag to toggle selection, which is compared by
 * object identity, and then redraws every row so the selected flag follows it.
 */
package com.lorvetec.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.model.FieldSource;
import com.calvira.dradavo.cache.ItemClickListener;
import com.calvira.dradavo.view.CommonButton;

import java.util.ArrayList;
import java.util.List;

public class TemplateSelectAdapter extends
    RecyclerView.Adapter<TemplateSelectAdapter.TemplateViewHolder> {
    private Context context;
    private List<FieldSource> templates;
    private FieldSource selectedTemplate;
    private ItemClickListener<FieldSource> itemClickListener;
    /**
     * Tapping the selected template clears the selection without calling itemClickListener.
     * Tapping another template selects it, redraws the list and reports the click with its
     * position.
     */
    private View.OnClickListener rowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            FieldSource template = templates.get(position);
            if (selectedTemplate != null && selectedTemplate == template) {
                selectedTemplate = null;
                notifyDataSetChanged();
                return;
            }
            selectedTemplate = template;
            notifyDataSetChanged();
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, position, template);
            }
        }
    };

    public TemplateSelectAdapter(Context context) {
        this.context = context;
        templates = new ArrayList<FieldSource>();
    }

    public FieldSource getSelectedTemplate() {
        return selectedTemplate;
    }

    /**
     * Clears the selection but does not refresh the list itself; the caller has to notify the
     * adapter after replacing the templates.
     */
    public void setTemplates(List<FieldSource> templates) {
        this.templates = templates;
        selectedTemplate = null;
    }

    @Override
    public TemplateViewHolder onCreateViewHolder(ViewGroup parent,
        int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_select_template_grid_layout,
            parent, false);
        view.setOnClickListener(rowClickListener);
        return new TemplateViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TemplateViewHolder holder, int position) {
        FieldSource template = templates.get(position);
        holder.bind(template, selectedTemplate != null
            && selectedTemplate == template);
        // The position is stored on each bind, so a recycled row's tag always matches the template
        // it currently shows.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

    static class TemplateViewHolder extends RecyclerView.ViewHolder {
        private final CommonButton button;

        public TemplateViewHolder(View itemView) {
            super(itemView);
            button = (CommonButton) itemView
                .findViewById(R.id.tv_title_name_select_zq_layout);
        }

        public void bind(FieldSource template, boolean selected) {
            button.setText(template.getTemplateName());
            button.setSelected(selected);
        }
    }
}
