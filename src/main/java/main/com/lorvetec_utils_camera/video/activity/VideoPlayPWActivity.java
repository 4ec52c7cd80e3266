/*
 * Shows a swipeable pager of image and video attachments passed in by intent, and lets the user
 * step through them, view details and delete them. initViews reads the list and start index,
 * builds the pager and wires the buttons. Page changes stop playback on the old page and start the
 * download on the new one. Deletion is gated by AdjunctConstants.photoDeleteControl and the login
 * state, then confirmed by a dialog. The confirmed delete removes the file and its record,
 * refreshes the pager, broadcasts the change, and closes the screen once nothing is left.
 */
package main.com.mapzone_utils_camera.video.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.error.ContextTask;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.adapter.AdjunctPagerAdapter;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MPhotoShowActivity;
import main.com.mapzone_utils_camera.wiget.RotateButton;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;

public class VideoPlayPWActivity extends CameraBaseActivity {
    private RotateButton lastButton, nextButton;
    private ViewPager viewPager;
    private AdjunctPagerAdapter adapter;
    private ArrayList<AdjunctItem> adjunctList;
    /**
     * Index of the item to open first, read from the "show_index" intent extra; it must be a valid
     * index into adjunctList.
     */
    private int showIndex;
    private TextView titleView;
    //当前选中的页
    public int currentPosition = -1;
    //上一张/下一张按钮防连点锁定
    private boolean navigationLocked = false;

    /**
     * The four bottom buttons share this listener and are told apart by view id; previous and next
     * only act while navigationLocked is false.
     */
    private SafeClickListener buttonClickListener = new SafeClickListener() {
        @Override
        public void onClick_try(View v) {
            int id = v.getId();
            if (id == R.id.last_adjunct_show_adjunct_activity) {
                if (!navigationLocked) {
                    // The lock is taken before the page moves, so a second tap inside the delay
                    // window is ignored.
                    disableClicksTemporarily();
                    showPrevious();
                }

            } else if (id == R.id.next_adjunct_show_adjunct_activity) {
                if (!navigationLocked) {
                    disableClicksTemporarily();
                    showNext();
                }
            } else if (id == R.id.adjunct_details_show_adjunct_activity) {
                showDetails();

            } else if (id == R.id.adjunct_delete_show_adjunct_activity) {

                // This local variable hides the currentPosition field, which stays unchanged here.
                int currentPosition = viewPager.getCurrentItem();
                AdjunctItem adjunct = adjunctList.get(currentPosition);

                // Policy values: empty, "0" or any unknown value allow deletion; "2" refuses; "1"
                // allows it only for the attachment's creator, or for anyone logged in when the
                // creator is empty. Each allowed case still goes through the confirmation dialog.
                if (TextUtils.isEmpty(AdjunctConstants.photoDeleteControl)) {//若配置为空可以删除
                    deleteCurrentAdjunct();
                } else if (AdjunctConstants.photoDeleteControl.equalsIgnoreCase("2")) {
                    // 2 不可以删除，直接弹窗显示
                    DialogHelper.getInstance().showMessage(
                            VideoPlayPWActivity.this, "该程序配置为不允许删除附件。");
                } else if (AdjunctConstants.photoDeleteControl.equalsIgnoreCase("1")) {
                    //1 配置为 仅所有者可以删除
                    if (LoginSet.userLogin.isLogin()) { // 已登录
                        String logName = LoginSet.userLogin.getLoginInfo().getUserName();
                        String userId = adjunct.getCreator();
                        if (TextUtils.isEmpty(userId)) {//附件创建者为空，可以删除
                            deleteCurrentAdjunct();
                        } else {
                            // The login name and the creator are compared case-sensitively, so
                            // "Alice" and "alice" do not match.
                            if (logName.equals(userId)) {
                                deleteCurrentAdjunct();
                            } else {
                                DialogHelper.getInstance().showMessage(
                                        VideoPlayPWActivity.this, "登录人员非附件作者，没有权限删除该附件。");
                            }
                        }
                    } else {//未登录
                        DialogHelper.getInstance().showMessage(
                                VideoPlayPWActivity.this, "需要登录后才可以执行删除操作，已经配置仅附件的作者才有权限删除附件。");
                    }
                } else if (AdjunctConstants.photoDeleteControl.equalsIgnoreCase("0")) {
                    // 为0，就是都可以删除
                    deleteCurrentAdjunct();
                } else {
                    //都可以删除
                    deleteCurrentAdjunct();
                }
            }
        }
    };
    /**
     * Keeps the title and the per-page holders in step with the selected page; only onPageSelected
     * does any work.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {
            // The value -1 means no page has been shown yet, so there is no earlier page to
            // hide.
            if (currentPosition != -1) {
                // Stops playback on the page being left before the field is overwritten, so the
                // old holder is still reachable.
                adapter.getPageHolder(currentPosition).stopPlayback();
            }

            currentPosition = position;
            String time = adjunctList.get(position).getFileName();
            titleView.setText(time);
            // Starts loading the newly selected item; the title has already been set to its file
            // name.
            adapter.getPageHolder(currentPosition).startDownload();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };


    /**
     * 删除图片或者视频
     */
    private void deleteCurrentAdjunct() {
        int currentPosition = viewPager.getCurrentItem();
        AdjunctItem adjunct = adjunctList.get(currentPosition);
        // A media type of 1 makes the prompt say image; every other value is treated as video.
        int mediaType = adjunct.getMediaType();//1 图片，其他为视频
        String msg = (mediaType == 1) ? "图片" : "视频";
        // 添加一个删除确认的Dialog
        DialogHelper.showCancelableMessage(this, "删除",
                "是否删除当前浏览的" + msg + "？",
                false, new DeleteDialogListener(adjunct));
    }

