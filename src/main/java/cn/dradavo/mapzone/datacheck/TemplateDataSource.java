/*
 * Serves data templates from the FS_SURVEYCLOUD_DATATEMPLATES table to the form framework.
 * loadRecords queries templates on an IO thread and parses each template's JSON body into form
 * cells, then hands the list to the callback on the main dispatcher. saveRecord serializes cells
 * into the same "views" JSON shape and inserts a new row for the logged-in user. loadForm reads
 * one record by PK_UID. Values built into SQL are quoted through escapeLiteral and
 * quoteIdentifier.
 */
package cn.dradavo.mapzone.datacheck;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import cn.dradavo.mapzone.bean.DataClassBean;
import cn.dradavo.mapzone.bean.DynamicFormDataBean;
import cn.dradavo.mapzone.bean.TemplateBean;
import cn.dradavo.mapzoneloginmodule.LoginInfo;
import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.provider.AbstractFormProvider;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.f.validation.ResultCallback;
import com.lorvetec.common.util.FormJsonParser;
import com.lorvetec.common.model.DataClassModel;
import com.lorvetec.common.model.FieldSource;
import com.draderio.core.data.table.CheckErrorRecord;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.QueryResult;
import com.calvira.dradavo.cache.JsonWrapper;
import com.calvira.dradavo.cache.MainExecutor;
import com.calvira.dradavo.common.DateUtils;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateDataSource extends AbstractFormProvider {

	/**
	 * Returns only the first row, or null when the query gives no result or no rows.
	 */
	private CheckErrorRecord queryFirstRow(String sql) {
		QueryResult qr = ConfigManager.getInstance().getDatabase().query(sql);
		if (qr != null && qr.getCount() > 0) {
			return qr.getRow(0);
		}
		return null;
	}

	private static String escapeLiteral(String value) {
		// Doubles single quotes for use inside a '...' SQL literal, so O'Hara becomes O''Hara, and
		// null stays null.
		return value == null ? null : value.replace("'", "''");
	}

	private static String quoteIdentifier(String name) {
		// Wraps a name in double quotes and doubles any inner ones, so a"b becomes "a""b". A null
		// name becomes "null".
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}

	/**
	 * 检查模板名称是否已存在
	 */
	private boolean templateNameExists(String name) {
		// 转义单引号，避免名称破坏SQL语句
		String escapedName = name == null ? null : name.replace("'", "''");
		String sql = "SELECT count(*) FROM FS_SURVEYCLOUD_DATATEMPLATES where c_template_name='" + escapedName + "'";
		QueryResult qr = ConfigManager.getInstance().getDatabase().query(sql);
		// The count is read from the first column of the single aggregate row.
		return qr != null && qr.getCount() > 0 && qr.getRow(0).getIntAt(0) > 0;
	}

	/**
	 * 获取当前登录用户ID
	 */
	private String getCurrentUserId() {
		LoginInfo loginInfo = LoginSet.userLogin.getLoginInfo();
		// With no login info the id is an empty string, which loadRecords treats as not logged in.
		return loginInfo != null ? loginInfo.getUserID() : "";
	}

	/**
	 * 加载表单
	 */
	@Override
	public void loadForm(String tag, String formTag, final ResultCallback<FormModel> callback) {
		// If no row matches, a null record is passed to DynamicFormDataBean and onSuccess is still
		// called.
		CheckErrorRecord selectedTemplate = queryFirstRow("SELECT * FROM " + quoteIdentifier(tag) + " where PK_UID='" + escapeLiteral(formTag) + "'");
		callback.onSuccess(new DynamicFormDataBean(selectedTemplate));
	}

	/**
	 * 加载模板列表
	 *
	 * @param callback 异步回调，成功/失败都走 callback
	 */
	@Override
	public void loadRecords(String keyword, String projectId,
						   final ResultCallback<List<FieldSource>> callback) {
		// The query and parsing run on Schedulers.io(), and the result is delivered through
		// MainExecutor's dispatcher. An exception thrown inside subscribe reaches onError.
		io.reactivex.Observable.create(new io.reactivex.ObservableOnSubscribe<List<FieldSource>>() {
			@Override
			public void subscribe(io.reactivex.ObservableEmitter<List<FieldSource>> emitter) throws Exception {
				String currentUserId = getCurrentUserId();

				String sql = "";
				// A logged-in user sees their own templates plus those with i_opentype '1'.
				// Without a user, every row is returned.
				if (!TextUtils.isEmpty(currentUserId)) {// 已登录，公有模板+私有模板
					sql = "SELECT * FROM FS_SURVEYCLOUD_DATATEMPLATES where I_USERID='" + escapeLiteral(currentUserId) + "' or i_opentype='1'";
				} else {
					sql = "SELECT * FROM FS_SURVEYCLOUD_DATATEMPLATES";
				}

				QueryResult qr = ConfigManager.getInstance().getDatabase().query(sql);
				List<FieldSource> templates = new ArrayList<>();
				if (qr != null && qr.getCount() > 0) {
					int count = qr.getCount();
					for (int i = 0; i < count; i++) {
						CheckErrorRecord tuple = qr.getRow(i);
						TemplateBean template = parseTemplate(tuple);
						templates.add(template);
					}
				}
				// Exactly one list is emitted, and it is empty when there are no rows.
				emitter.onNext(templates);
			}
		}).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(MainExecutor.getDispatcher())
				.subscribe(new io.reactivex.Observer<List<FieldSource>>() {

					@Override
					public void onSubscribe(io.reactivex.disposables.Disposable d) {
					}

					@Override
					public void onNext(List<FieldSource> value) {
						callback.onSuccess(value);
					}

					@Override
					public void onError(Throwable e) {
						// Only the exception message reaches the caller.
						callback.onError(e.getMessage());
					}

					@Override
					public void onComplete() {
					}
				});
	}

	/**
	 * 解析模板数据
	 */
	private TemplateBean parseTemplate(CheckErrorRecord tuple) {
		String userId = tuple.getString("i_userid");
		String mzguid = tuple.getString("mzguid");
		String openType = tuple.getString("i_opentype");
		int index = tuple.getInt("i_order");
		String templateName = tuple.getString("c_template_name");
		String content = tuple.getString("c_template_body");
		// c_template_body must be JSON with a "views" array of objects, the shape that
		// serializeFields writes.
		JsonWrapper jo = new JsonWrapper(content);
		List<FormCell> fields = new ArrayList<>();
		for (JsonWrapper view : jo.getObjectList("views")) {
			int fieldType = FormJsonParser.parseViewType(view.getString("type"));
			String fieldName = view.getString("title");
			String attributeField = view.getString("data_key");
			String tableField = view.getString("is_extend_field");
			// A cell is marked as an extend field only when is_extend_field, trimmed, equals 是.
			boolean isChecked = tableField.trim().equals("是");
			FormCell field = new FormCell(fieldType, fieldName, attributeField);
			field.setExtendField(isChecked);
			fields.add(field);
		}
		TemplateBean t = new TemplateBean(mzguid, templateName, userId, openType, index);
		t.setFields(fields);
		return t;
	}

	@Override
	public View createFieldView(Context context, ViewGroup parent, FormCell cell) {
		return null;
	}

	@Override
	public void bindFieldView(View convertView, FormCell cell, FormModel data) {
	}

	@Override
	public void bindHost(FormHost host, FormModel data) {
	}

	@Override
	public String getFormId(String id) {
		return id;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public void applyHostValue(FormHost host, String key, String value) {
	}

	@Override
	public boolean validateHost(FormHost host, String key, String value) {
		return false;
	}

	@Override
	public boolean checkTable(Context context, DataClassModel checkTableBean, FormCell field) {
		return false;
	}

	@Override
	public boolean addTable(Context context, String tableName, String tableId, String fieldName, TaskCallback<Boolean> callback) {
		return false;
	}

	/**
	 * 保存模板记录
	 */
	@Override
	public void saveRecord(String name, String addfileid, List<FormCell> fields, TaskCallback<String> callback) {
		LoginInfo res = LoginSet.userLogin.getLoginInfo();
		// Without login info, the callback gets code -1 and nothing is written.
		if (null == res) {
			callback.execute(-1, "获取用户信息失败，请先登录。", "");
			return;
		}
		// A name that already exists is rejected with -1 before any row is built.
		if (templateNameExists(name)) {
			callback.execute(-1,
					"模板名称已经存在，请修改模板名称。", "");
			return;
		}
		String uid = res.getUserID();
		String createUserId = uid;
		String updateUserId = uid;
		String i_templatesetid = "0";
		// The addfileid argument is stored as the template's open type, which loadRecords compares
		// with '1'.
		String i_opentype = addfileid;
		String i_order = "0";
		String c_template_name = name;
		String c_template_body = serializeFields(fields);
		// Creation and update time share one timestamp, so a new row has equal dates.
		String current = DateUtils.getCurrentDateTime();
		String create_date = current;
		String update_date = current;
		// mzguid gets a random UUID, which parseTemplate later reads back as the template's id.
		String mzguid = UUID.randomUUID().toString();
		String tableName = "FS_SURVEYCLOUD_DATATEMPLATES";
		CheckErrorRecord newTemplate = new CheckErrorRecord(tableName);
		newTemplate.setValue("i_userid", uid);
		newTemplate.setValue("i_templatesetid", i_templatesetid);
		newTemplate.setValue("i_opentype", i_opentype);
		newTemplate.setValue("i_order", i_order);
		newTemplate.setValue("c_template_name", c_template_name);
		newTemplate.setValue("c_template_body", c_template_body);
		newTemplate.setValue("create_userid", createUserId);
		newTemplate.setValue("update_userid", updateUserId);
		newTemplate.setValue("create_date", create_date);
		newTemplate.setValue("update_date", update_date);
		newTemplate.setValue("mzguid", mzguid);
		newTemplate.save();
		String message = "模板创建成功。";
		// Code 0 is reported after save, whatever save did.
		callback.execute(0, message, "");
	}

	/**
	 * 序列化字段列表为 JSON
	 */
	private String serializeFields(List<FormCell> fields) {
		// Writes the cells under "views" so that parseTemplate can read them back.
		JSONObject jo = new JSONObject();
		try {
			JSONArray ja = new JSONArray();
			for (FormCell field : fields) {
				ja.put(DataClassBean.cell2Json(field));
			}
			jo.put("views", ja);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jo.toString();
	}

	@Override
	public void loadTables(String keyword, String projectId, ResultCallback<List<DataClassModel>> callback) {
	}

	@Override
	public boolean isOffline() {
		return false;
	}

	@Override
	public boolean isSyncEnabled() {
		return false;
	}

	@Override
	public void openForm(FragmentActivity activity, String tableName, FormModel fieldSource, DictResolver resolver) {
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}

}
