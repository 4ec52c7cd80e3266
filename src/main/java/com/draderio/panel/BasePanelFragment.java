/*
 * Runs a bottom-docked input panel as a fragment, with close, save and clear buttons, a hint line,
 * and a content area that subclasses fill in buildContent. show5 hides the keyboard, sizes a fresh
 * FrameLayout with containerId at the bottom of the parent, reports that size to the
 * PanelListener, and then replaces the fragment into that frame. createView inflates the base
 * layout, binds the buttons and then calls buildContent. Text changes go through setText, which
 * the listener may veto. confirm and save validate before dismissing. The panel receives back
 * presses through BackPressRegistry from resume until destroy.
 */
package com.draderio.panel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.draderio.R;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.task2.SafeClickListener;

public abstract class BasePanelFragment extends BaseFragment implements BackPressHandler {
	
	/**
	 * 初始化控件和点击事件
	 * @param root
	 */
	private void bindButtons(View root) {
		// bindButtons runs only from createView, so hintView, saveButton and clearButton stay null
		// until the view exists; setHint, setClearVisibility and setSaveVisibility depend on that.
		hintView = (TextView) root.findViewById(R.id.tv_hint_base_panel_fragment);
		
		View close = root.findViewById(R.id.btn_close_base_panel_fragment);
		saveButton = root.findViewById(R.id.btn_save_base_panel_fragment);
		clearButton = root.findViewById(R.id.btn_clear_base_panel_fragment);
		
		// All three buttons share clickListener, which dispatches on the view id.
		close.setOnClickListener(clickListener);
		saveButton.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
	};
	
	private View saveButton, clearButton;
	
	protected TextView hintView;
	/**
	 * 保存用户确定的值
	 */
	protected String value;
	
	/**
	 * 保存用户输入的原始值
	 */
	protected String text = "";
	/**
	 * 是否已经值保存
	 */
	protected boolean saved = false;
	
	
	/**
	 *  保存，并关闭面板
	 */
	public void save(){
		// On a failed validate the panel just stays open with no message, unlike confirm, which
		// shows a toast.
		if (validate()) {
			dismiss();
		}
	}
	
	/**
	 * 获取用户输入的值
	 * @return
	 */
	public String getText() {
		return text;
	}
	
	public boolean isSaved() {
		return saved;
	}
	
	/**
	 * 控件的确定按钮点击，表示当前控件的确定按钮已经点击，触发下一个控件的popup。
	 */
	public void confirm(){
		// The next panel is triggered only when validate passes and close reports that the panel
		// was dismissed.
		if (validate()) {
			if (close()) {
				if (listener != null) {
					listener.next();
				}
			}
		}else {
			Toast.makeText(getContext(), "当前字段值保存失败，无法进行下一步！", Toast.LENGTH_LONG).show();
		}
	};
	
	public boolean validate(){
		if (listener != null) {
			// The listener's answer for the current text with an empty description is inverted, so
			// validate is true when listener.validate returns false; without a listener everything
			// validates.
			return !listener.validate(getText(), "");
		}else {
			return true;
		}
	}
	
	private Vibrator vibrator;
	
	public void vibrate() {
		// vibrator is assigned in onCreateBody, so this must not run before the fragment body is
		// created.
		vibrator.vibrate(40); // ms
	}
	
	/** 内容容器的ID，请提前设置，在调用show之前 */
	private int containerId = android.R.id.widget_frame;
	
	@Override
	public void setContainerId(int containerId) {
		// Zero or negative ids are ignored, keeping the previous id, which starts as
		// android.R.id.widget_frame.
		if (containerId <= 0) {
			return;
		}
		this.containerId = containerId;
	}
	
	/** 值变化时同时通知上层监听器 */
	public void notifyValueChanged(String value, String text) {
		if (listener != null) {
			
			// The boolean from validate is dropped; here it only carries the new value and its
			// display text upward.
			listener.validate(value, text);
			
		}
	}
	
	protected ViewGroup rootView = null;

