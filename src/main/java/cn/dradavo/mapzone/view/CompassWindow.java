/*
 * Shows compass readings in a full-screen popup built from R.layout.compasswindow, and keeps a
 * static reference to the last constructed instance. setContext must be given an Activity before
 * show, which inflates the layout, shows the popup over that activity's decor view and pushes it
 * on the application stack; dismissing it removes it again. updateText writes the texts only while
 * the popup is showing, and sizes the angle font once from the view height.
 */
package cn.dradavo.mapzone.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;

public class CompassWindow extends LinearLayout {

	/**
	 * Overwritten by every constructor, so it always refers to the latest CompassWindow created.
	 */
	private static CompassWindow instance;

	public CompassWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
	}

	public CompassWindow(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		instance = this;
	}

	public CompassWindow(Context context) {
		super(context);
		instance = this;
	}

	private TextView directionTextView;
	private TextView paramTextView;
	private LinearLayout contentView;
	/**
	 * Must be an Activity, because show casts it to reach the decor view.
	 */
	private Context context;
	/**
	 * Reset by each initViews, so every new layout gets its font sized again.
	 */
	private boolean sizeAdjusted;
	private PopupWindow popupWindow;

	private void initViews() {
		contentView = (LinearLayout)
				View.inflate(this.context, R.layout.compasswindow, null);
		sizeAdjusted = false;
		directionTextView = contentView.findViewById(R.id.tv_fangweijiao); // 找到方向角文本
		paramTextView = contentView.findViewById(R.id.tv_compassparam); // 找到其他参数文本

		TextView exit = contentView.findViewById(R.id.compasswindow_tuichu);
		exit.setOnClickListener(
				new SafeClickListener() {
					@Override
					public void onClick_try(View v) throws Exception {
						popupWindow.dismiss();
					}
				});
	}

	public static CompassWindow getInstance() {
		return instance;
	}

	public void show() {

		// Replaces the view and popup fields, so the exit button and updateText work on the newest
		// popup.
		initViews();
		popupWindow = new PopupWindow(this.context);

		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setContentView(contentView);

		BitmapDrawable dw = new BitmapDrawable();
		popupWindow.setBackgroundDrawable(dw);
		View rootview = ((Activity) this.context).getWindow().getDecorView();

		popupWindow.showAtLocation(rootview, Gravity.CENTER, 0, 0);
		MapzoneApplication.getInstance().addToStack(popupWindow);
		// Set after showing; it removes the same popup from the application stack, matching the
		// addToStack above.
		popupWindow.setOnDismissListener(
				new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						MapzoneApplication.getInstance().removeFromStack(popupWindow);
					}
				});
	}

	/**
	 * Null before the first show; after that, the last popup, whether or not it is still showing.
	 */
	public PopupWindow getPopupWindow() {
		if (this.popupWindow != null) {
			return this.popupWindow;
		} else {
			return null;
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		if (visibility == GONE) {
			MapzoneApplication.getInstance().removeFromStack(this);
			AppSettings.getInstance().setCompassViewShown(false);
		} else if (visibility == VISIBLE) {
			// Adds this view only when stack position 0 is not already a CompassWindow, so
			// repeated VISIBLE calls do not add it twice. INVISIBLE changes neither the stack nor
			// the setting.
			if (!((MapzoneApplication.getInstance().getStackItem(0) instanceof CompassWindow))) {
				MapzoneApplication.getInstance().addToStack(this);
				AppSettings.getInstance().setCompassViewShown(true);
			}
		}
	}

	public void updateText(
			int angle, String directionText, String horizontalAngleText, String tiltAngleText, String rollAngleText) {
		if (this.popupWindow != null && this.popupWindow.isShowing()) {
			if (!this.sizeAdjusted) {
				// getHeight is 0 until layout has run, so sizing is retried on later updates.
				// Example: a view 50 px tall gets a 40 px font.
				int height = this.directionTextView.getHeight(); // 获取 TextView 的高度
				if (height != 0) {
					this.directionTextView.setTextSize(
							TypedValue.COMPLEX_UNIT_PX, height * 0.8f); // 设置字体大小为高度的 80%

					this.sizeAdjusted = true;
				}
			}

			this.directionTextView.setText(angle + "°"); // 设置方向角文本
			this.paramTextView.setText(directionText + "; " + horizontalAngleText + ";  \n" + tiltAngleText + "; " + rollAngleText); // 设置其他参数文本
		}
	}

	public void dismiss() {
		if (this.popupWindow != null) {
			this.popupWindow.dismiss();
		}
	}
}
