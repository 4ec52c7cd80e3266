/*
 * Builds a panel dialog whose content is a vertical list with one text row per template, showing
 * the template's key. setTemplates records whether the cell is empty and rebuilds the rows. A tap
 * sends the template's value with this dialog's data key to the listener, calling confirm for an
 * empty cell and append otherwise, then closes the dialog. The panel's confirm button is hidden,
 * and its click only dismisses.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.lorvetec.common.form.cell.FieldPair;

import java.util.List;

/**
 * The templates of a long text cell: tapping one puts its text into an empty cell, or appends it to
 * the cell's text.
 */
public class MultiLineEditDialog extends BasePanelDialog {

    public interface TemplateSelectListener {
        boolean onTemplateConfirm(String dataKey, String text);

        boolean onTemplateAppend(String dataKey, String text);
    }

    private final String dataKey;
    private final LinearLayout listLayout;
    private TemplateSelectListener templateSelectListener;
    private boolean valueEmpty;
    private String templateKey;

    public MultiLineEditDialog(Context context, String dataKey, String title) {
        super(context);
        this.dataKey = dataKey;
        setTitleText(title);
        listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        ViewGroup content = findViewById(R.id.fl_content_layout_base_panel);
        content.addView(listLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // With the button gone, tapping a template is the only way to apply text.
        confirmButton.setVisibility(View.GONE);
    }

    public void setTemplateSelectListener(TemplateSelectListener listener) {
        this.templateSelectListener = listener;
    }

    /**
     * @param empty whether the cell holds no text yet
     */
    public void setTemplates(List<FieldPair> templates, String templateKey, boolean empty) {
        this.templateKey = templateKey;
        this.valueEmpty = empty;
        // Rows from an earlier call are removed first, so calling again replaces the list; null
        // templates leave it empty.
        listLayout.removeAllViews();
        if (templates == null) {
            return;
        }
        // Padding is given in dp, 16 by 12, so at density 2 each row gets 32 by 24 pixels.
        float density = getContext().getResources().getDisplayMetrics().density;
        for (final FieldPair pair : templates) {
            TextView item = new TextView(getContext());
            item.setText(pair.getKey());
            item.setTextSize(16);
            item.setPadding((int) (16 * density), (int) (12 * density), (int) (16 * density), (int) (12 * density));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onTemplateClick(pair);
                }
            });
            listLayout.addView(item);
        }
    }

    private void onTemplateClick(FieldPair pair) {
        if (templateSelectListener != null) {
            // The emptiness passed to setTemplates decides the call; it is not read from the cell
            // again at tap time.
            if (valueEmpty) {
                templateSelectListener.onTemplateConfirm(dataKey, pair.getValue());
            } else {
                templateSelectListener.onTemplateAppend(dataKey, pair.getValue());
            }
        }
        // Dismissed whether or not a listener is set, and the listener's boolean result is not
        // used.
        dismiss();
    }

    @Override
    public void onConfirmClick() {
        dismiss();
    }
}
