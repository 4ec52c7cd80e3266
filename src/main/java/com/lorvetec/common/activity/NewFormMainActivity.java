/*
 * Demo start screen: onInitialize sets the layout, wires eight buttons to one click listener that
 * branches on view id, checks four permissions, caches a set of sample dictionaries in
 * MemoryDictCache and registers a FormDelegate under "PHLD". The order matters: initView creates
 * the DemoFormSource that requestPermissions prepares once every permission is granted. A result
 * with request code 1000 repeats that check. Other buttons open example activities, launch a form,
 * run a two-second background task or show message, loading and date dialogs.
 */
package com.lorvetec.common.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.lorvetec.common.R;
import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import com.lorvetec.common.dict.MemoryDictCache;
import com.lorvetec.common.dialog.DateSelectDialog;
import com.lorvetec.common.example.CommonListActivity;
import com.lorvetec.common.example.ContactActivity;
import com.lorvetec.common.example.ExcelActivity;
import com.lorvetec.common.example.NavigationDrawerActivity;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.provider.FormDelegate;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.JsonFormModel;
import com.lorvetec.common.formview.view.BaseFormCell;
import com.lorvetec.common.formview.view.CellEditHelper;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.util.PrefixMatcher;
import com.lorvetec.common.model.DemoFormSource;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.FormItem;
import com.calvira.dradavo.task.LoadingDialog;
import com.lorvetec.common.view.MzRatingBar;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.common.DeviceUtils;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.util.Date;
import java.util.List;

/**
 * Demo 首页
 */

public class NewFormMainActivity extends MzTitleBarActivity {

	/**
	 * One shared model: each getForm2 call on the PHLD delegate overwrites its values and returns
	 * this same instance.
	 */
	private JsonFormModel valueHolder = new JsonFormModel();
	private DemoFormSource demoFormSource;

