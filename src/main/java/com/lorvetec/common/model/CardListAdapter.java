/*
 * Turns a data count supplied by a subclass into a RecyclerView list of cards followed by one
 * footer row. It also overlays a row of menu buttons on a long-pressed card. Subclasses create and
 * bind card contents inside a shared card layout, while this class owns view types, click wiring
 * and the footer. Selection is a single position: a long press records it and refreshes the list,
 * binding attaches the menu to the matching card and strips it from others, and card or menu
 * clicks clear it. Each card view carries its position in a keyed tag that the listeners read
 * back.
 */
package com.lorvetec.common.model;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.view.TagTextView;
import com.calvira.dradavo.task2.SafeClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡片列表的Adapter<br/>
 * 卡片列表： 内容以卡片列表进行展示, 每个卡片内有具体的展示内容<br/>
 * 1.列表末尾带有FooterView<br/>
 * 2.支持长按操作MenuView<br/>
 * <br/>
 * 卡片视图参考CommonListCardView(item_common_list_card_view.xml)
 */
public abstract class CardListAdapter extends RecyclerView.Adapter {

    /**
     * FooterViewType
     */
    private static final int TYPE_FOOTER_VIEW = Integer.MAX_VALUE;

    /**
     * Context
     */
    protected Context context;

    /**
     * FooterView显示内容
     */
    private String footerText;

    /**
     * FooterView是否显示
     */
    private boolean footerVisible;

    /**
     * 卡片菜单项列表<br/>
     * 如果卡片菜单项为空，长按不显示菜单View
     */
    private List<ItemButton> items;

    /**
     * 卡片点击及菜单项点击事件监听
     */
    private ItemActionListener itemActionListener;

    /**
     * 已选中卡片Position，如果-1表示没有选中卡片
     */
    private int selectedPosition;

    /**
     * The adapter starts with no menu items, no selected card and a hidden footer. Long presses do
     * nothing until addMenuItem has been called at least once.
     */
    public CardListAdapter(Context context) {
        this.context = context;

        items = new ArrayList<>();
        selectedPosition = -1;
        footerVisible = false;
    }


    /**
     * The footer is always the last row because getItemCount adds one row after the data. With no
     * data, position 0 is the footer.
     */
    private boolean isFooterPosition(int position) {
        return position == getItemCount() - 1;
    }

    /**
     * TYPE_FOOTER_VIEW is Integer.MAX_VALUE, so getItemLayoutType must never return that value, or
     * those rows would be built as footers.
     */
    private boolean isFooterViewType(int viewType) {
        return viewType == TYPE_FOOTER_VIEW;
    }

