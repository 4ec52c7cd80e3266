// Stand-in for androidx.fragment.app.FragmentTabHost (AndroidX Fragment library): a TabHost whose
// tabs show fragments, made from the tab's class on first selection and then shown and hidden
// in the real content container by fragment transactions; its tab bar (the TabWidget) holds the
// indicators and switches tabs on their click. Only the members the program calls.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.ArrayList;

public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    private OnTabChangeListener mOnTabChangeListener;
    private TabInfo mLastTab;

    public FragmentTabHost(Context context) {
        super(context, null);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When this builds the hierarchy, it adds no frame for the fragments, unlike AndroidX, whose
     * setup also adds one with id containerId. Here the containerId view has to be found through
     * the activity when a tab's fragment is first added, and is not checked at setup.
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        if (findViewById(android.R.id.tabs) == null) {
            LinearLayout column = new LinearLayout(context);
            column.setOrientation(LinearLayout.VERTICAL);
            addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            TabWidget tabs = new TabWidget(context);
            tabs.setId(android.R.id.tabs);
            tabs.setOrientation(TabWidget.HORIZONTAL);
            column.addView(tabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
            FrameLayout content = new FrameLayout(context);
            content.setId(android.R.id.tabcontent);
            column.addView(content, new LinearLayout.LayoutParams(0, 0, 0));
        }
        super.setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        super.setOnTabChangedListener(this);
    }

    @Override
    public void setOnTabChangedListener(OnTabChangeListener listener) {
        mOnTabChangeListener = listener;
    }

    public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
        tabSpec.setContent(tag -> {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        });
        mTabs.add(new TabInfo(tabSpec.getTag(), clss, args));
        addTab(tabSpec);
    }

    /** A tab's indicator goes into the tab bar (the TabWidget), which switches tabs on its click, as TabHost.addTab does. */
    @Override
    public void addView(View child) {
        TabWidget tabs = getTabWidget();
        if (tabs == null) super.addView(child);
        else tabs.addView(child);
    }

    @Override
    public View getCurrentTabView() {
        return getTabWidget() == null ? null : getTabWidget().getChildTabViewAt(getCurrentTab());
    }

    @Override
    public void onTabChanged(String tabId) {
        TabInfo newTab = null;
        for (TabInfo tab : mTabs) {
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (newTab != null && mLastTab != newTab) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            if (mLastTab != null && mLastTab.fragment != null) {
                // The old tab's fragment is hidden here and keeps its view. AndroidX detaches it
                // instead, which destroys its view, and attaches it again on reselection, which
                // creates the view anew.
                ft.hide(mLastTab.fragment);
            }
            if (newTab.fragment == null) {
                try {
                    newTab.fragment = (Fragment) newTab.clss.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Unable to instantiate fragment " + newTab.clss, e);
                }
                newTab.fragment.setArguments(newTab.args);
                // The fragment is added without a tag here, so it cannot be looked up by the tab's
                // tag as it can after AndroidX's add.
                ft.add(mContainerId, newTab.fragment);
            } else {
                ft.show(newTab.fragment);
            }
            mLastTab = newTab;
            ft.commit();
        }
        if (mOnTabChangeListener != null) {
            mOnTabChangeListener.onTabChanged(tabId);
        }
    }
}
