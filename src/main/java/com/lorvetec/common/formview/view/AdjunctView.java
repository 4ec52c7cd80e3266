/*
 * A form cell that shows one field's attachments (photos, videos and audio) as a grid, and lets
 * the user add, preview and delete them. setValues parses the field's JSON array into adjunctList,
 * which the AlbumAdapter renders. Capture activities report new files through a CallbackRegistry
 * callback keyed by the data key, and deletions come from the grid or a "groupListen" broadcast.
 * After every change onHide serialises adjunctList back into the field through cellViewListener.
 * setForm must run before any capture, capture result, delete or watermark request, because each
 * of them looks up the form id.
 */
package com.lorvetec.common.formview.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.activity.ZmnVideoPlayActivity;
import com.lorvetec.common.adapter2.AlbumAdapter;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormTab;
import com.lorvetec.common.form.cell.MediaItem;
import com.lorvetec.common.f.provider.FormProviderRegistry;
import com.lorvetec.common.view.contacts.PermissionHelper;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.view.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.audio.AudioRecorderActivity;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.location.CallbackRegistry;
import main.com.mapzone_utils_camera.location.LocationCallback;
import main.com.mapzone_utils_camera.photo.activity.PhotoFileLoader;
import main.com.mapzone_utils_camera.camera.util.CameraInitializer;
import main.java.com.mz_map_adjunct.AdjunctManager;
import main.java.com.mz_map_adjunct.AdjunctRecord;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.java.com.mz_map_adjunct.photo.PhotoCallback;

import org.json.JSONArray;

/**
 * Implements PhotoCallback so that CameraUtil can ask this cell for watermark parameters while it
 * is the registered listener.
 */
public class AdjunctView extends BaseFormCell implements PhotoCallback {
    /**
     * 附件列表
     */
    private ArrayList<MediaItem> adjunctList = new ArrayList<>();
    /**
     * Rebuilt from scratch on every onHide, so it never carries entries that have since been
     * removed.
     */
    private JSONArray adjunctJson = new JSONArray();

    /**
     * Cached by getGmzguid once it is resolved or generated, so folder paths and intent extras for
     * one cell agree.
     */
    private String guid;
    private RecyclerView recyclerView; // 显示附件的控件
    /**
     * The last non-null values passed to setValues, read only to find the guid.
     */
    private FormModel formValues;

    private AlbumAdapter adapter;

    private FormTab form;

    // 附件单元格的参考宽度，用于计算列数
    private int columnWidth = 256;

    /**
     * Built with no looper argument, so it posts to the looper of the thread that constructs the
     * view; used only to run adapter refreshes there.
     */
    public Handler handler = new Handler();

    private Context context;

    /**
     * Guards registerChangeReceiver and onDetachedFromWindow so the receiver is registered at most
     * once and unregistered only when registered.
     */
    private boolean changeReceiverRegistered;


    public AdjunctView(Context context, int viewTypeId) {
        this(context, null, viewTypeId);
    }

    /**
     * initViews runs setupRecycler right away, so the adapter, camera listener and data
     * subscription exist before setValues or setState is called.
     */
    public AdjunctView(Context context, AttributeSet attrs, int viewTypeId) {
        super(context, attrs, viewTypeId);
        this.context = context;
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_adjunct_cell_view_layout_h;
    }

    @Override
    public int getType() {
        return 18;
    }

    @Override
    public void setForm(FormTab form) {
        this.form = form;
    }

    /**
     * Requires an Activity context, both for the display lookup and for CameraInitializer.
     */
    private void setupRecycler() {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        // getRealMetrics (API 17+) measures the full screen including system bars; older releases
        // fall back to getMetrics.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getMetrics(dm);
        } else {
            display.getRealMetrics(dm);
        }

