/*
 * Fetches the child dictionary entries of a code over HTTP and hands them to a callback as a
 * DictData. fetchChildren builds the URL from a template and runs the blocking OkHttp call on the
 * RxJava io scheduler. It then parses the JSON "child" list through parseChildren and delivers the
 * result, or the error message, on MainExecutor's dispatcher. parseCenter and parseExtent turn
 * each child's point and box strings into geometry values.
 */
package com.lorvetec.common.dict.remote;

import android.text.TextUtils;

import com.lorvetec.common.dict.DictData;
import com.lorvetec.common.dict.DictEntry;
import app.geometry.GeoPoint;
import app.map.geometry.Envelope;
import com.calvira.dradavo.cache.JsonWrapper;
import com.calvira.dradavo.cache.MainExecutor;
import com.calvira.dradavo.common.HttpUtils;
import com.calvira.dradavo.common.NumberParser;
import com.calvira.dradavo.task2.TaskCallback;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DictRemoteLoader {

    public static void fetchChildren(final String requestTemplate, final String code, final TaskCallback<DictData> callback) {
        // A null or empty template falls back to a built-in URL containing the $code placeholder.
        final String template = TextUtils.isEmpty(requestTemplate)
                ? "http://203.0.113.38/geoLocation/rest/zq/queryChild/2019/$code/0" : requestTemplate;
        Observable.create(new ObservableOnSubscribe<DictData>() {
            @Override
            public void subscribe(ObservableEmitter<DictData> emitter) throws Exception {
                OkHttpClient client = HttpUtils.getClient();
                // Both "$code" and "$CODE" are replaced. For example, the template
                // ".../queryChild/$CODE/0" with code "11" becomes ".../queryChild/11/0".
                String url = template.replace("$code", code).replace("$CODE", code);
                Request request = new Request.Builder().url(url).get().build();
                // execute() blocks, which is why this body runs on the io scheduler. An exception
                // thrown here reaches onError through Observable.create.
                Response response = client.newCall(request).execute();
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (null != body) {
                        String result = body.string();
                        JsonWrapper wrapper = new JsonWrapper(result);
                        // A body that JsonWrapper reports as empty becomes an error that carries
                        // the raw response text.
                        if (wrapper.isEmpty()) {
                            emitter.onError(new Exception("返回的数据结构不正确：" + result));
                        } else {
                            List<DictEntry> entryList = parseChildren(wrapper);
                            // The requested code serves as both the name and the code of the
                            // DictData, so callers that cache by name store the result under that
                            // code.
                            emitter.onNext(new DictData(code, code, entryList));
                        }
                    } else {
                        emitter.onError(new Exception("网络请求异常：" + url));
                    }
                } else {
                    emitter.onError(new Exception("网络请求失败：" + url));
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(MainExecutor.getDispatcher())
                .subscribe(new Observer<DictData>() {
                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable d) {

                    }

                    @Override
                    public void onNext(DictData dictData) {
                        // Success reaches the callback as status 0 with an empty message. Errors
                        // reach it as -1 with the exception message and a null result.
                        callback.execute(0, "", dictData);
                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.execute(-1, e.getMessage(), null);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Maps each object in the "child" array to DictEntry(id, code, name, pid), so the JSON pid
     * becomes the entry's parent code.
     */
    private static List<DictEntry> parseChildren(JsonWrapper result) {
        List<DictEntry> entries = new ArrayList<>();
        List<JsonWrapper> dicts = result.getObjectList("child");
        String name;
        String code;
        String id;
        String pid;
        int level;
        GeoPoint center;
        Envelope extent;
        for (JsonWrapper dict : dicts) {
            name = dict.getString("name");
            code = dict.getString("code");
            id = dict.getString("id");
            pid = dict.getString("pid");
            level = dict.getInt("level");
            center = parseCenter(dict.getString("center"));
            extent = parseExtent(dict.getString("extent"));

            entries.add(new DictEntry(id, code, name, pid));
        }
        return entries;
    }

    private static GeoPoint parseCenter(String raw) {
        // Example: "1.5,2.5" sets x to 1.5 and y to 2.5. A null or empty string, or one that does
        // not split into exactly two parts, leaves the point at 0,0.
        GeoPoint center = new GeoPoint(null, 0, 0);
        if (!TextUtils.isEmpty(raw)) {
            String[] geo = raw.split(",");
            if (geo.length == 2) {
                center.setXY(NumberParser.parseDouble(geo[0]), NumberParser.parseDouble(geo[1]));
            }
        }
        return center;
    }

    /**
     * Takes the text between the first "[" and the first "]" and needs four comma-separated
     * numbers. For example, "[1,2,3,4]" gives x 1 to 3 and y 2 to 4. Otherwise the extent stays
     * default.
     */
    private static Envelope parseExtent(String raw) {
        Envelope extent = new Envelope(null, 0, 0, 0, 0);
        if (!TextUtils.isEmpty(raw)) {
            if (raw.contains("[") && raw.contains("]")) {
                String update = raw.substring(raw.indexOf("[") + 1, raw.indexOf("]"));
                String[] geo = update.split(",");
                if (geo.length == 4) {
                    extent = new Envelope(null, NumberParser.parseDouble(geo[0]),
                            NumberParser.parseDouble(geo[2]),
                            NumberParser.parseDouble(geo[1]),
                            NumberParser.parseDouble(geo[3]));
                }
            }
        }
        return extent;
    }
}
