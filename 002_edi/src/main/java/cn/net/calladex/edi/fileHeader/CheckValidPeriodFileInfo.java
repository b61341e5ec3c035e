/*
 * Holds a file's validity window, a begin and an end date, and converts it to and from a fixed
 * binary record. The byte constructor reads two 8-byte file-time values at offsets 0 and 8 through
 * DateHelper. toBytes writes them back at the same offsets, so the two mirror each other over the
 * first 16 bytes. main demonstrates the round trip.
 */
package cn.net.calladex.edi.fileHeader;

import cn.net.calladex.edi.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 文件有效期记录信息
 */
public class CheckValidPeriodFileInfo
{
    /**
     * Either date may be null; toBytes then leaves its 8-byte slot zero.
     */
    private Date beginTime;
    private Date endTime;

    /**
     * 保留字段
     */
    private byte[] bReserve;

    public CheckValidPeriodFileInfo()
    {
    }

    /**
     * Expects at least 16 bytes; a shorter array makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    public CheckValidPeriodFileInfo(byte[] checkValidPeriodFileInfo)
    {
        //处理时间
        byte[] bBeginTime = new byte[8];
        System.arraycopy(checkValidPeriodFileInfo, 0, bBeginTime, 0, 8);
        this.beginTime = DateHelper.fileTimeToDate(bBeginTime);

        byte[] bEndTime = new byte[8];
        System.arraycopy(checkValidPeriodFileInfo, 8, bEndTime, 0, 8);
        this.endTime = DateHelper.fileTimeToDate(bEndTime);
    }

    public byte[] toBytes()
    {
        //文件加密信息头为118字节
        byte[] checkValidPeriodFileInfo = new byte[118];

        if (beginTime != null) {
            byte[] btStartTime = DateHelper.dateToFileTime(beginTime);
            System.arraycopy(btStartTime, 0, checkValidPeriodFileInfo, 0, 8);
        }
        if (endTime != null) {
            byte[] btEndTime = DateHelper.dateToFileTime(endTime);
            System.arraycopy(btEndTime, 0, checkValidPeriodFileInfo, 8, 8);
        }

        return checkValidPeriodFileInfo;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public byte[] getBReserve() {
        return bReserve;
    }

    public void setBReserve(byte[] reserve) {
        this.bReserve = reserve;
    }

    public String toString()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = "";
        str += getClass().getName() + "[\n";
        // Null dates print as <null> so that format is never handed a null.
        str += "    beginTime  = " + ((beginTime != null)?df.format(beginTime):"<null>") + "\n";
        str += "    endTime    = " + ((endTime != null)?df.format(endTime):"<null>") + "\n";
        str += "  ]";
        return str;
    }

    public static void main(String[] args)
    {
        // 1000*60*60*24 = 86,400,000 fits in int, so the int product is exact before widening; 3 *
        // oneDay is then computed in long.
        long oneDay = 1000 * 60 * 60 * 24;

        Date beginTime = new Date();
        Date endTime = new Date(beginTime.getTime() + 3 * oneDay);

        CheckValidPeriodFileInfo c = new CheckValidPeriodFileInfo();
        c.setBeginTime(beginTime);
        c.setEndTime(endTime);

        System.out.println(c.toString());

        // The second print shows the dates after encoding and decoding through DateHelper.
        byte[] bts = c.toBytes();

        CheckValidPeriodFileInfo c2 = new CheckValidPeriodFileInfo(bts);
        System.out.println(c2.toString());
    }
}
