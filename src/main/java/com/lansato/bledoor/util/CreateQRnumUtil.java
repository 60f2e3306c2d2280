/*
 * Keeps the last built command in a static field, so getCmd matches only the text from the most
 * recent setQrcodeDataSrc call, and building two codes must not interleave.
 */
package com.lansato.bledoor.util;

import android.content.Context;

import com.lansato.bledoor.config.CloudConfig;

/**
 * Builds a visitor QR code for a door: setQrcodeDataSrc keeps the plain command (door MAC, window
 * in seconds, count) for getCmd and returns the text whose MD5 signs it: the command followed by
 * the granting account. The QR content is getCmd() + MD5Object.encrypt(src).
 */
public class CreateQRnumUtil {
    private static String cmd = "";

    public static String setQrcodeDataSrc(Context context, long startMillis, long endMillis, String openNumber,
                                          String macAddr, boolean visitor) {
        // Times go in as milliseconds and come out as whole seconds, e.g. 90999 becomes 90; "V"
        // marks a visitor code, "O" any other.
        cmd = (visitor ? "V" : "O") + macAddr + "," + startMillis / 1000 + "," + endMillis / 1000 + "," + openNumber + ",";
        return cmd + CloudConfig.getCloudConfig().getString(context, "key_username");
    }

    public static String getCmd() {
        return cmd;
    }
}
