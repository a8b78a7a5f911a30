/*
 * Lets the user write the current profile into one of the device's scene slots, and change the
 * device password. After the user confirms, tapping a slot row starts a seven-step exchange in
 * writeSceneToDevice. Every command goes through SendManager.sendNeedReturn, and each one-byte
 * reply arrives at receiveDataReceiver, which routes it by order type to handleSaveProcess,
 * sendOtherCommend or sendFileCommend to send the next command. The fields currentStep,
 * currOtherIndex and currFileIndex carry the progress from one reply to the next. isInSaveProcess
 * blocks new saves until handleSaveResult ends the run, whether on success, on a NACK or on an
 * exception broadcast.
 */
package com.cyvotra.zapco.ui.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.ListViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.GsoundApplication;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.dsp.DspCeoff;
import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.Channel;
import com.cyvotra.zapco.entity.MuteStatus;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.manager.SendManager;
import com.cyvotra.zapco.ui.diglog.AppDialog;
import com.cyvotra.zapco.utils.ByteUtils;
import com.cyvotra.zapco.utils.Common;
import com.cyvotra.zapco.utils.LogUtil;
import com.cyvotra.zapco.utils.ToastUtil;
import com.cyvotra.zapco.utils.WindowUtil;

import java.util.ArrayList;
import java.util.List;