    private void exit() {
        finish();
    }

    private String getCustomPhotoPath() {
        // Reads the user's custom photo subfolder and returns an empty string when none is stored,
        // which makes getAdjunctPath fall through to its other branches.
        SharedPreferences sharedPreferences = getSharedPreferences("MAPZONE_3_SETTING", MODE_PRIVATE);
        String saveCamerPath = "";
        if (sharedPreferences != null) {
            saveCamerPath = sharedPreferences.getString("CUSTOMPHOTOPATH", "");
        }
        return saveCamerPath;
    }

    /**
     * @Title: initBottomButtons
     * @Description: 初始化底部按钮
     */
    private void initBottomButtons(ViewGroup bottomBar) {
        lastButton = bottomBar
                .findViewById(R.id.last_adjunct_show_adjunct_activity);
        nextButton = bottomBar
                .findViewById(R.id.next_adjunct_show_adjunct_activity);
        // The detail and delete buttons are cast to RotateButton, so the layout must declare them
        // with that type.
        Button detailButton = (RotateButton) bottomBar
                .findViewById(R.id.adjunct_details_show_adjunct_activity);
        Button deleteButton = (RotateButton) bottomBar
                .findViewById(R.id.adjunct_delete_show_adjunct_activity);
        lastButton.setOnClickListener(buttonClickListener);
        nextButton.setOnClickListener(buttonClickListener);
        detailButton.setOnClickListener(buttonClickListener);
        deleteButton.setOnClickListener(buttonClickListener);
    }

    private void initViews() {
        // The list is taken from the "adjunct_list" extra and then edited in place when items are
        // deleted.
        adjunctList = (ArrayList<AdjunctItem>) getIntent().getSerializableExtra("adjunct_list");
        // Unboxing the Integer means a missing "show_index" extra throws instead of defaulting to
        // 0.
        showIndex = (Integer) getIntent().getSerializableExtra("show_index");

        viewPager = findViewById(R.id.vp_show_picture_and_video);//预览页
        titleView = findViewById(R.id.tv_title_show_adjunct_activity);//顶部标题

        View title_back = findViewById(R.id.camera_title_back);//退出界面按钮
        ViewGroup bottomBar = findViewById(R.id.bottom_bar_show_adjunct_activity);//底部按钮


        title_back.setOnClickListener(new SafeClickListener() {
            @Override
            public void onClick_try(View v) {
                exit();
            }
        });
        titleView.setText(adjunctList.get(showIndex).getFileName());

        //图片预览界面
        adapter = new AdjunctPagerAdapter(this, adjunctList);
        viewPager.setAdapter(adapter);
        // The listener is added only after the start page is set, so that first selection does not
        // fire onPageSelected. The field is set by hand so the first swipe stops the right holder.
        viewPager.setCurrentItem(showIndex);
        currentPosition = showIndex;
        viewPager.addOnPageChangeListener(pageChangeListener);
        initBottomButtons(bottomBar);
    }

