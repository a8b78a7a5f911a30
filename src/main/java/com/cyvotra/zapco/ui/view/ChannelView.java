/*
 * A compound view for one output channel of a setup screen that edits a shared Channel object. It
 * shows a name, a phase toggle, a gain seek bar with a text field and +/- buttons, a mute checkbox
 * and six input checkboxes. Each user change writes into the Channel and reports it through
 * OnChannelChangeListener, usually channelChange and then selectIndex. The host must call
 * setOnChannelChangeListener and setChannelValue before any click, and setInputState before any
 * input checkbox toggles, because the handlers use the listener, channel, inputs and states
 * without null checks. Gain runs from -60 to 0 and maps to seek bar progress as 10*(60+gain), so
 * -60 is 0 and 0 is 600.
 */
package com.cyvotra.zapco.ui.view;

import android.content.Context;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.utils.ByteUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelView extends FrameLayout {

    private static final String TAG = ChannelView.class.getSimpleName();

    private Context mContext;

    private View container;
    private TextView chNameText;
    private TextView angleText;
    private TextView outputTitleText;
    private TextView outputValueBtn;
    private EditText channelGainEdit;
    private SeekBar gainSeekBar;
    private CheckBox sourceVoiceImage;

    /**
     * Holds the six input checkboxes in layout order, so list position N is the checkbox that an
     * entry N in inputs refers to.
     */
    private List<CheckBox> inputCheckList;
    private String chName;
    /**
     * The output number passed back with every selectIndex call. Whichever of setOutputTitleText
     * or setOutputValueText ran last sets it.
     */
    private int currOutput;

    /**
     * Positions in inputCheckList that this channel may use. They must lie in 0..5, or
     * setInputState's get() throws.
     */
    private int[] inputs;
    /**
     * Bit array from ByteUtils.intToBinaryArray; the box at position i of inputs is read and
     * written at states[7 - i], so it needs at least eight entries.
     */
    private int[] states;

    private int channelIndex;
    private Channel channel;
    /**
     * Last gain passed to notifyGain; the +/- buttons and keyboard-hide path compare against it so
     * an unchanged value sends no callback.
     */
    private float channelGain = 0;
    /**
     * True when channel.mute is 0; the mute checkbox shows the opposite, so a checked box means
     * sound on.
     */
    private boolean isMute = false;

    public ChannelView(@NonNull Context context) {
        this(context, null);
    }

    public ChannelView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChannelView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The optional chName attribute gives the label; it is null if the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.channel_view, defStyleAttr, 0);
        chName = typedArray.getString(R.styleable.channel_view_chName);
        typedArray.recycle();

        this.mContext = context;

        // The order matters: initEvent attaches listeners to the views that initView finds, and
        // initValue writes into them.
        initView();
        initEvent();
        initValue();
    }

    /**
     * Starts true and is set again by setOutputLock, which initValue calls with true.
     */
    private boolean isOutputLock = true;

    private void initView() {
        LayoutInflater.from(mContext).inflate(R.layout.channel_ch_set, this, true);
        container = findViewById(R.id.container);
        chNameText = (TextView) findViewById(R.id.chNameText);
        angleText = (TextView) findViewById(R.id.angleText);
        outputTitleText = (TextView) findViewById(R.id.outputTitleText);
        outputValueBtn = (TextView) findViewById(R.id.outputValueBtn);
        channelGainEdit = (EditText) findViewById(R.id.channelGainEdit);
        gainSeekBar = (SeekBar) findViewById(R.id.gainSeekBar);
        sourceVoiceImage = (CheckBox) findViewById(R.id.sourceVoiceImage);

        inputCheckList = new ArrayList<>();
        inputCheckList.add((CheckBox) findViewById(R.id.inputCheckBox1));
        inputCheckList.add((CheckBox) findViewById(R.id.inputCheckBox2));
        inputCheckList.add((CheckBox) findViewById(R.id.inputCheckBox3));
        inputCheckList.add((CheckBox) findViewById(R.id.inputCheckBox4));
        inputCheckList.add((CheckBox) findViewById(R.id.inputCheckBox5));
        inputCheckList.add((CheckBox) findViewById(R.id.inputCheckBox6));
    }

    public TextView getOutputValueBtn() {
        return outputValueBtn;
    }

    /**
     * Created during construction, so the delayed select-all task is posted to that thread's
     * looper.
     */
    private Handler mHandler = new Handler();

    private void initEvent() {

        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChannelChangeListener.selectIndex(channelIndex, currOutput);
            }
        });

        angleText.setOnClickListener(angleClickListener);
        gainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are handled; notifyGain's own setProgress call arrives with
                // fromUser false and is ignored, so there is no loop. Progress 455 gives 45.5 - 60
                // = -14.5.
                if (fromUser) {
                    notifyGain(progress / 10.0f - 60.0f, true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        channelGainEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This only logs, because isSoftHide is false. notifyGain's setText also lands
                // here, so typed text is applied only when onSoftKeyBoardHide runs.
                handleGainChanged(false);
            }
        });

        sourceVoiceImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: mute 1 means not muted; one tap sets isMute true, clears the checkbox
                // and writes mute 0.
                isMute = !isMute;
                sourceVoiceImage.setChecked(!isMute);
                channel.mute = isMute ? 0 : 1;
                onChannelChangeListener.channelChange(channelIndex, channel);
                onChannelChangeListener.selectIndex(channelIndex, currOutput);
            }
        });

        //全选文本
        channelGainEdit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    GsoundApplication.get().setCurrActivityType(Common.CURR_ACTIVITY_ADVANCED_SETUP);

                    // The false return below lets the EditText still take the touch for focus and
                    // cursor. The posted task then runs after Common.ON_TOUCH_SELECT_ALL_DELAY.
                    mHandler.postDelayed(new SelectAllRunnable((EditText) v), Common.ON_TOUCH_SELECT_ALL_DELAY);

                }
                return false;
            }
        });

        for (CheckBox checkBox : inputCheckList) {
            checkBox.setOnCheckedChangeListener(checkedChangeListener);
        }

        outputValueBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onChannelChangeListener.freqNameClick(channelIndex);
                onChannelChangeListener.selectIndex(channelIndex, currOutput);
            }
        });

        findViewById(R.id.gainAddImage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps from the stored channel gain, not the text field. At 0, 0 + 0.1 clamps
                // back to 0, equals channelGain, and nothing is sent.
                float temp = channel.gain + 0.1f;
                if (temp > 0) {
                    temp = 0;
                }
                if (channelGain != temp) {
                    notifyGain(temp, true);
                }
            }
        });

        findViewById(R.id.gainReduceImage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // At -60 the step clamps to -60, which matches channelGain, so no callback fires
                // at the lower bound.
                float temp = channel.gain - 0.1f;
                if (temp < -60.0f) {
                    temp = -60.0f;
                }
                if (channelGain != temp) {
                    notifyGain(temp, true);
                }
            }
        });

    }

    /**
     * Parses the gain text, clamps it to -60..0, and applies it only when isSoftHide is true. It
     * then rewrites the field with one decimal and notifies if the value changed.
     */
    private void handleGainChanged(boolean isSoftHide) {
        String temp = channelGainEdit.getText().toString();
        float gain = 0;
        // A lone "-" counts as empty, because a half-typed negative number is not a value.
        if (!TextUtils.isEmpty(temp) && !"-".equals(temp)) {
            // The preset -60 stays if parsing throws, so "abc" becomes -60; "-75" clamps to -60
            // and "3" clamps to 0.
            gain = -60.0f;
            try {
                gain = Float.valueOf(temp);
            } catch (Exception e) {

            }
            if (gain < -60.0f) {
                gain = -60.0f;
            }
            if (gain > 0) {
                gain = 0;
            }
        } else {
            // On keyboard hide, an empty field or "-" becomes -60. On the text-watcher path it
            // stays 0, but that value is never used.
            if (isSoftHide) {
                gain = -60.0f;
            }
        }
        LogUtil.d(TAG, "temp=" + temp + ",gain=" + gain + ",channelGain=" + channelGain + ",notifyGain=" + (channelGain != gain));
        if (isSoftHide) {
            channelGainEdit.setText(StringUtils.getOnePointFloat(gain));
            if (channelGain != gain) {
                notifyGain(gain, true);
            }
        }
    }

    private void initValue() {
        chNameText.setText(chName);
        // Outputs start locked; the host must call setOutputLock(false) to let the output button
        // open.
        setOutputLock(true);
    }

    /**
     * 设置输出标题
     *
     * @param outputName
     */
    public void setOutputTitleText(String outputName, int output) {
        outputTitleText.setText(outputName);
        currOutput = output;
    }

    /**
     * 设置输出值
     *
     * @param outputName
     */
    public void setOutputValueText(String outputName, int output) {
        outputValueBtn.setText(outputName);
        currOutput = output;
    }


    private OnChannelChangeListener onChannelChangeListener;

    public void setOnChannelChangeListener(OnChannelChangeListener onChannelChangeListener) {
        this.onChannelChangeListener = onChannelChangeListener;
    }

    public interface OnChannelChangeListener {
        void channelChange(int channelIndex, Channel channel);

        void selectIndex(int channelIndex, int currOutput);

        void inputStateChange(int channelIndex, int value);

        void freqNameClick(int channelIndex);
    }

    /**
     * Stores the given Channel by reference, so later edits in this view change the caller's
     * object. notifyGain runs with false so that loading values fires no callbacks; only
     * channelChange is sent, and only when isNotifyParam is true.
     */
    public void setChannelValue(int channelIndex, Channel channel, boolean isNotifyParam) {
        this.channelIndex = channelIndex;
        this.channel = channel;
        setPhase(channel.phase);
        notifyGain(channel.gain, false);
        // Example: mute 0 sets isMute true and leaves the checkbox unchecked.
        isMute = channel.mute == 0;
        sourceVoiceImage.setChecked(!isMute);
        channelGainEdit.setCursorVisible(false);
        if (isNotifyParam) {
            onChannelChangeListener.channelChange(channelIndex, channel);
        }
    }

    /**
     * A phase of 1 shows 0 degrees; every other value, including the -1 written by the angle
     * click, shows 180 degrees.
     */
    private void setPhase(int phase) {
        if (phase == 1) {
            angleText.setText(mContext.getString(R.string.angle_degree_0));
        } else {
            angleText.setText(mContext.getString(R.string.angle_degree_180));
        }
    }

    private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Object tag = buttonView.getTag();
            int index = -1;
            if (tag != null) {
                // The tag is the box number and must be an integer string, or valueOf throws.
                // index becomes the box's position in inputs, or stays -1 if it is not listed.
                int box = Integer.valueOf(tag.toString());
                // If a box number appears twice in inputs, the last match wins.
                for (int i = 0; i < inputs.length; i++) {
                    if (inputs[i] == box) {
                        index = i;
                    }
                }
            }
            LogUtil.d(TAG, "index=" + index + ",states=" + Arrays.toString(states) + ",isChecked=" + isChecked);
            if (index < 0 || index >= inputs.length) {
                return;
            }
            int value = isChecked ? 1 : 0;
            // The value is compared with the stored bit first. setInputState's own setChecked
            // calls therefore find the bit already equal and send nothing.
            if (value != states[7 - index]) {
                states[7 - index] = value;
                // The whole bit array is packed back into one int for the listener.
                onChannelChangeListener.inputStateChange(channelIndex, ByteUtils.binaryArrayToInt(states));
                onChannelChangeListener.selectIndex(channelIndex, currOutput);
            }
        }
    };

    private OnClickListener angleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String temp = ((TextView) v).getText().toString();
            // The toggle goes by the displayed text, not by channel.phase, so the label and the
            // phase value must stay in step through setPhase.
            if (mContext.getString(R.string.angle_degree_0).equals(temp)) {
                ((TextView) v).setText(mContext.getString(R.string.angle_degree_180));
                channel.phase = -1;
            } else {
                ((TextView) v).setText(mContext.getString(R.string.angle_degree_0));
                channel.phase = 1;
            }
            onChannelChangeListener.channelChange(channelIndex, channel);
            onChannelChangeListener.selectIndex(channelIndex, currOutput);
        }
    };

    /**
     * inputs is assigned before any setChecked so that the change listener, which may fire during
     * the loop, looks up the new positions. Unlisted boxes stay hidden but keep their layout
     * space.
     */
    public void setInputState(int[] inputs, int inputState, boolean isNotify) {
        this.inputs = inputs;
        states = ByteUtils.intToBinaryArray(inputState);
        LogUtil.d(TAG, "setInputState:inputs=" + Arrays.toString(inputs) + ",inputState=" + inputState + ",states=" + Arrays.toString(states));
        for (CheckBox v : inputCheckList) {
            v.setVisibility(INVISIBLE);
        }
        for (int i = 0; i < inputs.length; i++) {
            inputCheckList.get(inputs[i]).setVisibility(VISIBLE);
            // The i-th listed box reads bit states[7 - i]; for example, inputs {2, 4} shows boxes
            // 2 and 4 from states[7] and states[6].
            inputCheckList.get(inputs[i]).setChecked(states[7 - i] > 0);
        }
        if (isNotify) {
            onChannelChangeListener.inputStateChange(channelIndex, inputState);
        }
    }

    /**
     * The single path that changes gain: it updates channelGain, the seek bar, the text and
     * channel.gain together, and sends callbacks only when isNotifyParam is true.
     */
    private void notifyGain(float displayGain, boolean isNotifyParam) {
        channelGain = displayGain;
        LogUtil.d(TAG, "notifyGain：channelGain=" + channelGain);
        // The cast truncates: -14.55 gives 454.5, which becomes progress 454.
        gainSeekBar.setProgress((int) ((10 * (60 + channelGain))));
        channelGainEdit.setText(StringUtils.getOnePointFloat(channelGain));
        channel.gain = channelGain;
        if (isNotifyParam) {
            onChannelChangeListener.channelChange(channelIndex, channel);
            onChannelChangeListener.selectIndex(channelIndex, currOutput);
        }
    }

    /**
     * Locked greys the output button and disables it, so its click listener cannot fire; unlocked
     * restores the main color and the down arrow.
     */
    public void setOutputLock(boolean isOutputLock) {
        this.isOutputLock = isOutputLock;
        if (this.isOutputLock) {
            outputValueBtn.setTextColor(getResources().getColor(R.color.appSubColor));
            outputValueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down_gray, 0);
            outputValueBtn.setClickable(false);
            outputValueBtn.setEnabled(false);
        } else {
            outputValueBtn.setTextColor(getResources().getColor(R.color.main_color));
            outputValueBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
            outputValueBtn.setClickable(true);
            outputValueBtn.setEnabled(true);
        }
    }

    /**
     * 设置背景是否选中
     *
     * @param isSelected
     */
    public void setContainerSelected(boolean isSelected) {
        // Only swaps the background; it does not change currOutput or notify the listener.
        if (isSelected) {
            container.setBackgroundResource(R.drawable.shape_channel_ch_layout_active);
        } else {
            container.setBackgroundResource(R.drawable.shape_channel_ch_layout_bg);
        }
    }

    public void onSoftKeyBoardHide() {
        // Focus is cleared first, then the typed text is parsed, clamped and applied with
        // isSoftHide true.
        channelGainEdit.clearFocus();
        handleGainChanged(true);
    }

}
