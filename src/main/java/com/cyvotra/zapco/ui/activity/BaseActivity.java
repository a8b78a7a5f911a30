package com.cyvotra.zapco.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cyvotra.zapco.ui.diglog.LoadingDialog;

/**
 * Base of the app's activities: context, content root for the keyboard listeners, keyboard
 * threshold and the modal progress dialog.
 */
public class BaseActivity extends Activity {

    protected String TAG = getClass().getSimpleName();
    protected Context mContext;
    /**
     * The content root, set by setContentView; focusable so that requestFocus() takes the focus
     * off the edit fields.
     */
    protected View globalView;
    /**
     * A drop of the visible height by more than this many px counts as an open soft keyboard.
     */
    protected int mJudgeKeyboardHeight;
    /**
     * Visible height without the keyboard.
     */
    protected int firstHeight;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mJudgeKeyboardHeight = getResources().getDisplayMetrics().heightPixels / 4;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        globalView = findViewById(android.R.id.content);
        globalView.setFocusable(true);
        globalView.setFocusableInTouchMode(true);
    }

    /**
     * Shows the modal progress dialog with the given message, replacing one already shown.
     */
    protected void showProcess(int msgResId) {
        dismissProcess();
        loadingDialog = new LoadingDialog(this, msgResId);
        loadingDialog.show();
    }

    /**
     * Closes the progress dialog; does nothing when none is shown.
     */
    protected void dismissProcess() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }
}