	/**
	 * All four permissions must be granted before the demo form source is prepared.
	 */
	private String[] mPermissionList = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
	                Manifest.permission.ACCESS_COARSE_LOCATION };

	private SafeClickListener clickListener = new SafeClickListener() {
		@Override
		public void onClick_try(View v) {

			// One listener serves every button; the branch is chosen by the clicked view's id, and
			// ids not listed here do nothing.
			if (v.getId() == R.id.btn_dialog_main_activity) {
				NewFormMainActivity.this.showHelloDialog(v);

			} else if (v.getId() == R.id.btn_progress_bar_main_activity) {
				NewFormMainActivity.this.showLoadingDialog();

			} else if (v.getId() == R.id.btn_common_task_main_activity) {
				NewFormMainActivity.this.runDemoTask();

			} else if (v.getId() == R.id.btn_contacts_main_activity) {
				Intent intent = new Intent(NewFormMainActivity.this, ContactActivity.class);
				NewFormMainActivity.this.startActivity(intent);

			} else if (v.getId() == R.id.btn_form_main_activity) {
				// Reads the id from demoFormSource, which initView has already created.
				String formId = NewFormMainActivity.this.demoFormSource.getFormId();
				AppBootstrap.startForm(NewFormMainActivity.this, "new_form_demo", formId);

			} else if (v.getId() == R.id.btn_side_activity_main_activity) {
				Intent intent = new Intent(NewFormMainActivity.this, NavigationDrawerActivity.class);
				NewFormMainActivity.this.startActivity(intent);

			} else if (v.getId() == R.id.btn_common_list_main_activity) { // 公共数据列表
				Intent intent = new Intent(NewFormMainActivity.this, CommonListActivity.class);
				NewFormMainActivity.this.startActivity(intent);

			} else if (v.getId() == R.id.btn_excel_main_activity) { // Excel
				Intent intent = new Intent(NewFormMainActivity.this, ExcelActivity.class);
				// The id and the condition text are passed to ExcelActivity unchanged as intent
				// extras.
				intent.putExtra("excel_id", "jian_chi_dc");
				intent.putExtra("dataParams", "where条件");
				NewFormMainActivity.this.startActivity(intent);
			}
		}
	};

	private void runDemoTask() {
		LoadingTask task = new LoadingTask(NewFormMainActivity.this, "异步执行任务中行任务中") {

			@Override
			protected Object computeResult() {
				// Waits two seconds off the UI thread; an interrupt is only printed, and the
				// result is null either way.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				return null;
			}

			@Override
			protected boolean handleResult(Context context, Object r) throws Exception {
				// Result handling is left to LoadingTask's own handleResult.
				return super.handleResult(context, r);
			}
		};
		task.execute();
	}

	private void registerPhldHandler() {
		// Only getForm2 and dispatchEvent do anything; every other callback returns null or false
		// or does nothing.
		FormProviderRegistry.getInstance().registerDelegate("PHLD", new FormDelegate() {
			@Override
			public FormModel getForm2(String jsonForm, String jsonData) {
				NewFormMainActivity.this.valueHolder.setValue(jsonForm, jsonData);
				return NewFormMainActivity.this.valueHolder;
			}

			@Override
			public void bindHost(FormHost form, FormModel valueHolder) {
			}

			@Override
			public boolean applyLayer(MzFormView formView, FormItem item) {
				return false;
			}

			@Override
			public void bindFieldView(View v, FormCell cell, FormModel model) {
			}

			@Override
			public String getFormId(String field) {
				return null;
			}

			@Override
			public View createFieldView(Context context, ViewGroup container, FormCell cell) {
				return null;
			}

			@Override
			public boolean validateHost(FormHost formView, String formId, String field) {
				return false;
			}

			@Override
			public String getProviderName() {
				return null;
			}

			@Override
			public List<FormItem> getLayers(String mainId) {
				return null;
			}

			@Override
			public void applyHostValue(FormHost form, String fid, String index) {
			}

			@Override
			public boolean dispatchEvent(BaseFormCell formView, FormCell cell, FormModel model) {
				// Passes this delegate to CellEditHelper.canEdit together with the cell and model,
				// and returns its answer.
				return CellEditHelper.canEdit(this, formView, cell, model);
			}

			@Override
			public FormLoader createFormLoader(String jsonForm, String jsonData) {
				return null;
			}

			@Override
			public FormConfig getConfig() {
				return null;
			}
		});
	}

	/**
	 * 加载所有的字典
	 */
	private void loadDictionaries() {
		// Each call below parses its list and caches the result under its key in MemoryDictCache.
		buildDictionary("contacts",
		                "15478,彭万里,高大山,谢大海,马宏宇,林莽,黄强辉,章汉夫,范长江,林君雄,谭平山,朱希亮,李四光,甘铁生,张伍绍祖,"
		                                + "马继祖,程孝先,宗敬先,年广嗣,汤绍箕,吕显祖,何光宗,孙念祖,马建国,节振国,冯兴国,郝爱民,于学忠,马连良,胡宝善,"
		                                + "李宗仁,洪学智,余克勤,吴克俭,杨惟义,李文信,王德茂,李书诚,杨勇,高尚德,刁富贵,汤念祖,吕奉先,何光宗,冷德友,安怡孙,"
		                                + "贾德善,蔡德霖,关仁,郑义,贾怡,孙天民,赵大华,赵进喜,赵德荣,赵德茂,钱汉祥,钱运高,钱生禄,孙寿康,孙应吉,孙顺达,李秉贵,李厚福,"
		                                + "李开富,王子久,刘永生,刘宝瑞,关玉和,王仁兴,李际泰,罗元发,刘造时,刘乃超,刘长胜,张成基,张国柱,张志远,张广才,吕德榜,吕文达,"
		                                + "吴家栋,吴国梁,吴立功李大江,张石山,王海");

		buildDictionary("sheng",
		                "河北省,山西省,辽宁省,吉林省,黑龙江省,江苏省,浙江省,安徽省,福建省,江西省,山东省,河南省,湖北省,湖南省,广东省,海南省,四川省,贵州省,云南省,陕西省,甘肃省,青海省,台湾省");

		buildDictionary("shi",
		                "郑州市,开封市,洛阳市,平顶山市,安阳市,鹤壁市,新乡市,焦作市,濮阳市,许昌市,漯河市,三门峡市,商丘市,周口市,驻马店市,南阳市,信阳市,济源市");
		buildDictionary("xian", "浉河区,平桥区,息县,淮滨县,潢川县,光山县,固始县,商城县,罗山县,新县");
		buildDictionary("xiang",
		                "定城街道,春申街道,老城街道,弋阳街道,河南潢川经济开发区,傅店镇,卜塔集镇,伞陂镇,隆古乡,白店乡,魏岗乡,谈店乡,双柳树镇,仁和镇,江家集镇,传流店乡,桃林铺镇,黄寺岗镇,张集乡,黄湖农场,踅孜镇,来龙乡,上油岗乡");
		buildDictionary("cun", "黄寺岗村,史寨村,马大塘村,白露河村,肖坎村,长堰村,油坊村,官渡村,白术村,新建村,高店村,邓寨村,桥梁村");
		buildDictionary("state", "1-审核,2-未审核");
		buildDictionary("dept", "1-人事部,2-财务部,3-商务部,4-市场部,5-研发部");
		buildDictionary("state", "1-审核,2-未审核");
		buildDictionary("user", "1-周明远,2-孙立群,3-林海泉,4-郭文博,5-韩雪松,6-宋志刚");
	}

	private void requestPermissions() { // 判断权限

		boolean permissionOpen = true;
		for (String permission : mPermissionList) {
			// The flag stays true only if every permission in the list is granted; one missing
			// permission sends the whole list to the request.
			permissionOpen = permissionOpen && (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
		}
		if (permissionOpen) {
			this.demoFormSource.prepare(this);
		} else {
			// Request code 1000 is the one onResultReceived checks for.
			ActivityCompat.requestPermissions(this, mPermissionList, 1000);
		}
	}

	/**
	 * 锁定屏幕方向
	 */
	private void adjustOrientation() {
		// Passes the orientation the activity has right now to DeviceUtils, so the screen stays in
		// it.
		DeviceUtils.setScreenOrientation(getResources().getConfiguration().orientation);
	}

	private void showLoadingDialog() {
		// The dialog has no close path of its own here; the delayed task below dismisses it.
		final LoadingDialog dl = new LoadingDialog(this, "加载中……");
		dl.show();

		// 5秒后撤销dialog
		this.getWindow().getDecorView().postDelayed(new ContextTask(this) {
			@Override
			public void execute() {
				dl.dismiss();
			}
		}, 5000);
	}

	private void initView() {
		// Must run before requestPermissions, which calls prepare on this object.
		this.demoFormSource = new DemoFormSource();
		MzRatingBar rb_startbar_forms_activity = this.findViewById(R.id.rb_start_bar_main_activity);

		// 设置监听
		this.findViewById(R.id.btn_side_activity_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_dialog_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_progress_bar_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_common_task_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_contacts_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_form_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_common_list_main_activity).setOnClickListener(this.clickListener);
		this.findViewById(R.id.btn_excel_main_activity).setOnClickListener(this.clickListener);

		// Shows the selected rating as a toast.
		rb_startbar_forms_activity.setSelectListen(new MzRatingBar.OnRatingSelectListener() {
			@Override
			public void onRatingSelect(MzRatingBar rating, int select) {
				Toast.makeText(rating.getContext(), "select = " + select, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 测试：点击弹出对话框
	 * 
	 * @param v
	 */
	public void doClick(View v) {
		this.showHelloDialog(v);
	}

	// ====================================================================
	//
	// start form activity
	//
	// ====================================================================
	public void dynamicForm(View v) {

		Intent intent = new Intent(NewFormMainActivity.this, Test2FormActivity.class);
		NewFormMainActivity.this.startActivity(intent);
	}

	@Override
	public void lockInitScreenOrientation() {
		this.adjustOrientation();
	}

	/**
	 * 测试
	 * 
	 * @param v
	 */
	public void test(View v) {
		// The result is only logged.
		Log.i("TAG", "result = " + PrefixMatcher.matches("林海泉", "lhq"));

		DateSelectDialog dialog = new DateSelectDialog(this.context, "", 1);
		dialog.setListener(new DateSelectDialog.DateSelectListener() {
			@Override
			public boolean onDateSelected(String title, Date start, Date finish) {
				return false;
			}

			@Override
			public boolean onDateConfirmed(String title, Date start, Date finish) {
				// Both callbacks return false; only the confirmed range is logged.
				Log.i("TAG", "选择的日期范围 :[" + start.toString() + ", " + finish.toString() + "]");
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * 构造字典
	 * 
	 * @param key
	 *            字典名
	 * @param str
	 *            字典格式:多个选项以逗号隔开，有选项值的以英文连字符"-"隔开，如 选项值-选项内容; 无选项值 则全数字排序
	 *            "1-男,2-女,3-人妖" "男,女,人妖"
	 * @return
	 */
	private DictData buildDictionary(String key, String str) {
		DictData dict = new DictData(key);

		// Items are split on commas and trimmed. An empty str still yields one empty item, which
		// gets code "1".
		String[] itemArry = str.split(",");

		int index = 0;
		for (String value : itemArry) {
			value = value.trim();
			String code = "";
			// An item with a hyphen supplies its own code, "2-未审核" giving code "2" and label
			// "未审核". An item without one takes the next counter value, and the counter advances
			// only for such items, so "甲,5-乙,丙" gives 1, 5 and 2.
			if (value.contains("-")) {
				String[] tmp = value.trim().split("-");
				code = tmp[0].trim();
				value = tmp[1].trim();

			} else {
				// 如果没有编码，就取 1、2、3.........
				index++;
				code = String.valueOf(index);
			}
			dict.addEntry(new DictEntry(code, value));
		}
		// Cached before returning, so the dictionary can be looked up by key even though callers
		// here drop the return value.
		MemoryDictCache.getInstance().cacheDict(dict);
		return dict;
	}

	// ====================================================================
	//
	// Activity Life cycle
	//
	// ====================================================================
	/**
	 * 初始化
	 * 
	 * @param savedInstanceState
	 */
	@Override
	protected void onInitialize(Bundle savedInstanceState) {
		super.onInitialize(savedInstanceState);

		this.setTitle("示例");
		this.setContentView(R.layout.activity_main);

		this.initView();
		this.requestPermissions();
		this.loadDictionaries(); // 加载字典
		this.registerPhldHandler(); // PHLD

	}

	private void showHelloDialog(final View v) {
		final String message = "Hello World!";

		// 信息框
		DialogHelper.showMessageWithCallback(v.getContext(), message, new DialogHelper.SafeClickListener() {
			@Override
			public void onClickListener_try(View v, Dialog dialog) throws Exception {
				// Each button shows its own toast; the dialog is then dismissed whatever button
				// was pressed.
				if (v.getId() == BUTTON_POSITIVE) {
					Toast.makeText(NewFormMainActivity.this.getBaseContext(), "点击确定", Toast.LENGTH_SHORT).show();

				} else if (v.getId() == BUTTON_NEGATIVE) {
					Toast.makeText(NewFormMainActivity.this.getBaseContext(), "点击取消", Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {

		super.onResultReceived(requestCode, resultCode, data);

		// Repeats the check only for the permission request code; prepare runs once everything is
		// granted.
		if (requestCode == 1000) {
			this.requestPermissions();
		}
	}

	@Override
	protected boolean isBackIntercepted() {
		// Back presses are never intercepted on this screen.
		return false;
	}

}
