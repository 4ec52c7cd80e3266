/*
 * Item decoration that leaves a grey band above each row that starts a new letter section and
 * draws the letter in it. The letter is the first character of the entry's pinyin, upper-cased,
 * with digits and empty pinyin under '#'. A row starts a section when it is first or its letter
 * differs from the row above. The list given to setData must follow the adapter's order.
 */
package com.lorvetec.common.view.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.dict.DictEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A letter header above the first contact of each letter (digits under '#'), for entries sorted
 * by pinyin.
 */
public class ContactHeaderDecoration extends RecyclerView.ItemDecoration {
    private List<DictEntry> contacts = new ArrayList<>();
    private final int headerHeight;
    private final Paint background = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ContactHeaderDecoration(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        headerHeight = (int) (24 * density);
        background.setColor(0xFFEEEEEE);
        text.setColor(0xFF616161);
        text.setTextSize(14 * density);
    }

    public void setData(List<DictEntry> contacts) {
        this.contacts = contacts;
    }

    private String letterOf(int position) {
        String pinyin = contacts.get(position).getPinyin();
        // Empty pinyin falls under '#'; for example, 'zhang' gives 'Z' and '3a' gives '#'.
        char ch = pinyin.isEmpty() ? '#' : pinyin.charAt(0);
        return ch >= '0' && ch <= '9' ? "#" : String.valueOf(ch).toUpperCase();
    }

    /**
     * Out-of-range positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, get
     * no header.
     */
    private boolean startsSection(int position) {
        return position >= 0 && position < contacts.size()
                && (position == 0 || !letterOf(position).equals(letterOf(position - 1)));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Reserves headerHeight above a section's first row so onDraw has room; 24dp is 72 px at
        // density 3.
        outRect.set(0, startsSection(parent.getChildAdapterPosition(view)) ? headerHeight : 0, 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (startsSection(position)) {
                // The band fills the reserved gap just above the child's top, between the list's
                // side paddings.
                int bottom = child.getTop();
                c.drawRect(parent.getPaddingLeft(), bottom - headerHeight, parent.getWidth() - parent.getPaddingRight(), bottom, background);
                // The letter is inset half a header height from the left, with its baseline a
                // third of the header height above the band's bottom.
                c.drawText(letterOf(position), parent.getPaddingLeft() + headerHeight / 2f, bottom - headerHeight / 3f, text);
            }
        }
    }
}
