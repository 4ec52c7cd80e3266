/*
 * Centered dialog for typing coordinates by hand, with an optional height field; touching outside
 * does not close it. Confirming requires X and Y, turns an empty height into 0, and parses each
 * value, with anything unparseable becoming 0. The listener's false result, or the absence of a
 * listener, dismisses the dialog.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvetec.common.R;

public class GpsEditDialog extends BasePanelDialog {
    private EditText xEdit;
    private EditText yEdit;
    private EditText hEdit;
    private GpsResultListener resultListener;
    private boolean showHeight;


    public GpsEditDialog(Context context, String title, boolean showAlt) {
        super(context);
        this.showHeight = showAlt;
        // initViews runs inside the base constructor while showHeight is still false, so the
        // height views are shown here, after the field is set.
        if (showAlt) {
            View hTitle = findViewById(R.id.tv_h_title_gps_panel);
            hTitle.setVisibility(View.VISIBLE);
            hEdit.setVisibility(View.VISIBLE);
        }
        setTitleText(title);
    }

    public void setListener(GpsResultListener listener) {
        this.resultListener = listener;
    }

    @Override
    protected void applyLayoutParams(DisplayMetrics metrics) {
        getWindow().setGravity(Gravity.CENTER);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void initViews() {
        initTitle();
        initButtons();
        xEdit = findViewById(R.id.et_x_value_gps_panel);
        yEdit = findViewById(R.id.et_y_value_gps_panel);
        hEdit = findViewById(R.id.et_h_value_gps_panel);
        if (showHeight) {
            View hTitle = findViewById(R.id.tv_h_title_gps_panel);
            hTitle.setVisibility(View.VISIBLE);
            hEdit.setVisibility(View.VISIBLE);
        }
        setConfirmText("保存");
    }

    @Override
    public void onConfirmClick() {
        if (resultListener != null) {
            String xString = xEdit.getText().toString();
            String yString = yEdit.getText().toString();
            String hString = hEdit.getText().toString();

            if (TextUtils.isEmpty(xString)) {
                showMessage("请填写横坐标。");
                return;
            }

            if (TextUtils.isEmpty(yString)) {
                showMessage("请填写纵坐标。");
                return;
            }
            if (TextUtils.isEmpty(hString)) {
                // An empty height is sent as 0.
                hString = "0";
            }
            boolean result = resultListener.onLocationConfirmed(parseDoubleOrZero(xString), parseDoubleOrZero(yString), parseDoubleOrZero(hString));
            if (!result) {
                dismiss();
            }
        } else {
            dismiss();
        }
    }

    public void setValues(String x, String y, String h) {
        xEdit.setText(x);
        yEdit.setText(y);
        hEdit.setText(h);
    }

    private void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_edit_gps_panel_layout;
    }

    /**
     * Returns 0 for text that does not parse, after printing the stack trace; "12a" becomes 0.0,
     * so non-empty invalid X or Y text still goes through.
     */
    private double parseDoubleOrZero(String value) {
        double x = 0;
        try {
            x = Double.parseDouble(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x;
    }
}
