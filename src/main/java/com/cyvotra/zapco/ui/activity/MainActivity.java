/*
 * Runs the main screen of a DSP controller reached over Bluetooth SPP. It connects, runs a
 * handshake, then chains reads that fill the shared application Profile, and lets the user set
 * main and sub volume, mute, input source and stored scene. Commands are queued through
 * SendManager, mostly with sendNeedReturn. Each reply reaches handleDataPacket, which routes it by
 * sendManager.type, the type of the command awaiting an answer, and most branches end with
 * sendComplete. Volume flows both ways: seek bars and text fields write the profile, and
 * notifyMainVolume/notifySubVolume redraw the widgets and, when asked, send gain commands.
 */
package com.cyvotra.zapco.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.bluetooth.BluetoothSppService;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.dsp.ReceiveReport;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.Eq;
import com.cyvotra.zapco.entity.EqItem;
import com.cyvotra.zapco.entity.MuteStatus;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.diglog.AppDialog;
import com.cyvotra.zapco.ui.view.SelectAllRunnable;
import com.cyvotra.zapco.utils.AppUtils;
import com.cyvotra.zapco.utils.ByteUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.StringUtils;
import com.cyvotra.zapco.utils.ToastUtil;
import com.cyvotra.zapco.utils.WindowUtil;
import com.cyvotra.zapco.view.NormalSpinnerAdapter;
import com.cyvotra.zapco.view.SpinnerPopAdapter;
import com.cyvotra.zapco.view.SpinnerPopWindow;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    /**
     * Phone and password typed in the set-password dialog. They are kept here until the device
     * answers TYPE_SET_PASSWORD, and are copied into appInfo only if that reply is not NACK.
     */
    String password;
    String phone;

    private String TAG = MainActivity.class.getSimpleName();
    private Button advancedSetupBtn;
    private TextView soundSourceText;
    private TextView connectStateText;
    private EditText mainVolumeEdit;
    private EditText subVolumeEdit;
    private SeekBar mainSeekBar;
    private SeekBar subSeekBar;
    private AppInfo appInfo;
    private TextView appVersionText;
    private boolean isMute = false;
    private ImageView sourceVoiceImage;
    private SendManager sendManager;
    private DspCommandManager commandManager;
    private String[] soundSourceArray;
    private BluetoothSppService bluetoothSppService;
    private ProgressDialog progressDialog;
    private Profile profile;
    private Handler mHandler;
    private List<RadioButton> sceneButtonList = new ArrayList<>();
    /**
     * Starts at DEVICE_NO_GS6822, so the initSoundSourceList call made before any connection loads
     * that device's source lists. The first byte of the handshake reply then overwrites it.
     */
    private int currDeviceNo = DSPConstants.DEVICE_NO_GS6822;
    /**
     * Mirrors whether the source popup is showing. It decides whether a tap on the source text
     * opens or dismisses the popup, and which arrow icon is drawn.
     */
    private boolean isSourceDropOpen = false;
    private SpinnerPopWindow mSpinnerPopWindow;
    /**
     * When true, the next connect-state tap or onResume skips the Bluetooth scan once and resets
     * the flag.
     */
    private boolean isNoPermissionTip = false;
    /**
     * Keeps toOpenBluetooth from stacking a second prompt while one is showing. Either dialog
     * button clears it.
     */
    private boolean isBtDialogOpen = false;
    /**
     * Set when the user declines the system enable-Bluetooth request, so the onResume that follows
     * that result skips one automatic scan instead of prompting again at once.
     */
    private boolean isRejectOpenBT = false;
    /**
     * True only until the first global layout pass, which records the baseline window height used
     * to detect the soft keyboard.
     */
    private boolean mHasInit = true;
    private boolean mHasKeyboard = false;
    /**
     * Visible display-frame height measured at the first layout, before any keyboard opens. Later
     * heights are compared against it.
     */
    public static int firstHeight;
    /**
     * Parse state for device replies. Each fresh read gets a new instance (after handshake and in
     * handleSyncedFinish), so stale fields from a previous sync do not leak into the next parse.
     */
    private ReceiveReport receiveReport = null;
    /**
     * Profile-data bytes collected across several received packets until AppUtils.DSP_ParseRespone
     * reports a complete report.
     */
    private byte[] abyData;
    /**
     * Bytes of the scene-position reply collected until exactly two have arrived.
     */
    private byte[] positionData;
    /**
     * True when every one of the ten scene slots was reported empty. It chooses which toast
     * appears when the device answers a profile read with an empty-scene report.
     */
    private boolean isAllSceneNull = false;
    /**
     * Index into soundSourceArray and soundSourceCodeArray of the source now shown, passed to the
     * popup so it can mark the selected row.
     */
    private int currSelectPos;
    /**
     * Device source codes, parallel to soundSourceArray: the name at index i corresponds to the
     * code at index i.
     */
    private int[] soundSourceCodeArray;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Order matters. initView creates mSpinnerPopWindow and fetches profile and appInfo.
        // initEvent attaches listeners to those views. initValue creates sendManager and
        // bluetoothSppService and calls initSoundSourceList, which needs the popup. Listeners that
        // touch bluetoothSppService only fire after initValue has run.
        initView();
        initEvent();
        initValue();
        initKeyboard();
    }

    private void initView() {
        // profile and appInfo are objects held by the application and shared with other screens,
        // so edits made elsewhere show up here. onResume re-reads profile for that reason.
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();
        advancedSetupBtn = (Button) findViewById(R.id.advancedSetupBtn);
        soundSourceText = (TextView) findViewById(R.id.soundSourceText);
        connectStateText = (TextView) findViewById(R.id.connectStateText);
        sourceVoiceImage = (ImageView) findViewById(R.id.sourceVoiceImage);
        mainVolumeEdit = (EditText) findViewById(R.id.mainVolumeEdit);
        subVolumeEdit = (EditText) findViewById(R.id.subVolumeEdit);
        mainSeekBar = (SeekBar) findViewById(R.id.mainSeekBar);
        subSeekBar = (SeekBar) findViewById(R.id.subSeekBar);
        appVersionText = (TextView) findViewById(R.id.appVersionText);

        // List order is the scene index 0 to 9. handleGetPositions, onResume and the scene branch
        // of handleDataPacket index this list directly, while each button's tag string supplies
        // the same index to posOnClickListener.
        sceneButtonList.add((RadioButton) findViewById(R.id.pos1RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos2RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos3RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos4RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos5RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos6RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos7RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos8RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos9RadioButton));
        sceneButtonList.add((RadioButton) findViewById(R.id.pos10RadioButton));

        mSpinnerPopWindow = new SpinnerPopWindow(this);
        mSpinnerPopWindow.setAdapter(new NormalSpinnerAdapter(this));

    }

    /**
     * Selects the source at index pos. It records the position, closes the dropdown arrow, shows
     * the name and stores the matching device code in profile.source. With notifySource it also
     * sends a switch-source command, whose byte comes from DSPConstants.sourceOrderMap keyed by
     * that code. For example, pos 2 uses soundSourceCodeArray[2], which is looked up in the map
     * and sent as a byte.
     */
    private void setSelectSource(int pos, boolean notifySource) {
        currSelectPos = pos;
        // The flag and arrow are reset here for every caller, including the popup's item click, so
        // the arrow shows closed after any selection.
        isSourceDropOpen = false;
        setSoundSourceArrow(isSourceDropOpen);
        soundSourceText.setText(soundSourceArray[pos]);
        profile.source = soundSourceCodeArray[pos];
        if (notifySource && pos < soundSourceCodeArray.length) {
            // The command goes out with TYPE_SWITCH_SOURCE. That type has no case of its own in
            // handleDataPacket, so its reply only reaches the default sendComplete.
            sendManager.sendNeedReturn(commandManager.genSwitchSourceCommand(DSPConstants.sourceOrderMap.get(soundSourceCodeArray[pos]).byteValue()), SendManager.TYPE_SWITCH_SOURCE);
        }
    }

    private void initEvent() {
        // Every scene button shares posOnClickListener, which reads the button's tag to learn
        // which scene it stands for.
        for (RadioButton radioButton : sceneButtonList) {
            radioButton.setOnClickListener(posOnClickListener);
        }

        soundSourceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing fires the popup's OnDismissListener, which clears isSourceDropOpen
                // and restores the down arrow.
                if (isSourceDropOpen) {
                    mSpinnerPopWindow.dismiss();
                } else {
                    showSpinWindow();
                }
            }
        });

        connectStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only matters while disconnected. It starts a scan unless isNoPermissionTip
                // asks for this one tap to be skipped.
                if (!bluetoothSppService.isDeviceConnected()) {
                    if (!isNoPermissionTip) {
                        findDevices(true);
                    } else {
                        isNoPermissionTip = false;
                    }
                }
            }
        });

        mainVolumeEdit.setOnTouchListener(editTouchListener);
        subVolumeEdit.setOnTouchListener(editTouchListener);

        // While typing, afterTextChanged calls with softHide false. In that mode the handler only
        // parses and clamps, and writes nothing, so no command goes out per keystroke. The value
        // is committed when the keyboard closes (the -2 case). It also means the setText calls in
        // notifyMainVolume re-enter here harmlessly, without looping.
        mainVolumeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handleMainTextChanged(false);
            }
        });

        subVolumeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                handleSubTextChanged(false);
            }
        });

        // Picking a row selects that source and sends it to the device.
        mSpinnerPopWindow.setItemListener(new SpinnerPopAdapter.OnItemSelectListener() {
            @Override
            public void onItemClick(final int pos) {
                setSelectSource(pos, true);
            }
        });

        mSpinnerPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                isSourceDropOpen = false;
                setSoundSourceArrow(isSourceDropOpen);
            }
        });

        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out setProgress calls made by notifyMainVolume, so redrawing
                // the bar never re-sends the volume.
                if (fromUser) {
                    LogUtil.e(TAG, "mainSeekBar onProgressChanged progress=" + progress);
                    // Progress counts tenths above VOLUME_MIN. For example, progress 125 gives
                    // VOLUME_MIN + 12.5. notifyMainVolume(true) then rewrites the text field and
                    // sends the gain.
                    profile.mainVolume = Profile.VOLUME_MIN + progress / 10.0f;
                    notifyMainVolume(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        subSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Same tenths mapping as the main bar, but stored in subVolume and sent to the
                    // two sub channels through notifySubVolume.
                    profile.subVolume = Profile.VOLUME_MIN + progress / 10.0f;
                    notifySubVolume(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sourceVoiceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mute works only while connected. Muting sends VOLUME_MIN with MUTE status but
                // leaves profile.mainVolume unchanged, so un-muting sends the earlier level again.
                if (bluetoothSppService.isDeviceConnected()) {
                    isMute = !isMute;
                    updateVoiceImage();
                    if (isMute) {
                        profile.mainVolumeMute = MuteStatus.MUTE;
                        handleMainSoundVolume(Profile.VOLUME_MIN);
                    } else {
                        profile.mainVolumeMute = MuteStatus.UN_MUTE;
                        handleMainSoundVolume(profile.mainVolume);
                    }
                }
            }
        });

        advancedSetupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: not connected shows a tip; already authorised opens
                // advanced setup; password info not yet read sends a password request, whose reply
                // handleDataPacket stores, and the user must tap again; no password on the device
                // offers to set one; otherwise the user is asked for the password.
                if (!appInfo.isDeviceConnected()) {
                    showNormalTipDialog(R.string.dialog_not_connect_error);
                } else {
                    if (appInfo.isAuthorised) {
                        startActivity(new Intent(MainActivity.this, AdvancedSetupActivity.class));
                    } else {
                        if (!appInfo.hasGotPassword) {
                            sendManager.sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
                        } else {
                            if (appInfo.noPasswordAfterConnect) {
                                showSetPasswordDialog();
                            } else {
                                showPasswordDialog();
                            }
                        }
                    }
                }
            }
        });
    }

    private void initKeyboard() {
        // Detects the soft keyboard from layout changes. When the visible frame shrinks by more
        // than mJudgeKeyboardHeight from firstHeight, the keyboard counts as open; when the shrink
        // drops back under that threshold, it counts as closed. mHasKeyboard makes each change
        // fire only once. For example, firstHeight 1800 and current 1000 give a difference of 800,
        // which is open if 800 exceeds the threshold.
        globalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                globalView.getWindowVisibleDisplayFrame(r);
                // The first pass only records the baseline, so it can never report a keyboard
                // change.
                if (mHasInit) {
                    mHasInit = false;
                    firstHeight = r.height();
                } else {
                    int currentHeight = r.height();
                    // A frame taller than the baseline gives a negative difference and is ignored.
                    if (firstHeight - currentHeight >= 0) {
                        if (!mHasKeyboard && firstHeight - currentHeight > mJudgeKeyboardHeight) {
                            mHasKeyboard = true;
                            // -3: 键盘打开
                            onKeyboardStateChanged(-3);
                        } else if (mHasKeyboard && firstHeight - currentHeight < mJudgeKeyboardHeight) {
                            mHasKeyboard = false;
                            // -2: 键盘收起
                            onKeyboardStateChanged(-2);
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only when the current activity type is CURR_ACTIVITY_MAIN, which editTouchListener sets
     * when a volume field is touched, so keyboards opened from other screens are ignored.
     */
    private void onKeyboardStateChanged(int keyboard) {
        if (GsoundApplication.get().getCurrActivityType() == Common.CURR_ACTIVITY_MAIN) {
            switch (keyboard) {
                case -3: {
                    LogUtil.d(TAG, "\u6253\u5f00\u952e\u76d8");
                    break;
                }
                case -2: {
                    LogUtil.d(TAG, "\u6536\u8d77\u952e\u76d8");
                    mainVolumeEdit.clearFocus();
                    subVolumeEdit.clearFocus();
                    // softHide true commits both fields: each value is clamped, rewritten with one
                    // decimal and sent only if it changed.
                    handleMainTextChanged(true);
                    handleSubTextChanged(true);
                    // Moving focus to the root view keeps neither field holding the cursor after
                    // the keyboard closes.
                    globalView.requestFocus();
                    break;
                }
                default: {
                }
            }
        }
    }

    /**
     * Turns the main field text into a volume. Empty text or a lone "-" (a negative number still
     * being typed) gives VOLUME_MIN. Text that fails to parse also stays at VOLUME_MIN, because
     * the exception is swallowed after voice was initialised. Parsed values are clamped to
     * VOLUME_MIN..MAIN_VOLUME_MAX. Only when softHide is true is the result written back and, if
     * different from the profile, sent.
     */
    private void handleMainTextChanged(boolean softHide) {
        String temp = mainVolumeEdit.getText().toString();
        float voice = Profile.VOLUME_MIN;
        if (TextUtils.isEmpty(temp) || "-".equals(temp)) {
            if (softHide) {
                voice = Profile.VOLUME_MIN;
            }
        } else {
            try {
                // Float.valueOf accepts forms like "3.", "-2.5" or "1e1". The last gives 10.0,
                // which is then clamped like any other value.
                voice = Float.valueOf(temp);
            } catch (Exception e) {
            }
            if (voice < Profile.VOLUME_MIN) {
                voice = Profile.VOLUME_MIN;
            }
            if (voice > Profile.MAIN_VOLUME_MAX) {
                voice = Profile.MAIN_VOLUME_MAX;
            }
        }
        if (softHide) {
            mainVolumeEdit.setText(StringUtils.getOnePointFloat(voice));
            // Comparing with the stored volume keeps an unchanged value from sending a redundant
            // gain command each time the keyboard closes.
            if (profile.mainVolume != voice) {
                profile.mainVolume = voice;
                notifyMainVolume(true);
            }
        }
    }

    private void handleSubTextChanged(boolean softHide) {
        // Same parsing and clamping as handleMainTextChanged, but the upper bound is
        // SUB_VOLUME_MAX and the result goes to profile.subVolume.
        String temp = subVolumeEdit.getText().toString();
        float voice = Profile.VOLUME_MIN;
        if (TextUtils.isEmpty(temp) || "-".equals(temp)) {
            if (softHide) {
                voice = Profile.VOLUME_MIN;
            }
        } else {
            try {
                voice = Float.valueOf(temp);
            } catch (Exception e) {
            }
            if (voice < Profile.VOLUME_MIN) {
                voice = Profile.VOLUME_MIN;
            }
            if (voice > Profile.SUB_VOLUME_MAX) {
                voice = Profile.SUB_VOLUME_MAX;
            }
        }
        if (softHide) {
            subVolumeEdit.setText(StringUtils.getOnePointFloat(voice));
            if (profile.subVolume != voice) {
                profile.subVolume = voice;
                notifySubVolume(true);
            }
        }
    }

    /**
     * On touch down it marks this screen as the one owning the keyboard and posts a delayed
     * select-all on the touched field. Returning false lets the EditText handle the touch itself,
     * so it still gains focus and opens the keyboard.
     */
    private View.OnTouchListener editTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                GsoundApplication.get().setCurrActivityType(Common.CURR_ACTIVITY_MAIN);
                mHandler.postDelayed(new SelectAllRunnable((EditText) v), Common.ON_TOUCH_SELECT_ALL_DELAY);
            }
            return false;
        }
    };

    private void updateVoiceImage() {
        if (isMute) {
            sourceVoiceImage.setImageResource(R.mipmap.source_off);
        } else {
            sourceVoiceImage.setImageResource(R.mipmap.source_on);
        }
    }

    private void initValue() {
        // SendManager is obtained through get(), so the command queue and its current type are
        // shared with other screens that call SendManager.get().
        sendManager = SendManager.get();
        commandManager = new DspCommandManager();
        mHandler = new Handler();

        // The device is treated as disconnected until the Bluetooth listener reports onConnected.
        appInfo.setDeviceConnected(false);

        bluetoothSppService = new BluetoothSppService(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);

        bluetoothSppService.setDataReceivedListener(onDataReceivedListener);
        bluetoothSppService.setBluetoothConnectionListener(bluetoothConnectionListener);

        IntentFilter intent = new IntentFilter();
        intent.addAction(Common.ACTION_SYNC_EXCEPTION);
        // The receiver listens for ACTION_SYNC_EXCEPTION and is unregistered in onDestroy.
        mContext.registerReceiver(sendReceiver, intent);

        // At this point currDeviceNo still holds its default, so the source lists of that device
        // are loaded until a handshake reports another number.
        initSoundSourceList();
        appVersionText.setText(getString(R.string.app_version_text, (AppUtils.getVersionName(this))));
    }

    private void setSoundSourceArrow(boolean open) {
        if (open) {
            soundSourceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
        } else {
            soundSourceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
        }
    }

    /**
     * Redraws the main volume widgets from the profile. It also re-derives the mute flag and icon
     * from mainVolumeMute, because a sync can change it. Progress is (volume - VOLUME_MIN) * 10,
     * truncated; for example VOLUME_MIN + 3.46 gives 34. notifyDevice false is used after a sync,
     * when the device already holds these values.
     */
    private void notifyMainVolume(boolean notifyDevice) {
        LogUtil.d(TAG, "notifyMainVolume\uff1amainSoundVolume=" + profile.mainVolume);
        isMute = profile.mainVolumeMute == MuteStatus.MUTE;
        mainSeekBar.setProgress((int) ((profile.mainVolume - Profile.VOLUME_MIN) * 10));
        mainVolumeEdit.setText(StringUtils.getOnePointFloat(profile.mainVolume));
        updateVoiceImage();
        if (notifyDevice) {
            handleMainSoundVolume(profile.mainVolume);
        }
    }

    private void notifySubVolume(boolean notifyDevice) {
        subSeekBar.setProgress((int) ((profile.subVolume - Profile.VOLUME_MIN) * 10));
        subVolumeEdit.setText(StringUtils.getOnePointFloat(profile.subVolume));
        if (notifyDevice) {
            handleSubSoundVolume(profile.subVolume);
        }
    }

    /**
     * The main gain command carries the current mute status and channel 0's phase along with the
     * volume, so sending a volume also re-sends those settings.
     */
    private void handleMainSoundVolume(float volume) {
        sendManager.sendValue(commandManager.getGainCmd(DSPConstants.VOLUME_MAIN, volume, profile.mainVolumeMute, profile.channels[0].phase));
    }

    /**
     * Sub volume drives channels 7 and 8 (indexes 6 and 7). Its gain is written to index 6 and to
     * the last channel, channelNumber - 1, which is index 7 when channelNumber is 8. Each command
     * then carries that channel's own mute and phase.
     */
    private void handleSubSoundVolume(float volume) {
        profile.channels[6].gain = volume;
        profile.channels[profile.channelNumber - 1].gain = volume;
        sendManager.sendValue(commandManager.getGainCmd(DSPConstants.VOLUME_CH_7, volume, profile.channels[6].mute, profile.channels[6].phase));
        sendManager.sendValue(commandManager.getGainCmd(DSPConstants.VOLUME_CH_8, volume, profile.channels[7].mute, profile.channels[7].phase));
    }


    /*********************************************************************
     * 蓝牙设备相关
     */
    private void findDevices(boolean autoDismiss) {
        // A missing adapter is treated as a device without Bluetooth: a toast is shown and no scan
        // is tried.
        if (bluetoothSppService.getBluetoothAdapter() == null) {
            ToastUtil.ToastLong(this, R.string.not_support_bluetooth);
        } else {
            if (bluetoothSppService.getBluetoothAdapter().isEnabled()) {
                // autoDismiss is passed straight to scanDevice. Taps and onResume pass true, while
                // the enable-Bluetooth result passes false.
                bluetoothSppService.scanDevice(autoDismiss);
            } else {
                toOpenBluetooth();
            }
        }
    }

    /**
     * 打开系统蓝牙设置
     */
    private void toOpenBluetooth() {
        // The dialog cannot be cancelled, so one of its two buttons always runs and clears
        // isBtDialogOpen again.
        if (isBtDialogOpen) {
            return;
        } else {
            isBtDialogOpen = true;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(R.string.open_bluetooth_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result returns to onActivityResult: RESULT_OK starts a scan, anything else
                // sets isRejectOpenBT.
                startActivityForResult(enableBtIntent, Common.REQUEST_ENABLE_BLUETOOTH);
                isBtDialogOpen = false;
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.setting), new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                        // On return from system settings, onActivityResult prompts again if
                        // Bluetooth is still off.
                        startActivityForResult(intent, Common.REQUEST_CODE_SETTINGS);
                        dialog.dismiss();
                        isBtDialogOpen = false;
                    }
                });
        builder.show();
    }

    /**
     * Routes every received packet to handleDataPacket. A receive exception puts the screen,
     * SendManager and appInfo back into the disconnected state and closes both progress
     * indicators.
     */
    private BluetoothSppService.OnDataReceivedListener onDataReceivedListener = new BluetoothSppService.OnDataReceivedListener() {
        @Override
        public void onDataReceived(byte[] bytes) {
            handleDataPacket(bytes);
        }

        @Override
        public void receivedException() {
            LogUtil.e(TAG, getString(R.string.receive_exception_tip));
            // The toast appears only if the service still reports a connection, so a failure after
            // an orderly disconnect stays silent.
            if (bluetoothSppService.isDeviceConnected()) {
                ToastUtil.ToastLong(mContext, R.string.receive_exception_tip);
            }
            dismissProcess();
            progressDialog.dismiss();
            connectStateText.setText(getString(R.string.connection_state_disconnect));
            sendManager.disconnect();
            appInfo.setDeviceConnected(false);
        }
    };
    private BluetoothSppService.BluetoothConnectionListener bluetoothConnectionListener = new BluetoothSppService.BluetoothConnectionListener() {
        @Override
        public void startConnect() {
            // showProcess covers the connect attempt. It is closed by onConnected, onDisconnected,
            // onConnectTimeOut or a receive exception.
            showProcess(R.string.device_connecting);
        }

        @Override
        public void onConnected() {
            LogUtil.d(TAG, "\u8fde\u63a5\u6210\u529f deviceName=" + bluetoothSppService.getDeviceName());
            dismissProcess();
            appInfo.setDeviceConnected(true);
            connectStateText.setText(getString(R.string.connection_state_connected));
            // The handshake starts 200 ms after the connection is reported, through
            // handShakeRunnable. Its reply starts the whole sync chain in handleDataPacket.
            mHandler.postDelayed(handShakeRunnable, 200);
            ToastUtil.ToastLong(mContext, R.string.device_connected_tip);
            progressDialog.setMessage(getString(R.string.dialog_progress_device_start_synced));
            // progressDialog is not cancelable. It is dismissed when profile data finishes
            // parsing, when a sync exception is broadcast, when the handshake reports an
            // unsupported device, or on disconnect or timeout.
            progressDialog.show();
        }

        @Override
        public void onDisconnected() {
            // SendManager is disconnected first, so it stops treating commands as pending before
            // the UI is reset.
            sendManager.disconnect();
            if (bluetoothSppService.isDeviceConnected()) {
                ToastUtil.ToastLong(mContext, R.string.receive_exception_tip);
            }
            connectStateText.setText(getString(R.string.connection_state_disconnect));
            dismissProcess();
            progressDialog.dismiss();
            appInfo.setDeviceConnected(false);
        }

        @Override
        public void onConnectTimeOut() {
            dismissProcess();
            progressDialog.dismiss();
            LogUtil.e(TAG, "50s \u8fde\u63a5\u65f6\u95f4\u5230");
            ToastUtil.ToastLong(mContext, R.string.connect_exception_tip);
        }
    };
    /**
     * Scene buttons are checked and unchecked by hand rather than through a RadioGroup. Only
     * scenes whose sceneState entry is above 0 can be chosen. For example, tag "3" gives posIndex
     * 3, the fourth button.
     */
    private View.OnClickListener posOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RadioButton radioButton = (RadioButton) v;
            int posIndex = Integer.valueOf((String) radioButton.getTag());
            if (profile.sceneState[posIndex] > 0) {
                for (RadioButton radio : sceneButtonList) {
                    radio.setChecked(false);
                }
                radioButton.setChecked(true);
                // When connected, the switch-scene command is followed by a read-source command.
                // The 56-byte reply to that read restarts the full chain (init, positions,
                // profiles, password), which reloads the new scene's settings.
                if (bluetoothSppService.isDeviceConnected()) {
                    progressDialog.show();
                    sendManager.sendNeedReturn(commandManager.genSwitchSceneCommand(posIndex), SendManager.TYPE_NORMAL_COMMEND);
                    sendManager.sendNeedReturn(commandManager.getReadSourceCmd(), SendManager.TYPE_READ_SOURCE);
                }
            } else {
                // A tap on an empty slot would leave the RadioButton checked by its default
                // toggle, so it is unchecked again.
                radioButton.setChecked(false);
            }
        }
    };
    private Runnable handShakeRunnable = new Runnable() {
        @Override
        public void run() {
            sendManager.handShakeDevice();
        }
    };

    /**
     * Reports a failed sync. The toast depends on whether SendManager had finished the handshake:
     * if it had, the settings sync failed; if not, the handshake failed.
     */
    private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if (action != null && Common.ACTION_SYNC_EXCEPTION.equals(action)) {
                progressDialog.dismiss();
                if (SendManager.get().handShake) {
                    ToastUtil.ToastLong(mContext, R.string.dialog_synced_setting_failed);
                } else {
                    ToastUtil.ToastLong(mContext, R.string.handshake_fail_tip);
                }
            }
        }
    };

    /**
     * Handles one reply by the type of the command now awaiting an answer. Packets that arrive
     * while SendManager is not waiting are dropped.
     */
    private void handleDataPacket(byte[] data) {
        if (data == null || !sendManager.needWait) {
            return;
        }
        switch (sendManager.type) {
            case SendManager.TYPE_HAND_SHAKE: {// 握手
                // The first byte of the handshake reply is the device number, and it picks the
                // source lists and the supported-device check.
                currDeviceNo = data[0];
                sendManager.handShakeComplete();
                dismissProcess();
                // Only DEVICE_NO_GS6822 continues the sync. For any other number the progress
                // dialog closes and the failure toast appears.
                if (currDeviceNo == DSPConstants.DEVICE_NO_GS6822) {//目前只支持GS6822
                    appInfo.setConnectedDeviceNo(currDeviceNo);
                    // The profile, slope table and receive buffers are reset before the first
                    // read, so nothing from an earlier device or session is merged into the new
                    // data.
                    profile.initProfile();
                    GsoundApplication.get().initHpLpSlopeArr();
                    receiveReport = new ReceiveReport();
                    abyData = new byte[]{};
                    positionData = new byte[]{};

                    initSoundSourceList();
                    //读取当前source
                    sendManager.sendNeedReturn(commandManager.getReadSourceCmd(), SendManager.TYPE_READ_SOURCE);
                } else {
                    ToastUtil.ToastLong(mContext, R.string.dialog_synced_setting_failed);
                    progressDialog.dismiss();
                }
                break;
            }
            case SendManager.TYPE_READ_SOURCE://source,scene信息
            case SendManager.TYPE_INIT_PROFILES:
                // A 56-byte reply is the full source, scene and input-map report. It is parsed,
                // then four reads are queued in this order: init profiles, positions (with a
                // cleared buffer), current profiles and password.
                if (data.length == 56) {
                    handleReadProfile2(data);
                    sendManager.sendNeedReturn(commandManager.genInitCommand(), SendManager.TYPE_INIT_PROFILES);
                    positionData = new byte[]{};
                    sendManager.sendNeedReturn(commandManager.getPositionsCommand(), SendManager.TYPE_GET_POSITIONS);
                    sendManager.readCurrentProfiles();
                    sendManager.sendNeedReturn(commandManager.getPasswordCmd(), SendManager.TYPE_GET_PASSWORD);
                }

                // Shorter 8- or 10-byte replies carry the scene index in byte 6.
                if (data.length == 10 || data.length == 8) {
                    int scene = data[6];
                    // Any index outside 0..9 becomes 0, because profile.scene later indexes the
                    // ten scene buttons.
                    scene = scene < 0 || scene > 9 ? 0 : scene;
                    profile.scene = scene;
                }
                SendManager.get().sendComplete();
                break;
            case SendManager.TYPE_GET_POSITIONS:// positions
                // The two position bytes can arrive split across packets, so they are appended
                // until handleGetPositions sees exactly two bytes. It ignores any other length and
                // clears the buffer once it succeeds.
                positionData = ByteUtils.appendByteArray(positionData, data);
                handleGetPositions(positionData);
                break;
            case SendManager.TYPE_READ_PROFILES:
            case SendManager.TYPE_OPEN_SCENE: {// profile 数据
                // Profile data can span many packets. The whole buffer is re-parsed on every
                // arrival, and a parse exception just means the data is not complete yet. The
                // report counts as complete once iSignal and iType are both positive.
                abyData = ByteUtils.appendByteArray(abyData, data);
                try {
                    receiveReport = AppUtils.DSP_ParseRespone(abyData, receiveReport);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (receiveReport.iSignal > 0 && receiveReport.iType > 0) {
                    receiveReport.dspCeoff = commandManager.parseDspCeoff(receiveReport.file.file_dat);
                    LogUtil.d(TAG, "\u89e3\u6790\u5b8c\u6210:" + receiveReport);
                    SendManager.get().sendComplete();
                    progressDialog.dismiss();
                    GsoundApplication.get().debugList.clear();

                    LogUtil.d(TAG, "\u89e3\u6790\u5b8c\u6210 flag=" + receiveReport.dspCeoff.flag + ",dspCeoff.crc=" + receiveReport.dspCeoff.crc + ",crc2=" + receiveReport.dspCeoff.crc2);
                    // iType 2 is handled as an empty scene, as its toasts show. If all scenes are
                    // empty a general tip appears; otherwise the current scene button is
                    // relabelled empty. Either way the profile is reset to defaults before
                    // finishing.
                    if (receiveReport.iType == 2) {
                        if (isAllSceneNull) {
                            ToastUtil.ToastLong(this, R.string.all_scene_is_null_tip);
                        } else {
                            ToastUtil.ToastLong(this, R.string.curr_scene_is_null_tip);
                            sceneButtonList.get(profile.scene).setText(getString(R.string.pos_empty));
                        }
                        profile.initProfile();
                        handleSyncedFinish();
                        return;
                    } else {
                        isAllSceneNull = false;
                    }
                    // When crc and crc2 match, the profile is rebuilt from the parsed
                    // coefficients. When they differ, a dialog asks what to do: confirm resets the
                    // profile to defaults, cancel keeps the current profile without applying the
                    // parsed data, and both then finish the sync.
                    if (receiveReport.dspCeoff.crc == receiveReport.dspCeoff.crc2) {
                        profile.buildFromDspCeoff(receiveReport.dspCeoff);
                        ToastUtil.ToastLong(this, R.string.dialog_synced_setting_success);
                        handleSyncedFinish();
                    } else {
                        final AppDialog crcErrorDialog = new AppDialog(this);
                        crcErrorDialog.setCancelable(false);
                        crcErrorDialog.setText(getString(R.string.synced_crc_error_tip_title), getString(R.string.synced_crc_error_tip_message));
                        crcErrorDialog.setConfirmText(getString(R.string.confirm));
                        crcErrorDialog.setCancelText(getString(R.string.cancel));
                        crcErrorDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                            @Override
                            public void onConfirm() {
                                crcErrorDialog.dismiss();
                                profile.initProfile();
                                handleSyncedFinish();
                            }

                            @Override
                            public void onCancel() {
                                crcErrorDialog.dismiss();
                                handleSyncedFinish();
                            }
                        });
                        crcErrorDialog.show();
                    }
                }
                break;
            }
            case SendManager.TYPE_NORMAL_COMMEND: {
                sendManager.sendComplete();
                break;
            }
            case SendManager.TYPE_GET_PASSWORD: {// 读取密码
                // The raw reply is handed to appInfo, which the advanced-setup button then
                // consults through hasGotPassword, noPasswordAfterConnect and hardwarePassword.
                appInfo.setPasswordInfo(data);
                sendManager.sendComplete();
                break;
            }
            case SendManager.TYPE_SET_PASSWORD: {// 设置密码
                // 0x00 is the device's refusal: the old password stays.
                if (data[0] != Common.NACK) {
                    // The device does not echo back the password and phone, so the values typed
                    // into the dialog are stored. The tip dialog below reports the same
                    // accept-or-refuse result.
                    appInfo.setPasswordInfo(password, phone);
                }
                sendManager.sendComplete();
                showNormalTipDialog(R.string.dialog_tip_title, data[0] != Common.NACK
                        ? R.string.dialog_set_password_success : R.string.dialog_password_refused);
                break;
            }
            case SendManager.TYPE_CLEAR_PASSWORD: {// 清除密码
                // Local password info is reset only when the device did not answer NACK.
                if (data[0] != Common.NACK) {
                    appInfo.initDevicePasswordInfo();
                }
                sendManager.sendComplete();
                break;
            }
            default: {
                sendManager.sendComplete();
            }
        }
    }

    /**
     * Final step of every sync path. It tells other screens the profile changed, clamps both
     * volumes into their ranges and redraws them without sending anything. It then clears the
     * parse buffers for the next read, and rebuilds one EQ item list for each of 8 channels. Each
     * item gets position 0, 1, 2 and so on, and modifyGain starts from the band's current gain.
     */
    private void handleSyncedFinish() {
        sendBroadcast(new Intent(Common.ACTION_PROFILE_UPDATE));
        // Clamping happens before notifyMainVolume computes seek bar progress, which keeps that
        // progress inside the bar's range.
        if (profile.mainVolume > Profile.MAIN_VOLUME_MAX) {
            profile.mainVolume = Profile.MAIN_VOLUME_MAX;
        }
        if (profile.mainVolume < Profile.VOLUME_MIN) {
            profile.mainVolume = Profile.VOLUME_MIN;
        }
        if (profile.subVolume > Profile.SUB_VOLUME_MAX) {
            profile.subVolume = Profile.SUB_VOLUME_MAX;
        }
        if (profile.subVolume < Profile.VOLUME_MIN) {
            profile.subVolume = Profile.VOLUME_MIN;
        }
        notifyMainVolume(false);
        notifySubVolume(false);
        receiveReport = new ReceiveReport();
        abyData = new byte[]{};

        // A new boolean[8] is all false, so no side EQ checkbox is carried over from the previous
        // profile.
        GsoundApplication.get().sideEqChecked = new boolean[8];
        GsoundApplication.get().channelEqList.clear();
        // This local shadows the field and reads the application's profile directly, the same
        // object that onCreate and onResume store in the field.
        Profile profile = GsoundApplication.get().profile;
        for (int channelIndex = 0; channelIndex < 8; channelIndex++) {
            int position = 0;
            ArrayList<EqItem> data = new ArrayList<>();
            Eq[] eqs = profile.channels[channelIndex].eqArray;
            for (Eq eq : eqs) {
                EqItem eqItem = new EqItem();
                eqItem.position = position++;
                eqItem.eq = eq;
                eqItem.modifyGain = eq.eqGain;
                eqItem.selected = false;
                data.add(eqItem);
            }
            GsoundApplication.get().channelEqList.add(data);
        }
    }

    /**
     * Sends every channel's gain, mute and phase. Device channel numbers are one-based: index 0 is
     * sent as channel 1.
     */
    private void sendAllGainCmd() {
        for (int channelIndex = 0; channelIndex < profile.channelNumber; channelIndex++) {
            Channel channel = profile.channels[channelIndex];
            sendManager.sendValue(commandManager.getGainCmd(channelIndex + 1, channel.gain, channel.mute, channel.phase));
        }
    }

    /**
     * Loads the source names and codes for currDeviceNo. An unknown number falls back to the
     * GS6822 lists. The selection then resets to index 0 without sending anything, and the popup
     * is refreshed with the new names.
     */
    private void initSoundSourceList() {
        switch (currDeviceNo) {
            case DSPConstants.DEVICE_NO_GS4822: {
                soundSourceArray = getResources().getStringArray(R.array.source_list_GS4822);
                soundSourceCodeArray = getResources().getIntArray(R.array.source_code_list_GS4822);
                break;
            }
            case DSPConstants.DEVICE_NO_GS4800: {
                soundSourceArray = getResources().getStringArray(R.array.source_list_GS4800);
                soundSourceCodeArray = getResources().getIntArray(R.array.source_code_list_GS4800);
                break;
            }
            case DSPConstants.DEVICE_NO_GS4600: {
                soundSourceArray = getResources().getStringArray(R.array.source_list_GS4600);
                soundSourceCodeArray = getResources().getIntArray(R.array.source_code_list_GS4600);
                break;
            }
            case DSPConstants.DEVICE_NO_GS4801: {
                soundSourceArray = getResources().getStringArray(R.array.source_list_GS4801);
                soundSourceCodeArray = getResources().getIntArray(R.array.source_code_list_GS4801);
                break;
            }
            case DSPConstants.DEVICE_NO_GS6822: {
                soundSourceArray = getResources().getStringArray(R.array.source_list_GS6822);
                soundSourceCodeArray = getResources().getIntArray(R.array.source_code_list_GS6822);
                break;
            }
            default: {
                soundSourceArray = getResources().getStringArray(R.array.source_list_GS6822);
                soundSourceCodeArray = getResources().getIntArray(R.array.source_code_list_GS6822);
            }
        }
        currSelectPos = 0;
        setSelectSource(currSelectPos, false);
        mSpinnerPopWindow.refreshData(soundSourceArray, currSelectPos);
    }

    /**
     * Takes the scene index from byte 6 without the 0..9 check used in handleDataPacket, then
     * releases the pending command.
     */
    private void handleReadProfile(byte[] data) {
        profile.scene = data[6];
        sendManager.sendComplete();
    }

    /**
     * Parses a full 56-byte source report. A parse exception is only printed, and receiveReport
     * then stays as it was. When the report is valid, the source is shown and, through
     * updateSourceText, also sent back to the device. The input remap matrix is then copied into
     * the profile.
     */
    private void handleReadProfile2(byte[] data) {
        try {
            // 解析响应数据
            receiveReport = AppUtils.DSP_ParseRespone(data, receiveReport);
        } catch (Exception e) {
            e.printStackTrace();

        }
        LogUtil.d(TAG, "handleReadProfile2\u5b8c\u6210:" + receiveReport);

        if (receiveReport.iSignal > 0 && receiveReport.iType > 0) {
            profile.source = receiveReport.iSource;
            updateSourceText();
            //输入映射
            for (int row = 0; row < profile.inputs.length; row++) {
                // Only the first channelNumber columns of each input row are copied; any others in
                // the profile keep their earlier values.
                for (int collunm = 0; collunm < profile.channelNumber; collunm++) {
                    profile.inputs[row][collunm] = receiveReport.iReMap[row][collunm];
                }
            }
        }
    }

    /**
     * Turns the two position bytes into the ten-slot sceneState, passing data[1] before data[0].
     * Each button is labelled with its one-based position or as empty, all are unchecked, and then
     * only the button for profile.scene is checked.
     */
    private void handleGetPositions(byte[] data) {
        if (data.length != 2) {
            return;
        } else {
            profile.sceneState = ByteUtils.byteToBinaryArray(data[1], data[0]);

            for (RadioButton radioButton : sceneButtonList) {
                radioButton.setChecked(false);
            }
            boolean isNull = true;
            for (int i = 0; i < 10; i++) {
                if (profile.sceneState[i] > 0) {//某个Scene不为空
                    sceneButtonList.get(i).setText(getString(R.string.pos_position, i + 1));//1-10
                    isNull = false;
                } else {
                    sceneButtonList.get(i).setText(getString(R.string.pos_empty));
                }
            }
            // Recorded so the empty-scene branch of the profile parse can choose between the "all
            // empty" and "current empty" tips.
            isAllSceneNull = isNull;
            LogUtil.d(TAG, "handleGetPositions scene=" + profile.scene);
            sceneButtonList.get(profile.scene).setChecked(true);
            sendManager.sendComplete();

            // The buffer is cleared only after a complete two-byte reply. A single byte stays
            // buffered until its partner arrives.
            positionData = new byte[]{};
        }
    }

    /**
     * Finds the index whose code matches profile.source; if several match, the last one wins, and
     * with no match index 0 is used. The selection is then sent to the device with notifySource
     * true.
     */
    private void updateSourceText() {
        int sourcePos = 0;
        for (int i = 0; i < soundSourceCodeArray.length; i++) {
            if (profile.source == soundSourceCodeArray[i]) {
                sourcePos = i;
            }
        }
        LogUtil.d(TAG, "currSource=" + profile.source + ",sourcePos=" + sourcePos);
        setSelectSource(sourcePos, true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.i(TAG, "requestCode=" + requestCode);
        // Returning from system Bluetooth settings with Bluetooth still off opens the prompt
        // again.
        if (requestCode == Common.REQUEST_CODE_SETTINGS) {
            LogUtil.d(TAG, "\u8bbe\u7f6e\u84dd\u7259\u8fd4\u56de:" + bluetoothSppService.isDeviceConnected());
            if (!bluetoothSppService.getBluetoothAdapter().isEnabled()) {
                toOpenBluetooth();
            }
        } else if (requestCode == Common.REQUEST_ENABLE_BLUETOOTH) {
            // Approval starts a scan without autoDismiss. Refusal sets isRejectOpenBT so the
            // onResume that follows does not prompt again at once.
            if (resultCode == RESULT_OK) {
                bluetoothSppService.scanDevice(false);
            } else {
                LogUtil.d(TAG, "\u62d2\u7edd\u84dd\u7259\u6253\u5f00");
                isRejectOpenBT = true;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 伸缩菜单弹窗
     */
    private void showSpinWindow() {
        // The popup is refreshed with the current list and selection each time, matches the source
        // text's width and hangs directly below it.
        mSpinnerPopWindow.refreshData(soundSourceArray, currSelectPos);
        mSpinnerPopWindow.setWidth(soundSourceText.getWidth());
        mSpinnerPopWindow.showAsDropDown(soundSourceText);
        isSourceDropOpen = true;
        setSoundSourceArrow(isSourceDropOpen);
    }

    /**
     * Shows a one-button message whose title is always dialog_not_connect_title, whatever resId
     * is. The soft keyboard is hidden right after showing and again on confirm.
     */
    private void showNormalTipDialog(int resId) {
        LogUtil.d(TAG, "show set password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_not_connect_title);
        builder.setMessage(resId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                WindowUtil.hideSoftInput(MainActivity.this);
            }
        });
        builder.create().show();
        WindowUtil.hideSoftInput(this);
    }

    /**
     * Same as the single-argument tip dialog, but with a caller-chosen title, used for the
     * set-password result.
     */
    private void showNormalTipDialog(int titleResId, int resId) {
        LogUtil.d(TAG, "show set password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(titleResId);
        builder.setMessage(resId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                WindowUtil.hideSoftInput(MainActivity.this);
            }
        });
        builder.create().show();
        WindowUtil.hideSoftInput(this);
    }

    /**
     * Asks for a phone number and a new password. Both values go into the fields so the
     * TYPE_SET_PASSWORD reply can store them. The request is sent only when the password is
     * exactly 6 characters and the phone is not empty; otherwise an error tip is shown.
     */
    private void showSetPasswordDialog() {
        LogUtil.d(TAG, "show set password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_set_password, null);
        builder.setView(view);
        final AppCompatEditText phoneEdit = (AppCompatEditText) view.findViewById(R.id.phone_edit);
        final AppCompatEditText passwordEdit = (AppCompatEditText) view.findViewById(R.id.password_edit);
        phoneEdit.setHint("less than 11 digits phone number");
        passwordEdit.setHint(R.string.dialog_password_hint);
        builder.setTitle(R.string.dialog_set_password_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(MainActivity.this);
                phone = phoneEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // For example, "12345" with any phone fails, and "123456" with an empty phone also
                // fails.
                if (password.length() != 6 || phone.length() == 0) {
                    showNormalTipDialog(R.string.dialog_password_and_phone_error);
                } else {
                    sendManager.sendNeedReturn(commandManager.setPassword(password, phone), SendManager.TYPE_SET_PASSWORD);
                    WindowUtil.hideSoftInput(MainActivity.this);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(MainActivity.this);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Asks for the device password, showing appInfo.hardwarePhone in the title. A match sets
     * isAuthorised, so later taps on advanced setup skip this dialog while the flag stays set. The
     * neutral button opens the forget-password flow.
     */
    private void showPasswordDialog() {
        LogUtil.d(TAG, "show password dialog.");
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_password, null);
        builder.setView(view);
        final AppCompatEditText passwordEdit = (AppCompatEditText) view.findViewById(R.id.password_edit);
        passwordEdit.setHint(R.string.dialog_password_hint);
        builder.setTitle(getString(R.string.dialog_password_title, appInfo.hardwarePhone));
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(MainActivity.this);
                String password = passwordEdit.getText().toString();
                String passwordOrigin = appInfo.hardwarePassword;
                // An exact, case-sensitive comparison with the password read from the device. No
                // command is sent for this check.
                if (passwordOrigin.equals(password)) {
                    appInfo.isAuthorised = true;
                    startActivity(new Intent(MainActivity.this, AdvancedSetupActivity.class));
                } else {
                    showNormalTipDialog(R.string.dialog_password_error);
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(MainActivity.this);
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.dialog_forget_password_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showForgetPasswordDialog();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Confirming resets the local profile to defaults and redraws it through handleSyncedFinish,
     * then asks the device to clear its password. Local password info is reset only if that reply
     * is not NACK.
     */
    private void showForgetPasswordDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_forget_password_title);
        builder.setMessage(R.string.dialog_forget_password_message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(MainActivity.this);
                profile.initProfile();
                handleSyncedFinish();
                sendManager.sendNeedReturn(commandManager.cleanUpPassword(), SendManager.TYPE_CLEAR_PASSWORD);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WindowUtil.hideSoftInput(MainActivity.this);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back does not finish this activity: the app is
        // moved out of the foreground and any discovery is cancelled.
        AppUtils.hideFromForeground(this);
        bluetoothSppService.cancelDiscovery();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Discovery is cancelled whenever the screen stops, so no scan keeps running in the
        // background.
        bluetoothSppService.cancelDiscovery();
        dismissProcess();
        LogUtil.d(TAG, "onStop()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The profile is read again because other screens may have changed or replaced the
        // application's profile.
        profile = GsoundApplication.get().profile;
        LogUtil.d(TAG, "onResume() profile.scene=" + profile.scene);
        // Right after the user refused to enable Bluetooth, one resume is skipped without
        // scanning, so the prompt does not reopen in a loop.
        if (isRejectOpenBT) {
            isRejectOpenBT = false;
        } else {
            if (!bluetoothSppService.isDeviceConnected()) {
                if (!isNoPermissionTip) {
                    findDevices(true);
                } else {
                    isNoPermissionTip = false;
                }
            } else {
                // While connected, the scene labels and check state are rebuilt from sceneState
                // and profile.scene, because another screen may have changed the scene.
                boolean isNull = true;
                for (int i = 0; i < 10; i++) {
                    if (profile.sceneState[i] > 0) {//某个Scene不为空
                        sceneButtonList.get(i).setText(getString(R.string.pos_position, i + 1));//1-10
                        isNull = false;
                    } else {
                        sceneButtonList.get(i).setText(getString(R.string.pos_empty));
                    }
                }
                isAllSceneNull = isNull;

                for (RadioButton radioButton : sceneButtonList) {
                    radioButton.setChecked(false);
                }
                sceneButtonList.get(profile.scene).setChecked(true);
            }
        }
    }


    @Override
    public void onDestroy() {
        // The SPP service is stopped and the sync receiver registered in initValue is removed as
        // the activity is destroyed.
        super.onDestroy();
        dismissProcess();
        bluetoothSppService.stopService();
        mContext.unregisterReceiver(sendReceiver);
    }
}
