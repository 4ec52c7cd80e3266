/*
 * Provides the shared view behaviour for one form field: it inflates a horizontal or vertical
 * layout, binds the title, value, icon, error and divider views, and renders them from a FormCell
 * model. setCell stores the model and calls setState, which enables or disables the content
 * according to isLocked() and then redraws the title html and the value hint. Subclasses change
 * the layout, hint text and value handling by overriding getLayoutId, getHintRes, setValue and
 * onConfirm. onConfirm runs only when the user accepts the force-edit dialog. A subclass layout
 * may lack some child views, so many setters check for null first.
 */
package com.lorvetec.common.formview.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.CellLabel;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.OptionItem;
import com.lorvetec.common.util.DensityUtils;
import com.calvira.dradavo.common.NumberUtils;

import java.util.List;

/**
 * Base view of a single form cell: a title, a value and optional icons.
 */
public abstract class BaseFormCell extends FrameLayout {

    /**
     * Layout style, 2 selects the vertical layout.
     */
    protected int style;

    /**
     * Form identifier; setFormId stores an empty string in place of null.
     */
    protected String formId;

    /**
     * Model the view renders; title, state, hint, label and data keys are all read from it, so
     * most methods need it set before use.
     */
    protected FormCell cell;

    protected View splitLine;

    protected ImageView titleIcon;

    protected ImageView valueIcon;

    protected TextView titleView;

    protected TextView valueView;

    protected TextView errorView;
    /**
     * Set through setReadonly; isLocked() treats it as a lock on its own, whatever the cell state
     * is.
     */
    private boolean readonly;

