/*
 * A loading dialog on the platform panel theme that shows the dialog_loading layout, with optional
 * hint text given as a string or a string resource id. Every constructor inflates the view and
 * then turns off cancelling, so the dialog stays until code calls dismiss.
 */
package com.cyvotra.zapco.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torbemex.zapco.R;

/**
 * Description : 加载Dialog
 */
public class LoadingDialog extends Dialog {


    /**
     * 构造
     */
    public LoadingDialog(Context context) {
        super(context, android.R.style.Theme_Panel);
        setView(context);
        setProperty(context);
    }

    /**
     * 构造
     */
    public LoadingDialog(Context context, String msg) {
        super(context, android.R.style.Theme_Panel);
        setView(context, msg);
        setProperty(context);
    }

    /**
     * 构造
     */
    public LoadingDialog(Context context, int msgId) {
        super(context, android.R.style.Theme_Panel);
        // The resource id is resolved to text here, so an unknown id fails while the dialog is
        // being built.
        setView(context, context.getString(msgId));
        setProperty(context);
    }

    /**
     * 设置加载控件
     */
    private void setView(Context context) {
        // Without a message, the hint view keeps whatever text the layout defines.
        View layoutBook = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        setContentView(layoutBook);
    }

    /**
     * 设置加载控件
     */
    private void setView(Context context, String msg) {
        View layoutBook = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        TextView loadingHint = (TextView) layoutBook.findViewById(R.id.loading_hint);
        loadingHint.setText(msg);
        setContentView(layoutBook);
    }

    /**
     * 设置加载属性
     */
    private void setProperty(Context context) {
        // Both flags are off, so neither back presses nor touches outside can close it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
