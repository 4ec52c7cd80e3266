/*
 * Builds the module's app list: two fixed entries, notices and my track, followed by one entry per
 * business struct from the given map. Each row is drawn according to its name. The notice entry
 * shows a count of unread notices. The track entry shows tracking duration and distance from
 * TrackManager and TrackRecorder. The remaining entries show a decoded icon and a color taken from
 * the struct. Row clicks go to the ItemCallback set through setItemClickListener, which takes
 * effect only for rows bound after it is set.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.track.TrackRecorder;

import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.bean.BusinessStructEdit;
import com.zallabex.zmnmodule.bean.XhNotice;
import com.zallabex.zmnmodule.login2.UserSession;
import com.zallabex.zmnmodule.manager.session.TrackManager;
import com.calvira.dradavo.common.DateUtils;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.zallabex.zmnmodule.drawable.StateDrawableUtils;
import com.zallabex.zmnmodule.track.TrackUploader2;
import com.zallabex.zmnmodule.ui.ActivityTransition;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ListViewHolder> {
    /**
     * Holds only the most recently created holder.
     */
    private ListViewHolder viewHolder;
    List<BusinessStruct> items = new ArrayList<>();
    Context context;
    private String userPhone;

    /**
     * Read at bind time, so rows bound before it is set get no click listener until they bind
     * again.
     */
    private ItemCallback<BusinessStruct> itemClickListener;

    public void setItemClickListener(ItemCallback<BusinessStruct> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public AppListAdapter(Context mContext, Map<String, BusinessStruct> mbusinessStructs) {
        context = mContext;
        // Needs a user in UserSession when the adapter is built, since the phone number is read
        // from it straight away.
        userPhone = UserSession.getInstance().getUser().getUser_phone_num();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String today = simpleDateFormat.format(new Date());

        context = mContext;
        // The fixed entries use their display names as keys and are added first, so they take
        // positions 0 and 1; onBindViewHolder recognizes them by name.
        BusinessStructEdit structNotice = new BusinessStructEdit();
        structNotice.setName("通知公告");
        structNotice.setKey("通知公告");
        items.add(structNotice);

        BusinessStructEdit structTrack = new BusinessStructEdit();
        structTrack.setName("我的轨迹");
        structTrack.setKey("我的轨迹");
        items.add(structTrack);


        // The remaining entries follow the map's own iteration order, and ZNRZ, matched without
        // regard to case, is left out.
        Iterator<String> keys = mbusinessStructs.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equalsIgnoreCase("ZNRZ"))
                continue;
            BusinessStruct value = mbusinessStructs.get(key);
            items.add(value);
        }
    }

    @Override
    public void onBindViewHolder(ListViewHolder holder, int position) {

        // Set on every bind because onCreateViewHolder inflates without a parent, so the layout's
        // own root params are not applied. This makes each row full width and as tall as its
        // content.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        holder.itemView.setLayoutParams(layoutParams);

        // Hidden first because holders are recycled across entry types.
        holder.trackLayout.setVisibility(View.GONE);

        BusinessStruct bStruct = items.get(position);

        // A fresh listener on each bind captures this row's struct and position.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItem(bStruct, position);
                }
            });
        }

        holder.noticeNumText.setVisibility(View.GONE);
        // Rows are told apart by display name, so a business struct whose name matches a fixed
        // entry is drawn as that entry.
        if (bStruct.getName().equals("通知公告")) {
            try {
                List<XhNotice> noticeList = DatabaseManager.getInstance().getConfigDao().queryAll();
                // Notices whose msg_time is later than the stored NOTICE_UPDATE_TIME millis count
                // as unread. With no stored value, the default of 0 counts every notice. Example:
                // three notices, one newer than the stored time, show a badge of 1.
                long updateTimes = AppSettings.getInstance().getLong("NOTICE_UPDATE_TIME", 0L);
                int size = noticeList.size();
                int noticeNum = 0;
                for (int i = 0; i < size; i++) {
                    Date date = DateUtils.parseDate(noticeList.get(i).getMsg_time());
                    if (date.getTime() > updateTimes) {
                        noticeNum += 1;
                    }
                }
                if (noticeNum > 0) {
                    holder.noticeNumText.setVisibility(View.VISIBLE);
                    holder.noticeNumText.setText(noticeNum + "");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.nameView.setText("通知公告");
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.nameView.setLayoutParams(params);
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.business_notice));
            Drawable pressedSelector = StateDrawableUtils.createDisabledSelector("#2894FF");
            holder.imageLayout.setBackground(pressedSelector);
        } else if (bStruct.getName().equals("我的轨迹")) {
            holder.nameView.setText("我的轨迹");
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.business_track));
            holder.trackLayout.setVisibility(View.GONE);

            Drawable pressedSelector = StateDrawableUtils.createDisabledSelector("#55cde1");
            holder.imageLayout.setBackground(pressedSelector);
            // Rebuilds exactly two text views, which updateTrackState requires before it writes
            // time and distance.
            List<TextView> textViewList = holder.createTextViews(2);
            updateTrackState(holder);
        } else {
            Bitmap decodeFile = null;
            BitmapFactory bitmapFactory = new BitmapFactory();
            decodeFile = bitmapFactory.decodeFile(ActivityTransition.getIcoDir() + bStruct.getIcon());
            if (decodeFile == null) {
                holder.iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.test));
            } else {
                float scale = (float) holder.iconView.getDrawable().getIntrinsicHeight() / decodeFile.getHeight();
                Matrix matrix = new Matrix();
                matrix.postScale(scale, scale);
                Bitmap bm = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), matrix, true);
                holder.iconView.setImageBitmap(bm);
            }
            //设置名字
            String name = bStruct.getName();
            holder.nameView.setText(name);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.nameView.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            holder.nameView.setLayoutParams(params);
            // Struct colors are comma-separated and only the first is used, e.g. "#2894FF,#FFFFFF"
            // gives "#2894FF". A value without a comma falls back to the default blue.
            String color = items.get(position).getColor();
            if (color != null && !color.equals("") && color.contains(",")) {
                String[] split = color.split(",");
                Drawable pressedSelector = StateDrawableUtils.createDisabledSelector(split[0]);
                holder.imageLayout.setBackground(pressedSelector);
            } else {
                Drawable pressedSelector = StateDrawableUtils.createDisabledSelector("#2894FF");
                holder.imageLayout.setBackground(pressedSelector);
            }
        }
    }

    @Override
    public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mLayoutInflater = LayoutInflater.from(context);
        View view = mLayoutInflater.inflate(R.layout.a_item_list_app, null);
        viewHolder = new ListViewHolder(view);
        return viewHolder;
    }

    /**
     * Fills the track row's two text views and its button label. It returns silently unless the
     * container holds exactly two children, as createTextViews(2) leaves it.
     */
    public void updateTrackState(ListViewHolder holder) {
        if (holder == null) {
            return;
        }
        if (holder.textContainer == null) {
            return;
        }
        if (holder.textContainer.getChildCount() != 2) {
            return;
        }
        TextView tv_time = (TextView) holder.textContainer.getChildAt(0);
        TextView tv_distance = (TextView) holder.textContainer.getChildAt(1);
        // Tracking counts as running in two cases: the interval is 1 under setting pattern 0, or
        // TrackManager reports tracking under pattern 1. Both show the elapsed time since the
        // recorded start and the current distance, with the button reading 结束.
        if (TrackManager.getInstance().getInterval() == 1
                && TrackManager.getInstance().getTrackSettingPattern() == 0) {
            // The start time is the recorder's trackTime value in yyyyMMddHHmmss form, converted
            // to epoch millis.
            long trackStart = TrackUploader2.parseTimeMillis(TrackRecorder.getInstance().trackTime.getValue(), "yyyyMMddHHmmss");
            String time = "时长:" + formatDuration(System.currentTimeMillis() - trackStart);
            String distance = "里程:" + TrackRecorder.getInstance().getDistanceText();
            tv_time.setText(time);
            tv_distance.setText(distance);
            holder.trackText.setText("结束");
        } else if (TrackManager.getInstance().isTracking() &&
                TrackManager.getInstance().getTrackSettingPattern() == 1) {
            long trackStart = TrackUploader2.parseTimeMillis(TrackRecorder.getInstance().trackTime.getValue(), "yyyyMMddHHmmss");
            String time = "时长:" + formatDuration(System.currentTimeMillis() - trackStart);
            String distance = "里程:" + TrackRecorder.getInstance().getDistanceText();
            tv_time.setText(time);
            tv_distance.setText(distance);
            holder.trackText.setText("结束");
        } else {
            String time = "未开启巡护";
            tv_time.setText(time);
            tv_distance.setText("");
            holder.trackText.setText("开始");
        }
    }

    /**
     * Formats a millisecond span as zero-padded HH:mm:ss. Example: 3,725,000 ms is 3725 s, so
     * hours = 1, minutes = (3725000 % 3600000) / 60000 = 2 and seconds = (3725000 % 60000) / 1000
     * = 5, giving 01:02:05. Hours above 99 print in full.
     */
    public String formatDuration(long durationMillis) {
        StringBuffer stringBuffer = new StringBuffer();
        long totoalSeconds = durationMillis / 1000;
        int hours = (int) Math.floor(totoalSeconds / 3600);
        long minutes = durationMillis % (1000 * 3600) / (1000 * 60);
        long seconds = durationMillis % (1000 * 60) / 1000;
        if (hours < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(hours);
        stringBuffer.append(":");
        if (minutes < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(minutes);
        stringBuffer.append(":");
        if (seconds < 10) {
            stringBuffer.append("0");
        }
        stringBuffer.append(seconds);
        return stringBuffer.toString();
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        // The track entry at position 1 gets type 0 and every other row type 1; onCreateViewHolder
        // ignores the type and inflates the same layout for both.
        if (position == 1) {
            return 0;
        }
        return 1;
    }

    class ListViewHolder extends RecyclerView.ViewHolder {
        FrameLayout imageLayout;
        LinearLayout textContainer;
        ImageView iconView;
        TextView nameView;
        LinearLayout trackLayout;
        TextView trackText;
        TextView noticeNumText;


        View.OnClickListener trackClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(v.getContext() instanceof XHMainActivity)) {
                }
            }
        };

        public ListViewHolder(View itemView) {
            super(itemView);
            imageLayout = itemView.findViewById(R.id.image_layout);
            iconView = itemView.findViewById(R.id.iv_icon);
            nameView = itemView.findViewById(R.id.tv_name);


            textContainer = itemView.findViewById(R.id.list_text_view);

            trackLayout = itemView.findViewById(R.id.image_layout_start_track);
            trackText = itemView.findViewById(R.id.image_layout_start_track_text);
            trackLayout.setOnClickListener(trackClickListener);
            trackText.setOnClickListener(trackClickListener);

            noticeNumText = itemView.findViewById(R.id.iv_icon_nocice_num);
            // The holder can also be reached from its view through this tag.
            itemView.setTag(this);
        }

        /**
         * Clears the container before adding, so repeated binds never stack extra views. Each new
         * view is single-line, gray and cut off with an ellipsis.
         */
        public List<TextView> createTextViews(int textViewCount) {
            textContainer.removeAllViews();
            List<TextView> textViewList = new ArrayList<TextView>();

            for (int i = 0; i < textViewCount; i++) {
                TextView textView = new TextView(textContainer.getContext());
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setTextColor(textContainer.getContext().getResources().getColor(R.color.gray));
                textViewList.add(textView);
                textContainer.addView(textView);
            }
            return textViewList;
        }
    }
}
