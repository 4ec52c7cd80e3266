/*
 * Turns a failed request into a short Chinese description and writes it to the error log; nothing
 * is returned to the caller or shown to the user. Throwables are classified by type, HTTP failures
 * further by status class, and server-side code errors are logged as given.
 */
package com.zallabex.zmnmodule.network;

import android.net.ParseException;
import android.util.Log;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;

import retrofit2.adapter.rxjava.HttpException;

public class ErrorRequestProcess {

    /**
     * Throwable 错误
     */
    public static void throwableErrorRequest(Throwable e) {
        String eMsg;
        // Checks run in order and the first matching type wins; any other exception falls through
        // to the unknown-error text.
        if (e instanceof UnknownHostException) {
            eMsg = "网络不可用";
        } else if (e instanceof SocketTimeoutException) {
            eMsg = "请求网络超时";
        } else if (e instanceof HttpException) {
            eMsg = convertStatusCode((HttpException) e);
        } else if (e instanceof ParseException || e instanceof JSONException) {
            eMsg = "数据解析错误";
        } else {
            eMsg = "未知错误";
        }
        logThrowableError(eMsg);
    }

    /**
     * 将HTTP状态码转化为错误信息
     */
    private static String convertStatusCode(HttpException e) {
        String msg = "";
        // Status classes are matched by range, e.g. 404 falls in 400–499 and gives the
        // cannot-process text; a code outside 300–599 gets a pointer text, and the exception
        // message is logged separately before it.
        if (e.code() >= 500 && e.code() < 600) {
            msg = "服务器处理请求出错";
        } else if (e.code() >= 400 && e.code() < 500) {
            msg = "服务器无法处理请求";
        } else if (e.code() >= 300 && e.code() < 400) {
            msg = "请求被重定向到其他页面";
        } else {
            msg = "↑↑↑错误信息↑↑↑";
            logThrowableError("未知错误", e.message());
        }
        return msg;
    }

    /**
     * 网络请求正确，返回的code错误了
     */
    public static void codeErrorRequest(String msg) {
        logCodeError(msg);
    }

    /** 日志打印查看 */

    public static void logThrowableError(String tag, String eMsg) {
        Log.e("<请求错误log>", "ThrowableError=====: " + eMsg);
    }

    /**
     * Throwable 错误 日志打印
     */
    public static void logThrowableError(String eMsg) {
        Log.e("<请求错误log>", "ThrowableError=====: " + eMsg);
    }

    /**
     * Code 错误log日志
     */
    public static void logCodeError(String errorMsg) {
        Log.e("<请求错误log>", "CodeError=====: " + errorMsg);
    }
}