    /**
     * @Title: showPrevious
     * @Description: 显示上一张
     */
    private void showPrevious() {
        int curIndex = viewPager.getCurrentItem();
        // With 3 items, index 0 shows the "first item" toast and index 2 moves to index 1.
        if (curIndex > 0) {
            viewPager.setCurrentItem(curIndex - 1, true);
        } else {
            Toast.makeText(getBaseContext(), "当前已经是第一张。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @Title: showNext
     * @Description: 显示下一张
     */
    private void showNext() {
        int curIndex = viewPager.getCurrentItem();
        // With 3 items the last index is 2, so index 2 shows the "last item" toast and index 1
        // moves to 2.
        if (curIndex < viewPager.getAdapter().getCount() - 1) {
            viewPager.setCurrentItem(curIndex + 1, true);
        } else {
            Toast.makeText(getBaseContext(), "当前已经是最后一张。", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @Title: showDetails
     * @Description: 显示详情
     */
    private void showDetails() {
        int currentPosition = viewPager.getCurrentItem();
        AdjunctItem adjunct = adjunctList.get(currentPosition);
        DialogHelper.showTitledMessage(this, "详情", MPhotoShowActivity.getAdjunctDetails(this, adjunct, getAdjunctPath(adjunct)));
    }

    /**
     * @Title: disableClicksTemporarily
     * @Description: 按钮连续点击
     */
    private void disableClicksTemporarily() {
        navigationLocked = true;
        // The task is posted on the previous button's view, and the lock is released when the task
        // runs after MPhotoShowActivity.CLICK_DELAY.
        lastButton.postDelayed(new ContextTask(this) {
            @Override
            public void execute() {
                navigationLocked = false;
            }
        }, MPhotoShowActivity.CLICK_DELAY);
    }

    private void deleteAdjunct(AdjunctItem adjunct) {
        // The item is removed from the list before notifyDataSetChanged, so the adapter sees the
        // shorter list.
        adjunctList.remove(adjunct);
        // The file path is the attachment folder from getAdjunctPath plus the stored file name. A
        // file that is already gone is skipped, but its record is still deleted.
        File file = new File(getAdjunctPath(adjunct) + "/" + adjunct.getFileName());
        if (file.exists()) {
            file.delete();
        }

        // The record is built from only the media type and the file name, so AdjunctManager
        // matches the record on those two fields.
        AdjunctRecord.AdjunctRecordBuilder builder = new AdjunctRecord.AdjunctRecordBuilder();
        builder.setMediaType(adjunct.getMediaType());
        builder.setFileName(file.getName());
        AdjunctRecord record = builder.build();
        AdjunctManager.getInstance().delete(record);

        adapter.notifyDataSetChanged();
        // Re-reads the pager position after the refresh, so the next page change stops the holder
        // that is now showing.
        currentPosition = viewPager.getCurrentItem();

        // Tells listeners on "groupListen" which attachment type and folder changed, so they can
        // refresh.
        Intent intent = new Intent("groupListen");
        intent.putExtra(AdjunctConstants.broadcastKey, AdjunctConstants.broadcastValue);
        intent.putExtra(AdjunctConstants.extraType, adjunct.getAdjunctType());
        intent.putExtra(AdjunctConstants.extraName, adjunct.getFolderName());
        sendBroadcast(intent);

        // The screen closes only once the last attachment is deleted; otherwise the pager stays on
        // the item that slid into place.
        if (adjunctList.size() == 0) {
            // 没有附件可显示的才退出
            Toast.makeText(getBaseContext(), "无图片预览", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Example: custom path "pics", workspace "/ws" and folder "f1" give "/ws/pics/f1". Without a
     * custom path but with a map key, the path is "/ws/附件/f1".
     */
    public String getAdjunctPath(AdjunctItem adjunctItem) {
        AppSettings settings = AppSettings.getInstance();
        String path;
        String customPath = getCustomPhotoPath();
        if (!TextUtils.isEmpty(customPath)) {
            path = settings.getWorkspaceDir() + File.separator + customPath + File.separator + adjunctItem.getFolderName();
        } else if (!TextUtils.isEmpty(settings.getMapKey())) {
            path = settings.getWorkspaceDir() + File.separator + "附件" + File.separator + adjunctItem.getFolderName();
        } else {
            // This fallback ignores the item's folder name and points every item at one shared
            // photo directory under the base dir.
            path = settings.getBaseDir() + "/" + "照片" + "/";
        }
        return path;
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_layout_show_adjunct);
        initViews();
    }

    /**
     * 文件删除对话框监听
     */
    private class DeleteDialogListener extends DialogHelper.SafeClickListener {
        private AdjunctItem adjunct;  // 当前浏览的图片

        public DeleteDialogListener(AdjunctItem adjunct) {
            super();
            this.adjunct = adjunct;
        }

        @Override
        public void onClickListener_try(View v, Dialog dialog) {
            // Only the confirm button deletes; the dialog closes whichever button is pressed.
            if (v.getId() == R.id.dialog_sure) {
                deleteAdjunct(adjunct);
            }
            dialog.dismiss();
        }
    }

}