	/**
	 * 创建控件基础视图
	 */
	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
		// buildContent runs after bindButtons so subclasses can already use hintView and the
		// buttons, for example setClearVisibility.
		rootView = (ViewGroup) inflater.inflate(R.layout.panel_layout_base_fragment, container, false);
		bindButtons(rootView);
		buildContent(rootView);
		return rootView;
	}
	
	@Override
	public boolean close() {
		// Dismisses when there is no listener or canClose returns false. The return value says
		// whether the panel was dismissed.
		if (listener == null || !listener.canClose(this,getText())) {
			dismiss();
			return true;
		}
		return false;
	};
	/**
	 * 将布局加入特定的容器中
	 * @param contentView
	 */
	protected void addPanelView(View contentView) {
		// Height 0 with weight 1 lets the content take the space left by the root layout's other
		// children.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		lp.weight = 1;
		rootView.addView(contentView, lp);
	}
	
	/**
	 * 创建具体的空间视图
	 * @param parent
	 */
	abstract void buildContent(ViewGroup parent);
	
	/**
	 * 保存一个值到控件中
	 * @param code
	 * @return true 保存成功，false 保存失败
	 */
	public boolean setText(String code) {
		// If the listener rejects the change, text goes back to the old value and false is
		// returned; for example text "A", setText("B") rejected, leaves "A".
		String old = text;
		text = code;
		if (listener != null) {
			boolean result = listener.onTextChanged(this, old, text);
			if (!result) {
				// 恢复内容
				text = old;
			}
			return result;
		}else {
			return true;
		}
	}
	
	@Override
	public void onTip(String info) {
		
	}
	
	public View findView(int id){
		return rootView.findViewById(id);
	}
	
	public void setClearVisibility(int isShow){
		clearButton.setVisibility(isShow);
	}
	
	public void setSaveVisibility(int isShow){
		saveButton.setVisibility(isShow);
	}
	
	/**
	 * 将控件添加到基础视图中
	 * @param layoutId 引用的布局
	 * @return 布局的跟元素
	 */
	protected View inflateView(int layoutId) {
		// Inflating against rootView without attaching gives correct layout params; addPanelView
		// then attaches it with weight 1.
		View root = LayoutInflater.from(getContext()).inflate(layoutId, rootView,false);
		addPanelView(root);
		return root;
	}
	
	@Override
	public void onCreateBody(Bundle savedInstanceState) {
		vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
	};
	
	@Override
	public void onResumeBody() {
		// Registers on every resume so back presses reach onBackPressed.
		BackPressRegistry.register(this);
	};

	@Override
	public void onDestroyBody() {
		// A closed panel no longer hears the back key.
		BackPressRegistry.unregister(this);
	}
	
	public void dismiss() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			FragmentManager fm = activity.getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			// With no activity the fragment is detached and nothing is removed.
			ft.remove(this);
			ft.commit();
		}
	};
	
	
	public void bindClickListeners(View root, int[] ids, View.OnClickListener listener) {
		// Ids not found under root are skipped silently.
		for (int id : ids) {
			View btn = root.findViewById(id);
			if (btn != null) {
				btn.setOnClickListener(listener);
			}
		}
		
	};
	
	/**
	 * 设置状态栏的提示消息
	 * @param msg
	 */
	@Override
	public void setHint(String msg){
		// Only a non-empty message changes the colour; an empty one clears the text but keeps the
		// earlier colour.
		if (!TextUtils.isEmpty(msg)) {
			hintView.setTextColor(0xFFFF4081);
		}
		hintView.setText(msg);
	}
	
	/**
	 * 按钮监听器
	 */
	private SafeClickListener clickListener = new SafeClickListener() {

		@Override
		public void onClick_try(View v) {
			// Every button press vibrates for 40 ms before its action.
			vibrate();
			int id = v.getId();
			if (id == R.id.btn_close_base_panel_fragment) {
				dismiss();
			} else if (id == R.id.btn_save_base_panel_fragment) {
				save();
			}else if (id == R.id.btn_clear_base_panel_fragment) {
				onClear();
			}
		}
	};
	/**
	 * 当点击了清除按钮调用的方法,不同控件有不同表现,子类重写该方法
	 */
	protected void onClear() {
		
	}

	/**
	 * 控件参数变化监听器
	 */
	protected PanelListener listener;
	
	@Override
	public void setParentLayout(FrameLayout parentLayout) {
		// A null parentLayout makes prepareLayout fall back to the activity's content view.
		this.parentLayout = parentLayout;
	}
	
	@Override
	public void setValue(String value) {
		// Both fields take the value; value keeps the externally set one while text later follows
		// setText.
		this.value = value;
		this.text = value;
	}

	/** 将内容区域显示在的父容器 */
	private FrameLayout parentLayout;
	/** 内部对象的参数 **/
	private FrameLayout.LayoutParams contentParams;
	private FrameLayout contentFrame;

	/**
	 * 预处理显示
	 * 
	 * @param act
	 * @param fl
	 */
	private void prepareLayout(FragmentActivity act, FrameLayout fl) {
		
		if (fl == null) {

			// Prefers android.R.id.content when it is a FrameLayout, otherwise casts the window's
			// decor view.
			View content = act.findViewById(android.R.id.content);
			if (content != null && content instanceof FrameLayout) {
				fl = (FrameLayout) content;
			} else {
				fl = (FrameLayout) act.getWindow().getDecorView();
			}
		}

		// The keyboard is hidden before the parent size is read.
		hideKeyboard(act);
		
		// Before the parent is laid out its width and height are 0, giving width 0 and the 220 dp
		// minimum height.
		contentParams = createLayoutParams(act, fl.getWidth(), fl.getHeight());
		addContentFrame(act, fl);
	}
	
	@Override
	public void setListener(PanelListener listener) {
		this.listener = listener;
		
	}
	
	/** 隐藏键盘 **/
	private void hideKeyboard(Activity a) {
		if (a == null)
			return;

		// 检查当前窗口的软键盘
		View v = a.getWindow().peekDecorView();
		if (v != null && v.getWindowToken() != null) {
			InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	
	@Override
	public void show5(FragmentActivity activity) {
		// step0:预处理工作
		prepareLayout(activity, parentLayout);
		// step1: 回调监听器：面板尺寸
		if (listener != null) {
			// The listener hears the panel size before the fragment transaction is committed.
			listener.onSizeChanged(contentParams.width, contentParams.height);
		}

		// step2:拉起
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The container with this id was just recreated by addContentFrame, so the fragment goes
		// into the new bottom frame.
		ft.replace(containerId, this);
		ft.commit();
	}
	
	/** 将内容区域加入父容器 **/
	private void addContentFrame(FragmentActivity act, FrameLayout fl) {
		// Removing an existing view with the same id keeps repeated shows from stacking frames in
		// the parent.
		View containerView = fl.findViewById(containerId);
		if (containerView != null) {

			fl.removeViewInLayout(containerView);
		}

		contentFrame = new FrameLayout(act);
		contentFrame.setId(containerId);
		fl.addView(contentFrame, contentParams);
	}
	
	public static int getPanelHeight(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// For example a display 2000 px tall gives 760 px.
		return (int) (size.y * 0.38);
	}
	
	/** 创建显示布局 **/
	private FrameLayout.LayoutParams createLayoutParams(FragmentActivity act, int w, int h) {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0);
		lp.gravity = Gravity.BOTTOM;
		lp.width = w;
		lp.height = calcHeight(act.getBaseContext(), h);
		return lp;
	}
	
	

	/** 计算面板高度 **/
	private int calcHeight(Context ctx, int contentHeight) {
		double p = 0.38;

		// A stored "PanelShowPropertion" preference overrides 0.38; a literal "null" counts as
		// unset, and text that is not a number makes parseDouble throw.
		String str = AppSettings.getInstance().getPreferenceString("PanelShowPropertion");
		if (!TextUtils.isEmpty(str) && !str.equals("null")) {
			p = Double.parseDouble(str);
		}

		// Example: parent 1500 px, proportion 0.38, density 3 gives max(570, 660) = 660 px.
		return (int) Math.max(contentHeight * p, 220 * ctx.getResources().getDisplayMetrics().density);
	}
	
	@Override
	public boolean onBackPressed() {
		// The back key counts as handled only when close dismissed the panel.
		return close();
	}
	
}
