/*
 * Shows a form as a vertical RecyclerView of cell views and serves as the FormHost that its
 * FormController calls back into. The controller holds the value model and validation, and the
 * FormAdapter, built with that controller, turns the FormTab's widgets into rows. A caller sets
 * the form through setForm, which also picks the dictionary resolver and runs controller setup. It
 * then loads values through setModel, which loads the controller and then its cells. Changes come
 * back through setForm2 and refresh; refresh posts a task that refilters visible cells and redraws
 * rows, sparing a history cell being edited.
 */
package com.lorvetec.common.formview.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dradavo.mapzone.adapter.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.BasePanelDialog;
import com.lorvetec.common.dict.source.DictSourceRegistry;
import com.lorvetec.common.adapter2.FormAdapter;
import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.ItemActionListener;
import com.lorvetec.common.form.cell.MediaItem;
import com.lorvetec.common.form.controller.FormController;
import com.lorvetec.common.f.validation.DictLookup;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ParentFieldResolver;
import com.lorvetec.common.model.FormConfig;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import main.com.mapzone_utils_camera.camera.util.CameraInitializer;

public class MzFormView extends FrameLayout implements FormHost {

    /**
     * Caller hooks handed to the controller by setFormListen; implementers may skip the media
     * listener methods, and getParams returns null unless overridden.
     */
    public interface CellCallback {

        String getProviderName();

        View createFieldView(Context context, ViewGroup parent, FormCell cell);

        void bindFieldView(View cellView, FormCell cell, FormModel values);

        /**
         * @return true when the click is handled here and the cell opens no panel of its own
         */
        boolean dispatchEvent(BaseFormCell cellView, FormCell cell, FormModel values);

        void applyHostValue(FormHost formView, String key, String value);

        /**
         * @return true when the value is refused
         */
        boolean validateHost(FormHost formView, String key, String value);

        void bindHost(FormHost formView, FormModel dataBean);

        default void registerListener(MediaItem photoItem) {
        }

        default void unregisterListener(MediaItem photoItem) {
        }

        default HashMap<String, String> getParams() {
            return null;
        }

    }

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private FormAdapter adapter;
    private FormController controller;
    /**
     * Null until setForm or setFormInternal runs; getForm, close, refreshTask and
     * getRequiredEmptyCells all read it.
     */
    private FormTab form;

    private ContextTask refreshTask = new ContextTask(null) {
        @Override
        public void execute() {
            // Drops further queued posts of this same task, so several refresh calls made before
            // it runs give one pass: three calls post it three times, and the first run removes
            // the other two.
            removeCallbacks(this);
            adapter.filterVisibleCells();
            BaseFormCell formCell = controller.getCurrentCell();
            if (formCell == null || !(formCell instanceof HistoryEditCellView)) {
                adapter.notifyDataSetChanged();
                return;
            }

            //正在编辑历史记录条目时，跳过该条目，只刷新其余可见条目
            int lastPosition = layoutManager.getChildCount() - 1;
            int firstPosition = layoutManager.getPosition(layoutManager.getChildAt(0));
            int endPosition = layoutManager.getPosition(layoutManager.getChildAt(lastPosition));

            FormCell cell = formCell.getCell();
            String dataKey = cell.getDataKey();
            int position = form.indexOfWidget(dataKey);
            // When the position is -1, nothing is redrawn. With rows 3..9 and the edited cell at
            // 5, rows 3..4 (count 5-3=2) and 6..9 (count 9-5=4) are redrawn. When the cell is at
            // 12, outside that range, all seven rows 3..9 are redrawn.
            if (position > -1) {
                if (position < firstPosition || position > endPosition) {
                    adapter.notifyItemRangeChanged(firstPosition, endPosition - firstPosition + 1);
                } else {
                    adapter.notifyItemRangeChanged(firstPosition, position - firstPosition);
                    adapter.notifyItemRangeChanged(position + 1, endPosition - position);
                }
            }
        }
    };

    public MzFormView(Context context) {
        this(context, null);
    }

    public MzFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MzFormView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // With attachToRoot true, inflate returns this view itself, so rootView is the FrameLayout
        // holding the layout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_form_view_layout, this, true);

