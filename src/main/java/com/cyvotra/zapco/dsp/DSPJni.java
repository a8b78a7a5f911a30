package com.cyvotra.zapco.dsp;

/**
 * Singleton bridge to the native "dsp" library; every method other than getInstance is implemented
 * there.
 */
public class DSPJni {

    static {
        // Runs once at class initialization; if the library cannot be loaded, loadLibrary throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("dsp");
    }

    private static DSPJni dspJni = null;

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private DSPJni() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards; the object holds
     * no state of its own.
     */
    public static DSPJni getInstance() {
        if (dspJni == null) {
            dspJni = new DSPJni();
        }

        return dspJni;
    }

    /**
     * 解析设备返回的数据，填充到结构体
     *
     * @param COMMAND        指令数组
     * @param iLength        数组长度
     * @param pDspReceiveMsg 需要填充的结构名称
     * @return 解析结果 报文
     */
    public native ReceiveReport DSPParseResponse(byte[] COMMAND, int iLength, ReceiveReport pDspReceiveMsg);

    /**
     * Builds a DspCeoff from raw device bytes; DspCommandManager.parseDspCeoff forwards its
     * argument here unchanged.
     */
    public native DspCeoff DSPParseDspCeoff(byte[] COMMAND);


    /**
     * 根据数组生成发往设备的写数据命令
     *
     * @param byteArray 指令数组
     * @param byteNum   数组长度
     * @return CmdFrame 构造体
     */
    public native CmdFrame DSPGenWriteDataCmd(byte[] byteArray, byte byteNum);

    /**
     * 生成滤波器幅频数据
     */
    public native void GenFilter
    (
            int iFilterType,
            double fs,
            double fc,
            int order,
            int type,
            int dotnum,
            double fNormFreq[],
            double fAmp[]
    );


    /**
     * 根据FS 生成对数坐标
     *
     * @param fs       fs
     * @param dotNum   点数
     * @param fNormFreq 坐标
     */
    public native void GetFreqDots(double fs, double dotNum, double[] fNormFreq);

    /**
     * 根据FS 生成 pEQ 坐标
     *
     * @param fs        系统  采样率
     * @param fc        中心频率
     * @param dB        增益
     * @param Q         PEQ品质因数
     * @param fNormFreq 频率
     * @param fpeqAmp   增益
     * @param dotNums   点数
     */
    public native void GetPeqDots(double fs, double fc, double dB, double Q, double[] fNormFreq, double[] fpeqAmp, int dotNums);

    /**
     * 需要计算 CRC
     *
     * @param dspCeoff DspCeoff
     * @return crc
     */
    public native int getDspCeoffCrc(DspCeoff dspCeoff);

    /**
     * 保存参数到本地文件
     * @param fileex1 路径
     * @param ceoff dsp 参数  ceoff
     * @return 结果
     */
    public native int saveProfileToLocalFile(String fileex1, DspCeoff ceoff);

    /**
     * 从本地文件读取参数
     * @param fileex1 文件
     * @return  DspCeoff
     */
    public native DspCeoff readFromLocalFile(String fileex1);

    /**
     * dsp ceoff
     * @param dspCeoff dsp Ceoff
     * @return bytes
     */
    public native byte[] convertDspCeoffStructToByteArray(DspCeoff dspCeoff);

    /**
     * 读取 profile 指令
     * @param iChildType profile 序号
     * @return CmdFrame
     */
    public native CmdFrame DSPGetReadProfilesCmd(int iChildType);

    /**
     * 获取当前acitve 指令
     * @return CmdFrame
     */
    public native CmdFrame DSPGetReadCurrentProfilesCmd();

    /**
     * 获取当前source
     * @return CmdFrame
     */
    public native CmdFrame DSPGetReadSourceCmd();

    /**
     * EQ Cmd
     * @param iEnable 0x00 : disable
     * @return CmdFrame
     */
    public native CmdFrame DSPEnableEqCmd(int iEnable);

    /**
     * EQCmd
     * @param currChannel currChannel
     * @param band        band
     * @param frequency   frequency
     * @param qfacto      qfacto
     * @param gain        gain
     * @return  CmdFrame
     */
    public native CmdFrame DSPGetEqCmd(int currChannel , int band , double frequency , double qfacto , double gain);


    /**
     * 设置延迟
     * @param currChannel currChannel
     * @param delay    delay
     * @return CmdFrame
     */
    public native CmdFrame DSPGetDelayCmd(int currChannel, double delay);

    /**
     * 设置高通
     * @param currChannel currChannel
     * @param bypass      bypass
     * @param hpfs        hpfs
     * @param slope       slope
     * @param type        type
     * @return CmdFrame
     */
    public native CmdFrame DSPGetHpfCmd(int currChannel, int bypass, double hpfs, int slope, int type);
    /**
     * 设置低通
     * @param currChannel currChannel
     * @param bypass      bypass
     * @param lpfs        lpfs
     * @param slope       slope
     * @param type        type
     * @return CmdFrame
     */
    public native CmdFrame DSPGetLpfCmd(int currChannel, int bypass, double lpfs, int slope, int type);

    /**
     * 增益Cmd
     * @param currChannel currChannel
     * @param value       value
     * @param muteStatus  muteStatus
     * @param phase       phase
     * @return CmdFrame
     */
    public native CmdFrame DSPGetGainCmd(int currChannel, double value, int muteStatus, int phase);


    /**
     * Channel Remap
     * @param currChannel currChannel
     * @param value       值
     * @return CmdFrame
     */
    public native CmdFrame DSPGetCHRemapCmd(int currChannel, int value);


}
