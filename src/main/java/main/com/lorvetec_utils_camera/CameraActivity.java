/*
 * Runs a camera screen that takes photos and videos or copies photos picked from the gallery. It
 * files them for the record given by tableId and guid, and reports each result path with a
 * location to every LocationCallback in CallbackRegistry. onInitialize reads the extras, binds the
 * location service, wires MzCameraView to cameraListener and loads the custom-value configuration.
 * The listener then handles each shot and rotates photo bytes by their EXIF orientation before
 * saving. When the picture name holds the "自定义值" placeholder, the chosen value replaces it.
 * Gallery picks come back through request code 1000 and are copied in a LoadingTask.
 */
package main.com.mapzone_utils_camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetec.camera.view.MzCameraView;
import com.lorvetec_utils_camera.R;
import com.draderio.core.data.table.ConfigManager;
import com.draderio.core.data.table.FieldInfo;
import com.draderio.core.data.table.TableInfo;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.FileUtils2;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.task.LoadingTask;
import com.calvira.dradavo.task.TaskCallback;
import com.calvira.dradavo.view.DialogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import app.camera.media.CameraHelper;
import main.com.mapzone_utils_camera.photo.PendingDataHolder;
import main.com.mapzone_utils_camera.download.AdjunctConstants;
import main.com.mapzone_utils_camera.location.CallbackRegistry;
import main.com.mapzone_utils_camera.location.LocationCallback;
import main.com.mapzone_utils_camera.mediafile.MultiImageSelectorActivity;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.java.com.mz_map_adjunct.photo.CameraUtil;

import org.json.JSONArray;

public class CameraActivity extends CameraBaseActivity {

    // 拍照
    private MzCameraView cameraView;
    private TextView customNameView;
    private TextView titleView;
    private View switchCameraView;

    /**
     * This is the shared CameraUtil singleton; onInitialize gives it this activity as context, and
     * it writes both camera photos and gallery copies.
     */
    private CameraUtil adjunctManager;
    /**
     * The location stamped on the next photo comes from setLocation or, if still null at shot
     * time, from getCurrentLocation. It is reset to null after each saved photo so an old fix is
     * not reused. Gallery copies use whatever value it holds at that moment.
     */
    public Location location;
    private String customValue = "";
    /**
     * Holds the field name matching the chosen display value; it is set only when a value is
     * picked from the list dialog.
     */
    private String selectedField;
    // 是否使用数据库照片类型
    private boolean useDbPhotoType;

    /**
     * Compared against each configured field's lowercased controlType, so a field typed FsImgFile
     * in any letter case passes.
     */
    private String imgFileType = "fsimgfile";
    /**
     * configValues holds the raw strings of the dataTag JSON array. displayValues and valueList
     * are filled only in database photo type mode and run in parallel, with a display name and its
     * field name at the same index.
     */
    public String[] configValues = null;
    public String[] displayValues = null;
    public String[] valueList = null;
    private TextView choosePhotoView;
    /**
     * A non-empty value shows an error dialog and stops the custom-value dialog from opening on
     * resume; the string is only ever appended to.
     */
    private String invalidValues = "";

    /**
     * Checked by onExit; while true, the camera's exit callback closes the activity.
     */
    private boolean finishOnCancel = true;

    /**
     * Supplies the directory part of the video path: videoDir when set, otherwise the default
     * video folder AppSettings returns for this guid and tableId.
     */
    private String getFileNamePrefix() {
        // 外部定义了视频路径时使用它
        if (!TextUtils.isEmpty(videoDir)) {
            return videoDir;
        } else {
            // 否则使用默认路径
            return AppSettings.getInstance().getVideoDir(guid, tableId);
        }
    }

