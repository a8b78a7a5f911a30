/*
 * A cancellable dialog that lists curves, each with a check state, through MultiCurveAdapter.
 * setData gives the adapter a boolean array, and its entries are flipped in place as rows are
 * tapped. The confirm button passes that same array to the OnSelectedListener and then dismisses
 * the dialog.
 */
package com.cyvotra.zapco.ui.diglog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.ui.adapter.MultiCurveAdapter;

public class MultiCurveDialog extends Dialog {

    private OnSelectedListener myListener;

    public MultiCurveDialog(Context context) {
        super(context,R.style.AppDialog);
        initUI(context);
    }



    public void setOnSelectedListener(OnSelectedListener myListener) {
        this.myListener= myListener;
    }

    private ListView listView;
    private MultiCurveAdapter multiCurveAdapter;

    /**
     * Held by reference, not copied, so each toggle here also changes the array the caller passed
     * in.
     */
    private boolean[] selecteds;
    private boolean[] chChecked;

    private void initUI(Context context) {
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        View view = View.inflate(context, R.layout.dialog_select_multi_curve, null);
        listView = view.findViewById(R.id.listView);
        Button buttonConfirm = view.findViewById(R.id.buttonConfirm);

        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If setData was never called, the listener receives null here.
                if (myListener != null){
                    myListener.onSelected(selecteds);
                }
                dismiss();
            }
        });

        multiCurveAdapter = new MultiCurveAdapter();
        listView.setAdapter(multiCurveAdapter);
        setContentView(view);
    }


    /**
     * Each tap flips the entry at the position the adapter reports and then redraws the list. For
     * example, a tap on row 2 turns selecteds[2] from false to true, and a second tap turns it
     * back to false.
     */
    public void setData(boolean[] selects, boolean[] chChecked) {
        this.selecteds = selects;
        this.chChecked = chChecked;

        multiCurveAdapter.setDataList(selects, chChecked);
        multiCurveAdapter.setOnSelectedListener(new MultiCurveAdapter.OnSelectedListener() {
            @Override
            public void onSelected(int position) {
                selecteds[position] = !selecteds[position];
                multiCurveAdapter.notifyDataSetChanged();
            }
        });
    }

    public interface OnSelectedListener {

        void onSelected(boolean[] selected);
    }

}