public class SaveSceneFragment extends BaseFragment {
    private final String TAG = SaveSceneFragment.class.getSimpleName();
    private ListViewCompat profileList;
    /**
     * True from writeSceneToDevice until handleSaveResult. While it is set, new row taps are
     * ignored and the exception broadcasts count as a failed save.
     */
    private boolean isInSaveProcess;
    /**
     * Not cancelable, so it stays up for the whole transfer; only handleSaveResult dismisses it.
     */
    private ProgressDialog progressDialog;
    private ProfileBurnAdapter adapter;
    /**
     * Application-wide profile that supplies the settings being written and holds sceneState,
     * which the adapter reads for each row's status.
     */
    private Profile profile;
    private SendManager sendManager;
    /**
     * Coefficient structure taken from the profile at step 1 and serialised into file packages at
     * step 4.
     */
    private DspCeoff dspCeoff;
    protected DspCommandManager commandManager = new DspCommandManager();
    /**
     * Position 0 is the header row, so only positions from 1 on start a save, and the slot passed
     * on is position minus 1: tapping the first slot row writes slot 0. Taps while a save is
     * running do nothing.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, final int position, long l) {
            if (!isInSaveProcess && position > 0) {
                final AppDialog saveSceneDialog = new AppDialog(getActivity());
                // The dialog can only be closed through its yes or no buttons.
                saveSceneDialog.setCancelable(false);
                saveSceneDialog.setText(getString(R.string.save_scene_tip_message), null);
                saveSceneDialog.setConfirmText(getString(R.string.dialog_yes));
                saveSceneDialog.setCancelText(getString(R.string.dialog_no));
                saveSceneDialog.setOnDialogClickListener(new AppDialog.OnDialogClickListener() {
                    @Override
                    public void onConfirm() {
                        saveSceneDialog.dismiss();
                        writeSceneToDevice(position - 1);
                    }

                    @Override
                    public void onCancel() {
                        saveSceneDialog.dismiss();
                    }
                });
                saveSceneDialog.show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_save_scene, container, false);
        profileList = (ListViewCompat) rootView.findViewById(R.id.profile_burn_list);
        // The header reuses the slot row layout, so its two columns line up with the title and
        // status of every row.
        View headerView = inflater.inflate(R.layout.item_profile_burn, null);
        TextView profileTitle = (TextView) headerView.findViewById(R.id.profile_title);
        profileTitle.setText(R.string.profile_burn_list_header_title);
        TextView profileStatus = (TextView) headerView.findViewById(R.id.profile_status);
        profileStatus.setText(R.string.profile_burn_list_header_status);
        // The header shifts list positions by one, which the click listener undoes when it picks
        // the slot.
        profileList.addHeaderView(headerView);
        adapter = new ProfileBurnAdapter();
        profileList.setAdapter(adapter);
        profileList.setOnItemClickListener(listener);
        // initValue must run before any save, since it sets profile, sendManager and the progress
        // dialog and registers the receiver that drives the exchange.
        initValue();
        initEvent();
        // The flag stays set until onDestroy clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        return rootView;
    }

    private void initValue() {
        profile = GsoundApplication.get().profile;
        appInfo = GsoundApplication.get().getAppInfo();
        isInSaveProcess = false;
        sendManager = SendManager.get();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.save_scene_progress));
        // Besides data replies, two exception actions are watched; either one ends a running save
        // as failed.
        IntentFilter intent = new IntentFilter();
        intent.addAction(Common.ACTION_RECEIVE_DATA);
        intent.addAction(Common.ACTION_SAVE_SCENE_EXCEPTION);
        intent.addAction(Common.ACTION_RECEIVE_EXCEPTION);
        getActivity().registerReceiver(receiveDataReceiver, intent);
    }

    /**
     * Only packets of exactly one byte are handled; missing or longer packets are ignored. The
     * order type sent with the packet names the kind of command being answered, so each reply
     * returns to the method that sent that command.
     */
    private BroadcastReceiver receiveDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Common.ACTION_RECEIVE_DATA)) {
                byte[] data = intent.getByteArrayExtra(Common.EXTRA_DATA_PACKET);
                int orderType = intent.getIntExtra(Common.EXTRA_DATA_ORDER_TYPE, 0);
                if (data != null && data.length == 1) {
                    switch (orderType) {
                        case SendManager.TYPE_FILE_COMMEND:
                            sendFileCommend(data[0]);
                            break;
                        case SendManager.TYPE_SAVE_SCENE:
                            handleSaveProcess(data[0]);
                            break;
                        case SendManager.TYPE_SAVE_SCENE_OTHER:
                            sendOtherCommend(data[0]);
                            break;
                        case SendManager.TYPE_CHANGE_PASSWORD:
                            // 0x00 is the device's refusal: the old password stays.
                            if (data[0] != Common.NACK) {
                                // On acceptance, the values typed in the dialog are stored and
                                // isAuthorised is cleared. Those values were held in the password
                                // and phone fields from the time of sending.
                                appInfo.setPasswordInfo(password, phone);
                                appInfo.isAuthorised = false;
                            }
                            // sendComplete runs on both outcomes, before the result dialog is
                            // shown.
                            sendManager.sendComplete();
                            showNormalTipDialog(R.string.dialog_tip_title, data[0] != Common.NACK
                                    ? R.string.dialog_change_password_success : R.string.dialog_password_refused);
                            break;
                        default:
                            break;
                    }
                }
            } else if (Common.ACTION_SAVE_SCENE_EXCEPTION.equals(action)) {
                // Exceptions outside a save are ignored. Since handleSaveResult clears the flag, a
                // late broadcast cannot show a second failure toast.
                if (isInSaveProcess) {
                    handleSaveResult(false);
                }
            } else if (Common.ACTION_RECEIVE_EXCEPTION.equals(action)) {
                if (isInSaveProcess) {
                    handleSaveResult(false);
                }
            }
        }
    };

    private void initEvent() {
        ImageView backBtn = (ImageView) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFragmentManager().popBackStack();
            }
        });
        View modifyPasswordBtn = rootView.findViewById(R.id.modifyPasswordBtn);
        modifyPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPasswordModifyDialog();
            }
        });
    }

    private void showPasswordModifyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout
                .dialog_set_password, null);
        builder.setView(dialogView);
        final AppCompatEditText phoneEdit = (AppCompatEditText) dialogView.findViewById(R.id
                .phone_edit);
        final AppCompatEditText passwordEdit = (AppCompatEditText) dialogView.findViewById(R.id
                .password_edit);
        // The phone field starts filled with the stored number, while the stored password appears
        // only as a hint. An untouched password field is therefore empty and fails the length
        // check.
        phoneEdit.setText(appInfo.hardwarePhone);
        phoneEdit.setHint(appInfo.hardwarePhone);
        passwordEdit.setHint(appInfo.hardwarePassword);
        builder.setTitle(R.string.dialog_modify_password_title);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                WindowUtil.hideSoftInput(getActivity());
                phone = phoneEdit.getText().toString();
                password = passwordEdit.getText().toString();
                // The password must be exactly 6 characters and the phone must be non-empty; a
                // 5-character password, for example, shows the error tip and sends nothing. The
                // dialog still closes, because AlertDialog buttons dismiss on click.
                if (password.length() != 6 || phone.length() == 0) {
                    showNormalTipDialog(R.string.dialog_password_and_phone_error);
                } else {
                    // The reply comes back through the receiver tagged TYPE_CHANGE_PASSWORD.
                    sendManager.sendNeedReturn(commandManager.setPassword(password, phone),
                            SendManager.TYPE_CHANGE_PASSWORD);
                    dialogInterface.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.dialog_password_cancel, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hideSoftKeyBoard();
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Tip dialog with a fixed title; used for the input error.
     */
    private void showNormalTipDialog(int messageResId) {
        LogUtil.d(TAG, "show set password dialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_not_connect_title);
        builder.setMessage(messageResId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                WindowUtil.hideSoftInput(getActivity());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Soft input is hidden both when the dialog appears and when it is confirmed.
        WindowUtil.hideSoftInput(getActivity());
    }

    /**
     * Same as the one-argument version, but with a title chosen by the caller; used for the
     * password reply.
     */
    private void showNormalTipDialog(int titleId, int messageResId) {
        LogUtil.d(TAG, "show set password dialog.");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(titleId);
        builder.setMessage(messageResId);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_password_confirm, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                WindowUtil.hideSoftInput(getActivity());
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        WindowUtil.hideSoftInput(getActivity());
    }

    @Override
    public boolean onBackPressed() {
        // Always reports false; the fragment adds no back-key handling of its own.
        return false;
    }

    /**
     * Sum of the payload bytes of all settings commands, sent in step 2.
     */
    private int totalDSPLength;
    /**
     * Byte length of the whole serialised coefficient file, sent in step 5.
     */
    private int totalFileLength;
    /**
     * Stage of the save, from 1 to 7; handleSaveProcess fails the save for any other value.
     */
    private int currentStep = 1;
    /**
     * Zero-based slot being written; it also indexes profile.sceneState.
     */
    private int currentPosition;
    private ArrayList<byte[]> otherCommands = new ArrayList<>();
    private ArrayList<byte[]> fileCommands = new ArrayList<>();
    /**
     * Starts at -1 because the send loops increment before use, so the first synthetic ACK picks
     * index 0.
     */
    private int currOtherIndex = -1;
    private int totalDspCommand = 0;
    private int currFileIndex = -1;
    private int totalFileCommand = 0;
    private AppInfo appInfo;
    private String password;
    private String phone;
    /**
     * Does nothing unless SendManager reports a completed handshake. Resets every counter, so a
     * repeated save starts again from step 1 with both indexes at -1.
     */
    private void writeSceneToDevice(int position) {
        LogUtil.d(TAG, "writeSceneToDevice position=" + position);
        if (sendManager.handShake) {
            totalDSPLength = 0;
            totalFileLength = 0;
            currOtherIndex = -1;
            currFileIndex = -1;
            currentStep = 1;
            currentPosition = position;
            isInSaveProcess = true;
            progressDialog.show();
            sendStep1Command();
        }
    }

    /**
     * Opens the save for the chosen slot; the slot index is narrowed to one byte.
     */
    private void sendStep1Command() {
        sendManager.sendNeedReturn(commandManager.getStep1Command((byte) currentPosition),
                SendManager.TYPE_SAVE_SCENE);
    }

    /**
     * Advances the save on each reply tagged TYPE_SAVE_SCENE and on the internal ACKs from both
     * send loops. The steps are: 1 builds and sends the settings, 2 sends their total length, 3
     * sends the slot, 4 sends the file packages, 5 sends the file length, 6 sends the closing
     * command, and 7 is success. Steps 1 and 4 do not move currentStep themselves; their loops
     * advance it once every command has been acknowledged.
     */
    private void handleSaveProcess(byte returns) {
        LogUtil.d(TAG, "handleSaveProcess:returns:" + ByteUtils.getHexString(returns) +
                ", currentStep=" + currentStep);
        // A NACK at any step ends the save as failed.
        if (returns == Common.NACK) {
            handleSaveResult(false);
        } else {
            switch (currentStep) {
                case 1:
                    // The coefficient structure is captured now, before any settings are sent, and
                    // kept for step 4.
                    dspCeoff = profile.buildWriteStruct();
                    getAllSettingsCommand(profile);
                    // A synthetic ACK starts the settings loop: currOtherIndex goes from -1 to 0
                    // and the first command is sent.
                    sendOtherCommend(Common.ACK);
                    break;
                case 2:
                    sendManager.sendNeedReturn(commandManager.getStep2Command(totalDSPLength),
                            SendManager.TYPE_SAVE_SCENE);
                    currentStep = 3;
                    break;
                case 3:
                    sendManager.sendNeedReturn(commandManager.getStep3Command(currentPosition),
                            SendManager.TYPE_SAVE_SCENE);
                    currentStep = 4;
                    break;
                case 4:
                    getFilePackageCommand();
                    // A synthetic ACK starts the package loop in the same way, sending package 0.
                    sendFileCommend(Common.ACK);
                    break;
                case 5:
                    sendManager.sendNeedReturn(commandManager.getStep5Command(totalFileLength),
                            SendManager.TYPE_SAVE_SCENE);
                    currentStep += 1;
                    break;
                case 6:
                    sendManager.sendNeedReturn(commandManager.getStep6Command(),
                            SendManager.TYPE_SAVE_SCENE);
                    currentStep += 1;
                    break;
                case 7:
                    handleSaveResult(true);
                    break;
                default:
                    // Reached only when currentStep is outside 1 to 7.
                    handleSaveResult(false);
                    break;
            }
        }
    }

    private void sendMainVolumeCommend() {
        sendManager.sendNeedReturn(commandManager.getGainCmd(
                DSPConstants.VOLUME_MAIN,
                GsoundApplication.get().profile.mainVolume,
                profile.mainVolumeMute,
                profile.channels[0].phase),
                SendManager.TYPE_NORMAL_COMMEND);
        sendManager.sendNeedReturn(commandManager.getGainCmd(
                profile.channelNumber,
                profile.subVolume,
                MuteStatus.UN_MUTE,
                profile.channels[profile.channelNumber - 1].phase),
                SendManager.TYPE_NORMAL_COMMEND);

        for (int i = 0; i < profile.channelNumber; i++) {
        }
    }

    /**
     * Called first with the synthetic ACK, then once for each device reply tagged
     * TYPE_SAVE_SCENE_OTHER; each call sends the command at the new index. With 114 commands, the
     * call that lifts the index to 114 finds none left and hands over to step 2.
     */
    private void sendOtherCommend(byte returns) {
        currOtherIndex++;
        LogUtil.d(TAG, "sendOtherCommend:returns:" + ByteUtils.getHexString(returns) +
                ",currOtherIndex=" + currOtherIndex);
        if (returns == Common.NACK) {
            handleSaveResult(false);
        } else if (returns == Common.ACK) {
            if (currOtherIndex >= totalDspCommand) {
                // This check keeps a stray reply that arrives after the loop has finished from
                // running step 2 again.
                if (currentStep == 1) {
                    currentStep = 2;
                    handleSaveProcess(Common.ACK);
                }
            } else {
                sendManager.sendNeedReturn(otherCommands.get(currOtherIndex),
                        SendManager.TYPE_SAVE_SCENE_OTHER);
            }
        } else {
            LogUtil.d(TAG, "不是ACK回复,是什么呢?不知道");
            // A reply that is neither ACK nor NACK also ends the save as failed.
            handleSaveResult(false);
        }
    }

    /**
     * Same loop shape for the file packages, whose replies are tagged TYPE_FILE_COMMEND; here any
     * reply except NACK moves on. When every package is acknowledged, currentStep goes from 4 to 5
     * and step 5 runs at once; with zero packages this happens on the first call.
     */
    private void sendFileCommend(byte returns) {
        currFileIndex++;
        LogUtil.d(TAG, "sendFileCommend:returns:" + ByteUtils.getHexString(returns) +
                ",currFileIndex=" + currFileIndex);
        if (returns == Common.NACK) {
            handleSaveResult(false);
        } else {
            if (currFileIndex >= totalFileCommand) {
                currentStep += 1;
                handleSaveProcess(Common.ACK);
            } else {
                sendManager.sendNeedReturn(fileCommands.get(currFileIndex),
                        SendManager.TYPE_FILE_COMMEND);
            }
        }
    }

    /**
     * Ends a save either way by clearing isInSaveProcess and dismissing the progress dialog. On
     * success it marks the slot saved, refreshes the rows, and records the slot as the profile's
     * scene. It also sends a scene switch as a normal command, outside the save sequence.
     */
    private void handleSaveResult(boolean isSuccess) {
        if (isSuccess) {
            GsoundApplication.get().debugList.clear();
            ToastUtil.ToastLong(getActivity(), R.string.save_scene_success_toast);
            // The adapter shows any non-zero sceneState as saved.
            profile.sceneState[currentPosition] = 1;
            adapter.notifyDataSetChanged();
            LogUtil.d(TAG, getString(R.string.save_scene_success_toast));
            profile.scene = currentPosition;
            sendManager.sendNeedReturn(commandManager.genSwitchSceneCommand(currentPosition),
                    SendManager.TYPE_NORMAL_COMMEND);
        } else {
            ToastUtil.ToastLong(getActivity(), R.string.save_scene_failed_toast);
            LogUtil.d(TAG, getString(R.string.save_scene_failed_toast));
        }
        isInSaveProcess = false;
        progressDialog.dismiss();
    }

    /**
     * Builds the settings commands in send order: main volume, then sub volume addressed by
     * channelNumber, then for each channel its high-pass, low-pass, gain, delay and every EQ band.
     * With 8 channels of 10 bands each, that gives 2 + 8 × 14 = 114 commands. channelNumber must
     * be at least 1, since channels[channelNumber - 1] is read.
     */
    private void getAllSettingsCommand(Profile profile) {
        otherCommands.clear();
        totalDSPLength = 0;
        otherCommands.add(commandManager.getGainCmd(DSPConstants.VOLUME_MAIN, profile.mainVolume, profile.mainVolumeMute,
                profile.channels[0].phase));
        otherCommands.add(commandManager.getGainCmd(profile.channelNumber, profile.subVolume, MuteStatus.UN_MUTE,
                profile.channels[profile.channelNumber - 1].phase));
        for (int i = 0; i < profile.channelNumber; i++) {
            Channel channel = profile.channels[i];
            otherCommands.add(commandManager.getHpfCmd(i, channel.crossover.getHPBypass(),
                    channel.crossover.getHPFs(), channel.crossover.getHPSlope(),
                    channel.crossover.getHPType()));
            otherCommands.add(commandManager.getLpfCmd(i, channel.crossover.getLPBypass(),
                    channel.crossover.getLPFs(),
                    channel.crossover.getLPSlope(),
                    channel.crossover.getLPType()));
            // Channel gains use ids from 1, while the crossover, delay and EQ commands use the
            // zero-based index; EQ bands are numbered from 1.
            otherCommands.add(commandManager.getGainCmd(i + 1, channel.gain, channel.mute,
                    channel.phase));
            otherCommands.add(commandManager.getDelayCmd(i, channel.delay));

            for (int j = 0; j < channel.eqArray.length; j++) {
                otherCommands.add(commandManager.getEqCmd(i, j + 1, channel.eqArray[j].freq,
                        channel.eqArray[j].eqFactor,
                        channel.eqArray[j].eqGain));
            }
        }
        totalDspCommand = otherCommands.size();
        // Payload length excludes the 4 framing bytes of each command
        for (byte[] dspByte : otherCommands) {
            // A 12-byte command, for example, adds 8.
            totalDSPLength += dspByte.length - 4;
        }
        LogUtil.d(TAG, "getAllSettingsCommand finish" +
                " totalDspCommand=" + totalDspCommand +
                ",totalDSPLength=" + totalDSPLength);
    }

    /**
     * Serialises the coefficient structure, keeps its full length for step 5, and wraps each
     * 64-byte piece in a package command.
     */
    private void getFilePackageCommand() {
        fileCommands.clear();
        byte[] writeOutPutStruct = commandManager.convertDspCeoffStructToByteArray(dspCeoff);
        totalFileLength = writeOutPutStruct.length;
        List<List<Byte>> nPackageList = splitFilePackage(writeOutPutStruct);
        totalFileCommand = nPackageList.size();
        for (List<Byte> file : nPackageList) {
            fileCommands.add(commandManager.getDspCeoffFilePacakgeCommand(file));
        }
        LogUtil.d("DspCommand", "totalFileLength=" + totalFileLength
                + ",totalFileCommand=" + totalFileCommand);
    }
    /**
     * Splits the array into 64-byte pieces with a shorter last piece. 150 bytes give 150 / 64 + 1
     * = 3 pieces of 64, 64 and 22 bytes; 128 bytes give exactly 2; an empty array gives no pieces.
     */
    private List<List<Byte>> splitFilePackage(byte[] dspCoeff) {
        int size;
        if (dspCoeff.length % 64 == 0) {
            size = dspCoeff.length / 64;
        } else {
            size = (dspCoeff.length / 64) + 1;
        }
        LogUtil.d(TAG, "split package size :" + size + ", origin array length :" +
                dspCoeff.length);
        int index = 0;
        List<List<Byte>> nPackage = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            List<Byte> list = new ArrayList<>();
            for (int j = 0; j < 64; j++) {
                // Once the input runs out, the break closes the last, short piece.
                if (index < dspCoeff.length) {
                    list.add(dspCoeff[index++]);
                } else {
                    break;
                }
            }
            nPackage.add(list);
        }
        return nPackage;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Undoes the screen flag and the receiver registration made in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getActivity().unregisterReceiver(receiveDataReceiver);
    }

    /**
     * Row titles come from a string array resource. Adapter indexes exclude the header, so row i
     * shows profile.sceneState[i], the same index a save of that row writes.
     */
    private class ProfileBurnAdapter extends BaseAdapter {
        String[] profileList;

        public ProfileBurnAdapter() {
            profileList = getResources().getStringArray(R.array.profile_burn_list);
        }

        @Override
        public int getCount() {
            return profileList.length;
        }

        @Override
        public Object getItem(int i) {
            return profileList[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ProfileBurnViewHolder holder;
            // Row views are reused, but the two text views are looked up again on every call, so
            // the holder is always refilled.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_profile_burn,
                        viewGroup, false);
                holder = new ProfileBurnViewHolder();
            } else {
                holder = (ProfileBurnViewHolder) view.getTag();
            }
            holder.profileTitle = (TextView) view.findViewById(R.id.profile_title);
            holder.profileStatus = (TextView) view.findViewById(R.id.profile_status);
            holder.profileTitle.setText(profileList[i]);
            // A value of 0 shows as not saved; any other value shows as saved.
            holder.profileStatus.setText(profile.sceneState[i] == 0
                    ? R.string.profile_burn_status_not_saved
                    : R.string.profile_burn_status_saved);
            view.setTag(holder);
            return view;
        }
    }

    private class ProfileBurnViewHolder {
        TextView profileTitle;
        TextView profileStatus;
    }
}
