package com.valnetor.webhard.android.utils;

import java.text.DecimalFormat;

/**
 * Readable file sizes.
 */
public class FileSizeUtils {

    private static final String[] UNITS = { "B", "KB", "MB", "GB" };

    /**
     * Bytes in the largest unit (of 1024) that keeps the number at 1 or more, with at most one
     * decimal, e.g. 1572864 gives "1.5 MB". Zero and less give "0 B".
     */
    public static String fileSizeFormatter(long size) {
        double value = Math.max(size, 0);
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
    }
}
