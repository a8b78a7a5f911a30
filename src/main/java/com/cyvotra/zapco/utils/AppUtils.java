package com.cyvotra.zapco.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.cyvotra.zapco.dsp.DspCommandManager;
import com.cyvotra.zapco.dsp.ReceiveReport;
import com.torbemex.zapco.BuildConfig;

/**
 * App-wide switches, storage paths and small helpers around the device link.
 */
public class AppUtils {

    public static final boolean IS_DEBUG = BuildConfig.DEBUG;

    /**
     * The app's folder on external storage.
     */
    public static final String APP_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + BuildConfig.APPLICATION_ID;

    /**
     * Folder of the .ceoff setting files, directly inside APP_PATH, without a trailing slash.
     */
    public static final String FILE_PATH = APP_PATH + "/ceoff";

    /**
     * Parses a (possibly still incomplete) device reply into {@code report}; returns
     * {@code report} when the parser gives nothing back.
     */
    public static ReceiveReport DSP_ParseRespone(byte[] buf, ReceiveReport report) {
        ReceiveReport result = new DspCommandManager().parseResponse(buf, buf.length, report);
        return result != null ? result : report;
    }

    /**
     * The native parser keeps no bytes between calls (the caller passes the whole reply gathered
     * so far each time), so it is always ready for a new reply and there is nothing to reset.
     */
    public static void initCmdBuff() {
    }

    /**
     * Hex dump for logs, e.g. "AA 55 03".
     */
    public static String getHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(ByteUtils.getHexString(data[i]));
        }
        return sb.toString();
    }

    /**
     * True when the device name starts (case-sensitively) with one of the DSP base names.
     */
    public static boolean isGsoundDevice(String name) {
        if (name == null) {
            return false;
        }
        return name.startsWith(Common.DSP_BASE_NAME1)
                || name.startsWith(Common.DSP_BASE_NAME2)
                || name.startsWith(Common.DSP_BASE_NAME3)
                || name.startsWith(Common.DSP_BASE_NAME4)
                || name.startsWith(Common.DSP_BASE_NAME5);
    }

    /**
     * The package's versionName, or "" when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Moves the task to the back without finishing it, so the Bluetooth link stays up.
     */
    public static void hideFromForeground(Activity activity) {
        activity.moveTaskToBack(true);
    }
}
