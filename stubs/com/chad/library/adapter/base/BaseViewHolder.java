// Stand-in for com.chad.library.adapter.base.BaseViewHolder (BaseRecyclerViewAdapterHelper, not
// served here): a row's holder that finds, fills and registers the row's child views. Only the
// members the program calls.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    BaseQuickAdapter<?, ?> mAdapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (V) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence value) {
        TextView view = getView(viewId);
        view.setText(value);
        return this;
    }

    /**
     * Unlike the library, which skips a view it cannot find and reports the layout position minus
     * the header count, this stub reports the adapter position.
     */
    public BaseViewHolder addOnClickListener(int viewId) {
        getView(viewId).setOnClickListener(v -> {
            if (mAdapter.mOnItemChildClickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                mAdapter.mOnItemChildClickListener.onItemChildClick(mAdapter, v, getAdapterPosition());
            }
        });
        return this;
    }
}
