package cn.net.calladex.edi.util;

import java.util.Date;

/**
 * The utility for dealing with the ANSI time structure
 */
public class DateHelper {
    /**
     * iDRM server date time ,different with Java system definition. Save from
     * 1601-01-01 00:00:00.000
     */
    public static final long TIME_OFFSET = 11644473600000L;

    /**
     * The number of filetime units per millisecond. So
     * Java_time=filetime / TIME_MULTIPLE Or Filetime = Java_time *
     * TIME_MULTIPLE
     */
    public static final long TIME_MULTIPLE = 10000L;

    /**
     * Convert Java Time to ANSI Filetime
     * 
     * @param date
     *            The Java system Date and Time
     * @return the 8bytes filetime array.
     */
    public static byte[] dateToFileTime(Date date) {
        long msSince19700101 = date.getTime();// Java based 1970-01-01
        long msSince16010101 = msSince19700101 + TIME_OFFSET;
        // ANSI based 1601-01-01
        long fileTime = msSince16010101 * TIME_MULTIPLE; // Microsoft filetime

        // 将filetime转为字节数组
        byte[] btFileTime = RadixUtils.long2bytes(fileTime);
        return RadixUtils.reverseByteArray(btFileTime);
    }

    /**
     * Convert iDRM server time format to java date.
     * 
     * @param filetime
     *            the filetime value
     * @return java time format
     */
    public static Date fileTimeToDate(long filetime) {
        long msSince16010101 = filetime / TIME_MULTIPLE;
        long msSince19700101 = msSince16010101 - TIME_OFFSET;
        return new Date(msSince19700101);
    }

    /**
     * Convert iDRM server time format to java date.
     * 
     * @param high
     *            the high 32 bits of the filetime
     * @param low
     *            the low 32 bits of the filetime
     * @return java time format
     */
    public static Date fileTimeToDate(int high, int low) {
        long filetime = ((long) high << 32) | (low & 0xffffffffL);
        return fileTimeToDate(filetime);
    }

    /**
     * the filetime is the resource's field.
     * 
     * @param btFileTime
     *            ,8 bytes
     * @return
     */
    public static Date fileTimeToDate(byte[] btFileTime) {
        if (DateHelper.byteArrayIsNull(btFileTime))
            return null;
        RadixUtils.reverseByteArray(btFileTime);// Convert to big end
        long filetime = RadixUtils.bytes2long(btFileTime);
        long msSince16010101 = filetime / TIME_MULTIPLE;
        long msSince19700101 = msSince16010101 - TIME_OFFSET;
        return new Date(msSince19700101);
    }

    public static boolean byteArrayIsNull(byte[] btFileTime) {
        for (int i = 0; i < btFileTime.length; i++) {
            if (btFileTime[i] != 0) {
                return false;
            }
        }
        return true;
    }

}
