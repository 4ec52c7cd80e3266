/*
 * Once the card's track JSON has been written, zips it, uploads the zip as a multipart form
 * carrying the user's token, and reports the outcome in a dialog. onSuccess drives the chain: zip,
 * build the "file" part and "token" map, then enqueue the Retrofit upload. Each response first
 * resets the activity's last-track state, then shows either a completion dialog with the point
 * count or an upload-failure dialog. onFailure2 reports a write or zip failure. The JSON and zip
 * paths both come from static fields on TrackJsonWriter, shared with other writers of those files.
 */
package com.zallabex.zmnmodule.activity;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.WindowManager;

import cn.dradavo.mapzone.project.ZipUtils;

import com.zallabex.zmnmodule.card.TrackJsonWriter;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.network.RetrofitUtil;
import com.zallabex.zmnmodule.network.bean.UploadTrackStateResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TrackUploadCallback implements TrackJsonWriter.WriteCallback {

    final PatrolCallback owner;
    /**
     * Raw list of synced points; only its size is used, as the count in the success dialog.
     */
    final List tracks;

    TrackUploadCallback(PatrolCallback patrolCallback, List pointList) {
        owner = patrolCallback;
        tracks = pointList;
    }

    @Override
    public void onSuccess() {
        try {
            ZipUtils.zip(TrackJsonWriter.cardTrackJsonFile.toString(), TrackJsonWriter.trackZipFile.toString());
        } catch (IOException e) {
            // A zip failure is logged and reported on the UI thread (this runs on the sync's
            // thread); nothing is uploaded, so no missing or left-over zip is sent.
            e.printStackTrace();
            owner.activity.runOnUiThread(this::onFailure2);
            return;
        }
        // The zip is sent as the "file" form part under its own file name, while the token travels
        // in a separate part map under the key "token".
        RequestBody requestBody = RequestBody.create(MediaType.parse("txt/*"), TrackJsonWriter.trackZipFile);
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", TrackJsonWriter.trackZipFile.getName(), requestBody);


        RequestBody token = RequestBody.create(MediaType.parse("multipart/form-data"),
                UserSession.getInstance().getToken());
        Map<String, RequestBody> map = new HashMap<>();
        map.put("token",token);

        RetrofitUtil.getRetrofit().uploadTrackFile(body,map).enqueue(new Callback<UploadTrackStateResult>() {
            @Override
            public void onResponse(Call<UploadTrackStateResult> call, Response<UploadTrackStateResult> response) {
                // The last-track state is reset on every response, whether the upload was accepted
                // or not, before any dialog is shown.
                owner.activity.resetLastTimeTrack();
                // 如果上报成功弹窗提示
                if (response.code() == 200 && response.body().getCode().equals("1000")) {
                    owner.activity.runOnUiThread(()-> {

                        final AlertDialog.Builder alert = new AlertDialog.Builder(owner.activity);
                        alert.setTitle("同步并上传完成");
                        alert.setMessage("同步并上传完成巡护卡中全部定位数据，总计" + tracks.size() + "条");
                        alert.setPositiveButton("确认", (dialog, which) -> dialog.dismiss());
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        // The dialog is widened to nine tenths of the screen width and centred,
                        // e.g. a 1080 px screen gives 1080*9/10 = 972 px; these attributes are
                        // applied after show().
                        params.width = owner.activity.getScreenWidth(owner.activity.context)*9/10;
                        params.gravity = Gravity.CENTER;
                        dialog.getWindow().setAttributes(params);
                    });
                } else {
                    owner.activity.runOnUiThread(()-> {
                        final AlertDialog.Builder alert = new AlertDialog.Builder(owner.activity);
                        alert.setTitle("上传失败");
                        alert.setMessage("同步完成，上传失败");
                        alert.setPositiveButton("确认", (dialog, which) -> dialog.dismiss());
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        params.width = owner.activity.getScreenWidth(owner.activity.context)*9/10;
                        params.gravity = Gravity.CENTER;
                        dialog.getWindow().setAttributes(params);
                    });
                }
            }



            @Override
            public void onFailure(Call<UploadTrackStateResult> call, Throwable t) {
                // A transport failure also resets the last-track state and shows the same
                // upload-failure dialog as a rejected response.
                owner.activity.resetLastTimeTrack();
                final AlertDialog.Builder alert = new AlertDialog.Builder(owner.activity);
                alert.setTitle("上传失败");
                alert.setMessage("同步完成，上传失败");
                alert.setPositiveButton("确认", (dialog, which) -> dialog.dismiss());
                AlertDialog dialog = alert.create();
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.width = owner.activity.getScreenWidth(owner.activity.context)*9/10;
                params.gravity = Gravity.CENTER;
                dialog.getWindow().setAttributes(params);


            }
        });
    }

    @Override
    public void onFailure2() {
        final AlertDialog.Builder alert = new AlertDialog.Builder(owner.activity);
        alert.setTitle("文件写入失败");
        alert.setMessage("同步完成，文件写入失败");
        alert.setPositiveButton("确认", (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = alert.create();
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = owner.activity.getScreenWidth(owner.activity.context)*9/10;
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
    }



};
