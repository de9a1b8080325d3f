package com.valnetor.webhard.android.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of {@link DeviceInfo#checkPermissions} and {@link DeviceInfo#requestPermissions}. The
 * caller creates it empty and the check fills it in.
 */
public class PermissionResult {

    /**
     * GRANTED: every permission is granted. REQUEST: some are missing and can still be asked for.
     * REJECT: some are missing and were refused with "don't ask again".
     */
    public enum Status {
        GRANTED,
        REQUEST,
        REJECT
    }

    public Status status;

    /**
     * The permissions of the checked list that are not granted, in list order.
     */
    public List<String> deniedPermissions = new ArrayList<>();
}
