/*
 * Holds shared lookup tables and limits for the DSP screens. It covers the EQ frequency grid and
 * its ranges, device numbers, eight-entry per-output default tables, source codes with their
 * paired order bytes, and per-device input lists. The two lookup maps start empty.
 * initSourceOrderMap and initInputs must run before sourceOrderMap or getInputs are used, or every
 * lookup returns null. Both init methods clear their maps before filling them, so calling them
 * again rebuilds the same contents.
 */
package com.cyvotra.zapco.dsp;

import com.cyvotra.zapco.utils.LogUtil;

import java.util.HashMap;

public class DSPConstants {
    // 默认频率点
    public static final int[] EQ_FREQS = new int[]{
            20,
            25,
            31,
            40,
            50,
            63,
            80,
            100,
            125,
            160,
            200,
            250,
            315,
            400,
            500,
            630,
            800,
            1000,
            1250,
            1600,
            2000,
            2500,
            3150,
            4000,
            5000,
            6300,
            8000,
            10000,
            12500,
            16000,
            20000
    };

    // EQ Select
    public static final int EQ_POINTER_COUNT = 512;
    /**
     * These are the frequency, gain and Q bounds for one EQ band; EQ_FREQ_MIN and EQ_FREQ_MAX
     * equal the first and last entries of EQ_FREQS.
     */
    public static final int EQ_FREQ_MIN = 20;
    public static final int EQ_FREQ_MAX = 20000;
    public static final int EQ_GAIN_MIN = -18;
    public static final int EQ_GAIN_MAX = 12;
    public static final float EQ_FACTOR_MIN = 0.5f;
    public static final float EQ_FACTOR_MAX = 9f;

    /**
     * These device numbers are the switch cases in getInputs; any other number falls back to the
     * GS6822 table.
     */
    public static final int DEVICE_NO_GS6822 = 33;
    public static final int DEVICE_NO_GS4822 = 2;
    public static final int DEVICE_NO_GS4800 = 3;
    public static final int DEVICE_NO_GS4600 = 4;
    public static final int DEVICE_NO_GS4801 = 5;

    public static int[] output8Channel = new int[]{1, 1, 3, 3, 0, 0, 5, 5};

    /**
     * Maps each SOURCE_* code, widened to int, to its SOURCE_ORDER_* byte; for example, SOURCE_BT
     * 2 maps to 0x53. It stays empty until initSourceOrderMap runs.
     */
    public static HashMap<Integer, Byte> sourceOrderMap = new HashMap<>();
    /**
     * These are per-device maps from source code to an array of input indices. A source with no
     * entry gives null from getInputs, for example SOURCE_CH_L on GS6822 or SOURCE_OPT on GS4800.
     */
    private static HashMap<Integer, int[]> InputMapObject6822 = new HashMap<>();
    private static HashMap<Integer, int[]> InputMapObject4822 = new HashMap<>();
    private static HashMap<Integer, int[]> InputMapObject4800 = new HashMap<>();
    private static HashMap<Integer, int[]> InputMapObject4600 = new HashMap<>();
    private static HashMap<Integer, int[]> InputMapObject4801 = new HashMap<>();

    public static int[] delayOutputs = {19, 20, 1, 7, 13, 16, 22, 23};

    /**
     * Has 25 entries, the same count as chInputStateBtSource and as the indices 0 to 24 covered by
     * the *Outputs arrays below.
     */
    public static int[] mutualOutputGroup = {0, 4, 2, 1, 6, 3, 7, 4, 2, 1, 6, 3, 7,
            4, 1, 7, 4, 1, 7, 4, 1, 7, 4, 2, 1};

    /**
     * hpFrequency, lpFrequency, hpSlopes, lpSlopes and hplpType are parallel eight-entry tables
     * read at the same index. For example, index 3 gives HP 80 and LP 4000 with slope 4 on both,
     * and indices 5 to 7 give HP 20 at slope 0 and LP 80 at slope 4.
     */
    public static int[] hpFrequency = {20, 4000, 500, 80, 100, 20, 20, 20};
    public static int[] lpFrequency = {20000, 20000, 4000, 4000, 20000, 80, 80, 80};

