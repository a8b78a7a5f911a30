package com.cyvotra.zapco.dsp;

import android.text.TextUtils;

import com.cyvotra.zapco.utils.ByteUtils;
import com.cyvotra.zapco.utils.LogUtil;

import java.util.List;

/**
 * Builds raw device commands; each payload is wrapped by the native DSPGenWriteDataCmd before it
 * is returned.
 */
public class DspCommandManager {
    private String TAG = DspCommandManager.class.getSimpleName();

    private DSPJni dspJni = DSPJni.getInstance();

    public byte[] getPasswordCmd() {
        byte[] command = {0x03, 0x51, 0x09};
        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }

    /**
     * 清除密码
     *
     * @return CMD
     */
    public byte[] cleanUpPassword() {
        // Same 11-byte 0x03 0x50 layout as setPassword, with the nine data bytes left at their
        // default.
        byte[] command = new byte[11];
        command[0] = 0x03;
        command[1] = 0x50;
        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }

    /**
     * 0x03 0x50 Password[0] Password[1] Password[2] Phone Number[0] Phone Number[1]
     * Phone Number[2] Phone Number[3] Phone Number[4] Phone Number[5]
     *
     * @param password {@link String} 密码
     * @param phone    {@link String} 电话号码
     * @return 密码数据
     */
    public byte[] setPassword(String password, String phone) {
        // Stays null when validation fails, and that null is what the caller gets back.
        byte[] abyData = null;
        // The password must be exactly six digits and the phone one to 12 digits.
        if (TextUtils.isDigitsOnly(password) && TextUtils.isDigitsOnly(phone) && password.length() == 6 && phone.length() != 0 && phone.length() <= 12) {
            byte[] command = new byte[11];
            command[0] = 0x03;
            command[1] = 0x50;
            char[] passwords = password.toCharArray();

            // Two password characters go into each byte, filling command[2] to command[4].
            for (int i = 0; i < 3; i++) {
                command[i + 2] = ByteUtils.getByteFromHighAndLow(passwords[i * 2], passwords[i * 2 + 1]);
            }
            char[] phones = phone.toCharArray();
            char[] newPhones = new char[12];
            // left-pad the phone number to 12 digits
            for (int i = 0; i < newPhones.length - phones.length; i++) {
                // Padding uses the char value 0xa, not a digit character; a 9-digit phone gets 3
                // pad entries.
                newPhones[i] = 0xa;
            }
            for (int i = 0; i < phones.length; i++) {
                newPhones[i + newPhones.length - phones.length] = phones[i];
            }
            // Twelve characters become six bytes in command[5] to command[10], which fills the
            // frame exactly.
            for (int i = 0; i < 6; i++) {
                command[5 + i] = ByteUtils.getByteFromHighAndLow(newPhones[i * 2], newPhones[i * 2 + 1]);
            }
            abyData = dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
        }
        return abyData;
    }

    /**
     * @param position {@link Byte} 地址
     * @return 数据指令
     */
    public byte[] getStep1Command(byte position) {
        byte[] command = new byte[8];
        command[0] = 0x2;
        command[1] = 0x01; // write DspCeoff
        command[2] = 0x0; // start addr high
        // Positions 8 to 15 use 0x07 and positions 0 to 7 use 0x06, each step adding 0x20.
        // Position 9 gives 0x07, 0x20 and channel byte 10. From 16 up, the shifted value wraps
        // past a byte.
        if (position >= 8) {
            command[3] = 0x07;  // start addr
            command[4] = (byte) ((position - 8) << 5);  // start addr low;
        } else {
            command[3] = 0x06;  // start addr
            command[4] = (byte) (position << 5);  // start addr low;
        }
        command[5] = 0x0; // end addr high
        command[6] = (byte) 0x55; // end addr low
        // One-based: position 0 is sent as channel 1.
        command[7] = (byte) (position + 1);  // channel number

        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }

    /**
     * @param length {@link Integer} 长度
     * @return 数据指令
     */
    public byte[] getStep2Command(int length) {
        byte[] command = new byte[4];
        command[0] = 0x2;
        command[1] = 0x06;
        // Big-endian: length 300 gives 0x01, 0x2C; bits above 16 are dropped.
        command[2] = (byte) ((length >> 8) & 0xFF); // data length high
        command[3] = (byte) (length & 0xFF); // data length low
        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }


    /**
     * @param position {@link Integer} 地址
     * @return 数据指令
     */
    public byte[] getStep3Command(int position) {
        byte[] command = new byte[8];
        command[0] = 0x2;
        command[1] = 0x01; // write DspCeoff
        command[2] = 0x0; // start addr high
        // Same layout as getStep1Command, with base 0x04 and 0x05 instead of 0x06 and 0x07.
        if (position >= 8) {
            command[3] = 0x05;  // start addr
            command[4] = (byte) ((position - 8) << 5);  // start addr low;
        } else {
            command[3] = 0x04;  // start addr
            command[4] = (byte) (position << 5);  // start addr low;
        }
        command[5] = 0x0; // end addr high
        command[6] = (byte) 0x55; // end addr low
        command[7] = (byte) (position + 1);  // channel number

        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }

    /**
     * @param length {@link Integer} 长度
     * @return 数据指令
     */
    public byte[] getStep5Command(int length) {
        // Builds the same frame as getStep2Command.
        byte[] command = new byte[4];
        command[0] = 0x2;
        command[1] = 0x06;
        command[2] = (byte) ((length >> 8) & 0xFF); // data length high
        command[3] = (byte) (length & 0xFF); // data length low
        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }

    /**
     * @return 数据指令
     */
    public byte[] getStep6Command() {
        byte[] command = new byte[2];
        command[0] = 0x2;
        command[1] = (byte) 0xFC;
        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }

    /**
     * 把 dsp ceoff  转成  数组
     *
     * @param dspCeoff {@link DspCeoff} 参数
     * @return 数组
     */
    public byte[] convertDspCeoffStructToByteArray(DspCeoff dspCeoff) {
        return dspJni.convertDspCeoffStructToByteArray(dspCeoff);
    }

    /**
     * 保存参数到本地文件
     *
     * @param fileName 本地文件生成地址
     * @param dspCeoff         参数
     * @return 结果
     */
    public int saveProfileToLocalFile(String fileName, DspCeoff dspCeoff) {
        return dspJni.saveProfileToLocalFile(fileName, dspCeoff);
    }


    /**
     * 把本地数据还原成硬件参数
     *
     * @param fileName {@link String} 本地数据
     * @return dspCofff 手机参数
     */
    public DspCeoff readFromLocalFile(String fileName) {
        return dspJni.readFromLocalFile(fileName);
    }

    /**
     * 解析硬件上传的数据
     *
     * @param COMMAND        指令
     * @param iLength        长度
     * @param pDspReceiveMsg 上传内容转换
     * @return ReceiveReport
     */
    public ReceiveReport parseResponse(byte[] COMMAND, int iLength, ReceiveReport pDspReceiveMsg) {
        return dspJni.DSPParseResponse(COMMAND, iLength, pDspReceiveMsg);
    }

    /**
     * 把硬件上传参数 转化成DspCeoff
     *
     * @param command 参数
     * @return DspCeoff
     */
    public DspCeoff parseDspCeoff(byte[] command) {
        return dspJni.DSPParseDspCeoff(command);
    }


    /**
     * @param bypass 0x00 : disable
     * @return CMD
     */
    public byte[] getEQBypassCmd(int bypass) {
        // Passes the int unchanged to the same native call as enableEqCmd.
        return dspJni.DSPEnableEqCmd(bypass).getAbyData();
    }


    /**
     * @param currChannel 通道
     * @param value mS
     * @return CMD
     */
    public byte[] getDelayCmd(int currChannel, double value) {
        LogUtil.d(TAG , "getDelayCmd channel="+currChannel+",delay="+value);
        return dspJni.DSPGetDelayCmd(currChannel, value).getAbyData();
    }

