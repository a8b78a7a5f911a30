/*
 * Keeps process-wide state for the app: on start it creates the app folders, registers a crash
 * handler in debug builds only, creates the AppInfo and Profile, and stores itself where the
 * static get() can return it. It also loads the slope strings, prepares the DSPConstants tables
 * and gives channelEqList eight empty slots. initHpLpSlopeArr reads appInfo and
 * profile.channelNumber, so those must be set before it is called.
 */
package com.cyvotra.zapco;

import android.app.Application;

import com.torbemex.zapco.R;
import com.cyvotra.zapco.dsp.DSPConstants;
import com.cyvotra.zapco.entity.AppInfo;
import com.cyvotra.zapco.entity.EqItem;
import com.cyvotra.zapco.entity.Profile;
import com.cyvotra.zapco.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GsoundApplication extends Application {

    /**
     * Set in onCreate, so get() returns null before the application has been created.
     */
    private static GsoundApplication application;

    public int output = -1;

    public Profile profile;

    public List<Integer> debugList = new ArrayList<>();

    /**
     * Eight entries until initHpLpSlopeArr replaces the array with one of profile.channelNumber
     * entries.
     */
    public boolean[] multiCurveSelected = new boolean[8];

    public boolean[] sideEqChecked = new boolean[8];

    public boolean isOutputLock = true; //是否输出锁定
    public List<Integer> showCurveList = new ArrayList<>(); // EQCurve 多EQ UI展示List

    private AppInfo appInfo;
    private String[] hpLpSlopeArr;

    private int currActivityType;

    public List<ArrayList<EqItem>> channelEqList;

    public void onCreate() {
        super.onCreate();
        // mkdirs also creates any missing parent folders.
        File parent = new File(AppUtils.APP_PATH);
        if (!parent.exists()) {
            parent.mkdirs();
        }

        File file = new File(AppUtils.FILE_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }

        if (AppUtils.IS_DEBUG) {
            CrashHandler.getInstance().init(this);
        }

        appInfo = new AppInfo();
        profile = new Profile();
        application = this;
        // Starts with the six-channel list; initHpLpSlopeArr picks the list again once the device
        // type is known.
        hpLpSlopeArr = getResources().getStringArray(R.array.hp_lp_slope_array_6ch);
        DSPConstants.initInputs();
        DSPConstants.initSourceOrderMap();

        // Eight null entries, so channels 0 to 7 can be read or replaced by index right away.
        channelEqList = new ArrayList<>();
        for (int i = 0; i < 8; i ++) {
            channelEqList.add(null);
        }

    }

    public static GsoundApplication get() {
        return application;
    }

    public AppInfo getAppInfo() {
        if (appInfo == null) {
            appInfo = new AppInfo();
        }
        return appInfo;
    }

    public String[] getHpLpSlopeArr() {
        if (hpLpSlopeArr == null) {
            // One-entry fallback for a call made before onCreate has loaded the array.
            hpLpSlopeArr = new String[]{"OFF"};
        }
        return hpLpSlopeArr;
    }

    public void initHpLpSlopeArr() {
        if (appInfo.isSixChannelDevice()) {
            hpLpSlopeArr = getResources().getStringArray(R.array.hp_lp_slope_array_6ch);
        } else {
            hpLpSlopeArr = getResources().getStringArray(R.array.hp_lp_slope_array);
        }
        // Any earlier curve selections are dropped, because the new array starts all false.
        multiCurveSelected = new boolean[profile.channelNumber];
    }

    public int getHpLpSlopeNum() {
        // Unlike getHpLpSlopeArr, this has no fallback for a null array.
        return hpLpSlopeArr.length;
    }

    public int getCurrActivityType() {
        return currActivityType;
    }

    public void setCurrActivityType(int currActivityType) {
        this.currActivityType = currActivityType;
    }
}
