/*
 * Edits the crossover settings of two channels side by side: for each one, the high-pass and
 * low-pass filter type, slope and frequency. setCrossover hands in two Crossover objects and fills
 * the buttons and fields from them. Each user edit is written into those same objects and reported
 * through OnCrossoverChangeListener.hpLpChanged, with the channel index and whether the high-pass
 * side changed. Type buttons share one drop-down popup and slope buttons open a list dialog. Typed
 * frequencies are parsed, clamped to 20–20000 and committed only when onSoftKeyBoardHide runs. A
 * listener must be set before any touch or click, because every handler calls it directly.
 */
package com.cyvotra.zapco.ui.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.entity.Crossover;
import com.cyvotra.zapco.ui.activity.AdvancedSetupActivity;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.view.NormalSpinnerAdapter;
import com.cyvotra.zapco.view.SpinnerPopAdapter;
import com.cyvotra.zapco.view.SpinnerPopWindow;

public class CrossoverView extends FrameLayout {
    private String TAG = CrossoverView.class.getSimpleName();

    /**
     * True from showSpinWindow until the popup's dismiss callback. typeClickListener uses it so a
     * second tap closes the popup instead of reopening it.
     */
    private boolean isDropOpen = false;

    private OnCrossoverChangeListener onCrossoverChangeListener;

    public void setOnCrossoverChangeListener(OnCrossoverChangeListener onCrossoverChangeListener) {
        this.onCrossoverChangeListener = onCrossoverChangeListener;
    }

    /**
     * Channel numbers given by setCrossover and passed back to the listener. The left controls
     * (names ending in 1, plus freqEdit1 and freqEdit2) use channelIndex1, and the right controls
     * use channelIndex2.
     */
    private int channelIndex1;
    private int channelIndex2;

    /**
     * Placeholders until setCrossover replaces them with the caller's objects. After that, the
     * setters below change the caller's Crossover instances directly.
     */
    private Crossover crossover1 = new Crossover();
    private Crossover crossover2 = new Crossover();

    /**
     * fsUnit is read from resources in the constructor and stripped before parsing. kUnit marks
     * thousands, as written by getFsText.
     */
    private String fsUnit;
    private String kUnit = "K";

    private Context mContext;
    /**
     * Used only to post the delayed select-all in setSelectAllText.
     */
    private Handler mHandler = new Handler();

    private TextView chNameTextLeft;
    private TextView chNameTextRight;

    private String chNameLeft;
    private String chNameRight;

    /**
     * A filter type value maps to filterTypeArr[type - 1], while a slope value indexes
     * hpLpSlopeArr directly.
     */
    private String[] filterTypeArr;
    private String[] hpLpSlopeArr;

    /**
     * One popup serves all four type buttons, so currDropOpenView records which button opened it
     * and therefore which crossover and side a selection updates.
     */
    private SpinnerPopWindow mSpinnerPopWindow;
    private View currDropOpenView;

    private Button hpTypeBtn1;
    private Button hpTypeBtn2;

    private Button lpTypeBtn1;
    private Button lpTypeBtn2;

    private Button hpSlopeBtn1;
    private Button hpSlopeBtn2;

    private Button lpSlopeBtn1;
    private Button lpSlopeBtn2;

    /**
     * Set before the slope dialog is shown and read back in setSelectHpLpSlope when an item is
     * chosen.
     */
    private View currSlopeClickView;

    private EditText freqEdit1;
    private EditText freqEdit2;
    private EditText freqEdit3;
    private EditText freqEdit4;

    /**
     * The frequency field touched last, which setSelectAllText acts on.
     */
    private EditText currEditText;

    /**
     * On ACTION_DOWN, records the touched field and reports it. If the keyboard is already open,
     * the field is switched to edit form right away. Returning false lets the EditText still take
     * the touch for focus and cursor placement.
     */
    private OnTouchListener editTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                GsoundApplication.get().setCurrActivityType(Common.CURR_ACTIVITY_ADVANCED_SETUP);

                EditText edit = (EditText) v;
                currEditText = edit;
                onCrossoverChangeListener.hpLpFreqClick(edit);