    /**
     * 生成滤波器 滤波系数
     * @param iFilterType 滤波器 种类
     * @param fs 系统采样率
     * @param fc 截止频率
     * @param order 阶数
     * @param type 类型
     * @param dotnum 数组大小
     * @param fNormFreq 频率点
     * @param fAmp 幅值
     */
    public void genFilter(int iFilterType, double fs, double fc, int order, int type, int dotnum, double[] fNormFreq, double[] fAmp) {
        dspJni.GenFilter(iFilterType, fs, fc, order, type, dotnum, fNormFreq, fAmp);
    }

    /**
     * 生成 PEQ 数据坐标
     * @param fs 采样率
     * @param fc 中心频率
     * @param dB 增益
     * @param Q 品质因数
     * @param fNormFreq 频率
     * @param fAmp 幅值
     * @param iDotNums 长度
     */
    public void getPeqDots(double fs, double fc, double dB, double Q, double[] fNormFreq, double[] fAmp, int iDotNums) {
        dspJni.GetPeqDots(fs, fc, dB, Q, fNormFreq, fAmp, iDotNums);
    }

    /**
     * 采样率 fs  频率点 数目  频率点数组地址
     * @param fs 系统采样率
     * @param dotNum 频率点数目
     * @param fNormFreq 频率点
     */
    public void getFreqDots(double fs, double dotNum, double[] fNormFreq) {
        dspJni.GetFreqDots(fs, dotNum, fNormFreq);
    }

    /**
     * 读取当前 source
     *
     * @return CMD
     */
    public byte[] getReadSourceCmd() {
        return dspJni.DSPGetReadSourceCmd().getAbyData();
    }

    /**
     * Save to flash
     *
     * @param prIndex profile id
     * @return CMD
     */
    public byte[] saveParameterCommand(int prIndex) {
        // prIndex 2 makes byte 4 equal 4 and the last byte 3; prIndex 128 wraps byte 4 to 0.
        return genDspCommand(new byte[]{0x2, 0x1, 0x0, 0x6, (byte) (prIndex * 2), 0x0, 0x5, 0x50, (byte) (prIndex + 1)});
    }

    /**
     * @param index  地址
     * @return CMD
     */
    public byte[] getReadProfilesCmd(int index) {
        return dspJni.DSPGetReadProfilesCmd(index).getAbyData();
    }

    public byte[] getReadCurrentProfilesCmd() {
        return dspJni.DSPGetReadCurrentProfilesCmd().getAbyData();
    }

    /**
     * @param enable enable / disable
     * @return CMD
     */
    public byte[] enableEqCmd(boolean enable) {
        return dspJni.DSPEnableEqCmd(enable ? 1 : 0).getAbyData();
    }

    /**
     * @param channel   channel
     * @param band      组别
     * @param frequency 中心频率
     * @param qfacto    品质因数
     * @param gain      增益
     * @return CMD
     */
    public byte[] getEqCmd(int channel, int band , double frequency , float qfacto, double gain) {
        // Going through String keeps the decimal the user sees: 0.7f becomes 0.7 rather than
        // 0.699999988079071.
        double qfacto2 = Double.parseDouble(String.valueOf(qfacto));
        LogUtil.d(TAG , "getEqCmd channel="+channel+",band="+band+",frequency="+frequency+",qfacto="+qfacto2+",gain="+gain);
        return dspJni.DSPGetEqCmd(channel, band ,frequency , qfacto2, gain).getAbyData();
    }

    /**
     * @param currChannel 通道
     * @param bypass      bypass
     * @param type        类型
     * @param hpfs        频率
     * @param slope       slope
     * @return CMD
     */
    public byte[] getHpfCmd(int currChannel, int bypass, double hpfs, int slope, int type) {
        LogUtil.d(TAG, "DSPGetHpfCmd currChannel=" + currChannel + ",bypass=" + bypass + ",type=" + type + ",hpfs=" + hpfs + ",slope=" + slope);
        return dspJni.DSPGetHpfCmd(currChannel, bypass, hpfs, slope, type).getAbyData();
    }

    /**
     * @param currChannel 通道
     * @param bypass      bypass
     * @param type        类型
     * @param lpfs        频率
     * @param slope       slope
     * @return CMD
     */
    public byte[] getLpfCmd(int currChannel, int bypass, double lpfs, int slope, int type) {
        LogUtil.d(TAG, "DSPGetLpfCmd currChannel=" + currChannel + ",bypass=" + bypass + ",type=" + type + ",lpfs=" + lpfs + ",slope=" + slope);
        return dspJni.DSPGetLpfCmd(currChannel, bypass, lpfs, slope, type).getAbyData();
    }