    private MzCameraView.CameraListener cameraListener = new MzCameraView.CameraListener() {
        @Override
        public void onPictureTaken(byte[] date, Bitmap bitmap) {
            try {
                // When the camera returns no bytes, nothing is saved and no callback is told.
                if (date == null) {
                    RunLogger.log("拍照 保存照片出错：data = null");
                    return;
                }
                // 获取当前位置.
                if (location == null) {
                    // If setLocation was not called before the shot, fall back to
                    // getCurrentLocation.
                    location = getCurrentLocation();
                }
                int sdkVersion = android.os.Build.VERSION.SDK_INT;
                // Reading EXIF from an InputStream needs API 24 (N), so on older devices the bytes
                // are saved unrotated.
                if (sdkVersion >= Build.VERSION_CODES.N) {

                    try {
                        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(date);
                        ExifInterface exifInterface = new ExifInterface(byteArrayInputStream);
                        // Example: ROTATE_90 gives 90 degrees, so a 4000 x 3000 frame becomes 3000
                        // x 4000. Any other tag, including NORMAL, leaves the angle at 0, but the
                        // image is still decoded and re-encoded.
                        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationInDegrees = 0;
                        Matrix matrix = new Matrix();
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            rotationInDegrees = 90;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            rotationInDegrees = 180;
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            rotationInDegrees = 270;
                        }
                        matrix.setRotate(rotationInDegrees);
                        Bitmap photo = BitmapFactory.decodeByteArray(date, 0, date.length);
                        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                        ByteArrayOutputStream matrixOutputStream = new ByteArrayOutputStream();
                        // Bitmap.compress writes no EXIF, so the new JPEG loses the orientation
                        // tag that was just applied, and viewers will not rotate it a second time.
                        photo.compress(Bitmap.CompressFormat.JPEG, 100, matrixOutputStream);
                        date = matrixOutputStream.toByteArray();
                    } catch (Exception e) {
                        // On any failure in this block the original, unrotated bytes go on to be
                        // saved.
                        e.printStackTrace();
                    }
                }

                /**
                 * 照片处理
                 */
                photoFile = new PhotoFile(pictureDir + buildMediaFileName() + ".jpg");
                // The name is pictureDir plus buildMediaFileName() plus ".jpg". This path is what the
                // callbacks receive.
                String orignalFilePath = photoFile.getPath();
                // The photo is saved with location and record keys before the callbacks are
                // notified.
                adjunctManager.savePhotoWithInfo(date, orignalFilePath,
                        location, tableId, guid, mapTag);

                // 传递
                Set<Map.Entry<String, LocationCallback>> set = CallbackRegistry
                        .getInstance().getCallbacks().entrySet();
                // Photos and gallery copies are reported with media type 1; videos use 2.
                for (Map.Entry<String, LocationCallback> callback : set) {
                    if (callback != null) {
                        callback.getValue().onLocation(orignalFilePath, location,
                                tableId, guid, 1);
                    }
                }
                // 清空位置
                location = null;
            } catch (Exception e) {
                // An error anywhere above skips the rest, so callbacks may not fire and location
                // may stay set for the next shot.
                e.printStackTrace();
            }

        }

        @Override
        public void onExit() {
            if (finishOnCancel) {
                finish();
            }
        }

