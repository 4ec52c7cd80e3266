/*
 * Opens business records in a JSON-driven form screen and handles saving, local storage and upload
 * when the form is submitted. openForm and openFormWithPlace look up the record's BusinessStruct,
 * read form_id from its editview JSON, prepare the starting data for the add, update or query
 * state, and then call parseAndOpenForm. parseAndOpenForm parses and registers the form definition
 * and hands off to startFormActivity, which launches XmFormActivity. Each opening method then
 * registers a LegacyFormProvider under form_id: its openForm callback validates, stamps, saves and
 * uploads the record, and its getParams builds the watermark options. The static collectionTime is
 * state shared by both methods: it is set when a form opens and read back when it is saved.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.dradavo.mapzone.application.MapzoneApplication;

import com.lorvetec.common.f.callback.FormHost;
import com.lorvetec.common.f.callback.FormLoader;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.f.provider.LegacyFormProvider;
import com.lorvetec.common.f.validation.DictResolver;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormDefinition;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.JsonFormModel;
import com.lorvetec.common.form.cell.MediaItem;
import com.lorvetec.common.formview.view.MzFormView;
import com.lorvetec.common.model.FormConfig;
import com.lorvetec.common.model.FormItem;
import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.activity.XmFormActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.BusinessTemplateBean;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.util.PhoneUtil;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;
import com.lorvetec.common.form.AppBootstrap;
import com.lorvetec.common.util.FormJsonParser;
import lib.core.base.kit.app.common.format.FormatUtils;
import main.com.mapzone_utils_camera.download.AdjunctConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the only state held between calls is collectionTime.
 */
public class BusinessFormHelper {

