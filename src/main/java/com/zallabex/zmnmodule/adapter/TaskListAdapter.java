/*
 * Binds a list of task summaries into RecyclerView rows: it inflates item_task_list for each row
 * and fills four text views from one TaskSimpleBean. setTasks swaps the list without notifying the
 * view, so the caller must call a notify method afterwards. clearTasks empties the list and
 * notifies at once.
 */
package com.zallabex.zmnmodule.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the task list: batch, place, time handed out and the reply state of each task; a tap
 * goes to the OnItemClickListener with the row's position.
 */
public class TaskListAdapter extends RecyclerView.Adapter<TaskListAdapter.TaskViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context context;
    private List<TaskSimpleBean> tasks = new ArrayList<>();
    private OnItemClickListener onItemClickListener;

    public TaskListAdapter(Context context) {
        this.context = context;
    }

    public void setTasks(List<TaskSimpleBean> tasks) {
        // A null argument becomes an empty list, so getItemCount and clearTasks never see null;
        // the list passed in is kept as is, so later changes the caller makes to it appear in the
        // rows.
        this.tasks = tasks == null ? new ArrayList<>() : tasks;
    }

    /**
     * Returns the adapter's own list, so changes made through it change what the rows show.
     */
    public List<TaskSimpleBean> getTasks() {
        return tasks;
    }

    public void clearTasks() {
        // Clears the list that setTasks was given, which is also the caller's list object.
        tasks.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false lets the row take its layout params from the
        // RecyclerView while leaving the RecyclerView to attach it.
        return new TaskViewHolder(LayoutInflater.from(context).inflate(R.layout.item_task_list, parent, false));
    }

    @Override
    public void onBindViewHolder(TaskViewHolder holder, final int position) {
        TaskSimpleBean task = tasks.get(position);
        holder.batchName.setText(task.getBatchName());
        holder.position.setText(task.getTaskPosition());
        holder.time.setText(task.getAllotedTime());
        holder.status.setText(task.getResponseStatus());
        // The listener is read when the row is tapped rather than when it is bound, so a listener
        // set after binding still receives taps.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return tasks.size();
    }

    /**
     * Looks up the four text views once per row so that binding does not search the layout again.
     */
    static class TaskViewHolder extends RecyclerView.ViewHolder {
        final TextView batchName;
        final TextView position;
        final TextView time;
        final TextView status;

        TaskViewHolder(View itemView) {
            super(itemView);
            batchName = itemView.findViewById(R.id.task_item_batch_name);
            position = itemView.findViewById(R.id.task_item_position);
            time = itemView.findViewById(R.id.task_item_time);
            status = itemView.findViewById(R.id.task_item_status);
        }
    }
}