        int width = dm.widthPixels;
        // Column count is screen width over the 256px reference, with a floor of 4. A 1440px
        // screen gives 5 columns; a 720px screen gives 2, which is raised to 4.
        int spanCount = width / columnWidth;
        if (spanCount < 4) {
            spanCount = 4;
        }
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), spanCount);

        recyclerView.setLayoutManager(layoutManager);

        // Each tile gets width / spanCount pixels, e.g. 720 / 4 = 180px, so the columns fill the
        // screen width.
        adapter = new AlbumAdapter(getContext(), true, adjunctList, width / spanCount);
        adapter.setOnAlbumActionListener(adapterListener);
        recyclerView.setAdapter(adapter);

        if (getContext() instanceof FragmentActivity) {
            CameraInitializer.init(getContext());
        }

        // 清除监听并重新设置监听
        CameraUtil.getInstance().clearListener();
        CameraUtil.getInstance().setListener(this);

        subscribeData();
        registerChangeReceiver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers the receiver again after a detach has unregistered it; the flag makes this a
        // no-op on the first attach, since setupRecycler already registered it.
        registerChangeReceiver();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 单元格移除后不再作为拍照监听
        if (CameraUtil.getInstance().listener == this) {
            CameraUtil.getInstance().clearListener();
        }
        if (changeReceiverRegistered) {
            // The flag is reset before unregistering, so a failed unregister still lets the next
            // attach register again.
            changeReceiverRegistered = false;
            try {
                getContext().unregisterReceiver(changeReceiver);
            } catch (IllegalArgumentException e) {
                // Already released with the context it was registered on.
                e.printStackTrace();
            }
        }
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recy_adjunct_list);
        setupRecycler();
    }

    /**
     * An index equal to adjunctList.size() is treated as the add slot past the last item; any
     * other index opens the preview.
     */
    private AlbumAdapter.OnAlbumActionListener adapterListener = new AlbumAdapter.OnAlbumActionListener() {
        @Override
        public void onItemClick(int index) {
            // A locked cell only previews; it never asks for permissions or opens the capture
            // popup.
            if (isLocked()) {
                previewAdjunct(index);
                return;
            }
            boolean permissionGranted = true;
            // 权限检测
            for (String permission : permissions) {
                if (!PermissionHelper.checkPermission((Activity) getContext(), permission, 1000)) {
                    permissionGranted = false;
                }
            }

            // 已拒绝权限直接return
            if (!permissionGranted)
                return;

            if (index == adjunctList.size()) {
                // The limit comes from cell.getCount(): with a count of 3 and three items, a toast
                // is shown instead of the popup.
                if (adjunctList.size() < cell.getCount()) {
                    buildTitleHtml();
                } else {
                    Toast.makeText(getContext(), "最多可上传" + cell.getCount() + "个附件", Toast.LENGTH_LONG).show();
                }
            } else {
                previewAdjunct(index);
            }
        }

        @Override
        public void onDeleteClick(int index) {
            confirmDelete(index);
        }
    };

    /**
     * The permissions checked before any add or preview from an unlocked cell, covering storage,
     * camera and audio recording.
     */
    final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS};

    /**
     * Capture activities deliver their results to the callback registered under this cell's data
     * key; without a key nothing is subscribed. setValues calls this again, so the subscription
     * uses the current key.
     */
    private void subscribeData() {
        if (TextUtils.isEmpty(getDataKey())) {
            return;
        }
        CallbackRegistry.getInstance().register(getDataKey(), new LocationCallback() {
            @Override
            public void onLocation(String filePath, Location location, String filaname, String tableName, int fileType) {
                // 添加后的附件数据
                final MediaItem item = new MediaItem();
                item.setFileType(fileType);
                item.setSourcePath(filePath);


                // A single capture is appended without an original path.
                adjunctList.add(item);

                // The refresh is posted so that notifyDataSetChanged runs on the handler's thread,
                // whichever thread delivers the callback.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                // The provider is looked up by the form's id, so setForm must have been called
                // before any capture result arrives.
                FormProviderRegistry.getInstance().getLegacyProvider(form.getFormId()).registerListener(item);
                // Writes the enlarged list back to the form field.
                onHide();
            }

            @Override
            public void onLocations(List<String> filePaths, List<String> originalPaths, Location location, String filaname, String tableName, int fileType) {
                if (originalPaths != null) {
                    for (int i = 0; i < adjunctList.size(); i++) {
                        MediaItem item = adjunctList.get(i);
                        if (originalPaths.contains(item.getOriginalPath())) {
                            adjunctList.remove(item);
                            // Steps back after a removal, because the next item has shifted into
                            // the current index.
                            i--;

                            FormProviderRegistry.getInstance().getLegacyProvider(form.getFormId()).unregisterListener(item);
                        }
                    }
                }
                if (filePaths != null) {
                    for (int i = 0; i < filePaths.size(); i++) {
                        String path = filePaths.get(i);
                        MediaItem item = new MediaItem();
                        item.setFileType(fileType);
                        // 格式：原始路径,,文件路径
                        String[] pathArr = path.split(",,");
                        if (pathArr != null && pathArr.length > 1) {
                            item.setSourcePath(pathArr[1]);
                            item.setOriginalPath(pathArr[0]);
                            adjunctList.add(item);

                            FormProviderRegistry.getInstance().getLegacyProvider(form.getFormId()).registerListener(item);
                        }
                    }
                }


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

                onHide();
            }
        });
    }

    private void registerChangeReceiver() {
        if (changeReceiverRegistered) {
            return;
        }
        // 注册广播接收器
        IntentFilter changeFilter = new IntentFilter();
        changeFilter.addAction("groupListen");
        // RECEIVER_NOT_EXPORTED keeps other apps from reaching the receiver, so "groupListen"
        // broadcasts must come from this app.
        ContextCompat.registerReceiver(getContext(), this.changeReceiver, changeFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        changeReceiverRegistered = true;
    }


    /**
     * 广播接收器
     */
    private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra(AdjunctConstants.EXTRA_TYPE, -1);
            if (AdjunctConstants.TYPE_NORMAL != type && AdjunctConstants.TYPE_DELETE == type) {
                // 删除路径匹配的附件
                String path = intent.getStringExtra(AdjunctConstants.EXTRA_PATH);
                for (final MediaItem mediaFile : adjunctList) {
                    if (mediaFile.getSourcePath().equals(path)) {
                        adjunctList.remove(mediaFile);

                        deleteAdjunctFile(mediaFile);

                        onHide();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        // Leaving the for-each right after the removal avoids the
                        // ConcurrentModificationException that the next iteration would throw.
                        break;
                    }
                }
            }
        }
    };

    /**
     * Lets the host adjust the inflated popup content before buildTitleHtml shows it.
     */
    public interface PopBeforeShowListener {
        public void onBeforeShow(View view);
    }

    /**
     * Static, so one listener applies to the popups of all AdjunctView instances.
     */
    public static PopBeforeShowListener popBeforeShowListener;

    public static void setMzAVShowPopBeforeListener(PopBeforeShowListener listener) {
        popBeforeShowListener = listener;
    }

    /**
     * 将附件列表写回表单数据
     */
    @Override
    public void onHide() {
        super.onHide();
        // Without a cellViewListener nothing is written back, and adjunctJson keeps its previous
        // content.
        if (cellViewListener != null) {
            adjunctJson = new JSONArray();
            // If toJson throws, the items serialised so far are still reported and the rest are
            // left out.
            try {
                for (MediaItem na : adjunctList) {
                    adjunctJson.put(na.toJson());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The same JSON string is reported first as updated, then as saved.
            cellViewListener.onFieldUpdated(getDataKey(), adjunctJson.toString());
            cellViewListener.onFieldSaved(getDataKey(), adjunctJson.toString());
        }
    }

    /**
     * 底部弹出拍照、录音选择框
     */
    public void buildTitleHtml() {
        // 弹出框设置
        final View contentView = View.inflate(context, R.layout.select_image_item_pop, null);
        // 加载用户自定义视图
        if (popBeforeShowListener != null) {
            popBeforeShowListener.onBeforeShow(contentView);
        }

        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(R.style.take_phtot_anim);
        setWindowAlpha(0.5f);
        popupWindow.showAtLocation(AdjunctView.this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        Button bt_camera = contentView.findViewById(R.id.item_popup_camera);
        Button bt_audio = contentView.findViewById(R.id.item_popup_audio);
        Button bt_cancel = contentView.findViewById(R.id.item_popup_cancel);

        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        // Each button dismisses the popup after acting, which fires the dismiss listener and
        // undims the window.
        bt_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCapture("camera");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        bt_audio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCapture("audio");
                if (popupWindow != null) {
                    popupWindow.dismiss();
                }
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowAlpha(1f);
            }
        });
    }

    /**
     * Requires an Activity context. Exactly 1f clears FLAG_DIM_BEHIND; any other value sets it.
     */
    public void setWindowAlpha(float alpha) {
        Window window = ((Activity) context).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = alpha;
        if (alpha == 1f) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(lp);
    }

    /**
     * 获取形态的guid
     *
     */
    public String getGmzguid() {
        // Looks first at the cache, then at MZGUID, then at mzguid in the form values.
        if (TextUtils.isEmpty(guid) && formValues != null) {
            // 字段名可能是大写MZGUID，也可能是小写mzguid。
            guid = TextUtils.isEmpty(formValues.getValue("MZGUID")) ? formValues.getValue("mzguid") : formValues.getValue("MZGUID");
        }
        if (TextUtils.isEmpty(guid))
            guid = UUID.randomUUID().toString().replaceAll("-", "");
        return guid;
    }

    /**
     * 功能描述：打开拍照或录音界面
     *
     * @param captureType "camera" 为拍照，其它为录音
     */
    private void startCapture(String captureType) {
        // Any value other than "camera" opens the audio recorder.
        Class targetClass = captureType.equals("camera") ? CameraActivity.class : AudioRecorderActivity.class;
        Intent takePictureIntent = new Intent(getContext(), targetClass);
        // The target is the project's 附件/<form id>/<guid>/视频照片/ for the camera (baseDir's 附件 when no
        // project is open, as on the patrol page). Audio instead ends in /音频/.
        String workspaceDir = AppSettings.getInstance().getWorkspaceDir();
        if (TextUtils.isEmpty(workspaceDir)) {
            workspaceDir = AppSettings.getInstance().getBaseDir();
        }
        // With workspace "/w", form id "F1" and guid "abc", photos go to /w/附件/F1/abc/视频照片/ and
        // audio goes to /w/附件/F1/abc/音频/.
        String imagePath = workspaceDir + File.separator + "附件" + File.separator + form.getFormId() + File.separator + getGmzguid() + "/视频照片/";
        if (!captureType.equals("camera")) {
            imagePath = workspaceDir + File.separator + "附件" + File.separator + form.getFormId() + File.separator + getGmzguid() + "/音频/";
        }
        File imageFile = new File(imagePath);
        // The directory is created before the activity starts, so it can write files straight into
        // it.
        if (!imageFile.exists()) {
            imageFile.mkdirs();
        }

        takePictureIntent.putExtra("camera_picture_dir", imagePath);
        takePictureIntent.putExtra("camera_video_dir", imagePath);
        takePictureIntent.putExtra("camera_picture_name", "");
        takePictureIntent.putExtra("camera_picture_name_unique", 0);
        takePictureIntent.putExtra("camera_picture_tableid", form.getFormId());
        takePictureIntent.putExtra("camera_picture_guid", getGmzguid());
        takePictureIntent.putExtra("takemode", 1);
        int maxNum = cell.getCount();
        // A count below 1 means no limit is configured, and 9 is passed instead: a count of 0
        // sends 9.
        takePictureIntent.putExtra("media_select_max_num", maxNum < 1 ? 9 : maxNum);

        // The default count includes every current item, but the default list holds only items
        // that have an original path, so the two can differ.
        if (adjunctList != null && !adjunctList.isEmpty()) {
            takePictureIntent.putExtra("media_select_default_num", adjunctList.size());
            ArrayList<String> paths = new ArrayList<>();
            for (MediaItem bean : adjunctList) {
                if (!TextUtils.isEmpty(bean.getOriginalPath())) {
                    paths.add(bean.getOriginalPath());
                }
            }
            takePictureIntent.putExtra("media_select_default_list", paths);
        }

        getContext().startActivity(takePictureIntent);
    }

    @Override
    public void onLocationUpdate(Location location, String fileName, String gid, String tableId) {

    }

    /**
     * The index is captured when the dialog opens and is used only when the positive button is
     * pressed; either button dismisses the dialog.
     */
    private void confirmDelete(final int index) {
        DialogHelper.showMessageWithCallback(getContext(),
                "附件删除后无法恢复，如需删除请点击确定。",
                new DialogHelper.SafeClickListener() {
                    @Override
                    public void onClickListener_try(View v, Dialog d) throws Exception {
                        if (v.getId() == DialogHelper.SafeClickListener.BUTTON_POSITIVE) {
                            final MediaItem item = adjunctList.get(index);

                            String filePath = item.getSourcePath();

                            // The item is removed from the list before its file is deleted, then
                            // the refresh, write-back and provider unregistration follow in that
                            // order.
                            adjunctList.remove(index);
                            deleteAdjunctFile(item);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            onHide();

                            FormProviderRegistry.getInstance().getLegacyProvider(form.getFormId()).unregisterListener(item);

                            RunLogger.log("附件删除  附件路径：" + filePath);

                        } else {
                            v.getId();
                        }

                        d.dismiss();
                    }
                });
    }

    /**
     * The file is deleted only if it exists, but the AdjunctManager record is deleted either way.
     * The record is matched by file type and bare file name, not by full path.
     */
    private void deleteAdjunctFile(MediaItem item) {
        File file = new File(item.getSourcePath());
        if (file.exists()) {
            file.delete();
        }
        AdjunctRecord.AdjunctRecordBuilder adjunctRecordBuilder = new AdjunctRecord.AdjunctRecordBuilder();
        adjunctRecordBuilder.setFileType(item.getFileType());
        adjunctRecordBuilder.setFileName(file.getName());
        AdjunctRecord adjunctRecord = adjunctRecordBuilder.build();
        AdjunctManager.getInstance().delete(adjunctRecord);
    }

    @Override
    public HashMap<String, String> getWatermarkInfo(String filePath) {
        // Returns the adjunct map of the provider for this form's id.
        return FormProviderRegistry.getInstance().getLegacyProvider(form.getFormId()).getParams();
    }

    @Override
    public void setState(int state) {
        super.setState(state);
        adapter.setOnAlbumActionListener(adapterListener);
        if (isLocked()) {
            adapter.setShowDelete(false);
        } else {
            adapter.setShowDelete(true);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void setValues(FormModel values) {
        if (values == null) {
            return;
        }

        formValues = values;

        // The list is cleared before parsing, so a value that is not a JSON array leaves the cell
        // empty; items parsed before a later failure stay in the list.
        adjunctList.clear();

        String value = values.getValue(getDataKey());
        try {
            JSONArray adjunctArray = new JSONArray(value);
            for (int i = 0; i < adjunctArray.length(); i++) {
                MediaItem adjunctBean = MediaItem.fromJson(adjunctArray.getJSONObject(i));
                adjunctList.add(adjunctBean);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // adapter is null only if setupRecycler has not run; the null check skips the refresh in
        // that case.
        if (adapter != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        // 清除监听并重新设置监听
        CameraUtil.getInstance().clearListener();
        CameraUtil.getInstance().setListener(this);
        subscribeData();
    }

    private void previewAdjunct(int index) {
        if (adjunctList == null || adjunctList.isEmpty()) {
            return;
        }

        // Every item is passed, not only the tapped one, so the viewer can page through all
        // attachments starting at index.
        ArrayList photos = new ArrayList<>();
        for (MediaItem mediaFile : adjunctList) {
            photos.add(PhotoFileLoader.createPhotoFromFile(new File(mediaFile.getSourcePath())));
        }

        Intent intent = new Intent(getContext(), ZmnVideoPlayActivity.class);

        intent.putExtra("adjunct_list", photos);
        intent.putExtra("show_index", index);
        // A locked cell opens the viewer in read-only mode.
        intent.putExtra("isReadOnly", isLocked());
        intent.putExtra("REQUSTCODE", 1000);
        getContext().startActivity(intent);
    }
}
