/*
 * A title-and-message dialog with confirm and cancel text buttons. Its layout is set and its views
 * are looked up once, in the constructor. Callers fill it through setText and the button-text
 * setters and register an OnDialogClickListener. Each button click is only forwarded to that
 * listener, because nothing here dismisses the dialog, so closing it is left to the listener.
 */
package com.cyvotra.zapco.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torbemex.zapco.R;

public class AppDialog extends Dialog {
    
    private OnDialogClickListener onDialogClickListener;
    /**
     * A null argument is ignored, so once a listener is set it can only be replaced, never cleared
     * through this method.
     */
    public void setOnDialogClickListener(OnDialogClickListener onDialogClickListener) {
        if (onDialogClickListener != null){
            this.onDialogClickListener = onDialogClickListener;
        }
    }

    private TextView viewTitleText, viewMessageText;
    private TextView viewConfirm, viewCancel;
    private View viewDivider;




    public AppDialog(@NonNull Context context) {
        super(context, R.style.AppDialog);
        setContentView(R.layout.view_app_dialog);
        initView();
    }

    /**
     * Must run after setContentView, because findViewById only finds views in the layout that is
     * already set.
     */
    private void initView(){
        viewTitleText = findViewById(R.id.viewTitleText);
        viewMessageText = findViewById(R.id.viewMessageText);
        viewConfirm = findViewById(R.id.confirm);
        viewCancel = findViewById(R.id.cancel);
        viewDivider = findViewById(R.id.divider);

        viewConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogClickListener != null) onDialogClickListener.onConfirm();
            }
        });

        viewCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialogClickListener != null) onDialogClickListener.onCancel();
            }
        });
    }
    public void setText(@NonNull String title, String message) {
        viewTitleText.setText(title);
        // A null or empty message hides the message view with GONE, so the title stands alone
        // without reserving space for it.
        if (!TextUtils.isEmpty(message)) {
            viewMessageText.setText(message);
            viewMessageText.setVisibility(View.VISIBLE);
        } else {
            viewMessageText.setVisibility(View.GONE);
        }
    }

    public void setConfirmText(String confirmText){
        // Null or empty text keeps the label the layout already gives the button.
        if (!TextUtils.isEmpty(confirmText)) viewConfirm.setText(confirmText);
    }

    public void setCancelText(String cancelText){
        if (!TextUtils.isEmpty(cancelText)) viewCancel.setText(cancelText);
    }

    /**
     * Hides the divider together with the cancel button, so only the confirm button remains and no
     * divider is left with it.
     */
    public void setCancelInvisible(){
        viewCancel.setVisibility(View.GONE);
        viewDivider.setVisibility(View.GONE);
    }

    public interface OnDialogClickListener{
        void onConfirm();
        void onCancel();
    }

}
