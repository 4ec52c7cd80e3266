/*
 * Shows business types in a grid, each cell with the type name and an icon loaded from the icon
 * directory. Tapping the icon routes by user role. Role "2" users go to the admin event list for
 * that key, except for ATTENDANCE. Everyone else goes to the timeline if local records exist for
 * the key, or gets a message when none do.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvira.dradavo.view.DialogHelper;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.TimeLineActivity;
import com.zallabex.zmnmodule.activity.XHAdminEventListActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.XhUser;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.ui.ActivityTransition;

import java.util.ArrayList;
import java.util.List;

public class AppGridAdapter extends BaseAdapter {
    private Context context;
    /**
     * The initial empty list is discarded; the constructor keeps a reference to the caller's list,
     * not a copy.
     */
    private List<BusinessStruct> structs = new ArrayList<BusinessStruct>();

    public AppGridAdapter(Context context, List<BusinessStruct> structs) {
        this.context = context;
        this.structs = structs;
    }


    @Override
    public int getCount() {
        return structs.size();
    }

    @Override
    public Object getItem(int position) {
        return structs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell cells apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = null;
        BusinessStruct bStruct = structs.get(position);
        final String key = bStruct.getKey();
        // Cells are reused: a new view is inflated only when none is recycled, and the holder kept
        // in its tag avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new GridViewHolder();
            convertView = View.inflate(context, R.layout.a_gridview_cd_item, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.btn_gv_item);
            holder.nameView = (TextView) convertView.findViewById(R.id.btn_gv_item_text);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        // 设置图标
        Bitmap decodeFile = null;
        BitmapFactory bitmapFactory = new BitmapFactory();
        // The icon path is the icon directory plus the struct's file name. A missing or unreadable
        // file makes decodeFile return null, and the bundled test drawable is shown instead.
        decodeFile = bitmapFactory.decodeFile(ActivityTransition.getIcoDir() + bStruct.getIcon());
        if (decodeFile == null) {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
        } else {
            // Scales the bitmap to the height of the drawable the ImageView currently holds,
            // keeping the aspect ratio. Example: a 96-pixel placeholder and a 192-pixel file give
            // a scale of 0.5, so a 192x192 icon becomes 96x96.
            float scale = (float) holder.iconView.getDrawable().getIntrinsicHeight() / decodeFile.getHeight();
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            Bitmap bm = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), matrix, true);
            holder.iconView.setImageBitmap(bm);
        }
        //设置名字
        String name = bStruct.getName();
        holder.nameView.setText(name);
        //设置图标点击事件
        holder.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XhUser xhUser = UserSession.getInstance().getUser();
                String currUserRole = xhUser == null ? "" : xhUser.getUser_role();
                // Role "2" is compared without regard to case, and a missing user counts as having
                // no role.
                if (!TextUtils.isEmpty(currUserRole) && currUserRole.equalsIgnoreCase("2") && !"ATTENDANCE".equalsIgnoreCase(key)) {
                    Intent intent = new Intent(context, XHAdminEventListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("key", key);
                    ActivityTransition.slideInFromRight(context);
                    context.startActivity(intent);
                } else {
                    // Fetches at most 10 rows with this business key, only to decide whether any
                    // exist.
                    List<BusinessContentBean> datas = DatabaseManager.getInstance().getBusinessContentDao().queryList(
                            "bnusinessKey=?", new String[]{key}, null, "10");
                    if (datas != null && !datas.isEmpty()) {
                        Intent intent = new Intent(context, TimeLineActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("key", key);
                        ActivityTransition.slideInFromRight(context);
                        context.startActivity(intent);
                    } else {
                        DialogHelper.showDefaultTitleMessage(context, "未采集 " + bStruct.getName() + "!");
                    }
                }
            }
        });
        return convertView;
    }

    class GridViewHolder {
        private ImageView iconView;
        private TextView nameView;
    }
}
