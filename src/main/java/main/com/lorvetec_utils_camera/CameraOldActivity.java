/*
 * Runs a camera screen on the back camera. onInitialize wires the views, finds the back camera and
 * binds location; onSafeResume opens the camera, sets up the zoom bar and applies a stored or
 * computed picture size; onSafePause releases the camera again. A shutter tap goes through
 * cameraOnClick to capture, and pictureCallback then saves the JPEG with the current location to
 * photoFile's path and shows a rotated still in place of the live preview. The again, confirm,
 * retry and back buttons then keep or delete that file. Every exit passes photoStack to
 * sendResult, which returns it as the activity result and also broadcasts it.
 */
package main.com.mapzone_utils_camera;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvetec_utils_camera.R;
import com.calvira.dradavo.task2.ItemClickListener;
import com.calvira.dradavo.task2.SafeClickListener;

import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import main.com.mapzone_utils_camera.adapter.PictureSizeAdapter;
import main.com.mapzone_utils_camera.download.DeviceUtil;
import main.com.mapzone_utils_camera.download.ExifHelper;
import main.com.mapzone_utils_camera.download.ImageUtils;
import main.com.mapzone_utils_camera.imageloader.core.ThumbnailLoader;
import main.com.mapzone_utils_camera.photo.activity.CameraBaseActivity;
import main.com.mapzone_utils_camera.photo.activity.MSinglePhotoShowActivity;
import main.com.mapzone_utils_camera.ui.PictureSizeItem;
import main.com.mapzone_utils_camera.ui.RotatableImageView;
import main.java.com.mz_map_adjunct.photo.CameraUtil;
import main.com.mapzone_utils_camera.wiget.CameraPreviewView;
import main.com.mapzone_utils_camera.wiget.SettingPopupWindow;
import main.java.com.mz_map_adjunct.AdjunctItem;

/**
 * 照相机主界面
 */
