/*
 * Shows a string resource as a long toast through the platform Toast API.
 */
package com.cyvotra.zapco.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts from string resources.
 */
public class ToastUtil {

    public static void ToastLong(Context context, int resId) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
