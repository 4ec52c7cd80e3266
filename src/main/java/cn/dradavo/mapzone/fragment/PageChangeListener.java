/*
 * Tracks the selected page of the query detail pager and loads that page's record once scrolling
 * settles. onPageSelected stores the index and passes it to the fragment's adapter.
 * onPageScrollStateChanged waits for the idle state, fetches the row at the stored index from the
 * fragment's queryData and hands it to the adapter.
 */
package cn.dradavo.mapzone.fragment;

import android.content.Context;

import androidx.viewpager.widget.ViewPager;

import com.draderio.core.data.table.CheckErrorRecord;
import com.calvira.dradavo.error.StartupTask;

class PageChangeListener implements ViewPager.OnPageChangeListener {
    /**
     * Last selected page index, starting at 0; read when scrolling goes idle.
     */
    int position;
    final QueryItemFragment fragment;

    PageChangeListener(QueryItemFragment fragment) {
        this.fragment = fragment;
        position = 0;
    }

    @Override
    public void onPageSelected(int po) {
        position = po;
        this.fragment.adapter.setCurrentPosition(po);
    }

    @Override
    public void onPageScrolled(int i, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 查询数据
        new StartupTask(this.fragment.getActivity()) {
            @Override
            public void run_try(Context t) throws Exception {
                // 滑动停止后加载当前页的数据
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    CheckErrorRecord dataRow = PageChangeListener.this.fragment.queryData.getDataRow(PageChangeListener.this.position);
                    PageChangeListener.this.fragment.adapter.updateRow(dataRow);
                }
            }
        };
    }
}
