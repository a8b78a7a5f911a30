/*
 * Hosts the advanced setup screen as four tab pages that share one container, switching between
 * them by hiding and showing fragments. onCreate sets up views, keyboard watching, values and
 * events in that order, then opens page 1. Tab changes go through loadPage, which keeps
 * mCurrentPage and currPageIndex in step. A layout listener compares the visible window height
 * with a stored baseline and passes keyboard open or close to the current page.
 * updateProfileWithDspCeoff checks a coefficient file's two CRC fields, rebuilds the shared
 * application profile and, when a handshake is flagged, sends every setting as a batch of byte
 * commands.
 */
package com.cyvotra.zapco.ui.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RadioGroup;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.dsp.DspCeoff;
import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.MuteStatus;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.diglog.AppDialog;
import com.cyvotra.zapco.ui.fragment.BaseFragment;
import com.cyvotra.zapco.ui.fragment.ChannelFragment;
import com.cyvotra.zapco.ui.fragment.CrossoverFragment;
import com.cyvotra.zapco.ui.fragment.DelayFragment;
import com.cyvotra.zapco.ui.fragment.EqualizerFragment;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.ToastUtil;

import java.util.ArrayList;

public class AdvancedSetupActivity extends BaseActivity {
    private String TAG = AdvancedSetupActivity.class.getSimpleName();
    private DspCommandManager commandManager;
    private SendManager sendManager;
    private ProgressDialog progressDialog;
    /*界面元素*/
    private RadioGroup tapRadioGroup;     //RadioGroup
    private View advancedLayout;

    /**
     * Static, so its value is shared by every instance; onKeyboardStateChanged sets it and
     * onResume resets it to false.
     */
    public static boolean isKeyboardOpen = false;   //键盘是否打开

    /**
     * Stays 0 until the first loadPage; after that it holds the last page loaded, 1 to 4.
     */
    public int currPageIndex = 0;   //当前页面
    private ChannelFragment channelFragment;  //频道
    private CrossoverFragment crossoverFragment;  //分频
    private DelayFragment delayFragment; //延时
    private EqualizerFragment equalizerFragment;  //均衡器
    /**
     * Null before the first load, which makes switchFragment add the page instead of hiding a
     * previous one.
     */
    private BaseFragment mCurrentPage = null;   //当前页面

