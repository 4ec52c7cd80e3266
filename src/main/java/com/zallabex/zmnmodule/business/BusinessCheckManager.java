/*
 * Keeps one shared registry of event templates. The comma-separated "key:version" list given to
 * setCheckKeys becomes ordered check entities. For each key, fetchEvents either parses the stored
 * template JSON, when its stored version is at least the listed one, or asks the server for it.
 * Parsed templates go into an insertion-ordered map keyed by event key; loadLocalTemplates instead
 * refills that map from every stored row. Both loaders clear the map, hand their work to a
 * LoadingTask through compute() and answer through ResultCallback, and saveEntitiesToDb writes the
 * entities, with any fetched JSON, back to the database.
 */
package com.zallabex.zmnmodule.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.zallabex.zmnmodule.bean.BusinessCheckEntity;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.BusinessTemplateBean;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.track.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：事件管理工具类
 */
public class BusinessCheckManager {

    /**
     * Created lazily by getInstance; every internal caller reaches the map through this instance
     * too.
     */
    private static BusinessCheckManager instance;
    /**
     * Rebuilt by buildCheckEntities on each fetch, one entity per checkKeys entry and in the same
     * order; saveEntitiesToDb persists exactly these.
     */
    List<BusinessCheckEntity> checkEntities = new ArrayList<>();
    /**
     * Expected form is "key:version" pairs joined by commas, e.g. "a:3,b:1"; when empty or unset,
     * fetchEvents stops with its empty-result message.
     */
    private String checkKeys;
    /**
     * Keyed by event key and kept in insertion order, so the iteration order follows the order in
     * which templates were parsed; getBusinessStructs hands out this same map, so callers see
     * every later clear and put.
     */
    private LinkedHashMap<String, BusinessStruct> businessStructs = new LinkedHashMap<>();

    private BusinessCheckManager() {
    }

