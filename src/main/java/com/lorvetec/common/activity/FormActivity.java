/*
 * Opens a form page: loadForm reads the form id, form JSON, data JSON and read-only flag from the
 * launching intent and resolves a FormDefinition, either registered under that id or parsed from
 * the JSON. bindFormView then hands the form's first page, a dictionary model, a GPS config, a
 * data loader and the form's LegacyFormProvider to the MzFormView. The provider found for the form
 * id is shared state: when it is absent, each getter falls back to a local default, so the view
 * never receives null from them. The save button passes the current data to that provider, at most
 * once every three seconds.
 */
package com.lorvetec.common.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.source.DictSourceRegistry;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.provider.FormDelegate;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.f.provider.LegacyFormProvider;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.ItemActionListener;
import com.lorvetec.common.form.cell.JsonFormModel;
import com.lorvetec.common.form.cell.OptionItem;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.util.FormJsonParser;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.ItemRegistry;
import com.lorvetec.common.model.NoopFormListener;
import com.draderio.panel.BackPressHandler;
import com.draderio.panel.BackPressRegistry;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 表单页面
 */
public class FormActivity extends MzTitleBarActivity {

	/**
	 * Appended in red to the title by updateTitle; it is public and static, so changing it affects
	 * every form opened afterwards.
	 */
	static public String LOCKED_HINT = "(属性已锁定)";

	/** MzFormView */
	protected MzFormView formView;
	/** 表单 */
	protected FormDefinition form;
	/**
	 * Looked up by form id in loadForm and may be null; every use below checks for null first.
	 */
	protected LegacyFormProvider formHandler;
	/**
	 * Created from formJson only when still null, so repeated loadForm calls keep the model
	 * already built.
	 */
	protected FormModel formData;
	protected String formJson;
	/** 表单是否只读, 不可编辑 */
	protected boolean readOnly;
	protected View bottomButton;

	/**
	 * 字典资源注册
	 * 
	 * @return 字典模型
	 */
	private DictResolver createDictionaryModel() {
		// Prefers the form's own adjunct model and creates a registry only when the form has none;
		// the provider is then attached to it under the form id.
		DictResolver dictModel = this.form.getAdjunctModel();
		if (dictModel == null) {
			dictModel = new DictSourceRegistry();
		}

		if (this.formHandler != null) {
			this.formHandler.attachListener(this.form.getFormId(), dictModel);
		}
		return dictModel;
	}

	/**
	 * 返回表单数据
	 * 
	 * @return
	 */
	public FormModel refreshMenu() {
		return this.formData;
	}

	/**
	 * Asks the provider for a loader built from the form id and the data JSON; when there is no
	 * provider, or it returns null, defaultModelProvider supplies formData instead.
	 */
	public FormLoader getModel() {
		FormLoader formModelProvider = null;
		FormDelegate handler = this.formHandler;
		if (handler != null) {
			formModelProvider = handler.createFormLoader(form.getFormId(), this.formJson);
		}

		if (formModelProvider == null) {
			return this.defaultModelProvider;
		}
		return formModelProvider;
	}

	public int getLayoutId() {
		return R.layout.activity_base_form;
	}

	/**
	 * 提供GPS支持
	 */
	public FormConfig getGpsProvider() {
		FormDelegate handler = this.formHandler;
		FormConfig config = null;
		if (handler != null) {
			config = handler.getConfig();
		}
		// A NoopFormListener stands in when there is no provider or no config, so setGpsProvider
		// never gets null.
		return config == null ? new NoopFormListener() : config;
	}

	/**
	 * 初始化
	 */
	protected void initForm() {
		// The boolean from loadForm is not used; success is judged by whether this.form was set.
		this.loadForm();
		if (this.form == null) {
			this.setTitle("表单");
			return;
		}
		this.updateTitle();
		this.bindFormView(this);

		// Only the "date" field is given to the view as an error field.
		List<String> errorFields = new ArrayList<String>();
		errorFields.add("date");
		this.formView.setErrorFields(errorFields);

		this.formView.setCellMenuListen(new ItemActionListener() {
			@Override
			public boolean onItemAction(View view, OptionItem item) {
				// Shows the chosen option's value as a toast; returning false reports the action
				// as not consumed.
				Toast.makeText(view.getContext(), item.getValue(), Toast.LENGTH_SHORT).show();
				return false;
			}
		});
	}

