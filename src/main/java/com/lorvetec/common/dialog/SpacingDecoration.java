/*
 * Item decoration for the choice panel grids. It puts a fixed gap of 16 dp to the left of and 8 dp
 * above every cell, with none on the right or bottom.
 */
package com.lorvetec.common.dialog;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.util.DensityUtils;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private int leftOffset;
    private int topOffset;

    public SpacingDecoration(Context context) {
        leftOffset = DensityUtils.dp2px(context, 16);
        topOffset = DensityUtils.dp2px(context, 8);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(leftOffset, topOffset, 0, 0);
    }
}
