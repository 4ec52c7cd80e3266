/*
 * Presents a dictionary as a grid or list of choices and keeps the picked entries in
 * selectedItems. choiceListener carries item events from the ChoiceView back into the panel. In
 * mode 0 a tap replaces the selection and sets the text to the item code. In mode 1 a tap toggles
 * the item and updateSelection rebuilds comma-joined values. setValue and setDictionary both run
 * loadSelection, so they may arrive in either order.
 */
package com.draderio.panel;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.draderio.core.data.dictionary.Dictionary;
import com.draderio.core.data.dictionary.DictionaryItem;

import java.util.ArrayList;

public class ChoicePanelFragment extends BasePanelFragment {
	
	/** 单选 **/
	public static int CHOICE_SINGLE = 0;

	/** 九宫格 **/
	public static int VIEW_GRID = 2;
	
	/** listView 样式**/
	private int viewType = VIEW_GRID;
	
	/** 选择模式默认单选**/
	private int choiceMode = CHOICE_SINGLE;

	
	
	private Dictionary dictionary;

	public void showText(String text) {
		if (!TextUtils.isEmpty(text)) {
			// Echoed selection text is drawn grey, while setHint uses a pink colour.
			hintView.setTextColor(0xFFAAAAAA);
		}
		hintView.setText(text);
	}

	/**
	 * 选项按钮的监视器。
	 */
	private ChoiceListener choiceListener = new ChoiceListener() {
		
		private String value = "";

		@Override
		public boolean onTextInput(String value) {
			this.value = value;

			showText(value);

			// Stores and shows the value only; the false result is fixed.
			return false;

		}

		@Override
		public void close() {
			dismiss();
		}

		@Override
		public String getValue() {

			return this.value;
		}

		@Override
		public void next() {
			// Moves on to the next panel only when close reports that the panel was dismissed.
			boolean ok = ChoicePanelFragment.this.close();

			if (ok && listener != null) {

				listener.next();
			}

		}

		@Override
		public boolean canBack() {

			return (listener == null) ? true : listener.canBack();

		}

		@Override
		public void onItemSelected(DictionaryItem item) {
			
			// 0 is CHOICE_SINGLE; 1 is handled as toggling multi-selection.
			if (choiceMode == 0) {
				selectedItems.clear();
				
				selectedItems.add(item);

				setText(item.code);
			
				// For an item with code A and name B the listener gets "A" and "A-B".
				notifyValueChanged(item.code, item.code + "-" + item.name);

			} else if (1 == choiceMode) {
				if (selectedItems.contains(item)) {
					selectedItems.remove(item);
				}else {
					selectedItems.add(item);
				}
				updateSelection();
			}
		}

		@Override
		public void onItemLongClick(DictionaryItem item) {

		}

		@Override
		public void onShow() {

		}

		@Override
		public void onHide() {

		}

	};

	/** 创建字典显示控件 **/
	private View createListView() {
		View listShow = null;
		// Only viewType 2 (VIEW_GRID, the default) gives a grid; any other value gives a list.
		// layoutRes must be set before the view is built.
		if (2 == viewType) {
			listShow = listView = new ChoiceGridView(getContext(), dictionary, choiceListener, layoutRes);
		} else {
			listShow = listView = new ChoiceListView(getContext(), dictionary, choiceListener, layoutRes);
		}
		return listShow;
	}

	@Override
	public void buildContent(ViewGroup parent) {
		addPanelView(createListView());
		setupList();
	}

	private void setupList() {
		// choiceMode is pushed to the view only here, so setChoiceMode after the view exists does
		// not reach it.
		listView.setChoiceMode(choiceMode);
		if (1 == choiceMode) {
			listView.setItems(selectedItems);
		}
		setClearVisibility(View.VISIBLE); //显示清除按钮
	}
	/**
	 * 控件布局
	 */
	private int layoutRes;
	/**
	 * 选择发生改变，查找名称并刷新UI
	 */
	private void updateSelection() {
		listView.setItems(selectedItems);
		
		// Example: items (A, x) and (B, y) give value "A,B" and description "A-x,B-y"; no items
		// give two empty strings.
		StringBuffer val = new StringBuffer();
		StringBuffer desc = new StringBuffer();
		int count = selectedItems.size();
		for (int i = 0; i < count; i++) {
			DictionaryItem tmp = selectedItems.get(i);
			val.append(tmp.code);
			desc.append(tmp.code);
			desc.append("-");
			desc.append(tmp.name);
			if (i != count - 1) {
				val.append(",");
				desc.append(",");
			}
		}
		// 多选拼接字符串
		notifyValueChanged(val.toString(), desc.toString());
		
	}

	/**当前选择的项数据**/
	private ArrayList<DictionaryItem> selectedItems = new ArrayList<DictionaryItem>();

	private ChoiceView listView;

	public void setChoiceMode(int choiceMode) {
		this.choiceMode = choiceMode;
	}

	/**
	 * 设置控件样式
	 */
	public void setLayoutRes(int layoutRes){
		this.layoutRes = layoutRes;
	}
	/**
	 * 清空按钮点击事件
	 */
	@Override
	protected void onClear() {
		// Clearing resets the selection, the text, the listener's value, the grey echo text and
		// the view.
		selectedItems.clear();
		
		setText("");
		//通知监听器数据改变
		notifyValueChanged("", "");
		
		if (choiceListener != null) {
			choiceListener.onTextInput("");
		}
		if (listView != null) {
			listView.clear();
		}
		if (1 == choiceMode) {
			listView.setItems(selectedItems);
		}
	}
	
	@Override
	public void setHint(String msg) {
		if (!TextUtils.isEmpty(msg)) {
			hintView.setTextColor(0xFFFF4081);
		}
		hintView.setText(msg);
	}

	@Override
	public void setValue(String value) {
		super.setValue(value);
		loadSelection(dictionary, value);
	}
	
	private void loadSelection(Dictionary dictionary, String value) {
		
		// An empty value or a missing dictionary leaves the current selection untouched.
		if (dictionary != null && !TextUtils.isEmpty(value)) {
			selectedItems.clear();
				
			if (!TextUtils.isEmpty(value)) {
				String[] vs = value.split(",");
				for (String str : vs) {
					// Each comma-separated entry may be "code" or "code-name"; only the part
					// before the first "-" is looked up, and unknown codes are dropped, so "A-x,Z"
					// with no Z yields only A.
					String code = str.split("-")[0];
					DictionaryItem item = dictionary.findItem(code);
					if (item != null) {
						selectedItems.add(item);
					}
				}
			}
		}
		
		if (1 == choiceMode && listView != null) {
			listView.setItems(selectedItems);
		}
		
	}

	public void setDictionary(Dictionary dictionary) {
		this.dictionary = dictionary;
		// value holds the last setValue argument, so a dictionary set later still restores that
		// selection.
		loadSelection(dictionary, value);
	}

}
