/*
 * Serves a fixed list of prebuilt grid pages to a ViewPager, attaching each page when it is
 * instantiated and detaching it when destroyed. The page view itself is the key object handed back
 * to the pager, so matching a view to its object is a plain identity check.
 */
package com.zallabex.zmnmodule.utils.weight.gridviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

public class GridPagerAdapter extends PagerAdapter {
    private List<GridView> pages;

    public GridPagerAdapter(Context context, List<GridView> pages) {
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        // A page may still be attached from an earlier build, and adding a view that already has a
        // parent throws, so it is detached first.
        if (pages.get(position).getParent() != null) {
            ((ViewGroup) pages.get(position).getParent()).removeView(pages.get(position));
        }
        ((ViewPager) container).addView(pages.get(position));
        return pages.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