    /**
     * 创建Item(卡片内容)ViewHolder<br/>
     * 传入的parent为卡片View, 创建的holder.itemView会配置卡片点击和长按事件<br/>
     *
     * @param parent   <>
     * @param viewType <>
     * @return <>
     */
    protected abstract RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType);

    /**
     * 绑定卡片内容数据<br/>
     * 主要是修改 holder.itemView 下面的对应的控件数据<br/>
     *
     * @param holder   <>
     * @param position <>
     */
    protected abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * 获取item(卡片内容)布局类型<br/>
     *
     * @param position <>
     * @return <>
     */
    protected abstract int getItemLayoutType(int position);

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View layoutView;
        RecyclerView.ViewHolder holder;

        if (isFooterViewType(viewType)) {
            // Footer holders get no click or long-click listeners, so tapping the footer reports
            // nothing.
            holder = createFooterViewHolder(parent);
        } else {
            // 卡片内容
            layoutView = LayoutInflater.from(context).inflate(R.layout.item_common_list_card_view, parent, false);
            // The subclass receives the inflated card layout as its parent. The itemView it
            // returns is what gets the listeners and the position tag, and attachMenu only adds a
            // menu when that itemView is a FrameLayout.
            holder = onCreateItemViewHolder((ViewGroup) layoutView, viewType);

            // 设置卡片View点击和长按事件
            holder.itemView.setOnClickListener(itemClickListener);
            holder.itemView.setOnLongClickListener(itemLongClickListener);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Footer text is only replaced when it is non-empty, so a null footerText leaves the
        // layout's own text. Visibility is reapplied from footerVisible on every bind.
        if (isFooterPosition(position)) {
            // 底部View
            // 设置内容和可见性
            if (!TextUtils.isEmpty(footerText)) {
                TextView tvTitle = holder.itemView.findViewById(R.id.tv_title_common_list_footer_view);
                tvTitle.setText(footerText);
            }
            holder.itemView.setVisibility(footerVisible ? View.VISIBLE : View.GONE);

        } else {
            // 卡片内容View
            onBindItemViewHolder(holder, position);

            // 设置卡片View的Position到Tag
            holder.itemView.setTag(R.dimen.tag_common_list_item_position, position);

            // 选中的卡片显示菜单，其他卡片移除菜单
            if (selectedPosition == position) {
                // attachMenu does nothing when the card already holds a menu, so rebinding the
                // selected card does not stack a second menu on it.
                attachMenu(holder.itemView, position);
            } else {
                // removeMenu also resets selectedPosition to -1 when it finds a menu created for the
                // selected position. Rebinding a recycled holder that showed the selected card's menu
                // for another position therefore clears the selection.
                removeMenu((ViewGroup) holder.itemView);
            }
        }
    }

    /**
     * With 3 data items, positions 0 to 2 use getItemLayoutType and position 3 returns
     * TYPE_FOOTER_VIEW.
     */
    @Override
    public final int getItemViewType(int position) {
        // 底部为FooterView类型，否则为卡片布局类型
        return isFooterPosition(position) ? TYPE_FOOTER_VIEW : getItemLayoutType(position);
    }

    /**
     * 获取数据数据个数<br/>
     *
     * @return <int>
     */
    protected abstract int getDataCount();

    @Override
    public final int getItemCount() {
        // The footer row is counted even when hidden. Hidden means GONE, so it takes no space.
        return getDataCount() + 1;
    }

    /**
     * 卡片菜单项点击事件监听器<br/>
     *
     * @param itemActionListener <>
     */
    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    /**
     * 卡片列表创建卡片的菜单项<br/>
     *
     * @param item <>
     */
    public void addMenuItem(ItemButton item) {
        // Every card shares the same menu item list. An item added while a menu is showing appears
        // only after that menu is rebuilt, because attachMenu keeps an existing menu view.
        items.add(item);
    }

    /**
     * 清除列表菜单操作
     */
    public void clearSelection() {
        // The list is refreshed only when something was selected, so calling this with no
        // selection triggers no redraw.
        if (selectedPosition >= 0) {
            selectedPosition = -1;
            notifyDataSetChanged();
        }
    }

    /**
     * 卡片长按事件监听器<br/>
     * 存在菜单项时，记录长按的卡片并刷新列表以显示其菜单
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            // 设置选中卡片
            // 刷新后其他卡片的菜单会被移除
            if (items.size() > 0) {
                // The position is read from the tag set at the card's last bind, not from a live
                // adapter position.
                selectedPosition = (int) v.getTag(R.dimen.tag_common_list_item_position);
                // notifyDataSetChanged rebinds all visible rows, which attaches the menu to this
                // card and removes it from the previously selected one.
                notifyDataSetChanged();
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

    };

    /**
     * 卡片点击事件监听器<br/>
     * 通过onItemActionLister向外暴露点击事件
     */
    private SafeClickListener itemClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {

            // With no listener set, card clicks do nothing, and they do not clear the selection
            // either.
            if (itemActionListener != null) {
                int position = (int) v.getTag(R.dimen.tag_common_list_item_position);
                // Clicking a different card clears the open menu before reporting the click.
                // Clicking the selected card keeps its menu and still reports the click.
                if (position != selectedPosition) {
                    clearSelection();
                }

                itemActionListener.onItemClick(v, position);
            }
        }
    };

    /**
     * 菜单项点击事件监听器<br/>
     * 通过onItemActionLister向外暴露点击事件
     */
    private SafeClickListener menuItemClickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {

            // The selection is cleared after every menu click, whether or not a listener is set.
            if (itemActionListener != null) {
                // The ItemButton and the card position both come from tags set in createMenuView.
                ItemButton cardItem = (ItemButton) v.getTag();
                int position = (int) v.getTag(R.dimen.tag_common_list_item_position);

                itemActionListener.onItemAction(v, cardItem, position);
            }

            // 清除列表菜单操作
            clearSelection();
        }

    };

    /**
     * 卡片内容点击事件和菜单项点击事件监听接口<br/>
     */
    public interface ItemActionListener {

        /**
         * 卡片菜单项点击事件回调<br/>
         *
         * @param v        - 菜单文本View
         * @param cardItem <>
         * @param position <>
         */
        void onItemAction(View v, ItemButton cardItem, int position);

        /**
         * item(卡片)点击事件回调
         *
         * @param v        - 卡片View
         * @param position <>
         */
        void onItemClick(View v, int position);

    }

    /**
     * 创建FooterViewHolder<br/>
     *
     * @param parent <>
     * @return <>
     */
    private RecyclerView.ViewHolder createFooterViewHolder(ViewGroup parent) {
        RecyclerView.ViewHolder holder;

        View layoutView = LayoutInflater.from(context).inflate(R.layout.item_common_list_footer_view, parent, false);

        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
        holder = new RecyclerView.ViewHolder(layoutView) {
        };
        return holder;
    }

    /**
     * 为卡片Item创建菜单<br/>
     *
     * @param items    <>
     * @param position -  设置点击事件需要用
     * @return <>
     */
    private View createMenuView(List<ItemButton> items, int position) {

        Context context = this.context;

        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);
        // The ARGB value is black at alpha 0x40 (64 of 255, about 25 percent), which dims the card
        // under the buttons.
        container.setBackgroundColor(0x40000000);
        // 垂直居中、居右显示
        container.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        // 设置Clickable, 阻止事件向下传递
        container.setClickable(true);
        // The container carries the card position so removeMenu can tell whether the menu it
        // strips belongs to the selected card.
        container.setTag(R.dimen.tag_common_list_item_position, position);

        // Sizes given in dp are converted to pixels with the screen density. For example, size 48
        // at density 2.0 gives 96 px square buttons with a 32 px right margin.
        float density = context.getResources().getDisplayMetrics().density;

        for (ItemButton item : items) {
            TagTextView btn = new TagTextView(context);
            btn.setBackgroundColor(item.getBackgroundColor());
            btn.setTextColor(item.getTextColor());
            btn.setText(item.getTitle());
            // 设置视图宽高,Margin
            int size = (int) (item.getSize() * density);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(0, 0, (int) (16 * density), 0);

            // 通过Tag传递菜单项
            btn.setTag(item);

            // 根据内容长度设置内边距
            int lenght = item.getTitle().length();
            // A title of length 4 gets 14 dp of padding on each side. Lengths 3 (odd) and 6 (over
            // 5) get 4 dp.
            if (lenght > 5 || lenght % 2 != 0) {
                // 较长或奇数长度的文本
                int padding = (int) (4 * density);
                btn.setPadding(padding, 0, padding, 0);
            } else {
                // 较短的偶数长度文本
                int padding = (int) (14 * density);
                btn.setPadding(padding, 0, padding, 0);
            }

            // 存储显示菜单的卡片索引
            btn.setTag(R.dimen.tag_common_list_item_position, position);
            // The plain tag holds the ItemButton and the keyed tag holds the card position; the
            // click listener reads both.
            btn.setOnClickListener(menuItemClickListener);

            // 菜单项添加到菜单布局中
            container.addView(btn, params);
        }
        return container;
    }

    /**
     * 设置卡片Item的菜单项<br/>
     *
     * @param cardView <>
     * @param position <>
     */
    private void attachMenu(View cardView, int position) {
        // Cards that already hold a menu are skipped. Cards whose view is not a FrameLayout
        // silently get no menu.
        if (cardView.getTag(R.dimen.tag_common_list_item_menu_view) == null && cardView instanceof FrameLayout) {
            FrameLayout card = (FrameLayout) cardView;
            View menuView = createMenuView(items, position);

            // 添加到布局
            card.addView(menuView);
            // 设置Tag
            card.setTag(R.dimen.tag_common_list_item_menu_view, menuView);
        }
    }

    /**
     * 移除Item菜单<br/>
     *
     * @param container <>
     */
    private void removeMenu(ViewGroup container) {
        // The menu view is stored as a keyed tag on the card, so a later bind can find and remove
        // it.
        Object tag = container.getTag(R.dimen.tag_common_list_item_menu_view);
        if (tag != null) {
            container.removeView((View) tag);
            // Clearing the tag lets attachMenu add a fresh menu on a later bind of this view.
            container.setTag(R.dimen.tag_common_list_item_menu_view, null);
            Object menuPosition = ((View) tag).getTag(R.dimen.tag_common_list_item_position);
            if (menuPosition != null && (int) menuPosition == selectedPosition) {
                selectedPosition = -1;
            }
        }
    }

}
