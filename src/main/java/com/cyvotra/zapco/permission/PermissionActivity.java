/*
 * Runs as a fully transparent activity that checks the runtime permissions passed in its intent
 * and reports one boolean result, keyed by request id, to PermissionHelper before finishing. If
 * every permission is already granted it reports at once. Otherwise it either shows a rationale
 * dialog first, when the platform asks for one for the first permission, or requests the
 * permissions directly.
 */
package com.cyvotra.zapco.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.cyvotra.zapco.ui.diglog.AppDialog;

/**
 * 权限请求
 */

public class PermissionActivity extends Activity {
    private static final String TAG = PermissionActivity.class.getSimpleName();
    private static final int REQUEST_CODE_ASK_PERMISSIONS = 1000;
    private static final String INTENT_PERMISSIONS = "INTENT_PERMISSIONS";
    private static final String INTENT_RATIONALE = "INTENT_RATIONALE";
    private static final String INTENT_REQUEST_ID = "INTENT_REQUEST_ID";

    /**
     * Kept from the intent so the result reaches the matching callback; it defaults to 0 when the
     * extra is missing.
     */
    private int requestId;

    /**
     * Packs the permissions, rationale text and request id into the intent that onCreate reads
     * back.
     */
    public static void startActivity(Context context, String[] permissions, String rationale, int requestId) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(INTENT_PERMISSIONS, permissions);
        intent.putExtra(INTENT_RATIONALE, rationale);
        intent.putExtra(INTENT_REQUEST_ID, requestId);
        context.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 透明
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Alpha 0 hides the window so only the dialog or the system permission prompt is seen.
        layoutParams.alpha = 0f;
        window.setAttributes(layoutParams);

        /**
         * 获取请求申请传过来的数据
         */
        Intent intent = getIntent();
        final String[] permissions = intent.getStringArrayExtra(INTENT_PERMISSIONS);
        final String rationale = intent.getStringExtra(INTENT_RATIONALE);
        this.requestId = intent.getIntExtra(INTENT_REQUEST_ID, 0);

        // Granted only when every permission is; otherwise the whole array is requested.
        // permissions must be non-null and non-empty.
        boolean granded = true;
        for (String permission : permissions) {
            granded &= (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED);
        }

        if (granded) {
            Log.d(TAG, "permission is granted");
            PermissionHelper.setPermissionResult(true, requestId);
            this.finish();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            AppDialog dialog = new AppDialog(this);
            dialog.setText(rationale, null);
            dialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    dialog.dismiss();
                    // Requests the full array after the user confirms, and the result comes back
                    // through onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(PermissionActivity.this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
                }

                @Override
                public void onCancel() {
                }
            });
            // With cancel hidden and the dialog not cancelable, confirming is the only way
            // forward, so the empty onCancel is never reached from the user's side.
            dialog.setCancelInvisible();
            dialog.setCancelable(false);
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_ASK_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // an interrupted request delivers an empty result array; every permission must be granted
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= (grantResult == PackageManager.PERMISSION_GRANTED);
        }
        if (granted) {
            Log.d(TAG, "permission is granted");
        } else {
            Log.d(TAG, "permission is denied");
        }
        // The result is reported whether granted or denied, and the activity always finishes
        // afterwards; requestCode is not checked.
        PermissionHelper.setPermissionResult(granted, requestId);
        this.finish();
    }
}
