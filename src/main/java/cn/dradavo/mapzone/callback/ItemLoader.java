/*
 * Loads a list of check results from a URL string using a Context.
 */
package cn.dradavo.mapzone.callback;

import android.content.Context;

import app.map.data.CheckResult;

import java.util.List;

public interface ItemLoader {
    List<CheckResult> loadItems(String url, Context ctx);
}
