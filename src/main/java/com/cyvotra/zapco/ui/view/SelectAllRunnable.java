/*
 * Selects the whole text of the given EditText when run and turns on select-all for its later
 * focus gains; a null EditText makes run do nothing.
 */
package com.cyvotra.zapco.ui.view;

import android.widget.EditText;

public class SelectAllRunnable implements Runnable{

    private EditText editText;

    public SelectAllRunnable(EditText editText){
        this.editText = editText;
    }

    @Override
    public void run() {
        if(editText!=null){
            editText.setSelectAllOnFocus(true);
            editText.selectAll();
        }
    }
}