    /**
     * 调用新的Form表单
     *
     * @param context
     * @param bean
     * @param formState 表单状态：新增 更新 查看
     */
    public static void openForm(Context context, final BusinessContentBean bean, final String formState) {
        // The business key selects the BusinessStruct below. Both the form_id lookup and the save
        // callback depend on that struct.
        String bnusinessId = bean.getBnusinessKey();
        String bnusinessJson = bean.getBnusinessJson();
        // If no struct is registered under the key, businessStruct is null and the getEditview
        // call throws, because the surrounding try only catches JSONException.
        BusinessStruct businessStruct = BusinessCheckManager.getInstance().getBusinessStructs().get(bnusinessId);
        // This stays empty if editview is not valid JSON or has no form_id, and the provider below
        // is then registered under the empty id.
        String formId = "";
        try {
            JSONObject object = new JSONObject(businessStruct.getEditview());
            formId = object.getString("form_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The opening time goes into the shared static field, and the save callback later compares
        // it with the save time. Any later open call from either method overwrites it.
        collectionTime = FormatUtils.getCurrentTime(6);
        boolean isExamine = false; // 是否查看
        try {
            if ("add".equalsIgnoreCase(formState)) {
                JSONObject object = new JSONObject();
                // A fresh MZGUID seeds the new record. openForm reads it back from the form model
                // and uses it as the record's uid.
                object.put("MZGUID", UUID.randomUUID().toString());
                bnusinessJson = object.toString();
            } else if ("update".equalsIgnoreCase(formState)) {
                // If bnusinessJson is invalid or has no GUID, the JSONException is thrown before
                // the reassignment, so the form opens with the JSON unchanged.
                JSONObject object = new JSONObject(bnusinessJson);
                object.put("MZGUID", object.getString("GUID"));
                bnusinessJson = object.toString();
            } else if ("query".equalsIgnoreCase(formState)) {
                // Query mode only flags the form as view-only. Its save is refused in openForm.
                isExamine = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // isExamine is passed in the saveButtonText position. The result is only logged, and a
        // failed launch does not stop the provider from being registered below.
        boolean isParser = parseAndOpenForm(context, businessStruct.getEditview(), bnusinessJson, isExamine, formState);
        Log.d(PhoneUtil.label, "解析结果:" + isParser);
        // The callbacks are registered after the launch call, and they capture bean, formState,
        // bnusinessId and businessStruct from this invocation.
        FormProviderRegistry.getInstance().registerLegacyProvider(formId, new LegacyFormProvider() {
            @Override
            public boolean openForm(Activity activity, FormModel formModel, MzFormView mzFormView) {
                // This is the save entry point, and it returns false on every path. Saving is
                // blocked while any required cell is empty, and only the first such cell is named
                // in the message.
                List<FormCell> cells = mzFormView.getRequiredEmptyCells();

                if (cells != null && !cells.isEmpty()) {
                    FormCell unfilled = cells.get(0);
                    DialogHelper.showDefaultTitleMessage(activity, "必填项 " + unfilled.getTitle() + "未填写，请先填写！");
                    return false;
                }
                BusinessContentBean businessContentBean = null;
                // Only a JsonFormModel is saved. Any other model falls through to the final return
                // false with nothing stored and the screen left open.
                if (formModel instanceof JsonFormModel) {
                    if ("add".equalsIgnoreCase(formState)) {
                        // Add mode builds a new bean around the MZGUID value. Update mode edits
                        // the passed bean in place, so the caller's object also sees the new
                        // status, time, GPS and JSON.
                        businessContentBean = new BusinessContentBean();
                        businessContentBean.setBnusinessUid(formModel.getValue("MZGUID"));
                        businessContentBean.setBnusinessKey(bnusinessId);
                        businessContentBean.getBusinessStatus().setFourth("1");
                    } else if ("update".equalsIgnoreCase(formState)) {
                        businessContentBean = bean;
                        businessContentBean.getBusinessStatus().setFourth("3");
                    } else if ("query".equalsIgnoreCase(formState)) {
                        DialogHelper.showDefaultTitleMessage(activity, "表单跨天后只能看，无法编辑上传！");
                        return false;
                    }

                    if (businessContentBean != null) {
                        // The save time becomes insertDate and later UPLOADE_TIME. GPS is read
                        // from the location cache at save time, not when the form opened.
                        businessContentBean.setInsertDate(FormatUtils.getCurrentTime(6));
                        businessContentBean.setGpsX(LocationCache.getInstance().getLongitude());
                        businessContentBean.setGpsY(LocationCache.getInstance().getLatitude());
                        JsonFormModel model = (JsonFormModel) formModel;
                        JSONObject json = model.getJson();

                        try {
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Both times are parsed with this pattern. If the FormatUtils output
                            // does not match it, the ParseException jumps to the catch, and
                            // because GUID is written after the parse here, none of the five
                            // stamped fields are put.
                            long l = format.parse(collectionTime).getTime();
                            String insertDate = businessContentBean.getInsertDate();
                            // This clamps COLLECTION_TIME so it is never later than the save time.
                            // Opening at 10:00:00 and saving at 10:05:00 keeps 10:00:00. If
                            // another open moved collectionTime to 10:07:00 before this save, it
                            // becomes 10:05:00.
                            if (l > format.parse(insertDate).getTime()) {
                                collectionTime = insertDate;
                            }
                            json.put("GUID", businessContentBean.getBnusinessUid());
                            json.put("COLLECTION_TIME", collectionTime);
                            json.put("UPLOADE_TIME", businessContentBean.getInsertDate());
                            json.put("LONGITUDE", "" + LocationCache.getInstance().getLongitude());
                            json.put("LATITUDE", "" + LocationCache.getInstance().getLatitude());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The JSON is stored even if the try block failed, in which case it lacks
                        // whichever stamped fields were not yet put.
                        businessContentBean.setBnusinessJson(json.toString());
                        Log.e("saveData", json.toString());
                        // The upload status string is taken from the bean passed to openForm. In
                        // update mode that is the same object whose fourth status part was just
                        // set.
                        businessContentBean.setUploadLoadStatus(bean.getBusinessStatus().toConfigString());

                        RunLogger.log("事件表:FormView_Edit");
                        // 保存数据
                        DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(businessContentBean.getBnusinessUid(), businessContentBean);
                        // 判断网络状态，网络中断或未登录时直接返回
                        final String name = businessStruct.getName();
                        // The record is already written to the database at this point, so an
                        // offline or logged-out save closes the screen and keeps the stored record
                        // without starting an upload.
                        if (NetworkUtils.getInstance().isOfflineOrNotLogin(context)) {
                            activity.finish();
                            return false;
                        }
                        // A first argument equal to "1" shows a success toast with the business
                        // name. Any other value clears UPLOADINGDATA.
                        TrackUploadService.getInstance().setStatusListener(new TrackUploadService.UploadStatusListener() {
                            @Override
                            public void onStatusChanged(String bnUid, String bnusinessStatus) {
                                if (bnUid.equalsIgnoreCase("1")) {
                                    DialogHelper.showLongToast(MapzoneApplication.getInstance().getApplicationContext(), name + "上传成功");
                                } else {
                                    AppSettings.getInstance().setString("UPLOADINGDATA", "");
                                }
                            }
                        });
                        TrackUploadService.getInstance().uploadInBackground(businessContentBean);
                        // UPLOADINGDATA holds the uid of the record being uploaded. It is written
                        // after uploadInBackground is called, and the listener clears it on a
                        // status other than "1".
                        AppSettings.getInstance().setString("UPLOADINGDATA", businessContentBean.getBnusinessUid());
                        activity.finish();
                    }
                }
                // This is reached after a completed save or when the model is not JSON. It returns
                // false even on success, and the screen is closed by activity.finish instead.
                return false;

            }

            // The callbacks from here to getProviderName return false or null, or do nothing.
            // Behaviour lives only in openForm, applyHostValue, getParams and the two attachment
            // hooks.
            @Override
            public boolean applyLayer(MzFormView mzFormView, FormItem formItem) {
                return false;
            }

            @Override
            public void applyHostValue(FormHost formHost, String s, String s1) {
                // Add and query states never set the flag. Only an update marks the detail view
                // for a refresh.
                if ("update".equalsIgnoreCase(formState)) {
                    AppSettings.getInstance().setBoolean("ISCHANGED", true); //返回成功，查看详细需要刷新
                }
            }

            @Override
            public boolean validateHost(FormHost formHost, String s, String s1) {
                return false;
            }

            @Override
            public FormModel getForm2(String s, String s1) {
                return null;
            }

            @Override
            public FormConfig getConfig() {
                return null;
            }

            @Override
            public List<FormItem> getLayers(String s) {
                return null;
            }

            @Override
            public void bindHost(FormHost formHost, FormModel formModel) {
            }

            @Override
            public View createFieldView(Context context, ViewGroup viewGroup, FormCell formCell) {
                return null;
            }

            @Override
            public void bindFieldView(View view, FormCell formCell, FormModel formModel) {

            }

            @Override
            public FormLoader createFormLoader(String s, String s1) {
                return null;
            }

            @Override
            public void attachListener(String s, DictResolver dictResolver) {

            }

            @Override
            public String getFormId(String s) {
                return null;
            }

            @Override
            public String getProviderName() {
                return null;
            }

            @Override
            public HashMap<String, String> getParams() {
                // This builds the watermark options: fixed sizes and colours as strings, plus
                // multi-line text under KEY_WATERMARK_TEXT.
                HashMap<String, String> options = new HashMap<>();
                // 标题大小
                options.put(AdjunctConstants.KEY_TITLE_SIZE, "18");
                // 文字大小（相对小文字）
                options.put(AdjunctConstants.KEY_TEXT_SIZE, "7");
                // 文字颜色
                options.put(AdjunctConstants.KEY_TEXT_COLOR, "#FFFFFF");
                // 水印背景颜色
                options.put(AdjunctConstants.KEY_BACKGROUND_COLOR, "#66555555");
                // 正文内容大小
                options.put(AdjunctConstants.KEY_CONTENT_SIZE, "12");
                // 输入提示字号
                options.put(AdjunctConstants.KEY_HINT_SIZE, "10");
                // Lines are joined in this order: business name, real name, organization, current
                // time, then the optional direction, coordinates and address. For example, with
                // only a user name present, the text is the name, a newline, then the time.
                StringBuilder text = new StringBuilder();
                // 任务类型
                String taskType = bean.getBnusinessKey();
                if (!TextUtils.isEmpty(taskType)) {
                    // The display name is looked up by business key. A missing row or an empty
                    // name just omits that line.
                    BusinessTemplateBean contact = DatabaseManager.getInstance().getContactDao().queryByKey(taskType);
                    if (contact != null) {
                        String taskName = contact.getBnusinessName();
                        if (!TextUtils.isEmpty(taskName)) {
                            text.append(taskName).append("\n");
                        }
                    }
                }
                // 用户姓名
                String userName = UserSession.getInstance().getUser().getReal_name();
                if (!TextUtils.isEmpty(userName)) {
                    text.append(userName).append("\n");
                }
                // 组织名称
                String orgName = UserSession.getInstance().getUser().getOrg_name();
                if (!TextUtils.isEmpty(orgName)) {
                    text.append(orgName).append("\n");
                }
                // 当前时间
                String dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                // The time has no trailing newline, and each later optional line adds its own
                // leading newline, so the text never ends with an empty line.
                text.append(dataTime);
                // 方向角
                String json = AppSettings.getInstance().getPreference("SensorDirection", "");
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject object = new JSONObject(json);
                        String direction = (String) object.get("方位角");
                        if (!TextUtils.isEmpty(direction)) {
                            text.append("\n").append("方向角:" + direction);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 经纬度
                double lon = LocationCache.getInstance().getLongitude();
                double lat = LocationCache.getInstance().getLatitude();
                // If either coordinate equals -1, the line is dropped. Otherwise it shows
                // longitude then latitude, each formatted by PhoneUtil, converted to degrees,
                // minutes and seconds, and separated by a full-width comma.
                if (lon != -1D && lat != -1D) {
                    text.append("\n").append(toDegreeMinuteSecond(PhoneUtil.formatCoordinate(lon))).append("，").append(toDegreeMinuteSecond(PhoneUtil.formatCoordinate(lat)));
                }
                // 地址
                String address = LocationCache.getInstance().getAddress();
                if (!TextUtils.isEmpty(address)) {
                    text.append("\n").append(address);
                }
                options.put(AdjunctConstants.KEY_WATERMARK_TEXT, text.toString());
                return options;
            }

            @Override
            public void registerListener(MediaItem mediaItem) {
                // The attachment add and remove hooks only log the source path.
                Log.d("tag", "附件新增:" + mediaItem.getSourcePath());
            }

            @Override
            public void unregisterListener(MediaItem mediaItem) {
                Log.d("tag", "附件删除:" + mediaItem.getSourcePath());
            }
        });
    }

    /**
     * Returns false without launching when context is null, json is empty or the parser yields no
     * definition. Otherwise it returns startFormActivity's result.
     */
    public static boolean parseAndOpenForm(final Context context,
                                           final String json,
                                           final String formData,
                                           final boolean saveButtonText,
                                           final String formState) {
        if (context == null || TextUtils.isEmpty(json)) {
            return false;
        }

        FormDefinition definition = FormJsonParser.parseForm(json);

        if (definition == null) {
            return false;
        }

        // 注册表单
        AppBootstrap.getInstance().registerForm(definition);

        // The definition must be registered first, because startFormActivity refuses any id that
        // AppBootstrap.getForm cannot find.
        return startFormActivity(context, definition.getFormId(), formData, saveButtonText, formState);
    }

    /**
     * 打开新的Form表单
     *
     * @param bean
     * @param formState 表单状态：新增 更新 查看
     */
    public static void openFormWithPlace(final Context context, final BusinessContentBean bean, final String formState, final String place) {
        // This follows the same flow as openForm, and place is written as PLACE_NAME at save. The
        // differences are noted where they occur.
        String bnusinessId = bean.getBnusinessKey();
        String bnusinessJson = bean.getBnusinessJson();
        BusinessStruct businessStruct = BusinessCheckManager.getInstance().getBusinessStructs().get(bnusinessId);
        String formId = "";
        try {
            JSONObject object = new JSONObject(businessStruct.getEditview());
            formId = object.getString("form_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        collectionTime = FormatUtils.getCurrentTime(6);
        boolean isExamine = false; // 是否查看
        try {
            if ("add".equalsIgnoreCase(formState)) {
                JSONObject object = new JSONObject();
                // This seeds the new record's uid in the same way as openForm.
                object.put("MZGUID", UUID.randomUUID().toString());
                bnusinessJson = object.toString();
            } else if ("update".equalsIgnoreCase(formState)) {
                JSONObject object = new JSONObject(bnusinessJson);
                object.put("MZGUID", object.getString("GUID"));
                bnusinessJson = object.toString();
            } else if ("query".equalsIgnoreCase(formState)) {
                // As in openForm, this only sets the view-only flag, and the save callback refuses
                // query mode.
                isExamine = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // As in openForm, the launch result is only logged before the provider is registered.
        boolean isParser = parseAndOpenForm(context, businessStruct.getEditview(), bnusinessJson, isExamine, formState);
        Log.d(PhoneUtil.label, "解析结果:" + isParser);
        FormProviderRegistry.getInstance().registerLegacyProvider(formId, new LegacyFormProvider() {
            @Override
            public boolean openForm(Activity activity, FormModel formModel, MzFormView mzFormView) {
                List<FormCell> cells = mzFormView.getRequiredEmptyCells();

                if (cells != null && !cells.isEmpty()) {
                    FormCell unfilled = cells.get(0);
                    DialogHelper.showDefaultTitleMessage(activity, "必填项 " + unfilled.getTitle() + "未填写，请先填写！");
                    return false;
                }
                BusinessContentBean businessContentBean = null;
                if (formModel instanceof JsonFormModel) {
                    if ("add".equalsIgnoreCase(formState)) {
                        businessContentBean = new BusinessContentBean();
                        businessContentBean.setBnusinessUid(formModel.getValue("MZGUID"));
                        businessContentBean.setBnusinessKey(bnusinessId);
                        businessContentBean.getBusinessStatus().setFourth("1");
                    } else if ("update".equalsIgnoreCase(formState)) {
                        businessContentBean = bean;
                        businessContentBean.getBusinessStatus().setFourth("3");
                    } else if ("query".equalsIgnoreCase(formState)) {
                        DialogHelper.showDefaultTitleMessage(activity, "表单跨天后只能看，无法编辑上传！");
                        return false;
                    }

                    if (businessContentBean != null) {
                        businessContentBean.setInsertDate(FormatUtils.getCurrentTime(6));
                        businessContentBean.setGpsX(LocationCache.getInstance().getLongitude());
                        businessContentBean.setGpsY(LocationCache.getInstance().getLatitude());
                        JsonFormModel model = (JsonFormModel) formModel;
                        JSONObject json = model.getJson();

                        try {
                            // Here GUID is put before the date parse, so a ParseException still
                            // leaves GUID set but skips the time, location and place fields.
                            json.put("GUID", businessContentBean.getBnusinessUid());
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            long l = format.parse(collectionTime).getTime();
                            String insertDate = businessContentBean.getInsertDate();
                            if (l > format.parse(insertDate).getTime()) {
                                collectionTime = insertDate;
                            }
                            json.put("COLLECTION_TIME", collectionTime);
                            json.put("UPLOADE_TIME", businessContentBean.getInsertDate());
                            json.put("LONGITUDE", "" + LocationCache.getInstance().getLongitude());
                            json.put("LATITUDE", "" + LocationCache.getInstance().getLatitude());
                            // Prefixing "" turns a null place into the string "null" rather than
                            // removing the key, which JSONObject.put does with a null value.
                            json.put("PLACE_NAME", "" + place);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        businessContentBean.setBnusinessJson(json.toString());
                        Log.e("saveData", json.toString());
                        // Unlike openForm, this also writes the full saved JSON to the run log and
                        // tags the event as FormView_new.
                        RunLogger.log("saveData:" + json.toString());
                        businessContentBean.setUploadLoadStatus(bean.getBusinessStatus().toConfigString());

                        RunLogger.log("事件表:FormView_new");
                        // 保存数据
                        DatabaseManager.getInstance().getBusinessContentDao().saveOrUpdate(businessContentBean.getBnusinessUid(), businessContentBean);
                        // 判断网络状态，网络中断或未登录时直接返回
                        final String name = businessStruct.getName();
                        if (NetworkUtils.getInstance().isOfflineOrNotLogin(context)) {
                            activity.finish();
                            return false;
                        }
                        TrackUploadService.getInstance().setStatusListener(new TrackUploadService.UploadStatusListener() {
                            @Override
                            public void onStatusChanged(String bnUid, String bnusinessStatus) {
                                if (bnUid.equalsIgnoreCase("1")) {
                                    // Only the toast wording differs from openForm. The success
                                    // and clearing logic is the same.
                                    DialogHelper.showLongToast(MapzoneApplication.getInstance().getApplicationContext(), "上传 " + name + " 成功");
                                } else {
                                    AppSettings.getInstance().setString("UPLOADINGDATA", "");
                                }
                            }
                        });
                        TrackUploadService.getInstance().uploadInBackground(businessContentBean);
                        AppSettings.getInstance().setString("UPLOADINGDATA", businessContentBean.getBnusinessUid());
                        activity.finish();
                    }
                }
                return false;
            }

            @Override
            public boolean applyLayer(MzFormView mzFormView, FormItem formItem) {
                return false;
            }

            @Override
            public void applyHostValue(FormHost formHost, String s, String s1) {
                if ("update".equalsIgnoreCase(formState)) {
                    // As in openForm, only update mode raises ISCHANGED.
                    AppSettings.getInstance().setBoolean("ISCHANGED", true); //返回成功，查看详细需要刷新
                }
            }

            @Override
            public boolean validateHost(FormHost formHost, String s, String s1) {
                return false;
            }

            @Override
            public FormModel getForm2(String s, String s1) {
                return null;
            }

            @Override
            public FormConfig getConfig() {
                return null;
            }

            @Override
            public List<FormItem> getLayers(String s) {
                return null;
            }

            @Override
            public void bindHost(FormHost formHost, FormModel formModel) {
            }

            @Override
            public View createFieldView(Context context, ViewGroup viewGroup, FormCell formCell) {
                return null;
            }

            @Override
            public void bindFieldView(View view, FormCell formCell, FormModel formModel) {

            }

            @Override
            public FormLoader createFormLoader(String s, String s1) {
                return null;
            }

            @Override
            public void attachListener(String s, DictResolver dictResolver) {

            }

            @Override
            public String getFormId(String s) {
                return null;
            }

            @Override
            public String getProviderName() {
                return null;
            }

            @Override
            public HashMap<String, String> getParams() {
                // Builds the same watermark options and text as openForm's provider, with
                // identical sizes, colours and line order.
                HashMap<String, String> options = new HashMap<>();
                // 标题大小
                options.put(AdjunctConstants.KEY_TITLE_SIZE, "18");
                // 文字大小（相对小文字）
                options.put(AdjunctConstants.KEY_TEXT_SIZE, "7");
                // 文字颜色
                options.put(AdjunctConstants.KEY_TEXT_COLOR, "#FFFFFF");
                // 水印背景颜色
                options.put(AdjunctConstants.KEY_BACKGROUND_COLOR, "#66555555");
                // 正文内容大小
                options.put(AdjunctConstants.KEY_CONTENT_SIZE, "12");
                // 输入提示字号
                options.put(AdjunctConstants.KEY_HINT_SIZE, "10");
                StringBuilder text = new StringBuilder();
                // 任务类型
                String taskType = bean.getBnusinessKey();
                if (!TextUtils.isEmpty(taskType)) {
                    BusinessTemplateBean contact = DatabaseManager.getInstance().getContactDao().queryByKey(taskType);
                    if (contact != null) {
                        String taskName = contact.getBnusinessName();
                        if (!TextUtils.isEmpty(taskName)) {
                            text.append(taskName).append("\n");
                        }
                    }
                }
                // 用户姓名
                String userName = UserSession.getInstance().getUser().getReal_name();
                if (!TextUtils.isEmpty(userName)) {
                    text.append(userName).append("\n");
                }
                // 组织名称
                String orgName = UserSession.getInstance().getUser().getOrg_name();
                if (!TextUtils.isEmpty(orgName)) {
                    text.append(orgName).append("\n");
                }
                // 当前时间
                String dataTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                text.append(dataTime);
                // 方向角
                String json = AppSettings.getInstance().getPreference("SensorDirection", "");
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject object = new JSONObject(json);
                        String direction = (String) object.get("方位角");
                        if (!TextUtils.isEmpty(direction)) {
                            text.append("\n").append("方向角:" + direction);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // 经纬度
                double lon = LocationCache.getInstance().getLongitude();
                double lat = LocationCache.getInstance().getLatitude();
                if (lon != -1D && lat != -1D) {
                    // Uses the same -1 check and the same degree-minute-second formatting as in
                    // openForm.
                    text.append("\n").append(toDegreeMinuteSecond(PhoneUtil.formatCoordinate(lon))).append("，").append(toDegreeMinuteSecond(PhoneUtil.formatCoordinate(lat)));
                }
                // 地址
                String address = LocationCache.getInstance().getAddress();
                if (!TextUtils.isEmpty(address)) {
                    text.append("\n").append(address);
                }
                options.put(AdjunctConstants.KEY_WATERMARK_TEXT, text.toString());
                return options;
            }

            @Override
            public void registerListener(MediaItem mediaItem) {
                Log.d("tag", "附件新增:" + mediaItem.getSourcePath());
            }

            @Override
            public void unregisterListener(MediaItem mediaItem) {
                Log.d("tag", "附件删除:" + mediaItem.getSourcePath());
            }
        });
    }

    /**
     * Launches XmFormActivity only when context is non-null, formId is non-empty and AppBootstrap
     * already holds that form. A missing form shows a not-found message. Every refusal returns
     * false.
     */
    public static boolean startFormActivity(Context context, String formId, String formData, boolean saveButtonText, String formState) {
        if (context == null || TextUtils.isEmpty(formId)) {
            return false;
        }

        if (AppBootstrap.getInstance().getForm(formId) == null) {
            DialogHelper.showMessage(context, formId + "表单不存在！");
            return false;
        }

        // The extras carry the form id as formId, the starting JSON as jsonData and the state
        // string as actionOption.
        Intent intent = new Intent(context, XmFormActivity.class);
        intent.putExtra("formId", formId);
        intent.putExtra("jsonData", formData);
        intent.putExtra("actionOption", formState);
        context.startActivity(intent);
        // True means only that startActivity was called, not that the form has opened.
        return true;
    }

    /**
     * Converts a decimal-degree string to degree, minute and second text by splitting at the first
     * dot. pos must contain a dot, otherwise index [1] throws. For example, "116.5" gives degree
     * 116, then 0.5 × 60 = "30.0" minutes, then 0.0 × 60 rounds to 0 seconds, producing 116°30′0″.
     */
    public static String toDegreeMinuteSecond(String pos) {

        // 度
        String degree = pos.split("\\.")[0];
        String degreeDecimal = "0." + pos.split("\\.")[1];
        // 分
        String minute = "" + Double.parseDouble(degreeDecimal) * 60;
        // minute is the string form of a double, so it contains a dot. Its integer part becomes
        // the minutes, and its fraction is carried into the seconds.
        String minuteDecimal = "0." + minute.split("\\.")[1];
        // 秒
        String second = "" + Math.round(Double.parseDouble(minuteDecimal) * 60);

        // A negative input keeps its sign only on the degree part, so "-0.5" gives -0°30′0″.
        return degree + "°" + minute.split("\\.")[0] + "′" + second + "″";
    }

    /**
     * openForm and openFormWithPlace set this when a form opens. Their save callbacks read it,
     * lower it to the save time when it is later, and parse it as yyyy-MM-dd HH:mm:ss text.
     */
    public static String collectionTime = "";
}
