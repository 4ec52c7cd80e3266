/*
 * Fills a grid of business entries, each showing a name and a scaled icon read from the icon
 * directory. Tapping an entry opens an add-mode form for it, along with a text description of
 * where the user is. On a tap the cached coordinates are checked first. With no usable fix or no
 * network, the form opens at once with a fixed "no valid location" text. Otherwise a
 * reverse-geocoding request is sent and the form opens from its response, which may also write the
 * resolved address back to LocationCache.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.HttpClient;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.utils.weight.BusinessFormHelper;
import com.zallabex.zmnmodule.track.ServerUrls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BusinessGridAdapter extends BaseAdapter {

    private Context context;
    private List<BusinessStruct> items = new ArrayList<>();
    /**
     * Written by the click handlers and the HTTP callback, then passed to the form. It is one
     * field shared by every cell, so it holds whatever the latest tap produced.
     */
    private String locationText = "";//文本描述的位置


    public BusinessGridAdapter(Context context, List<BusinessStruct> items) {
        this.context = context;
        // The caller's list is kept by reference, so changes the caller makes to it show on the
        // next redraw; getCount fails on a null list.
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridHolder holder = null;

        final BusinessStruct struct = items.get(position);
        final String key = struct.getKey();

        // Views are recycled: a new cell is inflated and its views are stored in the tag once, and
        // a reused cell gets them back from that tag.
        if (null == convertView) {

            holder = new GridHolder();
            convertView = View.inflate(context,
                    R.layout.a_gridview_cd_item, null);

            holder.icon = convertView.findViewById(R.id.btn_gv_item);
            holder.title = convertView.findViewById(R.id.btn_gv_item_text);
            convertView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }

        BitmapFactory bitmapFactory = new BitmapFactory();

        // The file path is the icon directory and the entry's icon name joined directly, so a
        // separator must sit between them in one of the two values. A missing or undecodable file
        // yields null.
        Bitmap bitmap = bitmapFactory.decodeFile(ActivityTransition
                .getIcoDir() + struct.getIcon());
        if (bitmap != null) {

            // Scales the decoded image so its height equals the intrinsic height of the drawable
            // the ImageView already holds, keeping the aspect ratio. For example, a 48 px drawable
            // and a 192 x 192 file give scale 0.25 and a 48 x 48 result. The ImageView must
            // already have a drawable.
            float scale = (float) holder.icon.getDrawable()
                    .getIntrinsicHeight() / (float) bitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            Bitmap back = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            holder.icon.setImageBitmap(back);
        } else {

            // Falls back to the bundled test drawable when no icon file could be read.
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
        }


        holder.title.setText(struct.getName());
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                double location_lon = LocationCache.getInstance().getLongitude();
                double location_lat = LocationCache.getInstance().getLatitude();
                // A value of 0 or -1 in either coordinate is treated as no location fix, so the
                // form opens without contacting the geocoder.
                if (location_lon == 0 || location_lon == -1 || location_lat == 0
                        || location_lat == -1) {

                    locationText = "未获取有效位置";

                    BusinessContentBean detailStateBean = new BusinessContentBean();
                    detailStateBean.setBnusinessKey(key);
                    BusinessFormHelper.openFormWithPlace(context,
                            detailStateBean, "add",
                            locationText);
                    return;
                }


                if (!NetworkUtils.isOnline()) {

                    locationText = "未获取有效位置";

                    BusinessContentBean detailStateBean = new BusinessContentBean();
                    detailStateBean.setBnusinessKey(key);
                    BusinessFormHelper.openFormWithPlace(context,
                            detailStateBean, "add",
                            locationText);
                    return;
                } else {

                    // Builds the query body in a single-quoted, JSON-like form; lon 116.4 and lat
                    // 39.9 yield postStr={'lon':116.4,'lat':39.9,'ver':1}&type=geocode&tk=<token>.
                    // The parts are joined without URL encoding.
                    String loc = "'lon':" + location_lon + "," + "'lat':" + location_lat + "," + "'ver':1";

                    String token = AppSettings.getInstance().getPreferenceString(
                            "TIANDITU_TOKEN_KEY");

                    // When the preference holds no token, the literal value below is sent instead.
                    if (TextUtils.isEmpty(token)) {
                        token = "YOUR_TIANDITU_TOKEN";
                    }

                    String urlster = ServerUrls.geocoderUrl + "?"
                            + "postStr={" + loc + "}" + "&" + "type=geocode" + "&"
                            + "tk=" + token;

                    HttpClient.getInstance().fetchHtml(urlster, new HttpCallback() {
                        @Override
                        public void onResponse(String state, String html) {

                            // The text is reset first, so any response that does not yield a
                            // usable address opens the form with the no-location text.
                            locationText = "未获取有效位置";
                            // state is the HTTP status as a string. Only "200" is parsed, and the
                            // body's own status must then be the string "0".
                            if (state.equals("200")) {

                                if (!TextUtils.isEmpty(html)) {

                                    JSONObject result = JSON.parseObject(html);
                                    if (result.containsKey("status")) {

                                        String status = (String) result.get("status");
                                        if (status.equals("0")) {

                                            if (result.containsKey("result")) {

                                                JSONObject res = (JSONObject) result.get("result");
                                                if (res.containsKey("formatted_address")) {

                                                    String formatted_address = (String) res.get("formatted_address");

                                                    // An address that is empty, or contains "html",
                                                    // "java" or the no-network phrase, is rejected and
                                                    // the default text is kept. An accepted address is
                                                    // also cached in LocationCache.
                                                    if (!TextUtils.isEmpty(formatted_address)
                                                            && !formatted_address
                                                            .contains("html")
                                                            && !formatted_address
                                                            .contains("java")
                                                            && !formatted_address
                                                            .contains("没有网络")) {
                                                        locationText = formatted_address;
                                                        LocationCache.getInstance().setAddress(locationText);

                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {


                                // Each recognised error message in a non-200 body maps to the same
                                // no-location text as any other non-200 response.
                                if (!TextUtils.isEmpty(html)) {

                                    if (html.contains("非法Key")
                                            || html.contains("{请到API控制台重新申请Key")) {

                                        locationText = "未获取有效位置";
                                    } else if (html.contains("no Route matched with those values")) {

                                        locationText = "未获取有效位置";

                                    } else if (html.contains("IP不匹配")) {

                                        locationText = "未获取有效位置";

                                    } else if (html.contains("权限类型错误")) {

                                        locationText = "未获取有效位置";

                                    }
                                }
                            }

                            // The form opens on every path through onResponse, whether or not an
                            // address was resolved.
                            BusinessContentBean detailStateBean = new BusinessContentBean();
                            detailStateBean.setBnusinessKey(key);
                            BusinessFormHelper.openFormWithPlace(context,
                                    detailStateBean, "add",
                                    locationText);

                        }

                        @Override
                        public void onActionResponse(String actionUrl) throws IOException {

                        }

                        @Override
                        public void onFailure(String err) {

                        }
                    });
                }

            }
        });

        return convertView;
    }

    /**
     * Holds a cell's icon and title views, so a recycled cell need not look them up again.
     */
    class GridHolder {
        private ImageView icon;
        private TextView title;
    }

}
