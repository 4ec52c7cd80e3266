/*
 * Binds a form's enabled cells to RecyclerView rows, one row per cell, building each row through
 * CellViewFactory or, for custom cells, through the CellViewListener passed in. setForm takes the
 * form's widget list and filters it into visibleCells, which every position-based method indexes.
 * getItemViewType packs the cell type and style into one int, and onCreateViewHolder unpacks it to
 * build the view. onBindViewHolder then pushes the shared value source, dictionary resolver, GPS
 * config, error list and dynamic data listener into the view by type. No method here notifies the
 * adapter, so callers must refresh after changing any of them.
 */
package com.lorvetec.common.adapter2;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.ItemActionListener;
import com.lorvetec.common.form.cell.OptionItem;
import com.lorvetec.common.formview.view.AdjunctView;
import com.lorvetec.common.formview.view.BaseFormCell;
import com.lorvetec.common.formview.view.CellViewFactory;
import com.lorvetec.common.formview.view.CellViewListener;
import com.lorvetec.common.formview.view.CreateFieldCell;
import com.lorvetec.common.formview.view.DateCell;
import com.lorvetec.common.formview.view.DictionaryCellView;
import com.lorvetec.common.formview.view.DictionaryCellView2;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.formview.view.DynamicSplitBarCellView;
import com.lorvetec.common.formview.view.GpsCellView;
import com.lorvetec.common.formview.view.HistoryEditCellView;
import com.lorvetec.common.formview.view.MultiLineEditCellView;
import com.lorvetec.common.formview.view.NumberCellView;
import com.lorvetec.common.formview.view.PhotoCellView;
import com.lorvetec.common.formview.view.SelectCellView;
import com.lorvetec.common.formview.view.SingleSelectCellView;
import com.lorvetec.common.formview.view.SwitchCellView;
import com.lorvetec.common.util.DialogStyles;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单页的RecyclerView的适配器
 */
