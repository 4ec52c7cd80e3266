/*
 * Edits a coordinate pair, plus an optional third value, stored under up to three data keys of one
 * cell. A tap on the content row or the location icon starts automatic locating through
 * AutoGpsDialog, which needs the FormConfig passed to setGpsProvider. A tap on the value text
 * opens GpsEditDialog for manual entry prefilled with the current values. Both dialogs report
 * through onLocationConfirmed, which formats the numbers, redraws the cell via setCoordinates and
 * sends each value to the listener. The last tapped view is kept so onConfirm can replay the same
 * action.
 */
package com.lorvetec.common.formview.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.dialog.AutoGpsDialog;
import com.lorvetec.common.dialog.GpsEditDialog;
import com.lorvetec.common.dialog.GpsResultListener;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.util.DensityUtils;
import com.calvira.dradavo.common.NumberParser;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * GPS坐标单元格编辑视图
 */
public class GpsCellView extends BaseFormCell implements GpsResultListener {
    /**
     * Default of 8 places for x and y. setCell overrides it only with a positive configured value,
     * and setDecimalDigits overrides it unconditionally.
     */
    private int decimalDigits = 8;
    private String xValue = "";
    private String yValue = "";
    private String zValue = "";
    /**
     * Places used for the third value both when displaying it and when formatting a located value.
     */
    private int zDigits;
    private FormConfig gpsProvider;

    public GpsCellView(Context context, int style) {
        super(context, style);
        setValueIcon(R.drawable.ic_location_blue);
        valueView.setOnClickListener(clickListener);
        valueIcon.setOnClickListener(clickListener);
        // All three targets share one listener; handleClick tells them apart by view id.
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener(clickListener);
        zDigits = 1;
    }

    private void getLocation() {
        if (gpsProvider == null) {
            showError("请调用setGpsProvider()设置GPSProvider");
            return;
        }
        AutoGpsDialog gpsDialog = new AutoGpsDialog(getContext(), cell.getTitle(), gpsProvider);
        gpsDialog.setDecimalPlaces(decimalDigits);
        gpsDialog.setResultListener(this);
        List<String> errors = new ArrayList<>();

        // On failure the first collected error is shown along with a toast, and the dialog is
        // never shown.
        if (!gpsDialog.startLocating(cell.getDataKey(), cell.getSrid(), gpsProvider, errors)) {
            if (errors.size() > 0)
                showError2(errors.get(0));
            Toast.makeText(getContext(), "gps面板初始化失败。", Toast.LENGTH_LONG).show();
            return;
        }
        gpsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only tells the listener that the panel closed; the values themselves arrive
                // through onLocationConfirmed.
                if (cellViewListener != null)
                    cellViewListener.onPanelDismissed();
            }
        });
        gpsDialog.show();
    }

    @Override
    protected void onConfirm() {
        // Replays the action for the view recorded by the click listener.
        handleClick(this.clickedView);
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);

        int decimalDigits = cell.getDecimalDigits();
        // Zero or a negative value leaves the current precision unchanged.
        if (decimalDigits > 0)
            this.decimalDigits = decimalDigits;
    }

    public void setDecimalDigits(int decimalDigits) {
        this.decimalDigits = decimalDigits;
    }

    /**
     * 设置一个gps坐标提供者
     */
    public void setGpsProvider(final FormConfig gpsProvider) {
        this.gpsProvider = gpsProvider;
    }

    @Override
    public void setValue(String value) {
        // Values are set through setCoordinates because one string cannot carry two or three
        // coordinates.
        throw new RuntimeException("请调用 setValue(String gps_x,String gps_y)方法。");
    }

    private final SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            // Recorded before branching, so the view is known even when the force-edit dialog is
            // shown first.
            clickedView = v;
            if (cell.isStateThree()) {
                showForceEditDialog(getContext());
            } else {
                handleClick(v);
            }
        }
    };

    private View clickedView;

    private void handleClick(View v) {
        if (cellViewListener != null)
            cellViewListener.onCellClick(this);
        // For example, a tap on the value text matches neither id, so the manual dialog opens with
        // xValue, yValue and zValue.
        if (v.getId() == R.id.ll_content_cell_view_layout || v.getId() == R.id.im_value_icon_cell_view)
            getLocation();
        else
            showCoordinateDialog(xValue, yValue, zValue);
    }

    private void showCoordinateDialog(String gpsX, String gpsY, String gpsZ) {
        // The third input is offered only when the cell defines a third data key.
        boolean hasZ = !TextUtils.isEmpty(cell.getDataKey3());
        GpsEditDialog gpsEditDialog = new GpsEditDialog(getContext(), cell.getTitle(), hasZ);
        gpsEditDialog.setValues(gpsX, gpsY, gpsZ);
        gpsEditDialog.setListener(this);
        gpsEditDialog.show();
    }

    private void showError2(String errors) {
        DialogHelper.showSimpleMessage(getContext(), "错误提示", errors);
    }

    @Override
    protected int getHintRes(FormCell cell) {
        return R.string.cell_hint_gps;
    }

    public void setCoordinates(String gpsX, String gpsY, String gpsZ) {
        xValue = gpsX;
        yValue = gpsY;
        zValue = gpsZ;

        // The text is cleared only when both x and y are empty; a lone third value is never shown.
        if (TextUtils.isEmpty(gpsX) && TextUtils.isEmpty(gpsY)) {
            setText("");
        } else {
            // For example, without a third key and with 8 digits, the text is encodeValue(x, 8) +
            // " , " + encodeValue(y, 8).
            if (TextUtils.isEmpty(cell.getDataKey3()))
                setText(encodeValue(gpsX, decimalDigits) + " , " + encodeValue(gpsY, decimalDigits));
            else
                setText(encodeValue(gpsX, decimalDigits) + " , " + encodeValue(gpsY, decimalDigits) + " , "
                        + encodeValue(zValue, zDigits));
        }
    }

    @Override
    public boolean onLocationConfirmed(double gpsX, double gpsY, double gpsZ) {
        // The display and the listener get the same strings, formatted by DensityUtils for x and y
        // and with zDigits places for the third value.
        String xText = DensityUtils.formatCoordinate(gpsX);
        String yText = DensityUtils.formatCoordinate(gpsY);
        String zText = NumberParser.formatDouble(gpsZ, zDigits);
        setCoordinates(xText, yText, zText);
        if (cellViewListener != null) {
            cellViewListener.onFieldUpdated(cell.getDataKey(), xText);
            cellViewListener.onFieldUpdated(cell.getDataKey2(), yText);
            // The third value is reported only when a third data key is configured.
            if (!TextUtils.isEmpty(cell.getDataKey3()))
                cellViewListener.onFieldUpdated(cell.getDataKey3(), zText);
        }
        return false;
    }

    @Override
    public int getType() {
        return 7;
    }
}
