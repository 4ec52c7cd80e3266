/*
 * Builds an AlertDialog whose view is a preview strip above four SeekBars, one per ARGB channel in
 * that order. The argb array holds the current channel values. Each bar writes its own channel and
 * repaints the preview, and getColor packs the array back into an int for the preview and the
 * confirm button. Nothing appears until show is called, and both buttons skip the listener when it
 * is null.
 */
package cn.dradavo.mapzone.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * A colour picker: alpha, red, green and blue sliders over a preview of the colour, starting at
 * the given colour; the confirm button hands the colour to the listener, the cancel button says
 * so.
 */
public class ColorPickerDialog {
    private final AlertDialog dialog;
    private final int[] argb;

    public interface OnColorSelectedListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorSelected(ColorPickerDialog dialog, int color);
    }

    public ColorPickerDialog(Context context, int color, String title, String positive, String negative,
                             final OnColorSelectedListener listener) {
        // Channels are indexed 0 alpha, 1 red, 2 green, 3 blue; bar i and getColor use the same
        // order, e.g. 0x80FF0000 starts as {128, 255, 0, 0}.
        argb = new int[]{Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color)};
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        final View preview = new View(context);
        preview.setBackgroundColor(color);
        int height = (int) (48 * context.getResources().getDisplayMetrics().density);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        for (int i = 0; i < 4; i++) {
            // Copied into a final local so each bar's listener keeps its own channel index.
            final int channel = i;
            SeekBar bar = new SeekBar(context);
            // The range 0..255 matches one 8-bit channel, so progress can be stored in argb as it
            // is.
            bar.setMax(255);
            bar.setProgress(argb[i]);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The listener is attached after the starting setProgress, so only later
                    // changes land here, and each one updates the preview.
                    argb[channel] = progress;
                    preview.setBackgroundColor(getColor());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bar);
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positive, (d, which) -> {
                    if (listener != null) {
                        listener.onColorSelected(this, getColor());
                    }
                })
                .setNegativeButton(negative, (d, which) -> {
                    if (listener != null) {
                        listener.onCancel(this);
                    }
                })
                .create();
    }

    private int getColor() {
        return Color.argb(argb[0], argb[1], argb[2], argb[3]);
    }

    public void show() {
        dialog.show();
    }
}