                if (AdvancedSetupActivity.isKeyboardOpen) {
                    setSelectAllText();
                }
            }
            return false;
        }
    };

    /**
     * A tap on any type button toggles the shared popup; when it is open, the tap only dismisses
     * it.
     */
    private OnClickListener typeClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isDropOpen) {
                mSpinnerPopWindow.dismiss();
            } else {
                showSpinWindow(v);
            }
        }
    };

    /**
     * Reports the clicked button's channel first, then offers the slope list. A chosen index goes
     * to setSelectHpLpSlope, and cancel changes nothing.
     */
    private OnClickListener slopeSelectorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            currSlopeClickView = v;

            switch (currSlopeClickView.getId()) {
                case R.id.hpSlopeBtn1:
                case R.id.lpSlopeBtn1:
                    onCrossoverChangeListener.channelClick(channelIndex1);
                    break;
                case R.id.hpSlopeBtn2:
                case R.id.lpSlopeBtn2:
                    onCrossoverChangeListener.channelClick(channelIndex2);
                    break;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_DARK)
                    .setItems(hpLpSlopeArr, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setSelectHpLpSlope(which);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            Dialog dialog = alertDialog.create();
            dialog.show();
        }
    };

    public CrossoverView(@NonNull Context context) {
        this(context, null);
    }

    public CrossoverView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * mContext must be stored before fsUnit and initView read it. initEvent must follow initView
     * because it attaches listeners to the views that initView looks up.
     */
    public CrossoverView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.crossover_view, defStyleAttr, 0);
        chNameLeft = typedArray.getString(R.styleable.crossover_view_chNameLeft);
        chNameRight = typedArray.getString(R.styleable.crossover_view_chNameRight);
        typedArray.recycle();
        mContext = context;

        fsUnit = mContext.getResources().getString(R.string.filter_fs_unit2);

        initView();
        initEvent();
    }

    private void initView() {
        // Attaching to this view is what lets the findViewById calls below find the inflated
        // children.
        LayoutInflater.from(mContext).inflate(R.layout.crossover_ch_item, this, true);

        chNameTextLeft = (TextView) findViewById(R.id.chNameTextLeft);
        chNameTextRight = (TextView) findViewById(R.id.chNameTextRight);

        chNameTextLeft.setText(chNameLeft);
        chNameTextRight.setText(chNameRight);

        hpTypeBtn1 = (Button) findViewById(R.id.hpTypeBtn1);
        hpTypeBtn2 = (Button) findViewById(R.id.hpTypeBtn2);

        lpTypeBtn1 = (Button) findViewById(R.id.lpTypeBtn1);
        lpTypeBtn2 = (Button) findViewById(R.id.lpTypeBtn2);

        hpSlopeBtn1 = (Button) findViewById(R.id.hpSlopeBtn1);
        hpSlopeBtn2 = (Button) findViewById(R.id.hpSlopeBtn2);

        lpSlopeBtn1 = (Button) findViewById(R.id.lpSlopeBtn1);
        lpSlopeBtn2 = (Button) findViewById(R.id.lpSlopeBtn2);

        freqEdit1 = (EditText) findViewById(R.id.freqEdit1);
        freqEdit2 = (EditText) findViewById(R.id.freqEdit2);
        freqEdit3 = (EditText) findViewById(R.id.freqEdit3);
        freqEdit4 = (EditText) findViewById(R.id.freqEdit4);

        filterTypeArr = getResources().getStringArray(R.array.hp_lp_filter_type_list);
        hpLpSlopeArr = GsoundApplication.get().getHpLpSlopeArr();

        mSpinnerPopWindow = new SpinnerPopWindow(mContext);
        mSpinnerPopWindow.setAdapter(new NormalSpinnerAdapter(mContext));
        mSpinnerPopWindow.refreshData(filterTypeArr, 0);
    }

    private void initEvent() {
        // The popup reports the tapped row position, which setSelectHpLpType turns into a 1-based
        // filter type.
        mSpinnerPopWindow.setItemListener(new SpinnerPopAdapter.OnItemSelectListener() {
            @Override
            public void onItemClick(int pos) {
                setSelectHpLpType(pos);
            }
        });
        // Clears the open flag however the popup closes, keeping typeClickListener's toggle in
        // step.
        mSpinnerPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isDropOpen = false;
            }
        });

        hpTypeBtn1.setOnClickListener(typeClickListener);
        hpTypeBtn2.setOnClickListener(typeClickListener);
        lpTypeBtn1.setOnClickListener(typeClickListener);
        lpTypeBtn2.setOnClickListener(typeClickListener);

        hpSlopeBtn1.setOnClickListener(slopeSelectorClickListener);
        hpSlopeBtn2.setOnClickListener(slopeSelectorClickListener);
        lpSlopeBtn1.setOnClickListener(slopeSelectorClickListener);
        lpSlopeBtn2.setOnClickListener(slopeSelectorClickListener);

        freqEdit1.setOnTouchListener(editTouchListener);
        freqEdit2.setOnTouchListener(editTouchListener);
        freqEdit3.setOnTouchListener(editTouchListener);
        freqEdit4.setOnTouchListener(editTouchListener);

        // Each watcher calls its handler with false, which parses the text but stores nothing, so
        // typing alone never changes a Crossover. Because of this, the setText inside a committing
        // handler re-enters it harmlessly.
        freqEdit1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handleFsTextChanged1(false);
            }
        });

        freqEdit2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handleFsTextChanged2(false);
            }
        });

        freqEdit3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handleFsTextChanged3(false);
            }
        });

        freqEdit4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                handleFsTextChanged4(false);
            }
        });
    }

    /**
     * EditText全选显示
     */
    public void setSelectAllText() {
        // Turns the displayed value into plain digits for editing. A field showing 2K followed by
        // the frequency unit loses both suffixes and gets three zeros appended, giving 2000.
        if (currEditText != null) {
            String temp = currEditText.getText().toString();
            if (!TextUtils.isEmpty(temp)) {
                if (temp.contains(fsUnit)) {
                    temp = temp.replace(fsUnit, "");
                }
                if (temp.contains(kUnit)) {
                    temp = temp.replace(kUnit, "");
                    temp = temp + "000";
                }
            }
            // main_color marks the field as being edited, and onSoftKeyBoardHide restores
            // appSubColor.
            currEditText.setTextColor(getResources().getColor(R.color.main_color));
            currEditText.setText(temp);
            // Select-all is posted through the handler with a delay instead of being run inline.
            mHandler.postDelayed(new SelectAllRunnable(currEditText), Common.ON_TOUCH_SELECT_ALL_DELAY);

            // freqEdit1 and freqEdit2 belong to the left channel, freqEdit3 and freqEdit4 to the
            // right.
            switch (currEditText.getId()) {
                case R.id.freqEdit1:
                case R.id.freqEdit2:
                    onCrossoverChangeListener.channelClick(channelIndex1);
                    break;
                case R.id.freqEdit3:
                case R.id.freqEdit4:
                    onCrossoverChangeListener.channelClick(channelIndex2);
                    break;
            }
        }
    }

    /**
     * Commits freqEdit1 to crossover1's high-pass frequency. It strips units, expands K to
     * thousands, and parses with Integer.valueOf. Empty text, or any text that call rejects
     * (decimals, letters, values beyond int range), leaves fs at 20. The result is then clamped,
     * so 5 becomes 20 and 25000 becomes 20000. Only with isSoftHide is anything stored.
     */
    private void handleFsTextChanged1(boolean isSoftHide) {
        String temp = freqEdit1.getText().toString();
        if (!TextUtils.isEmpty(temp)) {
            if (temp.contains(fsUnit)) {
                temp = temp.replace(fsUnit, "");
            }
            if (temp.contains(kUnit)) {
                temp = temp.replace(kUnit, "");
                temp = temp + "000";
            }
        }
        int fs = 20;
        if (TextUtils.isEmpty(temp)) {
            if (isSoftHide) {
                fs = 20;
            }
        } else {
            try {
                fs = Integer.valueOf(temp);
            } catch (Exception e) {
            }
            if (fs < 20) {
                fs = 20;
            }
            if (fs > 20000) {
                fs = 20000;
            }
        }
        // The listener fires only when the value differs from the stored one, but the field is
        // always rewritten in display form. For example, 3000 is shown as 3K inside the
        // filter_fs_unit format.
        if (isSoftHide) {
            if (fs != crossover1.getHPFs()) {
                crossover1.setHPFs(fs);
                onCrossoverChangeListener.hpLpChanged(channelIndex1, true, crossover1);
            }
            freqEdit1.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover1.getHPFs())));
        }
    }

    /**
     * Same steps as handleFsTextChanged1, applied to freqEdit2 and crossover1's low-pass
     * frequency, reported with isChangeHP false.
     */
    private void handleFsTextChanged2(boolean isSoftHide) {
        String temp = freqEdit2.getText().toString();
        if (!TextUtils.isEmpty(temp)) {
            if (temp.contains(fsUnit)) {
                temp = temp.replace(fsUnit, "");
            }
            if (temp.contains(kUnit)) {
                temp = temp.replace(kUnit, "");
                temp = temp + "000";
            }
        }
        int fs = 20;
        if (TextUtils.isEmpty(temp)) {
            if (isSoftHide) {
                fs = 20;
            }
        } else {
            try {
                fs = Integer.valueOf(temp);
            } catch (Exception e) {
            }
            if (fs < 20) {
                fs = 20;
            }
            if (fs > 20000) {
                fs = 20000;
            }
        }
        if (isSoftHide) {
            if (fs != crossover1.getLPFs()) {
                crossover1.setLPFs(fs);
                onCrossoverChangeListener.hpLpChanged(channelIndex1, false, crossover1);
            }
            freqEdit2.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover1.getLPFs())));
        }
    }

    /**
     * Same steps as handleFsTextChanged1, applied to freqEdit3 and crossover2's high-pass
     * frequency on channelIndex2.
     */
    private void handleFsTextChanged3(boolean isSoftHide) {
        String temp = freqEdit3.getText().toString();
        if (!TextUtils.isEmpty(temp)) {
            if (temp.contains(fsUnit)) {
                temp = temp.replace(fsUnit, "");
            }
            if (temp.contains(kUnit)) {
                temp = temp.replace(kUnit, "");
                temp = temp + "000";
            }
        }
        int fs = 20;
        if (TextUtils.isEmpty(temp)) {
            if (isSoftHide) {
                fs = 20;
            }
        } else {
            try {
                fs = Integer.valueOf(temp);
            } catch (Exception e) {
            }
            if (fs < 20) {
                fs = 20;
            }
            if (fs > 20000) {
                fs = 20000;
            }
        }
        if (isSoftHide) {
            if (fs != crossover2.getHPFs()) {
                crossover2.setHPFs(fs);
                onCrossoverChangeListener.hpLpChanged(channelIndex2, true, crossover2);
            }
            freqEdit3.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover2.getHPFs())));
        }
    }

    /**
     * Same steps as handleFsTextChanged1, applied to freqEdit4 and crossover2's low-pass frequency
     * on channelIndex2, reported with isChangeHP false.
     */
    private void handleFsTextChanged4(boolean isSoftHide) {
        String temp = freqEdit4.getText().toString();
        if (!TextUtils.isEmpty(temp)) {
            if (temp.contains(fsUnit)) {
                temp = temp.replace(fsUnit, "");
            }
            if (temp.contains(kUnit)) {
                temp = temp.replace(kUnit, "");
                temp = temp + "000";
            }
        }
        int fs = 20;
        if (TextUtils.isEmpty(temp)) {
            if (isSoftHide) {
                fs = 20;
            }
        } else {
            try {
                fs = Integer.valueOf(temp);
            } catch (Exception e) {
            }
            if (fs < 20) {
                fs = 20;
            }
            if (fs > 20000) {
                fs = 20000;
            }
        }
        if (isSoftHide) {
            if (fs != crossover2.getLPFs()) {
                crossover2.setLPFs(fs);
                onCrossoverChangeListener.hpLpChanged(channelIndex2, false, crossover2);
            }
            freqEdit4.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover2.getLPFs())));
        }
    }

    /**
     * Stores types 1-based: row 0 becomes type 1, which initCrossoverView maps back with type - 1.
     * currDropOpenView must already be set by showSpinWindow.
     */
    private void setSelectHpLpType(int pos) { // 设置HPLP类型
        ((Button) currDropOpenView).setText(filterTypeArr[pos]);

        switch (currDropOpenView.getId()) {
            case R.id.hpTypeBtn1:
                crossover1.setHpType(pos + 1);
                onCrossoverChangeListener.hpLpChanged(channelIndex1, true, crossover1);
                break;
            case R.id.hpTypeBtn2:
                crossover2.setHpType(pos + 1);
                onCrossoverChangeListener.hpLpChanged(channelIndex2, true, crossover2);
                break;
            case R.id.lpTypeBtn1:
                crossover1.setLpType(pos + 1);
                onCrossoverChangeListener.hpLpChanged(channelIndex1, false, crossover1);
                break;
            case R.id.lpTypeBtn2:
                crossover2.setLpType(pos + 1);
                onCrossoverChangeListener.hpLpChanged(channelIndex2, false, crossover2);
                break;
        }
    }

    /**
     * Slope index 0 is shown as the bare array entry, and every other index is wrapped in the
     * filter_slope_unit format. The index itself is what gets stored.
     */
    private void setSelectHpLpSlope(int slope) { // 设置HPLP斜率
        String slopeText = hpLpSlopeArr[slope];
        if (slope != 0) {
            slopeText = mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[slope]);
        }
        ((Button) currSlopeClickView).setText(slopeText);

        switch (currSlopeClickView.getId()) {
            case R.id.hpSlopeBtn1:
                crossover1.setHPSlope(slope);
                onCrossoverChangeListener.hpLpChanged(channelIndex1, true, crossover1);
                break;
            case R.id.hpSlopeBtn2:
                crossover2.setHPSlope(slope);
                onCrossoverChangeListener.hpLpChanged(channelIndex2, true, crossover2);
                break;
            case R.id.lpSlopeBtn1:
                crossover1.setLPSlope(slope);
                onCrossoverChangeListener.hpLpChanged(channelIndex1, false, crossover1);
                break;
            case R.id.lpSlopeBtn2:
                crossover2.setLPSlope(slope);
                onCrossoverChangeListener.hpLpChanged(channelIndex2, false, crossover2);
                break;
        }
    }

    /**
     * Records the opening button before reporting its channel, sizes the popup to the button's
     * width, and then sets the flag that dismiss clears.
     */
    private void showSpinWindow(View view) {
        currDropOpenView = view;

        switch (currDropOpenView.getId()) {
            case R.id.hpTypeBtn1:
            case R.id.lpTypeBtn1:
                onCrossoverChangeListener.channelClick(channelIndex1);
                break;
            case R.id.hpTypeBtn2:
            case R.id.lpTypeBtn2:
                onCrossoverChangeListener.channelClick(channelIndex2);
                break;
        }

        mSpinnerPopWindow.setWidth(view.getWidth());
        mSpinnerPopWindow.showAsDropDown(view);
        isDropOpen = true;
    }

    /**
     * Must run before the user interacts and before initCrossoverView can work. All four field
     * tags come from channelIndex1: with ch1 = 2 they are 4, 5, 6 and 7, whatever ch2 is.
     */
    public void setCrossover(int ch1, Crossover crossover1, int ch2, Crossover crossover2) {
        channelIndex1 = ch1;
        channelIndex2 = ch2;

        this.crossover1 = crossover1;
        this.crossover2 = crossover2;

        freqEdit1.setTag(channelIndex1 * 2);
        freqEdit2.setTag(channelIndex1 * 2 + 1);
        freqEdit3.setTag(channelIndex1 * 2 + 2);
        freqEdit4.setTag(channelIndex1 * 2 + 3);
        // Filling the fields triggers their watchers with false, so nothing is stored or reported
        // during this refresh.
        initCrossoverView();
    }

    /**
     * Reports all four sides of the given crossovers, high-pass before low-pass for each channel,
     * without touching the view or the stored objects.
     */
    public void sendCrossoverCmd(int ch1, Crossover crossover1, int ch2, Crossover crossover2) {
        onCrossoverChangeListener.hpLpChanged(ch1, true, crossover1);
        onCrossoverChangeListener.hpLpChanged(ch1, false, crossover1);

        onCrossoverChangeListener.hpLpChanged(ch2, true, crossover2);
        onCrossoverChangeListener.hpLpChanged(ch2, false, crossover2);
    }

    /**
     * A null editText commits all four fields. Otherwise only editText loses focus, and index 0–3
     * picks which field is committed and recolored. Any other index commits nothing.
     */
    public void onSoftKeyBoardHide(int index, EditText editText) {
        if (editText == null) { // 所有通道
            freqEdit1.clearFocus();
            freqEdit2.clearFocus();
            freqEdit3.clearFocus();
            freqEdit4.clearFocus();
            handleFsTextChanged1(true);
            handleFsTextChanged2(true);
            handleFsTextChanged3(true);
            handleFsTextChanged4(true);

            freqEdit1.setTextColor(getResources().getColor(R.color.appSubColor));
            freqEdit2.setTextColor(getResources().getColor(R.color.appSubColor));
            freqEdit3.setTextColor(getResources().getColor(R.color.appSubColor));
            freqEdit4.setTextColor(getResources().getColor(R.color.appSubColor));
        } else { // 仅一个输入框
            editText.clearFocus();
            switch (index) {
                case 0:
                    handleFsTextChanged1(true);
                    freqEdit1.setTextColor(getResources().getColor(R.color.appSubColor));
                    break;
                case 1:
                    handleFsTextChanged2(true);
                    freqEdit2.setTextColor(getResources().getColor(R.color.appSubColor));
                    break;
                case 2:
                    handleFsTextChanged3(true);
                    freqEdit3.setTextColor(getResources().getColor(R.color.appSubColor));
                    break;
                case 3:
                    handleFsTextChanged4(true);
                    freqEdit4.setTextColor(getResources().getColor(R.color.appSubColor));
                    break;
            }
        }
    }

    /**
     * Every HP and LP type must lie in 1..filterTypeArr.length and every slope in
     * 0..hpLpSlopeArr.length-1, or the array lookups throw.
     */
    private void initCrossoverView() {
        hpTypeBtn1.setText(filterTypeArr[crossover1.getHPType() - 1]);
        hpTypeBtn2.setText(filterTypeArr[crossover2.getHPType() - 1]);

        lpTypeBtn1.setText(filterTypeArr[crossover1.getLPType() - 1]);
        lpTypeBtn2.setText(filterTypeArr[crossover2.getLPType() - 1]);

        hpSlopeBtn1.setText((crossover1.getHPSlope() == 0) ? hpLpSlopeArr[0] : mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[crossover1.getHPSlope()]));
        hpSlopeBtn2.setText((crossover2.getHPSlope() == 0) ? hpLpSlopeArr[0] : mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[crossover2.getHPSlope()]));

        lpSlopeBtn1.setText((crossover1.getLPSlope() == 0) ? hpLpSlopeArr[0] : mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[crossover1.getLPSlope()]));
        lpSlopeBtn2.setText((crossover2.getLPSlope() == 0) ? hpLpSlopeArr[0] : mContext.getString(R.string.filter_slope_unit, hpLpSlopeArr[crossover2.getLPSlope()]));

        freqEdit1.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover1.getHPFs())));
        freqEdit2.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover1.getLPFs())));

        freqEdit3.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover2.getHPFs())));
        freqEdit4.setText(mContext.getString(R.string.filter_fs_unit, getFsText(crossover2.getLPFs())));

        // Restores the idle color in case a field was left highlighted by setSelectAllText.
        freqEdit1.setTextColor(getResources().getColor(R.color.appSubColor));
        freqEdit2.setTextColor(getResources().getColor(R.color.appSubColor));
        freqEdit3.setTextColor(getResources().getColor(R.color.appSubColor));
        freqEdit4.setTextColor(getResources().getColor(R.color.appSubColor));
    }

    // 获取Fs
    private String getFsText(int fs) {
        // Exact thousands are shortened with kUnit and other values stay plain: 20000 gives 20K,
        // 2500 gives 2500, and 20 gives 20.
        return (fs % 1000 == 0) ? (fs / 1000) + kUnit : "" + fs;
    }

    /**
     * Receives every change made in this view. channelClick fires before each popup or dialog
     * opens and when a field is readied for editing, and hpLpFreqClick fires on each touch-down in
     * a frequency field.
     */
    public interface OnCrossoverChangeListener {
        /**
         * isChangeHP is true for a high-pass change and false for a low-pass one, and newCrossover
         * is the object just modified.
         */
        void hpLpChanged(int changeChannelId, boolean isChangeHP, Crossover newCrossover);

        void hpLpFreqClick(EditText currEditText);

        void channelClick(int ch);
    }
}
