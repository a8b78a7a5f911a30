/*
 * Shows and edits a delay for up to 24 output rows in milliseconds, centimetres or inches, and
 * sends changed delays to the device through SendManager. The lifecycle sets the order:
 * onCreateView collects the views, onActivityCreated wires listeners and sets the unit, and
 * onResume reloads the profile and fills the rows. Touching or clicking a row selects its output
 * and channel and makes its field currEditView. Typing only parses; a value is committed by
 * handleDelayChanged with isSoftHide true when the keyboard hides, another row is touched, the
 * unit changes or the fragment pauses. Profile channel delays are stored in milliseconds and only
 * the shown text is converted.
 */
package com.cyvotra.zapco.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.view.SelectAllRunnable;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DelayFragment extends BaseFragment {
    private View delayBody;
    /**
     * Unit radio buttons; the list index equals the MEASURE_UNIT_* constant of the unit, so
     * changeMeasure can index this list and measureLineList directly.
     */
    private List<RadioButton> measureUnitList = new ArrayList<>();
    private List<View> measureLineList = new ArrayList<>();
    /**
     * The three 24-entry row lists share one indexing: entry k belongs to output number k+1, which
     * is why rows are looked up with output - 1.
     */
    private List<CheckBox> outputNameViewList = new ArrayList<>();
    private List<View> outputViewList = new ArrayList<>();
    private List<EditText> delayValueEditList = new ArrayList<>();
    private Profile profile;
    private AppInfo appInfo;
    private Handler mHandler = new Handler();
    /**
     * Field whose text the next commit reads; null means nothing is pending, and
     * handleDelayChanged then does nothing.
     */
    private EditText currEditView;

    private SendManager sendManager;
    private int currMeasureIndex = MEASURE_UNIT_MS_INDEX;
    private static final int MEASURE_UNIT_MS_INDEX = 0;
    private static final int MEASURE_UNIT_CM_INDEX = 1;
    private static final int MEASURE_UNIT_INCH_INDEX = 2;
    /**
     * Selected output number, 1-based as in DSPConstants.delayOutputs; -1 means no row is
     * selected.
     */
    private int output = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_delay, container, false);
        TAG = DelayFragment.class.getSimpleName();
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEvent();
        initValue();
    }

    /**
     * The order of the add calls fixes the index-to-output mapping that every list lookup relies
     * on.
     */
    private void initView() {
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();
        delayBody = rootView.findViewById(R.id.delayBody);
        measureUnitList.clear();
        measureUnitList.add((RadioButton) rootView.findViewById(R.id.measureUnit1));
        measureUnitList.add((RadioButton) rootView.findViewById(R.id.measureUnit2));
        measureUnitList.add((RadioButton) rootView.findViewById(R.id.measureUnit3));
        measureLineList.clear();
        measureLineList.add(rootView.findViewById(R.id.measureLine1));
        measureLineList.add(rootView.findViewById(R.id.measureLine2));
        measureLineList.add(rootView.findViewById(R.id.measureLine3));
        outputNameViewList.clear();
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView1));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView2));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView3));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView4));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView5));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView6));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView7));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView8));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView9));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView10));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView11));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView12));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView13));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView14));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView15));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView16));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView17));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView18));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView19));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView20));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView21));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView22));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView23));
        outputNameViewList.add((CheckBox) rootView.findViewById(R.id.outputNameView24));
        outputViewList.clear();
        outputViewList.add( rootView.findViewById(R.id.outputView1));
        outputViewList.add( rootView.findViewById(R.id.outputView2));
        outputViewList.add( rootView.findViewById(R.id.outputView3));
        outputViewList.add( rootView.findViewById(R.id.outputView4));
        outputViewList.add( rootView.findViewById(R.id.outputView5));
        outputViewList.add( rootView.findViewById(R.id.outputView6));
        outputViewList.add( rootView.findViewById(R.id.outputView7));
        outputViewList.add( rootView.findViewById(R.id.outputView8));
        outputViewList.add( rootView.findViewById(R.id.outputView9));
        outputViewList.add( rootView.findViewById(R.id.outputView10));
        outputViewList.add( rootView.findViewById(R.id.outputView11));
        outputViewList.add( rootView.findViewById(R.id.outputView12));
        outputViewList.add( rootView.findViewById(R.id.outputView13));
        outputViewList.add( rootView.findViewById(R.id.outputView14));
        outputViewList.add( rootView.findViewById(R.id.outputView15));
        outputViewList.add( rootView.findViewById(R.id.outputView16));
        outputViewList.add( rootView.findViewById(R.id.outputView17));
        outputViewList.add( rootView.findViewById(R.id.outputView18));
        outputViewList.add( rootView.findViewById(R.id.outputView19));
        outputViewList.add( rootView.findViewById(R.id.outputView20));
        outputViewList.add( rootView.findViewById(R.id.outputView21));
        outputViewList.add( rootView.findViewById(R.id.outputView22));
        outputViewList.add( rootView.findViewById(R.id.outputView23));
        outputViewList.add( rootView.findViewById(R.id.outputView24));
        delayValueEditList.clear();
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit1));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit2));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit3));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit4));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit5));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit6));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit7));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit8));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit9));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit10));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit11));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit12));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit13));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit14));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit15));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit16));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit17));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit18));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit19));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit20));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit21));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit22));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit23));
        delayValueEditList.add((EditText) rootView.findViewById(R.id.delayValueEdit24));

    }

    private void initEvent() {
        ImageView backBtn = (ImageView) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        for (RadioButton measureUnit : measureUnitList) {
            measureUnit.setOnClickListener(measureUnitClickListener);
        }

        for (CheckBox speakerImage : outputNameViewList) {
            speakerImage.setOnClickListener(speakerImageClickListener);
        }
        for (EditText editText : delayValueEditList) {
            editText.addTextChangedListener(delayTextWatcher);
            editText.setOnTouchListener(editTouchListener);
            // Clicking a delay field selects its row through the same listener as the name
            // checkbox, so both views need the output number as their tag.
            editText.setOnClickListener(speakerImageClickListener);
        }

        // Tapping the background clears the selection, commits the pending value and hides the
        // keyboard; onPause reuses this same path.
        delayBody.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (CheckBox checkBox : outputNameViewList) {
                    checkBox.setChecked(false);
                }
                onSoftKeyBoardHide();
                hideSoftKeyBoard();
            }
        });

    }

    private TextWatcher delayTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Called with isSoftHide false, so keystrokes never send a device command; only the commit
        // paths do.
        @Override
        public void afterTextChanged(Editable editable) {
            handleDelayChanged(currEditView, false);
        }
    };

    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                GsoundApplication.get().setCurrActivityType(Common.CURR_ACTIVITY_ADVANCED_SETUP);
                EditText edit = (EditText) v;
                // The previous field is committed before currEditView changes and before
                // callOnClick below updates output, so its value goes to the channel it was typed
                // for.
                if (currEditView != null && edit.getTag() != currEditView.getTag()) {
                    handleDelayChanged(currEditView, true);
                }
                currEditView = edit;
                // Select-all is posted with a delay so it runs after the EditText has handled this
                // touch and placed its cursor.
                mHandler.postDelayed(new SelectAllRunnable((EditText) v), Common.ON_TOUCH_SELECT_ALL_DELAY);
                currEditView.callOnClick();
            }
            // Returning false lets the EditText still handle the touch itself, taking focus and
            // showing the keyboard.
            return false;
        }
    };
    private View.OnClickListener speakerImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object outputObj = view.getTag();
            int tempOutPut = -1;
            if (outputObj != null) {
                // The tag is read as an output number; a view without a tag keeps -1 and is
                // rejected by the range check.
                tempOutPut = Integer.valueOf(outputObj.toString());
            }
            // Only outputs 1 to outputNameViewList.size() (24) are accepted; anything else leaves
            // the selection untouched.
            if (tempOutPut <= 0 || tempOutPut > outputNameViewList.size()) return;
            output = tempOutPut;
            for (CheckBox checkBox : outputNameViewList) {
                checkBox.setChecked(false);
            }
            // The channel index is the position of the output in delayOutputs, searched over the
            // first channelNumber entries; if none matches, currChannel keeps its earlier value.
            for (int i = 0; i < profile.channelNumber; i++) {
                if (output == DSPConstants.delayOutputs[i]) {
                    profile.currChannel = i;
                    break;
                }
            }
            LogUtil.d(TAG, "选择的index=" + output + ",ch=" + profile.currChannel);
            outputNameViewList.get(output - 1).setChecked(true);
            currEditView = delayValueEditList.get(output - 1);
            currEditView.requestFocus();
            mHandler.postDelayed(new SelectAllRunnable(currEditView), Common.ON_TOUCH_SELECT_ALL_DELAY);

        }
    };

    /**
     * Parses the field, clamps it to the unit's upper bound and, when isSoftHide is true, rewrites
     * the text and sends the delay in milliseconds if it differs from the stored one. For example,
     * 600 typed in centimetres clamps to 510, is shown as 510, and 510 / 34 = 15 ms is sent.
     */
    private void handleDelayChanged(EditText delayValueEdit, boolean isSoftHide) {
        if (delayValueEdit == null) return;
        String temp = delayValueEdit.getText().toString();
        float delay = 0;
        // An empty field counts as 0; text that fails to parse also leaves delay at 0 because the
        // exception is swallowed.
        if (!TextUtils.isEmpty(temp)) {
            try {
                delay = Float.valueOf(temp);
            } catch (Exception e) {
            }
            // Each bound is 15 ms expressed in the current unit: 15 * 34 = 510 cm and 15 * 13.3858
            // ≈ 200.787 inch. Only the upper bound is applied.
            float maxValue = 15;
            switch (currMeasureIndex) {
                case MEASURE_UNIT_MS_INDEX://毫秒
                    maxValue = 15;
                    break;
                case MEASURE_UNIT_CM_INDEX://厘米
                    maxValue = 510;
                    break;
                case MEASURE_UNIT_INCH_INDEX://英寸
                    maxValue = 200.787f;
                    break;
            }
            if (delay > maxValue) {
                delay = maxValue;
            }
        }

        if (isSoftHide) {
            // setText fires delayTextWatcher again, but that call passes false and so cannot
            // recurse into another commit.
            delayValueEdit.setText(StringUtils.getTowPointFloat(delay));
            // The channel comes from the selected output as in speakerImageClickListener; it stays
            // 0 when output matches no entry, e.g. while output is -1.
            int ch = 0;
            for (int i = 0; i < profile.channelNumber; i++) {
                if (output == DSPConstants.delayOutputs[i]) {
                    ch = i;
                    break;
                }
            }
            LogUtil.d(TAG, "temp=" + temp + ",delay=" + delay + ",channelDelay=" + profile.channels[ch].delay + ",output=" + output + ",ch=" + ch);
            // Comparing the two-decimal formatted millisecond values avoids resending an unchanged
            // delay; 85 cm gives 85 / 34 = 2.5 ms, which equals a stored 2.5 ms, so nothing is
            // sent.
            if (!StringUtils.getTowPointFloat(changeToMsValue(delay)).equals(StringUtils.getTowPointFloat(profile.channels[ch].delay))) {
                notifyDelay(ch, changeToMsValue(delay), true);
            }
        }
    }

    /**
     * Writes the millisecond delay into the profile's channel; with isNotifyDevice false this only
     * updates the model, while true also sends the delay command for that channel.
     */
    private void notifyDelay(int ch, float channelDelay, boolean isNotifyDevice) {
        LogUtil.d(TAG, "notifyDelay：channelDelay=" + channelDelay + "  ,ch=" + ch);
        Channel channel = profile.channels[ch];
        channel.delay = channelDelay;
        if (isNotifyDevice) {
            profile.channels[ch] = channel;
            sendManager.sendValue(commandManager.getDelayCmd(ch, channel.delay));
        }
    }

    /**
     * Passing currMeasureIndex makes changeMeasure only sync the radio buttons and underline, then
     * return before any conversion or commit.
     */
    private void initValue() {
        sendManager = SendManager.get();
        changeMeasure(currMeasureIndex);
        // Without this default the profile would have no outputs array.
        if (profile.outputs == null) {
            profile.outputs = DSPConstants.output8Channel;
        }
    }

    /**
     * Rebuilds the rows from the profile each time the fragment resumes, clearing any previous
     * selection.
     */
    private void initDelay() {
        LogUtil.d(TAG, "initDelay");
        output = -1;
        // The field edited before is committed already (onPause); with no row selected it must
        // not be committed again as channel 0's.
        currEditView = null;
        for (CheckBox checkBox : outputNameViewList) {
            checkBox.setChecked(false);
        }
        // Every row is hidden first, then only the outputs listed in delayOutputs are shown, so
        // rows for absent outputs stay invisible.
        for (int i = 0; i < outputNameViewList.size(); i++) {
            outputViewList.get(i).setVisibility(View.INVISIBLE);
        }
        for (int i = 0; i < DSPConstants.delayOutputs.length; i++) {
            outputViewList.get(DSPConstants.delayOutputs[i] - 1).setVisibility(View.VISIBLE);
            // profile.channels is indexed by position in delayOutputs, not by output number:
            // channel i fills row delayOutputs[i] - 1.
            Channel channel = profile.channels[i];
            delayValueEditList.get(DSPConstants.delayOutputs[i] - 1).setText(getDelayValueText(channel.delay));
            // Passing false stores the value back without sending, so reopening the screen sends
            // no commands; the setText above also sends nothing because currEditView is null.
            notifyDelay(i, channel.delay, false);
        }
    }

    // Sound travels about 34 cm (13.3858 inch) per millisecond
    private String getDelayValueText(float delay) {
        String delayValueText = StringUtils.getTowPointFloat(delay);
        switch (currMeasureIndex) {
            case MEASURE_UNIT_MS_INDEX://毫秒
                delayValueText = StringUtils.getTowPointFloat(delay);
                break;
            case MEASURE_UNIT_CM_INDEX://厘米
                delayValueText = StringUtils.getTowPointFloat(delay * 34);
                break;
            case MEASURE_UNIT_INCH_INDEX://英寸
                delayValueText = StringUtils.getTowPointFloat(delay * 13.3858f);
                break;
        }
        return delayValueText;
    }

    /**
     * Inverse of getDelayValueText, so a value shown and re-read returns about the same
     * millisecond delay, e.g. 33.46 inch / 13.3858 ≈ 2.5 ms.
     */
    private float changeToMsValue(float currentValue) {
        float value = currentValue;
        switch (currMeasureIndex) {
            case MEASURE_UNIT_MS_INDEX://毫秒
                break;
            case MEASURE_UNIT_CM_INDEX://厘米
                value = currentValue / 34;
                break;
            case MEASURE_UNIT_INCH_INDEX://英寸
                value = currentValue / 13.3858f;
                break;
        }
        LogUtil.d(TAG, "changeToMsValue delay=" + currentValue + ",msValue=" + value);
        return value;
    }

    /**
     * Indices outside 0 to 2 are ignored. The radio buttons and underline are updated even when
     * the unit does not change.
     */
    private void changeMeasure(int measureIndex) {
        if (measureIndex < 0 || measureIndex > 2) {
            return;
        }
        for (RadioButton radioButton : measureUnitList) {
            radioButton.setChecked(false);
        }
        measureUnitList.get(measureIndex).setChecked(true);
        for (View view : measureLineList) {
            view.setVisibility(View.GONE);
        }
        measureLineList.get(measureIndex).setVisibility(View.VISIBLE);

        LogUtil.d(TAG, "选择的index=" + measureIndex + ",currMeasureIndex=" + currMeasureIndex);
        // Reselecting the current unit must not convert or commit anything.
        if (measureIndex == currMeasureIndex) return;
        // A value still being typed is committed in the unit it was typed in.
        handleDelayChanged(currEditView, true);
        // The unit switches only after the commit above, since handleDelayChanged and
        // changeToMsValue read currMeasureIndex.
        currMeasureIndex = measureIndex;
        // Every shown field is refilled from the stored millisecond value in the new unit, e.g.
        // 2.5 ms becomes 2.5 * 34 = 85 cm.
        for (int i = 0; i < DSPConstants.delayOutputs.length; i++) {
            outputViewList.get(DSPConstants.delayOutputs[i] - 1).setVisibility(View.VISIBLE);
            Channel channel = profile.channels[i];
            delayValueEditList.get(DSPConstants.delayOutputs[i] - 1).setText(getDelayValueText(channel.delay));
            // Conversion only changes the display, so the profile is updated without sending to
            // the device.
            notifyDelay(i, channel.delay, false);
        }
    }

    private View.OnClickListener measureUnitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Maps each radio button id to its unit index; other ids are ignored.
            switch (view.getId()) {
                case R.id.measureUnit1:
                    changeMeasure(MEASURE_UNIT_MS_INDEX);
                    break;
                case R.id.measureUnit2:
                    changeMeasure(MEASURE_UNIT_CM_INDEX);
                    break;
                case R.id.measureUnit3:
                    changeMeasure(MEASURE_UNIT_INCH_INDEX);
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Reuses the background click so a value still being typed is committed and the keyboard
        // hidden before the fragment leaves the screen.
        delayBody.callOnClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The profile is fetched again from the application before the rows are refilled, so
        // initDelay reads the current channel delays.
        profile = GsoundApplication.get().profile;
        initDelay();
    }

    /**
     * Clearing focus before committing means a later commit on the same field is not triggered by
     * focus but only by the paths above; a null currEditView makes the commit a no-op.
     */
    @Override
    public void onSoftKeyBoardHide() {
        if (currEditView != null) {
            currEditView.clearFocus();
        }
        handleDelayChanged(currEditView, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
