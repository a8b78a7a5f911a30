package com.cyvotra.zapco.utils;

import android.content.Context;

/**
 * Converts dimensions for views that size themselves in code.
 */
public class UiUtils {

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
