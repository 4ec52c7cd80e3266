/*
 * Card list adapter for work plan entries. It reports a fixed count of ten and a single item
 * layout type. It builds each view holder by inflating the item layout and looking up its views
 * once. On bind it fills every row with the same fixed text and a rating of 3, and attaches click
 * handlers. The reply and view-reply buttons answer with short toasts; the rating listener does
 * nothing, and long presses on the rating bar are consumed.
 */
package com.lorvetec.common.example;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.model.CardListAdapter;
import com.lorvetec.common.view.MzRatingBar;

/**
 * 工作计划列表
 *
 */
public class WorkRecordAdapter extends CardListAdapter {

    /**
     * Caches the views found in onCreateItemViewHolder so each bind can set them without searching
     * again. Because it is an inner class, the adapter assigns its private fields directly.
     */
    class WorkRecordViewHolder extends RecyclerView.ViewHolder {
        private TextView projectNameView;
        private TextView dateView;
        private TextView useTimeView;
        private TextView usernameView;
        private TextView contentView;
        private TextView planIconView;
        private Button replyButton;
        private Button viewReplyButton;
        private LinearLayout auditLayout;
        private MzRatingBar auditRatingBar;
        private TextView auditPersonView;
        public WorkRecordViewHolder(View itemView) {
            super(itemView);
        }
    }

    public WorkRecordAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getDataCount() {
        return 10;
    }

    @Override
    public WorkRecordViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_work_record_list, parent, true);
        WorkRecordViewHolder holder = new WorkRecordViewHolder(parent);
        // The casts require these ids to be of the named widget types in the layout; otherwise a
        // ClassCastException is thrown here.
        holder.projectNameView = (TextView) v.findViewById(R.id.work_record_project_name);
        holder.dateView = (TextView) v.findViewById(R.id.work_record_date);
        holder.useTimeView = (TextView)v.findViewById(R.id.work_record_use_time);
        holder.usernameView = (TextView) v.findViewById(R.id.work_record_username);
        holder.contentView = (TextView) v.findViewById(R.id.work_record_content);
        holder.planIconView = (TextView)v.findViewById(R.id.work_plan_icon_tv);
        holder.replyButton = (Button) v.findViewById(R.id.work_record_leave_message_tv);
        holder.viewReplyButton = (Button) v.findViewById(R.id.work_record_look_leave_message);
        holder.auditLayout = (LinearLayout) v.findViewById(R.id.work_record_look_audit_layout);
        holder.auditRatingBar = (MzRatingBar) v.findViewById(R.id.work_record_list_look_audit_bar);
        holder.auditPersonView = (TextView) v.findViewById(R.id.work_record_look_audit_person_tv);
        return holder;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder vh, int position) {
        // This cast holds only because onCreateItemViewHolder produces every holder this adapter
        // binds.
        WorkRecordViewHolder holder = (WorkRecordViewHolder) vh;
        holder.projectNameView.setText("Acme 移动GIS");
        holder.dateView.setText("2020年4月2日");
        holder.useTimeView.setText("8h");
        holder.usernameView.setText("王小明");
        holder.contentView.setText("工作计划内容");
        // Visibility is set on every bind because holders are recycled, and a reused row keeps
        // whatever state an earlier bind left.
        holder.planIconView.setVisibility(View.VISIBLE);
        // A new listener is set on each bind, replacing the previous one, so a recycled holder
        // never keeps an old row's handler.
        holder.planIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        holder.replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the context field inherited from CardListAdapter, the one passed to the
                // constructor.
                Toast.makeText(context, "留言正在开发中！", Toast.LENGTH_SHORT).show();
            }
        });

        holder.viewReplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "查看留言正在开发中！", Toast.LENGTH_SHORT).show();
            }
        });

        holder.auditRatingBar.setSelectListen(new MzRatingBar.OnRatingSelectListener() {

            @Override
            public void onRatingSelect(MzRatingBar mzRatingBar, int value) {

            }
        });
        // Returning true marks the long press as handled, so no further long-click handling runs
        // for it.
        holder.auditRatingBar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Every row shows a rating of 3.
        holder.auditRatingBar.setValue(3);
        holder.auditPersonView.setText("李华");
    }

    @Override
    protected int getItemLayoutType(int position) {
        // All positions use layout type 0, so one holder type serves the whole list.
        return 0;
    }
}
