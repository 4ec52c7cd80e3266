/*
 * Polls the server through a heartbeat that reports today's track totals, and turns the reply into
 * stored notices. pollNotices returns at once while the login state is 1; otherwise it pushes a
 * real-time location and calls requestNotices. requestNotices drops any call made within
 * Constants.uploadTimeoutSec seconds of the last one. The reply is parsed with Gson: status "9"
 * starts a fresh login, and status "0" with a message list saves each message as an XhNotice and
 * then fires the static callback. lastRequestTime and callback are static state shared by every
 * caller, and stop() resets both.
 */
package com.zallabex.zmnmodule.service;

import android.util.Log;

import com.google.gson.Gson;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.bean.LoopEntity;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.login2.LoginManager;
import com.zallabex.zmnmodule.login2.LoginState;
import com.zallabex.zmnmodule.sos.Constants;
import com.zallabex.zmnmodule.sos.TimeStamper;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.LocationUploader;
import com.zallabex.zmnmodule.track.ServiceLocator;
import com.zallabex.zmnmodule.track.TrackUploader;
import com.zallabex.zmnmodule.util.PhoneUtil;

import app.track.TrackDataBase;
import app.track.TrackManager;

import java.io.IOException;
import java.util.List;

import okhttp3.MediaType;

public class NoticeLoop {

    public interface NoticeCallback {
        void onNoticesReceived();
    }
    /**
     * Notified after a status "0" response with a message list is stored; skipped while it is not
     * set.
     */
    public static NoticeCallback callback;
    public static void setCallback(NoticeCallback callback) {
        NoticeLoop.callback = callback;
    }

    /**
     * On logout: the callback is let go and the interval starts again, so the next user's first
     * request goes out at once.
     */
    public static void stop() {
        callback = null;
        lastRequestTime = 0;
    }

    /**
     * Milliseconds since the epoch of the last heartbeat attempt; 0 makes the next gap large
     * enough to pass any interval.
     */
    static long lastRequestTime = 0;

    static {
        MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    }

    public static void pollNotices() {
        if (!canPoll()) return;

        LocationUploader.getInstance().uploadRealTimeLocation();
        requestNotices();
    }

    private static boolean canPoll() {
        // Only a login state of exactly 1 blocks polling; every other value lets it run.
        return LoginState.getInstance().getState() != 1;
    }

    public static void requestNotices() {
        // 间隔控制
        long current = System.currentTimeMillis();
        // Integer division truncates the gap to whole seconds, so with an interval of 30 a gap of
        // 29 999 ms gives 29 and the call is dropped.
        if ((current - lastRequestTime) / 1000 < Constants.uploadTimeoutSec) {
            return;
        }
        // Stamped before the request goes out, so a failed request also blocks retries until the
        // interval has passed.
        lastRequestTime = System.currentTimeMillis();

        TrackDataBase db = TrackManager.getInstance().trackDataBase;
        // Both totals are sent as "0" when the track database is not open.
        String totalRecord = "0";
        String feedbackNum = "0";
        if (db != null) {
            // Index 0 of the returned pair is sent as the total record count and index 1 as the
            // feedback count.
            int[] day = TrackUploader.queryTodayTotals();
            totalRecord = day[0] + "";
            feedbackNum = day[1] + "";
        }

        ServiceLocator.getInstance().getStorage().sendHeartBeat(feedbackNum, totalRecord, new HttpCallback() {
            @Override
            public void onResponse(String code, String msg) {
                RunLogger.log("XhloopMessage requestMessage code->" + code + "   msg->" + msg);
                //将json转换对象
                LoopEntity loopEntity = new Gson().fromJson(msg, LoopEntity.class);
                // Gson returns null for a null or empty body, so nothing is stored or logged
                // beyond this line in that case.
                if (loopEntity == null) {
                    RunLogger.log("XhloopMessage requestMessage loopEntity == null");
                    return;
                }
                // Status "9" in either the parsed body or the callback code triggers a new login,
                // and no messages from this reply are stored.
                if ((loopEntity.getStatus() != null && loopEntity.getStatus().equals("9")) ||
                        code.equalsIgnoreCase("9")) {
                    RunLogger.log("XhloopMessage requestMessage loopEntity.getStatus()->" + loopEntity.getStatus());
                    //状态为9时重新执行登录
                    new LoginManager().login();
                    return;
                }
                RunLogger.log("XhloopMessage requestMessage loopEntity.getStatus()2->" + loopEntity.getStatus());
                // Only status "0" stores messages; any other status goes straight to the final log
                // line.
                if (loopEntity.getStatus() != null && loopEntity.getStatus().equals("0")) {
                    LoopEntity.Data data = loopEntity.getData();
                    if (data != null) {
                        List<LoopEntity.Massage> massages = data.getMassage();
                        if (massages != null) {
                            for (LoopEntity.Massage massage : massages) {
                                // Each message is saved in its own try, so a non-numeric urgency
                                // that makes parseInt throw skips only that one message.
                                try {
                                    XhNotice xhNotice = new XhNotice();
                                    xhNotice.setMsg_content(massage.getContent());
                                    xhNotice.setMsg_time(massage.getTime());
                                    xhNotice.setSender(massage.getSender());
                                    xhNotice.setMsg_priority(Integer.parseInt(massage.getUrgency()));
                                    DatabaseManager.getInstance().getConfigDao().save(-1, xhNotice);
                                } catch (Exception em) {
                                    em.printStackTrace();
                                    RunLogger.log("XhloopMessage requestMessage  Exception->" + em.getMessage());
                                }
                            }
                            // The static callback is read into a local once, so a stop() that
                            // clears it after the null check cannot cause a null call; it fires
                            // even when the list is empty or every save failed.
                            NoticeCallback cb = callback;
                            if (cb != null) {
                                cb.onNoticesReceived();
                            }
                        } else {
                            RunLogger.log("XhloopMessage requestMessage massages = null");
                        }
                    } else {
                        RunLogger.log("XhloopMessage requestMessage data = null");
                    }
                }
                Log.d(PhoneUtil.label, "XhLoopMessage==>请求成功===" + " requestMessage==>" + code);
            }

            @Override
            public void onFailure(String error) {
                // Failures are only logged, and no retry is scheduled from here.
                RunLogger.log(TimeStamper.getInstance().formatTimestamp() + "获取通知公告信息失败," + error);
            }

            @Override
            public void onActionResponse(String reslut) throws IOException {

            }
        });
    }
}