	/**
	 * 加载表单, 读取 formId、jsonForm、jsonData 和 readOnly
	 * 
	 * @return 加载失败时返回 true
	 */
	public boolean loadForm() {

		// Default message, used when neither the id lookup nor the JSON parse yields a form.
		String error = "初始化表单失败，没有表单到表单";
		Intent intent = this.getIntent();
		FormDefinition form = null;

		if (intent != null) {
			String formId = intent.getStringExtra("formId");
			String jsonForm = intent.getStringExtra("jsonForm");
			this.formJson = intent.getStringExtra("jsonData");
			this.readOnly = intent.getBooleanExtra("jsonDataIsReadOnly", false);

			if (!TextUtils.isEmpty(formId)) {
				// A form registered under formId wins; jsonForm is parsed only when that lookup
				// finds nothing.
				form = AppBootstrap.getInstance().getForm(formId);
			}

			if (form == null && !TextUtils.isEmpty(jsonForm)) {
				ItemRegistry model = new ItemRegistry();
				form = FormJsonParser.parse(jsonForm, model);
				if (form == null) {
					// On a parse failure the first item label collected by the ItemRegistry
					// becomes the message shown.
					error = model.getFirstItemLabel();
					DialogHelper.showMessage(this, error);
					return true;
				}
			}
		}

		if (form == null) {
			DialogHelper.showMessage(this, error);
			return true;
		}
		this.form = form;
		// Pushes the intent's read-only flag into the form, which bindFormView later reads back to
		// hide the save button.
		this.form.setReadOnly(this.readOnly);
		this.formHandler = FormProviderRegistry.getInstance().getLegacyProvider(this.form.getFormId());
		if (this.formData == null) {
			this.formData = new JsonFormModel(this.formJson);
		}
		return false;
	}

	/**
	 * 设置标题
	 */
	public void updateTitle() {
		if (this.form == null) {
			this.setTitle("表单");
			return;
		}
		String title = form.getFormName();

		List<FormTab> pages = form.getPages();
		// The red hint is added only when there is exactly one page and that page reports
		// isEditable; with two pages, or zero, the plain name is used.
		if (pages.size() == 1 && pages.get(0).isEditable()) {
			this.setTitle(Html.fromHtml(title + "<font color='red'>" + LOCKED_HINT + "</font>"));
		} else {
			this.setTitle(title);
		}
	}

	// ============================================================================
	//
	// Activity Life cycle
	//
	// ============================================================================
	/**
	 * 初始化
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);

		// The layout must be set before initForm, because bindFormView looks up its views by id.
		this.setContentView(this.getLayoutId());
		this.initForm();
	}

	public FormLoader defaultModelProvider = new FormLoader() {
		@Override
		public void load(ResultCallback<FormModel> callback) {
			// Hands back whatever formData holds at call time, on the caller's thread, with no
			// copy.
			callback.onSuccess(FormActivity.this.formData);
		}
	};

	// 底部按钮点击
	public SafeClickListener floatButtonListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) {
			FormActivity.this.onFloatButtonClick(v);
		}
	};

	private long lastFloatClickTime = 0L;

	public void onFloatButtonClick(View v) {
		// The first click only stamps the time and goes on; after that, a click within 3000 ms of
		// the last accepted one is dropped without moving the stamp. Example: clicks at 0 s, 2 s
		// and 3.5 s: the second is ignored, and the third passes because it is 3.5 s after the
		// first.
		if (this.lastFloatClickTime == 0l) {
			this.lastFloatClickTime = System.currentTimeMillis();

		} else {
			long curr = System.currentTimeMillis();
			if (curr - this.lastFloatClickTime < 3 * 1000) {
				return; // 3秒内重复点击 直接忽略
			}

			this.lastFloatClickTime = curr;
		}

		FormDelegate handler = this.formHandler;
		if (handler != null) {
			// The page closes only when the provider's openForm reports true.
			if (handler.openForm(this, this.formData, this.formView)) {
				this.finish();
			}
		}
	}

	@Override
	protected boolean isBackIntercepted() {
		BackPressHandler handler = BackPressRegistry.getCurrentHandler();
		// Returns true only when a current handler exists and its close() returns true.
		return handler != null && handler.close();
	}

	@Override
	public void onSafePause() throws Exception {
		super.onSafePause();

		if (this.formView != null) {
			// Guarded because formView stays null when no form could be loaded.
			this.formView.resetData();
		}
	}

	@Override
	protected void onSafeResume() throws Exception {
		super.onSafeResume();

		if (this.formView != null) {
			this.formView.notifyAllChanged();
		}
	}

	// ============================================================================
	//
	// bind Form
	//
	// ============================================================================
	/**
	 * 绑定布局和表单
	 */
	public void bindFormView(Context context) {

		// 保存按钮
		this.bottomButton = this.findViewById(R.id.tv_bottom_button_base_form_activity);
		// The button is shown and wired only for forms with isSubmitSave that were not opened
		// read-only.
		if (this.form.isSubmitSave() && !this.readOnly) {
			this.bottomButton.setVisibility(View.VISIBLE);
			this.bottomButton.setOnClickListener(this.floatButtonListener);
		}
		
		// This runs after the check above, so a read-only form hides the button even if it was just
		// shown.
		if (this.form.isReadOnly()) {
			this.bottomButton.setVisibility(View.GONE);
		}
		
		this.formView = this.findViewById(R.id.fv_form_view_form_activity);
		// Only page 0 is shown, and the form must already be loaded because every call below reads
		// this.form.
		this.formView.setForm(this.form.getPage(0));
		this.formView.setDictionaryModel(this.createDictionaryModel());
		this.formView.setGpsProvider(this.getGpsProvider());
		this.formView.setModel(this.getModel());
		this.formView.setFormListen(this.formHandler);
	}
}