public class FormAdapter
        extends RecyclerView.Adapter<FormAdapter.FormCellHolder>
        implements View.OnClickListener {

    /**
     * 上下文内容
     */
    private Context context;

    /**
     * 存储错误信息的字段集
     */
    private List<String> errorFields;


    /**
     * GPS提供器
     */
    private FormConfig gpsProvider;

    /**
     * 字典选择提供器
     */
    private DictResolver selectHandler;

    /**
     * 自定义控件提供器
     */
    private CellViewListener cellFactory;

    /**
     * 当前绑定的表单
     */
    private FormTab form;

    /**
     * 单元格列表
     */
    private List<FormCell> allCells;

    /**
     * 可见单元格列表
     */
    private List<FormCell> visibleCells;

    /**
     * 值源
     */
    private FormModel valueSource;

    /**
     * 控件点击侦听器
     */
    private ItemActionListener cellClickListener;

    /**
     * 动态表单数据提供器
     */
    private DynamicCellListener formDataSource;

    /**
     * 表单宿主
     */
    private FormHost formHolder;

    /**
     * 构造一个表单适配器
     */
    public FormAdapter(Context context, CellViewListener factory, FormHost holder) {
        this.context = context;
        this.cellFactory = factory;
        this.formHolder = holder;
        // The lists start empty, so getItemCount is 0 and isErrorField matches nothing until
        // setForm and setErrorFields are called.
        this.allCells = new ArrayList<>();
        this.errorFields = new ArrayList<>();
        this.visibleCells = new ArrayList<>();
    }

    /**
     * 创建错误视图
     */
    private TextView createErrorView() {
        // Placeholder row used when the custom factory returns null: 16dp left padding and 48dp
        // height, e.g. 32px and 96px at density 2.0, with centered text in a fixed ARGB color.
        TextView view = new TextView(context);
        view.setText("自定义View 构建失败");
        Resources res = context.getResources();
        float density = res.getDisplayMetrics().density;
        view.setPadding((int) (16 * density), 0, 0, 0);
        view.setGravity(Gravity.CENTER);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (48 * density)
        );
        view.setLayoutParams(params);
        view.setTextColor(0xAAFA5A5A);
        return view;
    }

    /**
     * 设置错误字段名的列表
     */
    public void setErrorFields(List<String> errorFields) {
        // Held by reference and matched in isErrorField against lower-cased data keys, so entries
        // must be lower case to match; null turns error marking off.
        this.errorFields = errorFields;
    }

    /**
     * 筛选出可见的单元格
     */
    public void filterVisibleCells() {
        // Builds a fresh list instead of editing visibleCells. After toggling a cell's enabled
        // flag, call this and then notify the adapter, since row positions shift.
        List<FormCell> cells = new ArrayList<>();
        if (allCells != null) {
            for (FormCell i : allCells) {
                if (i.isEnabled()) {
                    cells.add(i);
                }
            }
        }
        visibleCells = cells;
    }

    @Override
    public void onClick(View v) {
        // setOptions receives this adapter as the click listener for option buttons; the clicked
        // view's tag is cast to OptionItem and forwarded together with the view.
        OptionItem item = (OptionItem) v.getTag();
        if (cellClickListener != null) {
            cellClickListener.onItemAction(v, item);
        }
    }

    /**
     * 设置单元格样式表单
     */
    public void setForm(FormTab form) {
        // A null form is stored but leaves allCells and visibleCells as they were, so the old rows
        // stay.
        this.form = form;
        if (form != null) {
            this.allCells = form.getWidgets();
            filterVisibleCells();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FormCellHolder holder, int position) {
        // Custom cells skip all the standard setup below; the factory binds them against the value
        // source alone.
        final FormCell cell = visibleCells.get(position);
        if (cell.getType() == FormCell.TYPE_CUSTOM_VIEW) {
            // 绑定自定义控件
            cellFactory.bindCellView(holder.itemView, cell, valueSource);
        } else {
            final BaseFormCell cellView = (BaseFormCell) holder.itemView;
            // Masks the packed type to its low 8 bits, dropping the style bits, so every case
            // below is a type value in the range 0–255.
            int viewType = (0xFF & holder.getItemViewType());
            cellView.setFormId(form.getFormId());
            // The read-only flag is taken from the host's current form on every bind, not from the
            // FormTab held here.
            boolean itemReadonly = formHolder.getForm().isEditable();
            cellView.setReadonly(itemReadonly);
            // 重置错误视图
            cellView.setErrorViewVisiblity(View.GONE);
            // Recycled views may carry another cell's error state, so the error view is hidden
            // above and the flag is recomputed here for this cell.
            boolean errorField = isErrorField(cell);
            cellView.setIsErrorField(errorField);
            cellView.setCell(cell);
            cellView.setOptions(cell.getOptions(), this);
            // The primary value is read by the cell's data key, and with no value source every
            // type binds an empty string; dataValue2 holds a second value for GPS and date-range
            // cells.
            String dataValue = (valueSource == null) ? "" : valueSource.getValue(cell.getDataKey());
            String dataValue2 = "";
            // onDataChanged runs before the type-specific setters, and onShow runs after them.
            cellView.onDataChanged();
            switch (viewType) {
                case FormCell.TYPE_INT:
                case FormCell.TYPE_DOUBLE: {
                    // 数字输入框
                    NumberCellView numberView = (NumberCellView) cellView;
                    // Number text goes through DialogStyles.format before display, and then the
                    // cell's range rule is applied.
                    cellView.setValue(DialogStyles.format(dataValue));
                    // 设置数字控件的范围
                    numberView.setRangeRule(cell.getRange());
                }
                break;
                case FormCell.TYPE_GROUP: {
                    // 字典选择框
                    DictionaryCellView dictCell = (DictionaryCellView) cellView;
                    dictCell.bind(valueSource, selectHandler);
                }
                break;
                case FormCell.TYPE_LONG_TEXT: {
                    // 多行文本输入框
                    MultiLineEditCellView lineCell = (MultiLineEditCellView) cellView;
                    // 重设此输入框的模板列表
                    lineCell.setTemplates(form.getFieldGroup(cell.getSubtitle()));
                    lineCell.setValue(dataValue);
                }
                break;
                case 0: {
                    HistoryEditCellView historyCell = (HistoryEditCellView) cellView;
                    // Suggested values come from the form's source keys for this cell's key name.
                    historyCell.setCommonValues(form.getSourceKeys(cell.getKeyName()));
                    cellView.setValue(dataValue);
                }
                break;
                case FormCell.TYPE_DATE:
                case FormCell.TYPE_TIME:
                case FormCell.TYPE_DATE_TIME:
                    cellView.setValue(dataValue);
                    break;
                case 18: {
                    // 附属对象
                    AdjunctView pickerView = (AdjunctView) cellView;
                    pickerView.setValues(valueSource);
                }
                break;
                case FormCell.TYPE_GPS: {
                    // GPS数据框
                    GpsCellView gpsView = (GpsCellView) cellView;
                    String dataValue1;
                    if (valueSource != null) {
                        // GPS reads up to three values: the data key (above), data key 2, and data
                        // key 3 only when it is set; any that are not read stay empty.
                        dataValue1 = valueSource.getValue(cell.getDataKey2());
                        if (!TextUtils.isEmpty(cell.getDataKey3())) {
                            dataValue2 = valueSource.getValue(cell.getDataKey3());
                        }
                    } else {
                        dataValue1 = "";
                    }
                    gpsView.setDecimalDigits(cell.getDecimalDigits());
                    gpsView.setGpsProvider(gpsProvider);
                    gpsView.setCoordinates(
                            dataValue, dataValue1, dataValue2);
                }
                break;
                case FormCell.TYPE_DATE_RANGE: {
                    DateCell dateView = (DateCell) cellView;
                    // A date range reads its end value from data key 2, keeping "" when there is
                    // no value source.
                    dataValue2 = (valueSource != null) ?
                            valueSource.getValue(cell.getDataKey2()) : dataValue2;
                    dateView.setValueFromStrings(dataValue, dataValue2);
                }
                break;
                case FormCell.TYPE_PHOTO:
                    PhotoCellView pictureCell = (PhotoCellView) cellView;
                    pictureCell.bindFieldModel(valueSource);
                    break;
                case FormCell.TYPE_SWITCH:
                    SwitchCellView switchCell = (SwitchCellView) cellView;
                    switchCell.loadDictionary(selectHandler, dataValue);
                    break;
                case FormCell.TYPE_SINGLE_SELECTION:
                    SingleSelectCellView selectCell = (SingleSelectCellView) cellView;
                    selectCell.bindDictionary(dataValue, selectHandler, valueSource);
                    break;
                case FormCell.TYPE_MULTI_CHOICE:
                    DictionaryCellView2 dictCell2 = (DictionaryCellView2) cellView;
                    dictCell2.bindDictionary(dataValue, selectHandler, valueSource);
                    break;
                // Types 101, 102 and 100 take the form host and/or the listener set through
                // setSetFormDataSource; only 101 also receives the bound value.
                case 101:
                    SelectCellView selectionCell = (SelectCellView) cellView;
                    selectionCell.bind(dataValue, formHolder, formDataSource);
                    break;
                case 102:
                    DynamicSplitBarCellView dynamicCell = (DynamicSplitBarCellView) cellView;
                    dynamicCell.setDynamicCellListener(formDataSource);
                    break;
                case 100: {
                    CreateFieldCell createdCell = (CreateFieldCell) cellView;
                    createdCell.setDependencies(formHolder, formDataSource);
                }
                break;
            }
            // onShow is reached for every standard cell, including types with no matching case,
            // which get only the common setup above.
            cellView.onShow();
        }
    }

    /**
     * 获取单元格的样式Id
     */
    @Override
    public int getItemViewType(int position) {
        FormCell cell = visibleCells.get(position);
        int cellType = cell.getType();
        if (cellType == FormCell.TYPE_CUSTOM_VIEW) {
            // 自定义控件按位置生成各不相同的类型
            cellType = position + 10000;
        }
        // Style goes into the upper 16 bits and type into the lower, e.g. type 5 with style 2
        // gives 5 | 0x20000 = 131077. Custom cells use 10000 + position, so each gets its own
        // holder and onCreateViewHolder can find the cell again.
        return cellType | (cell.getStyle() << 16);
    }

    /**
     * 判断当前字段是否是错误字段
     */
    private boolean isErrorField(FormCell cell) {
        String dataKey = cell.getDataKey();
        if (this.errorFields != null) {
            // Only the lower-cased data key is compared, so the match depends on errorFields
            // holding lower-case names.
            return errorFields.contains(dataKey.toLowerCase());
        }
        return false;
    }

    @NonNull
    @Override
    public FormCellHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View cell;
        // 解析出单元格的类型
        int cellType = viewType & 0xFFFF;
        // 解析出单元格的样式
        int cellStyle = ((viewType & 0xFFFF0000) >> 16);
        // Values of 10000 and up mark custom cells, and subtracting 10000 recovers the position,
        // e.g. 10003 → visibleCells[3]; built-in types must stay below 10000 for this split to
        // hold.
        if (cellType >= 10000) {
            FormCell widget = visibleCells.get(cellType - 10000);
            cell = cellFactory.createCellView(context, parent, widget);
            if (cell == null) {
                cell = createErrorView();
            }
        } else {
            // Standard cells get the current form at creation and the custom factory as their
            // listener; their values are set later in onBindViewHolder.
            BaseFormCell cellView = CellViewFactory.createView(context, cellType, cellStyle);
            cell = cellView;
            cellView.setForm(form);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            cell.setLayoutParams(params);
            // 设置控件的侦听器
            cellView.setCellViewListen(cellFactory);
        }
        return new FormCellHolder(cell);
    }

    /**
     * 设置获取动态表单数据的侦听器
     */
    public void setSetFormDataSource(DynamicCellListener source) {
        // Read on every bind by types 100–102, so a change affects only rows bound afterwards.
        this.formDataSource = source;
    }

    /**
     * 设置控件按钮点击侦听器
     */
    public void setOnCellClickListener(ItemActionListener listener) {
        // Receives the option-button taps that onClick forwards.
        this.cellClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Counts visibleCells only, so disabled cells take no rows.
        return visibleCells.size();
    }

    /**
     * 设置值源
     */
    public void setValueSource(FormModel valueSource) {
        // Shared by every row; a null source makes values bind as empty strings.
        this.valueSource = valueSource;
    }

    /**
     * 设置字典选择框提供器
     */
    public void setSelectHandler(DictResolver selectHandler) {
        // Used by the dictionary, switch, single-choice and multi-choice cells on each bind.
        this.selectHandler = selectHandler;
    }

    /**
     * 设置GPS提供器
     */
    public void setGpsProvider(FormConfig gpsProvider) {
        // Passed to GPS cells on each bind.
        this.gpsProvider = gpsProvider;
    }

    /**
     * 单元格的ViewHolder
     */
    class FormCellHolder extends RecyclerView.ViewHolder {

        /**
         * Holds only the row view; all per-type state lives in the cell view itself.
         */
        public FormCellHolder(View cell) {
            super(cell);
        }

    }

}
