/*
 * Drives the per-channel parametric EQ screen: a horizontal list of band items, frequency and Q
 * sliders with text fields and step buttons, a curve view, channel-select and channel-link
 * checkboxes, a bypass checkbox, and file and scene actions. Edits land on the Eq objects of the
 * shared Profile and on the cached per-channel EqItem lists in GsoundApplication. They are sent to
 * the device band by band through SendManager, and the curve is then redrawn by posting
 * updateEqRunnable on mHandler. When two or more channels are in debugList they are linked, and
 * each edit, reset and bypass change is applied to all of them. currDebugEqItem is the band that
 * the sliders, text fields and step buttons act on, and they leave the band data untouched while
 * it is null.
 */
package com.cyvotra.zapco.ui.fragment;

import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.dsp.DspCeoff;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.Bypass;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.Crossover;
import com.cyvotra.zapco.entity.Eq;
import com.cyvotra.zapco.entity.EqItem;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.EqualizerManager;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.activity.AdvancedSetupActivity;
import com.cyvotra.zapco.ui.adapter.EqItemRecyclerAdapter;
import com.cyvotra.zapco.ui.diglog.AppDialog;
import com.cyvotra.zapco.ui.diglog.MultiCurveDialog;
import com.cyvotra.zapco.ui.view.EqualizerView2;
import com.cyvotra.zapco.ui.view.SelectAllRunnable;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.FastClickHelper;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.ToastUtil;
import com.cyvotra.zapco.utils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EqualizerFragment extends BaseFragment {
    /**
     * Taken from GsoundApplication in initView and again in onResume. Band edits write straight
     * into its channels' Eq objects, so the changes are seen by every other screen that holds the
     * same Profile.
     */
    private Profile profile;
    private AppInfo appInfo;
    private SendManager sendManager;

    private RecyclerView mRecyclerView;
    private LinearLayoutManager layoutManager;
    private EqItemRecyclerAdapter eqItemRecyclerAdapter;

    private EditText eqFreqText;
    private SeekBar eqFreqSeekBar;

    private EditText QValueText;
    private SeekBar QValueSeekBar;

    /**
     * Asks for confirmation through resetEqDialog before toResetEq zeroes every band gain of the
     * current channel, or of all linked channels.
     */
    private Button resetEqButton;   //恢复到平坦

    /**
     * Only while this is checked are the frequency and Q sliders enabled. initValue starts it
     * unchecked on every creation, so the sliders start disabled.
     */
    private CheckBox referenceEqCheckBox;  //象征后面的参数可调节

    /**
     * Reflects sideEqChecked for the current channel. Clicking it stores the flag, sets
     * Channel.bypass and resends all bands through toResetSideEq.
     */
    private CheckBox sideEqCheckBox;      //bypass eq

    private MultiCurveDialog multiCurveDialog;   //曲线多选

    private AppDialog resetEqDialog;   //复位EQ弹窗

    /**
     * 通道控制选择的view
     */
    private List<CheckBox> eqChControlList = new ArrayList<>();

    /**
     * 独立调试选择的view
     */
    private List<CheckBox> eqChLinkList = new ArrayList<>();

    private EqualizerView2 equalizerView;

    /**
     * After initView this is the same array object as GsoundApplication.sideEqChecked, indexed by
     * channel 0..7, so bypass flags outlive this fragment. A true flag makes toResetSideEq send
     * zero gains and hides the control-frequency marker on the curve.
     */
    private boolean[] sideEqChecked = new boolean[8];

    private EqItem currDebugEqItem = null;   //当前正在调试的Eq项

    /**
     * Mirrors referenceEqCheckBox and is passed on to the adapter, which decides what the band
     * items allow while it is set.
     */
    private boolean isReferenceEq = false;

    /**
     * Curve points for each channel in showCurveList, in the same order, rebuilt on every run of
     * updateEqRunnable. The X and Y lists stay index-aligned.
     */
    private List<double[]> mDataXList = new ArrayList<>();
    private List<double[]> mDataYList = new ArrayList<>();

    /**
     * The curve view's frequency window spans currShowMinPosition..currShowMaxPosition, so these
     * positions always describe at most this many band items. onScrollListener moves the window
     * and updateEqRunnable repairs out-of-range values.
     */
    private int perPageShowNum = 7;
    private int currShowMaxPosition = 6;
    private int currShowMinPosition = 0;

    /**
     * Number of background threads still sending a full channel. The link checkboxes refuse
     * changes until it is back at 0.
     */
    private final AtomicInteger sendAllCmdRunning = new AtomicInteger();

    /**
     * Scale for the log frequency slider: progress = log10(freq - 20) * FREQ_DEBUG. At 1e6 the bar
     * has about 4.3 million steps, which gives sub-hertz resolution near the low end.
     */
    private double FREQ_DEBUG = 1e6;    //频率调试的Seekbar

    /**
     * Bound to the looper of the thread that constructs the fragment. It is used only to post
     * Runnables (curve redraws, delayed refreshes, select-all), and its handleMessage ignores
     * messages.
     */
    private EqHandler mHandler = new EqHandler();
    private class EqHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
        }
    }

    private EqualizerManager equalizerManager = new EqualizerManager();

    /**
     * Set by the adapter while a band's gain slider is being dragged. onScrollListener skips its
     * window update during that time, so the curve range does not jump under the finger.
     */
    private boolean onSeekBarTouch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // TAG is set after inflation but before initView, so every log from this fragment carries
        // the class name.
        rootView = inflater.inflate(R.layout.fragment_equalizer, container, false);
        TAG = EqualizerFragment.class.getSimpleName();

        // Only finds views and builds dialogs here. Listeners are attached later in
        // onActivityCreated, so nothing fires while the views are still being wired.
        initView();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initEvent must run before initValue. initValue's setChecked on referenceEqCheckBox then
        // goes through the listener installed here, and the adapter listener is attached only
        // after the views have their own handlers.
        initEvent();
        initValue();
    }

    private void initView() {
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();
        // Keeps a reference to the application's array rather than a copy, so writes made here are
        // seen by the next instance of this fragment.
        sideEqChecked = GsoundApplication.get().sideEqChecked;

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        // Starts without data. initEqualizer, called from onResume, supplies the band list of the
        // current channel.
        eqItemRecyclerAdapter = new EqItemRecyclerAdapter();
        mRecyclerView.setAdapter(eqItemRecyclerAdapter);

        eqFreqText = (EditText) rootView.findViewById(R.id.eqFreqText);
        eqFreqSeekBar = (SeekBar) rootView.findViewById(R.id.eqFreqSeekBar);

        QValueText = (EditText) rootView.findViewById(R.id.QValueText);
        QValueSeekBar = (SeekBar) rootView.findViewById(R.id.QValueSeekBar);

        resetEqButton = (Button) rootView.findViewById(R.id.resetEqButton);

        referenceEqCheckBox = (CheckBox) rootView.findViewById(R.id.referenceEqCheckBox);

        sideEqCheckBox = (CheckBox) rootView.findViewById(R.id.sideEqCheckBox);

        multiCurveDialog = new MultiCurveDialog(getActivity());

        // Built once and reused. setCancelable(false) means only the two buttons close it, and
        // only confirm triggers a reset.
        resetEqDialog = new AppDialog(getActivity());
        resetEqDialog.setCancelable(false);
        resetEqDialog.setText(getString(R.string.reset_eq_tip_title), getString(R.string.reset_eq_tip_message));
        resetEqDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
            @Override
            public void onConfirm() {
                resetEqDialog.dismiss();
                // The channel is read at confirm time, so a channel switch while the dialog is
                // open resets the newly selected channel.
                toResetEq(profile.currChannel);
            }

            @Override
            public void onCancel() {
                resetEqDialog.dismiss();
            }
        });

        initEqChView();
    }

    private void initEqChView() {
        // Both lists are cleared first so repeated calls never leave duplicates. Their indexes
        // (0..7) are the channel numbers that the click listeners compare with the views' tags.
        eqChControlList.clear();
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl1));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl2));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl3));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl4));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl5));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl6));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl7));
        eqChControlList.add((CheckBox) rootView.findViewById(R.id.eqChControl8));

        eqChLinkList.clear();
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink1));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink2));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink3));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink4));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink5));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink6));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink7));
        eqChLinkList.add((CheckBox) rootView.findViewById(R.id.eqChLink8));

        equalizerView = (EqualizerView2) rootView.findViewById(R.id.equalizerView);

        View eqChControlView7 = rootView.findViewById(R.id.eqChControlView7);
        View eqChControlView8 = rootView.findViewById(R.id.eqChControlView8);
        // On six-channel devices the last two channel rows are hidden, though their checkboxes
        // still sit in both lists at indexes 6 and 7.
        eqChControlView7.setVisibility(appInfo.isSixChannelDevice() ? View.GONE : View.VISIBLE);
        eqChControlView8.setVisibility(appInfo.isSixChannelDevice() ? View.GONE : View.VISIBLE);
    }

    private void initEvent() {
        View backView = rootView.findViewById(R.id.backBtn);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        for (CheckBox checkBox : eqChControlList) {
            checkBox.setOnClickListener(chControlListener);
        }

        for (CheckBox checkBox : eqChLinkList) {
            checkBox.setOnClickListener(chLinkListener);
        }

        View openFileBtn = rootView.findViewById(R.id.openFileBtn);
        openFileBtn.setOnClickListener(fileOperaClickListener);

        View saveFileBtn = rootView.findViewById(R.id.saveFileBtn);
        saveFileBtn.setOnClickListener(fileOperaClickListener);

        View openSceneBtn = rootView.findViewById(R.id.openSceneBtn);
        openSceneBtn.setOnClickListener(fileOperaClickListener);

        View saveSceneBtn = rootView.findViewById(R.id.saveSceneBtn);
        saveSceneBtn.setOnClickListener(fileOperaClickListener);

        View multiSelectBtn = rootView.findViewById(R.id.multiSelectBtn);
        multiSelectBtn.setOnClickListener(fileOperaClickListener);

        LogUtil.e(TAG, "setMax " + (int) (Math.log10(20000 - 18) * FREQ_DEBUG));
        // The slider's maximum is the position of 20000 Hz (log10(19982) * 1e6, about 4,300,640),
        // and it starts there until a band is selected.
        eqFreqSeekBar.setMax((int) (Math.log10(20000 - 18) * FREQ_DEBUG));
        eqFreqSeekBar.setProgress((int) (Math.log10(20000 - 18) * FREQ_DEBUG));
        eqFreqSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here. Programmatic setProgress calls from updateEqFreqText
                // arrive with fromUser false and are ignored, which avoids a feedback loop.
                if (fromUser) {

                    LogUtil.e(TAG, "onProgressChanged progress=" + progress + " freq=" + Math.pow(10, progress / FREQ_DEBUG));
                    // Inverts the log scale. For example, progress 3,000,000 gives 10^3 = 1000, so
                    // freq becomes 1000 and the band is set to 1020 Hz.
                    double pro = Math.pow(10, progress / FREQ_DEBUG);

                    int freq = 0;
                    // Anything up to 1.2 (progress below about 79,000) counts as offset 0, so the
                    // bottom of the bar lands exactly on 20 Hz; the top end is held to 20000 Hz.
                    if (pro > 1.2) {
                        freq = Math.min((int) pro, 20000 - 20);
                    }
                    updateEqFreqText(freq + 20);
                    if (currDebugEqItem != null) {
                        // The slider always writes a value in 20..20000 Hz. handlerEqChange then
                        // copies it to linked channels and sends it.
                        currDebugEqItem.eq.freq = freq + 20;
                        handlerEqChange();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        QValueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps slider steps to Q in 0.5 increments: progress 0 gives 0.5, progress 3
                    // gives 2.0, and progress 11 gives 6.0.
                    float eqFactor = progress / 2f + 0.5f;
                    updateQValueText(eqFactor);

                    if (currDebugEqItem != null) {
                        currDebugEqItem.eq.eqFactor = eqFactor;
                        handlerEqChange();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        resetEqButton.setOnClickListener(fileOperaClickListener);

        referenceEqCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                isReferenceEq = isChecked;
                // The adapter is told before the sliders are enabled, so the band items and the
                // sliders switch mode together.
                eqItemRecyclerAdapter.setReferenceEq(isReferenceEq);

                eqFreqSeekBar.setEnabled(isChecked);
                QValueSeekBar.setEnabled(isChecked);
            }
        });

        sideEqCheckBox.setOnClickListener(fileOperaClickListener);

        // The dialog's selection array replaces the application's multiCurveSelected as a whole.
        // The redraw then overlays those channels on the current one.
        multiCurveDialog.setOnSelectedListener(new MultiCurveDialog.OnSelectedListener() {
            @Override
            public void onSelected(boolean[] selects) {
                GsoundApplication.get().multiCurveSelected = selects;
                updateEqualizer();
            }
        });

        mRecyclerView.addOnScrollListener(onScrollListener);
        // Both edit fields share one touch handler that selects their whole text after a short
        // delay, so a new value can be typed over the old one.
        QValueText.setOnTouchListener(editTouchListener);
        eqFreqText.setOnTouchListener(editTouchListener);

        // The watchers only parse. The value is applied when the soft keyboard hides
        // (onSoftKeyBoardHide), so half-typed numbers are never sent.
        eqFreqText.addTextChangedListener(eqFreqTextWatcher);
        QValueText.addTextChangedListener(eqFactorTextWatcher);

        View QValueReduceImage = rootView.findViewById(R.id.QValueReduceImage);
        QValueReduceImage.setOnClickListener(imageViewClickListener);
        View QValueAddImage = rootView.findViewById(R.id.QValueAddImage);
        QValueAddImage.setOnClickListener(imageViewClickListener);

        View freqReduceImage = rootView.findViewById(R.id.freqReduceImage);
        freqReduceImage.setOnClickListener(imageViewClickListener);
        View freqAddImage = rootView.findViewById(R.id.freqAddImage);
        freqAddImage.setOnClickListener(imageViewClickListener);

        View gainUpImage = rootView.findViewById(R.id.gainUpImage);
        gainUpImage.setOnClickListener(imageViewClickListener);
        View gainDownImage = rootView.findViewById(R.id.gainDownImage);
        gainDownImage.setOnClickListener(imageViewClickListener);
    }

    /**
     *
     * @param notifyDevice  是否发送到设备
     */
    private void toResetSideEq(int ch, boolean notifyDevice) {
        // Assumes the cached list for ch already exists; each caller has either built it or reads
        // it after initEqualizer has.
        ArrayList<EqItem> currEqItems = GsoundApplication.get().channelEqList.get(ch);

        // Each linked channel follows the bypass flag of profile.currChannel. Callers set the
        // flags of all linked channels together before calling, so they agree.
        if (isInDebugCh(ch)) {
            for (Integer integer : GsoundApplication.get().debugList) {
                ArrayList<EqItem> tmpEqItem = GsoundApplication.get().channelEqList.get(integer);

                for (int i = 0; i < tmpEqItem.size(); i++) {
                    // The EqItem is pointed back at the channel's own Eq. Any earlier sharing of
                    // one Eq object between linked channels at this position is undone here.
                    Eq eq = profile.channels[integer].eqArray[i];
                    if (sideEqChecked[profile.currChannel]) {
                        eq.eqGain = 0;
                    } else {
                        eq.eqGain = tmpEqItem.get(i).modifyGain;
                    }
                    tmpEqItem.get(i).eq = eq;
                }

                GsoundApplication.get().channelEqList.set(integer, tmpEqItem);
                if (integer == ch) {
                    // The list of ch itself is kept so the adapter ends up showing the channel
                    // that was asked for.
                    currEqItems = tmpEqItem;
                }
            }
        } else {
            for (int i = 0; i < currEqItems.size(); i++) {
                Eq eq = profile.channels[ch].eqArray[i];
                if (sideEqChecked[profile.currChannel]) {
                    eq.eqGain = 0;
                } else {
                    eq.eqGain = currEqItems.get(i).modifyGain;
                }
                currEqItems.get(i).eq = eq;
            }
            GsoundApplication.get().channelEqList.set(ch, currEqItems);
        }
        eqItemRecyclerAdapter.setEqList(currEqItems);
        // Clears the band selection because every EqItem has just been rebound to a different Eq
        // object.
        currDebugEqItem = null;
        updateEqualizer();

        if (notifyDevice) {
            // Sending happens on a worker thread, so this returns before the device has the new
            // gains.
            setEQBypassPerChannel(ch);
        }
    }

    /**
     * Parses the frequency field and clamps it to EQ_FREQ_MIN..EQ_FREQ_MAX. With isSoftHide false
     * the parsed value is discarded, so typing alone never changes the band. With true, an empty
     * or unparsable field falls back to EQ_FREQ_MIN and is written back into the field.
     */
    private void handleEqFreqTextChanged(boolean isSoftHide) {
        String temp = eqFreqText.getText().toString();
        int freq = DSPConstants.EQ_FREQ_MIN;
        if (TextUtils.isEmpty(temp)) {
            if (isSoftHide) {
                freq = DSPConstants.EQ_FREQ_MIN;
            }
        } else {
            try {
                freq = Integer.valueOf(temp);
            } catch (Exception e) {

            }

            if (freq < DSPConstants.EQ_FREQ_MIN) {
                freq = DSPConstants.EQ_FREQ_MIN;
            }
            if (freq > DSPConstants.EQ_FREQ_MAX) {
                freq = DSPConstants.EQ_FREQ_MAX;
            }
        }

        if (isSoftHide) {
            // Resends only when the value really differs, so closing the keyboard without an edit
            // sends nothing.
            if (currDebugEqItem != null && freq != currDebugEqItem.eq.freq) {
                currDebugEqItem.eq.freq = freq;
                handlerEqChange();
            }
            // This setText fires eqFreqTextWatcher, which calls back in with isSoftHide false and
            // therefore changes nothing.
            updateEqFreqText(freq);
        }
    }

    /**
     * Same scheme as the frequency field, for Q: clamps to EQ_FACTOR_MIN..EQ_FACTOR_MAX and
     * applies only when isSoftHide is true. For example, "99" becomes EQ_FACTOR_MAX, and text that
     * does not parse becomes EQ_FACTOR_MIN.
     */
    private void handleEqFactorTextChanged(boolean isSoftHide) {
        String temp = QValueText.getText().toString();
        float eqFactor = DSPConstants.EQ_FACTOR_MIN;
        if (TextUtils.isEmpty(temp)) {
            if (isSoftHide) {
                eqFactor = DSPConstants.EQ_FACTOR_MIN;
            }
        } else {
            try {
                eqFactor = Float.valueOf(temp);
            } catch (Exception e) {

            }

            if (eqFactor < DSPConstants.EQ_FACTOR_MIN) {
                eqFactor = DSPConstants.EQ_FACTOR_MIN;
            }
            if (eqFactor > DSPConstants.EQ_FACTOR_MAX) {
                eqFactor = DSPConstants.EQ_FACTOR_MAX;
            }
        }

        if (isSoftHide) {
            if (currDebugEqItem != null && eqFactor != currDebugEqItem.eq.eqFactor) {
                currDebugEqItem.eq.eqFactor = eqFactor;
                handlerEqChange();
            }
            updateQValueText(eqFactor);
        }
    }

    /**
     * Publishes the freshly edited currDebugEqItem.eq, so callers must make sure it is non-null.
     * The same Eq object is stored into the current channel and each linked channel at that band
     * position, so afterwards those channels share one instance for that band.
     */
    private void handlerEqChange() {
        profile.channels[profile.currChannel].eqArray[currDebugEqItem.position] = currDebugEqItem.eq;

        if(isInDebugCh(profile.currChannel)) {
            for (Integer integer : GsoundApplication.get().debugList) {
                profile.channels[integer].eqArray[currDebugEqItem.position] = currDebugEqItem.eq;
                // Keeps the cached EqItem of each linked channel on the shared Eq, so its band
                // item shows the new value after notifyDataSetChanged.
                GsoundApplication.get().channelEqList.get(integer).get(currDebugEqItem.position).eq = currDebugEqItem.eq;

                // One command per linked channel, each addressed to that channel's own number.
                updateEqToDevice(currDebugEqItem.position, integer, currDebugEqItem.eq);
            }
        } else {
            updateEqToDevice(currDebugEqItem.position, profile.currChannel, currDebugEqItem.eq);
        }

        // Refreshes the band items for the new value, then queues a curve redraw.
        eqItemRecyclerAdapter.notifyDataSetChanged();
        updateEqualizer();
    }

    private View.OnClickListener fileOperaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A transaction is begun for every click. Only the open-file and scene cases commit
            // one.
            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            switch (view.getId()) {
                case R.id.multiSelectBtn:  //曲线多选
                    showMutliCurveDialog();
                    break;
                case R.id.openFileBtn:
                    OpenFileFragment openFileFragment = new OpenFileFragment();
                    openFileFragment.setFileClickListener(new OpenFileFragment.FileClickListener() {
                        @Override
                        public void fileClick(String path) {
                            localFileSelected(path);
                        }
                    });
                    // Each sub-screen is added over R.id.advancedLayout and put on the back stack,
                    // so the back button removes it and returns here.
                    fragmentTransaction.add(R.id.advancedLayout, openFileFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case R.id.saveFileBtn:
                    showSaveFileDialog();
                    break;
                case R.id.openSceneBtn:
                    OpenSceneFragment openSceneFragment = new OpenSceneFragment();
                    fragmentTransaction.add(R.id.advancedLayout, openSceneFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case R.id.saveSceneBtn:
                    SaveSceneFragment saveSceneFragment = new SaveSceneFragment();
                    fragmentTransaction.add(R.id.advancedLayout, saveSceneFragment);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    break;
                case R.id.resetEqButton:  //恢复到平坦
                    // A second click within 1000 ms does not open the dialog again.
                    if (!FastClickHelper.isFastClick(1000)) {
                        resetEqDialog.show();
                    }
                    break;
                case R.id.sideEqCheckBox:
                    // A click within 1000 ms of the previous one is undone by putting back the
                    // stored flag, because the CheckBox has already toggled itself before this
                    // listener runs.
                    if (FastClickHelper.isFastClick(1000)) {
                        sideEqCheckBox.setChecked(sideEqChecked[profile.currChannel]);
                        return;
                    }

                    if (isInDebugCh(profile.currChannel)) {
                        for (Integer integer : GsoundApplication.get().debugList) {
                            // The flag and Channel.bypass are written for every linked channel,
                            // which keeps the flags that toResetSideEq reads in agreement.
                            sideEqChecked[integer] = sideEqCheckBox.isChecked();
                            profile.channels[integer].bypass = sideEqCheckBox.isChecked() ? Bypass.BYPASS_ENABLE : Bypass.BYPASS_DISABLE;
                        }
                    } else {
                        sideEqChecked[profile.currChannel] = sideEqCheckBox.isChecked();
                        profile.channels[profile.currChannel].bypass = sideEqCheckBox.isChecked() ? Bypass.BYPASS_ENABLE : Bypass.BYPASS_DISABLE;
                    }

                    toResetSideEq(profile.currChannel, true);
                    break;
            }
        }
    };

    private View.OnClickListener imageViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.QValueReduceImage:
                    if (currDebugEqItem != null) {
                        // Steps Q down by 0.5, never below EQ_FACTOR_MIN, and sends at once; no
                        // keyboard or slider round-trip is involved.
                        float eqFactor = currDebugEqItem.eq.eqFactor;
                        eqFactor -= 0.5f;
                        if (eqFactor < DSPConstants.EQ_FACTOR_MIN) {
                            eqFactor = DSPConstants.EQ_FACTOR_MIN;
                        }

                        currDebugEqItem.eq.eqFactor = eqFactor;
                        updateQValueText(eqFactor);
                        handlerEqChange();
                    }
                    break;
                case R.id.QValueAddImage:
                    if (currDebugEqItem != null) {
                        float eqFactor = currDebugEqItem.eq.eqFactor;
                        eqFactor += 0.5f;
                        if (eqFactor > DSPConstants.EQ_FACTOR_MAX) {
                            eqFactor = DSPConstants.EQ_FACTOR_MAX;
                        }

                        currDebugEqItem.eq.eqFactor = eqFactor;
                        updateQValueText(eqFactor);
                        handlerEqChange();
                    }
                    break;
                case R.id.freqReduceImage:
                    if (currDebugEqItem != null) {
                        // Steps by 1 Hz, clamped to EQ_FREQ_MIN..EQ_FREQ_MAX. At a limit the same
                        // value is sent again.
                        int freq = currDebugEqItem.eq.freq;
                        freq -= 1;
                        if (freq < DSPConstants.EQ_FREQ_MIN) {
                            freq = DSPConstants.EQ_FREQ_MIN;
                        }

                        currDebugEqItem.eq.freq = freq;
                        updateEqFreqText(freq);
                        handlerEqChange();
                    }
                    break;
                case R.id.freqAddImage:
                    if (currDebugEqItem != null) {
                        int freq = currDebugEqItem.eq.freq;
                        freq += 1;
                        if (freq > DSPConstants.EQ_FREQ_MAX) {
                            freq = DSPConstants.EQ_FREQ_MAX;
                        }

                        currDebugEqItem.eq.freq = freq;
                        updateEqFreqText(freq);
                        handlerEqChange();
                    }
                    break;
                case R.id.gainUpImage:
                    // Gain steps go through handleEqGainChanged, so they follow the same
                    // linked-channel and bypass rules as dragging a band's gain.
                    handleEqGainChanged(true);
                    break;
                case R.id.gainDownImage:
                    handleEqGainChanged(false);
                    break;
            }
        }
    };

    /**
     * 通道设置bypass
     */
    private void setEQBypassPerChannel(final int ch) {
        LogUtil.d(TAG, "setEQBypassPerChannel ch=" + ch);
        sendAllCmdRunning.incrementAndGet();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Profile is read from the worker thread while the UI thread may still be editing
                // it.
                Channel channel = profile.channels[ch];

                //react on multi channels if multi channel selected by user for manipulating
                if (isInDebugCh(ch)) {
                    for (Integer integer : GsoundApplication.get().debugList) { // multichannels user selected
                        channel = profile.channels[integer];

                        channel.bypass = sideEqChecked[integer] ? Bypass.BYPASS_ENABLE : Bypass.BYPASS_DISABLE;
                        for (int i = 0; i < channel.eqArray.length; i++) {
                            Eq eq = channel.eqArray[i];
                            // The band number is 1-based (i + 1), while the channel index is
                            // passed unchanged.
                            sendManager.sendValue(commandManager.getEqCmd(integer, i + 1, eq.freq, eq.eqFactor, eq.eqGain));
                        }
                        try {
                            // Pauses between linked channels only, spacing out the bursts of band
                            // commands.
                            Thread.sleep(Common.SEND_CH_CMD_DELAY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    channel.bypass = sideEqChecked[ch] ? Bypass.BYPASS_ENABLE : Bypass.BYPASS_DISABLE;
                    for (int i = 0; i < channel.eqArray.length; i++) {
                        Eq eq = channel.eqArray[i];
                        sendManager.sendValue(commandManager.getEqCmd(ch, i + 1, eq.freq, eq.eqFactor, eq.eqGain));
                    }
                }

                // Counted down on the worker thread; the last one re-enables the link checkboxes.
                sendAllCmdRunning.decrementAndGet();
            }
        }).start();
    }

    /**
     * Writes a frequency, clamped to EQ_FREQ_MIN..EQ_FREQ_MAX, into both the text field and the
     * log slider. The slider position is log10(freq - 20) * 1e6, so 1020 Hz lands at progress
     * 3,000,000.
     */
    private void updateEqFreqText(int freq) {
        if (freq < DSPConstants.EQ_FREQ_MIN) {
            freq = DSPConstants.EQ_FREQ_MIN;
        }

        if (freq > DSPConstants.EQ_FREQ_MAX) {
            freq = DSPConstants.EQ_FREQ_MAX;
        }

        eqFreqText.setText(String.valueOf(freq));

        LogUtil.e(TAG, "setProgress " + (int) (Math.log10(freq - 20) * FREQ_DEBUG));
        eqFreqSeekBar.setProgress((int) (Math.log10(freq - 20) * FREQ_DEBUG));
    }

    private void updateQValueText(float qValue) {
        // Both the field and the slider are updated. The slider is the inverse of its listener's
        // mapping and truncates: 5.8 gives (5.3 * 2) = 10.6, which becomes progress 10, shown as Q
        // 5.5 on the bar.
        QValueText.setText(String.valueOf(qValue));
        QValueSeekBar.setProgress((int) ((qValue - 0.5f) * 2));
    }

    private void localFileSelected (final String path) {
        if (!TextUtils.isEmpty(path)) {
            // Waits 200 ms before handing the path to the host, which must be
            // AdvancedSetupActivity because of the cast.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((AdvancedSetupActivity) getActivity()).updateProfileWithDspCeoff(path);
                }
            }, 200);
        }
    }

    private void showSaveFileDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.save_file_dialog_title));
        View dialogContentView = View.inflate(getActivity(), R.layout.save_file_dialog, null);
        final AppCompatEditText fileEditText = (AppCompatEditText) dialogContentView.findViewById(R.id.fragment_home_save_file_edit);

        TextView filePathText = (TextView) dialogContentView.findViewById(R.id.filePathText);
        filePathText.setText(getString(R.string.save_file_path_tip));

        // 16 dp of side padding around the dialog's custom content.
        int padding = UiUtils.dip2px(getActivity(), 16);
        builder.setView(dialogContentView, padding, 0, padding, 0);
        builder.setPositiveButton(R.string.save_file_dialog_confirm_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String name = fileEditText.getText().toString();
                        LogUtil.i(TAG, "file name :" + name);
                        dialog.dismiss();
                        // The dialog is dismissed before saving, so the save's progress dialog and
                        // toast appear on their own.
                        saveConfigToFile(name);
                    }
                });
        builder.setNegativeButton(R.string.save_file_dialog_cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 保存配置到本地文件
     *
     * @param fileName
     */
    private void saveConfigToFile(final String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            String fileName1 = fileName + ".ceoff";
            File folder = new File(AppUtils.FILE_PATH);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            final String filePath = AppUtils.FILE_PATH + "/" + fileName1;

            File file = new File(AppUtils.FILE_PATH, fileName1);
            if (file.exists()) {
                ToastUtil.ToastLong(getActivity(), R.string.save_file_name_exist);
            } else {
                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.save_file_progress));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The write structure is built from the Profile as it stands now, including unsent
                // edits.
                final DspCeoff dspCeoff = profile.buildWriteStruct();

                // The save runs on the calling (UI) thread. A result of -1 is reported as failure,
                // and any other value as success.
                int rst = commandManager.saveProfileToLocalFile(filePath, dspCeoff);
                final int msgResId = rst == -1 ? R.string.save_file_failed_toast : R.string.save_file_success_toast;
                progressDialog.dismiss();

                // Hides the keyboard left open by the name field, 200 ms later so the dialog has
                // time to close first.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideSoftKeyBoard();
                    }
                }, 200);

                ToastUtil.ToastLong(getActivity(), msgResId);
            }

        }
    }

    private void initValue() {
        appInfo = GsoundApplication.get().getAppInfo();
        // sendManager is assigned only here. Sending paths rely on onActivityCreated having run
        // before any user input.
        sendManager = SendManager.get();

        eqItemRecyclerAdapter.setOnEqItemViewListener(onEqItemViewListener);

        isReferenceEq = false;
        // Starts each creation with the sliders disabled, whatever the checkbox state was before.
        referenceEqCheckBox.setChecked(isReferenceEq);
        eqFreqSeekBar.setEnabled(isReferenceEq);
        QValueSeekBar.setEnabled(isReferenceEq);
    }

    /**
     * Shows the bands of profile.currChannel, building and caching its EqItem list if absent. It
     * also syncs the bypass checkbox and queues a curve redraw, so it is the common refresh after
     * any channel switch.
     */
    private void initEqualizer() {
        LogUtil.d(TAG, "initEqualizer()");

        ArrayList<EqItem> eqItems = GsoundApplication.get().channelEqList.get(profile.currChannel);

        if (eqItems != null) {
            // Restores the remembered selection. If no item is selected, no band is selected.
            currDebugEqItem = null;
            for (EqItem eqItem : eqItems) {
                if (eqItem.selected) {
                    currDebugEqItem = eqItem;
                    break;
                }
            }
        } else {
            currDebugEqItem = null;
            // A new list copies gains from the profile as they are into modifyGain, unlike
            // initChannelEqList, which resets them.
            eqItems = new ArrayList<>();

            int position = 0;
            for (Eq eq : profile.channels[profile.currChannel].eqArray) {
                EqItem eqItem = new EqItem();
                eqItem.position = position++;
                eqItem.eq = eq;
                eqItem.modifyGain = eq.eqGain;
                eqItem.selected = false;

                eqItems.add(eqItem);
            }
            // Cached per channel in the application, so selections and remembered gains survive
            // leaving and reopening this screen.
            GsoundApplication.get().channelEqList.set(profile.currChannel, eqItems);
        }

        LogUtil.d(TAG, "setGridView currChannelIndex=" + profile.currChannel + " ,size=" + eqItems.size());
        eqItemRecyclerAdapter.setEqList(eqItems);
        sideEqCheckBox.setChecked(sideEqChecked[profile.currChannel]);

        updateEqualizer();
    }

    /**
     * Steps the selected band's gain by 1 dB, clamped to EQ_GAIN_MIN..EQ_GAIN_MAX. At a limit the
     * value does not change and nothing is sent.
     */
    private void handleEqGainChanged(boolean isUp) {
        if (currDebugEqItem != null) {
            int gain = currDebugEqItem.eq.eqGain;
            if (isUp) {
                gain += 1;
            } else {
                gain -= 1;
            }

            if (gain < DSPConstants.EQ_GAIN_MIN) {
                gain = DSPConstants.EQ_GAIN_MIN;
            }

            if (gain > DSPConstants.EQ_GAIN_MAX) {
                gain = DSPConstants.EQ_GAIN_MAX;
            }

            if (gain != currDebugEqItem.eq.eqGain) {
                // As with the band slider: linked channels move by the same step, and the gain
                // is the one that clearing bypass brings back.
                onEqItemViewListener.eqGainChanged(currDebugEqItem.position, gain, true);

                eqItemRecyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    private void toResetEq(int ch) {
        ArrayList<EqItem> currEqItems = GsoundApplication.get().channelEqList.get(ch);

        if (isInDebugCh(ch)) {
            for (Integer integer : GsoundApplication.get().debugList) {
                ArrayList<EqItem> tmpEqItem = GsoundApplication.get().channelEqList.get(integer);
                // A linked channel without a cached list gets one here instead of failing.
                if (tmpEqItem == null) {
                    tmpEqItem = new ArrayList<>();
                }

                // The existing list object is cleared and refilled, so other holders of the same
                // reference see the new items.
                tmpEqItem.clear();

                int position = 0;
                for (Eq eq : profile.channels[integer].eqArray) {
                    eq.eqGain = 0;
                    EqItem eqItem = new EqItem();
                    eqItem.position = position++;
                    eqItem.eq = eq;
                    eqItem.modifyGain = eq.eqGain;
                    eqItem.selected = false;

                    tmpEqItem.add(eqItem);
                }
                GsoundApplication.get().channelEqList.set(integer, tmpEqItem);

                if (integer == profile.currChannel) {
                    currEqItems = tmpEqItem;
                }
            }
        } else {
            currEqItems.clear();

            int position = 0;
            for (Eq eq : profile.channels[ch].eqArray) {
                eq.eqGain = 0;
                EqItem eqItem = new EqItem();
                eqItem.position = position++;
                eqItem.eq = eq;
                eqItem.modifyGain = eq.eqGain;
                eqItem.selected = false;

                currEqItems.add(eqItem);
            }
            GsoundApplication.get().channelEqList.set(ch, currEqItems);
        }
        eqItemRecyclerAdapter.setEqList(currEqItems);
        updateEqualizer();

        // Sent after the local update, so the screen shows the flat curve before the device has
        // it.
        sendAllEqToDevice(ch);
    }

    /**
     * Resends a channel's gain, mute and phase, followed by every band, to the channel or to each
     * linked channel, on a new thread.
     */
    private void sendAllEqToDevice(final int ch) {
        // Counted before the thread starts so link changes are blocked at once.
        sendAllCmdRunning.incrementAndGet();

        LogUtil.d(TAG, "sendAllEqToDevice ch=" + ch);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isInDebugCh(ch)) {
                    for (Integer integer : GsoundApplication.get().debugList) {
                        Channel channel = profile.channels[integer];
                        // The gain command takes a 1-based channel number (integer + 1), while
                        // getEqCmd below takes the raw index.
                        sendManager.sendValue(commandManager.getGainCmd(integer + 1, channel.gain, channel.mute, channel.phase));

                        for (int i = 0; i < channel.eqArray.length; i++) {
                            Eq eq = channel.eqArray[i];
                            sendManager.sendValue(commandManager.getEqCmd(integer, i + 1, eq.freq, eq.eqFactor, eq.eqGain));
                        }

                        try {
                            Thread.sleep(Common.SEND_CH_CMD_DELAY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Channel channel = profile.channels[ch];
                    sendManager.sendValue(commandManager.getGainCmd(ch + 1, channel.gain, channel.mute, channel.phase));

                    for (int i = 0; i < channel.eqArray.length; i++) {
                        Eq eq = channel.eqArray[i];
                        sendManager.sendValue(commandManager.getEqCmd(ch, i + 1, eq.freq, eq.eqFactor, eq.eqGain));
                    }
                }

                sendAllCmdRunning.decrementAndGet();
            }
        }).start();
    }

    /**
     * Posting instead of drawing directly lets calls from worker threads or from listeners be
     * serialized onto mHandler's thread.
     */
    private void updateEqualizer() {
        mHandler.post(updateEqRunnable);
    }

    private Runnable updateEqRunnable = new Runnable() {
        @Override
        public void run() {
            // The current channel is always added last, after any other channels picked in the
            // multi-curve dialog, and is never listed twice.
            GsoundApplication.get().showCurveList.clear();
            for (int i = 0; i < GsoundApplication.get().multiCurveSelected.length; i++) {
                if (GsoundApplication.get().multiCurveSelected[i] && i != profile.currChannel) {
                    GsoundApplication.get().showCurveList.add(i);
                }
            }
            GsoundApplication.get().showCurveList.add(profile.currChannel);

            mDataXList.clear();
            mDataYList.clear();

            for (Integer index : GsoundApplication.get().showCurveList) {
                // countAxisXY returns a profile whose x/y axis arrays for that channel are filled.
                // A bypassed channel is calculated as such, so its curve is drawn from that state.
                profile = equalizerManager.countAxisXY(index, profile.channels[index].bypass == Bypass.BYPASS_ENABLE, DSPConstants.EQ_POINTER_COUNT, profile);

                mDataXList.add(profile.xAxisCurrent[index]);
                mDataYList.add(profile.yAxisCurrent[index]);
            }

            // Repairs positions left stale by a channel switch to a list with fewer bands, or the
            // negative minimum that onScrollListener can produce.
            if (currShowMinPosition < 0 || currShowMinPosition >= eqItemRecyclerAdapter.getEqList().size()) {
                currShowMinPosition = 0;
            }

            if (currShowMaxPosition < 0 || currShowMaxPosition >= eqItemRecyclerAdapter.getEqList().size()) {
                // For example, with 5 bands the maximum becomes min(7, 5) - 1 = 4.
                currShowMaxPosition = Math.min(perPageShowNum, eqItemRecyclerAdapter.getEqList().size()) - 1;
            }

            int showMinFreq = eqItemRecyclerAdapter.getEqList().get(currShowMinPosition).eq.freq;
            int showMaxFreq = eqItemRecyclerAdapter.getEqList().get(currShowMaxPosition).eq.freq;
            // The window is given by the frequencies of the first and last visible band items.
            // Bands need not be in frequency order, so the two are swapped when reversed.
            if (showMaxFreq < showMinFreq) {
                int temp = showMaxFreq;
                showMaxFreq = showMinFreq;
                showMinFreq = temp;
            }

            float currControlFreq = 0;
            // The marker for the selected band is hidden (0) while the current channel is bypassed
            // or no band is selected.
            if (!sideEqChecked[profile.currChannel]) {
                currControlFreq = currDebugEqItem == null ? 0 : currDebugEqItem.eq.freq;
            }

            equalizerView.setCurveData(mDataXList, mDataYList, currControlFreq, showMinFreq, showMaxFreq);
        }
    };

    /**
     * 通道控制点击监听
     */
    private View.OnClickListener chControlListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each checkbox's tag holds its channel index as text. A view without a tag gets -1
            // and is ignored.
            Object tag = view.getTag();
            int index = -1;
            if (tag != null) {
                index = Integer.valueOf(tag.toString());
            }

            if (index >= 0 && index < eqChControlList.size()) {
                for (int i = 0; i < eqChControlList.size(); i++) {
                    // Enforces a single checked channel, except that all linked channels stay
                    // checked together when the clicked one is linked.
                    eqChControlList.get(i).setChecked(false);
                }
                eqChControlList.get(index).setChecked(true);

                //如果是独立调试的通道，需要把同步通道的勾处理
                if (isInDebugCh(index)) {
                    for (Integer integer : GsoundApplication.get().debugList) {
                        eqChControlList.get(integer).setChecked(true);
                    }
                }

                LogUtil.d(TAG, "chControlListener index=" + index + ",currChannel=" + profile.currChannel);
                // Clicking the channel already shown only re-checks boxes and does not reload the
                // bands.
                if (index != profile.currChannel) {
                    profile.currChannel = index;
                    initEqualizer();
                }
            }
        }
    };

    /**
     * 独立调试选择监听
     */
    private View.OnClickListener chLinkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Object tag = view.getTag();
            int index = -1;
            if (tag != null) {
                index = Integer.valueOf(tag.toString());
            }

            if (index >= 0 && index < eqChLinkList.size()) {
                LogUtil.d(TAG, "chLinkListener index=" + index + ",isCheck=" + eqChLinkList.get(index).isChecked());
                // Builds the cached list of the clicked channel with default bands before any
                // other check, so later code can index it. This happens even when the click is
                // then undone.
                initChannelEqList(index);

                if (FastClickHelper.isFastClick()) {
                    // CheckBox has already toggled itself when this listener runs, so setting the
                    // opposite state undoes the click.
                    eqChLinkList.get(index).setChecked(!eqChLinkList.get(index).isChecked());
                    return;
                }

                // While a background resend is still running, link changes are undone the same
                // way.
                if (sendAllCmdRunning.get() > 0) {
                    eqChLinkList.get(index).setChecked(!eqChLinkList.get(index).isChecked());
                } else {
                    if (eqChLinkList.get(index).isChecked()) {
                        //选中操作时，清除所有通道的sideEQ
                        for (int i = 0; i < 8; i++) {
                            // Linking starts from a common unbypassed state on all eight channels,
                            // so the gains restored below come from modifyGain.
                            sideEqChecked[i] = false;
                            profile.channels[i].bypass = Bypass.BYPASS_DISABLE;
                        }
                        sideEqCheckBox.setChecked(false);

                        //检查选中通道的Eq数量是否与独立调试的通道相同，不同则不允许加入
                        boolean tipCopyEqFailed = false;
                        if (GsoundApplication.get().debugList.size() > 0) {
                            // A channel may only join if its band count equals that of the first
                            // linked channel. For example, a channel with fewer bands than the
                            // channels already linked is refused with a toast and unchecked.
                            int currChannelEqArrayLength = profile.channels[GsoundApplication.get().debugList.get(0)].eqArray.length; //独立调试的第一项作为参考
                            int eqArrayLength = profile.channels[index].eqArray.length;
                            if (eqArrayLength != currChannelEqArrayLength) {
                                tipCopyEqFailed = true;
                            }
                        } else {
                            final int ch = index;
                            // Only the first channel to be linked gets this dialog, when its mute
                            // field is 0. Confirming sets mute to 1 and sends the gain command,
                            // while cancelling records chMuteTip as false. Linking goes ahead in
                            // both cases.
                            if (profile.channels[ch].mute == 0) {
                                final AppDialog chMuteDialog = new AppDialog(getActivity());
                                chMuteDialog.setCancelable(false);
                                chMuteDialog.setText(getString(R.string.copy_eq_mute_tip_title),
                                        getString(R.string.copy_eq_mute_tip_message));
                                chMuteDialog.setConfirmText(getString(R.string.copy_eq_mute_tip_confirm));
                                chMuteDialog.setCancelText(getString(R.string.copy_eq_mute_tip_cancel));
                                chMuteDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                                    @Override
                                    public void onConfirm() {
                                        profile.channels[ch].mute = 1;

                                        sendManager.sendValue(commandManager.getGainCmd(
                                                ch + 1, profile.channels[ch].gain, profile.channels[ch].mute, profile.channels[ch].phase));
                                        //更新UI
                                        initEqualizer();
                                        chMuteDialog.dismiss();
                                    }

                                    @Override
                                    public void onCancel() {
                                        chMuteDialog.dismiss();
                                        appInfo.chMuteTip = false;
                                    }
                                });
                                chMuteDialog.show();
                            }
                        }

                        if (tipCopyEqFailed) {
                            ToastUtil.ToastLong(getActivity(), R.string.independent_debug_tip);
                            eqChLinkList.get(index).setChecked(false);
                            return;
                        }

                        // Once the list holds two entries, isInDebugCh starts treating them as
                        // linked.
                        GsoundApplication.get().debugList.add(index);

                        eqChControlList.get(profile.currChannel).setChecked(false);
                        if (isInDebugCh(index)) {
                            for (Integer integer : GsoundApplication.get().debugList) {
                                eqChControlList.get(integer).setChecked(true);
                            }
                        } else {
                            //独立调试的第一项
                            eqChControlList.get(index).setChecked(true);
                        }

                        // Restores the joining channel's own remembered gains locally without
                        // sending. The flags were cleared above, so nothing is zeroed.
                        toResetSideEq(index, false);
                        // The newly linked channel becomes the one shown and edited.
                        profile.currChannel = index;

                        currDebugEqItem = null;
                        initEqualizer();
                    } else {
                        //取消选中操作

                        GsoundApplication.get().debugList.remove((Integer) index);

                        // When other channels remain, the view moves to the first of them. If the
                        // list becomes empty, the current channel stays as it is.
                        if (GsoundApplication.get().debugList.size() > 0) {
                            eqChControlList.get(index).setChecked(false);
                            profile.currChannel = GsoundApplication.get().debugList.get(0);
                            currDebugEqItem = null;
                            initEqualizer();
                        }
                    }
                }
            }
        }
    };

    /**
     * 独立调试后Eq参数相互复制
     *
     * @param fromCh
     * @param toCh
     */
    private void copyEqualizerParameter(int fromCh, int toCh) {
        LogUtil.d(TAG, "copyEqualizerParameter fromCh=" + fromCh + ",toCh=" + toCh);

        int toEqArrayLength = profile.channels[toCh].eqArray.length;
        int fromEqArrayLength = profile.channels[fromCh].eqArray.length;

        Channel channelFrom = profile.channels[fromCh];
        Eq eqTo;

        List<byte[]> cmdList = new ArrayList<>();
        for (int i = 0; i < toEqArrayLength && i < fromEqArrayLength; i++) {
            eqTo = profile.channels[toCh].eqArray[i];
            eqTo.freq = channelFrom.eqArray[i].freq;
            eqTo.eqGain = channelFrom.eqArray[i].eqGain;
            eqTo.eqFactor = channelFrom.eqArray[i].eqFactor;

            // Assumes both channels already have cached EqItem lists of at least this length.
            GsoundApplication.get().channelEqList.get(toCh).get(i).modifyGain = GsoundApplication.get().channelEqList.get(fromCh).get(i).modifyGain;

            cmdList.add(commandManager.getEqCmd(toCh, i + 1, eqTo.freq, eqTo.eqFactor, eqTo.eqGain));
        }

        //xover操作
        Crossover xoverFrom = profile.channels[fromCh].crossover;
        Crossover xoverTo = profile.channels[toCh].crossover;

        xoverTo.setHPFs(xoverFrom.getHPFs());
        xoverTo.setHPSlope(xoverFrom.getHPSlope());
        xoverTo.setHpType(xoverFrom.getHPType());
        // Only frequency, slope and type are copied. The target keeps its own HP bypass, which is
        // sent with the new values; the LP section below works the same way.
        cmdList.add(commandManager.getHpfCmd(toCh, xoverTo.getHPBypass(), xoverTo.getHPFs(), xoverTo.getHPSlope(), xoverTo.getHPType()));

        xoverTo.setLPFs(xoverFrom.getLPFs());
        xoverTo.setLPSlope(xoverFrom.getLPSlope());
        xoverTo.setLpType(xoverFrom.getLPType());
        cmdList.add(commandManager.getLpfCmd(toCh, xoverTo.getLPBypass(), xoverTo.getLPFs(), xoverTo.getLPSlope(), xoverTo.getLPType()));

        //给设备发送命令
        for (byte[] bytes : cmdList) {
            sendManager.sendValue(bytes);
        }

        // When the target's mute field is 0, the same confirm dialog as in chLinkListener offers
        // to set it to 1 and send the gain command.
        if (profile.channels[toCh].mute == 0) {
            final AppDialog chMuteDialog = new AppDialog(getActivity());
            chMuteDialog.setCancelable(false);
            chMuteDialog.setText(getString(R.string.copy_eq_mute_tip_title),
                    getString(R.string.copy_eq_mute_tip_message));
            chMuteDialog.setConfirmText(getString(R.string.copy_eq_mute_tip_confirm));
            chMuteDialog.setCancelText(getString(R.string.copy_eq_mute_tip_cancel));
            chMuteDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    profile.channels[toCh].mute = 1;

                    sendManager.sendValue(commandManager.getGainCmd(
                            toCh + 1, profile.channels[toCh].gain, profile.channels[toCh].mute, profile.channels[toCh].phase));
                    //更新UI
                    initEqualizer();
                    chMuteDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    chMuteDialog.dismiss();
                    appInfo.chMuteTip = false;
                }
            });
            chMuteDialog.show();
        }
    }

    /**
     * 曲线多选
     */
    private void showMutliCurveDialog() {
        // Reports which channels are currently checked in the channel-select row, so the dialog
        // can tell them from the other channels.
        boolean[] checked = new boolean[8];
        for (int i = 0; i < eqChControlList.size(); i++) {
            checked[i] = eqChControlList.get(i).isChecked();
        }
        multiCurveDialog.setData(GsoundApplication.get().multiCurveSelected, checked);

        multiCurveDialog.show();
    }

    /**
     * 如果某个通道没有初始化就自动初始化Eq
     *
     * @param ch
     */
    private void initChannelEqList(int ch) {
        ArrayList<EqItem> currentChannelEqList = GsoundApplication.get().channelEqList.get(ch);
        if (currentChannelEqList == null) {
            currentChannelEqList = new ArrayList<>();

            int position = 0;
            for (Eq eq : profile.channels[ch].eqArray) {
                eq.eqGain = 0;
                // EQ_FREQS must hold at least as many entries as the channel has bands.
                eq.freq = DSPConstants.EQ_FREQS[position];
                eq.eqFactor = 5.8f;

                EqItem eqItem = new EqItem();
                eqItem.position = position++;
                eqItem.eq = eq;
                eqItem.modifyGain = eq.eqGain;
                eqItem.selected = false;
                currentChannelEqList.add(eqItem);
            }
            GsoundApplication.get().channelEqList.set(ch, currentChannelEqList);
        }
    }

    @Override
    public void onSoftKeyBoardHide() {
        // Focus is cleared first so the fields stop taking input before their text is applied.
        eqFreqText.clearFocus();
        QValueText.clearFocus();

        // This is where typed frequency and Q values take effect: both are clamped, written to the
        // selected band and sent.
        handleEqFreqTextChanged(true);
        handleEqFactorTextChanged(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");
        //重新初始化通道
        profile = GsoundApplication.get().profile;
        initEqualizer();

        // Both checkbox rows are rebuilt from currChannel and debugList. This puts back state that
        // the views may have lost while hidden.
        for (int i = 0; i < eqChControlList.size(); i++) {
            eqChControlList.get(i).setChecked(false);
            eqChLinkList.get(i).setChecked(false);
        }

        //初始化通道控制的选择框
        eqChControlList.get(profile.currChannel).setChecked(true);
        if (isInDebugCh(profile.currChannel)) {
            for (Integer integer : GsoundApplication.get().debugList) {
                eqChControlList.get(integer).setChecked(true);
                eqChLinkList.get(integer).setChecked(true);
            }
        } else {
            for (Integer integer : GsoundApplication.get().debugList) {
                eqChLinkList.get(integer).setChecked(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private EqItemRecyclerAdapter.OnEqItemViewListener onEqItemViewListener = new EqItemRecyclerAdapter.OnEqItemViewListener() {
        @Override
        public void eqGainChanged(int position, int eqGain, boolean changeModifyGain) {
            LogUtil.d(TAG, "OnEqChanged position=" + position + ",gain=" + eqGain + ",changeModifyGain=" + changeModifyGain);
            Eq eq = profile.channels[profile.currChannel].eqArray[position];
            // An unchanged gain does nothing: no send and no bypass change.
            if (eq.eqGain != eqGain) {
                int diffGain = eqGain - eq.eqGain;
                eq.eqGain = eqGain;

                // Moving a band's gain also makes it the selected band for the sliders and step
                // buttons.
                currDebugEqItem = GsoundApplication.get().channelEqList.get(profile.currChannel).get(position);
                currDebugEqItem.eq = eq;

                if (isInDebugCh(profile.currChannel)) {
                    for (Integer integer : GsoundApplication.get().debugList) {
                        // A band shared with the current channel (see handlerEqChange) has
                        // its new gain already.
                        if (integer != profile.currChannel && profile.channels[integer].eqArray[position] != eq) {
                            int channelGain = profile.channels[integer].eqArray[position].eqGain + diffGain;
                            if (channelGain > DSPConstants.EQ_GAIN_MAX) {
                                channelGain = DSPConstants.EQ_GAIN_MAX;
                            } else if (channelGain < DSPConstants.EQ_GAIN_MIN) {
                                channelGain = DSPConstants.EQ_GAIN_MIN;
                            }
                            profile.channels[integer].eqArray[position].eqGain = channelGain;

                            // changeModifyGain decides whether modifyGain, the value restored when
                            // bypass is cleared, follows the new gain.
                            if (changeModifyGain) {
                                GsoundApplication.get().channelEqList.get(integer).get(position).modifyGain = channelGain;
                            }
                        } else {
                            if (changeModifyGain) {
                                GsoundApplication.get().channelEqList.get(integer).get(position).modifyGain = eqGain;
                            }
                        }
                        // Each linked channel is sent its own band value, which may differ from
                        // the current channel's after the clamp.
                        updateEqToDevice(position, integer, profile.channels[integer].eqArray[position]);
                    }
                } else {
                    if (changeModifyGain) {
                        currDebugEqItem.modifyGain = eqGain;
                    }
                    updateEqToDevice(position, profile.currChannel, eq);
                }

                // Clearing bypass here keeps the checkbox and flags honest: once a gain is edited,
                // the channel is no longer at its bypassed zero gains.
                if (isInDebugCh(profile.currChannel)) {
                    for (Integer integer : GsoundApplication.get().debugList) {
                        sideEqChecked[integer] = false;
                        profile.channels[integer].bypass = Bypass.BYPASS_DISABLE;
                    }
                } else {
                    sideEqChecked[profile.currChannel] = false;
                    profile.channels[profile.currChannel].bypass = Bypass.BYPASS_DISABLE;
                }

                sideEqCheckBox.setChecked(false);

                updateEqualizer();
            }
        }

        @Override
        public void eqSelected(int position) {
            // Selecting a band loads its values into the frequency and Q controls before it
            // becomes currDebugEqItem.
            Eq eq = profile.channels[profile.currChannel].eqArray[position];
            updateEqFreqText(eq.freq);
            updateQValueText(eq.eqFactor);

            initChannelEqList(profile.currChannel);

            currDebugEqItem = GsoundApplication.get().channelEqList.get(profile.currChannel).get(position);
            currDebugEqItem.eq = eq;

            // Linked channels get the same band position marked as selected, so a later channel
            // switch in initEqualizer restores the same band.
            if (isInDebugCh(profile.currChannel)) {
                for (Integer integer : GsoundApplication.get().debugList) {
                    for (EqItem eqItem : GsoundApplication.get().channelEqList.get(integer)) {
                        if (eqItem.position == position) {
                            eqItem.selected = true;
                        } else {
                            eqItem.selected = false;
                        }
                    }
                }
            }

            float currControlFreq = 0;
            if (!sideEqChecked[profile.currChannel]) {
                currControlFreq = currDebugEqItem.eq.freq;
            }
            equalizerView.setCurrControlFreq(currControlFreq);

            // RecyclerView refuses a refresh while it computes a layout or scrolls. In that case
            // the refresh is retried once, 3 s later.
            if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout()) {
                eqItemRecyclerAdapter.notifyDataSetChanged();
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        eqItemRecyclerAdapter.notifyDataSetChanged();
                    }
                }, 3000);
            }
        }

        @Override
        public void onSeekBarTouch(boolean isTouch) {
            // While true, scrolling does not move the curve window. Releasing triggers the
            // deferred refresh of the band items.
            onSeekBarTouch = isTouch;
            if (!isTouch) {
                if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !mRecyclerView.isComputingLayout()) {
                    eqItemRecyclerAdapter.notifyDataSetChanged();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            eqItemRecyclerAdapter.notifyDataSetChanged();
                        }
                    }, 3000);
                }
            }
        }
    };

    /**
     * A channel counts as linked only when debugList holds at least two channels and includes it.
     * One channel alone in the list is treated as unlinked.
     */
    private boolean isInDebugCh(int ch) {
        if (GsoundApplication.get().debugList.size() > 1) {
            for (Integer integer : GsoundApplication.get().debugList) {
                if (integer == ch) {
                    return true;
                }
            }
        }
        return false;
    }

    private void updateEqToDevice(int position, int ch, Eq eq) {
        // Single-band sends are dropped while no device is connected, though the local Profile has
        // already changed.
        if (!appInfo.isDeviceConnected()) {
            return;
        }

        // The band number is 1-based (position + 1).
        sendManager.sendValue(commandManager.getEqCmd(ch, position + 1, eq.freq, eq.eqFactor, eq.eqGain));
    }

    /**
     * RecyclerView滚动监听
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);


            if (onSeekBarTouch) {
                return;
            }

            // The window ends at the last visible band item and spans perPageShowNum items back
            // from it.
            int maxPosition = layoutManager.findLastVisibleItemPosition();

            //重新计算最大position和最小position
            int minPosition = 0;
            if (maxPosition > perPageShowNum - 1) {
                minPosition = maxPosition - perPageShowNum + 1;
            } else {
                // Near the start the window is pinned to items 0..6. For example, a last visible
                // item of 3 still gives 0..6, while 10 gives 4..10.
                maxPosition = perPageShowNum - 1;
                minPosition = 0;
            }

            if (maxPosition > eqItemRecyclerAdapter.getItemCount() - 1) {
                // Shifts the window back to end at the last item. For example, with 8 items the
                // window is 1..7; with fewer than 7 items the minimum goes negative and
                // updateEqRunnable resets it to 0.
                maxPosition = eqItemRecyclerAdapter.getItemCount() - 1;
                minPosition = maxPosition - perPageShowNum + 1;
            }

            // Redraws only when the window end moves, so small scrolls inside one window cost
            // nothing.
            if (maxPosition != currShowMaxPosition) {
                currShowMinPosition = minPosition;
                currShowMaxPosition = maxPosition;
                updateEqualizer();
            }
        }
    };

    private TextWatcher eqFreqTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {
            handleEqFreqTextChanged(false);
        }
    };

    private TextWatcher eqFactorTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            handleEqFactorTextChanged(false);
        }
    };

    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Acts on the first touch only. Returning false lets the EditText still take focus and
            // open the keyboard.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                GsoundApplication.get().setCurrActivityType(Common.CURR_ACTIVITY_ADVANCED_SETUP);
                mHandler.postDelayed(new SelectAllRunnable((EditText) v), Common.ON_TOUCH_SELECT_ALL_DELAY);
            }
            return false;
        }
    };
}
