/*
 * Pulls a status string out of a JSON response in one of three layouts: a nested result object
 * with state, a top-level status with msg, or a top-level status with message. Only the status is
 * kept.
 */
package com.zallabex.zmnmodule.track;

import org.json.JSONException;
import org.json.JSONObject;

// 解析返回的结果
public class ResponseParser {

    String status; // 当前状态

    public ResponseParser(String response) {
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("result")) {
                JSONObject result = json.getJSONObject("result");
                status = result.optString("state");
                String msg = result.getString("msg");
                JSONObject data = result.getJSONObject("data");
            } else if (json.has("status") && json.has("msg")) {
                if (json.has("data")) {
                    status = json.optString("status");
                    String msg = json.getString("msg");
                    JSONObject data = null;
                    data = json.getJSONObject("data");
                } else {
                    status = json.optString("status");
                    String msg = json.getString("msg");
                }

            } else {
                // status is assigned before getString can throw, so {"status":"0"} with no message
                // still yields "0". Text that is not a JSON object leaves status null.
                status = json.optString("status");
                String message = json.getString("message");
                if (json.has("data")) {
                    JSONObject data = json.getJSONObject("data");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getStatus() {
        return status;
    }
}
