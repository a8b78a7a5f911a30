/*
 * Shows a welcome page that asks for storage permission and then location permission, one after
 * the other. Only when both are granted does it wait three seconds, start MainActivity and finish.
 * A denial at either step opens a settings dialog: confirm opens the app settings page and
 * finishes, while cancel starts MainActivity at once and records whether storage writing is
 * allowed. The delayed start is removed when the page is destroyed.
 */
package com.cyvotra.zapco.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.permission.PermissionHelper;
import com.cyvotra.zapco.ui.diglog.AppDialog;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.DebugHelper;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.ToastUtil;

/**
 * 功能描述： 欢迎页
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * 启动页停留时间 3秒
     */
    private final int PAGE_STAY_TIME = 3000;
    /**
     * Created in onCreate; the same instance both posts the start and removes it in onDestroy.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        handler = new Handler();
        checkExternalStoragePermission();
    }

    /**
     * 检查存储权限，没有则请求权限
     */
    private void checkExternalStoragePermission() {
        String[] mNeedPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The location request starts only from this callback's granted branch, so the two
        // requests never run at the same time.
        PermissionHelper.requestPermission(this, mNeedPermissions, getString(R.string.permission_request_storage), 10000, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean isGranted) {
                if (isGranted) {//已经授予存储权限
                    LogUtil.d(TAG, "已有存储权限!");
                    if (AppUtils.IS_DEBUG) {//测试模式初始化
                        // Debug initialisation runs only in debug mode and only after storage
                        // access is confirmed.
                        DebugHelper.init();
                    }
                    checkFineLocationPermission();//校验定位权限
                } else {
                    LogUtil.d(TAG, "没有存储权限!");
                    popupAppSettingsDialog();//打开获取权限设置界面弹框
                }
            }
        });
    }

    /**
     * 检查定位权限，没有则请求权限
     */
    private void checkFineLocationPermission() {
        String[] mNeedPermissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionHelper.requestPermission(this, mNeedPermissions, getString(R.string.permission_request_location), Common.REQUEST_PERMISSION_ACCESS_LOCATION, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean isGranted) {
                if (isGranted) {//已经授予定位权限
                    LogUtil.d(TAG, "已有定位权限!");
                    // The three-second wait starts only once both permissions are granted.
                    handler.postDelayed(toHomePageRunnable, PAGE_STAY_TIME);
                } else {
                    LogUtil.d(TAG, "没有定位权限!");
                    ToastUtil.ToastLong(WelcomeActivity.this,R.string.no_location_permission_tip);
                    popupAppSettingsDialog();//打开获取权限设置界面弹框
                }
            }
        });
    }

    /**
     * 打开获取权限设置界面对话框
     */
    private void popupAppSettingsDialog() {
        final AppDialog appDialog = new AppDialog(this);
        appDialog.setText(getString(R.string.permission_request_tips), getString(R.string.go_to_set_permission));
        appDialog.setConfirmText(getString(R.string.immediately_set));
        appDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                appDialog.dismiss();
                PermissionHelper.openAppSettings(WelcomeActivity.this);
                // The welcome page finishes right away instead of waiting for the user to come
                // back from settings.
                WelcomeActivity.this.finish();
            }
            @Override
            public void onCancel() {
                appDialog.dismiss();
                // Declining still opens MainActivity straight away; file writing stays on only
                // when storage permission was granted.
                handler.post(toHomePageRunnable);
                // Writing is turned on only if storage permission is granted at this moment,
                // whichever permission was refused.
                DebugHelper.setIsCanWrite(ActivityCompat.checkSelfPermission(WelcomeActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
                WelcomeActivity.this.finish();
            }
        });
        // Not cancelable, so the dialog can only be closed by one of its two buttons.
        appDialog.setCancelable(false);
        appDialog.show();
    }

    @Override
    protected void onDestroy() {
        // A page left during the welcome delay opens nothing.
        handler.removeCallbacks(toHomePageRunnable);
        super.onDestroy();
    }

    private Runnable toHomePageRunnable = new Runnable() {
        @Override
        public void run() {
            // Finishing after the start keeps the welcome page off the back stack, so pressing
            // back in MainActivity does not return here.
            startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
            WelcomeActivity.this.finish();
        }
    };
}
