package net;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginRequest implements Callback {

    private String action;

    private String param;

    private String url;

    private File file;

    private ProjectAttachListener attachListener;

    private ActionListener listener;

    @Override
    public void onFailure(Call call, IOException e) {
        // Timeouts are recognised only by the text "timed out" in the exception's string form; any
        // other error reports the prefixed exception text.
        if (e.toString().contains("timed out")) {
            listener.onFailure("链接超时");
        } else {
            listener.onFailure("登录失败: " + e.toString());
        }
        Log.v("", "onFailure44");

    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            // Unlike ActionRequest, the error body text itself is reported after the prefix.
            listener.onFailure("登录失败: " + response.body().string());
            Log.v("", "onFailure53");
        } else {
            String body = response.body().string();
            body = body.trim();
            if (body.startsWith("\"")) {
                body = body.substring(1);
            }

            if (body.endsWith("\"")) {
                body = body.substring(0, body.lastIndexOf("\""));
            }

            // Restores escaped quotes after the outer quote pair is dropped, so
            // "1{\"status\":\"1\"}" becomes 1{"status":"1"}.
            body = body.replaceAll("\\\\\"", "\"");
            // The prefix before the first brace must be exactly "1": 1{...} continues, while
            // 1001{...} fails. A body with no brace makes substring throw.
            int separatorIndex = body.indexOf("{");
            String version = body.substring(0, separatorIndex);
            switch (version) {
                case "1":
                    handleResponseBody(body.substring(separatorIndex));
                    break;
                default:
                    listener.onFailure("登录失败: Response version error, response version: " + version);
                    break;
            }
        }
    }

    public String getParam() {
        return param;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Fixed at "1", matching the only response prefix onResponse accepts.
     */
    public String getVersion() {
        return "1";
    }


    public File getFile() {
        return file;
    }

    /**
     * Stricter than ActionRequest: msg and projectData are required even on success, while action
     * is read with optString and becomes empty if missing. A missing required key throws into the
     * catch block, and success hands the listener actionData alone, without the action prefix.
     */
    private void handleResponseBody(String body) throws IOException {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(body);
            String action = jsonObject.optString("action");
            String status = jsonObject.getString("status");
            String msg = jsonObject.getString("msg");
            if (!"1".equals(status)) {
                listener.onFailure("登录失败: " + msg);
                Log.v("", "onFailure74");
                return;
            }
            String actionData = jsonObject.getString("actionData");
            String attach = jsonObject.getString("projectData");
            if (attachListener != null) {
                attachListener.onNetAttachListener(action, attach);
            }
            listener.onActionResponse(actionData);
        } catch (JSONException e) {
            try {
                JSONObject data = jsonObject.getJSONObject("actionData");
                // The fallback reports actionData's own msg without the login-failed prefix.
                listener.onFailure(data.getString("msg"));
            } catch (JSONException e1) {
                e1.printStackTrace();
                listener.onFailure("登录失败: " + e.toString());
                Log.v("", "onFailure84");
            }
        }
    }

    public void setAttachListener(ProjectAttachListener attachListener) {
        this.attachListener = attachListener;
    }

    public static class LoginRequestBuilder {

        /**
         * An int field with no initialiser, so it defaults to 0 and is written as "0" unless
         * setVersion is called.
         */
        private int version;

        private String action;

        private String projectId;

        /**
         * Raw HashMap, so the order of keys written into actionParam is unspecified.
         */
        private Map params = new HashMap<>();

        /**
         * Written as the projectParam version, "0" by default.
         */
        private int projectVersion = 0;

        private Map projectParams = new HashMap<>();

        private String host;

        private String path;

        private String endpoint;

        private File file;

        private ActionListener listener;

        public LoginRequestBuilder putActionParam(String key, String value) {
            this.params.put(key, value);
            return this;
        }

        public LoginRequestBuilder setPath(String path) {
            this.path = path;
            return this;
        }

        public LoginRequestBuilder setProjectId(String projectId) {
            this.projectId = projectId;
            return this;
        }

        /**
         * Copies listener and action onto the request first, then renders param; attachListener is
         * not set here and must be set on the returned request.
         */
        public LoginRequest build() {
            LoginRequest request = new LoginRequest();
            StringBuilder urlBuilder = new StringBuilder("http://" + host + "/" + path + "/"
                    + endpoint + "?version=" + "1" + "&");
            //设置监听器
            request.listener = listener;
            //设置action
            request.action = action;
            //开始拼接param
            StringBuilder paramBuilder = new StringBuilder();

            // With action login, projectId p1, version 2 and param user=u, param becomes
            // {"action":"login","projectId":"p1","actionParam":{"version":"2","user":"u"},"projectParam":{"version":"0"}}.
            paramBuilder.append("{");

            //设置action
            paramBuilder.append("\"action\":");
            paramBuilder.append("\"" + action + "\"");
            paramBuilder.append(",");

            //设置projectId
            paramBuilder.append("\"projectId\":");
            paramBuilder.append("\"" + projectId + "\"");
            paramBuilder.append(",");

            paramBuilder.append("\"actionParam\":");

            paramBuilder.append("{");

            paramBuilder.append("\"version\":");
            paramBuilder.append("\"" + version + "\"");
            paramBuilder.append(",");

            for (Object k : this.params.keySet()) {

                paramBuilder.append("\"" + k + "\":");
                paramBuilder.append("\"" + params.get(k) + "\"");

                paramBuilder.append(",");
            }

            // Every entry ends with a comma; this drops the last one, and version guarantees there
            // is always one to drop.
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);

            paramBuilder.append("}");

            paramBuilder.append(",");

            paramBuilder.append("\"projectParam\":");

            paramBuilder.append("{");

            paramBuilder.append("\"version\":");
            paramBuilder.append("\"" + projectVersion + "\"");
            paramBuilder.append(",");

            for (Object k : this.projectParams.keySet()) {

                paramBuilder.append("\"" + k + "\":");
                paramBuilder.append("\"" + params.get(k) + "\"");
                paramBuilder.append(",");
            }
            paramBuilder.deleteCharAt(paramBuilder.length() - 1);

            paramBuilder.append("}");

            paramBuilder.append("}");

            // Stored before any URL work, so getParam returns the raw JSON that NetworkClient
            // sends as a form field.
            request.param = paramBuilder.toString();

            urlBuilder.append("param=");
            try {
                urlBuilder.append(URLEncoder.encode(paramBuilder.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            request.url = "http://" + host + "/" + path + "/" + endpoint;
            request.file = this.file;
            return request;
        }

        public LoginRequestBuilder setListener(ActionListener listener) {
            this.listener = listener;
            return this;
        }

        public LoginRequestBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public LoginRequestBuilder setHost(String host) {
            this.host = host;
            return this;
        }

        public LoginRequestBuilder setEndpoint(String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        public LoginRequestBuilder setVersion(int version) {
            this.version = version;
            return this;
        }
    }
}