    /**
     * Positive button of the force-edit dialog; it forwards to onConfirm(), which is empty here
     * and overridden by cells that can be force-edited.
     */
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            onConfirm();
        }
    };

    /**
     * Optional callback that subclasses consult for clicks and value changes; it is set through
     * setCellViewListen and may stay null.
     */
    protected CellViewListener cellViewListener;

    public BaseFormCell(Context context, int style) {
        // The style is stored before setupView because getLayoutId() reads it during inflation to
        // pick the vertical layout for style 2.
        super(context);
        setStyle(style);
        setupView(context, null);
    }

    public BaseFormCell(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Created from XML, style stays at its default of 0, so the horizontal layout is inflated.
        setupView(context, attrs);
    }

    /**
     * Inflates the layout and binds the child views.
     *
     * @param attrs attributes when created from XML, else null
     */
    private void setupView(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Only the XML path builds a default cell here; the code path with a style leaves cell
            // null until setCell is called.
            cell = new FormCell(getType(), 1, "", "", 0, "");
        }
        // Attaching to this FrameLayout makes the inflated root child 0, which setIsErrorField
        // later colours.
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        // Runs inside the base constructor, before any subclass field initialisers, so overrides
        // must not rely on subclass fields.
        initViews(context);
    }

    /**
     * Layout resource of the cell; subclasses may supply their own.
     */
    protected int getLayoutId() {

        int layoutId = R.layout.view_base_cell_view_layout_h;
        if (style == 2) {
            layoutId = R.layout.view_base_cell_view_layout_v;
        }
        return layoutId;
    }

    public void initViews(Context context) {
        splitLine = findViewById(R.id.v_split_line_cell_view);
        titleIcon = (ImageView) findViewById(R.id.im_title_icon_cell_view);
        valueIcon = (ImageView) findViewById(R.id.im_value_icon_cell_view);
        titleView = (TextView) findViewById(R.id.tv_title_cell_view);
        valueView = (TextView) findViewById(R.id.tv_value_cell_view);
        errorView = (TextView) findViewById(R.id.v_show_error_cell_view);
    }

    /**
     * Html for the cell's label placed before the title, or an empty string.
     */
    private String buildTitleHtml() {
        // Builds e.g. <font size="5" color="#00f">New</font> followed by a space for a label with
        // content "New" and colour "#00f". A null label or empty content gives "".
        CellLabel label = cell.getLabel();
        if (label != null && !TextUtils.isEmpty(label.getContent())) {
            String color = label.getColor();
            String text = label.getContent();

            StringBuilder sb = new StringBuilder();
            sb.append("<font size=\"5\"");
            sb.append(" color=\"").append(color).append("\">");
            sb.append(text).append("</font> ");
            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Title html; a red asterisk is prepended for required cells.
     */
    protected String getShowTitleContent() {

        // The label html comes before the raw title. Title "Name" with that label gives the label
        // font tag followed by "Name".
        String content = buildTitleHtml() + cell.getTitle();

        if (cell.isStateOne()) {
            // For a required cell the asterisk span and two spaces go in front of the label, so it
            // always appears first.
            content = "<font size=\"5\" color=\"red\">*</font>  " + content;
        }

        return content;
    }

    public void setValue(String text) {
        // Subclasses override setValue to parse or convert the value; the base version shows the
        // text as it is.
        setText(text);
    }

    public void setText(String text) {
        valueView.setText(text);
    }

    public String getText() {
        // Returns "" when the layout has no value view, so callers never get null.
        if (valueView == null) return "";
        return valueView.getText().toString();
    }

    public final void setTitle(String title) {
        if (cell != null)
            cell.setTitle(title);
        // The html is built even when cell is null. The title view gets it only if it was bound,
        // and the markup is rendered through Html.fromHtml.
        String showTitleContent = getShowTitleContent();

        if (titleView != null)
            titleView.setText(Html.fromHtml(showTitleContent));
    }

    public String getTitle() {
        return cell.getTitle();
    }

    public int getType() {
        // Reads the model type; DateCell overrides this to return its own date type.
        return getCell().getType();
    }

    public int getState() {
        return cell.getState();
    }

    /**
     * Shows the title icon with the given image.
     *
     * @param iconId drawable resource id
     */
    public void setTitleIcon(int iconId) {
        if (titleIcon != null) {
            // Visibility is forced on because the icon may be hidden in the layout. setValueIcon
            // below does not change visibility, so callers use setValueIconVisible for that.
            titleIcon.setVisibility(VISIBLE);
            titleIcon.setImageResource(iconId);
        }
    }

    /**
     * @param iconId drawable resource id
     */
    public void setValueIcon(int iconId) {
        if (valueIcon != null) {
            valueIcon.setImageResource(iconId);
        }
    }


    public void setValueIconVisible(int visible) {
        if (valueIcon != null)
            valueIcon.setVisibility(visible);
    }

    public void setErrorViewVisiblity(int visibility) {
        if (errorView != null)
            errorView.setVisibility(visibility);
    }

    public void setFormId(String fromId) {
        this.formId = fromId == null ? "" : fromId;
    }

    public void setSplitLineVisiblity(int visibility) {
        if (splitLine != null)
            splitLine.setVisibility(visibility);
    }

    /**
     * Marks the cell with a translucent red background when it is in error.
     */
    public void setIsErrorField(boolean isError) {
        // 0x33ff0000 is red at alpha 0x33 (51 of 255, about 20%) over the inflated root. The
        // non-error state resets to plain white rather than to any earlier background.
        getChildAt(0).setBackgroundColor(isError ? 0x33ff0000 : Color.WHITE);
    }

    public void setCell(FormCell cell) {
        this.cell = cell;
        // Re-applies the enabled state, title and hint for the new model right away.
        setState(this.cell.getState());
    }

    /**
     * Enables or disables the cell depending on whether it is locked, then refreshes title and hint.
     */
    public void setState(int state) {
        // The enabled state follows isLocked(): a readonly flag or a state-two cell disables the
        // whole cell, its content container, the value text and the value icon.
        if (isLocked()) {
            setEnabled(false);
            View c = findViewById(R.id.ll_content_cell_view_layout);
            if (c != null)
                c.setEnabled(false);

            if (valueView != null)
                valueView.setEnabled(false);
            if (valueIcon != null)
                valueIcon.setEnabled(false);
        } else {
            setEnabled(true);
            View c = findViewById(R.id.ll_content_cell_view_layout);
            if (c != null)
                c.setEnabled(true);

            if (valueView != null)
                valueView.setEnabled(true);
            if (valueIcon != null)
                valueIcon.setEnabled(true);
        }

        // The title and hint are redrawn after every state change, because the required marker and
        // the state-based hint depend on the cell.
        setTitle(cell.getTitle());
        updateHint(cell);
    }

    public void setForm(FormTab form) {

    }

    public void setOptions(List<OptionItem> options, final OnClickListener listener) {

    }

    /**
     * Uses the cell's own hint, else a hint matching its state.
     */
    private void updateHint(FormCell cell) {
        if (valueView == null)
            return;
        // A hint set on the cell wins. Otherwise state 3 and state 2 get their own fixed strings,
        // and every other state uses getHintRes, which subclasses override.
        if (TextUtils.isEmpty(cell.getHint())) {
            if (cell.getState() == 3) {
                valueView.setHint(R.string.cell_hint_not_edit);
            } else if (cell.getState() == 2) {
                valueView.setHint(R.string.cell_hint_read_only);
            } else {
                valueView.setHint(getHintRes(cell));
            }
        } else {
            valueView.setHint(cell.getHint());
        }
    }

    protected int getHintRes(FormCell cell) {
        // Default hint resource; DateCell supplies a date-specific one.
        return R.string.cell_hint_default;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public FormCell getCell() {
        return cell;
    }

    public boolean clearError() {
        setErrorViewVisiblity(GONE);
        // Always reports success after hiding the error view.
        return true;
    }

    /**
     * Called when the user confirms editing a locked field.
     */
    protected void onConfirm() {
    }

    public boolean isLocked() {
        FormCell cell = getCell();
        // && binds tighter than ||, so this is readonly OR (cell present AND state two). A null
        // cell is locked only when readonly is set.
        return readonly || cell != null && cell.isStateTwo();
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void getInputFocus() {
    }

    public void onDataChanged() {
    }

    private String getFieldName() {
        return cell.getTitle();
    }

    protected void showForceEditDialog(Context context) {

        // A positive tap calls onConfirm through confirmListener. The negative button has no
        // listener, so it only dismisses. The field title is put in brackets at the start of the
        // message.
        new AlertDialog.Builder(context)
                .setTitle("\u8b66\u544a")
                .setMessage("[" + getFieldName() + "] \u5b57\u6bb5\u5df2\u7981\u6b62\u4fee\u6539\uff0c\u662f\u5426\u5f3a\u5236\u4fee\u6539\uff1f\u8bf7\u6839\u636e\u586b\u5b9e\u9645\u60c5\u51b5\uff0c\u8c28\u614e\u4fee\u6539\u3002")
                .setPositiveButton("\u5f3a\u5236\u4fee\u6539", confirmListener)
                .setNegativeButton("\u5173\u95ed", null)
                .show();
    }

    /**
     * Runs on the UI thread when the context is an Activity.
     */
    public final void runOnUiThread2(Runnable run) {
        Context context = getContext();
        // When the context is not an Activity the runnable is never run, not even on the current
        // thread.
        if (context != null && context instanceof Activity)
            ((Activity) context).runOnUiThread(run);
    }

    public void showError(String errorMsg) {
        if (errorView != null) {
            // The view is made visible before the text is set; clearError() hides it again.
            errorView.setVisibility(VISIBLE);
            errorView.setText(errorMsg);
        }
    }

    /**
     * @see #setDataKey(String)
     */
    protected String getDataKey() {
        FormCell cell1 = cell;
        // Returns "" rather than null when no model has been set.
        if (cell1 == null) return "";
        return cell1.getDataKey();
    }

    public void setCellViewListen(CellViewListener cellViewListen) {
        this.cellViewListener = cellViewListen;
    }

    public void setReadonly(boolean isReadonly) {
        readonly = isReadonly;
    }

    public static String encodeValue(String value, int decimals) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        // Empty or null input gives "" without parsing; any other text is parsed and then
        // reformatted to the given number of decimals.
        return NumberUtils.formatNumber(DensityUtils.parseNumber(value), decimals);
    }

    public void setDataKey(String dataKey) {
        // Needs a model: writes straight into cell.
        cell.setDataKey(dataKey);
    }

    public void setHint(String hint) {
        // Stored on the model as well, so later state refreshes through updateHint keep this hint
        // instead of the state-based one.
        cell.setHint(hint);
        if (valueView != null)
            valueView.setHint(hint);
    }
}
