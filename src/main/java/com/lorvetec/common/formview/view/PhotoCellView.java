/*
 * Read-only photo field that shows a grid of photos and launches a camera activity to add more.
 * The grid is set up lazily: while no adapter exists, onLayout posts a task that creates a
 * GridLayoutManager sized from the measured width, attaches a PhotoGridAdapter and loads photos.
 * bindFieldModel supplies the adjunct loader. Photos load only when both the loader and the
 * adapter exist, so whichever comes second, binding or setup, triggers the load. A tap on the
 * content row only shows a toast; the add tile checks camera permission before passing the field
 * model to the camera screen.
 */
package com.lorvetec.common.formview.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvetec.common.R;
import com.lorvetec.common.adapter2.PhotoGridAdapter;
import com.lorvetec.common.form.cell.BitmapProvider;
import com.lorvetec.common.form.cell.FormCell;
import com.lorvetec.common.form.cell.FormModel;
import com.lorvetec.common.form.cell.FormModelBridge;
import com.lorvetec.common.f.validation.CodeListCallback;
import com.calvira.dradavo.task2.TaskCallback;

import java.util.List;

import main.com.mapzone_utils_camera.CameraActivity;
import main.com.mapzone_utils_camera.photo.PendingDataHolder;

/**
 * 照片。<br/>
 * 只读，照片通过调用其它模块采集。
 */
public class PhotoCellView extends BaseFormCell {

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (cellViewListener != null) {

                cellViewListener.onCellClick(PhotoCellView.this);
            }
            //照片单元格是只读的，但还是显示以下提醒。
            Toast.makeText(v.getContext(), "此功能正在开发中……", Toast.LENGTH_LONG)
                    .show();
        }
    };
    private final RecyclerView photoGrid;
    /**
     * Null until the posted setup task runs; loadPhotos checks for it.
     */
    private PhotoGridAdapter photoAdapter;
    private FormModel fieldModel;
    private CodeListCallback adjunctModelLoader;
    private PhotoGridAdapter
            .OnPhotoGridActionListener adapterListener = new PhotoGridAdapter.OnPhotoGridActionListener() {

        @Override
        public void onAddClick() {
            // The context is cast to Activity, so this view must be created with an Activity
            // context.
            Activity activity = (Activity) getContext();
            //在此使用CAMERA权限前需要判断权限，是否已经授权
            int cameraPermission = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.CAMERA);
            // With permission granted, the model is wrapped in a FormModelBridge and stored in the
            // PendingDataHolder singleton, because the intent itself carries no extras.
            if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getContext(), CameraActivity.class);
                //附件模型转为桥接模型
                FormModelBridge formModelBridge =
                        new FormModelBridge(fieldModel);
                PendingDataHolder.getInstance().setData(formModelBridge);
                activity.startActivity(intent);
            } else {
                // Without camera permission, RECORD_AUDIO and CAMERA are requested under request
                // code 1324, and this tap does not open the camera.
                ActivityCompat.requestPermissions(activity,
                        new String[]{
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.CAMERA},
                        1324);
            }
        }

        @Override
        public void onPhotoClick() {
        }

    };

    public PhotoCellView(Context context) {
        super(context, 1);
        setValueIcon(R.drawable.ic_photo_blue);
        findViewById(R.id.ll_content_cell_view_layout).setOnClickListener
                (clickListener);
        photoGrid = (RecyclerView) findViewById(R.id.rv_picture_grid_photo_cell_view);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_photo_cell_view_layout_h;
    }

    @Override
    protected int getHintRes(FormCell cell) {
        return R.string.cell_hint_photo;
    }

    /**
     * 布局完成后初始化照片列表。
     * @param changed 是否变化
     * @param l 左
     * @param t 上
     * @param r 右
     * @param b 底
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Runs on every layout pass; buildTitleHtml does nothing once an adapter exists.
        super.onLayout(changed, l, t, r, b);
        buildTitleHtml();
    }

    private void buildTitleHtml() {
        // Setup is posted so that it runs after layout, when getMeasuredWidth in getSpanCount
        // returns the laid-out width.
        if (photoAdapter == null) {
            //延迟设置
            post(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    photoGrid.setLayoutManager(new GridLayoutManager(context,
                            getSpanCount()));
                    photoAdapter = new PhotoGridAdapter(context);
                    photoAdapter.setActionListener(adapterListener);
                    photoGrid.setAdapter(photoAdapter);
                    loadPhotos();
                }
            });
        }
    }

    private int getSpanCount() {
        int screenWidth = getMeasuredWidth();
        float density = getResources().getDisplayMetrics().density;
        // Subtracts 16 dp of padding, then divides by 116 dp per column; at 1080 px and density
        // 3.0, (1080 - 48) / 348 is 2.96, truncated to 2 columns.
        float spanWidth = screenWidth - 16 * density;
        return (int) (spanWidth / (density * 116));
    }

    /**
     * 只读，字符无效
     */
    @Override
    public String getText() {
        // Always "", so this cell contributes no text value.
        return "";
    }

    /**
     * 只读，字符无效
     */
    @Override
    public void setText(String content) {
    }

    @Override
    public void setCell(FormCell cell) {
        super.setCell(cell);
    }

    /**
     * 加载照片模型。
     */
    private void loadPhotos() {

        // Returns until both binding and grid setup have happened; the later of the two calls this
        // again.
        if (adjunctModelLoader == null || photoAdapter == null) {
            return;
        }
        //加载图片
        adjunctModelLoader.onListLoaded(new TaskCallback
                <List<BitmapProvider>>() {
            @Override
            protected void process(int code, String errorMessage,
                                   List<BitmapProvider> data) throws Exception {
                // Code 0 means success. The adapter receives the list inside the callback, but the
                // refresh is posted to the view's thread.
                if (code == 0) {
                    photoAdapter.setPhotos(data);
                    //在主线程刷新列表
                    post(new Runnable() {
                        @Override
                        public void run() {
                            photoAdapter.notifyDataSetChanged();
                        }
                    });

                } else {
                    // Any non-zero code shows the callback's error message instead of updating the
                    // grid.
                    showError(errorMessage);
                }
            }
        });
    }

    /**
     * 绑定字段模型并加载照片，加载完成更新界面
     *
     * @param fieldModel 字段模型
     */
    public void bindFieldModel(FormModel fieldModel) {
        this.fieldModel = fieldModel;
        // fieldModel is dereferenced here, so it must be non-null.
        this.adjunctModelLoader = fieldModel.getAdjunctModel();
        loadPhotos();
    }

    @Override
    public int getType() {
        return 14;
    }
}
