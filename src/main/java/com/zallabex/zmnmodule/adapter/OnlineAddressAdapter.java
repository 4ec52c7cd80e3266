/*
 * Lists contacts with their online status in a RecyclerView and, on a tap, offers a voice or video
 * call to the contact's number. Callers rebuild the list through clearAddresses and
 * appendAddresses, and each of these redraws the whole list. onBindViewHolder fills in the name,
 * phone, department, an optional title and a green or grey status dot, then wires the row to
 * showCallDialog. The dialog starts ACTION_CALL intents directly, adding a bidirectional video
 * state extra for the video button on API 23 and later.
 */
package com.zallabex.zmnmodule.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.VideoProfile;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvira.dradavo.common.RunLogger;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.AddressBean;

import java.util.ArrayList;
import java.util.List;

public class OnlineAddressAdapter extends RecyclerView.Adapter<OnlineAddressAdapter.OnlineAddressHolder> {
    Context context;
    private List<AddressBean> addresses = new ArrayList<>();

    public OnlineAddressAdapter(Context context) {

        this.context = context;
    }

    /**
     * 清空所有地址列表
     */
    public void clearAddresses() {
        addresses.clear();
        notifyDataSetChanged();
    }

    /**
     * 填充地址列表并刷新界面
     */
    public void appendAddresses(List<AddressBean> addressList) {
        // addressList must be non-null; its entries are added after the existing ones.
        addresses.addAll(addressList);
        notifyDataSetChanged();
    }


    @Override
    public OnlineAddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.cd_item_address_list, parent, false);
        return new OnlineAddressHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final OnlineAddressHolder holder, int position) {
        final AddressBean address = addresses.get(position);
        holder.nameText.setText(address.getUser_name());
        holder.phoneText.setText(address.getUser_tel());
        holder.orgText.setText(address.getDepartment_name());

        // Cleared first because holders are reused; otherwise a row with no title would show the
        // previous contact's title.
        holder.titleText.setText("");
        if (!TextUtils.isEmpty(address.getUser_title())) {

            // A title such as "Engineer" is shown as "   |  Engineer" after the department.
            holder.titleText.setText("   |  " + address.getUser_title());
        }

        // Only "1" in any case marks the contact online. getIs_online must not return null, since
        // the method is called on its result.
        if (address.getIs_online().equalsIgnoreCase("1")) {

            holder.onlineIcon.setImageResource(R.drawable.shape_circle_green_online);
        } else {

            holder.onlineIcon.setImageResource(R.drawable.shape_circle_grey_unline);
        }

        // The listener is set again on every bind, so a recycled row always dials the contact it
        // currently shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCallDialog(address);
            }
        });
    }

    /**
     * No permission is checked here; ACTION_CALL needs CALL_PHONE to have been granted before
     * either call button is pressed.
     */
    private void showCallDialog(AddressBean address) {

        final String phone = address.getUser_tel();
        String contact = address.getUser_name() + "(" + phone + ")";

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("拨打电话");
        builder.setMessage("\n点击[拨打电话]," + "向" + contact + "拨打电话;\n\n点击[拨打视频],向" + contact + "拨打VoLTE视频电话;");
        builder.setPositiveButton("拨打视频", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                //VoLTE 网络拨打视频。

                RunLogger.log("拨打视频phone： " + phone);
                Intent intent = new Intent(Intent.ACTION_CALL, //系统拨号
                        Uri.parse("tel:" + phone));

                RunLogger.log("拨打视频SDK_INT:" + Build.VERSION.SDK_INT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    RunLogger.log("拨打视频:Build.VERSION.SDK_INT >= Build.VERSION_CODES.M");
                    intent.putExtra("android.telecom.extra.START_CALL_WITH_VIDEO_STATE",
                            VideoProfile.STATE_BIDIRECTIONAL);//视频状态：双向视频
                }
                // Only the video intent carries FLAG_ACTIVITY_NEW_TASK; the voice intent is
                // started without it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            }
        });
        builder.setNeutralButton("取消", null);
        builder.setNegativeButton("拨打电话", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // 拨打电话号码。
                Intent intentphone = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                context.startActivity(intentphone);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();

        // The window attributes are changed after show(), once the dialog window exists; a 720 px
        // wide screen gives 720 * 9 / 10 = 648 px.
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = getScreenWidth(context) * 9 / 10;    //宽度设置为屏幕的0.9

        p.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        dialog.getWindow().setAttributes(p);
    }

    //屏幕宽(px)
    public static int getScreenWidth(Context context) {
        // Returns the full pixel width of the default display, not the width of any view.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when entries are cleared or added ahead of a row.
        return position;

    }

    /**
     * Caches the row views, looked up once per inflated cd_item_address_list layout.
     */
    class OnlineAddressHolder extends RecyclerView.ViewHolder {

        TextView nameText, phoneText, orgText, titleText;
        ImageView roleIcon, onlineIcon;

        public OnlineAddressHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_user_name_address);
            phoneText = itemView.findViewById(R.id.tv_phone_address);
            orgText = itemView.findViewById(R.id.tv_org_address);
            roleIcon = itemView.findViewById(R.id.img_role_address);
            onlineIcon = itemView.findViewById(R.id.img_user_icon_address);
            titleText = itemView.findViewById(R.id.tv_org_address_zc);
        }
    }
}
