/*
 * Adds a title bar to MzTryActivity. onInitialize replaces the window layout with a base frame
 * that holds a toolbar, back control, title, menu strip and content area. setContentView then puts
 * each subclass layout inside that area. Menu entries are kept in a list, and the strip is rebuilt
 * from scratch after every add or remove, along with a text-to-view map for lookups. A back click
 * goes through isBackIntercepted, canRetry and retry. Fragments can be swapped into a chosen
 * container. The views only exist once super.onInitialize has run.
 */
package com.calvira.dradavo.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calvira.R;
import com.calvira.dradavo.cache.ChoiceItem;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class MzTitleBarActivity extends MzTryActivity {


    private TextView titleView;
    private View backContainer;
    ImageView backButton;
    private LinearLayout menuContainer;
    /**
     * This list is the source for the strip; refreshMenu rebuilds every view from it.
     */
    private List<ChoiceItem> menuItems;
    /**
     * Keyed by item text and rebuilt with the strip. For equal texts the earliest-inserted item
     * wins, because it is put last.
     */
    private HashMap<String, View> menuViews;
    protected LinearLayout contentView;
    private View toolbar;

    private SafeClickListener tryClickListener;
    private int fragmentContainerId;

    public MzTitleBarActivity() {
        // -1 means no container is set, so showFragment does nothing until setFragmentContainerId
        // is called.
        this.fragmentContainerId = -1;
        this.menuItems = new ArrayList<>();
        this.menuViews = new HashMap<>();
        // Back-click handler. It does nothing when back is intercepted or canRetry is false;
        // otherwise it calls retry, which in MzTryActivity finishes the activity.
        this.tryClickListener = new SafeClickListener() {
            @Override
            public void onClick_try(View view) {
                if (!MzTitleBarActivity.this.isBackIntercepted()) {
                    if (!MzTitleBarActivity.this.canRetry()) {
                        return;
                    }

                    MzTitleBarActivity.this.retry();
                }
            }
        };
    }

    private void refreshMenu() {
        // Clearing first means each change rebuilds everything from menuItems without leaving
        // duplicates.
        this.menuContainer.removeAllViews();
        this.menuViews.clear();

        // items are laid out in reverse order of insertion
        for (int i = this.menuItems.size() - 1; i >= 0; --i) {
            ChoiceItem item = this.menuItems.get(i);
            // An item that brings its own view is added as it is and tagged with the item.
            if (item.getView() != null) {
                this.menuContainer.addView(item.getView());
                item.getView().setTag(item);
                this.menuViews.put(item.getText(), item.getView());
            } else {
                View menuItem;
                // An item with an index gets an image button that shows that image resource; any
                // other item gets a text button. In both cases getData is the click listener.
                if (item.hasIndex()) {
                    menuItem = LayoutInflater.from(this.context).inflate(R.layout.menu_more_button, this.menuContainer, false);
                    menuItem.setOnClickListener(item.getData());
                    ((ImageButton) menuItem).setImageResource(item.getIndex());
                    menuItem.setTag(item);
                    this.menuViews.put(item.getText(), menuItem);
                    this.menuContainer.addView(menuItem);
                } else {
                    menuItem = LayoutInflater.from(this.context).inflate(R.layout.menu_button, this.menuContainer, false);
                    ((TextView) menuItem).setText(item.getText());
                    menuItem.setOnClickListener(item.getData());
                    menuItem.setTag(item);
                    this.menuViews.put(item.getText(), menuItem);
                    this.menuContainer.addView(menuItem);
                }
            }
        }

        this.menuContainer.invalidate();
    }

    private void initView() {
        // Calls super because this class's own setContentView only adds layouts inside the base
        // frame set here.
        super.setContentView(R.layout.content_layout_acitivty_base);
        // Must come after the frame is set, since it looks up the status-bar spacer view inside
        // it.
        applyTranslucentStatusBar();
        this.titleView = (TextView) this.findClickableView(R.id.tv_title_base_activity);
        this.backContainer = this.findClickableView(R.id.tool_bar_back);
        this.backButton = (ImageView) this.findClickableView(R.id.btn_title_base_activity);
        // Replaces any listener that findClickableView put on the back views.
        this.setBackClickListener(this.tryClickListener);
        this.menuContainer = (LinearLayout) this.findViewById(R.id.menu_bar_activity_base);
        this.toolbar = this.findViewById(R.id.toolbar_activity_base);
        // The getToolbarVisibility hook is read only here; later changes need setToolbarVisible.
        this.toolbar.setVisibility(this.getToolbarVisibility());
        this.contentView = (LinearLayout) this.findViewById(R.id.content_view_activity_base);
        this.getWindow().setBackgroundDrawable(null);
    }

    public void hideBackButton() {
        this.backContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        this.initView();
    }

    public void addMenuButton(View view) {
        this.menuItems.add(new ChoiceItem(view));
        this.refreshMenu();
    }

    /**
     * The index follows insertion order, not the reversed layout. An out-of-range index makes
     * List.remove throw.
     */
    public void removeMenuItem(int index) {
        this.menuItems.remove(index);
        this.refreshMenu();
    }

    public void setFragmentContainerId(int id) {
        this.fragmentContainerId = id;
    }

    public View findMenuView(String key) {
        return this.menuViews.get(key);
    }

    /**
     * Removes only the first item whose text equals key.
     */
    public boolean removeMenuItemByKey(String key) {
        for (int i = 0; i < this.menuItems.size(); ++i) {
            if (this.menuItems.get(i).getText().equals(key)) {
                this.removeMenuItem(i);
                return true;
            }
        }

        return false;
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with the content area as parent, but not attached, gives the view that
        // parent's layout params. contentView must already exist.
        View view = LayoutInflater.from(this.context).inflate(layoutResID, this.contentView, false);
        this.contentView.addView(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        this.titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        this.setTitle(this.getText(titleId));
    }

    public void setBackClickListener(View.OnClickListener listener) {
        this.backButton.setOnClickListener(listener);
        this.backContainer.setOnClickListener(listener);
    }

    public void setToolbarVisible(boolean visible) {
        if (visible) {
            this.toolbar.setVisibility(View.VISIBLE);
        } else {
            this.toolbar.setVisibility(View.GONE);
        }

    }

    public void addMenuItem(ChoiceItem item) {
        this.menuItems.add(item);
        this.refreshMenu();
    }

    public void addMenuItems(List<ChoiceItem> items) {
        this.menuItems.addAll(items);
        this.refreshMenu();
    }

    public void addTextMenuItem(String title, SafeClickListener listener) {
        this.menuItems.add(new ChoiceItem(title, listener));
        this.refreshMenu();
    }

    public void addIconMenuItem(int resId, SafeClickListener listener) {
        this.menuItems.add(new ChoiceItem(resId, listener));
        this.refreshMenu();
    }

    public void showFragment(Fragment fragment) {
        if (this.fragmentContainerId != -1) {
            FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(this.fragmentContainerId, fragment);
            // commit throws if the activity state has already been saved.
            fragmentTransaction.commit();
        }
    }

    public void replaceFragment(int containerId, Fragment fragment) {
        FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerId, fragment);
        // Unlike showFragment, this commit does not throw after the state is saved, but the change
        // can be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Hook for subclasses; the value is read once, while the views are built.
     */
    protected int getToolbarVisibility() {
        return View.VISIBLE;
    }
}
