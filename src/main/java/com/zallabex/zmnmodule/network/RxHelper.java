/*
 * Runs an ApiManage Observable on the IO scheduler, delivers the result on the Android main thread
 * and unwraps the BaseResponse into a NetCallback, sending any failure to ErrorRequestProcess for
 * logging. dataDispose converts plain string form fields into the RequestBody map the multipart
 * endpoints take.
 */
package com.zallabex.zmnmodule.network;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RxHelper {

    public RxHelper() {
    }

    public static Subscription deploy(Observable observable, NetCallback callback) {
        return subscribe(threadControl(observable), callback);
    }

    private static Subscription subscribe(Observable observable, final NetCallback callback) {
        // The payload type is unchecked here, so the NetCallback's type argument must match the
        // endpoint's BaseResponse type.
        return observable.subscribe(new Subscriber<BaseResponse>() {
            public void onCompleted() {
            }

            public void onError(Throwable e) {
                Log.i("onError", "onError: " + e);
                callback.onFailed("系统错误，请联系管理员");
                ErrorRequestProcess.throwableErrorRequest(e);
            }

            public void onNext(BaseResponse t) {
                if (t != null) {
                    // Only code "1000" counts as success; the success flag is not consulted. Any
                    // other code reports the message field to the callback and logs errorMsg.
                    if (t.getCode().equals("1000"))
                        callback.onCompleted(t.getData());
                    else {
                        callback.onFailed(t.getMsg());
                        ErrorRequestProcess.codeErrorRequest(t.getErrorMsg());
                    }
                } else {
                    callback.onFailed("返回格式错误");
                    ErrorRequestProcess.codeErrorRequest("返回格式错误");
                }

            }
        });
    }

    private static Observable threadControl(Observable observable) {
        // subscribeOn moves the request onto an IO thread, and observeOn moves delivery to the
        // main thread so callbacks can touch views.
        return observable.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io());
    }

    public static Map<String, RequestBody> dataDispose(Map<String, String> params) {
        Map<String, RequestBody> maps = new HashMap();
        Iterator iterator = params.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, String> entry = (Entry)iterator.next();
            // Each value becomes its own form part under its key; HashMap iteration means parts go
            // out in no fixed order.
            RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), entry.getValue());
            maps.put(entry.getKey(), requestBody);
        }

        return maps;
    }
}