public class CameraOldActivity extends CameraBaseActivity implements
        Camera.OnZoomChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Index of the last back-facing camera found by initCameras. It stays -1 when no back camera
     * exists, and then the preview view is never bound to a camera.
     */
    private int backCameraId = -1;
    private RelativeLayout controlLayout;
    private RelativeLayout surfaceContainer;
    private CameraPreviewView cameraPreview;
    private ImageView previewView;
    private ImageView lastPhotoView;
    private SeekBar zoomSeekBar;
    private View seekContainer;
    private LinearLayout bottomBar;
    private SettingPopupWindow settingPopup;
    private Camera camera;

    /**
     * Rounded device orientation in degrees, kept by OrientationListener. It is -1
     * (ORIENTATION_UNKNOWN) until the first known reading, and while it is -1 applyRotation writes
     * a JPEG rotation of 0.
     */
    private int rotation = -1;

    private OrientationListener orientationListener;

    /**
     * 0 means idle and 1 means a capture has started. cameraOnClick only captures from 0, so extra
     * shutter taps before a follow-up button is pressed can't start a second takePicture.
     */
    private int captureState = 0;

    /**
     * Lets the layout listener set the preview size only once, on the first layout that happens
     * while a camera is open.
     */
    private boolean firstLayout = true;
    /**
     * Path of the photo written by the last pictureCallback. deleteCurrentPhoto removes this file,
     * not the path of a newer photoFile.
     */
    private String photoPath;
    /**
     * Deletes the photo just taken, then reports photoStack, which does not hold that photo, and
     * closes the screen.
     */
    private void discardAndFinish() {

        deleteCurrentPhoto();
        sendResultBroadcast();
        finish();
    }

    /**
     * The empty list only fills the adjuncts extra; the photos themselves still travel through
     * photoStack in sendResult.
     */
    private void sendResultBroadcast() {
        // 这里写回一个空
        sendResult(new ArrayList<AdjunctItem>());
    }

    /**
     * Returns true when there is nothing to delete, either because no path exists yet or because
     * no file is on disk; otherwise it returns the result of File.delete.
     */
    private boolean deleteCurrentPhoto() {
        if (photoPath == null)
            return true;
        File toDelete = new File(photoPath);
        if (toDelete.exists())
            return toDelete.delete();
        return true;
    }

    /**
     * cameraId is copied from backCameraId on each resume; cameraCount is read once in
     * initCameras.
     */
    private int cameraId;
    private int cameraCount;

    /**
     * Reads the index into the sorted picture size list that saveSizePosition stored, or -1 when
     * nothing has been stored.
     */
    private int getSavedPictureSizePosition() {

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        return sp.getInt("picture_size_position", -1);
    }

    private void initTitleBar() {

        View back = findViewById(R.id.camera_title_back);
        TextView titleText = (TextView) findViewById(R.id.headtitle);
        titleText.setText("照相机");

        // 点击返回
        back.setOnClickListener(new SafeClickListener() {

            @Override
            public void onClick_try(View v) {

                // 如果没有拍照操作就不push
                if (photoFile != null && photoFile.getUri() != null) {
                    photoStack.push(photoFile);
                }

                sendResultBroadcast();
                finish();
            }
        });
    }


    /**
     * Looks up the layout views and builds the settings popup. It must run before
     * initRotatableViews, which reads a view from the popup's content.
     */
    private void initViews() {

        surfaceContainer = (RelativeLayout) findViewById(R.id.surface_camera);

        controlLayout = (RelativeLayout) findViewById(R.id.control_camera);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar_show_adjunct_activity);

        previewView = (ImageView) findViewById(R.id.take_picture_preview);
        previewView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        lastPhotoView = (ImageView) findViewById(R.id.take_picture_lastphoto);

        zoomSeekBar = (SeekBar) findViewById(R.id.zoom_control);
        seekContainer = findViewById(R.id.camera_seek_container);
        // The activity handles zoom bar moves itself, turning each progress value into a camera
        // zoom index in onProgressChanged.
        zoomSeekBar.setOnSeekBarChangeListener(this);

        settingPopup = new SettingPopupWindow(this);
        settingPopup.setContentLayout(R.layout.camera_setting_popup);

        ListView pictureSizeList = (ListView) settingPopup.getContentView()
                .findViewById(R.id.camera_setting_list);
        // Picking a row saves its position and applies that size through settingItemClickListener.
        pictureSizeList.setOnItemClickListener(settingItemClickListener);
    }


    /**
     * Only records camera ids here; the camera itself is opened in onSafeResume.
     * orientationListener is created here and is then enabled and disabled with resume and pause.
     */
    private void initCameras() {

        cameraCount = Camera.getNumberOfCameras();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        orientationListener = new OrientationListener(this);

        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // With several back cameras, the loop keeps overwriting, so the last one wins.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            }
        }
    }


    /**
     * Views that OrientationListener turns together, so their icons follow how the device is held.
     */
    private List<RotatableImageView> rotatableViews;

    private void initRotatableViews() {

        rotatableViews = new ArrayList<RotatableImageView>();

        RotatableImageView takePictureAgainView = (RotatableImageView) findViewById(R.id.take_picture_again);
        RotatableImageView takePictureBackView = (RotatableImageView) findViewById(R.id.take_picture_back);
        RotatableImageView takePictureConfirmView = (RotatableImageView) findViewById(R.id.take_picture_confirm);
        RotatableImageView takePictureRetryView = (RotatableImageView) findViewById(R.id.take_picture_retry);
        RotatableImageView settingListView = (RotatableImageView) settingPopup
                .getContentView().findViewById(R.id.rotate_setting_list);

        rotatableViews.add(takePictureAgainView);
        rotatableViews.add(takePictureBackView);
        rotatableViews.add(takePictureConfirmView);
        rotatableViews.add(takePictureRetryView);
        rotatableViews.add(settingListView);

        // 如果是单拍
        if (takeMode == 1) {

            // In this mode the again button is hidden, so after a shot the user can only confirm,
            // retry or go back.
            View againBtn = (View) takePictureAgainView;
            againBtn.setVisibility(View.GONE);
        }

    }


    /**
     * Swaps the still image back for the live preview. It shows the surface and zoom bar that
     * pictureCallback hid, hides previewView, rebinds the camera and restarts the preview, which
     * Android stops after takePicture.
     */
    private void restartPreview() {

        if (surfaceContainer.getVisibility() == View.GONE) {
            surfaceContainer.setVisibility(View.VISIBLE);
            seekContainer.setVisibility(View.VISIBLE);
        }

        previewView.setVisibility(View.GONE);
        cameraPreview.setCamera(camera, cameraId);

        camera.startPreview();

    }

    /**
     * Deletes the last file taken and starts a fresh one. The deleted file was never pushed, so
     * photoStack is unchanged.
     */
    private void retakePicture() {

        deleteCurrentPhoto();
        createNewPhotoFile();
    }

    private void startCapture() {

        capture(camera);
    }

    /**
     * Does nothing on a view that is already visible, so repeated calls don't restart the 400 ms
     * animation.
     */
    public static void fadeIn(View view) {

        if (view.getVisibility() == View.VISIBLE) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(400);
        view.startAnimation(fadeIn);
    }

    /**
     * Skips views that are not visible; otherwise it starts a 400 ms alpha fade and marks the view
     * GONE.
     */
    public static void fadeOut(View view) {

        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation fadeout = new AlphaAnimation(1, 0);
        fadeout.setDuration(400);
        view.startAnimation(fadeout);
        view.setVisibility(View.GONE);
    }

    /**
     * Each new file goes under pictureDir with a .jpg ending. restartPreview follows, so the next
     * capture has both a target file and a live preview.
     */
    public void createNewPhotoFile() {

        String fileName = buildFileName();
        photoFile =new MediaFile( pictureDir + fileName + ".jpg");
        restartPreview();
    }

    /**
     * 生成照片的名称
     */
    public String buildFileName() {

        // With uniqueNameFlag 0 the name is pictureName, an underscore and a 14-digit stamp to the
        // second, so two captures in the same second get the same name. Any other flag value uses
        // pictureName alone, so every new photo gets the same path.
        String fileName = "";
        if (uniqueNameFlag == 0) {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeStamp = dateFormat.format(new Date());
            fileName = pictureName + "_" + timeStamp;
        } else {
            fileName = pictureName;
        }
        return fileName;

    }

    /**
     * Fades in the size label and the capture controls and fades out the bottom bar; hideControls
     * does the reverse without animation.
     */
    public void showControls() {

        fadeIn(findViewById(R.id.camera_pic_size));
        fadeIn(controlLayout);
        fadeOut(bottomBar);
    }


    public void hideControls() {

        ImageUtils.hideView(findViewById(R.id.camera_pic_size));
        ImageUtils.hideView(controlLayout);
        ImageUtils.showView(bottomBar);
    }

    private long lastClickTime = 0L;


    public void cameraOnClick(final View v) {

        long currentClickTime = System.currentTimeMillis();

        // Taps less than 130 ms after the last accepted tap are dropped. For example, taps at 1000
        // and 1100 ms keep only the first, while taps at 1000 and 1200 ms both pass.
        if (currentClickTime - lastClickTime > 130) {
            lastClickTime = currentClickTime;
        } else {
            return;
        }

        if (v.getId() == R.id.take_picture) {

            if (captureState == 0) {
                captureState = 1;
                startCapture();
            }

        } else if (v.getId() == R.id.take_picture_again) {
            // Keeps the current photo and stays in the camera with a new target file and a live
            // preview.
            photoStack.push(photoFile);
            createNewPhotoFile();
            showControls();
            captureState = 0;
        } else if (v.getId() == R.id.take_picture_back) {
            // Deletes only the current photo; photos pushed earlier with the again button are
            // still reported.
            discardAndFinish();
            showControls();
            captureState = 0;
        } else if (v.getId() == R.id.take_picture_confirm) {

            // Keeps the current photo, then returns all kept photos and closes the screen.
            photoStack.push(photoFile);
            sendResultBroadcast();
            showControls();
            captureState = 0;


            finish();
        } else if (v.getId() == R.id.take_picture_retry) {
            retakePicture();
            showControls();
            captureState = 0;
        } else if (v.getId() == R.id.camera_pic_size || v.getId() == R.id.camera_pic_size_iv) {
            showSettingPopup(findViewById(R.id.camera_pic_size));
        }
    }


    /**
     * Each press moves the zoom by a tenth of the maximum; for example, a maximum of 30 gives
     * steps of 3. With a maximum below 10 the step is 0 and the buttons have no effect.
     * SeekBar.setProgress clamps values that fall outside 0 to the maximum.
     */
    public void controalSeek(View v) {

        int maxZoom = zoomSeekBar.getMax();
        int unit = maxZoom / 10;
        if (v.getId() == R.id.seek_sub) {
            setZoom(zoomSeekBar.getProgress() - unit);
        } else if (v.getId() == R.id.seek_add) {
            setZoom(zoomSeekBar.getProgress() + unit);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Same exit path as the title bar back button: the current photo is kept only if it has a
        // Uri, and the result is sent before finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (photoFile != null && photoFile.getUri() != null) {
                photoStack.push(photoFile);
            }
            sendResultBroadcast();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The action bar home button exits the same way as the back key.
            case android.R.id.home:
                if (photoFile != null && photoFile.getUri() != null) {
                    photoStack.push(photoFile);
                }
                sendResultBroadcast();
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Zoom is set directly in onProgressChanged, so no state is updated from this callback.
     */
    @Override
    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {

    }

    /**
     * Every progress change, whether from touch or from setZoom, is written straight to the camera
     * as a zoom index between 0 and getMaxZoom.
     */
    @Override
    public void onProgressChanged(SeekBar arg0, int progress, boolean arg2) {

        Camera.Parameters parameters = camera.getParameters();
        parameters.setZoom(progress);
        camera.setParameters(parameters);

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Unbinds the location service only when locationBound is set.
     */
    @Override
    protected void onSafeDestroy() {

        if (locationBound) {
            unbindService(locationConnection);
        }
        System.gc();
    }

    /**
     * Detaches the camera from the preview, releases it so other apps can open it, and removes the
     * preview view, which onSafeResume builds again.
     */
    @Override
    protected void onSafePause() {

        if (camera != null) {
            // we don't want to receive further events
            camera.setZoomChangeListener(null);
            if (cameraId > -1) {
                cameraPreview.setCamera(null, cameraId);
            }

            camera.release();
            surfaceContainer.removeView(cameraPreview);
            camera = null;
        }
        orientationListener.disable();
    }

    /**
     * Opens the camera, builds a fresh preview view and then picks the picture size. With no
     * stored index it uses findBestSizeIndex and stores that choice. A stored index past the end
     * of the current list falls back to the best index without overwriting the stored value.
     */
    @Override
    protected void onSafeResume() {

        camera = Camera.open();
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // The zoom bar is shown only when zoom is supported, and its range matches the
            // camera's zoom indices.
            if (params.getMaxZoom() > 0) {
                zoomSeekBar.setVisibility(View.VISIBLE);
                zoomSeekBar.setMax(params.getMaxZoom());
                zoomSeekBar.setProgress(params.getZoom());
            } else {
                zoomSeekBar.setVisibility(View.GONE);
            }
            camera.setZoomChangeListener(this);

            cameraId = backCameraId;
            cameraPreview = new CameraPreviewView(this);
            if (cameraId > -1) {
                cameraPreview.setCamera(camera, cameraId);
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            surfaceContainer.addView(cameraPreview, layoutParams);

            TextView picSize = (TextView) findViewById(R.id.camera_pic_size);
            Camera.Size currentSize = params.getPictureSize();
            if (currentSize != null) {
                picSize.setText(currentSize.width + "x" + currentSize.height);
            }
        }
        orientationListener.enable();
        if (camera == null) {
            return;
        }

        int savePosition = getSavedPictureSizePosition();
        List<PictureSizeItem> tmpList = getSupportedPictureSizes2(camera);
        if (savePosition == -1 || camera == null) {
            selectedSizeIndex = findBestSizeIndex(tmpList);
            PictureSizeItem item = tmpList.get(selectedSizeIndex);
            applyPictureSize(item);

            saveSizePosition(selectedSizeIndex);
        } else {
            if (savePosition < tmpList.size()) {
                PictureSizeItem item = tmpList.get(savePosition);

                applyPictureSize(item);
            } else {// 兼容以前的savePosition下标越界问题
                int index = findBestSizeIndex(tmpList);
                PictureSizeItem item = tmpList.get(index);

                applyPictureSize(item);
            }
        }
    }

    /**
     * commit writes synchronously, so the next getSavedPictureSizePosition sees the new value.
     */
    private void saveSizePosition(int position) {

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        sp.edit().putInt("picture_size_position", position).commit();
    }

    /**
     * Sizes are sorted by SizeComparator, so an index stored by saveSizePosition refers to this
     * order. The camera must report the same list each time for a stored index to mean the same
     * size.
     */
    private List<PictureSizeItem> getSupportedPictureSizes2(Camera camera) {

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        if (sizes != null) {
            Collections.sort(sizes, new SizeComparator());
        }
        List<PictureSizeItem> temp = new ArrayList<PictureSizeItem>();
        for (int i = 0; i < sizes.size(); i++) {
            PictureSizeItem item = new PictureSizeItem(sizes.get(i));
            temp.add(item);
        }
        return temp;
    }


    /**
     * initViews must run before initRotatableViews, because the latter reads a view out of
     * settingPopup's content.
     */
    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        super.onInitialize(savedInstanceState);
        setContentView(R.layout.camera_main);

        // 设置标题文字
        initTitleBar();
        readIntentExtras();
        initViews();
        initRotatableViews();
        initCameras();
        bindLocationService(true);

        photoStack = new Stack<MediaFile>();

        // The preview size needs the container's measured size, which exists only after layout, so
        // it is chosen in a layout listener rather than in onSafeResume.
        surfaceContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        if (firstLayout && camera != null) {
                            firstLayout = false;
                            Camera.Parameters params = camera.getParameters();
                            Camera.Size optimalSize = findBestPreviewSize(
                                    params.getSupportedPreviewSizes(),
                                    surfaceContainer.getMeasuredWidth(),
                                    surfaceContainer.getMeasuredHeight());
                            // If no preview size is found, the camera keeps its default preview
                            // size; firstLayout is already false, so no second attempt is made.
                            if (optimalSize == null) {
                                return;
                            }
                            params.setPreviewSize(optimalSize.width,
                                    optimalSize.height);
                            camera.setParameters(params);
                        }
                    }
                });
    }

    /**
     * Only moves the bar; the change listener then applies the zoom to the camera.
     */
    public void setZoom(int progress) {

        zoomSeekBar.setProgress(progress);
    }

    /**
     * Saves the position only for the picture size list, but applies the tapped size for any list
     * that uses this listener.
     */
    private ItemClickListener settingItemClickListener = new ItemClickListener() {

        @Override
        public void onItemClick_try(AdapterView<?> adapterView, View arg1, int position,
                       long arg3) throws Exception {

            if (adapterView.getId() == R.id.camera_setting_list) {
                saveSizePosition(position);
            }
            PictureSizeAdapter adapter = (PictureSizeAdapter) adapterView.getAdapter();
            PictureSizeItem item = adapter.getItem(position);

            applyPictureSize(item);
        }
    };

    /**
     * Orders sizes by ascending height; width plays no part.
     */
    class SizeComparator implements Comparator<Camera.Size> {

        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {

            return lhs.height >= rhs.height ? 1 : -1;
        }
    }

    private int selectedSizeIndex = -1;

    /**
     * Picks the largest size of at most 8,000,000 pixels. For example, given 3264x2448 (7,990,272)
     * and 4000x3000 (12,000,000), it picks the first. If no size fits, it picks the smallest; on
     * equal areas the earlier entry wins. It returns -1 for a null or empty list and also stores
     * the result in selectedSizeIndex.
     */
    private int findBestSizeIndex(List<PictureSizeItem> tmpList) {

        selectedSizeIndex = -1;
        if (tmpList == null || tmpList.size() == 0) {
            return selectedSizeIndex;
        }
        Camera.Size foundSize = null;
        for (int i = 0; i < tmpList.size(); i++) {
            Camera.Size currentSize = tmpList.get(i).getSize();
            if (currentSize.width * currentSize.height <= 8000000) {
                if (foundSize == null) {
                    foundSize = currentSize;
                    selectedSizeIndex = i;
                } else {
                    if (currentSize.width * currentSize.height > foundSize.width
                            * foundSize.height) {
                        foundSize = currentSize;
                        selectedSizeIndex = i;
                    }
                }
            }
        }

        if (foundSize == null) {
            Camera.Size lowestSize = tmpList.get(0).getSize();
            selectedSizeIndex = 0;
            for (int i = 1; i < tmpList.size(); i++) {
                Camera.Size currentSize = tmpList.get(i).getSize();
                if (currentSize.width * currentSize.height < lowestSize.width
                        * lowestSize.height) {
                    lowestSize = currentSize;
                    selectedSizeIndex = i;
                }
            }
            return selectedSizeIndex;
        } else {
            return selectedSizeIndex;
        }

    }

    /**
     * Created once, on the first thumbnail that loads, and then reused.
     */
    private LastPhotoClickListener lastPhotoClickListener;


    /**
     * Shows a thumbnail of the photo sized to the view's width. A null photo or a failed thumbnail
     * hides the view and removes its click handler. lastPhoto is updated only when the thumbnail
     * loads.
     */
    private void showLastPhoto(MediaFile photo) {

        if (photo == null) {
            lastPhotoView.setOnClickListener(null);
            lastPhotoView.setVisibility(View.GONE);
            return;
        }

        Bitmap bmp = ThumbnailLoader.loadThumbnail(lastPhotoView.getWidth(),
                photo.getPath());
        if (bmp == null) {
            lastPhotoView.setOnClickListener(null);
            lastPhotoView.setVisibility(View.GONE);
        } else {
            lastPhotoView.setVisibility(View.VISIBLE);
            if (lastPhotoClickListener == null) {
                lastPhotoClickListener = new LastPhotoClickListener();
                lastPhotoView.setOnClickListener(lastPhotoClickListener);
            }
            lastPhoto = photo;
            lastPhotoView.setImageDrawable(new BitmapDrawable(bmp));
        }
    }

    private MediaFile lastPhoto;

    /**
     * Opens the single photo viewer with request code 11; onResultReceived handles the reply.
     */
    private class LastPhotoClickListener extends SafeClickListener {

        @Override
        public void onClick_try(View v) {

            if (lastPhoto != null) {

                Intent intent = new Intent(CameraOldActivity.this,
                        MSinglePhotoShowActivity.class);
                intent.putExtra("lastphoto", lastPhoto);
                startActivityForResult(intent, 11);
            }
        }
    }

    /**
     * Builds the list adapter on the first call only; later calls reuse it. The checked row is the
     * stored index, or selectedSizeIndex when nothing is stored. The popup is placed at the anchor
     * with a vertical offset of minus the large view margin.
     */
    private void showSettingPopup(View anchor) {

        ListView pictureSizeList = (ListView) settingPopup.getContentView()
                .findViewById(R.id.camera_setting_list);
        if (pictureSizeList.getAdapter() == null) {
            List<PictureSizeItem> tmpList = getSupportedPictureSizes2(camera);
            int savePosition = getSavedPictureSizePosition();
            if (savePosition == -1) {
                savePosition = selectedSizeIndex;
            }
            PictureSizeAdapter adapter = new PictureSizeAdapter(this,
                    R.layout.camera_pic_size_item, tmpList);
            pictureSizeList.setItemsCanFocus(false);
            pictureSizeList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            pictureSizeList.setAdapter(adapter);

            if (savePosition > -1) {
                pictureSizeList.setItemChecked(savePosition, true);
            }
            int w = this.getResources().getDimensionPixelOffset(
                    R.dimen.common_dialog_size_width);
            int h = this.getResources().getDimensionPixelOffset(
                    R.dimen.common_dialog_size_small);
            DeviceUtil.setPopupSize(settingPopup, w, h);
        }
        int xOff = 0;
        int yOff = -this.getResources().getDimensionPixelOffset(
                R.dimen.view_margin_large);
        settingPopup.showAt(anchor, xOff, yOff);
    }

    /**
     * Turns the rotatable icons to match how the device is held, using the rounded orientation
     * plus the display rotation.
     */
    private class OrientationListener extends OrientationEventListener {

        private OrientationListener(Context context) {

            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {

            // Readings taken while the device lies flat are ignored, and the last rotation is
            // kept.
            if (orientation == ORIENTATION_UNKNOWN) {
                return;
            }
            int oldRotation = rotation;
            rotation = ImageUtils.roundOrientation(orientation, rotation);
            if (rotation != oldRotation) {
                int amount = rotation + ImageUtils.getDisplayRotation(CameraOldActivity.this);
                // A total of 180 or 540 degrees is not passed on as it is. It becomes 0 when the
                // previous rotation meets the test below; otherwise the icons keep their current
                // angle.
                if (amount == 180 || amount == 180 + 360) {

                    if (oldRotation == 90 || oldRotation % 90 % 3 == 0) {
                        amount = 0;
                    } else {
                        return;
                    }
                }
                for (RotatableImageView v : rotatableViews) {
                    v.setOrientation(amount, true);
                }
            }
        }
    }

    /**
     * When the viewer reports a deletion, the top of photoStack is dropped. The thumbnail then
     * moves to the next photo down, or is hidden when no photo is left.
     */
    @Override
    protected void onResultReceived(int requestCode, int resultCode, Intent data) {

        if (requestCode == 11 && data.getBooleanExtra("isdelete", false)) {
            photoStack.pop();
            showLastPhoto(photoStack.isEmpty() ? null : photoStack.peek());
        }
    }

    /**
     * Copies photoStack into a new stack and clears the original, so each photo is sent only once.
     * The same intent serves as the activity result and as a broadcast, with requestcode fixed at
     * 2.
     */
    private void sendResult(ArrayList<AdjunctItem> adjunctList) {

        Stack<MediaFile> photos = new Stack<MediaFile>();
        photos.addAll(photoStack);
        photoStack.clear();
        Intent result = new Intent("com.lorvetec.utils.camera");
        result.putExtra("photos", photos);
        result.putExtra("adjuncts", adjunctList);
        result.putExtra("requestcode", 2);
        setResult(RESULT_OK, result);
        sendBroadcast(result);
    }

    /**
     * Sets the JPEG rotation from the current device orientation just before the shot. Only the
     * JPEG callback is passed to takePicture.
     */
    public void capture(Camera camera) {

        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        applyRotation(params, cameraId, rotation);
        camera.setParameters(params);
        camera.takePicture(null, null, pictureCallback);
    }

    /**
     * For a back camera the result is the sensor orientation plus the device orientation; for a
     * front camera it is the sensor orientation minus the device orientation. For example, a back
     * sensor at 90 with the device at 270 gives (90+270)%360 = 0, and a front sensor at 270 with
     * the device at 90 gives (270-90+360)%360 = 180.
     */
    private void applyRotation(Camera.Parameters params, int cameraId,
                               int orientation) {

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);

        int result;
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {

            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                result = (info.orientation - orientation + 360) % 360;
            } else {
                result = (info.orientation + orientation) % 360;
            }
        } else {
            result = 0;
        }
        params.setRotation(result);
    }

    /**
     * Needs an open camera. It only changes the camera when the size differs from the current one,
     * then lays out the preview again and updates the size label.
     */
    private void applyPictureSize(PictureSizeItem item) {

        Camera.Size size = item.getSize();

        Camera.Parameters params = camera.getParameters();
        if (params.getPictureSize().equals(size) == false) {
            params.setPictureSize(size.width, size.height);
            camera.setParameters(params);

            cameraPreview.invalidate();
            cameraPreview.requestLayout();

            TextView picSize = (TextView) findViewById(R.id.camera_pic_size);
            Camera.Size currentSize = params.getPictureSize();
            if (currentSize != null) {
                picSize.setText(currentSize.width + "x" + currentSize.height);
            }
        }
    }


    /**
     * Runs after takePicture. It saves the bytes with the current location and the tableId, guid
     * and mapTag values to photoFile's path, then rotates a copy scaled to the container and shows
     * it while the live surface and zoom bar stay hidden until restartPreview.
     */
    Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            hideControls();

            photoPath = photoFile.getPath();
            Location location = getCurrentLocation();
            CameraUtil.getInstance().savePhotoWithInfo(data, photoPath, location, tableId, guid, mapTag);
            int exifRotation = ExifHelper.getExifRotation(data);
            Bitmap bitmap = ImageUtils.decodeScaled(data, surfaceContainer
                    .getWidth(), surfaceContainer.getHeight());

            // Undoes the device and display turn and then adds the EXIF angle; for example,
            // rotation 90 with display 0 and EXIF 0 gives (360-90)%360+0 = 270.
            bitmap = ImageUtils.rotateBitmap(bitmap,
                    (360 - (rotation + ImageUtils.getDisplayRotation(CameraOldActivity.this))) % 360
                            + exifRotation);
            previewView.setImageBitmap(bitmap);
            ImageUtils.showView(previewView);

            surfaceContainer.setVisibility(View.GONE);
            seekContainer.setVisibility(View.GONE);

        }
    };

    /**
     * Photos the user kept, newest on top. sendResult empties it, and onResultReceived pops from
     * it.
     */
    Stack<MediaFile> photoStack = new Stack<MediaFile>();

    static {
        try {
            MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }
}
