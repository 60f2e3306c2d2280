/*
 * Formats a date with the given pattern, using Chinese locale text for names such as months and
 * weekdays.
 */
package com.lansato.bledoor.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting.
 */
public class DateUtil {
    public static String convert(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }
}