        initViews(rootView, context);
    }

    private void initViews(View rootView, Context context) {
        controller = new FormController(context, this);

        recyclerView = rootView.findViewById(R.id.ls_recycler_view_form_view);

        //RecyclerView 底部留出填充区域，高度由 BasePanelDialog 计算
        recyclerView.setPadding(0, 0, 0, BasePanelDialog.computeDialogHeight(context));

        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        setDividerDrawable(R.drawable.shape_recycler_view_split_line);

        adapter = new FormAdapter(context, controller, this);
        recyclerView.setAdapter(adapter);

        CameraInitializer.init(context);
    }

    public void setDividerDrawable(int resDrawableId) {
        //分隔横线
        Activity parentActivity = (Activity) getContext();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(parentActivity, DividerItemDecoration.VERTICAL);
        Drawable dividerDrawable = getResources().getDrawable(resDrawableId);
        dividerItemDecoration.setDrawable(dividerDrawable);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    public void setFormListen(CellCallback listen) {
        controller.setFormListener(listen);
    }

    public void setForm(FormTab form) {
        setFormInternal(form, true);
    }

    public void setModel(FormLoader dataBean) {
        setModel2(dataBean, true);
    }

    public void setDataBean(FormModel dataBean) {
        controller.setModel(dataBean);
    }

    public FormModel getDataBean() {
        return controller.getModel();
    }

    public void setErrorFields(List<String> errorFields) {
        adapter.setErrorFields(errorFields);
    }

    public void setDictionaryModel(DictResolver model) {
        adapter.setSelectHandler(model);
    }

    @Deprecated
    public void setDictionaryProvider(DictLookup provider) {
        // Wraps the older lookup type in a ParentFieldResolver so both paths end in
        // setDictionaryModel.
        DictResolver model = new ParentFieldResolver(provider);
        setDictionaryModel(model);
    }

    public void setCellMenuListen(ItemActionListener listen) {
        adapter.setOnCellClickListener(listen);
    }

    public boolean isValid() {
        return controller.validate();
    }

    public void loadCells() {
        controller.loadCells();
    }

    public void resetData() {
        controller.reset();
    }

    @Override
    public FormTab getForm() {
        return this.form;
    }

    @Override
    public void setForm2(FormModel request) {
        // The controller's model is updated before the adapter takes the same request as its value
        // source, and filtering comes before the redraw so the redraw uses the filtered list.
        controller.updateModel(request);
        adapter.setValueSource(request);
        adapter.filterVisibleCells();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refresh() {
        // Posting defers the work to the view's message queue, so it runs on the UI thread after
        // the current call returns.
        post(refreshTask);
    }

    @Override
    public void close() {
        // Re-applying the current form resets the adapter's form, the dictionary resolver and
        // controller setup, then redraws every row; with no form set it does nothing.
        if (form != null) {
            setForm(form);
        }
    }

    @Override
    public void showMessage(String msg) {
        DialogHelper.showMessage(getContext(), msg);
    }

    public List<FormCell> getRequiredEmptyCells() {
        List<FormCell> ls_cell = new ArrayList<>();
        // Needs a form already set. Cells come back in widget order, and TextUtils.isEmpty counts
        // both null and an empty string, so every cell whose isStateOne is true and has no value
        // is listed.
        List<FormCell> list = getForm().getWidgets();

        FormModel model = controller.getModel();
        for (FormCell widget : list) {
            if (widget.isStateOne()) {
                String value = model.getValue(widget.getDataKey());
                if (TextUtils.isEmpty(value)) {
                    ls_cell.add(widget);
                }
            }
        }
        return ls_cell;
    }

    public boolean hasUnsavedData() {
        return controller.hasUnsavedChanges();
    }

    public void setDynamicCellViewListen(DynamicCellListener listen) {
        adapter.setSetFormDataSource(listen);
    }

    public void notifyAllChanged() {
        adapter.filterVisibleCells();
        adapter.notifyDataSetChanged();
    }

    public void setModel2(FormLoader loader, boolean load) {
        // The controller is loaded first; with load false the cells are not loaded, leaving that
        // to a later loadCells call.
        controller.load(loader);

        if (load) {
            loadCells();
        }
    }

    public void setFormInternal(FormTab form, boolean dataSetChanged) {
        this.form = form;
        adapter.setForm(form);

        // form must be non-null here. When it has no source info, a new DictSourceRegistry is
        // used, so the adapter always receives a resolver.
        DictResolver model = form.getSourceInfo();
        if (model == null) {
            model = new DictSourceRegistry();
        }
        setDictionaryModel(model);

        controller.setupForm();

        // Passing false leaves the redraw to the caller.
        if (dataSetChanged) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setGpsProvider(FormConfig gpsProvider){
        adapter.setGpsProvider(gpsProvider);
    }

    /**
     * A form known to the form manager: its id and the directory its files are kept in.
     */
    public static class FormInfo {
        private final String formId;
        private final String path;

        public FormInfo(String formId, String path) {
            this.formId = formId;
            this.path = path;
        }

        public String getFormId() {
            return formId;
        }

        public String getPath() {
            return path;
        }
    }
}
