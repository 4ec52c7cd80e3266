/*
 * Declares the Retrofit endpoints for the server: uploading track state and track point files,
 * looking up and binding users by phone, removing group members, reading and changing group
 * settings, listing members, and streaming a file from an absolute URL. Every POST is multipart,
 * so form fields arrive as a map of RequestBody parts, which RxHelper.dataDispose builds from
 * plain strings. Methods returning an Observable of BaseResponse are meant for RxHelper.deploy,
 * which checks the response code; methods returning Call hand the raw bean to the caller.
 */
package com.zallabex.zmnmodule.network;

import com.zallabex.zmnmodule.network.bean.TeamPersonnelInfo;
import com.zallabex.zmnmodule.network.bean.TeamPersonnelListBean;
import com.zallabex.zmnmodule.network.bean.TrackCardSettingBean;
import com.zallabex.zmnmodule.network.bean.UploadTrackStateResult;

import java.util.Map;

import rx.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiManage {
    String url = "http://www.patrol-cloud.example/";

    @POST("patrol/mobile/device/uploadTrackState.do")
    @Multipart
    Call<UploadTrackStateResult> uploadTrackState(@PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile/device/uploadTrackPoints")
    @Multipart
    Call<UploadTrackStateResult> uploadTrackFile(@Part MultipartBody.Part file,
                                                 @PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile//user/getUserByTel")
    @Multipart
    Observable<BaseResponse<TeamPersonnelInfo>> getUserByTel(@PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile/device/binding")
    @Multipart
    Observable<BaseResponse<TeamPersonnelInfo>> bindUserByTel(@PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile/device/group/deleteMemberByUserId")
    @Multipart
    Observable<BaseResponse> deleteMemberByUserId(@PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile/device/group/getSettings")
    @Multipart
    Observable<BaseResponse<TrackCardSettingBean>> getSettings(@PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile/device/group/modifyWorkType")
    @Multipart
    Observable<BaseResponse> setSettings(@PartMap Map<String, RequestBody> params);

    @POST("patrol/mobile/device/group/memberList")
    @Multipart
    Call<TeamPersonnelListBean> getMemberList(@PartMap Map<String, RequestBody> params);

    /**
     * Streaming leaves the body unbuffered, so the caller reads it from the open connection and
     * must close the ResponseBody itself.
     */
    @Streaming
    @GET
    Call<okhttp3.ResponseBody> download(@Url String url);

}
