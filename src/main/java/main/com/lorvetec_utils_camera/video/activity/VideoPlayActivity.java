/*
 * Shows a list of photo and video attachments, passed in the launching intent, as swipeable pages
 * in a ViewPager, opening at the intent's start index and keeping the title in step with the
 * selected page. Bottom-bar buttons page backward or forward, open a details dialog, or delete the
 * current item. Back and forward clicks are throttled by a short lock. Deletion is gated by
 * AdjunctConstants.photoDeleteControl and, in one mode, by the logged-in user. A confirmed delete
 * removes the item from the shared list, its file and its record, refreshes the pager, broadcasts
 * a "groupListen" intent and closes the screen once nothing is left.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import cn.dradavo.mapzoneloginmodule.LoginSet;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.AdjunctPagerAdapter;
import main.com.mapzone_utils_camera.model.MediaItem;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.download.ImageDownloader;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.RotateButton;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;

public class VideoPlayActivity extends CameraBaseActivity {

    /**
     * 显示到图片索引
     */
    private int showIndex;
    /**
     * viewPager
     */
    private ViewPager viewPager;
    /**
     * 适配器
     */
    public AdjunctPagerAdapter adapter;
    /**
     * 当前界面标题
     */
    private TextView titleView;
    /**
     * Previous and next buttons; lastButton also serves as the view that posts the delayed unlock
     * in lockClicks.
     */
    private RotateButton lastButton;
    private RotateButton nextButton;
    /**
     * One list backs both the pager adapter and every index lookup, so each removal here must be
     * followed by adapter.notifyDataSetChanged().
     */
    private ArrayList<MediaItem> adjunctList;

    /**
     * Stays -1 until the first onPageSelected call, and getCurrentIndex falls back to showIndex
     * while it does.
     */
    public int currentIndex = -1; // 当前索引

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // The layout must be set before loadData, because loadData looks up every view with
        // findViewById.
        setContentView(R.layout.activity_layout_show_adjunct);
        loadData();
    }

    /**
     * 获取ViewPager加载的Adapter
     */
    private void loadData() {
        // 获取Adjunct的列表
        adjunctList = (ArrayList<MediaItem>) this.getIntent().getSerializableExtra("adjunct_list");
        //获取加载的索引
        showIndex = (Integer) this.getIntent().getSerializableExtra("show_index");
        // 步骤一：获取一个ViewPager的实例
        viewPager = findViewById(R.id.vp_show_picture_and_video);

        this.titleView = this.findViewById(R.id.tv_title_show_adjunct_activity);

        View backView = this.findViewById(R.id.camera_title_back);

        ViewGroup bottomBar = (ViewGroup) this.findViewById(R.id.bottom_bar_show_adjunct_activity);

        backView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                closeActivity();
            }
        });

        // 设置标题
        String title = adjunctList.get(showIndex).getName();
        titleView.setText(title);

        // The adapter gets the same list object that deleteAdjunct later removes items from.
        adapter = new AdjunctPagerAdapter(this, adjunctList);
        viewPager.setAdapter(adapter);
        // 设置显示的索引
        viewPager.setCurrentItem(showIndex);
        // The listener is registered after setCurrentItem, so the initial page does not reach
        // onPageSelected and currentIndex keeps its -1 sentinel.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps up to two pages built on each side of the visible one.
        viewPager.setOffscreenPageLimit(2);

        bindBottomBar(bottomBar);

        // Only a warning: the page is still shown when the starting item's file is missing on
        // disk.
        if (adjunctList != null && adjunctList.size() > showIndex) {
            MediaItem adjunct = adjunctList.get(showIndex);
            if (adjunct != null) {
                String path = adjunct.getPath();
                File fq = new File(path);
                if (!fq.exists()) {
                    ImageDownloader.showMessage(context, "文件不存在!");
                }
            }
        }
    }

    /**
     * 绑定底部BarView
     *
     * @param bar
     */
    private void bindBottomBar(ViewGroup bar) {
        this.lastButton = (RotateButton) bar.findViewById(R.id.last_adjunct_show_adjunct_activity);
        this.nextButton = (RotateButton) bar.findViewById(R.id.next_adjunct_show_adjunct_activity);

        Button detailButton = (RotateButton) bar.findViewById(R.id.adjunct_details_show_adjunct_activity);

        Button deleteButton = (RotateButton) bar.findViewById(R.id.adjunct_delete_show_adjunct_activity);

        // The request code comes from the "REQUSTCODE" extra and defaults to 0. A value of 1000
        // hides the delete button.
        this.requestCode = getIntent().getIntExtra("REQUSTCODE", 0);
        if (this.requestCode == 1000) {
            deleteButton.setVisibility(View.GONE);
        }

        lastButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        detailButton.setOnClickListener(clickListener);
        deleteButton.setOnClickListener(clickListener);
    }

    private void closeActivity() {
        this.finish();
    }

    /**
     * One listener serves all four bottom-bar buttons and branches on the clicked view's id.
     */
    private SafeClickListener clickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.last_adjunct_show_adjunct_activity) {
                // Back and forward are ignored while navigationLocked is set. lockClicks sets it
                // before paging, so a rapid double tap moves only one page.
                if (!navigationLocked) {
                    lockClicks();
                    showPrevious();
                }
            } else if (id == R.id.next_adjunct_show_adjunct_activity) {
                if (!navigationLocked) {
                    lockClicks();
                    showNext();
                }
            } else if (id == R.id.adjunct_details_show_adjunct_activity) {
                showDetails();
            } else if (id == R.id.adjunct_delete_show_adjunct_activity) {
                // Uses the pager's live position, not the currentIndex field, so the item is
                // correct even before any page change.
                int currentIndex = viewPager.getCurrentItem();
                MediaItem adjunct = adjunctList.get(currentIndex);

                // Modes: "2" refuses deletion; "1" needs a login, and then either a matching
                // creator or an empty creator; "0", an empty setting or any other value goes
                // straight to the confirm dialog. For example, with mode "1" and creator "lee"
                // logged in as "lee", the dialog opens.
                String delControl = AdjunctConstants.photoDeleteControl;
                if (!TextUtils.isEmpty(delControl)) {
                    if (delControl.equalsIgnoreCase("2")) {
                        // 2为不允许删除附件
                        DialogHelper.getInstance();
                        DialogHelper.showMessage(VideoPlayActivity.this, "该程序配置为不允许删除附件。");
                    } else if (delControl.equalsIgnoreCase("1")) {
                        if (LoginSet.userLogin.isLogin()) {
                            String username = LoginSet.userLogin.getLoginInfo().getUserName();
                            String creator = adjunct.getCreator();
                            if (!TextUtils.isEmpty(creator)) {
                                // Case-sensitive comparison of the login name with the item's
                                // creator.
                                if (username.equals(creator)) {
                                    showDeleteDialog();
                                } else {
                                    DialogHelper.getInstance();
                                    DialogHelper.showMessage(VideoPlayActivity.this, "登录人员非附件作者，没有权限删除该附件。");
                                }
                            } else {
                                showDeleteDialog();
                            }
                        } else {
                            DialogHelper.getInstance();
                            DialogHelper.showMessage(VideoPlayActivity.this, "需要登录后才可以执行删除操作，已经配置仅附件的作者才有权限删除附件。");
                        }
                    } else if (delControl.equalsIgnoreCase("0")) {
                        showDeleteDialog();
                    } else {
                        showDeleteDialog();
                    }
                } else {
                    showDeleteDialog();
                }
            }
        }
    };

    // 删除
    private void showDeleteDialog() {
        // 对当前的附件进行删除操作
        int currentIndex = viewPager.getCurrentItem();
        MediaItem mediaItem = adjunctList.get(currentIndex);
        int mediType = mediaItem.getMediaType();
        // A media type of 1 is worded as a picture; any other type is worded as a video.
        String info = "是否删除当前浏览的" + (mediType == 1 ? "图片" : "视频") + "？";
        // The item is captured now, so the confirm button deletes this item even if the pager has
        // moved since.
        DialogHelper.showCancelableMessage(this, "删除", info, false, new ConfirmDeleteListener(mediaItem));
    }

    // 删除
    private class ConfirmDeleteListener extends DialogHelper.SafeClickListener {
        /**
         * Deletion runs only for the dialog's confirm button; any click dismisses the dialog.
         */
        private MediaItem adjunct;

        public ConfirmDeleteListener(MediaItem adjunct) {
            this.adjunct = adjunct;
        }

        @Override
        public void onClickListener_try(View v, Dialog dialog) {
            if (v.getId() == R.id.dialog_sure) {
                deleteAdjunct(adjunct);
            }
            dialog.dismiss();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // Updates the index, the title and the page holder's download in one place.
            // deleteAdjunct also calls it directly.
            currentIndex = position;
            String title = adjunctList.get(position).getName();
            titleView.setText(title);
            adapter.getPageHolder(currentIndex).startDownload();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    private void showPrevious() {
        int index = viewPager.getCurrentItem();
        // At index 0 a toast is shown instead of paging.
        if (index > 0) {
            viewPager.setCurrentItem(index - 1, true);
        } else {
            Toast.makeText(this.getBaseContext(), "当前已经是第一张。", Toast.LENGTH_LONG).show();
        }
    }

    private void showNext() {
        int currentIndex = viewPager.getCurrentItem();
        // The last valid index is count - 1. With 5 items at index 4, the toast is shown.
        if (currentIndex < viewPager.getAdapter().getCount() - 1)
            viewPager.setCurrentItem(currentIndex + 1, true);
        else
            Toast.makeText(this.getBaseContext(), "当前已经是最后一张。", Toast.LENGTH_LONG).show();
    }

    private void showDetails() {
        int currentIndex = viewPager.getCurrentItem();
        // The detail text comes from MPhotoShowActivity.getDetailText and is shown as a titled
        // message.
        MediaItem adjunct = adjunctList.get(currentIndex);
        String html = MPhotoShowActivity.getDetailText(this, adjunct);
        DialogHelper.showTitledMessage(this, "详情", html);
    }

    private boolean navigationLocked = false;

    /**
     * Sets the lock and schedules its release after MPhotoShowActivity.CLICK_DELAY, posted through
     * lastButton's message queue on the UI thread.
     */
    private void lockClicks() {
        navigationLocked = true;
        lastButton.postDelayed(new ContextTask(this) {
            @Override
            public void execute() {
                navigationLocked = false;
            }
        }, MPhotoShowActivity.CLICK_DELAY);
    }

    /**
     * Gives the position last reported by onPageSelected, or the start index if no page change has
     * happened yet.
     */
    public int getCurrentIndex() {
        if (currentIndex == -1) //显示的当前图片
            return this.showIndex;
        return currentIndex;
    }

    // 删除对应的附件信息
    private void deleteAdjunct(MediaItem adjunct) {
        // Removes the item from the shared list before anything else, so the size check below sees
        // the new count.
        adjunctList.remove(adjunct);
        File file = new File(adjunct.getPath());
        if (file.exists())
            file.delete();

        // 删除数据同步
        AdjunctRecord.AdjunctRecordBuilder builder = new AdjunctRecord.AdjunctRecordBuilder();
        // The sync record carries only the media type and the file name.
        builder.setType(adjunct.getMediaType());
        builder.setName(file.getName());
        AdjunctRecord record = builder.build();
        AdjunctManager.getInstance().delete(record);

        // Read before the adapter refresh so the position can be compared afterwards.
        int position = viewPager.getCurrentItem();
        // 刷新适配器
        adapter.notifyDataSetChanged();

        // 界面的刷新
        Intent intent = new Intent("groupListen");
        intent.putExtra(AdjunctConstants.KEY_ACTION, AdjunctConstants.ACTION_DELETE);// 删除操作
        intent.putExtra(AdjunctConstants.KEY_GROUP_ID, adjunct.getGroupId());
        intent.putExtra(AdjunctConstants.KEY_GROUP_KEY, adjunct.getGroupKey());
        sendBroadcast(intent);

        // If the pager stays on the same index after removal, ViewPager reports no page change, so
        // the listener is called by hand to refresh the title and the download. For example,
        // deleting B at index 1 from [A, B, C] leaves C at index 1.
        if (adjunctList.size() == 0) {
            Toast.makeText(getBaseContext(), "无图片预览", Toast.LENGTH_SHORT).show();
            this.finish();
        } else if (viewPager.getCurrentItem() == position) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Filled in bindBottomBar from the intent extra.
     */
    private int requestCode;
}
