/*
 * Holds the user and permission entry of an encrypted file's header and converts it to and from a
 * 118-byte record. Begin and end times sit at offsets 0 and 8 as 8-byte file times. The permission
 * sits at 16 as 4 bytes in reversed RadixUtils order, and the user ID at 20 in a 64-byte
 * NUL-padded field; the rest is zero. The byte constructor and toBytes use the same offsets. The
 * string accessors translate the ID between Java text and the padded bytes.
 */
package cn.net.calladex.edi.fileHeader;

import cn.net.calladex.edi.util.DateHelper;
import cn.net.calladex.edi.util.RadixUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * 加密用户与权限信息
 */
public class DownloadFileInfo
{
    private Date beginTime;
    private Date endTime;
    /**
     * 权限
     */
    private int permission;

    /**
     * 用户的ID
     */
    private byte[] userId = new byte[64];

    public DownloadFileInfo() {
    }

    /**
     * Needs at least 84 bytes (20 plus the 64-byte ID); fewer make System.arraycopy throw.
     */
    public DownloadFileInfo(byte[] downloadFileInfo)
    {
        //处理时间
        byte[] bBeginTime = new byte[8];
        System.arraycopy(downloadFileInfo, 0, bBeginTime, 0, 8);
        this.beginTime = DateHelper.fileTimeToDate(bBeginTime);

        byte[] bEndTime = new byte[8];
        System.arraycopy(downloadFileInfo, 8, bEndTime, 0, 8);
        this.endTime = DateHelper.fileTimeToDate(bEndTime);

        //权限
        byte[] bPermission = new byte[4];
        System.arraycopy(downloadFileInfo, 16, bPermission, 0, 4);
        // Reversing before bytes2int undoes the reversal toBytes applies after int2bytes, so both
        // sides agree on byte order.
        RadixUtils.reverseByteArray(bPermission);
        this.permission=RadixUtils.bytes2int(bPermission);

        //用户的ID
        System.arraycopy(downloadFileInfo, 20, userId, 0, userId.length);
    }
    
    public byte[] toBytes()
    {
    	//文件加密信息头为118字节
        byte[] downloadFileInfo = new byte[118];

        if (beginTime != null) {
            byte[] btStartTime = DateHelper.dateToFileTime(beginTime);
            System.arraycopy(btStartTime, 0, downloadFileInfo, 0, 8);
        }

        if (endTime != null) {
            byte[] btEndTime = DateHelper.dateToFileTime(endTime);
            System.arraycopy(btEndTime, 0, downloadFileInfo, 8, 8);
        }

        byte[] btPermission = RadixUtils.int2bytes(permission);
        RadixUtils.reverseByteArray(btPermission);
        System.arraycopy(btPermission, 0, downloadFileInfo, 16, 4);

        if (userId != null)
        {
            System.arraycopy(userId, 0, downloadFileInfo, 20, userId.length);
        }

        return downloadFileInfo;
    }

    /**加密用户的用户名*/
    public String getStrUserId()
    {
        // Decodes with the platform default charset, the same one setStrUserId encodes with.
        String strUserId = new String(userId);

        //取第一个0字符的位置
        int index = strUserId.indexOf((char) 0x00);

        // 没有发现0,直接返回原始字串
        if (index == -1)
        {
            return strUserId;
        }
        // Cuts at the first NUL padding byte. For example, "demouser" stored as 8 bytes plus 56
        // zeros returns "demouser", while a full 64-byte ID with no NUL is returned whole.
        return strUserId.substring(0, index);
    }

    public void setStrUserId(String userId)
    {
        // Null is treated as an empty name, which leaves the buffer all zero.
        if (userId == null)
        {
            userId = "";
        }

        byte[] temp = userId.getBytes();
        //清除之前的用户ID
        Arrays.fill(this.userId, (byte) 0);
        // Copies at most 64 bytes, so a 70-byte encoded name keeps only its first 64. Shorter
        // names stay NUL-terminated because the buffer was cleared first.
        System.arraycopy(temp, 0, this.userId, 0, temp.length<64?temp.length:64);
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

    public int getPermission() {
        return permission;
    }

    public void setPermission(int permission) {
        this.permission = permission;
    }

    public byte[] getUserId() {
        return userId;
    }

    /**
     * Stores the caller's array itself; toBytes copies its whole length at offset 20, so it must
     * be at most 98 bytes to fit in the 118-byte record.
     */
    public void setUserId(byte[] userId) {
        this.userId = userId;
    }

    public String toString()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String strUserId = getStrUserId();
        // An empty ID, including an all-zero buffer, prints as <null>.
        boolean isUserIdNull = strUserId == null || "".equals(strUserId);

        String str = "";
        str += getClass().getName() + "[\n";
        str += "    beginTime  = " + ((beginTime != null)?df.format(beginTime):"<null>") + "\n";
        str += "    endTime    = " + ((endTime != null)?df.format(endTime):"<null>") + "\n";
        str += "    permission = " + permission + "\n";
        str += "    userId     = " + ((isUserIdNull)?"<null>":strUserId) + "\n";
        str += "  ]";
        return str;
    }

    public static void main(String[] args)
    {
        // 86,400,000 ms per day fits in int; the three-day end date is then computed in long
        // arithmetic.
        long oneDay = 1000 * 60 * 60 * 24;

        Date beginTime = new Date();
        Date endTime = new Date(beginTime.getTime() + 3 * oneDay);

        DownloadFileInfo d = new DownloadFileInfo();
        d.setBeginTime(beginTime);
        d.setEndTime(endTime);
        d.setPermission(3);
        d.setStrUserId("demouser");

        System.out.println(d.toString());

        // The second print shows what survives encoding and decoding of dates, permission 3 and
        // user "demouser".
        byte[] bts = d.toBytes();

        DownloadFileInfo d2 = new DownloadFileInfo(bts);
        System.out.println(d2.toString());
    }
}
