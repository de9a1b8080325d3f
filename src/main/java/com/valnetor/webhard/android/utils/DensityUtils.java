package com.valnetor.webhard.android.utils;

import android.content.Context;

/**
 * Converts between density-independent pixels and pixels.
 */
public class DensityUtils {

    /**
     * dp in pixels of the current screen density, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