    /**
     * Double-checked creation: the lock is taken only while no instance exists yet.
     */
    public static BusinessCheckManager getInstance() {
        if (instance == null) {
            synchronized (BusinessCheckManager.class) {
                if (instance == null) {
                    instance = new BusinessCheckManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建事件列表：解析 "key:version" 形式、以逗号分隔的事件key列表
     */
    private boolean buildCheckEntities() {
        // Returns false without touching checkEntities when there are no keys; otherwise the old
        // list is dropped first so entities never accumulate across fetches.
        if (TextUtils.isEmpty(checkKeys)) return false;
        checkEntities.clear();
        String[] firstData = checkKeys.split(",");
        for (int i = 0; i < firstData.length; i++) {
            String data = firstData[i];
            // An entry with no ':' or a non-numeric version throws here or at parseInt, which ends
            // buildCheckEntities and so the whole compute() of fetchEvents.
            String[] second = data.split(":");

            BusinessCheckEntity entity = new BusinessCheckEntity();
            entity.setKey(second[0]);
            // Example: entry "road:3" at index 1 gives key "road", version 3 and order 1.
            entity.setVersion(Integer.parseInt(second[1]));
            entity.setOrder(i);
            // The stored copy is attached before the version check in fetchEvents, which only uses
            // it if the stored version is new enough.
            BusinessTemplateBean bean = DatabaseManager.getInstance().getContactDao().queryByKey(entity.getKey());
            if (bean != null) {
                String json = bean.getBnusinessJson();
                if (!TextUtils.isEmpty(json)) {
                    try {
                        JSONObject object = new JSONObject(json);
                        // The list position is written into the JSON as "order" so the parsed
                        // struct carries where its key appeared in checkKeys.
                        object.put("order", i);
                        entity.setBusinessJson(object.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            checkEntities.add(entity);
        }
        //删除本地事件json为空的记录
        int number = DatabaseManager.getInstance().getContactDao().deleteRows("bnusinessJson ='' or bnusinessJson ='null' or bnusinessJson is null ", (String[]) null);
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "删除本地事件json空记录的数量:" + number);
        return true;
    }

    /**
     * 下载事件的icon
     */

    private void downloadIcons() {
        // Walks the map filled during the current fetch, covering templates parsed from stored
        // copies as well as from the server.
        Map<String, BusinessStruct> map = BusinessCheckManager.getInstance().getBusinessStructs();
        Set<String> set = map.keySet();
        for (String key : set) {
            BusinessStruct struct = map.get(key);
            if (struct != null) {
                //下载icon
                if (!iconExists(struct.getIcon())) {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始下载事件的icon，icon " + struct.getIcon() + "dir：" + ActivityTransition.getIcoDir());
                    // The download result is only logged; a failed icon does not add to the error
                    // text fetchEvents returns.
                    boolean b = ServiceLocator.getInstance().getCache().downloadFile(struct.getIcon(), ActivityTransition.getIcoDir());
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "下载事件的icon结果:" + b);
                }
            }
        }
    }

    private boolean iconExists(String icon) {
        // The path is plain string concatenation, so the icon value is taken as a name relative to
        // getIcoDir().
        String s = ActivityTransition.getIcoDir() + icon;
        File f = new File(s);
        if (!f.exists()) {

            return false;
        }
        return true;
    }


    /**
     * 从本地数据库加载事件模板
     */

    public void loadLocalTemplates(final ResultCallback callback) {

        // Refills the map only from stored rows, with no version check and no server call.
        TaskCallback taskCallback = new TaskCallback() {

            @Override
            public Object compute() throws Exception {

                // Clearing first means templates from an earlier fetch are dropped even if the
                // table turns out empty.
                BusinessCheckManager.getInstance().getBusinessStructs().clear();
                List<BusinessTemplateBean> bnusinessList = DatabaseManager.getInstance().getContactDao().queryAll();
                if (bnusinessList != null && !bnusinessList.isEmpty()) {
                    for (BusinessTemplateBean businessTemplateBean : bnusinessList) {
                        try {
                            Gson gson = new Gson();
                            // Gson fills the struct, then the "editview" object is read separately
                            // and stored as a JSON string; a row that fails to parse or has no
                            // "editview" is skipped and the rest continue.
                            BusinessStruct businesssStruct = gson.fromJson(businessTemplateBean.getBnusinessJson(), BusinessStruct.class);
                            JSONObject object = new JSONObject(businessTemplateBean.getBnusinessJson());
                            JSONObject editViewJSON = object.getJSONObject("editview");
                            businesssStruct.setEditview(editViewJSON.toString());
                            businesssStruct.getStructMap();
                            BusinessCheckManager.getInstance().getBusinessStructs().put(businessTemplateBean.getBnusinessKey(), businesssStruct);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }

            @Override
            public boolean onResult(Context context, Object result) throws Exception {
                // The callback gets null from both onResult and onDismissed, so it signals
                // completion but carries no status here.
                callback.onResult(null);
                return false;
            }

            @Override
            public void onDismissed(Context context) throws Exception {
                callback.onResult(null);
            }
        };
        LoadingTask loadingTask = new LoadingTask(null, "", taskCallback);
        loadingTask.execute();
    }


    /**
     * Must be called before fetchEvents, which reads this list when its task runs.
     */
    public void setCheckKeys(String checkKeys) {
        this.checkKeys = checkKeys;
    }

    public LinkedHashMap<String, BusinessStruct> getBusinessStructs() {
        return businessStructs;
    }

    /**
     * The try wraps the whole loop, so one exception stops all remaining saves, not just the
     * current entity; entities for which mergeBusinessCheckEntity gives null are skipped.
     */
    public void saveEntitiesToDb() {
        try {
            for (BusinessCheckEntity e : checkEntities) {
                BusinessTemplateBean bean = BusinessTemplateBean.mergeBusinessCheckEntity(e);
                if (bean == null) continue;
                DatabaseManager.getInstance().getContactDao().save(e.getKey(), bean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 向服务器获取最新的事件信息
     */
    public void fetchEvents(final ResultCallback callback) {

        // compute() returns a message string: the empty-keys message when buildCheckEntities
        // fails, else the accumulated per-key errors, with "" meaning every key succeeded.
        TaskCallback taskCallback = new TaskCallback() {
            @Override
            public Object compute() throws Exception {

                boolean b = buildCheckEntities();
                if (!b) {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "所有事件从服务器获取获取结果为空值！");
                    return "所有事件从服务器获取结果为空值！";
                } else {
                    BusinessCheckManager.getInstance().getBusinessStructs().clear();
                    String errorInfo = "";
                    for (BusinessCheckEntity entity : checkEntities) {
                        // Stays 0 when the key has no stored row or its stored version is not a
                        // number, and 0 always forces a server fetch.
                        int checkedLocalVersion = 0;
                        BusinessTemplateBean bnusinessList = DatabaseManager.getInstance().getContactDao().queryByKey(entity.getKey());

                        if (bnusinessList != null) {
                            try {
                                checkedLocalVersion = Integer.parseInt(bnusinessList.getBnusinessVersion());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        int entityVersion = entity.getVersion();
                        // The local copy is used only if it is at least as new. Example: local "4"
                        // against server 3 uses the local copy, while local 2 against server 3
                        // fetches. A local copy that fails to parse is skipped and reported in
                        // the error list.
                        if (checkedLocalVersion != 0 && checkedLocalVersion >= entityVersion && !TextUtils.isEmpty(entity.getBusinessJson())) {
                            //获取了数据库里的事件信息，进行解析
                            try {
                                String json = entity.getBusinessJson();
                                Gson gson = new Gson();
                                BusinessStruct businesssStruct = gson.fromJson(json, BusinessStruct.class);
                                JSONObject object = new JSONObject(json);
                                JSONObject editViewJSON = object.getJSONObject("editview");
                                businesssStruct.setEditview(editViewJSON.toString());
                                businesssStruct.getStructMap();
                                BusinessCheckManager.getInstance().getBusinessStructs().put(entity.getKey(), businesssStruct);
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorInfo += "事件" + entity.getKey() + "本地数据解析异常！\n";
                            }
                        } else {
                            // fetchEntityFromServer puts the struct into the map itself; only an
                            // empty result is reported here, so a non-empty reply that is not JSON
                            // adds no error line.
                            String result = fetchEntityFromServer(entity);
                            if (TextUtils.isEmpty(result)) {
                                //把本事件没获取到信息的消息传给前端
                                errorInfo += "事件" + entity.getKey() + "从服务器获取结果为空值！\n";
                            }
                        }
                    }
                    // Runs once after all keys are handled.
                    downloadIcons();
                    return errorInfo;
                }

            }

            @Override
            public boolean onResult(Context context, Object result) throws Exception {
                // Passes the compute() result through, which is the error text or the empty-keys
                // message.
                callback.onResult(result);
                return false;
            }

            @Override
            public void onDismissed(Context context) throws Exception {
                // A dismissed task reports null, which callers cannot tell apart from
                // loadLocalTemplates' result.
                callback.onResult(null);
            }
        };
        LoadingTask loadingTask = new LoadingTask(null, "", taskCallback);
        loadingTask.execute();
    }

    /**
     * Returns the raw server text, or "" when anything outside the inner JSONException handler
     * throws.
     */
    private String fetchEntityFromServer(BusinessCheckEntity entity) {
        int order = entity.getOrder();
        String json = "";
        try {
            json = ServiceLocator.getInstance().getCache().fetchBusinessJson(entity.getKey());
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件" + entity.getKey() + "从服务器获取结果：" + json);
            // Only text starting with "{" is parsed; other replies are logged and still returned.
            if (json != null && json.startsWith("{")) {
                try {
                    JSONObject object = new JSONObject(json);
                    // Inject "order" as buildCheckEntities does, and store the result on the
                    // entity so saveEntitiesToDb persists the server copy.
                    object.put("order", order);
                    entity.setBusinessJson(object.toString());
                    Gson gson = new Gson();
                    // A Gson parse failure is not a JSONException, so it escapes to the outer
                    // catch, returns "" and is logged as a network error.
                    BusinessStruct businesssStruct = gson.fromJson(entity.getBusinessJson(), BusinessStruct.class);
                    JSONObject editViewJSON = new JSONObject(entity.getBusinessJson());
                    JSONObject editViewJSON2 = editViewJSON.getJSONObject("editview");
                    businesssStruct.setEditview(editViewJSON2.toString());
                    businesssStruct.getStructMap();
                    BusinessCheckManager.getInstance().getBusinessStructs().put(entity.getKey(), businesssStruct);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSONException still returns the non-empty text, so fetchEvents records no
                    // error for this key.
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件" + entity.getKey() + "从服务器获取结果json解析异常：" + json);
                }
            } else {
                Log.v("BusinessCheckUtils", json);
            }
            return json;
        } catch (Exception e) {
            e.printStackTrace();
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "事件" + entity.getKey() + "从服务器获取网络请求异常，接口是v2/getBusinessJson.do");
            return "";
        }
    }

    public void setSyncStatus(String syncStatus) {
    }


    //-----------------线程回调接口---------------------
    public interface ResultCallback {
        /**
         * Receives the error text from fetchEvents, or null from loadLocalTemplates and from
         * either task's onDismissed.
         */
        void onResult(Object status);
    }
}
