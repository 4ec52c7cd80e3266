/*
 * Runs on the UI thread after the title request returns: appends the received titles to the
 * fragment's parallel lists, binds those names to the spinner, then refreshes the contact list.
 * Titles are read only for HTTP code "200" with a body whose status is "0" and which has data;
 * otherwise the spinner shows only the default entry.
 */
package com.zallabex.zmnmodule.activity.address;

import android.widget.ArrayAdapter;

import cn.dradavo.mapzone.R;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zallabex.zmnmodule.bean.ZhiChengBean;

class PositionLoadTask implements Runnable {
    final PositionCallback callback;
    final String code;
    final String result;

    PositionLoadTask(PositionCallback callback, String code, String result) {
        this.callback = callback;
        this.code = code;
        this.result = result;
    }

    @Override
    public void run() {
        if (code.equals("200")) {
            JSONObject json = JSON.parseObject(result);
            // status is compared as text, so a numeric 0 and the string "0" both pass.
            if (json.containsKey("status") && (json.get("status") + "").equals("0") && json.containsKey("data")) {
                JSONArray jsonArray = (JSONArray) JSON.parse(json.get("data") + "");
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject object = JSON.parseObject("" + jsonArray.get(i));
                    // This local code is the entry's title code and shadows the HTTP code field.
                    String code = (String) object.get("code");
                    String name = (String) object.get("name");
                    ZhiChengBean zhiChengBean = new ZhiChengBean(code, name);
                    callback.fragment.positionBeans.add(zhiChengBean);
                    callback.fragment.positionNames.add(name);
                }
            }

            ArrayAdapter adapter = new ArrayAdapter(callback.fragment.getContext(), R.layout.item_spinner_query, callback.fragment.positionNames);
            //为下拉列表绑定adapter
            callback.spinner.setAdapter(adapter);
            callback.spinner.setSelection(0,true);
            callback.spinner.setOnItemSelectedListener(callback.fragment.spinnerItemListener);
            //设置下拉列表的style
            adapter.setDropDownViewResource(com.zallabex.zmnmodule.R.layout.item_spinner_query);
        }
        // Runs for every HTTP code, so the contact list is loaded even when no titles were read.
        callback.fragment.refreshList();
    }
}
