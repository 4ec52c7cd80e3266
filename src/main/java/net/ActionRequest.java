/*
 * Holds the JSON parameter text for one server action and acts as the OkHttp callback that parses
 * its reply. ActionRequestBuilder renders the param text and copies url, file and listener in;
 * NetworkClient reads them through the getters and enqueues the call with this object as callback.
 * onResponse unwraps the body, requires the prefix before the first brace to be "1001", and
 * handleResponseBody checks status, hands any projectData to the attach listener, then passes
 * "action~actionData" to the ActionListener. The listener must be set through the builder, since
 * every failure and response path calls it without a null check.
 */
package net;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionRequest implements Callback {

    private String param;

    private String url;

    private File file;

    /**
     * Sent by NetworkClient as the "version" form field or query value; it keeps "1001" unless
     * setVersion is called, because the builder's integer version only goes into the JSON param
     * and is never copied here.
     */
    private String version = "1001";

    /**
     * Optional; handleResponseBody skips it when null.
     */
    private ProjectAttachListener attachListener;

    private ActionListener listener;

    public String getParam() {
        return param;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Transport errors arrive here; the message is a space followed by the exception text.
        listener.onFailure(" " + e.toString());
        Log.v("", "onFailure44");

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status reports only the code, for example " code=500", and the body is not
        // read.
        if (!response.isSuccessful()) {
            listener.onFailure(" code=" + response.code());
            Log.v("", "onFailure53");
        } else {
            // OkHttp's ResponseBody.string() consumes the body, so it is read once and kept in
            // this local.
            String body = response.body().string();
            body = body.trim();
            // If the payload arrives as a quoted literal, one leading and one trailing quote are
            // dropped and escaped quotes restored, so "1001{\"status\":\"1\"}" becomes
            // 1001{"status":"1"}.
            if (body.startsWith("\"")) {
                body = body.substring(1);
            }

            if (body.endsWith("\"")) {
                body = body.substring(0, body.lastIndexOf("\""));
            }
            body = body.replaceAll("\\\\\"", "\"");
            // The text before the first brace is the response version, for example "1001" from
            // 1001{...}. A body with no brace gives indexOf -1, and substring then throws
            // StringIndexOutOfBoundsException out of this callback.
            int separatorIndex = body.indexOf("{");
            String version = body.substring(0, separatorIndex);
            switch (version) {
                case "1001":
                    handleResponseBody(body.substring(separatorIndex));
                    break;
                // Any other prefix fails, including an empty one when the body starts directly
                // with "{".
                default:
                    listener.onFailure(" Response version error, response version: " + version);
                    break;
            }
        }
    }


    public String getVersion() {
        return version;
    }

    /**
     * action and status are required keys and msg defaults to empty. A status other than "1"
     * reports msg and returns before actionData is read, so a failed reply needs no actionData.
     */
    private void handleResponseBody(String body) throws IOException {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(body);
            String action = jsonObject.getString("action");
            String status = jsonObject.getString("status");
            String msg = "";
            if (jsonObject.has("msg")) {
                msg = jsonObject.getString("msg");
            }
            if (!"1".equals(status)) {
                listener.onFailure("服务器返回错误: " + msg);
                Log.v("", "onFailure74");
                return;
            }
            // A missing actionData throws JSONException and lands in the catch block below.
            String actionData = jsonObject.getString("actionData");
            // projectData is optional; when present it reaches the attach listener before the main
            // listener sees the result.
            if (jsonObject.has("projectData")) {
                String attach = jsonObject.getString("projectData");
                if (attachListener != null) {
                    attachListener.onNetAttachListener(action, attach);
                }
            }
            // The result joins action and actionData with a tilde, so action "save" with
            // actionData "ok" yields "save~ok".
            listener.onActionResponse(action + "~" + actionData);
        } catch (JSONException e) {
            // After a missing or malformed key, tries actionData as an object carrying its own msg
            // and reports that; if this also fails, the original exception text is reported.
            try {
                JSONObject data = jsonObject.getJSONObject("actionData");
                listener.onFailure("服务器返回错误: " + data.getString("msg"));
            } catch (JSONException e1) {
                e1.printStackTrace();
                listener.onFailure(" " + e.toString());
                Log.v("", "onFailure84");
            }
        }
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public File getFile() {
        return file;
    }

    public void setAttachListener(ProjectAttachListener attachListener) {
        this.attachListener = attachListener;
    }

    /**
     * Collects the values for one request. build() writes each value between quotes by string
     * concatenation, so a null projectId or operatorId appears as the text null.
     */
    public static class ActionRequestBuilder {

        private String token;

        private String projectId;

        /**
         * Iteration order of a HashMap is unspecified, so keys in actionParam can come out in any
         * order.
         */
        private Map actionParams = new HashMap<>();

        /**
         * Written into actionParam as a quoted string, not into ActionRequest.version.
         */
        private int version = 1001;

        private int projectVersion = 1001;

        private Map projectParams = new HashMap<>();

        private String url;

        private String operatorId;

        private File file;

        private ActionListener listener;

        public ActionRequestBuilder putActionParam(String key, String value) {
            actionParams.put(key, value);
            return this;
        }

        public ActionRequestBuilder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        public ActionRequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        /**
         * With projectId p1, operatorId o1, no token and one action param k=v, the result is
         * {"projectId":"p1","beputyId":"o1","actionParam":{"version":"1001","k":"v"},"projectParam":{"version":"1001"}}.
         */
        public ActionRequest build() {
            ActionRequest request = new ActionRequest();
            StringBuilder paramBuilder = new StringBuilder();

            paramBuilder.append("{");

            paramBuilder.append("\"projectId\":");
            paramBuilder.append("\"" + projectId + "\"");
            paramBuilder.append(",");

            paramBuilder.append("\"beputyId\":");
            paramBuilder.append("\"" + operatorId + "\"");
            paramBuilder.append(",");

            // The token key is left out entirely when token is null or empty.
            if (!TextUtils.isEmpty(this.token)) {
                paramBuilder.append("\"token\":");
                paramBuilder.append("\"" + token + "\"");
                paramBuilder.append(",");
            }

            paramBuilder.append("\"actionParam\":");
            paramBuilder.append("{");

            paramBuilder.append("\"version\":");
            paramBuilder.append("\"" + version + "\"");
            paramBuilder.append(",");

            for (Object k : actionParams.keySet()) {

                paramBuilder.append("\"" + k + "\":");
                paramBuilder.append("\"" + actionParams.get(k) + "\"");
                paramBuilder.append(",");
            }
            // Every entry, version included, ends with a comma, and this deletes the last one; it
            // still works with no params because version always leaves a comma to remove.
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);
            paramBuilder.append("}");
            paramBuilder.append(",");

            paramBuilder.append("\"projectParam\":");
            paramBuilder.append("{");
            paramBuilder.append("\"version\":");
            paramBuilder.append("\"" + projectVersion + "\"");
            paramBuilder.append(",");


            for (Object k : projectParams.keySet()) {

                paramBuilder.append("\"" + k + "\":");
                paramBuilder.append("\"" + projectParams.get(k) + "\"");
                paramBuilder.append(",");
            }
            // Same trailing-comma removal for projectParam; version again guarantees there is a
            // comma to delete.
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);

            paramBuilder.append("}");

            paramBuilder.append("}");


            // Only param, url, file and listener are copied, so the request's own version and
            // attachListener keep their defaults until set on the request.
            request.param = paramBuilder.toString();
            request.url = this.url;
            request.file = this.file;
            request.listener = this.listener;
            return request;
        }

        public ActionRequestBuilder setProjectVersion(int projectVersion) {
            this.projectVersion = projectVersion;
            return this;
        }

        public ActionRequestBuilder setListener(ActionListener listener) {
            this.listener = listener;
            return this;
        }

        public ActionRequestBuilder setOperatorId(String operatorId) {
            this.operatorId = operatorId;
            return this;
        }

        public ActionRequestBuilder setVersion(int version) {
            this.version = version;
            return this;
        }
    }
}
