/*
 * A full-screen popup that, 600 ms after it is built, fills a paged grid with one cell per
 * business structure from BusinessCheckManager, skipping the key "ZNRZ". Each cell is carried as
 * one string "name$key$icon", which the adapter splits on '$' for the label, the form key and the
 * icon file. Tapping a cell reads the cached coordinates and either opens the form at once with a
 * fallback status (no usable fix, or no network) or first reverse-geocodes the point over HTTP and
 * passes on the returned address. After the form opens, the popup dismisses itself 800 ms later.
 * Callers create the popup and then call show().
 */
package com.zallabex.zmnmodule.activity.k2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.NetworkUtils;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.drawable.StateDrawableUtils;
import com.zallabex.zmnmodule.ui.ActivityTransition;
import com.zallabex.zmnmodule.track.HttpCallback;
import com.zallabex.zmnmodule.track.HttpClient;
import com.zallabex.zmnmodule.business.BusinessCheckManager;
import com.zallabex.zmnmodule.manager.session.LocationCache;
import com.zallabex.zmnmodule.utils.weight.BusinessFormHelper;
import com.zallabex.zmnmodule.utils.weight.gridviewpager.GridPageCallback;
import com.zallabex.zmnmodule.utils.weight.gridviewpager.GridViewPager;
import com.zallabex.zmnmodule.track.ServerUrls;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AddPopupWindow extends PopupWindow implements View.OnClickListener {
    private ImageView closeButton;
    private Context context;
    private View anchor;
    GridViewPager pager;

    /**
     * The context must be an Activity, because setup() casts it to read the screen size. Field
     * initializers such as handler and items run before this body, so both exist before setup()
     * schedules the timer.
     */
    public AddPopupWindow(Context context, View anchor) {
        this.context = context;
        this.anchor = anchor;
        setAnimationStyle(R.style.popwin_anim_style);
        setup();
    }

    View contentView;

    private void setup() {
        // The popup covers the whole display in pixels, for example 1080 x 2340.
        ScreenSize screenSize = new ScreenSize((Activity) context);
        setWidth(screenSize.getWidth());
        setHeight(screenSize.getHeight());

        contentView = LayoutInflater.from(context).inflate(R.layout.fragment_add, null);
        closeButton = (ImageView) contentView.findViewById(R.id.fragment_add_close);
        closeButton.setOnClickListener(this);
        setContentView(contentView);

        // TimerTask runs on a background thread, so it only posts a message, and the grid is built
        // in handler on the thread that created this popup.
        Timer t = new Timer();//赋值定时器
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.obtainMessage().sendToTarget();//定时器时间一到，立刻刷新界面
            }
        }, 600);

    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread. The message carries
     * no data: any message triggers initGrid.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            //此处更新UI
            initGrid(contentView);
        }
    };

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.fragment_add_close) {
            dismiss();
        }
    }

    List<String> items = new ArrayList<>();

    /**
     * Each call appends to the items field, and cells follow the key order of the map returned by
     * getBusinessStructs.
     */
    private void initGrid(View parent) {
        Map<String, BusinessStruct> businessStructMap = BusinessCheckManager.getInstance().getBusinessStructs();
        for (String key : businessStructMap.keySet()) {
            if (key.equalsIgnoreCase("ZNRZ")) {
                continue;
            }
            // Example: name "Patrol", key "XJ" and icon "xj.png" become "Patrol$XJ$xj.png". Index
            // 0 is the label, 1 the form key and 2 the icon file name.
            items.add(businessStructMap.get(key).getName() + "$" + businessStructMap.get(key).getKey() + "$" + businessStructMap.get(key).getIcon());
        }
        pager = parent.findViewById(R.id.myviewpager);
        pager.setAnimation(AnimationUtils.loadAnimation(context, R.anim.popup_show));

        // Each page has 2 columns by 3 rows, as set in GridLayoutConfig. onItemClick is left empty
        // because taps are handled by the container listener set in getView.
        pager.setData(new GridPageCallback<String>(items, GridLayoutConfig.getInstance().getColumnCount(), GridLayoutConfig.getInstance().getRowCount()) {
            @Override
            public BaseAdapter createAdapter(List<String> list, int pageIndex) {
                return new GridAdapter(context.getApplicationContext(), list);
            }
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l, int pageIndex) {
            }

        }, parent);
    }

    /**
     * Adapter for one page. getCount, getItem and getView all index the list it was given, and
     * items are only read.
     */
    class GridAdapter extends BaseAdapter {
        private Context context;
        private List<String> items = new ArrayList<>();
        /**
         * The label of the last tapped cell's outcome, shared by every cell of this adapter. It is
         * either the fallback text or a geocoded address.
         */
        String status;

        /**
         * Copies the map's values into a new list, in key iteration order.
         */
        public List<BusinessStruct> collectValues(Map<String, BusinessStruct> map) {
            List<BusinessStruct> businessStructList = new ArrayList<>();
            for (String key : map.keySet()) {
                businessStructList.add(map.get(key));
            }
            return businessStructList;
        }

        public GridAdapter(Context context, List<String> items) {
            super();
            status = "";
            collectValues(BusinessCheckManager.getInstance().getBusinessStructs());
            this.context = context;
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
            return position;
        }

        /**
         * Shared across getView calls, but reassigned on each call before any use.
         */
        ViewHolder viewHolder;

        @Override
        @SuppressLint("NewApi")
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.a_gridview_item, null);

                viewHolder.icon = (ImageView) convertView.findViewById(R.id.btn_gv_item);
                viewHolder.label = (TextView) convertView.findViewById(R.id.btn_gv_item_text);
                viewHolder.container = (LinearLayout) convertView.findViewById(R.id.add_event_item);
                viewHolder.icon.setFocusable(false);
                // An item whose text contains "我的日志" gets a built-in icon and a fixed pressed
                // selector. Any other item loads its icon file from getIcoDir() plus field 2.
                if (items.get(position).contains("我的日志")) {
                    viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.business_log));
                    viewHolder.container.setBackground(StateDrawableUtils.createPressedSelector("#82d166", "#588f46"));

                } else {
                    Bitmap bitmap = BitmapFactory.decodeFile(ActivityTransition.getIcoDir() + items.get(position).split("\\$")[2]);
                    if (bitmap != null) {
                        // The scale is the layout's placeholder drawable height divided by the
                        // bitmap height, applied to both axes. Example: placeholder 96 px, bitmap
                        // 192x192, scale 0.5, result 96x96. This needs the ImageView to already
                        // hold a drawable.
                        float widthScale = (float) viewHolder.icon.getDrawable().getIntrinsicHeight() / bitmap.getHeight();
                        Matrix matrix = new Matrix();
                        matrix.postScale(widthScale, widthScale);
                        Bitmap reSizeBm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
                        viewHolder.icon.setImageBitmap(reSizeBm);
                    } else {
                        // decodeFile returns null when the file is missing or cannot be decoded,
                        // so the bundled image is shown instead.
                        viewHolder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
                    }
                }
                convertView.setTag(viewHolder);

                // The listener is created once per inflated view and keeps the position it was
                // created with.
                viewHolder.container.setOnClickListener(new View.OnClickListener() {
                    // Created while getView runs on the UI thread, so the delayed dismiss runs
                    // there even when the HTTP callback does not.
                    private Handler handler = new Handler();

                    @Override
                    public void onClick(View view) {

                        double lon = LocationCache.getInstance().getLongitude();
                        double lat = LocationCache.getInstance().getLatitude();
                        // A value of 0 or -1 in either coordinate counts as no fix. Example: lon
                        // 116.4 with lat 0 takes this branch.
                        if (lon == 0 || lon == -1 || lat == 0 || -1 == lat) {
                            status = "未获取有效位置";
                            String formKey = items.get(position).split("\\$")[1];
                            BusinessContentBean businessContentBean = new BusinessContentBean();
                            businessContentBean.setBnusinessKey(formKey);
                            // Opens the form in "add" mode with the fallback status, and the popup
                            // is dismissed 800 ms later.
                            BusinessFormHelper.openFormWithPlace(AddPopupWindow.this.context, businessContentBean, "add", status);
                            //发送延时消息让主页面消失
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    dismiss();
                                }
                            }, 800);
                        } else {
                            // Without a network, the geocoder is skipped and the form opens
                            // exactly as in the branch above.
                            if (!NetworkUtils.isNetworkAvailable()) {
                                status = "未获取有效位置";
                                String formKey = items.get(position).split("\\$")[1];
                                BusinessContentBean businessContentBean = new BusinessContentBean();
                                businessContentBean.setBnusinessKey(formKey);
                                BusinessFormHelper.openFormWithPlace(AddPopupWindow.this.context, businessContentBean, "add", status);
                                //发送延时消息让主页面消失
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                    }
                                }, 800);
                            } else {
                                // 发网络请求
                                String lon_lat = "'lon':" + lon + ",'lat':" + lat + ",'ver':1";
                                // The token comes from preferences, and the constant below is used
                                // when that value is empty.
                                String key = AppSettings.getInstance().getPreferenceString("TIANDITU_TOKEN_KEY");
                                if (TextUtils.isEmpty(key)) {
                                    key = "YOUR_TIANDITU_TOKEN";
                                }
                                // Example: lon 116.4 and lat 39.9 give
                                // postStr={'lon':116.4,'lat':39.9,'ver':1}&type=geocode&tk=<key>
                                // appended to geocoderUrl.
                                String url = ServerUrls.geocoderUrl + "?postStr={" + lon_lat + "}&type=geocode&tk=" + key;
                                HttpClient.getInstance().fetchHtml(url, new HttpCallback() {
                                    @Override
                                    public void onResponse(String statusCode, String body) {
                                        // The status is reset first, so only a fully valid reply
                                        // replaces the fallback.
                                        status = "未获取有效位置";
                                        // The address is used only with HTTP "200", JSON status
                                        // "0", and a non-empty result.formatted_address that
                                        // contains none of "html", "java" or the no-network text.
                                        // It is then also stored in LocationCache.
                                        if (statusCode.equals("200")) {
                                            if (!TextUtils.isEmpty(body)) {
                                                JSONObject jsonObject = JSON.parseObject(body);
                                                if (jsonObject.containsKey("status")) {
                                                    String stat = (String) jsonObject.get("status");
                                                    if (stat.equals("0")) {
                                                        if (jsonObject.containsKey("result")) {
                                                            JSONObject result = (JSONObject) jsonObject.get("result");
                                                            if (result.containsKey("formatted_address")) {
                                                                String address = (String) result.get("formatted_address");
                                                                if (!TextUtils.isEmpty(address) && !address.contains("html") && !address.contains("java") && !address.contains("没有网络")) {
                                                                    status = address;
                                                                    LocationCache.getInstance().setAddress(status);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            // Each branch here sets the same fallback text already
                                            // set above, so any non-200 reply opens the form
                                            // without an address.
                                            if (!TextUtils.isEmpty(body)) {
                                                if (body.contains("非法Key") || body.contains("{请到API控制台重新申请Key")) {
                                                    status = "未获取有效位置";
                                                } else if (body.contains("no Route matched with those values")) {
                                                    status = "未获取有效位置";
                                                } else if (body.contains("IP不匹配")) {
                                                    status = "未获取有效位置";
                                                } else if (body.contains("权限类型错误")) {
                                                    status = "未获取有效位置";
                                                }
                                            }
                                        }

                                        // Runs on every response, whether or not an address was
                                        // found.
                                        String formKey = items.get(position).split("\\$")[1];
                                        BusinessContentBean businessContentBean = new BusinessContentBean();
                                        businessContentBean.setBnusinessKey(formKey);

                                        BusinessFormHelper.openFormWithPlace(AddPopupWindow.this.context, businessContentBean, "add", status);

                                        //发送延时消息让主页面消失
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismiss();
                                            }
                                        }, 800);
                                    }

                                    // On failure, neither the form nor the dismiss is triggered,
                                    // so the popup stays open.
                                    @Override
                                    public void onFailure(String errMsg) {
                                    }

                                    @Override
                                    public void onActionResponse(String responseMsg) throws IOException {
                                    }
                                });
                            }
                        }

                    }
                });
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The label is set on every call, so recycled views show the current item's name.
            viewHolder.label.setText(items.get(position).split("\\$")[0]);
            // 这里添加如果不是默认的颜色，使用事件的配置的颜色
            try {
                // The color is looked up by form key and is expected as two comma-separated
                // values, for example "#82d166,#588f46", which are passed in order. A key with no
                // struct throws, and the exception is caught here, leaving the background
                // unchanged.
                String color = BusinessCheckManager.getInstance().getBusinessStructs().get(items.get(position).split("\\$")[1]).getColor();
                if (null != color && !color.equals("") && color.contains(",")) {
                    String[] colors = color.split(",");
                    viewHolder.container.setBackground(StateDrawableUtils.createPressedSelector(colors[0], colors[1]));
                } else if (position != 0) {
                    viewHolder.container.setBackground(StateDrawableUtils.createPressedSelector("#2894FF", "#71C8FF"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView label;
            LinearLayout container;
        }
    }

    /**
     * Shown at the top of the anchor's window with no offset, sized to the full screen in setup().
     */
    public void show() {
        showAtLocation(anchor, Gravity.TOP, 0, 0);
    }
}