    /**
     * True only until the first layout pass, which records the baseline height instead of testing
     * for a keyboard.
     */
    private boolean mHasInit = true;
    /**
     * Last keyboard state reported, so each open or close is reported once rather than on every
     * layout pass.
     */
    private boolean mHasKeyboard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advanced_setup);
        initView();
        initKeyboard();
        initValue();
        initEvent();
        // Called directly rather than through the radio listener, so the checked button is not
        // changed here.
        loadPage(1);//切换到一级NavBar的第1个
    }

    /**
     * 初始化View
     */
    private void initView() {
        tapRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        advancedLayout = findViewById(R.id.advancedLayout);
        // These two pages are created up front, while channel and crossover pages are created
        // lazily; the null checks in loadPage cover both cases.
        delayFragment = new DelayFragment();
        equalizerFragment = new EqualizerFragment();
    }

    /**
     * 初始化变量
     */
    private void initValue() {
        sendManager = SendManager.get();
        commandManager = new DspCommandManager();
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while settings are being synced.
        progressDialog.setCancelable(false);

        IntentFilter intent = new IntentFilter();
        intent.addAction(Common.ACTION_PROFILE_UPDATE);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(profileUpdateReceiver, intent);
    }

    /**
     * 注册事件
     */
    private void initEvent() {
        tapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                int index = 1;
                switch (checkedId) {
                    case R.id.tabFirst:
                        index = 1;
                        break;
                    case R.id.tabSecond:
                        index = 2;
                        break;
                    case R.id.tabThird:
                        index = 3;
                        break;
                    case R.id.tabFourth:
                        index = 4;
                        break;
                    // Any other id returns without loading, so the shown page stays as it is.
                    default:
                        return;
                }
                loadPage(index);
            }
        });
    }

    /**
     * 页面跳转
     *
     * @param index 页面角标
     */
    private void loadPage(int index) {
        LogUtil.i(TAG, "currPageIndex=" + currPageIndex + ",index=" + index);
        BaseFragment toPage = null;
        // An index outside 1 to 4 leaves toPage null, and nothing changes.
        switch (index) {
            case 1:
                if (channelFragment == null) {
                    channelFragment = new ChannelFragment();
                }
                toPage = channelFragment;
                break;
            case 2:
                if (crossoverFragment == null) {
                    crossoverFragment = new CrossoverFragment();
                }
                toPage = crossoverFragment;
                break;
            case 3:
                if (delayFragment == null) {
                    delayFragment = new DelayFragment();
                }
                toPage = delayFragment;
                break;
            case 4:
                if (equalizerFragment == null) {
                    equalizerFragment = new EqualizerFragment();
                }
                toPage = equalizerFragment;
                break;
            default:
                break;
        }
        if (toPage != null) {
            currPageIndex = index;
            if (mCurrentPage != null) {
                // The count is read once, and then one pop per entry is queued, so sub-pages
                // pushed inside the current page are cleared before the switch.
                int backStackEntryCount = mCurrentPage.getFragmentManager().getBackStackEntryCount();
                for (int i = 0; i < backStackEntryCount; i++) {
                    mCurrentPage.getFragmentManager().popBackStack();
                }
            }
            // Receives the old page before mCurrentPage is overwritten; the order matters because
            // the old page is the one hidden.
            switchFragment(mCurrentPage, toPage);
            mCurrentPage = toPage;
        }
    }

    /**
     * 初始化键盘打开、关闭监听
     */
    private void initKeyboard() {
        globalView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // Fills r with the part of the window left visible, which shrinks when the
                // keyboard covers it.
                globalView.getWindowVisibleDisplayFrame(r);
                if (mHasInit) {
                    mHasInit = false;
                    // The baseline is copied from MainActivity instead of being measured from r,
                    // so r is not used on this first pass.
                    firstHeight = MainActivity.firstHeight;
                } else {
                    int currHeight = r.height();
                    // A visible height larger than the baseline gives a negative gap and is
                    // ignored.
                    if (firstHeight - currHeight >= 0) {
                        // Example: with a baseline of 1800 and a visible height of 1000, the gap
                        // of 800 counts as open when it exceeds mJudgeKeyboardHeight; close is
                        // reported once the gap falls back below that threshold.
                        if (!mHasKeyboard && (firstHeight - currHeight) > mJudgeKeyboardHeight) {
                            mHasKeyboard = true;
                            onKeyboardStateChanged(-3);
                        } else {
                            if (mHasKeyboard && (firstHeight - currHeight) < mJudgeKeyboardHeight) {
                                mHasKeyboard = false;
                                onKeyboardStateChanged(-2);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 系统键盘打开关闭监听
     *
     * @param state 键盘状态：-3 打开，-2 收起
     */
    public void onKeyboardStateChanged(int state) {
        // Events are dropped unless the application reports this screen's type as the current
        // activity.
        if (GsoundApplication.get().getCurrActivityType() != Common.CURR_ACTIVITY_ADVANCED_SETUP) {
            return;
        }
        switch (state) {
            case -3:
                isKeyboardOpen = true;
                LogUtil.d(TAG, "打开键盘");
                if (mCurrentPage != null)
                    mCurrentPage.onSoftKeyBoardOpen();
                break;
            case -2:
                isKeyboardOpen = false;
                LogUtil.d(TAG, "收起键盘");
                // Moves focus onto the layout, so the field that was being edited loses it.
                advancedLayout.requestFocus();
                if (mCurrentPage != null)
                    mCurrentPage.onSoftKeyBoardHide();
                break;
        }
    }

    /**
     * fragment 的切换 有关于参数的具体含义 建议查看FragmentTransaction（事务）的介绍。
     */
    public void switchFragment(Fragment fromIndex, Fragment toIndex) {
        // commit only schedules the transaction, so the direct onPause and onResume calls below
        // run before the hide or show is applied.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (fromIndex == null) {//第一次加载 没有fromIndex
            if (!toIndex.isAdded()) {//当前不存在 toIndex 添加到事务中
                transaction.add(R.id.container, toIndex).commit();
            } else {//直接展示
                transaction.show(toIndex).commit();
            }
        } else {// fromindex 和 toindex 切换
            if (!toIndex.isAdded()) {
                transaction.hide(fromIndex).add(R.id.container, toIndex).commit();// 分别对这两个操作
                // Only a page that is shown again gets onResume here; a newly added page gets its
                // lifecycle from the add.
                fromIndex.onPause();
            } else {
                transaction.hide(fromIndex).show(toIndex).commit();
                toIndex.onResume();
                fromIndex.onPause();
            }
        }
    }

    /**
     * 更新Dsp设置
     */
    public void updateProfileWithDspCeoff(String filePath) {
        progressDialog.setMessage(getString(R.string.dialog_synced_setting_to_device));
        progressDialog.show();
        final DspCeoff dspCeoff = commandManager.readFromLocalFile(filePath);
        // Differing crc and crc2 values mean the file failed its check; the progress dialog is
        // closed first so the error dialog is not hidden behind it.
        if (dspCeoff.crc != dspCeoff.crc2) {
            progressDialog.dismiss();
            final AppDialog crcErrorDialog = new AppDialog(this);
            crcErrorDialog.setCancelable(false);
            crcErrorDialog.setText(getString(R.string.synced_crc_error_tip_title),
                    getString(R.string.synced_crc_error_tip_message));
            crcErrorDialog.setConfirmText(getString(R.string.confirm));
            crcErrorDialog.setCancelText(getString(R.string.cancel));
            crcErrorDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                @Override
                public void onConfirm() {
                    crcErrorDialog.dismiss();
                    // Confirm resets the shared profile through initProfile; cancel leaves the
                    // profile untouched.
                    GsoundApplication.get().profile.initProfile();
                }

                @Override
                public void onCancel() {
                    crcErrorDialog.dismiss();
                }
            });
            crcErrorDialog.show();
        } else {
            // The profile is rebuilt even without a connection; the success toast is then shown
            // whether or not anything was sent.
            GsoundApplication.get().profile.buildFromDspCeoff(dspCeoff);
            if (SendManager.get().handShake) {//只有在设备连接的情况下才下发
                sendAllSettingsToDevice();
            }
            progressDialog.dismiss();
            ToastUtil.ToastLong(AdvancedSetupActivity.this, R.string.dialog_synced_setting_success);//同步成功
        }
    }

    /**
     * 下发当前模式所有设置
     */
    private void sendAllSettingsToDevice() {
        Profile profile = GsoundApplication.get().profile;
        ArrayList<byte[]> commands = new ArrayList<>();
        // The main volume command takes its phase from channel 0.
        commands.add(commandManager.getGainCmd(DSPConstants.VOLUME_MAIN, profile.mainVolume, profile.mainVolumeMute,
                profile.channels[0].phase));
        // The subwoofer gain targets index channelNumber and is always unmuted, taking its phase
        // from the last channel; for example, with 8 channels it targets 8 and uses channels[7].
        commands.add(commandManager.getGainCmd(profile.channelNumber, profile.subVolume, MuteStatus.UN_MUTE,
                profile.channels[profile.channelNumber - 1].phase));

        // For each channel: HPF, LPF, gain, delay, then one EQ command per band. Filters and delay
        // use the zero-based i, gain uses i + 1, and bands count from 1. For example, channel 0
        // with three bands gives hpf(0), lpf(0), gain(1), delay(0), eq(0,1..3).
        for (int i = 0; i < profile.channelNumber; i++) {
            Channel channel = profile.channels[i];
            commands.add(commandManager.getHpfCmd(i, channel.crossover.getHPBypass(),
                    channel.crossover.getHPFs(), channel.crossover.getHPSlope(),
                    channel.crossover.getHPType()));
            commands.add(commandManager.getLpfCmd(i, channel.crossover.getLPBypass(),
                    channel.crossover.getLPFs(), channel.crossover.getLPSlope(),
                    channel.crossover.getLPType()));
            commands.add(commandManager.getGainCmd(i + 1, channel.gain, channel.mute, channel.phase));
            commands.add(commandManager.getDelayCmd(i, channel.delay));
            for (int j = 0; j < channel.eqArray.length; j++) {
                commands.add(commandManager.getEqCmd(i, j + 1, channel.eqArray[j].freq,
                        channel.eqArray[j].eqFactor, channel.eqArray[j].eqGain));
            }
        }
        // The whole list is built first, then sent in the order it was added.
        for (byte[] cmdBytes : commands) {
            sendManager.sendValue(cmdBytes);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentPage != null) {
            int backStackEntryCount = mCurrentPage.getFragmentManager().getBackStackEntryCount();
            LogUtil.d(TAG, "onBackPressed backCount=" + backStackEntryCount);
            // Pops one sub-page and calls onResume directly so the page refreshes; with an empty
            // back stack the activity finishes instead.
            if (backStackEntryCount > 0) {
                mCurrentPage.getFragmentManager().popBackStack();
                mCurrentPage.onResume();
            } else {
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    /**
     * 更新模式广播接收器
     */
    private BroadcastReceiver profileUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Common.ACTION_PROFILE_UPDATE)) {
                // Refreshes the shown page by calling its onResume directly.
                mCurrentPage.onResume();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(profileUpdateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the shared keyboard flag and sends the enableEqCmd(false) command each time the
        // screen resumes.
        isKeyboardOpen = false;
        sendManager.sendValue(commandManager.enableEqCmd(false));
    }
}