    /**
     * @param currChannel 通道
     * @param value       value
     * @param muteStatus  mute
     * @param phase       phase
     * @return CMD
     */
    public byte[] getGainCmd(int currChannel, double value, int muteStatus, int phase) {
        LogUtil.d(TAG, "getGainCmd currChannel=" + currChannel + ",value=" + value + ",muteStatus=" + muteStatus + ",phase=" + phase);
        return dspJni.DSPGetGainCmd(currChannel, value, muteStatus, phase).getAbyData();
    }

    /**
     * @param channel 通道
     * @param value   input
     * @return CMD
     */
    public byte[] getCHRemapCmd(int channel, int value) {
        LogUtil.d(TAG, "getCHRemapCmd channel=" + channel + ",input=" + value);
        return dspJni.DSPGetCHRemapCmd(channel, value).getAbyData();
    }

    /**
     * 握手指令
     *
     * @return CMD
     */
    public byte[] genHandShakeCommand() {
        return genDspCommand(new byte[]{0x03, 0x08});
    }

    /**
     * 初始化指令
     *
     * @return CMD
     */
    public byte[] genInitCommand() {
        return genDspCommand(new byte[]{0x03, 0x20});
    }

    /**
     * 获取当前 位置
     *
     * @return CMD
     */
    public byte[] getPositionsCommand() {
        return genDspCommand(new byte[]{0x02, (byte) 0xFE});
    }

    /**
     * 切换 source
     *
     * @param source 0 : opt  1 : coax  2 : bt  3 : aux  4 : ch_l  5 : ch_h
     * @return CMD
     */
    public byte[] genSwitchSourceCommand(byte source) {
        // Expected to be one of the SOURCE_ codes 0 to 5 listed above.
        LogUtil.d(TAG, "genSwitchSourceCommand source=" + source);
        return genDspCommand(new byte[]{0x01, source});
    }

    /**
     * 切换  场景
     *
     * @param scene 场景
     * @return CMD
     */
    public byte[] genSwitchSceneCommand(int scene) {
        // Only the low 8 bits of scene are sent, e.g. 256 becomes 0.
        return genDspCommand(new byte[]{0x02, (byte) 0xE0, (byte) scene});
    }

    /**
     * 低音音量
     *
     * @param volume 音量
     * @return CMD
     */
    @Deprecated
    public byte[] genSetBassVolumeCommand(int volume) {
        // Only the low 8 bits of volume are kept.
        return genDspCommand(new byte[]{0x01, 0x01, (byte) volume});
    }

    /**
     * 主音量
     *
     * @param volume 音量
     * @return CMD
     */
    @Deprecated
    public byte[] genSetMainVolumeCommand(int volume) {
        return genDspCommand(new byte[]{0x01, 0x02, (byte) volume});
    }

    /**
     * 生成 指令
     *
     * @param temp 参数
     * @return bytes
     */
    public byte[] genDspCommand(byte[] temp) {
        // The length is cast to byte, so payloads longer than 127 bytes pass a negative count,
        // e.g. 200 becomes -56.
        return dspJni.DSPGenWriteDataCmd(temp, (byte) temp.length).getAbyData();
    }

    /**
     * 根据传来的参数  转换成DSP PACKAGE 包
     *
     * @param filePackage 单包数据
     * @return 获取所有参数
     */
    public byte[] getDspCeoffFilePacakgeCommand(List<Byte> filePackage) {
        // Inserts the 0x04 header into the caller's own list, so passing the same list twice adds
        // two headers. A null element throws on unboxing.
        filePackage.add(0, (byte) 0x04);
        byte[] command = new byte[filePackage.size()];
        for (int i = 0; i < filePackage.size(); i++) {
            command[i] = filePackage.get(i);
        }
        return dspJni.DSPGenWriteDataCmd(command, (byte) command.length).abyData;
    }
}
