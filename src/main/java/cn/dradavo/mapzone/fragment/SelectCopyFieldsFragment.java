/*
 * Side panel that lists a layer's fields so the user can choose which attribute values to paste.
 * newInstance stores the field names, the FeatureRef, the FieldSelectCallback and an optional
 * FieldInfo list in plain fields. showIn places the panel in the sidebar container, and createView
 * builds the list through SelectFieldAdapter. The buttons select all, invert, close, or hand the
 * adapter's current selection to the callback. The resumed flag follows onResumeBody and
 * onPauseBody so callers can check whether the panel is in front.
 */
package cn.dradavo.mapzone.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.adapter.SelectFieldAdapter;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.datacheck.CopyAttributesBiz;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.base.BaseFragment;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

public class SelectCopyFieldsFragment extends BaseFragment {

    /**
     * Created in bindViews; every button action except back calls it, so it exists only once the
     * view has been built.
     */
    private SelectFieldAdapter adapter;

	/**
	 * Optional explicit field list; when it is null or empty, getFieldList looks up the fields by
	 * layer name instead.
	 */
	private List<FieldInfo> fieldList;

	private List<String> fieldNames;

	/**
	 * Supplies the table passed to the adapter and the layer name used for the field lookup. If it
	 * is null, createView closes the panel.
	 */
	private CopyAttributesBiz.FeatureRef layerProvider;

	/**
	 * True only between a completed onResumeBody and the next onPauseBody. It is read through
	 * isFragmentResumed.
	 */
	private boolean resumed = false;



	/**
	 * May be null; the paste button then does nothing.
	 */
	private CopyAttributesBiz.FieldSelectCallback pasteListener;

	private SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) throws Exception {

			int id = v.getId();
			if (id == R.id.btn_back_select_copy_fields_fragment) {
				onBackClicked();
			} else if (id == R.id.btn_invert_select_copy_fields_fragment) {
				invertSelection();
			} else if (id == R.id.btn_check_all_select_copy_fields_fragment) {
				selectAll();
			} else if (id == R.id.btn_paste_select_copy_fields_fragment) {
				pasteFields();
			}

		}
	};

	/**
	 * The values go into plain fields, not a Bundle, so the panel only works when built through
	 * one of these factories.
	 */
	public static SelectCopyFieldsFragment newInstance(List<String> fieldNames, CopyAttributesBiz.FeatureRef layerProvider, CopyAttributesBiz.FieldSelectCallback pasteListener) {
		SelectCopyFieldsFragment fragment = new SelectCopyFieldsFragment();
		fragment.setFieldNames(fieldNames);
		fragment.setLayerProvider(layerProvider);
		fragment.setPasteListener(pasteListener);
		return fragment;
	}

	public static SelectCopyFieldsFragment newInstance(List<String> fieldNames, CopyAttributesBiz.FeatureRef layerProvider, CopyAttributesBiz.FieldSelectCallback pasteListener, List<FieldInfo> fieldList) {
		SelectCopyFieldsFragment fragment = new SelectCopyFieldsFragment();
		fragment.setFieldNames(fieldNames);
		fragment.setLayerProvider(layerProvider);
		fragment.setPasteListener(pasteListener);
		fragment.setFieldList(fieldList);
		return fragment;
	}

	public void setFieldNames(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	public void setLayerProvider(CopyAttributesBiz.FeatureRef layerProvider) {
		this.layerProvider =  layerProvider;
	}

	public void setPasteListener(CopyAttributesBiz.FieldSelectCallback pasteListener) {
		this.pasteListener = pasteListener;
	}

	private void setFieldList(List<FieldInfo> fieldList) {
		this.fieldList = fieldList;
	}

	private void bindViews(View contentview) {
		contentview.findViewById(R.id.btn_back_select_copy_fields_fragment).setOnClickListener(this.clickListener);
		contentview.findViewById(R.id.btn_invert_select_copy_fields_fragment).setOnClickListener(this.clickListener);
		contentview.findViewById(R.id.btn_check_all_select_copy_fields_fragment).setOnClickListener(this.clickListener);
		contentview.findViewById(R.id.btn_paste_select_copy_fields_fragment).setOnClickListener(this.clickListener);
		ListView fieldListView = contentview.findViewById(R.id.lv_list_select_copy_fields_fragment);
		List<FieldInfo> fieldList = getFieldList();
		adapter = new SelectFieldAdapter(this.getContext(), fieldList, this.layerProvider.getTable());
		adapter.setFieldNames(this.fieldNames);
		fieldListView.setAdapter(adapter);
	}

	private void selectAll() {
		adapter.selectAll();
	}

	/**
	 * Returns the explicit list if it is non-empty, otherwise the configured table's fields for
	 * the layer, otherwise an empty list. For example, an empty explicit list with an unknown
	 * layer name yields no rows.
	 */
	private List<FieldInfo> getFieldList() {
		if(this.fieldList != null && this.fieldList.size()>0) {
			return this.fieldList;
		}
		String layerName = layerProvider.getLayerName();
		TableInfo table = ConfigManager.getInstance().getTableInfoByLayerName(layerName);
		if(table != null) {
			return table.getFields();
		}
		return new ArrayList<>();
	}

	private void invertSelection() {
		adapter.invertSelection();
	}

	private void pasteFields() {
		if(this.pasteListener != null) {
			// Paste only reports the selection; the panel stays open until back is pressed.
			this.pasteListener.onFieldsSelected(adapter.getSelectedFields());
		}
	}

	private void onBackClicked() {
		this.close();
	}

	/**
	 * getActivity is null once the fragment is detached, and closing is then skipped.
	 */
	public void close() {
		FragmentActivity activity = this.getActivity();
		if (activity != null) {
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			transaction.remove(this);
			transaction.commitAllowingStateLoss();
		}
	}

	public void showIn(FragmentActivity focusActivity) {
		FragmentTransaction transaction = focusActivity.getSupportFragmentManager().beginTransaction();
		// replace removes whatever fragment currently occupies the sidebar container.
		transaction.replace(R.id.fl_layout_sidebar_form, this);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onResumeBody() throws Exception {
		MapzoneApplication.getInstance().activateFragment(this);
		super.onResumeBody();
		// The flag is set last, so isFragmentResumed turns true only after the superclass resume
		// has finished.
		this.resumed = true;
	}

	@Override
	public void onPauseBody() throws Exception {
		super.onPauseBody();
		this.resumed = false;
	}

	public boolean isFragmentResumed() {
		return this.resumed;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null parent, the layout params of the inflated root are not applied.
		View view = inflater.inflate(R.layout.fragment_copy_fields_layout, null);
		if (this.layerProvider == null) {
			// Re-created by the fragment manager without its layer or callback, so the panel cannot be rebuilt.
			this.close();
			return view;
		}
		this.reportMessage("选择字段属性粘贴");
		this.bindViews(view);
		// The panel is added to the application stack only when it was actually built, not on the
		// early-close path.
		MapzoneApplication.getInstance().addToStack(this);
		RunLogger.log("SelectCopyFieldsFragment，选择字段属性粘贴");
		return view;
	}
}