    public static int[] hpSlopes = {4, 4, 4, 4, 4, 0, 0, 0};
    public static int[] lpSlopes = {0, 0, 0, 4, 0, 4, 4, 4};

    public static int[] hplpType = {3, 3, 3, 3, 3, 3, 3, 3};

    /**
     * Both arrays have eight entries. input8Default alternates 1 and 2, while input8DefaultMain
     * switches to the single-bit values 4, 8, 16 and 32 from the fifth entry.
     */
    public static int[] input8DefaultMain = {1, 2, 1, 2, 4, 8, 16, 32};
    public static int[] input8Default = {0x01, 0x02, 0x01, 0x02, 0x01, 0x02, 0x01, 0x02};

    public static final int VOLUME_MAIN = 0;

    public static final int VOLUME_CH_1 = 0x01;
    public static final int VOLUME_CH_2 = 0x02;
    public static final int VOLUME_CH_3 = 0x03;
    public static final int VOLUME_CH_4 = 0x04;
    public static final int VOLUME_CH_5 = 0x05;
    public static final int VOLUME_CH_6 = 0x06;
    public static final int VOLUME_CH_7 = 0x07;
    public static final int VOLUME_CH_8 = 0x08;

    /**
     * The range 0 to 8 spans VOLUME_MAIN plus VOLUME_CH_1 through VOLUME_CH_8.
     */
    public static final int CHANNEL_MIN = 0x00;
    public static final int CHANNEL_MAX = 0x08;

    public static final int CHANNEL_GAIN_MAX = 60;

    /**
     * These are the source codes that genSwitchSourceCommand sends and that key both
     * sourceOrderMap and the per-device input maps.
     */
    public static final byte SOURCE_OPT = 0x00;
    public static final byte SOURCE_COAX = 0x01;
    public static final byte SOURCE_BT = 0x02;
    public static final byte SOURCE_AUX = 0x03;
    public static final byte SOURCE_CH_L = 0x04;
    public static final byte SOURCE_CH_H = 0x05;

    /**
     * Each order byte is 0x51 plus its SOURCE code; for example, SOURCE_AUX 0x03 pairs with 0x54.
     */
    public static final byte SOURCE_ORDER_OPT = 0x51;
    public static final byte SOURCE_ORDER_COAX = 0x52;
    public static final byte SOURCE_ORDER_BT = 0x53;
    public static final byte SOURCE_ORDER_AUX = 0x54;
    public static final byte SOURCE_ORDER_CH_L = 0x55;
    public static final byte SOURCE_ORDER_CH_H = 0x56;

    public static int[] chInputStateBtSource = {
            0, 1, 1, 1, 1, 1, 1,
            2, 2, 2, 2, 2, 2,
            1, 1, 1,
            2, 2, 2,
            3, 3, 3,
            1, 2, 3
    };

    /**
     * Together these groups cover indices 0 to 24 with no overlap, with 0 alone in emptyOutputs.
     */
    public static int[] emptyOutputs = {0};
    public static int[] frontLeftOutputs = {1, 2, 3, 4, 5, 6};
    public static int[] frontRightOutputs = {7, 8, 9, 10, 11, 12};
    public static int[] rearLeftOutputs = {13, 14, 15};
    public static int[] rearRightOutputs = {16, 17, 18};
    public static int[] centerOutputs = {19, 20, 21};
    public static int[] subOutputs = {22, 23, 24};

    /**
     * Clearing first means repeated calls leave exactly six entries.
     */
    public static void initSourceOrderMap() {
        sourceOrderMap.clear();
        sourceOrderMap.put((int) SOURCE_OPT, SOURCE_ORDER_OPT);
        sourceOrderMap.put((int) SOURCE_COAX, SOURCE_ORDER_COAX);
        sourceOrderMap.put((int) SOURCE_BT, SOURCE_ORDER_BT);
        sourceOrderMap.put((int) SOURCE_AUX, SOURCE_ORDER_AUX);
        sourceOrderMap.put((int) SOURCE_CH_L, SOURCE_ORDER_CH_L);
        sourceOrderMap.put((int) SOURCE_CH_H, SOURCE_ORDER_CH_H);
    }

