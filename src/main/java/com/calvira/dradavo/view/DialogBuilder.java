package com.calvira.dradavo.view;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvira.R;
import com.calvira.dradavo.task2.ClickListener;

/**
 * Builds the app's dialog: a title, a message or a content view, and its buttons. Mode 0 shows a
 * confirm and a cancel button, mode 1 the confirm button alone, mode 2 no buttons. Button
 * listeners are attached with setButtonListener once create() has made the dialog.
 */
public class DialogBuilder {
    private final AlertDialog.Builder builder;
    private final View rootView;
    private final TextView titleView;
    private final TextView messageView;
    private final FrameLayout contentLayout;
    private final TextView sureButton;
    private final TextView cancelButton;
    private ClickListener positiveListener;
    private ClickListener negativeListener;
    private AlertDialog dialog;

    public DialogBuilder(Context context, String title, int mode) {
        builder = new AlertDialog.Builder(context);
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_builder, null);
        titleView = (TextView) rootView.findViewById(R.id.dialog_title);
        messageView = (TextView) rootView.findViewById(R.id.dialog_message);
        contentLayout = (FrameLayout) rootView.findViewById(R.id.dialog_content);
        sureButton = (TextView) rootView.findViewById(R.id.dialog_sure);
        cancelButton = (TextView) rootView.findViewById(R.id.dialog_cancel);
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        if (mode != 0) {
            cancelButton.setVisibility(View.GONE);
        }
        if (mode == 2) {
            sureButton.setVisibility(View.GONE);
        }
        builder.setView(rootView);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    public void setMessage_3(String message) {
        setMessage(message);
    }

    /**
     * Shows view below the title. With isPassView the view stands alone in the dialog, without
     * the title and buttons.
     */
    public void setContentView(View view, boolean isPassView) {
        if (view == null) {
            return;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        contentLayout.addView(view);
        contentLayout.setVisibility(View.VISIBLE);
        if (isPassView) {
            titleView.setVisibility(View.GONE);
            rootView.findViewById(R.id.dialog_buttons).setVisibility(View.GONE);
        }
    }

    public void setContentView(View view) {
        setContentView(view, false);
    }

    public void setView(View view) {
        setContentView(view, false);
    }

    /**
     * DialogHelper's first button text: the left button (dialog_cancel), as its callers, which act on
     * dialog_sure for the second text, mean it. A null or empty text keeps the button's own label.
     */
    public void setPositiveButtonText(String text) {
        label(cancelButton, text);
    }

    /** DialogHelper's second button text: the right button (dialog_sure), the one mode 1 keeps. */
    public void setNegativeButtonText(String text) {
        label(sureButton, text);
    }

    private static void label(TextView button, String text) {
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        }
    }

    public void setConfirmText(String text) {
        label(sureButton, text);
    }

    public void setConfirmButtonText(String text) {
        label(sureButton, text);
    }

    public void setCancelText(String text) {
        label(cancelButton, text);
    }

    public void setCancelButtonText(String text) {
        label(cancelButton, text);
    }

    public void setPositiveButton(String text, ClickListener listener) {
        label(sureButton, text);
        positiveListener = listener;
    }

    public void setNegativeButton(String text, ClickListener listener) {
        label(cancelButton, text);
        cancelButton.setVisibility(View.VISIBLE);
        negativeListener = listener;
    }

    public void setCancelable(boolean cancelable) {
        builder.setCancelable(cancelable);
    }

    public AlertDialog create() {
        dialog = builder.create();
        if (positiveListener != null || negativeListener != null) {
            setButtonListener(new DialogButtonListener(new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, android.app.Dialog d) throws Exception {
                    ClickListener listener = v.getId() == R.id.dialog_sure ? positiveListener : negativeListener;
                    d.dismiss();
                    if (listener != null) {
                        listener.onClick(d, v.getId() == R.id.dialog_sure ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
                    }
                }
            }, dialog, true));
        }
        return dialog;
    }

    public void setButtonListener(View.OnClickListener listener) {
        sureButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
    }
}
