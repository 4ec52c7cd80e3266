/*
 * Base bottom panel with a title, a content area and cancel and confirm buttons. The constructor
 * first sets the layout from getLayoutId, then sizes the window through applyLayoutParams and
 * computeHeight, then runs initViews to find the title, content container and buttons. Subclasses
 * then call the overridden setContentView, which inflates their body into that container. Both
 * buttons share one SafeClickListener that routes by view id to onCancelClick, which dismisses by
 * default, or to the abstract onConfirmClick.
 */
package com.lorvetec.common.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvetec.common.R;
import com.calvira.dradavo.error.CrashReporter;
import com.calvira.dradavo.task2.SafeClickListener;

/**
 * 基础的悬浮面板，显示在屏幕底部，包含标题、内容区及取消、确定按钮
 */
public abstract class BasePanelDialog extends Dialog {

    protected TextView confirmButton;
    protected TextView cancelButton;
    private FrameLayout contentLayout;
    private TextView titleView;
    protected String tag;

    protected OperationHandler listener;
    protected SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            int id = view.getId();
            if (id == R.id.tv_cancel_button_base_panel) {
                onCancelClick();
            } else if (id == R.id.tv_confirm_button_base_panel) {
                onConfirmClick();
            }
        }
    };


    public BasePanelDialog(Context context) {
        super(context, R.style.PanelDialog);
        // Calls the Dialog version directly, because the override inflates into contentLayout,
        // which is still null at this point.
        super.setContentView(getLayoutId());
        // The context must be an Activity; any other Context throws ClassCastException here.
        Activity windowContext = (Activity) context;
        WindowManager wm = windowContext.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        // Both this call and initViews run inside the base constructor, before any subclass
        // constructor body assigns its fields.
        applyLayoutParams(displayMetrics);
        initViews();
    }

    /**
     * 获取一个合适的高度，这里需要根据各个子类实现的不同进行合适的重写
     * <p>
     * 返回小于等于0代表高度由内容决定
     */
    protected int computeHeight(DisplayMetrics metrics) {
        return computeDialogHeight(getContext());
    }

    protected void applyLayoutParams(DisplayMetrics metrics) {
        getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Leaves a 16dp margin in total; for example, 1080px wide at density 3 gives 1080 - 48 =
        // 1032px.
        lp.width = metrics.widthPixels - (int) (16f * metrics.density);
        int height = computeHeight(metrics);
        // Zero or a negative height means the panel wraps its content.
        if (height <= 0) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            lp.height = height;
        }
        getWindow().setAttributes(lp);
        setCanceledOnTouchOutside(true);
    }

    protected void initButtons() {
        cancelButton = findViewById(R.id.tv_cancel_button_base_panel);
        confirmButton = findViewById(R.id.tv_confirm_button_base_panel);

        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    protected void initViews() {
        initTitle();
        contentLayout = findViewById(R.id.fl_content_layout_base_panel);
        initButtons();
    }

    protected void onCancelClick() {
        dismiss();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Attaches the inflated views to contentLayout; calling this again appends further content
        // instead of replacing it.
        LayoutInflater.from(getContext()).inflate(layoutResID, contentLayout, true);
    }

    /**
     * Clamps to half the screen height, capped at 320dp, with a 260dp floor: density 2 and 1920px
     * give max(520, min(960, 640)) = 640; density 3 and 1280px give max(780, min(640, 960)) = 780.
     */
    public static int computeDialogHeight(Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return Math.max(
                // 小的窗口不会低于 260dp
                (int) (260 * scale),
                // 大的窗口不会大于容器高度一半，且不超过 320dp
                Math.min(context.getResources().getDisplayMetrics().heightPixels * 1 / 2, (int) (320 * scale)));
    }

    protected void initTitle() {
        titleView = findViewById(R.id.tv_title_base_panel);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setConfirmText(String confirm) {
        confirmButton.setText(confirm);
    }

    public void setTitleVisibility(int visibility) {
        titleView.setVisibility(visibility);
    }

    public void setListener(OperationHandler listener) {
        this.listener = listener;
    }

    protected int getLayoutId() {
        return R.layout.panel_base_panel_layout;
    }

    public void close() {
        dismiss();
    }

    /**
     * Runs a subclass operation and turns any exception into a false result after printing it and
     * reporting it through CrashReporter with the stored context. A single ErrorRecord is reused
     * for every report.
     */
    public static abstract class OperationHandler {

        private Context context;
        private CrashReporter.ErrorRecord errorHandler;

        public OperationHandler(Context context) {
            this.context = context;
            errorHandler = new CrashReporter.ErrorRecord();
        }

        public void setContext(Context context) {
            this.context = context;
        }

        @Deprecated
        public final boolean executeLegacy(String whichName, String operation) {
            try {
                // executeLegacy runs performSecond, while execute runs performFirst; both have the
                // same error handling.
                return performSecond(whichName, operation);
            } catch (Exception e) {
                e.printStackTrace();
                errorHandler.setException(e);
                CrashReporter.report(errorHandler, context);
                return false;
            }
        }

        @Deprecated
        public final boolean execute(String whichName, String operation) {
            try {
                return performFirst(whichName, operation);
            } catch (Exception e) {
                e.printStackTrace();
                errorHandler.setException(e);
                CrashReporter.report(errorHandler, context);
                return false;
            }
        }

        public abstract boolean performFirst(String whichName, String des);

        public abstract boolean performSecond(String where1, String where2);

    }

    public abstract void onConfirmClick();
}
