/*
 * Shows a bar with an add-field button and an import-template button. Both clicks go to a
 * DynamicCellListener, which also decides, when it is attached, which buttons show. The bar holds
 * no value, so its text, hint, icon, cell and data-key setters do nothing and getText returns an
 * empty string.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.view.View;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.FormCell;

public class DynamicSplitBarCellView extends BaseFormCell {

    private DynamicCellListener listener;
    private View addFieldButton;
    private View importButton;

    public DynamicSplitBarCellView(Context context) {
        super(context, 1);

        // Field initializers run after super returns, so clickListener is already set when
        // initViews attaches it here.
        initViews(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_dynamic_split_bar_cell_view_layout;
    }

    @Override
    public void initViews(Context context) {
        addFieldButton = findViewById(R.id.btn_add_field_dynamic_bar);
        importButton  = findViewById(R.id.btn_import_template_dynamic_bar);

        addFieldButton.setOnClickListener(clickListener);
        importButton.setOnClickListener(clickListener);
    }

    @Override
    public void setText(String text) {

    }

    @Override
    public String getText() {
        return "";
    }

    /**
     * The listener must be non-null and set before any click, since both this method and the click
     * handler call it directly. Visibility is read from it only here, so later changes show only
     * when it is set again. INVISIBLE keeps each button's space in the bar.
     */
    public void setDynamicCellListener(DynamicCellListener listener) {
        this.listener = listener;
        addFieldButton.setVisibility(listener.isAddFieldVisible() ? View.VISIBLE : View.INVISIBLE);
        importButton.setVisibility(listener.isImportVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setHint(String hint) {

    }

    @Override
    protected String getShowTitleContent() {
        return "";
    }

    @Override
    public void setTitleIcon(int resId) {

    }

    @Override
    public void setValueIcon(int resId) {

    }

    @Override
    public void setCell(FormCell cell) {

    }

    @Override
    public void setDataKey(String dataKey) {

    }

    @Override
    public void setSplitLineVisiblity(int visibility) {

    }

    @Override
    public void setErrorViewVisiblity(int visibility) {

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_add_field_dynamic_bar) {
                listener.onAddFieldClick(v.getContext());
            } else if (id == R.id.btn_import_template_dynamic_bar) {
                listener.onImportTemplateClick(v.getContext());
            }
        }
    };
}
