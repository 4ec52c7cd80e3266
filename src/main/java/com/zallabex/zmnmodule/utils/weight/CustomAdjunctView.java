/*
 * Shows the attachments of one record as a grid of thumbnails followed by one extra "add" cell.
 * setIds, setActivity and setTaskBean must be called before loadData, which sizes the columns from
 * the screen width, queries AdjunctManager by guid and binds an AdjunctAdapter. Tapping a
 * thumbnail opens ZmnVideoPlayActivity with the whole list. Tapping the add cell, only while
 * editable, shows a bottom popup whose camera and audio buttons launch a capture activity into a
 * folder built from tableId and guid, then set the task's data type to "3". Without the needed
 * permissions, a tap requests them with code 112 instead.
 */
package com.zallabex.zmnmodule.utils.weight;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.core.app.ActivityCompat;

import cn.dradavo.mapzone.project.ServiceUtils;

import com.lorvetec.common.R;
import com.lorvetec.common.activity.ZmnVideoPlayActivity;
import com.calvira.dradavo.common.AppSettings;
import com.zallabex.zmnmodule.activity.TaskFormActivity;
import com.zallabex.zmnmodule.bean.TaskSimpleBean;
import com.zallabex.zmnmodule.db.DatabaseManager;
import com.lorvetec.common.util.DensityUtils;
import app.settings.PreferenceKeys;

import java.io.File;
import java.util.ArrayList;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.audio.AudioRecorderActivity;
import main.com.mapzone_utils_camera.photo.loader.ImageLoader;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;
import main.java.com.mz_map_adjunct.AdjunctItem;
import main.java.com.mz_map_adjunct.AdjunctManager;

public class CustomAdjunctView extends NoScrollGridView {

    private Activity activity;
    private String guid;
    private String tableId;
    private Context context;
    private ArrayList<AdjunctItem> adjuncts = new ArrayList<>();
    private AdjunctAdapter adapter;
    /**
     * When false, the add cell ignores taps and the viewer is opened read-only.
     */
    public boolean editable = true;
    private TaskSimpleBean taskBean;
    /**
     * Requested with request code 112 whenever ServiceUtils.hasPermissions reports they are not
     * granted.
     */
    static String[] permissions = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    public CustomAdjunctView(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * 获取自定义的拍照路径
     */
    private String getCustomTakePhotoPath() {
        // Returns an empty string when no custom photo path has been saved under the preference
        // key.
        SharedPreferences shared = this.context.getSharedPreferences("MAPZONE_3_SETTING", Context.MODE_PRIVATE);
        String photoPath = "";
        if (shared != null) {
            photoPath = shared.getString(PreferenceKeys.KEY_CUSTOM_PHOTO_PATH, "");
        }
        return photoPath;
    }

    public void setActivity(TaskFormActivity mainActivity) {
        this.activity = mainActivity;
    }

    public void setEditable(boolean value) {
        this.editable = value;
    }

    public void setTaskBean(TaskSimpleBean TaskSimpleBean) {
        this.taskBean = TaskSimpleBean;
    }

    public void setWindowAlpha(float alpha) {
        // The context is cast to Activity, so this view must be created with an Activity context.
        Window window = ((Activity) this.context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        // Exactly 1 clears the dim flag and any other value adds it; the popup dims to 0.5 and its
        // dismiss listener restores 1.
        if (alpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(lp);

    }

    public void showPickerPopup() {
        View inflate = View.inflate(this.context, R.layout.select_image_item_pop, null);
        PopupWindow popupWindow = new PopupWindow(inflate,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.take_phtot_anim);
        // The dimming is undone only in the dismiss listener below, which runs for the cancel
        // button, the capture buttons and outside touches alike.
        setWindowAlpha(0.5f);
        popupWindow.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);


        Button takePhotoBtn = inflate.findViewById(R.id.item_popup_camera);
        Button takeAudioBtn = inflate.findViewById(R.id.item_popup_audio);
        Button cancelBtn = inflate.findViewById(R.id.item_popup_cancel);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupWindow window = popupWindow;
                if (window != null) {
                    window.dismiss();
                }
            }
        });

        takePhotoBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture activity is started first, then the popup is closed and the task row
                // is rewritten; taskBean must already be set or this throws.
                launchCapture("camera");
                PopupWindow window = popupWindow;
                if (window != null) {
                    window.dismiss();
                }
                taskBean.setDataType("3");
                ContentValues taskContent = DatabaseManager.getInstance().getSettingDao().toValues(taskBean);
                String[] args = new String[]{taskBean.getTaskId()};
                // The whole task row matching taskId is rewritten from the bean's current values,
                // not just the data type column.
                DatabaseManager.getInstance().getSettingDao().updateRow(taskContent, "taskId  = ?", args);
            }
        });

        takeAudioBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCapture("audio");
                PopupWindow window = popupWindow;
                if (window != null) {
                    window.dismiss();
                }
                taskBean.setDataType("3");
                ContentValues taskContent = DatabaseManager.getInstance().getSettingDao().toValues(taskBean);
                String[] args = new String[]{taskBean.getTaskId()};
                DatabaseManager.getInstance().getSettingDao().updateRow(taskContent, "taskId  = ?", args);
            }
        });

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });

    }


    public void setIds(String guid, String tableId) {
        this.guid = guid;
        this.tableId = tableId;
    }

    public CustomAdjunctView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void loadData() {
        //按屏幕宽度计算列数和列间距
        int columns = (int) (((context.getResources().getDisplayMetrics().widthPixels
                - context.getResources().getDisplayMetrics().density * 30) /
                (context.getResources().getDisplayMetrics().density * 90)));
        setNumColumns(columns);
        // The space left after 80dp per cell is split into columns + 1 gaps; in the same example
        // (1080 − 90 − 720) / 4 = 67.5, truncated to 67 px.
        int columnWidth = (int) ((context.getResources().getDisplayMetrics().widthPixels
                - context.getResources().getDisplayMetrics().density * 30 -
                columns * (context.getResources().getDisplayMetrics().density * 80))
                / (columns + 1));
        setVerticalSpacing((int) context.getResources().getDimension(com.zallabex.zmnmodule.R.dimen.x10));
        setHorizontalSpacing(columnWidth);
        // Selects every attachment whose MAIN_BODY_GUID equals guid, replacing the list the viewer
        // and adapter read from.
        adjuncts = AdjunctManager.getInstance().query("MAIN_BODY_GUID = '" + guid + "'");
        Log.e("loadData", guid);
        // The adapter is created once and reused across reloads; only its list is replaced.
        if (adapter == null) {
            adapter = new AdjunctAdapter();
        }
        adapter.setItems(adjuncts);
        setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void openViewer(int showIndex) {
        // Builds the list in the same order as the grid, so showIndex matches the tapped cell's
        // position.
        ArrayList photos = new ArrayList<>();
        for (AdjunctItem item : adjuncts) {
            String filePath = getAdjunctDir(item) + File.separator + item.getFileName();
            photos.add(PhotoFileLoader.createPhotoFromFile(new File(filePath)));
        }
        Intent intent = new Intent(getContext(), ZmnVideoPlayActivity.class);
        intent.putExtra("adjunct_list", photos);
        intent.putExtra("show_index", showIndex);
        // isReadOnly is always the opposite of editable.
        if (editable) {
            intent.putExtra("isReadOnly", false);
        } else {
            intent.putExtra("isReadOnly", true);
        }
        getContext().startActivity(intent);
    }

    private void launchCapture(String type) {
        Class<?> activityClass;
        // Any type other than "camera" opens the audio recorder.
        if (type.equals("camera")) {
            activityClass = CameraActivity.class;
        } else {
            activityClass = AudioRecorderActivity.class;
        }
        Intent intent = new Intent(getContext(), activityClass);
        // The folder is built from tableId and guid and created if missing; the same folder
        // receives pictures, videos and audio.
        String path = AppSettings.getInstance().getBaseDir() + File.separator + "附件"
                + File.separator + tableId
                + File.separator + guid + File.separator + "照片/";
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        intent.putExtra("camera_picture_dir", path);
        intent.putExtra("camera_video_dir", path);
        intent.putExtra("camera_audio_dir", path);
        intent.putExtra("camera_picture_name", "");
        intent.putExtra("camera_picture_name_unique", 0);

        //拍照信息
        intent.putExtra("camera_picture_tableid", tableId);
        intent.putExtra("camera_picture_guid", guid);
        intent.putExtra("takemode", 1);
        getContext().startActivity(intent);
    }

    public String getAdjunctDir(AdjunctItem item) {
        // The path depends only on guid, under a fixed TABLE_TASK_CONTENT folder, so every item of
        // this view resolves to the same directory.
        return AppSettings.getInstance().getBaseDir() + File.separator + "附件"
                + File.separator + "TABLE_TASK_CONTENT"
                + File.separator + guid + File.separator + "照片/";
    }

    /**
     * Has one more position than there are items; the last position is the add cell, so getItem is
     * valid only below items.size(), and setItems must run before the grid asks for its count.
     */
    private class AdjunctAdapter extends BaseAdapter {
        private ArrayList<AdjunctItem> items;


        @Override
        public int getCount() {
            return items.size() + 1;
        }


        @Override
        public Object getItem(int i) {
            return items.get(i);
        }


        @Override
        public long getItemId(int i) {
            return i;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated for every position rather than reusing convertView.
            View view = View.inflate(context, com.zallabex.zmnmodule.R.layout.task_content_adjunct_item, null);
            ImageView adjunctIv = view.findViewById(com.zallabex.zmnmodule.R.id.adjunct_iv);
            if (position == items.size()) {
                adjunctIv.setImageResource(com.zallabex.zmnmodule.R.drawable.img_zhaopian);
            } else {
                AdjunctItem item = items.get(position);
                String filePath = getAdjunctDir(item) + File.separator + item.getFileName();
                // Type 2 is loaded as a thumbnail, type 3 shows a fixed audio icon, and every
                // other type loads the full image.
                if (item.getType() == 2) {
                    ImageLoader.getInstance(context).loadThumbnail(filePath, adjunctIv);
                } else if (item.getType() == 3) {
                    adjunctIv.setImageResource(R.drawable.ic_audio_plan);
                } else {
                    ImageLoader.getInstance(context).loadImage(filePath, adjunctIv);
                }

            }
            adjunctIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            adjunctIv.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    DensityUtils.dp2px(context, 60)));
            // The position is copied to a final local so the click listener keeps the cell's
            // index.
            final int currentIndex = position;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Permissions are checked before either branch, so without them neither the
                    // popup nor the viewer opens, only the permission request.
                    if (ServiceUtils.hasPermissions(context)) {
                        if (currentIndex == items.size()) {
                            if (editable) {
                                showPickerPopup();//显示底部弹窗
                            }
                        } else {
                            openViewer(currentIndex);
                        }
                    } else {
                        ActivityCompat.requestPermissions(activity, permissions, 112);
                    }
                }
            });

            return view;
        }

        public void setItems(ArrayList<AdjunctItem> items) {
            this.items = items;
        }
    }
}
