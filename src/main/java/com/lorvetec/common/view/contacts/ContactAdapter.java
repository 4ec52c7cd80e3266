/*
 * RecyclerView adapter that shows each DictEntry's toString as a padded text row; setData swaps in
 * a whole new list and redraws every row.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.dict.DictEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per contact, showing its name.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 before setData.
     */
    private List<DictEntry> contacts = new ArrayList<>();

    public ContactAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the given list itself, so it must not be null, and later changes to it show only after
     * another notify.
     */
    public void setData(List<DictEntry> contacts) {
        this.contacts = contacts;
        notifyDataSetChanged();
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // 12dp converted to pixels, for example 36 px at density 3.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        name.setPadding(padding, padding, padding, padding);
        return new ContactHolder(name);
    }

    /**
     * The row text is the entry's toString, not a chosen field.
     */
    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        ((TextView) holder.itemView).setText(contacts.get(position).toString());
    }

    @Override
    public int getItemCount() {
        return contacts.size();
    }

    static class ContactHolder extends RecyclerView.ViewHolder {
        ContactHolder(TextView itemView) {
            super(itemView);
        }
    }
}
