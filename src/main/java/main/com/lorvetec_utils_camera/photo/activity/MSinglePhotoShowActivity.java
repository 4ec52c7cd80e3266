/*
 * Shows one photo, passed in the launching Intent under "lastphoto", as a full-screen image with
 * header buttons for back, details and delete. onInitialize sets the layout, wires the header
 * buttons through initView and then loads the photo. The shared click listener sends each header
 * button to finishing, a details dialog or a delete confirmation. The back key, the header back
 * button and a successful delete all go through finishWithResult, which tells the caller whether
 * the file was deleted. The photo and its derived name are set once at load and then read by the
 * details and delete actions.
 */
package main.com.mapzone_utils_camera.photo.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.task2.SafeClickListener;
import com.calvira.dradavo.view.DialogHelper;
import main.com.mapzone_utils_camera.MediaFile;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MSinglePhotoShowActivity extends CameraBaseActivity {
    private MediaFile photo;
    private TextView titleView;
    private ImageView imageView;
    private String photoName;
    private Context context;

    /**
     * One listener serves all three header buttons and picks the action by view id; a click on any
     * other id does nothing.
     */
    private SafeClickListener clickListener = new SafeClickListener() {

        @Override
        public void onClick_try(View v) {
            int vId = v.getId();
            if (vId == R.id.yhswphoto_activity_backs) {
                finishWithResult(false);
            } else if (vId == R.id.yhswheaddetails) {
                showDetails();
            } else if (vId == R.id.yhswheaddelete) {
                confirmDelete();
            }
        }

    };

    /**
     * 删除照片文件
     */
    private void deletePhoto() {
        // Only a successful delete closes the screen with isDeleted true. A failed delete shows a
        // toast and keeps the screen open, and if the file no longer exists nothing happens at
        // all.
        File file = new File(photo.getPath());
        if (file.exists()) {
            if (file.delete()) {
                finishWithResult(true);
            } else {
                Toast.makeText(context, "删除失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 从Intent中获取选中的photo
     */
    private void loadPhotoFromIntent() {
        try {
            // A missing extra leaves photo null, and a wrong type throws ClassCastException. In
            // either case a RuntimeException reaches the catch below, so the user sees the toast
            // and the image stays blank.
            photo = (MediaFile) getIntent().getSerializableExtra("lastphoto");
            String picPath = photo.getPath();
            // The name is the text between the last slash and the last dot, so "/a/b/IMG_1.jpg"
            // gives "IMG_1". A path without a dot gives an empty name.
            photoName = (picPath != null && picPath.contains(".")) ? picPath.substring(
                    picPath.lastIndexOf("/") + 1, picPath.lastIndexOf(".")) : "";
            imageView.setImageDrawable(Drawable.createFromPath(photo.getPath()));
        } catch (RuntimeException e) {
            Toast.makeText(this, "抱歉，加载照片失败，请重试！", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 显示照片的详情描述 - 弹出对话框
     */
    private void showDetails() {
        // The view is inflated with no parent because DialogHelper hosts it in the dialog.
        View detailsDlg = LayoutInflater.from(this).inflate(R.layout.takephoto_detail_layout,
                null);
        // 照片的文件名
        setDetailRow(detailsDlg, R.id.takephoto_detail_name, "文件名", photoName);
        // 文件路径
        setDetailRow(detailsDlg, R.id.takephoto_detail_path, "路径", photo.getPath());
        // X坐标
        setDetailRow(detailsDlg, R.id.takephoto_detail_coorx, "X坐标", photo.getCoordinates()[0] + "");
        // Y坐标
        setDetailRow(detailsDlg, R.id.takephoto_detail_coory, "Y坐标", photo.getCoordinates()[1] + "");

        // getTime is parsed as a 14-digit yyyyMMddHHmmss stamp and shown with dashes and colons.
        // If parsing fails, the raw string is shown instead.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date createDate = sdf.parse(photo.getTime());
            // The same formatter is reused for output by switching its pattern after the parse.
            sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
            // 文件修改时间
            setDetailRow(detailsDlg, R.id.takephoto_detail_datetime, "文件修改时间",
                    sdf.format(createDate));
        } catch (Exception exception) {
            // 无法解析时直接显示原始时间
            setDetailRow(detailsDlg, R.id.takephoto_detail_datetime, "文件修改时间", photo.getTime());
        }

        // 照片分辨率
        BitmapFactory.Options options = readImageBounds(photo.getPath());
        String resolution = options.outWidth + "x" + options.outHeight;
        setDetailRow(detailsDlg, R.id.takephoto_detail_resolution, "分辨率", resolution);

        LinearLayout extraLayout = (LinearLayout) detailsDlg.findViewById(R.id.extra_direction);
        extraLayout.setVisibility(View.VISIBLE);
        TextView textView = new TextView(context);
        textView.setText("111111111111");
        extraLayout.addView(textView);

        TextView textView2 = new TextView(context);
        textView2.setText("222222222222222");
        extraLayout.addView(textView2);

        // The dialog shows the view with every row filled in above.
        DialogHelper.showViewMessage(this, "详情", detailsDlg);
    }

    private void confirmDelete() {
        DialogHelper.showCancelableMessage(this, "删除", "是否删除照片？", false,
                new DialogHelper.SafeClickListener() {

                    @Override
                    public void onClickListener_try(View view, Dialog dialog) throws Exception {
                        // The dialog is dismissed for either button, after any delete attempt has
                        // run.
                        if (view.getId() == R.id.dialog_sure) {
                            deletePhoto();
                        }
                        dialog.dismiss();
                    }
                });
    }

    /**
     * 获取照片的分辨率 - 仅读取图片文件的边界参数，不载入图片内容
     *
     * @param imageFilePath 图片文件路径
     * @return BitmapFactory.Options 照片信息
     */
    public static BitmapFactory.Options readImageBounds(String imageFilePath) {
        if (imageFilePath == null) {
            return null;
        }

        // With inJustDecodeBounds set, decodeFile loads no pixels and only fills the size fields
        // of options. This keeps reading the resolution cheap even for large photos.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, options);

        return options;
    }

    /**
     * 初始化界面
     */
    private void initView() {
        imageView = (ImageView) this.findViewById(R.id.img);

        // INVISIBLE hides the views with ids up and down but keeps their space in the layout.
        this.findViewById(R.id.up).setVisibility(View.INVISIBLE);
        this.findViewById(R.id.down).setVisibility(View.INVISIBLE);

        // 添加返回事件
        this.findViewById(R.id.yhswphoto_activity_backs).setOnClickListener(clickListener);

        // 设置标题
        titleView = (TextView) this.findViewById(R.id.yhswheadtitle);
        titleView.setText("照片浏览");

        // 设置详情事件
        this.findViewById(R.id.yhswheaddetails).setOnClickListener(clickListener);
        // 设置删除事件
        this.findViewById(R.id.yhswheaddelete).setOnClickListener(clickListener);
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
        super.onBackPressed();
    }

    /**
     * 关闭当前Activity，并回传相应参数
     *
     * @param isDeleted 照片是否已被删除
     */
    private void finishWithResult(boolean isDeleted) {
        // 1、将照片是否被删除的参数返回;
        Intent i = new Intent();
        i.putExtra("isdelete", isDeleted);
        // The caller receives result code 0x111 with the boolean under "isdelete".
        this.setResult(0x111, i);

        // 2、关闭MSinglePhotoShowActivity
        finish();
    }

    @Override
    protected void onInitialize(Bundle savedInstanceState) {
        super.onInitialize(savedInstanceState);
        // 加载照片浏览界面
        this.setContentView(R.layout.activity_picshow);

        // 初始化界面
        initView();

        // initView must run before loadPhotoFromIntent because it sets imageView, which the loader
        // draws into. context must be set before any click reaches deletePhoto or showDetails,
        // since both use it.
        context = this;
        // 从Intent中获取选中的photo
        loadPhotoFromIntent();
    }

    private void setDetailRow(View contentView, int viewId, String property, String value) {
        ViewGroup group = (ViewGroup) contentView.findViewById(viewId);
        // Each detail row is expected to be a ViewGroup whose child 0 is the label and child 1 is
        // the value.
        TextView propertyView = (TextView) group.getChildAt(0);
        propertyView.setText(property);
        TextView valueView = (TextView) group.getChildAt(1);
        valueView.setText(value);
    }
}
