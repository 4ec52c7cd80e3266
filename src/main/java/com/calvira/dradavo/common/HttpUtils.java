/*
 * Shares one lazily built OkHttp client, streams a response body to a file while reporting
 * progress through an RxJava emitter, and checks whether an active network is available.
 */
package com.calvira.dradavo.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public class HttpUtils {

  private static OkHttpClient client;

  public synchronized static OkHttpClient getClient() {
    // Synchronized creation means concurrent first callers still share a single client with
    // 90-second connect, read and write timeouts.
    if (client == null) {
      client = new OkHttpClient.Builder()
          .connectTimeout(90, TimeUnit.SECONDS)
          .readTimeout(90, TimeUnit.SECONDS)
          .writeTimeout(90, TimeUnit.SECONDS)
          .retryOnConnectionFailure(true) //设置出现错误时进行重新连接
          .build();
    }
    return client;
  }

  static void saveResponseBody(ResponseBody body, String path, io.reactivex.ObservableEmitter<String> emitter) {
    // OkHttp reports -1 here when the length is unknown, so progress then reads like "16384/-1".
    long responSize = body.contentLength();
    InputStream is = body.byteStream();
    File file = new File(path);
    File fileDir = file.getParentFile();
    // Creates any missing parent folders so opening the output stream does not fail for a new
    // path.
    if (!fileDir.exists()) {
      fileDir.mkdirs();
    }

    FileOutputStream fileOutputStream = null;
    long total = 0;
    try {
      fileOutputStream = new FileOutputStream(file);
      byte[] buffer = new byte[16 * 1024];
      int len;
      while ((len = is.read(buffer)) != -1) {
        fileOutputStream.write(buffer, 0, len);
        total += len;
        // Emits the running byte count after each chunk of up to 16 KiB; for a 40000-byte body the
        // values are 16384/40000, 32768/40000 and 40000/40000.
        emitter.onNext(total + "/" + responSize);
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      // Errors reach the subscriber only while it is still subscribed; both streams are closed in
      // finally either way.
      if (!emitter.isDisposed()) {
        emitter.onError(e);
      }
    } catch (IOException e) {
      e.printStackTrace();
      if (!emitter.isDisposed()) {
        emitter.onError(e);
      }
    } finally {
      if (is != null) {
        try {
          is.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (fileOutputStream != null) {
        try {
          fileOutputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * 检查网络是否可用
   *
   * @param context Context对象
   * @return true表示网络可用
   */
  public static boolean isNetworkAvailable(Context context) {
    //得到连接管理器对象
    ConnectivityManager connectivityManager = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    // False when there is no active network or it is reported unavailable.
    return info != null && info.isAvailable();
  }

}
