/*
 * Lets the user pick patrol mode 0 (phone patrol) or 1 (card patrol) and saves the pick in
 * TrackManager. The constructor inflates the layout and wires the close image, the two mode images
 * and the confirm button. refreshSelection then loads the saved mode and highlights the matching
 * image, so view creation must come first. Tapping an image only changes the local mode and the
 * images; nothing is saved until confirm writes the mode to TrackManager, notifies the listener
 * and dismisses. show dims the host window and the overridden dismiss undoes that.
 */
package com.zallabex.zmnmodule.activity.popup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.manager.session.TrackManager;

public class PatrolModePopup extends PopupWindow {
    private Context context;/* 上下文 */
    private View decorView;/* 视图 */

    //确定按钮
    private Button notarizeButton;
    //手机巡护图标
    private ImageView phoneStateImage;
    //卡片巡护图标
    private ImageView cardImage;
    /**
     * Current selection: 0 means phone and 1 means card. refreshSelection overwrites it from
     * TrackManager, so the initial 0 holds only while the views are being created.
     */
    private int mode = 0;
    /**
     * The confirm button calls this without a null check, so a listener must be supplied.
     */
    private OnModeSelectedListener listener;

    public interface OnModeSelectedListener {
        void onModeSelected(int mode);
    }

    public PatrolModePopup(Context context, OnModeSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);/* 设置宽度 */
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);/* 设置高度 */
        setOutsideTouchable(false);/* 外部不可点击 */
        // Unlike the logout popup, this one takes focus, so it receives key events while shown.
        setFocusable(true);
        setContentView(createContentView());/* 设置视图 */
        decorView = ((Activity) context).getWindow().getDecorView();

        // Must follow createContentView, because it uses the two image fields assigned there.
        refreshSelection();
    }

    /**
     * Both the close image and the confirm button end up here, which restores alpha 1 and clears
     * the dim flag that show set.
     */
    @Override
    public void dismiss() {
        super.dismiss();

        WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
        lp.alpha = 1f;
        ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ((Activity) context).getWindow().setAttributes(lp);
    }

    /**
     * 创建视图并设置视图操作
     */
    private View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.select_xh_pattern_dialog, null);

        // Closing drops an unconfirmed tap, because mode is written to TrackManager only on
        // confirm.
        view.findViewById(R.id.close_img).setOnClickListener(v -> dismiss());

        phoneStateImage = view.findViewById(R.id.img_patrol_phone_state);
        phoneStateImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps both images so exactly one looks selected, then records the choice
                // locally.
                phoneStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_shoujixunhu_selected));
                cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_xunhukaxunhu_normal));
                mode = 0;
            }
        });
        final TextView phoneStateText = view.findViewById(R.id.tv_patrol_phone_state);
        cardImage = view.findViewById(R.id.img_patrol_card);
        cardImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_shoujixunhu_mormal));
                cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_xunhukaxunhu_selected));
                mode = 1;
            }
        });
        final TextView cardStateText = view.findViewById(R.id.tv_patrol_card_state);

        notarizeButton = view.findViewById(R.id.notarize_btn);
        notarizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is saved before the listener is called, so a listener that reads
                // TrackManager sees the new value.
                TrackManager.getInstance().setTrackSettingPattern(mode);

                // Any mode other than 0 is reported as 1.
                if (mode == 0) {
                    listener.onModeSelected(0); // 手机巡护
                } else {
                    listener.onModeSelected(1); // 卡片巡护
                }

                dismiss();
            }
        });
        return view;
    }

    /**
     * 刷新上次选择的模式
     */
    private void refreshSelection() {
        // Any stored value other than 0 highlights the card image, while mode keeps the raw stored
        // value.
        mode = TrackManager.getInstance().getTrackSettingPattern();
        if (TrackManager.getInstance().getTrackSettingPattern() == 0) {
            phoneStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_shoujixunhu_selected));
            cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_xunhukaxunhu_normal));
        } else { // 卡片模式
            phoneStateImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_shoujixunhu_mormal));
            cardImage.setImageDrawable(context.getResources().getDrawable(R.drawable.img_xunhukaxunhu_selected));
        }
    }

    /**
     * 显示弹框
     */
    public void show() {
        WindowManager.LayoutParams lp = ((Activity) context).getWindow()
                .getAttributes();
        // Alpha 0.4 plus FLAG_DIM_BEHIND darken the host window; the overridden dismiss reverses
        // both.
        lp.alpha = 0.4f;
        ((Activity) context).getWindow().setAttributes(lp);
        ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        showAtLocation(decorView, Gravity.CENTER, 0, 0);
    }
}
