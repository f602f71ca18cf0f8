/*
 * Tells device manufacturers apart by a case-insensitive exact match on Build.MANUFACTURER, read
 * through SystemUtils; an empty or null manufacturer never matches.
 */
package com.galveren.sloth;

import android.text.TextUtils;

public class VendorUtils {

    public static boolean isHuawei() {
        String manufacturer = SystemUtils.getManufacturer();
        if (! TextUtils.isEmpty(manufacturer) && manufacturer.equalsIgnoreCase("HUAWEI")) {
            return true;
        }
        return false;
    }

    public static boolean isSamsung() {
        String manufacturer = SystemUtils.getManufacturer();
        if (! TextUtils.isEmpty(manufacturer) && manufacturer.equalsIgnoreCase("SAMSUNG")) {
            return true;
        }
        return false;
    }
}
