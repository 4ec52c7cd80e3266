/*
 * Provides the common list screen: a filter bar, a RecyclerView wrapped in a BounceLayout, and an
 * add button. initViews finds these views, attaches the bounce behaviour and routes clicks from
 * the add button and the ListManager through one SafeClickListener to the subclass's onViewClick.
 * Subclasses supply a CardListAdapter through setItemAdapter, and its selection is cleared
 * whenever scrolling settles.
 */
package com.lorvetec.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.listview.BounceCallback;
import com.lorvetec.common.listview.BounceLayout;
import com.lorvetec.common.listview.BounceRecyclerConfig;
import com.lorvetec.common.listview.EventForwardingHelper;
import com.lorvetec.common.listview.bottom.BottomBounceContent;
import com.lorvetec.common.listview.bottom.BottomBounceLayer;
import com.lorvetec.common.listview.top.TopBounceContent;
import com.lorvetec.common.listview.top.TopBounceLayer;
import com.lorvetec.common.model.CardListAdapter;
import com.lorvetec.common.model.ItemButton;
import com.lorvetec.common.view.ListManager;
import com.lorvetec.common.view.MzFilterBar;
import com.calvira.dradavo.base.MzTitleBarActivity;
import com.calvira.dradavo.task2.SafeClickListener;

public abstract class BaseListActivity extends MzTitleBarActivity implements
    MzFilterBar.FilterBarListener, BounceCallback {
    protected MzFilterBar filterBar;
    protected RecyclerView recyclerView;
    protected ListManager listManager;
    private View addButton;
    private CardListAdapter adapter;
    private BounceLayout bounceLayout;

    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View view) {
            onViewClick(view);
        }
    };

    public BaseListActivity() {
        new ItemButton(Integer.MAX_VALUE, "删除", -1, -651775);
    }

    /**
     * Must run after initViews, because bounceLayout is set there. 1 adds a top layer, 2 a bottom
     * layer and 3 both; any other value clears both.
     */
    public void setContentLayoutType(int type) {
        FrameLayout contentView = (FrameLayout) this
            .findViewById(R.id.fl_content_view_base_activity);
        if (type == 1) {
            bounceLayout.setLayer(new TopBounceContent(this), contentView);
        } else if (type == 2) {
            bounceLayout.setLayer(new BottomBounceContent(this), contentView);
        } else if (type == 3) {
            bounceLayout.setLayer(new TopBounceContent(this), contentView);
            bounceLayout.setLayer(new BottomBounceContent(this), contentView);
        } else {
            // The casts pick the top-layer and bottom-layer overloads, so passing null clears each
            // layer separately.
            bounceLayout.setLayer((TopBounceLayer) null, (ViewGroup) null);
            bounceLayout.setLayer((BottomBounceLayer) null, (ViewGroup) null);
        }
    }

    @Override
    protected boolean isBackIntercepted() {
        return false;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        setContentView(R.layout.activity_base_list);
        initViews(this);
    }

    protected void initViews(Context context) {
        bounceLayout = (BounceLayout) findViewById(R.id.bl_bounce_layout_base_list_activity);
        recyclerView = (RecyclerView) findViewById(R.id.ls_list_view_base_list_activity);
        filterBar = (MzFilterBar) findViewById(R.id.fb_filter_bar_base_list_activity);
        addButton = findViewById(R.id.fl_add_button_base_list_activity);

        bounceLayout.setEventForwardingHelper(new EventForwardingHelper() {
            // Returning true for every move means the BounceLayout intercepts regardless of
            // position or direction.
            @Override
            public boolean intercept(float x, float y, float dx, float dy) {
                return true;
            }
        });

        bounceLayout.attach(new BounceRecyclerConfig(), recyclerView);
        bounceLayout.setBounceCallBack(this);

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Selection is cleared only once scrolling comes to rest, and only after
                // setItemAdapter has supplied an adapter.
                if (adapter != null && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.clearSelection();
                }
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The ListManager shares the same click listener as the add button, so its clicks also
        // reach onViewClick.
        listManager = new ListManager(this);

        listManager.setClickListener(clickListener);

        filterBar.setFilterBarListen(this);

        addButton.setOnClickListener(clickListener);
    }

    /**
     * Keeps the adapter so the scroll listener can clear its selection; must be called after
     * initViews, since recyclerView is set there.
     */
    public void setItemAdapter(CardListAdapter adapter) {
        this.adapter = adapter;
        recyclerView.setAdapter(adapter);
    }

    protected abstract void onViewClick(View view);

}
