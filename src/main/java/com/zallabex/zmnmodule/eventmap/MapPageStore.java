/*
 * Persists, in a private SharedPreferences file, which page opened the map and the extras needed
 * to reopen it, and later rebuilds an Intent from them. saveIntent writes the two common keys plus
 * the keys specific to the page type. getIntent reads them back, and for business pages it reloads
 * the record by uid from the database. clear blanks every key, and getValue lets other classes
 * such as GeometryEditPanel read single stored keys.
 */
package com.zallabex.zmnmodule.eventmap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.db.DatabaseManager;

/**
 * 跳转到地图界面之前保存来源页面的信息，之后可据此恢复返回上一个界面所需的 Intent
 */
public class MapPageStore {


    /**
     * Single shared instance. Only the context passed to the first getInstance call opens the
     * preferences; later contexts are ignored.
     */
    private static MapPageStore instance;
    SharedPreferences preferences = null;

    private MapPageStore(Context context) {
        if (null == preferences) {
            preferences = context.getSharedPreferences("PAGE_FOR_MAP_SP", Context.MODE_PRIVATE);
        }

    }

    public static MapPageStore getInstance(Context context) {
        if (null == instance) {
            instance = new MapPageStore(context);
        }

        return instance;
    }

    public Intent getIntent() {
        String positionTag = preferences.getString("EVENT_SELECT_POS", "");
        String pageType = preferences.getString("PAGE_FOR_MAP", "");
        Log.e("json-getIntent", "positionTag:" + positionTag + " pageType:" + pageType);
        // Both the page type and the position tag must be non-blank, so after clear() this returns
        // null.
        if (TextUtils.isEmpty(pageType) || TextUtils.isEmpty(positionTag)) {
            return null;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        // A track page needs its name, and a business page needs its record to still exist in the
        // database, or null is returned. The editor page copies its four strings without checks,
        // and any other page type yields an Intent carrying only the two common keys.
        if ("PAGE_FROM_TRACK".equals(pageType)) {

            String trackName = preferences.getString("TRACK_NAME", "");
            if (TextUtils.isEmpty(trackName)) return null;

            bundle.putString("TRACK_NAME", trackName);
        } else if ("PAGE_FROM_BUSINESS".equals(pageType)) {

            String uid = preferences.getString("bnusinessUid", "");
            BusinessContentBean contentBean = DatabaseManager.getInstance().getBusinessContentDao().findByUid(uid);
            if (null == contentBean) return null;
            bundle.putParcelable("BUSINESS_CONTENT", contentBean);
            bundle.putString("BUSINESS_KEY1", contentBean.getBnusinessKey());

        } else if ("PAGE_FROM_BUSINESS_EVENT_EDITOR".equals(pageType)) {

            bundle.putString("formId", preferences.getString("formId", ""));
            bundle.putString("jsonData", preferences.getString("jsonData", ""));
            bundle.putString("actionOption", preferences.getString("actionOption", ""));
            bundle.putString("EVENT_EDITOR_TYPE", preferences.getString("EVENT_EDITOR_TYPE", ""));

        }

        bundle.putString("PAGE_FOR_MAP", pageType);
        bundle.putString("EVENT_SELECT_POS", positionTag);

        intent.putExtras(bundle);

        return intent;
    }

    public void saveIntent(Intent intent) {
        if (null == intent) {
            clear();
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();

        String positionTag = intent.getStringExtra("EVENT_SELECT_POS");
        editor.putString("EVENT_SELECT_POS", positionTag);
        String pageType = intent.getStringExtra("PAGE_FOR_MAP");
        editor.putString("PAGE_FOR_MAP", pageType);
        // Only the keys of the current page type are written; keys left by an earlier type stay
        // until clear().
        if ("PAGE_FROM_TRACK".equals(pageType)) {

            String trackName = intent.getStringExtra("TRACK_NAME");
            editor.putString("TRACK_NAME", trackName);

        } else if ("PAGE_FROM_BUSINESS".equals(pageType)) {

            BusinessContentBean contentBean = intent.getParcelableExtra("BUSINESS_CONTENT");
            // Only the uid is stored; getIntent reloads the full record from the database.
            editor.putString("bnusinessUid", contentBean.getBnusinessUid());

        } else if ("PAGE_FROM_BUSINESS_EVENT_EDITOR".equals(pageType)) {

            editor.putString("formId", intent.getStringExtra("formId"));
            editor.putString("jsonData", intent.getStringExtra("jsonData"));
            editor.putString("actionOption", intent.getStringExtra("actionOption"));
            editor.putString("EVENT_EDITOR_TYPE", intent.getStringExtra("EVENT_EDITOR_TYPE"));

        }

        // commit writes synchronously, so the values are stored before this method returns.
        editor.commit();
    }

    public void clear() {
        SharedPreferences.Editor editor = preferences.edit();

        // Keys are overwritten with empty strings rather than removed; every lookup in this class
        // defaults to an empty string, so blank and missing keys read the same.
        editor.putString("EVENT_SELECT_POS", "");
        editor.putString("PAGE_FOR_MAP", "");
        editor.putString("TRACK_NAME", "");
        editor.putString("bnusinessUid", "");
        editor.putString("formId", "");
        editor.putString("jsonData", "");
        editor.putString("actionOption", "");
        editor.putString("EVENT_EDITOR_TYPE", "");

        editor.commit();
    }

    /**
     * Missing keys read as an empty string.
     */
    public String getValue(String key) {
        return preferences.getString(key, "");
    }
}
