package com.lorvetec.common.widget;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.BasePanelDialog;
import com.lorvetec.common.form.cell.FormCell;

/**
 * A panel for writing an opinion text. Confirm hands the text to the listener and closes the panel;
 * cancel closes it and keeps nothing.
 */
public class OpinionDialog extends BasePanelDialog {

    public interface OpinionListener {
        void onSelected(String resultText, String resultValue);
    }

    private final EditText opinionView;
    private OpinionListener opinionListener;

    /**
     * @param maxLength the most characters the text may hold; 0 or less for no limit
     */
    public OpinionDialog(Context context, int maxLength, String text, String title) {
        super(context);
        setTitleText(title);
        setContentView(R.layout.dialog_opinion_content);
        opinionView = findViewById(R.id.et_opinion_text);
        if (maxLength > 0) {
            opinionView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        setOpinionText(text);
    }

    /**
     * The cell's hint, if any, is shown in the empty text box.
     */
    public void setScheme(FormCell scheme, OpinionListener listener) {
        this.opinionListener = listener;
        if (scheme != null && !TextUtils.isEmpty(scheme.getHint())) {
            opinionView.setHint(scheme.getHint());
        }
    }

    /**
     * Opens the panel with the given text, placed by gravity and offset in the window.
     */
    public void show(View anchor, int gravity, int x, int y, String text) {
        setOpinionText(text);
        getWindow().setGravity(gravity);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.x = x;
        lp.y = y;
        getWindow().setAttributes(lp);
        show();
    }

    private void setOpinionText(String text) {
        opinionView.setText(text == null ? "" : text);
        opinionView.setSelection(opinionView.getText().length());
    }

    @Override
    public void onConfirmClick() {
        String text = opinionView.getText().toString();
        if (opinionListener != null) {
            opinionListener.onSelected(text, text);
        }
        dismiss();
    }
}
