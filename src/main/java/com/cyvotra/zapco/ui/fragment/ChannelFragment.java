/*
 * Shows the eight output channels of a DSP and keeps the shared profile, the on-screen
 * ChannelViews and the device in step. onResume binds the eight views and paints each channel's
 * output label, channel values and input state from GsoundApplication's profile. User edits come
 * back through OnChannelChangeListener and the output spinner, which write into profile and send
 * matching gain, crossover or remap commands through SendManager. The empty and reset buttons
 * rewrite every channel's output, crossover and mute on the calling thread, then reset each
 * channel's EQ on a worker thread. isFinish keeps the buttons from starting another run until that
 * worker sets it back.
 */
package com.cyvotra.zapco.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.Crossover;
import com.cyvotra.zapco.entity.Eq;
import com.cyvotra.zapco.entity.EqItem;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.view.ChannelView;
import com.cyvotra.zapco.utils.FastClickHelper;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.view.NormalSpinnerAdapter;
import com.cyvotra.zapco.view.SpinnerPopAdapter;
import com.cyvotra.zapco.view.SpinnerPopWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChannelFragment extends BaseFragment {

    private AppInfo appInfo;
    private Profile profile;
    private SendManager sendManager;
    private Button emptyOutputBtn;
    private Button resetOutputBtn;
    private CheckBox lockOutputBtn;
    /**
     * Indexed by an output code taken from profile.outputs, so every stored code must be a valid
     * index into this array and outputValueArray.
     */
    private String[] outputTitleArray;
    private String[] outputValueArray;
    /**
     * Holds one view per channel in layout order, so a list index is the channel index used for
     * profile.channels, profile.outputs and DSP commands; onResume fills it.
     */
    private List<ChannelView> channelViewList = new ArrayList<>();
    /**
     * Cleared at the start of reset and empty and set again by their worker thread; both button
     * handlers check it.
     */
    private boolean isFinish = true;//是否设置完成,防止快速点击

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        TAG = ChannelFragment.class.getSimpleName();
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initEvent();
        // Paints with isInit true whatever views channelViewList holds at this point; onResume
        // later rebinds and repaints all eight with isInit false.
        initChannel(true);
    }

    private void initView() {
        profile = GsoundApplication.get().profile;
        emptyOutputBtn = (Button) rootView.findViewById(R.id.emptyOutputBtn);
        resetOutputBtn = (Button) rootView.findViewById(R.id.resetOutputBtn);
        lockOutputBtn = (CheckBox) rootView.findViewById(R.id.lockOutputBtn);
        initValue();
        mSpinnerPopWindow = new SpinnerPopWindow(getActivity());
        mSpinnerPopWindow.setAdapter(new NormalSpinnerAdapter(getActivity()));
    }

    private void initValue() {
        // Runs before initEvent attaches the change listener, so isOutputLock is left as it is;
        // onResume later syncs the box from isOutputLock.
        lockOutputBtn.setChecked(true);
        outputTitleArray = getResources().getStringArray(R.array.output_title_array);
        outputValueArray = getResources().getStringArray(R.array.output_value_array);
        appInfo = GsoundApplication.get().getAppInfo();
        sendManager = SendManager.get();
        commandManager = new DspCommandManager();
    }

    private void initChSetView() {
        channelViewList.clear();
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView1));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView2));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView3));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView4));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView5));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView6));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView7));
        channelViewList.add((ChannelView) rootView.findViewById(R.id.channelChSetView8));
        for (ChannelView channelView : channelViewList) {
            channelView.setOnChannelChangeListener(onChannelChangeListener);
            channelView.setOnClickListener(onClickListener);
        }
        // A profile with no outputs gets the DSP default mapping, and resetOutputValue also sends
        // it to the device.
        if (profile.outputs == null) {
            resetOutputValue();//DSP默认配置
        } else {
            // copyOf pads a shorter array with zeros and cuts a longer one, so the loop can read
            // eight entries; a stored length of 6 leaves channels 6 and 7 on output code 0.
            profile.outputs = Arrays.copyOf(profile.outputs, 8);
            for (int i = 0; i < channelViewList.size(); i++) {
                channelViewList.get(i).setOutputTitleText(outputTitleArray[profile.outputs[i]], i);
                channelViewList.get(i).setOutputValueText(outputValueArray[profile.outputs[i]], i);
            }
        }
    }

    private void resetOutputValue() {
        // Blocks the empty and reset buttons until the EQ worker started below finishes.
        isFinish = false;
        GsoundApplication.get().debugList.clear();
        // Copying keeps later per-channel edits from writing into the shared default table.
        profile.outputs = Arrays.copyOf(DSPConstants.output8Channel, 8);// 重置output
        try {
            for (int ch = 0; ch < channelViewList.size(); ch++) {
                final Channel channel = profile.channels[ch];
                // Reset leaves every channel muted with mute set to 1; emptyOutputValue uses 0
                // instead.
                channel.mute = 1;
                channelViewList.get(ch).setOutputValueText(outputValueArray[profile.outputs[ch]], profile.outputs[ch]);
                // The crossover comes from the new output code, and the filter frequencies below
                // come from the hpFrequency and lpFrequency tables at the same index.
                channel.crossover = Crossover.getCrossoverByOutput(profile.outputs[ch]);
                // hpTodo 发送 高通命令
                sendManager.sendValue(commandManager.getHpfCmd(ch, channel.crossover.getHPBypass(), DSPConstants.hpFrequency[profile.outputs[ch]], channel.crossover.getHPSlope(), channel.crossover.getHPType()));
                // lpTodo 发送 低通命令
                sendManager.sendValue(commandManager.getLpfCmd(ch, channel.crossover.getLPBypass(), DSPConstants.lpFrequency[profile.outputs[ch]], channel.crossover.getLPSlope(), channel.crossover.getLPType()));
                // Pauses between commands on the calling thread; with eight channels the loop
                // sleeps about 480 ms in total.
                Thread.sleep(60);
                // Gain commands take a one-based channel number, while the filter commands above
                // take the zero-based index.
                sendManager.sendValue(commandManager.getGainCmd(ch + 1, channel.gain, channel.mute, channel.phase));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "resetOutput:outputs=" + Arrays.toString(profile.outputs));
        // Repaints the views from the rewritten channels before the EQ reset starts.
        initChannel(false);
        // Sending the EQ for eight channels happens off the calling thread. isFinish becomes true
        // only after every channel has been handled. The count is taken here, as onResume
        // rebuilds channelViewList on the main thread.
        final int channelCount = channelViewList.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int ch = 0; ch < channelCount; ch++) {
                        resetEq(ch);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Sits outside the try, so the flag is restored even if an EQ reset throws.
                isFinish = true;
            }
        }).start();
    }

    private void resetEq(int channel) {
        // channelEqList is indexed by channel, and a null slot gets a fresh list, which is stored
        // back below.
        ArrayList<EqItem> currEqItems = GsoundApplication.get().channelEqList.get(channel);
        if (currEqItems == null) {
            currEqItems = new ArrayList<>();
        }
        currEqItems.clear();
        int position = 0;
        for (Eq eq : profile.channels[channel].eqArray) {
            eq.eqGain = 0;
            // EQ_FREQS needs at least as many entries as eqArray, because band n takes
            // EQ_FREQS[n].
            eq.freq = DSPConstants.EQ_FREQS[position];
            // Every band is reset to 0 gain and factor 5.8, and its EqItem wraps the same Eq
            // object, so the view list and the profile share the values.
            eq.eqFactor = 5.8F;
            EqItem eqItem = new EqItem();
            eqItem.position = position;
            eqItem.eq = eq;
            eqItem.modifyGain = eq.eqGain;
            eqItem.selected = false;
            currEqItems.add(eqItem);
            position++;
        }
        GsoundApplication.get().channelEqList.set(channel, currEqItems);
        // Sends the reset values to the DSP right after the profile is updated, on the worker
        // thread that calls this.
        sendAllEqToDevice(channel);//重置时EQ恢复到默认值
    }

    private void sendAllEqToDevice(int channel) {
        LogUtil.d(TAG, "sendAllEqToDevice ch=" + channel);
        Channel channelInfo = profile.channels[channel];
        // Channel numbers differ by command: for channel 2, band 0, the gain goes out as
        // getGainCmd(3, …) and the band as getEqCmd(2, 1, …).
        sendManager.sendValue(commandManager.getGainCmd(channel + 1, channelInfo.gain, channelInfo.mute, channelInfo.phase));
        for (int i = 0; i < channelInfo.eqArray.length; i++) {
            Eq eq = channelInfo.eqArray[i];
            sendManager.sendValue(commandManager.getEqCmd(channel, i + 1, eq.freq, eq.eqFactor, eq.eqGain));
        }
    }

    private void emptyOutputValue() {
        isFinish = false;
        GsoundApplication.get().debugList.clear();
        // Every output code becomes 0, so each view shows outputValueArray[0].
        profile.outputs = new int[8];// 清空output
        try {
            for (int ch = 0; ch < channelViewList.size(); ch++) {
                final Channel channel = profile.channels[ch];
                // Empty leaves mute at 0, while reset sets it to 1.
                channel.mute = 0;
                channelViewList.get(ch).setOutputValueText(outputValueArray[profile.outputs[ch]], profile.outputs[ch]);
                sendManager.sendValue(commandManager.getGainCmd(ch + 1, channel.gain, channel.mute, channel.phase));
                // The crossover object is kept as it was; only its frequency is replaced by the
                // index-0 table entries in the two filter commands that follow.
                Thread.sleep(60);
                // hpTodo 发送 高通命令
                sendManager.sendValue(commandManager.getHpfCmd(ch, channel.crossover.getHPBypass(), DSPConstants.hpFrequency[0], channel.crossover.getHPSlope(), channel.crossover.getHPType()));
                // lpTodo 发送 低通命令
                sendManager.sendValue(commandManager.getLpfCmd(ch, channel.crossover.getLPBypass(), DSPConstants.lpFrequency[0], channel.crossover.getLPSlope(), channel.crossover.getLPType()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d(TAG, "emptyOutputValue:outputs=" + Arrays.toString(profile.outputs));
        initChannel(false);
        final int channelCount = channelViewList.size();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int ch = 0; ch < channelCount; ch++) {
                        resetEq(ch);//清空时EQ恢复到默认值
                    }
                    // Here the flag is set inside the try, after every channel's EQ has been sent.
                    isFinish = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    private void initEvent() {
        rootView.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        mSpinnerPopWindow.setItemListener(new SpinnerPopAdapter.OnItemSelectListener() {
            @Override
            public void onItemClick(int outputIndex) {
                //选择output事件处理
                int ch = optChIndex;
                LogUtil.d(TAG, "selectOutput 选择了通道ch:" + ch + ",output=" + outputIndex);
                GsoundApplication.get().debugList.clear();
                // The label, the app-wide output and the current channel are updated even when the
                // same output is picked again.
                channelViewList.get(ch).setOutputValueText(outputValueArray[outputIndex], outputIndex);
                GsoundApplication.get().output = outputIndex;
                profile.currChannel = ch;
                LogUtil.d(TAG, "selectOutput:outputs=" + Arrays.toString(profile.outputs));
                // Commands go out only on a real change: picking output 3 for a channel already on
                // 3 sends nothing and skips the view refresh.
                if (outputIndex != profile.outputs[ch]) {
                    profile.outputs[ch] = outputIndex;
                    final Channel channel = profile.channels[ch];
                    channel.crossover = Crossover.getCrossoverByOutput(outputIndex);
                    sendManager.sendValue(commandManager.getGainCmd(ch + 1, channel.gain, channel.mute, channel.phase));
                    //selectOutputTodo 发送高通命令
                    sendManager.sendValue(commandManager.getHpfCmd(ch, channel.crossover.getHPBypass(), channel.crossover.getHPFs(), channel.crossover.getHPSlope(), channel.crossover.getHPType()));
                    //selectOutputTodo 发送低通命令
                    sendManager.sendValue(commandManager.getLpfCmd(ch, channel.crossover.getLPBypass(), channel.crossover.getLPFs(), channel.crossover.getLPSlope(), channel.crossover.getLPType()));
                    //更新界面
                    channelViewList.get(ch).setChannelValue(ch, channel, false);
                }
            }
        });
        emptyOutputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three must hold: outputs unlocked, no click within the FastClickHelper
                // window of 1000, and no earlier reset or empty still running.
                if (!GsoundApplication.get().isOutputLock &&
                        !FastClickHelper.isFastClick(1000) && isFinish) {
                    emptyOutputValue();
                }
            }
        });
        resetOutputBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GsoundApplication.get().isOutputLock &&
                        !FastClickHelper.isFastClick(1000) && isFinish) {
                    resetOutputValue();
                }
            }
        });

        lockOutputBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The lock lives on the application so it persists across fragments, and each view
                // gets it to enable or disable its own output controls.
                GsoundApplication.get().isOutputLock = isChecked;
                for (ChannelView channelView : channelViewList) {
                    channelView.setOutputLock(GsoundApplication.get().isOutputLock);
                }
            }
        });
    }


    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on any channel view closes the soft keyboard and lets each view finish its
            // pending keyboard edit first.
            onSoftKeyBoardHide();
            hideSoftKeyBoard();
        }
    };

    private ChannelView.OnChannelChangeListener onChannelChangeListener = new ChannelView.OnChannelChangeListener() {

        @Override
        public void channelChange(int ch, Channel channel) {
            // The view's Channel replaces the profile entry, and only the gain command is resent.
            profile.channels[ch] = channel;
            sendManager.sendValue(commandManager.getGainCmd(ch + 1, channel.gain, channel.mute,
                    channel.phase));
            GsoundApplication.get().debugList.clear();

        }

        @Override
        public void inputStateChange(int ch, int state) {
            // Input state is stored per source, so each source keeps its own channel remapping.
            profile.inputs[profile.source][ch] = state;
            sendManager.sendValue(commandManager.getCHRemapCmd(ch, state));
            GsoundApplication.get().debugList.clear();
        }

        @Override
        public void freqNameClick(int ch) {
            optChIndex = ch;
            showSpinWindow();
        }

        @Override
        public void selectIndex(int channel, int output) {
            LogUtil.d(TAG, "selectIndex 选择了通道:output=" + output + ",channel=" + channel);
            GsoundApplication.get().output = output;
            profile.currChannel = channel;
            // Deselects every view first, so only one channel is highlighted.
            for (int i = 0; i < channelViewList.size(); i++) {
                channelViewList.get(i).setContainerSelected(false);
            }
            channelViewList.get(channel).setContainerSelected(true);
        }
    };

    private int optChIndex = 0;

    private SpinnerPopWindow mSpinnerPopWindow;


    private void initChannel(boolean isInit) {
        for (int i = 0; i < channelViewList.size(); i++) {
            channelViewList.get(i).setChannelValue(i, profile.channels[i], isInit);
            //每个通道的输入
            int[] inputs = DSPConstants.getInputs(appInfo.getConnectedDeviceNo(), profile.source);
            int state = profile.inputs[profile.source][i];
            LogUtil.d(TAG, "inputs=" + Arrays.toString(inputs) + ",i=" + i + ",state=" + state);
            if (inputs == null) {
                inputs = new int[]{0, 1, 2, 3};
            }
            channelViewList.get(i).setInputState(inputs, state, isInit);
            // The highlight follows profile.currChannel, which selectIndex and the spinner update.
            boolean selected = i == profile.currChannel;
            channelViewList.get(i).setContainerSelected(selected);
        }
    }

    private void showSpinWindow() {
        // Marks the channel's current output code as the selected entry in the list.
        mSpinnerPopWindow.refreshData(outputValueArray, profile.outputs[optChIndex]);
        // The drop-down takes the width of the output button it hangs under.
        mSpinnerPopWindow.setWidth(channelViewList.get(optChIndex).getOutputValueBtn().getWidth());
        mSpinnerPopWindow.showAsDropDown(channelViewList.get(optChIndex).getOutputValueBtn());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Profile is read again because the application may hold a different profile since this
        // fragment was created.
        profile = GsoundApplication.get().profile;
        LogUtil.d(TAG, "onResume() isOutputLock=" + GsoundApplication.get().isOutputLock);
        initChSetView();
        initChannel(false);
        // CompoundButton fires the lock listener only when the state actually changes, which then
        // pushes the lock to the newly bound views.
        lockOutputBtn.setChecked(GsoundApplication.get().isOutputLock);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Lets each view finish any edit held open by the soft keyboard before the fragment leaves
        // the screen.
        onSoftKeyBoardHide();
    }

    @Override
    public void onSoftKeyBoardHide() {
        // Forwards to every bound view; before onResume fills the list this loops over nothing.
        for (int i = 0; i < channelViewList.size(); i++) {
            channelViewList.get(i).onSoftKeyBoardHide();
        }
    }
}
