// Stand-in for androidx.viewpager.widget.ViewPager (AndroidX ViewPager library): shows its
// adapter's pages side by side, one screen wide, keeps the current page and offscreenPageLimit
// pages on each side instantiated, pages by swiping or setCurrentItem, and tells its listeners.
// Only the members the program calls.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    private final SparseArray<Object> mItems = new SparseArray<>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private OnPageChangeListener mListener;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (int i = 0; i < mItems.size(); i++) {
                mAdapter.destroyItem(this, mItems.keyAt(i), mItems.valueAt(i));
            }
            mItems.clear();
            mAdapter.mViewPager = null;
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.mViewPager = this;
            populate();
        }
        scrollTo(0, 0);
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    @Deprecated
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, false);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        // smoothScroll is ignored and the page jumps at once, where the library animates it.
        scrollTo(item * getWidth(), 0);
        for (OnPageChangeListener l : listeners()) {
            if (changed) {
                l.onPageSelected(item);
            }
            l.onPageScrolled(item, 0, 0);
        }
    }

    void dataSetChanged() {
        // Every page is destroyed and made again. The library asks getItemPosition, which gives
        // POSITION_UNCHANGED by default, and keeps the pages whose position stays.
        for (int i = mItems.size() - 1; i >= 0; i--) {
            mAdapter.destroyItem(this, mItems.keyAt(i), mItems.valueAt(i));
        }
        mItems.clear();
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        populate();
    }

    private ArrayList<OnPageChangeListener> listeners() {
        ArrayList<OnPageChangeListener> all = new ArrayList<>(mListeners);
        if (mListener != null) {
            all.add(mListener);
        }
        return all;
    }

    /** Instantiates the pages within the offscreen limit of the current one and destroys the rest. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        int first = Math.max(0, mCurItem - mOffscreenPageLimit);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + mOffscreenPageLimit);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            int position = mItems.keyAt(i);
            if (position < first || position > last) {
                mAdapter.destroyItem(this, position, mItems.valueAt(i));
                mItems.removeAt(i);
            }
        }
        for (int position = first; position <= last; position++) {
            if (mItems.get(position) == null) {
                mItems.put(position, mAdapter.instantiateItem(this, position));
            }
        }
        requestLayout();
    }

    private int positionOf(View child) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mAdapter.isViewFromObject(child, mItems.valueAt(i))) {
                return mItems.keyAt(i);
            }
        }
        return -1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int position = positionOf(child);
            if (position >= 0) {
                int left = position * width + getPaddingLeft();
                child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        scrollTo(mCurItem * width, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = mLastX = ev.getX();
            return false;
        }
        // The slop is a fixed 16 pixels here, where the library uses the device's scaled paging
        // touch slop.
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > 16;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || getWidth() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    mDragging = true;
                    for (OnPageChangeListener l : listeners()) {
                        l.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
                    }
                }
                int max = (mAdapter.getCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - ev.getX()))), 0);
                mLastX = ev.getX();
                int page = getScrollX() / getWidth();
                int offset = getScrollX() - page * getWidth();
                for (OnPageChangeListener l : listeners()) {
                    l.onPageScrolled(page, offset / (float) getWidth(), offset);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release the stub snaps at once to the nearest page by distance alone. The
                // library also weighs fling velocity, scrolls there smoothly, and reports
                // SCROLL_STATE_SETTLING before idle.
                int target = Math.round(getScrollX() / (float) getWidth());
                if (mDragging) {
                    mDragging = false;
                    setCurrentItem(target, true);
                    for (OnPageChangeListener l : listeners()) {
                        l.onPageScrollStateChanged(SCROLL_STATE_IDLE);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
