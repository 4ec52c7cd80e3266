/*
 * Runs the startup sequence for the app. On create it builds the permission list for the running
 * Android version, reads login extras from the launching intent, and checks permissions.
 * initializeApp runs only when every runtime permission is granted, plus all-files access on
 * Android 11. Otherwise, rationale and denied dialogs loop the user back through requests or the
 * system settings screens. initializeApp creates the working folders and refreshes files copied
 * from assets. It then applies three configuration steps that can each stop startup, starts an
 * optional config download and initializes the system database. After a short delay it opens the
 * main activity and closes this one.
 */
package cn.dradavo.mapzone.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzone.application.MapzoneApplication;
import cn.dradavo.mapzone.common2.AppConfig;
import cn.dradavo.mapzone.config.APPConfigReflection;
import cn.dradavo.mapzone.config.APPConfiguration;
import cn.dradavo.mapzone.config.APPReleaseFileConfig;
import cn.dradavo.mapzone.config.APPSettingsReflection;
import cn.dradavo.mapzone.project.FileUtils;
import cn.dradavo.mapzone.project.ServiceUtils;

import com.draderio.base.data.form.history.FormHistoryManager;
import com.draderio.base.util.AppFlags;
import com.mz_upgradeas.download.ConfigDownloadHandler;
import com.calvira.dradavo.base.MzTryActivity;
import com.calvira.dradavo.common.AppSettings;
import com.calvira.dradavo.common.RunLogger;
import com.calvira.dradavo.database.SystemDbHelper;
import com.calvira.dradavo.task2.SafeHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StartActivity extends MzTryActivity {
    /**
     * Creates each working folder from AppSettings paths, points the form history manager and run
     * log at them, and refreshes bundled files from assets. The spatial reference file and the
     * gdal_data folder are replaced on every call. data_backup.zdb is copied only when absent, and
     * version.html is rewritten. Copy failures are only printed, so startup goes on with whatever
     * was written.
     */
    public void initAppDirectories() {
        final AppSettings appSettings = AppSettings.getInstance();
        createDirectory(appSettings.getBaseFolderName());
        createDirectory(appSettings.getDataDir());

        String historyDir = appSettings.getHistoryDir();

        createDirectory(historyDir);

        // The folder name is appended with no separator in between. The manager is given exactly
        // the string that is then created on disk.
        String formHisdir = historyDir + "表单历史录入";

        FormHistoryManager.getInstance().setHistoryDir(formHisdir);

        createDirectory(formHisdir);

        String logDir = appSettings.getLogDir();
        createDirectory(logDir);
        // The run log is written from here on (the application stops it when the program ends).
        RunLogger.start();

        createDirectory(appSettings.getAttachmentDir());

        createDirectory(appSettings.getFormDir());

        createDirectory(appSettings.getOfflineMapDir());

        createDirectory(appSettings.getImageDir());

        appSettings.setSourceDir(appSettings.getImageDir());

        // The offline base folder is set only when shared storage is mounted, using one folder
        // level under its root (mkdir, not mkdirs). Otherwise that setting keeps whatever value it
        // had before.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File pathFile = Environment.getExternalStorageDirectory();
            File file = new File(pathFile, "MAPZONE影像");
            if (!file.exists()) {
                file.mkdir();
            }

            appSettings.setOfflineBaseDir(file.getAbsolutePath());
        }

        // Both paths below are built from the same storage root. setUserId receives the /影像/ path
        // as it stands.
        String rootDir = FileUtils.getStorageRootPath(this, true);

        String mapzoneDir = rootDir + "/影像/";
        appSettings.setUserId(mapzoneDir);

        String outDir = rootDir + "/MAPZONE影像/";
        appSettings.setOutputDir(outDir);

        // 每次启动都用assets中的spatialreference.cfg覆盖
        String srFile = appSettings.getSpatialReferenceFile();
        File srF = new File(srFile);

        // Deleting first leaves an empty file for the append-mode stream below. Without the
        // delete, the asset would be added after the old contents.
        if (srF.exists()) {
            srF.delete();
        }

        try {
            srF.createNewFile();

            boolean mkdirFlag = true;
            byte[] buffer = new byte[1024];
            int len = 0;
            BufferedInputStream bis = new BufferedInputStream(getAssets().open("spatialreference.cfg"));
            // mkdirFlag is passed as the append argument. The file is empty at this point, so
            // writing starts at its first byte.
            FileOutputStream fos = new FileOutputStream(srF, mkdirFlag);
            // Copies in 1024-byte chunks. read returns -1 at the end of the asset and may return
            // fewer than 1024 bytes on the last chunk, which is why only len bytes are written
            // each time.
            while ((len = bis.read(buffer, 0, 1024)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            bis.close();

        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The whole gdal data folder is removed and recreated. Entries no longer in the assets
        // therefore disappear, and each copied file starts empty before the append-mode write.
        File gdalpath = new File(appSettings.getGdalDataDir());
        if (gdalpath.exists()) {
            FileUtils.deleteFile(gdalpath.getAbsolutePath());
        }

        gdalpath.mkdirs();

        AssetManager am = getAssets();
        try {
            // list gives the entry names directly under gdal_data. Each name is appended straight
            // to getGdalDataDir, so that path needs a trailing separator for the files to land
            // inside the folder.
            String[] dirList = am.list("gdal_data");
            for (String dir : dirList) {
                File file = new File(appSettings.getGdalDataDir() + dir);
                file.createNewFile();
                boolean mkdirFlag = true;
                byte[] buffer = new byte[1024];
                int len = 0;
                BufferedInputStream bis = new BufferedInputStream(getAssets().open("gdal_data/" + dir));
                FileOutputStream fos = new FileOutputStream(file, mkdirFlag);
                while ((len = bis.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                bis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        //复制data_backup.zdb；
        String dbDir = appSettings.getBaseDir() + "/data_backup.zdb";
        File file = new File(dbDir);
        // Copied only when missing, so a data_backup.zdb already on disk is kept across starts.
        if (!file.exists()) {
            try {
                file.createNewFile();
                boolean mkdirFlag = true;
                byte[] buffer = new byte[1024];
                int len = 0;
                BufferedInputStream bis = new BufferedInputStream(getAssets().open("data_backup.zdb"));
                FileOutputStream fos = new FileOutputStream(file, mkdirFlag);
                while ((len = bis.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                bis.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        //复制更新说明文件；
        String versionDir = appSettings.getBaseDir() + "/更新说明";
        File fileVersion = new File(versionDir);
        if (!fileVersion.exists()) {
            fileVersion.mkdirs();
        }

        // mkdirs can fail, so this second exists check decides whether the copy is attempted.
        if (fileVersion.exists()) {
            try {
                // Unlike the other copies, this one reads through getResourceAsStream on the
                // /assets/ path rather than AssetManager. Any previous version.html is deleted
                // first, so the append-mode stream writes a fresh file.
                InputStream input = this.getClass().getResourceAsStream("/assets/version.html");
                byte[] buffer = new byte[1024];
                int len = 0;
                BufferedInputStream bis = new BufferedInputStream(input);
                FileOutputStream fos = null;
                String infoPath = AppSettings.getInstance().getBaseDir() + "/更新说明/version.html";
                File infofile = new File(infoPath);
                if (infofile.exists()) {
                    infofile.delete();
                }

                infofile.createNewFile();
                fos = new FileOutputStream(infofile, true);
                while ((len = bis.read(buffer, 0, 1024)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.close();
                bis.close();

            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }


        // Creates a nested folder with the same name at both levels under the shared storage root,
        // including any missing parent.
        String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/rootPath_device_info1/rootPath_device_info1";
        File f = new File(dirPath);
        if (!f.exists()) {
            f.mkdirs();
        }

    }

    /**
     * Assigned in onInitialize and reused by every later check and request, including the dialog
     * buttons and onSafeRestart. It must therefore be set before checkPermissions first runs.
     */
    public String[] permissions;

    @Override
    protected void onInitialize(Bundle savedInstanceState) {

        // An empty layout is shown. This screen presents nothing but its dialogs before it moves
        // on.
        setContentView(new LinearLayout(this));

        // Android 11 上不申请存储权限，改为申请管理所有文件的权限；
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            // The test is an equality, so Android 12 and later take the else branch and request
            // the storage permissions again.
            permissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        } else {
            permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE};
        }

        // Login extras are read before any permission dialog, so ServiceUtils holds them even
        // while startup is waiting on the user.
        readLoginExtras();

        //检查是否获取动态权限来 做对应的操作
        checkPermissions(permissions);
    }

    /**
     * 检查权限
     *
     * @param permissions 权限组
     */
    private void checkPermissions(String[] permissions) {
        // There are two gates: all runtime permissions, then all-files access on Android 11.
        // Failing either shows the rationale dialog, whose confirm button picks between the
        // all-files settings screen and a runtime request.
        if (hasAllPermissions(permissions)) {
            //开始业务操作
            // 开始前， 判断一下权限管理权限；
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                if (!Environment.isExternalStorageManager()) {
                    showPermissionRationaleDialog();
                    return;
                }
            }

            initializeApp();
        } else {
            //请求权限
            showPermissionRationaleDialog();
        }
    }

    /**
     * 判断是否拥有权限
     *
     * @param permissions 权限组
     * @return true表示所有权限已授权，false表示未授权
     */
    private boolean hasAllPermissions(String[] permissions) {
        // Stops at the first permission not granted. An empty array counts as all granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 10000 is the request code passed in showPermissionRationaleDialog. Results arriving
        // under any other code are ignored here.
        if (requestCode == 10000) {
            // 所有权限是否已经授权
            boolean allGranted = true;
            // With an empty grantResults array the loop body never runs and allGranted stays true.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }
            if (allGranted) {
                //开始业务操作
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
                    if (!Environment.isExternalStorageManager()) {
                        showPermissionRationaleDialog();
                        return;
                    }
                }

                initializeApp();
            } else {
                //权限被拒绝，弹出对话框提示
                showPermissionDeniedDialog();
            }
        }
    }


    /**
     * 显示权限对话框
     */
    private void showPermissionDeniedDialog() {
        // The dialog is not cancelable, so the user must pick a button. One opens this app's
        // details page in system settings. The other runs checkPermissions again, which shows the
        // rationale dialog while anything is still missing.
        String dialogMsg = "";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SplashErrorDialogTheme);

        builder.setTitle(AppConfig.appName);

        builder.setCancelable(false);

        dialogMsg = "请到“应用信息 -> 权限” 中授予！";

        builder.setMessage(dialogMsg);

        builder.setPositiveButton("去手动授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //关闭对话框；
                dialog.dismiss();

                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.addCategory("android.intent.category.DEFAULT");
                // The package: URI makes the settings screen open on this app's own details page.
                intent.setData(Uri.parse("package:" + getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
            }
        });


        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                checkPermissions(permissions);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


    /**
     * 显示权限申请对话框
     */
    private void showPermissionRationaleDialog() {
        // This text is used as is on versions other than Android 10 and 11.
        String permissionText = "为保证" + AppConfig.appName + "的激活与功能的正常使用，请允许以下权限\n" +
                "访问设备文件权限：用于数据打开,数据编辑等\n" +
                "获取设备位置信息权限：用于定位，导航\n" +
                "获取设备信息权限：用于授权";

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SplashErrorDialogTheme);

        builder.setTitle(AppConfig.appName);

        builder.setCancelable(false);

        // On Android 11 the text depends on whether all-files access is still missing. If it is,
        // only that is asked for; otherwise only location and device information remain.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                permissionText = "因Android11文件存储权限的改版，为保证" + AppConfig.appName + "数据打开,编辑等功能的正常使用，请允许程序访问全部文件的权限，请点击确认继续。";
            } else {
                permissionText = "为保证" + AppConfig.appName + "的激活与功能的正常使用，请允许以下权限\n" +
                        "获取设备位置信息权限：用于定位，导航\n" +
                        "获取设备信息权限：用于授权，请点击确认继续。";

            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R || Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            permissionText = "为保证" + AppConfig.appName + "的激活与功能的正常使用，请允许以下权限\n" +
                    "访问设备文件权限：用于数据打开,数据编辑等\n" +
                    "获取设备位置信息权限：用于定位，导航\n" +
                    "获取设备信息权限：用于授权，请点击确认继续。";
        }

        builder.setMessage(permissionText);

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // android11适配：打开管理所有文件的权限界面
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    Uri uri = Uri.parse("package:" + getPackageName());
                    intent.setData(uri);
                    startActivity(intent);
                    return;
                }
                // The answer comes back in onRequestPermissionsResult under code 10000.
                ActivityCompat.requestPermissions(StartActivity.this, permissions, 10000);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Runs the full permission check again. Access granted in system settings while this activity
     * was in the background can then lead on to initializeApp.
     */
    @Override
    protected void onSafeRestart() {
        checkPermissions(permissions);
    }


    /**
     * 读取外部程序通过intent传递过来的登录信息；
     */
    private void readLoginExtras() {
        Intent intent = getIntent();

        // Only a launch whose flags equal 0x7605 exactly is treated as carrying login data. A
        // missing intent or any other flag value leaves ServiceUtils untouched.
        if ((intent == null) || (intent.getFlags() != 0x7605)) {
            //没有这个标识，不做处理；
            return;
        }

        Bundle extras = intent.getExtras();

        if (extras != null) {
            // A missing key yields null, which replaces any earlier value in the static
            // ServiceUtils field.
            ServiceUtils.loginName = extras.getString("appLoginNameKey", null);

            RunLogger.log("外部登录用户:" + ServiceUtils.loginName);

            ServiceUtils.loginPassword = extras.getString("appLoginPassWordKey", null);
        }
    }

    /**
     * Folders and asset copies are set up first. Each of the three configuration steps returns
     * false to stop startup. In that case the activity stays on its empty layout, and the database
     * setup and main-screen jump never happen.
     */
    private void initializeApp() {
        // 初始化软件目录
        initAppDirectories();

        APPConfigReflection configReflection = new APPConfigReflection(this);
        //配置反射；
        boolean result = configReflection.reflectionConfig();

        if (!result) {
            return;
        }

        APPReleaseFileConfig apReleaseFileConfig = new APPReleaseFileConfig(this);
        //配置替换
        result = apReleaseFileConfig.releaseConfig();

        if (!result) {
            return;
        }

        APPSettingsReflection appSettingsReflection = new APPSettingsReflection(this);
        //配置setting替换
        result = appSettingsReflection.reflectionConfig();

        if (!result) {
            return;
        }

        // 检查是否有最新数据;
        checkDataUpgrade();

        SystemDbHelper systemDbHelper = SystemDbHelper.getInstance();
        //设置；
        systemDbHelper.initialize();

        // 延迟进入主界面
        mainJumpHandler.postDelayed(null, 500);
    }

    /**
     * 检查配置文件是否有最新的；
     */
    private void checkDataUpgrade() {
        // Returns at once unless the project configuration allows automatic download. Otherwise
        // initializeApp continues as soon as start() returns.
        boolean allow = APPConfiguration.ProjectConfig.isAllowAutoDownloadDataConfigUpgrade;
        if (!allow) {
            //如果环境中不允许直接后台下载配置文件，直接返回；
            return;
        }
        AppSettings appSettings = AppSettings.getInstance();
        // The download id is mapzone_id, with secondary_mapzone_id appended after a hyphen when
        // that is not empty. For example, ids A and B give A-B, and an empty secondary id leaves
        // just A.
        String resourceId_mapzone = getResources().getString(R.string.secondary_mapzone_id);
        String resourceId = getResources().getString(R.string.mapzone_id);
        //如果有子id,则拼接到id后面；
        if (!TextUtils.isEmpty(resourceId_mapzone)) {
            resourceId += "-" + resourceId_mapzone;
        }

        ConfigDownloadHandler tDownloadHandler = new ConfigDownloadHandler(resourceId, appSettings.getBaseDir(), MapzoneApplication.getInstance());
        tDownloadHandler.start();
    }

    // 创建文件夹
    private void createDirectory(String filePath) {
        // mkdirs also creates missing parents. Its result is not checked, and a path that already
        // exists is left alone.
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Handling its message opens the activity class registered under START_MAINACTIVITY, then
     * finishes this one so back does not return here. initializeApp schedules it with a 500 ms
     * delay.
     */
    SafeHandler mainJumpHandler = new SafeHandler(this) {
        @Override
        public void handleMessage_try(Message msg) throws Exception {
            Intent mainIntent = new Intent(StartActivity.this, AppConfig.activityClasses.get("START_MAINACTIVITY"));
            StartActivity.this.startActivity(mainIntent);
            finish();
        }

    };

    @Override
    public void lockInitScreenOrientation() {
        // Takes the orientation in effect at startup and keeps it in two places: AppFlags and the
        // AppScreenOrientation setting.
        Configuration cfg = this.getResources().getConfiguration();
        int orientation = cfg.orientation;

        AppFlags.setScreenOrientation(orientation);

        // 记录当前横竖屏状态
        AppSettings.getInstance().setInt("AppScreenOrientation", orientation);
    }
}