        @Override
        public void onVideoSaved(final String path) {
            try {
                RunLogger.log("拍照 保存视频：" + path);
                Log.e("saveVideo", "拍照 保存视频: ");
                // Videos always use a fresh location held in a local variable; the location field
                // and setLocation are neither read nor cleared here.
                Location location = getCurrentLocation();
                CameraHelper.saveVideo(path, location, tableId, guid);

                Set<Map.Entry<String, LocationCallback>> set = CallbackRegistry
                        .getInstance().getCallbacks().entrySet();
                for (Map.Entry<String, LocationCallback> callback : set) {
                    if (callback != null) {
                        callback.getValue().onLocation(path, location, tableId,
                                guid, 2);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public String getVideoPath() {
            // Example: videoDir "/x/" and videoName "v1" give "/x/v1.mp4". No separator is added,
            // so the directory must end with one.
            return getFileNamePrefix() + getVideoFileName();
        }

        @Override
        public void onModeChanged(int mode) {
            // Mode 0 shows the camera switch, and also the gallery button when
            // AdjunctConstants.choosePhotoEnabled is set. Modes 1 to 3 hide both. Any other mode
            // leaves them as they are.
            switch (mode) {
                case 0:
                    if (AdjunctConstants.choosePhotoEnabled) {
                        choosePhotoView.setVisibility(View.VISIBLE);
                    }
                    switchCameraView.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    choosePhotoView.setVisibility(View.GONE);
                    switchCameraView.setVisibility(View.GONE);
                    break;
                case 2:
                    choosePhotoView.setVisibility(View.GONE);
                    switchCameraView.setVisibility(View.GONE);
                    break;
                case 3:
                    choosePhotoView.setVisibility(View.GONE);
                    switchCameraView.setVisibility(View.GONE);
                    break;
            }
        }
    };

    private void loadConfigValues() {
        try {
            // dataTag should be a JSON array of strings; a non-string element makes the cast
            // throw, which is caught below and leaves configValues unassigned.
            if (!TextUtils.isEmpty(dataTag)) {
                JSONArray jsonArray = new JSONArray(dataTag);
                ArrayList<String> arrayList = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    String value = (String) jsonArray.get(i);
                    arrayList.add(value);
                }
                configValues = arrayList.toArray(new String[]{});

                // Only database photo type mode checks each name against the table's fields;
                // otherwise every configured string is offered as it is.
                if (useDbPhotoType) {
                    ArrayList<String> displayNames = new ArrayList<String>();
                    ArrayList<String> fieldNames = new ArrayList<String>();
                    for (int i = 0; i < configValues.length; i++) {
                        String value = configValues[i];
                        TableInfo tableInfo = ConfigManager.getInstance().getTable(tableId);
                        FieldInfo fieldInfo = tableInfo.getField(value);

                        //校验配置的字段名称是否正确和字段controltype是否是FsImgFile类型
                        if (null != fieldInfo) {
                            // A name is accepted only when the field exists and its controlType
                            // matches fsimgfile. Example: ["A","B"] where B is a text field puts
                            // A's display name into displayValues and "B" into invalidValues.
                            if (fieldInfo.controlType.toLowerCase().equals(imgFileType)) {
                                displayNames.add(fieldInfo.displayName);
                                fieldNames.add(value);
                            } else {
                                // The first rejected name is added bare and later ones follow "、",
                                // giving for example "B、D".
                                if (TextUtils.isEmpty(invalidValues)) {
                                    invalidValues += value;
                                } else {
                                    invalidValues += "、" + value;
                                }
                            }
                        } else {
                            if (TextUtils.isEmpty(invalidValues)) {
                                invalidValues += value;
                            } else {
                                invalidValues += "、" + value;
                            }
                        }
                    }
                    displayValues = displayNames.toArray(new String[jsonArray.length()]);
                    valueList = fieldNames.toArray(new String[jsonArray.length()]);
                }
            } else {
                // With no configured values, database photo type mode has nothing to offer, so a
                // message explains the setting, and clicking it closes the screen.
                if (useDbPhotoType) {
                    DialogHelper.SafeClickListener safeClickListener = new DialogHelper.SafeClickListener() {
                        @Override
                        public void onClickListener_try(View v, Dialog dialogInterface) throws Exception {
                            finish();
                        }
                    };
                    DialogHelper.showCancelableMessage(context,
                            getResources().getString(R.string.app_name),
                            ("高级配置不正确，在配置 '使用数据库照片类型' 值为true时，需要配置 '附件自定义值内容设置' 内容。"), true, safeClickListener);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This check runs even after a parse error. Any rejected name shows this dialog, and its
        // click finishes the activity.
        if (!TextUtils.isEmpty(invalidValues)) {
            DialogHelper.SafeClickListener safeClickListener = new DialogHelper.SafeClickListener() {
                @Override
                public void onClickListener_try(View v, Dialog dialogInterface) throws Exception {
                    finish();
                }
            };
            DialogHelper.showCancelableMessage(context,
                    getResources().getString(R.string.app_name),
                    "高级配置中 '附件自定义值内容设置' 中的内容 " + invalidValues + " 存在错误，无法选择类型,请检查字段名称是否正确以及字段的s_controltype是否配置为FsImgFile后再进行拍照。", true, safeClickListener);
        }
    }

    @Override
    protected void readIntentExtras() {
        // super runs first, so the base class reads its extras before the holder's parameters are
        // consumed.
        super.readIntentExtras();
        // 消费掉 PendingDataHolder 中保存的参数
        PendingDataHolder.getInstance().consume();
    }

    public String getVideoFileName() {
        // Example: videoName "v1" gives "v1.mp4"; without a videoName, the generated media file
        // name is used.
        if (!TextUtils.isEmpty(videoName)) {
            return videoName + ".mp4";
        } else {
            return buildMediaFileName() + ".mp4";
        }
    }

    private View.OnClickListener choosePhotoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openImageSelector();
        }
    };

    //打开照片选择
    public void openImageSelector() {
        //从相册选几张照片
        Intent intent = new Intent(this, MultiImageSelectorActivity.class);
        intent.putExtra("media_select_max_num", maxCount);
        intent.putExtra("media_select_default_num", defaultCount);
        // defaultList is passed to the selector only when it is not null.
        if (defaultList != null) {
            intent.putExtra("media_select_default_list", defaultList);

        }

        // onResultReceived matches request code 1000 to handle the picks.
        startActivityForResult(intent, 1000);
    }

    @Override
    public void onBackPressed() {
        RunLogger.log("拍照过程 点击设备返回按钮");
        // The camera is asked on every press, so back works again as soon as processing ends.
        boolean cameraBusy = cameraView.isCameraBusy();
        // 拍照或者录像处理中时不返回
        if (!cameraBusy) {
            super.onBackPressed();
        }
    }

    public void setLocation(Location location) {
        // The value applies to the next photo only; onPictureTaken clears it after saving.
        this.location = location;
    }

    @Override
    protected void onSafeDestroy() {
        RunLogger.log("离开拍照界面 onDestroy");
        // Unbinds only when locationBound is set, since unbinding a connection that was never
        // bound throws IllegalArgumentException.
        if (locationBound) {
            unbindService(locationConnection);
        }
    }

    @Override
    protected void onSafePause() {
        RunLogger.log("拍照界面 onPause");
        // 相机资源释放
        cameraView.release();

    }

    @Override
    protected void onSafeResume() {
        RunLogger.log("拍照界面 onResume");
        // 打开相机支持
        cameraView.restartPreview();

        // On every resume, the choice is offered again when values exist, the picture name
        // template still holds the 自定义值 placeholder and no configured name was rejected.
        if (configValues != null && configValues.length > 0) {
            if (rawPictureName.contains("自定义值") && TextUtils.isEmpty(invalidValues)) {
                // 显示 自定义值下拉选项
                showCustomValueDialog(titleView);
            }
        }
    }

    // 处理从相册选择的照片
    private void processSelectedMedia(Intent intent) {
        // The callback's fields are set when it is built, so the delete list is read from the
        // result intent before the task runs.
        LoadingTask loadingTask = new LoadingTask(this, R.string.wait_for_water, new TaskCallback() {
            // 删除的媒体资源
            ArrayList<String> deletePaths = intent
                    .getStringArrayListExtra("media_delete_default_list");
            // 结果路径
            ArrayList<String> resultPaths = new ArrayList<String>();

            @Override
            public Object compute() throws Exception {
                // 路径
                ArrayList<String> arrayList = intent
                        .getStringArrayListExtra("media_select_default_list");
                // 遍历
                for (int i = 0; i < arrayList.size(); i++) {
                    // The index prefix keeps copies in one batch distinct even if
                    // buildMediaFileName() repeats, for example pictureDir + "0…" and pictureDir +
                    // "1…".
                    String path = arrayList.get(i);
                    // 放到地址
                    String filePath = pictureDir + i + buildMediaFileName() + ".jpg";
                    // Each pick is copied first, and then the copy is registered with the current
                    // location and record keys; the original file is left in place. Each entry is
                    // stored as original path, two commas, then copy path, for example
                    // "/a.jpg,,/dir/0x.jpg".
                    FileUtils2.copyFile(path, filePath);
                    adjunctManager.saveImageCopy(filePath, location, tableId, guid);
                    // 原路径与复制后的路径
                    resultPaths.add(path + ",," + filePath);
                }
                return true;
            }

            @Override
            public boolean onResult(Context d, Object t) throws Exception {
                // 回填
                Set<Map.Entry<String, LocationCallback>> set = CallbackRegistry
                        .getInstance().getCallbacks().entrySet();
                // Every callback receives the whole batch at once with type 1, and then the camera
                // screen closes.
                for (Map.Entry<String, LocationCallback> callback : set) {
                    if (callback != null) {
                        callback.getValue().onLocations(resultPaths,
                                deletePaths, location, tableId, guid, 1);
                    }
                }
                finish();
                return true;
            }

            @Override
            public void onDismissed(Context d) throws Exception {

            }
        });
        loadingTask.setShowDialog(true);
        loadingTask.execute();
    }

    @Override
    protected void onInitialize(Bundle bundle) {
        super.onInitialize(bundle);
        RunLogger.log("进入拍照界面 onCreate");
        setContentView(R.layout.activity_camera);
        // This runs before tableId is first used below.
        readIntentExtras();
        bindLocationService(true);

        // 拍照 相机参数。相机处理
        choosePhotoView = (TextView) findViewById(R.id.txt_choose_photo);
        choosePhotoView.setOnClickListener(choosePhotoListener);
        // Stays false when no table is configured for tableId.
        useDbPhotoType = false;
        TableInfo tableInfo = ConfigManager.getInstance().getTable(tableId);
        if (null != tableInfo) {
            useDbPhotoType = tableInfo.getConfig().isDbPhotoType();
        }
        cameraView = (MzCameraView) findViewById(R.id.jcameraview);
        cameraView.setContext(this);
        // The listener also supplies the video path, so it must be set before recording starts.
        cameraView.setCameraListen(cameraListener);

        adjunctManager = CameraUtil.getInstance(); // 单例
        adjunctManager.setContext(this);

        // 获取UI界面控件
        customNameView = (TextView) cameraView.findViewById(R.id.custom_name);
        titleView = (TextView) cameraView.findViewById(R.id.title);
        // Called after useDbPhotoType is set and the views are found, because it reads the flag
        // and may show dialogs.
        loadConfigValues();

        customNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 显示 自定义值下拉选项
                showCustomValueDialog(titleView);
            }
        });
        switchCameraView = cameraView.findViewById(R.id.switch_camera);
        switchCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(CameraActivity.this, "切换摄像头", Toast.LENGTH_SHORT).show();
                // 切换前后置摄像头
                cameraView.switchCamera();
            }
        });
    }

    private void showCustomValueDialog(final TextView titleView) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(CameraActivity.this);
            builder.setTitle("自定义值");
            if (useDbPhotoType) {
                // With more than one valid field, a list is shown. Exactly one is applied at once
                // without a dialog. None leaves the picture name unchanged.
                if (displayValues.length > 1) {
                    builder.setItems(displayValues, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            customValue = displayValues[item];
                            selectedField = valueList[item];
                            titleView.setText("拍照(" + customValue + ")");
                            // Example: rawPictureName "plot_自定义值" with the choice "north" becomes
                            // "plot_north" before createOutputFile is called.
                            String pictureName = rawPictureName.replace("自定义值", customValue);
                            setPictureName(pictureName);
                            createOutputFile();
                        }
                    });
                    // 创建并显示选择对话框
                    AlertDialog alert = builder.create();
                    // Touching outside does not close the list, so the user has to pick a value or
                    // cancel with back.
                    alert.setCanceledOnTouchOutside(false);
                    alert.show();
                } else if (displayValues.length == 1) {
                    customValue = displayValues[0];
                    String valueKey = valueList[0];
                    titleView.setText("拍照(" + customValue + ")");
                    String pictureName = rawPictureName.replace("自定义值", customValue);
                    setPictureName(pictureName);
                    createOutputFile();
                }
            } else {
                // Without database mode, the raw configured strings are listed and no field name
                // is recorded.
                builder.setItems(configValues, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        customValue = configValues[item];
                        titleView.setText("拍照(" + customValue + ")");
                        String pictureName = rawPictureName.replace("自定义值", customValue);
                        setPictureName(pictureName);
                        createOutputFile();
                    }
                });
                // 创建并显示选择对话框
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) throws Exception {
        super.onResultReceived(requestCode, resultCode, data);
        // Only a successful return from the selector opened with request code 1000 is processed; a
        // cancelled pick keeps the camera open.
        if (requestCode == 1000
                && resultCode == Activity.RESULT_OK) {
            processSelectedMedia(data);
        }
    }
}
