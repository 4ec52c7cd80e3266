/*
 * Splits a callback's item list into pages of rows times columns grids and shows them in a
 * swipeable pager, while sliding a red dot across a row of gray dots found in a supplied root
 * view. setData must come first; it stores the callback and root view and calls buildPages, which
 * reuses or creates the grid pages, rebuilds the dots, installs the layout and scroll listeners
 * and sets a new adapter. onMeasure sizes the pager to its tallest page.
 */
package com.zallabex.zmnmodule.utils.weight.gridviewpager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.zallabex.zmnmodule.R;

import java.util.ArrayList;
import java.util.List;

public class GridViewPager extends ViewPager {
    /**
     * Grid pages kept across rebuilds so existing views are reused; the adapter reads this same
     * list.
     */
    private List<GridView> pages = new ArrayList<>();
    private GridPagerAdapter adapter;
    private List items;
    private int rows;
    private int columns;
    private GridPageCallback callback;
    /**
     * Must contain ll_points and v_redpoint; set by setData before buildPages looks them up.
     */
    View rootView;
    LinearLayout pointsLayout;
    View redPoint;
    /**
     * Pixel gap between the left edges of the first two dots, measured after layout; it stays 0
     * until then, so the red dot does not move before the measurement.
     */
    float pointSpacing = 0;
    Context context;

    public GridViewPager(Context context) {
        super(context);
        this.context = context;

    }


    /**
     * Adds one gray dot per page, sized by the x6 dimension, with a 20-pixel left margin on every
     * dot but the first so they are evenly spaced.
     */
    private void addPointViews() {
        //增加小点点
        for (int i = 0; i < pages.size(); i++) {
            View view = new View(context);
            view.setBackgroundResource(R.drawable.gray_circle);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) context.getResources().getDimension(R.dimen.x6), (int) context.getResources().getDimension(R.dimen.x6));
            if (i != 0) params.leftMargin = 20;
            view.setLayoutParams(params);
            pointsLayout.addView(view);
        }
    }

    private void setupListeners() {
        ViewTreeObserver vto = redPoint.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // 当布局文件中的所有的组件全部加载完成之后会回调该方法
            @Override
            public void onGlobalLayout() {
                // 组件的位置和宽高在没有加载完成之前都是0
                if (pages != null && pages.size() > 1) {
                    // Needs at least two dots; with a single page there is no gap to measure.
                    pointSpacing = pointsLayout.getChildAt(1).getLeft() - pointsLayout.getChildAt(0).getLeft();
                    Log.d("两点间距", pointSpacing + "测出来了");
                }
            }
        });

        setOnPageChangeListener(new OnPageChangeListener() {

            /**
             * 当页面被选择的时候调用
             */
            @Override
            public void onPageSelected(int position) {
            }

            /**
             * 当页面滚动的时候 调用
             * 参数1 当前位置
             * 参数2 滑动的百分比
             * 参数3 滑动偏移的像素
             */
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // 保证效果可以轮播播放
                position = position % pages.size();
                // 通过百分比 和 间距算出当前这个位置
                float leftMargin = (positionOffset + position) * pointSpacing;
                // 更改 红点的位置
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) redPoint
                        .getLayoutParams();
                // Example: with a 26 px gap, scrolling from page 1 at offset 0.5 gives (0.5 + 1) *
                // 26 = 39 px, halfway between the second and third dots. The cast above requires
                // the red dot to sit in a RelativeLayout.
                params.leftMargin = Math.round(leftMargin);
                redPoint.setLayoutParams(params);
                Log.d("红点在这", leftMargin + "");

            }

            /**
             * 当页面状态发生变化的时候 调用
             */
            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }


    /**
     * Requires items, rows, columns, callback and rootView to be set already, as setData does.
     */
    public void buildPages() {
        int itemPerPage = rows * columns;
        // Ceiling division: 10 items at 3 rows by 3 columns gives 10 / 9 = 1, plus 1 for the
        // remainder, so 2 pages.
        int count = items.size() / itemPerPage + (items.size() % itemPerPage == 0 ? 0 : 1);
        GridView gridView;
        // Drops surplus pages from the end when the item count shrank, so the kept pages line up
        // with indexes 0 to count - 1.
        if (pages.size() > count) {
            for (int i = pages.size() - 1; i >= count; i--) {//清除多余的
                pages.remove(i);
            }
        }
        for (int i = 0; i < count; i++) {
            // Captured per iteration so each page's click listener reports its own page index.
            final int currentPage = i;
            if (i < pages.size()) {
                gridView = pages.get(i);
            } else {

                // New page built as a NonScrollGridView, which drops its own move events and
                // measures to its full content height.
                gridView = new NonScrollGridView(getContext());
                gridView.setGravity(Gravity.CENTER);
                gridView.setClickable(false);
                gridView.setFocusable(true);
                gridView.setVerticalSpacing(40);
                gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
                pages.add(gridView);
            }
            gridView.setNumColumns(columns);

            int from = i * itemPerPage;
            // The last page may be short: with 10 items and 9 per page, page 1 gets subList(9,
            // 10).
            int to = Math.min((i + 1) * itemPerPage, items.size());
            gridView.setAdapter(callback.createAdapter(items.subList(from, to), i));
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    callback.onItemClick(parent, view, position, id, currentPage);
                }
            });
        }

        pointsLayout = (LinearLayout) rootView.findViewById(R.id.ll_points);
        redPoint = rootView.findViewById(R.id.v_redpoint);
        // Old dots are cleared first so repeated builds do not stack extra dots.
        pointsLayout.removeAllViews();
        // A single page gets no dots and a hidden red dot.
        if (count <= 1) {
            redPoint.setVisibility(INVISIBLE);
        } else {
            redPoint.setVisibility(VISIBLE);
            addPointViews();  //增加点点
        }
        setupListeners();    //设置点点的监听

        // A fresh adapter is set on every build so the pager picks up the new page count.
        adapter = new GridPagerAdapter(getContext(), pages);
        setAdapter(adapter);
    }

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Measures each page with unbounded height and forces the pager to exactly the tallest page
     * plus vertical padding; pages of 300 and 180 px with 10 px padding top and bottom give 320
     * px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 当测量该控件的时候会调用
        int maxPageHeight = 0;
        // 迭代对象 获取当前页的高度
        for (int i = 0; pages != null && i < pages.size(); i++) {
            View page = pages.get(i);
            // 测量界面
            page.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0,
                    MeasureSpec.UNSPECIFIED));
            int height = page.getMeasuredHeight();
            if (height > maxPageHeight) {
                maxPageHeight = height;
            }

        }
        maxPageHeight += getPaddingBottom() + getPaddingTop();
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxPageHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    /**
     * The callback and root view are stored even when the item list is null or empty, but then
     * nothing is built and earlier pages stay as they were.
     */
    public void setData(GridPageCallback callback, View rootView) {
        this.callback = callback;
        this.rootView = rootView;
        if (callback.items == null || callback.items.size() == 0)
            return;
        items = callback.items;
        rows = callback.rows;
        columns = callback.columns;

        buildPages();
    }
}
