/*
 * Sends the mobile client's requests to a patrol server: table sync (add, delete, update), icon
 * and file downloads, event attachment upload, event list and handling, position reports, track
 * paging, app info upload and attachment attribute registration. Most methods build an HttpRequest
 * through HttpRequest.HttpRequestBuilder, using ServerUrls.baseUrl as service and
 * ServerUrls.webServicePath as module. They pass it to the HttpClient singleton, either async with
 * the caller's HttpCallback or blocking. The three private encode methods turn one SyncRequest row
 * into a URL-encoded string, which syncDataTable posts as "data". StatusFlags.mode picks between
 * path variants in syncDataTable and fetchEventList, while sendTrackPage, uploadAppInfo and
 * addFileAttribute bypass the builder with their own OkHttpClient.
 */
package com.zallabex.zmnmodule.track;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.RunLogger;
import com.obs.services.model.PutObjectResult;
import com.zallabex.zmnmodule.bean.XhEventPicture;
import com.zallabex.zmnmodule.sos.StatusFlags;
import com.zallabex.zmnmodule.sos.TimeStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class EventSyncApi {

    //软件信息上传地址
    public static String uploadAppInfoPath = "/patrol/mobile/app/uploadAppInfo";


    /**
     * 编码新增数据的同步请求
     *
     * @param dt_bh
     * @param jsonObject
     * @return URL编码后的请求数据，失败返回null
     */
    private String encodeAdd(String dt_bh, String jsonObject) {
        // One "add" row; in syncDataTable the tableName argument arrives here as jsonObject and
        // operateType as dt_bh.
        SyncRequest request = new SyncRequest();
        request.addRow(dt_bh, "add", jsonObject);
        String decodeURL = null;
        try {
            // The request text is turned into bytes with the platform charset, read back as UTF-8,
            // then form-encoded, so a space becomes "+" and non-ASCII becomes %XX triplets.
            byte[] bytes = request.toString().getBytes();
            decodeURL = URLEncoder.encode(new String(bytes, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // On failure decodeURL stays null, which syncDataTable treats as empty and answers
            // with 0 without sending.
            e.printStackTrace();
        }
        return decodeURL;

    }

    /**
     * 编码删除数据的同步请求
     *
     * @param dt_bh
     * @param guid
     * @return URL编码后的请求数据，失败返回null
     */
    private String encodeDelete(String dt_bh, String guid) {
        SyncRequest request = new SyncRequest();
        // The condition is a JSON-like literal with an unquoted key and a single-quoted value,
        // e.g. guid "ab12" gives {GUID:'ab12'}; guid is inserted without escaping.
        String condition = "{GUID:'" + guid + "'}";
        request.addRow(dt_bh, "delete", condition);
        String decodeURL = null;
        try {
            byte[] bytes = request.toString().getBytes();
            decodeURL = URLEncoder.encode(new String(bytes, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodeURL;
    }

    /**
     * 编码更新数据的同步请求
     *
     * @param dt_bh
     * @param guid
     * @param jsonObject
     * @param pendingAttachments
     * @return URL编码后的请求数据，失败返回null
     */
    private String encodeUpdate(String dt_bh, String guid, String jsonObject, List<XhEventPicture> pendingAttachments) {
        // Collects the last path segment of each pending attachment, joined by commas, e.g.
        // "/sdcard/a.jpg" and "/x/b.png" give "a.jpg,b.png".
        String localNames = "";
        String dbNames = "";
        if (null != pendingAttachments && pendingAttachments.size() > 0) {
            for (XhEventPicture tbsjbianmiantu : pendingAttachments) {
                File file = new File(tbsjbianmiantu.getXh_event_picture_name());
                localNames += file.getName() + ",";
            }
            // Only reached when the list has at least one item, so localNames ends with a comma
            // and the substring just drops that trailing comma.
            dbNames = localNames.substring(0, localNames.length() - 1);
        }

        SyncRequest request = new SyncRequest();
        request.addRow(dt_bh, "update", jsonObject);
        // An attachment deletion for this guid is added to the same request only when there is at
        // least one name; updates without pending attachments send the update row alone.
        if (null != dbNames && !dbNames.equals("")) {
            request.deleteAttachment(guid, dbNames);
        }
        String decodeURL = null;
        try {
            byte[] bytes = request.toString().getBytes();
            decodeURL = URLEncoder.encode(new String(bytes, "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodeURL;
    }

    /**
     * 同步到服务器的接口
     *
     * @param operate
     * @param operateType
     * @param tableName
     * @param guid
     * @param bianmiantuList
     * @param httpCallback
     * @return
     */
    public int syncDataTable(String operate, String operateType, String tableName, String guid,
                             List<XhEventPicture> bianmiantuList, HttpCallback httpCallback) {
        // operate "1" means add, "2" delete, "3" update; empty or any other value returns 0 and
        // sends nothing.
        if (TextUtils.isEmpty(operate)) return 0;
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        String encodedData = null;
        if ("1".equals(operate)) {
            // operateType fills the dt_bh slot and tableName the JSON data slot of the encoders.
            encodedData = encodeAdd(operateType, tableName);
        } else if ("2".equals(operate)) {
            encodedData = encodeDelete(operateType, guid);
        } else if ("3".equals(operate)) {
            encodedData = encodeUpdate(operateType, guid, tableName, bianmiantuList);
        } else {
            return 0;
        }

        // Covers the null that the encoders return when encoding fails.
        if (TextUtils.isEmpty(encodedData)) return 0;


        // Mode 0 adds "/v2/" to the module; every other mode uses webServicePath as is. Path,
        // parameter and callback are the same in both branches.
        if (StatusFlags.mode == 0) {
            build.setService(ServerUrls.baseUrl);
            build.setModule(ServerUrls.webServicePath + "/v2/");
            build.setPath("dataTableOpt.do");
            build.addParam("data", encodedData);
            build.setCallback(httpCallback);

        } else {
            build.setService(ServerUrls.baseUrl);
            build.setModule(ServerUrls.webServicePath);
            build.setPath("dataTableOpt.do");
            build.addParam("data", encodedData);
            build.setCallback(httpCallback);
        }
        HttpRequest httpRequest = build.build();
        // The return value is whatever postFormAsync gives back; the server reply reaches the
        // caller only through httpCallback.
        return HttpClient.getInstance().postFormAsync(httpRequest);
    }


    /**
     * 获取业务图标
     *
     * @param iconName 图标名称
     * @param savePath 业务图标保存路径
     * @return true:获取成功 false:获取失败
     */
    public boolean downloadBusinessIcon(String iconName, String savePath) {
        if (TextUtils.isEmpty(iconName) || TextUtils.isEmpty(savePath)) {
            return false;
        }
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        build.setService(ServerUrls.baseUrl);
        build.setModule(ServerUrls.webServicePath);
        // The icon is fetched by name under "businessIco/", so iconName becomes part of the
        // request path.
        build.setPath("businessIco/" + iconName);
        build.setCallback(null);
        HttpRequest httpRequest = build.build();
        InputStream stream = null;
        try {
            stream = HttpClient.getInstance().openStream(httpRequest);
            // savePath and iconName are joined without a separator, so savePath must end with one,
            // e.g. "/data/icons/" + "a.png".
            File file = new File(savePath + iconName);

            // An old copy is deleted first so the new image replaces it.
            if (file.exists()) {
                file.delete();
            }
            // The stream is decoded to a Bitmap and re-encoded as PNG, so the saved file is PNG
            // whatever format the server sent. If decoding yields null, compress throws, the catch
            // runs and the method returns false.
            Bitmap bmp = BitmapFactory.decodeStream(stream);
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The stream is closed here and again in finally; the second close runs on every path.
            stream.close();
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != stream) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A return inside finally overrides the earlier true, so a failed close turns
                    // a finished download into false.
                    return false;
                }
            }
        }
        // Reached only after an exception in the try block.
        return false;
    }

    /**
     * 根据业务编号获取业务标识JSON 接口
     *
     * @param businessKey 业务编号
     * @return 业务标识JSON，失败返回空字符串
     */
    public String fetchBusinessJson(String businessKey) {
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        build.setService(ServerUrls.baseUrl);
        build.setModule(ServerUrls.webServicePath);
        // Unlike the async calls, this one blocks on getSync and returns the reply text directly.
        build.setPath("v2/getBusinessJson.do");
        build.addParam("key", businessKey);
        build.setCallback(null);
        HttpRequest httpRequest = build.build();
        // Stays "" when getSync throws IOException, so callers get an empty string rather than an
        // exception.
        String res = "";
        try {
            res = HttpClient.getInstance().getSync(httpRequest);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 下载文件
     *
     * @param url:文件地址
     * @param savePath:保存地址
     * @return true:下载成功 false:下载失败
     */
    public boolean downloadFile(String url, String savePath) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            return false;
        }
        // savePath is treated as a directory and created together with missing parents.
        File file = new File(savePath);//文件夹路径
        if (!file.exists()) {//如果文件夹不存在
            file.mkdirs();//创建文件夹
        }
        InputStream is = null;
        FileOutputStream fos = null;
        // The download is copied in 2048-byte chunks rather than loaded whole.
        byte[] buf = new byte[2048];
        try {
            is = HttpClient.getInstance().openStream(url);
            String urlName = url.substring(url.lastIndexOf("/"), url.length());
            File targetFile = new File(savePath + urlName);
            if (targetFile.exists()) {
                targetFile.delete();
            }
            fos = new FileOutputStream(targetFile);
            int len = -1;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening, reading or writing returns false, and finally still
            // closes both streams.
            return false;
        } finally {

            try {
                if (is != null) {
                    is.close();

                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed close overrides the result to false even after a full copy.
                return false;
            }

        }
        return true;
    }

    /**
     * 事件附件上传接口
     *
     * @param token      注册的唯一标识
     * @param eventCode  事件编号
     * @param attType    附件类型
     * @param zjfilename 附件名称
     * @param httpCallback 回调
     * @return 附件名称为空时返回空字符串
     */
    public String uploadAttachment(String token, String eventCode, String attType, String zjfilename, HttpCallback httpCallback) {
        // An empty attachment name returns "" at once and sends nothing.
        if (TextUtils.isEmpty(zjfilename)) {
            return "";
        }
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        build.setService(ServerUrls.baseUrl);
        build.setModule(ServerUrls.webServicePath);
        build.setPath("uploadAttach.do");
        build.addParam("token", token);
        build.addParam("attachType", attType);
        build.addParam("eventCode", eventCode);
        // zjfilename is used as the local path of the file that is sent with the form fields.
        build.setFile(new File(zjfilename));
        build.setCallback(httpCallback);
        HttpRequest httpRequest = build.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始执行上传事件的附件");
        // Returns whatever uploadFile gives back; the upload outcome is reported through
        // httpCallback.
        return HttpClient.getInstance().uploadFile(httpRequest);
    }


    /**
     * 获取事件列表
     *
     * @param token
     * @param orgBh
     * @param eventType
     * @param pageNum
     * @param rowsNum
     * @param status
     * @param startTime
     * @param endTime
     * @param httpCallback
     * @return
     */
    public int fetchEventList(String token, String orgBh, String eventType, String pageNum, String rowsNum, String status, String startTime, String endTime, HttpCallback httpCallback) {
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        // Mode 0 adds a "v2/" segment to the path; all parameters are the same in both branches,
        // with status sent as handle_type.
        if (StatusFlags.mode == 0) {
            build.setService(ServerUrls.baseUrl);
            build.setModule(ServerUrls.webServicePath);
            build.setPath("v3.5.1/v2/getEventList.do");
            build.addParam("token", token);
            build.addParam("org_bh", orgBh);
            build.addParam("event_type", eventType);
            build.addParam("pagenum", pageNum);
            build.addParam("rowsnum", rowsNum);
            build.addParam("handle_type", status);
            build.addParam("start_date", startTime);
            build.addParam("end_date", endTime);
            build.setCallback(httpCallback);
        } else {
            build.setService(ServerUrls.baseUrl);
            build.setModule(ServerUrls.webServicePath);
            build.setPath("v3.5.1/getEventList.do");
            build.addParam("token", token);
            build.addParam("org_bh", orgBh);
            build.addParam("event_type", eventType);
            build.addParam("pagenum", pageNum);
            build.addParam("rowsnum", rowsNum);
            build.addParam("handle_type", status);
            build.addParam("start_date", startTime);
            build.addParam("end_date", endTime);
            build.setCallback(httpCallback);
        }
        HttpRequest httpRequest = build.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始执行事件列表的下载");
        return HttpClient.getInstance().postFormAsync(httpRequest);
    }


    /**
     * 处理事件接口
     *
     * @param token          唯一标识
     * @param eventUuid      事件Uuid
     * @param eventCode      事件类型
     * @param handleType     处置类型
     * @param handleDescribe 处置说明
     * @param handleTime     处置时间
     * @param handleUser     处置人
     * @param httpCallback   回调
     * @return
     */
    public int handleEvent(String token, String eventUuid, String eventCode, String handleType, String
            handleDescribe, String handleTime, String handleUser, HttpCallback httpCallback) {
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        build.setService(ServerUrls.baseUrl);
        build.setModule(ServerUrls.webServicePath);
        build.setPath("eventHandle.do");
        build.addParam("token", token);
        build.addParam("event_uuid", eventUuid);
        // eventCode is sent as event_type, not as an event code field.
        build.addParam("event_type", eventCode);
        build.addParam("handle_type", handleType);
        build.addParam("handle_describe", handleDescribe);
        build.addParam("handle_time", handleTime);
        build.addParam("handle_user", handleUser);
        build.setCallback(httpCallback);
        HttpRequest httpRequest = build.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "开始执行事件处置接口");
        return HttpClient.getInstance().postFormAsync(httpRequest);
    }

    /**
     * 上传实时位置接口
     *
     * @param token        唯一标识
     * @param strLocation  用户位置
     * @param distance     间隔距离
     * @param upLoadTime   上传时间
     * @param isRealTime   状态
     * @param httpCallback 回调
     * @return
     */
    public int sendUserPosition(String token, String strLocation, String distance, String upLoadTime, String
            isRealTime, HttpCallback httpCallback) {
        HttpRequest.HttpRequestBuilder build = new HttpRequest.HttpRequestBuilder();
        build.setService(ServerUrls.baseUrl);
        build.setModule(ServerUrls.webServicePath);
        build.setPath("v3.5.1/sendUserPosition.do");
        build.addParam("token", token);
        build.addParam("position", strLocation);
        build.addParam("distance", distance);
        build.addParam("time", upLoadTime);
        // isRealTime is sent under the "status" key.
        build.addParam("status", isRealTime);
        build.setCallback(httpCallback);
        HttpRequest httpRequest = build.build();
        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "sendUserPosition.do接口实时位置上传");
        return HttpClient.getInstance().postFormAsync(httpRequest);
    }

    /**
     * 轨迹回放接口
     *
     * @param token        唯一标识
     * @param userId       人员编号
     * @param pageNum      当前第几页
     * @param rowsNum      每页多少行
     * @param startTime    开始时间
     * @param endTime      结束时间
     * @param httpCallback 回调
     * @return
     */
    public String sendTrackPage(String token, String userId, int pageNum, int rowsNum, String startTime, String endTime, HttpCallback httpCallback) {
        // Without a token no request is sent and "" comes back.
        if (TextUtils.isEmpty(token)) {
            return "";
        }
        // A new client with a 3-second connect timeout is built for each call instead of using
        // HttpClient.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        // Joined with "/" on both sides of webServicePath, unlike uploadAppInfo, which appends its
        // path to baseUrl directly.
        String url = ServerUrls.baseUrl +"/"+ServerUrls.webServicePath+"/track/page";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("userId",userId);
        // Page number and page size are sent as decimal strings, e.g. 2 and 20 become "2" and
        // "20".
        builder.addFormDataPart("pagenum",pageNum + "");
        builder.addFormDataPart("rowsnum",rowsNum + "");
        builder.addFormDataPart("startTime",startTime);
        builder.addFormDataPart("endTime",endTime);

        Call call = client.newCall(
                new Request.Builder().url(url).post(builder.build()).build());
        // enqueue returns at once; OkHttp runs both callbacks on its own worker thread, not the
        // caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the error is only logged and httpCallback is never called,
                // so the caller hears nothing.
                Log.e("obsUploadAdjunct", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The HTTP status code goes to the callback as a string together with the full
                // body text; string() reads the body to its end.
                httpCallback.onResponse("" + response.code(), response.body().string());
                Log.e("obsUploadAdjunct", response.message());
            }

        });
        // Always "", whatever the outcome; results come only through httpCallback.
        return "";
    }

    /**
     * 软件信息上传接口
     *
     * @param authId
     * @param appId
     * @param userId
     * @param phoneNumber
     * @param userName
     * @param deviceId
     * @param deviceModel
     * @param deviceBrand
     * @param uiVersion
     * @param systemVersion
     * @param androidVersion
     * @param versionCode
     * @param exInfo
     * @param token
     * @return
     */
    public boolean uploadAppInfo(final String authId, final String appId, final String userId, final String phoneNumber, final String userName, final String deviceId, final String deviceModel, final String deviceBrand, final String uiVersion, final String systemVersion, final String androidVersion, final String versionCode, final String exInfo, final String token) {
        // Stays false unless the server answers 200 with a "success" field that is true.
        boolean success = false;
        RunLogger.log("上传信息：uploadAppInfo->" + authId);
        RunLogger.log("上传信息：uploadAppInfo->" + appId);
        RunLogger.log("上传信息：uploadAppInfo->" + userId);
        RunLogger.log("上传信息：uploadAppInfo->" + phoneNumber);
        RunLogger.log("上传信息：uploadAppInfo->" + userName);
        RunLogger.log("上传信息：uploadAppInfo->" + deviceId);
        RunLogger.log("上传信息：uploadAppInfo->" + deviceModel);
        RunLogger.log("上传信息：uploadAppInfo->" + deviceBrand);
        RunLogger.log("上传信息：uploadAppInfo->" + uiVersion);
        RunLogger.log("上传信息：uploadAppInfo->" + systemVersion);
        RunLogger.log("上传信息：uploadAppInfo->" + androidVersion);
        RunLogger.log("上传信息：uploadAppInfo->" + versionCode);
        RunLogger.log("上传信息：uploadAppInfo->" + exInfo);
        // token 不写入日志
        RunLogger.log("上传信息：uploadAppInfo->" + (TextUtils.isEmpty(token) ? token : "******"));

        try {
            // execute() blocks the calling thread until the server replies or the call fails.
            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(3000, TimeUnit.MILLISECONDS).build();
            String url = ServerUrls.baseUrl + uploadAppInfoPath;
            RunLogger.log("上传信息：" +url);
            FormBody formBody = new FormBody.Builder().add("authId", authId).add("appId", appId).add("userId", userId)
                    .add("phoneNumber", phoneNumber).add("userName", userName).add("deviceId", deviceId)
                    .add("deviceModel", deviceModel).add("deviceBrand", deviceBrand).add("uiVersion", uiVersion)
                    .add("systemVersion", systemVersion).add("androidVersion", androidVersion)
                    .add("appVersion", versionCode).add("exInfo", exInfo).add("token", token).build();
            //创建Request
            Request request = new Request.Builder().url(url).post(formBody).build();
            Call call = client.newCall(request);
            // The body is read only for HTTP 200; any other code logs a failure and returns false.
            Response execute = call.execute();
            int code = execute.code();
            RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "软件信息上传code：" + code);

            if (code == 200) {
                String result = execute.body().string();
                RunLogger.log("uploadAppInfo response.body().string():" + result);
                JSONObject jsonObject = JSON.parseObject(result);
                if (jsonObject.containsKey("success")) {
                    // The cast expects a JSON boolean; any other type or a missing value throws,
                    // and the catch leaves success false.
                    success = (Boolean) jsonObject.get("success");
                    if (success) {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "uploadAppInfo软件信息上传成功");
                        success = true;
                    } else {
                        RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "uploadAppInfo软件信息上传失败");
                        success = false;
                    }
                } else {
                    RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "uploadAppInfo软件信息上传失败");
                    success = false;
                }
            } else {
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "uploadAppInfo软件信息上传失败");
                success = false;
            }

        } catch (Exception e) {
            // Network, parse and cast errors all end here, and the method returns false.
            RunLogger.log("uploadAppInfo Exception :" + e.getMessage());
            e.printStackTrace();
        }
        return success;
    }


    /**
     * 更新事件附件属性信息
     * @param token
     * @param eventCode
     * @param type
     * @param obsUploadRet
     * @param httpCallback
     * @return
     */
    public String addFileAttribute(String token, String eventCode, String type, PutObjectResult obsUploadRet, HttpCallback httpCallback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .build();
        // The URL is joined like sendTrackPage's; every part comes from ServerUrls.
        String url = ServerUrls.baseUrl +"/"+ServerUrls.webServicePath+"/event/file/attribute/add";
        RunLogger.log("附件上传地址 :" + url);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("fileType",type);
        builder.addFormDataPart("eventCode",eventCode);
        // filePath is the object key from an earlier OBS put, so this call must follow a finished
        // object upload; a null obsUploadRet throws before any request is built.
        builder.addFormDataPart("filePath",obsUploadRet.getObjectKey());
        // sourceType is always sent as the fixed value "2".
        builder.addFormDataPart("sourceType","2");
        // token 不写入日志
        RunLogger.log("附件上传token :" + (TextUtils.isEmpty(token) ? token : "******"));
        RunLogger.log("附件上传fileType :" + type);
        RunLogger.log("附件上传eventCode :" + eventCode);
        RunLogger.log("附件上传filePath :" + obsUploadRet.getObjectKey());
        RunLogger.log("附件上传sourceType :" + "2");

        Call call = client.newCall(
                new Request.Builder().url(url).post(builder.build()).build());
        // Same async pattern as sendTrackPage: failures are only logged, and a reply goes to
        // httpCallback with its status code and body on OkHttp's worker thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("obsUploadAdjunct", e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                httpCallback.onResponse("" + response.code(), response.body().string());
                Log.e("obsUploadAdjunct", response.message());
            }

        });
        // Always "", so callers must take the server's answer from httpCallback.
        return "";
    }
}
