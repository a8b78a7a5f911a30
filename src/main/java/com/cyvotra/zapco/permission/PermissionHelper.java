/*
 * Keeps permission callbacks by request id in a static SparseArray. requestPermission registers a
 * callback and launches PermissionActivity, which later calls setPermissionResult to fire that
 * callback once and remove it. openAppSettings opens the system details page for the app's own
 * package.
 */
package com.cyvotra.zapco.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

/**
 * 帮助类
 */

public class PermissionHelper {

    private final static SparseArray<PermissionCallback> sparseArray = new SparseArray<>();

    /**
     * 请求权限
     *
     * @param context      上下文
     * @param permissions  请求的权限名称
     * @param rationale    请求的权限描述信息
     * @param requestId    请求码
     * @param permissionCallback 操作结果的回调
     */
    public static void requestPermission(Context context, String[] permissions, String rationale, int requestId,
                                         PermissionCallback permissionCallback) {
        // A second request with the same id replaces any callback still pending under it.
        sparseArray.put(requestId, permissionCallback);
        PermissionActivity.startActivity(context, permissions, rationale, requestId);
    }

    /**
     * 设置权限的结果
     */
    static void setPermissionResult(boolean result, int requestId) {
        // Results for unknown or already-answered ids are ignored; removing the entry after the
        // call makes each callback fire at most once.
        if (sparseArray.indexOfKey(requestId) >= 0) {
            sparseArray.get(requestId).onPermissionResult(result);
            sparseArray.remove(requestId);
        }
    }

    /**
     * 权限回调接口
     */
    public interface PermissionCallback {
        void onPermissionResult(boolean result);
    }

    /**
     * 打开设置权限的界面
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
}
