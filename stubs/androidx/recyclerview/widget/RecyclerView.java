// Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView library): a
// scrolling list that makes and binds a ViewHolder for each of its adapter's items (holders of a
// view type are reused on each rebind), lets its LayoutManager place them, applies its item
// decorations, and scrolls by dragging. Only the members the program calls.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class RecyclerView extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final ArrayList<ViewHolder> mHolders = new ArrayList<>();
    private final State mState = new State();
    private boolean mDataChanged;
    private int mScrollState = SCROLL_STATE_IDLE;
    private float mLastTouch;
    int mContentWidth;
    int mContentHeight;

    private final Runnable mObserver = () -> {
        mDataChanged = true;
        requestLayout();
        invalidate();
    };

    public RecyclerView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservers.remove(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mObservers.add(mObserver);
        }
        removeAllViews();
        mHolders.clear();
        scrollTo(0, 0);
        mObserver.run();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        layout.mRecyclerView = this;
        mObserver.run();
    }


    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
        mObserver.run();
    }

    @Deprecated
    public void setOnScrollListener(OnScrollListener listener) {
        mScrollListeners.clear();
        if (listener != null) {
            mScrollListeners.add(listener);
        }
    }

    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder.mPosition;
            }
        }
        return NO_POSITION;
    }

    public void scrollToPosition(int position) {
        scrollToPosition(position, 0);
    }

    void scrollToPosition(int position, int offset) {
        if (mDataChanged) {
            measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
            layout(getLeft(), getTop(), getRight(), getBottom());
        }
        if (position >= 0 && position < mHolders.size()) {
            // The stub brings the item's top edge (or left edge, when horizontal) to the start of
            // the padding, as far as the content allows. The library's LinearLayoutManager scrolls
            // only as far as needed to make the item visible.
            View v = mHolders.get(position).itemView;
            boolean vertical = mLayout == null || mLayout.mOrientation == VERTICAL;
            scrollWithin(vertical ? 0 : v.getLeft() - getPaddingLeft() - offset,
                    vertical ? v.getTop() - getPaddingTop() - offset : 0);
        }
    }

    /** Makes or reuses a holder for every item and binds it, when the adapter said its data changed. */
    private void rebindIfChanged() {
        if (!mDataChanged) {
            return;
        }
        mDataChanged = false;
        SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();
        for (ViewHolder holder : mHolders) {
            ArrayList<ViewHolder> list = pool.get(holder.mItemViewType);
            if (list == null) {
                list = new ArrayList<>();
                pool.put(holder.mItemViewType, list);
            }
            list.add(holder);
        }
        removeAllViewsInLayout();
        mHolders.clear();
        // Every item gets a bound holder and a child view at once. The library binds only the
        // items its LayoutManager shows and recycles the rest.
        int count = mAdapter != null ? mAdapter.getItemCount() : 0;
        for (int position = 0; position < count; position++) {
            int type = mAdapter.getItemViewType(position);
            ArrayList<ViewHolder> list = pool.get(type);
            ViewHolder holder = list != null && !list.isEmpty() ? list.remove(list.size() - 1)
                    : mAdapter.onCreateViewHolder(this, type);
            holder.mItemViewType = type;
            holder.mPosition = position;
            holder.mOwner = this;
            mAdapter.onBindViewHolder(holder, position);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            addViewInLayout(holder.itemView, -1, lp == null ? generateDefaultLayoutParams()
                    : checkLayoutParams(lp) ? lp : generateLayoutParams(lp), true);
            mHolders.add(holder);
        }
    }

    Rect offsetsOf(View child) {
        Rect total = new Rect();
        Rect one = new Rect();
        for (ItemDecoration decoration : mDecorations) {
            one.setEmpty();
            decoration.getItemOffsets(one, child, this, mState);
            total.left += one.left;
            total.top += one.top;
            total.right += one.right;
            total.bottom += one.bottom;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        rebindIfChanged();
        int width = MeasureSpec.getSize(widthSpec);
        if (mLayout != null) {
            mLayout.measureAndPlace(this, width - getPaddingLeft() - getPaddingRight());
        } else {
            mContentWidth = 0;
            mContentHeight = 0;
        }
        int wantedWidth = mContentWidth + getPaddingLeft() + getPaddingRight();
        int wantedHeight = mContentHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED ? wantedWidth : width,
                resolveSize(wantedHeight, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.mLeft;
            int top = getPaddingTop() + lp.mTop;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        scrollWithin(getScrollX(), getScrollY());
    }

    private void scrollWithin(int x, int y) {
        int maxX = Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
        int maxY = Math.max(0, mContentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
        // The stub scrolls with the View's own scroll offset, so getScrollX and getScrollY change
        // and scrollTo works. The library keeps both at zero, ignores scrollTo with a logged
        // warning, and scrolls by moving its children.
        scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decoration : mDecorations) {
            decoration.onDraw(c, this, mState);
        }
    }

    /**
     * Dragging starts with the first pixel of motion and stops dead on release, with no touch
     * slop, fling or SCROLL_STATE_SETTLING. Without an onInterceptTouchEvent override, a child
     * that takes the touch keeps the list from scrolling. The library has all of these.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean vertical = mLayout == null || mLayout.mOrientation == VERTICAL;
        float pos = vertical ? e.getY() : e.getX();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch = pos;
                return true;
            case MotionEvent.ACTION_MOVE:
                int delta = (int) (mLastTouch - pos);
                mLastTouch = pos;
                if (delta != 0) {
                    setScrollState(SCROLL_STATE_DRAGGING);
                    int oldX = getScrollX();
                    int oldY = getScrollY();
                    scrollWithin(oldX + (vertical ? 0 : delta), oldY + (vertical ? delta : 0));
                    for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
                        l.onScrolled(this, getScrollX() - oldX, getScrollY() - oldY);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setScrollState(SCROLL_STATE_IDLE);
                return true;
            default:
                return super.onTouchEvent(e);
        }
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            for (OnScrollListener l : new ArrayList<>(mScrollListeners)) {
                l.onScrollStateChanged(this, state);
            }
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /** A child's layout parameters, with the offset its LayoutManager gave it in the content. */
    public static class LayoutParams extends MarginLayoutParams {
        int mLeft;
        int mTop;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** What the decorations are told of the list while they measure and draw. */
    public static class State {
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final ArrayList<Runnable> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            for (Runnable observer : new ArrayList<>(mObservers)) {
                observer.run();
            }
        }

        /**
         * Any item change rebinds the whole list in this stub, and so does notifyItemRangeChanged.
         * The library rebinds only the items named and leaves the rest as they are.
         */
        public final void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        RecyclerView mOwner;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mOwner != null && mOwner.mDataChanged ? NO_POSITION : mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }
    }

    public abstract static class ItemDecoration {
        public void onDraw(Canvas c, RecyclerView parent, State state) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    /** Places the children: measures each one and gives it its offset within the content. */
    public abstract static class LayoutManager {
        int mOrientation = VERTICAL;
        RecyclerView mRecyclerView;

        public int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        public View getChildAt(int index) {
            return mRecyclerView != null ? mRecyclerView.getChildAt(index) : null;
        }

        public int getPosition(View view) {
            return mRecyclerView.getChildAdapterPosition(view);
        }

        /** Measures every child, sets its offset, and sets the parent's content size. */
        abstract void measureAndPlace(RecyclerView parent, int width);

        static void place(View child, int left, int top) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.mLeft = left;
            lp.mTop = top;
        }

        static void measure(RecyclerView parent, View child, int cellWidth, boolean wrapWidth) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int widthSpec = wrapWidth || lp.width == ViewGroup.LayoutParams.WRAP_CONTENT
                    ? MeasureSpec.makeMeasureSpec(cellWidth, wrapWidth ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(lp.width >= 0 ? lp.width : cellWidth, MeasureSpec.EXACTLY);
            int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, heightSpec);
        }
    }
}
