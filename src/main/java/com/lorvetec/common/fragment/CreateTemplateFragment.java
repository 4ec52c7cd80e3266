/*
 * A screen for building a new form template: the user enters a name, picks private or public, and
 * adds fields to an initially empty one-page form shown in an MzFormView. Services, data bean and
 * form are created in onCreate, before onCreateView binds them to the view. addField appends a
 * placeholder cell of type 100, and submitField inserts new fields ahead of it. save sends the
 * name, the type code and the page's cell list to the default form provider.
 */
package com.lorvetec.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorvetec.common.R;
import com.lorvetec.common.f.provider.AbstractFormProvider;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.MapFormModel;
import com.lorvetec.common.formview.view.DynamicCellListener;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.model.FieldSource;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class CreateTemplateFragment extends Fragment {
	private EditText nameInput;
	private RadioGroup typeGroup;
	private MzFormView formView;

	private AbstractFormProvider templateService;
	private MapFormModel dataBean;
	private FormDefinition form;

	private void bindViews(View view) {
		typeGroup = view.findViewById(R.id.rg_open_type_create_template_fragment);
		nameInput = view.findViewById(R.id.et_template_name_create_template_fragment);

		view.findViewById(R.id.btn_add_field_dynamic_bar).setOnClickListener(addFieldClickListener);

		formView = view.findViewById(R.id.fv_form_view_dynamic_form_fragment);

		// Relies on initServices having run in onCreate, which the fragment lifecycle calls before
		// onCreateView.
		formView.setFormListen(templateService);
		formView.setDynamicCellViewListen(dynamicCellListener);
		formView.setDataBean(dataBean);
		// Only page 0 is shown, and createTemplateForm adds exactly one tab.
		formView.setForm(form.getPage(0));
	}

	private void showToast(String message) {
		Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
	}

	private FormDefinition createTemplateForm() {
		FormDefinition definition = new FormDefinition("create_template", "create_template");
		definition.addPage(new FormTab());

		return definition;
	}

	private void initServices() {
		templateService = FormProviderRegistry.getInstance().getDefaultFormProvider();
		dataBean = new MapFormModel();
		form = createTemplateForm();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initServices();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragmet_create_template_layout, container, false);

		bindViews(view);

		return view;
	}

	/**
	 * 添加一个空的字段
	 */
	public void addField(MzFormView formView) {
		List<FormCell> cells = formView.getForm().getWidgets();

		// A random UUID as data key keeps repeated placeholders from sharing a key.
		FormCell cell = new FormCell(100, "", UUID.randomUUID().toString());
		cell.setState(0);
		cell.setTitle("");
		cells.add(cell);

		formView.close();
	}

	/**
	 * 插入
	 */
	public FormCell insertCell(MzFormView formView, String title, int type) {
		// The title serves as both title and data key, so two fields with the same title share one
		// key.
		FormCell cell = new FormCell(type, title, title);
		cell.setState(2);
		cell.setExtendField(true); // 变成扩展字段

		List<FormCell> cells = formView.getForm().getWidgets();

		// 插入到增加字段的位置
		int index = cells.size();
		for (int i = 0; i < cells.size(); i++) {
			if (cells.get(i).getType() == 100) {
				index = i;
				break;
			}
		}

		cells.add(index, cell);
		return cell;
	}

	public List<FormCell> getCells() {
		return formView.getForm().getWidgets();
	}

	public String getTemplateName() {
		return nameInput.getText().toString();
	}

	public String getTemplateType() {
		// 获取选中模板类型
		int checkedId = typeGroup.getCheckedRadioButtonId();
		// "0" means private and "1" public, and "0" is also used when no button is checked.
		String recType = "0";
		if (checkedId == R.id.rb_private_template_create_template_fragment) {
			recType = "0";
		} else if (checkedId == R.id.rb_public_template_create_template_fragment) {
			recType = "1";
		}
		return recType;
	}

	public void save(TaskCallback<String> callback) {
		// 名称
		String name = getTemplateName();
		// An empty name only shows a toast, so the callback is never called.
		if (TextUtils.isEmpty(name)) {
			showToast("请填写模板名称。");
			return;
		}

		// 模板类型
		String recType = getTemplateType();

		// 保存数据
		List<FormCell> cells = getCells();

		templateService.saveRecord(name, recType, cells, callback);
	}

	private String getTypeName(int type) {
		// Types other than 0, TYPE_DOUBLE and TYPE_DATE also get the 文本 label.
		String typeName = "文本";
		switch (type) {
		case 0:
			typeName = "文本";
			break;
		case FormCell.TYPE_DOUBLE:
			typeName = "数值";
			break;
		case FormCell.TYPE_DATE:
			typeName = "日期";
			break;
		}
		return typeName;
	}

	private View.OnClickListener addFieldClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			addField(formView);
		}
	};

	/**
	 * Most queries return fixed false or empty results; only onAddFieldClick and submitField act.
	 */
	private DynamicCellListener dynamicCellListener = new DynamicCellListener() {
		@Override
		public void onAddFieldClick(Context context) {
			addField(formView);
		}

		@Override
		public void loadFieldSources(Context context, ResultCallback<List<FieldSource>> callback) {

		}

		@Override
		public List<DataClassModel> loadDynamicFields(Context context) {
			return new ArrayList<>();
		}

		@Override
		public boolean isFieldEditable() {
			return false;
		}

		@Override
		public boolean isAddFieldVisible() {
			return false;
		}

		@Override
		public boolean isImportVisible() {
			return false;
		}

		@Override
		public boolean isNameValid(Context context, String dataClassId) {
			return false;
		}

		@Override
		public void onImportTemplateClick(Context context) {

		}

		@Override
		public boolean submitField(Context context, String title, int fieldType, TaskCallback tcb) {
			FormCell cell = insertCell(formView, title, fieldType);

			// The new cell's key gets its type label in the data bean. tcb is then called at once
			// with 0, an empty string and null.
			dataBean.setValue(cell.getDataKey(), getTypeName(fieldType));
			tcb.execute(0, "", null);
			return true;
		}
	};
}
