/*
 * A message dialog with a confirm button and an optional cancel button that cannot be closed by
 * back press or outside touch. Both buttons share one click handler, which switches on the view id
 * and calls the OnDialogListener with this dialog, so the handler can dismiss it. Callers set the
 * message and button labels from strings or resource ids. They must register a listener with
 * setOnClickListener before any button is tapped.
 */
package com.cyvotra.zapco.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torbemex.zapco.R;

public class SyncedSettingDialog extends Dialog {

    private TextView messageText;
    private TextView buttonConfirm;
    private TextView buttonCancel;

    private View viewMenuDivider;

    private OnDialogListener onDialogListener;

    public SyncedSettingDialog(Context context) {
        super(context, R.style.AppDialog);
        initUI();
    }

    private void initUI() {
        setContentView(R.layout.dialog_synced_setting);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        messageText = findViewById(R.id.messageText);
        buttonConfirm = findViewById(R.id.buttonConfirm);
        buttonCancel = findViewById(R.id.buttonCancel);
        viewMenuDivider = findViewById(R.id.viewMenuDivider);

        buttonConfirm.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);
    }

    public void setMessage(String message){
        messageText.setText(message);
    }

    public void setMessage(int messageResId){
        messageText.setText(messageResId);
    }

    public void setButtonName(String confirmName, String cancelName){
        buttonConfirm.setText(confirmName);
        buttonCancel.setText(cancelName);
    }

    public void setButtonName(int confirmId, String cancelName){
        buttonConfirm.setText(confirmId);
        buttonCancel.setText(cancelName);
    }

    /**
     * Makes this a single-button dialog by hiding the cancel button and its divider; nothing in
     * this class shows them again.
     */
    public void setSingleButtonName(int confirmId){
        buttonConfirm.setText(confirmId);
        viewMenuDivider.setVisibility(View.GONE);
        buttonCancel.setVisibility(View.GONE);
    }

    public void setButtonName(int confirmId, int cancelId){
        buttonConfirm.setText(confirmId);
        buttonCancel.setText(cancelId);
    }

    public void setOnClickListener(OnDialogListener onDialogListener) {
        this.onDialogListener = onDialogListener;
    }

    /**
     * Initialized as a field, so it already exists when the constructor's initUI attaches it to
     * the buttons.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Switching on the id lets one instance serve both buttons; any other id is ignored.
            switch (v.getId()) {
                case R.id.buttonCancel: {
                    onDialogListener.onCancel(SyncedSettingDialog.this);
                    break;
                }
                case R.id.buttonConfirm: {
                    onDialogListener.onConfirm(SyncedSettingDialog.this);
                    break;
                }
                default:
                    break;

            }
        }
    };

    public interface OnDialogListener {

        void onCancel(Dialog dialog);

        void onConfirm(Dialog dialog);
    }
}