    /**
     * Each device gets only the sources put here. For example, GS4600 and GS4801 have no OPT, COAX
     * or AUX entries, and GS6822 has no CH_L entry.
     */
    public static void initInputs() {
        InputMapObject6822.clear();
        InputMapObject6822.put((int) SOURCE_OPT, new int[]{0, 1});
        InputMapObject6822.put((int) SOURCE_COAX, new int[]{0, 1});
        InputMapObject6822.put((int) SOURCE_BT, new int[]{0, 1});
        InputMapObject6822.put((int) SOURCE_AUX, new int[]{0, 1});
        InputMapObject6822.put((int) SOURCE_CH_H, new int[]{0, 1, 2, 3, 4, 5});

        InputMapObject4822.clear();
        InputMapObject4822.put((int) SOURCE_OPT, new int[]{0, 1, 2, 3});
        InputMapObject4822.put((int) SOURCE_COAX, new int[]{0, 1, 2, 3});
        InputMapObject4822.put((int) SOURCE_BT, new int[]{0, 1});
        InputMapObject4822.put((int) SOURCE_CH_L, new int[]{0, 1, 2, 3, 4, 5});
        InputMapObject4822.put((int) SOURCE_CH_H, new int[]{0, 1, 2, 3, 4, 5});

        InputMapObject4800.clear();
        InputMapObject4800.put((int) SOURCE_CH_L, new int[]{0, 1, 2, 3, 4, 5});
        InputMapObject4800.put((int) SOURCE_CH_H, new int[]{0, 1, 2, 3, 4, 5});

        InputMapObject4600.clear();
        InputMapObject4600.put((int) SOURCE_BT, new int[]{0, 1});
        InputMapObject4600.put((int) SOURCE_CH_L, new int[]{0, 1, 2, 3});
        InputMapObject4600.put((int) SOURCE_CH_H, new int[]{0, 1, 2, 3});

        InputMapObject4801.clear();
        InputMapObject4801.put((int) SOURCE_BT, new int[]{0, 1});
        InputMapObject4801.put((int) SOURCE_CH_L, new int[]{0, 1, 2, 3});
        InputMapObject4801.put((int) SOURCE_CH_H, new int[]{0, 1, 2, 3});
    }

    /**
     * Picks the table by device number, then looks up the source. It returns the stored array
     * itself, so writing into it changes the table. It returns null if initInputs has not run or
     * the source has no entry. For example, getInputs(3, 2) finds no SOURCE_BT in the GS4800 map
     * and returns null.
     */
    public static int[] getInputs(int deviceNo, int source) {
        LogUtil.d(DSPConstants.class.getSimpleName(), "getInputs deviceNo=" + deviceNo + ",source=" + source);
        switch (deviceNo) {
            case DSPConstants.DEVICE_NO_GS6822:
                return InputMapObject6822.get(source);
            case DSPConstants.DEVICE_NO_GS4822:
                return InputMapObject4822.get(source);
            case DSPConstants.DEVICE_NO_GS4800:
                return InputMapObject4800.get(source);
            case DSPConstants.DEVICE_NO_GS4600:
                return InputMapObject4600.get(source);
            case DSPConstants.DEVICE_NO_GS4801:
                return InputMapObject4801.get(source);
            default:
                return InputMapObject6822.get(source);
        }
    }

    /**
     * The delay limit is 15 ms. At 34 cm per ms that gives 510 cm, and at 13.3858 inches per ms it
     * gives about 200.8 inches.
     */
    public static final float DELAY_MS_MAX = 15.0f;
    public static final float DELAY_CM_MAX = DELAY_MS_MAX * 34;
    public static final float DELAY_INCH_MAX = DELAY_MS_MAX * 13.3858f;
    public static final float MS2CM = 34.0f;
    public static final float MS2Inch = 13.3858f;
    /**
     * 0.3937 is about 13.3858 / 34, so converting ms to cm and then to inches agrees with MS2Inch.
     */
    public static final float CM2Inch = 0.3937f;
}
