/*
 * Checks that text is made only of ASCII digits, so null, "", "-1" and "1.5" all give false.
 */
package com.lansato.bledoor.util;

/**
 * Number checks.
 */
public class NumberByteUtil {
    /** True when the text is one or more digits 0 to 9. */
    public static boolean isNumber(String text) {
        return text != null && text.matches("[0-9]+");
    }
}
