package com.box.boxjavalibv2.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for date processing
 */
public class DateUtils {
    
    private static final ThreadLocal<DateFormat> formatHolder = new ThreadLocal<DateFormat>() {

        protected DateFormat createFormat() {
            return new SimpleDateFormat("");
        }

        @Override
        protected DateFormat initialValue() {
            return createFormat();
        }

    };
    
    /**
     * Format date.
     * 
     * @param date
     * @return string representation of date
     */
    public static String format(Date date) {
        DateFormat df = formatHolder.get();
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(date).replaceAll("UTC", "+00:00");
    }
    
    /**
     * Parse date.
     * 
     * @param dateString
     * @return parsed date
     * @throws ParseException
     */
    public static Date parse(String dateString) throws ParseException {
        DateFormat format = formatHolder.get();
        if (dateString.endsWith("")) {
            dateString = dateString.substring(0, dateString.length() - 1) + "GMT" + "-00:00";
        } else {
            String s0 = dateString.substring(0, dateString.length() - 6);
            String s1 = dateString.substring(dateString.length() - 6, dateString.length());
            dateString = s0 + "GMT" + s1;
        }
        return format.parse(dateString);
    }

    /**
     * Parse date.
     * 
     * @param dateString
     * @return date or <code>null</code>, if the input is rejected or can't be parsed
     */
    public static Date parseOrNull(String dateString) {
        try {
            if (org.apache.commons.lang.StringUtils.isEmpty(dateString)) {
                return null;
            }
            return parse(dateString);
        } catch (ParseException e) {
            return null;
        }
    }
}
