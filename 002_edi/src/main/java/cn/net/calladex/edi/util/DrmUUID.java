package cn.net.calladex.edi.util;

import java.util.UUID;

/**
 * Generate UUID string or 16byte array.
 * 
 * Demo : UUID = xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx 4bytes +
 * 2bytes + 2bytes + 8bytes Bytes = xx xx xx xx - xx xx - xx xx - xx xx xx xx
 * xx xx xx xx
 */
public class DrmUUID {

    /**
     * Generate a string UUID
     * 
     * @return UUID string
     */
    public static String randomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Change a 16byte array to a UUID string
     * 
     * @param bytes
     *            16byte's array
     * @return UUID string
     */
    public static String bytes2UUID(byte[] bytes) {
        if (bytes != null && bytes.length > 0) {
            // UUID 128bit = 2 longs., Change below manulaly
            byte[] byte1 = new byte[8]; // xxxxxxxxxxxxxxxx
            byte[] byte2 = new byte[8]; // xxxxxxxxxxxxxxxx
            byte[] temp4Bytes = new byte[4];
            byte[] temp2Bytes = new byte[2];

            System.arraycopy(bytes, 0, temp4Bytes, 0, 4);
            temp4Bytes = RadixUtils.reverseByteArray(temp4Bytes);
            System.arraycopy(temp4Bytes, 0, byte1, 0, 4);

            System.arraycopy(bytes, 4, temp2Bytes, 0, 2);
            temp2Bytes = RadixUtils.reverseByteArray(temp2Bytes);
            System.arraycopy(temp2Bytes, 0, byte1, 4, 2);

            System.arraycopy(bytes, 6, temp2Bytes, 0, 2);
            temp2Bytes = RadixUtils.reverseByteArray(temp2Bytes);
            System.arraycopy(temp2Bytes, 0, byte1, 6, 2);

            System.arraycopy(bytes, 8, byte2, 0, 8);

            UUID uuid = new UUID(RadixUtils.bytes2long(byte1), RadixUtils
                    .bytes2long(byte2));
            return uuid.toString();
        }
        return null;
    }

    /**
     * Change a UUID string to a 16byte array
     * 
     * @param strUuid
     *            UUID string
     * @return 16byte's array
     */
    public static byte[] UUID2bytes(String strUuid) {
        if (strUuid != null && !"".equals(strUuid)) {
            byte[] bytes = new byte[16];// 128 bits
            UUID uuid = UUID.fromString(strUuid);
            long value1 = uuid.getMostSignificantBits();
            long value2 = uuid.getLeastSignificantBits();
            // UUID 128bit = 2 longs., Change below manulaly
            byte[] byte1 = RadixUtils.long2bytes(value1); // xxxxxxxxxxxxxxxx
            byte[] byte2 = RadixUtils.long2bytes(value2); // xxxxxxxxxxxxxxxx

            byte[] temp4Bytes = new byte[4];
            byte[] temp2Bytes = new byte[2];

            System.arraycopy(byte1, 0, temp4Bytes, 0, 4);
            temp4Bytes = RadixUtils.reverseByteArray(temp4Bytes);
            System.arraycopy(temp4Bytes, 0, bytes, 0, 4);

            System.arraycopy(byte1, 4, temp2Bytes, 0, 2);
            temp2Bytes = RadixUtils.reverseByteArray(temp2Bytes);
            System.arraycopy(temp2Bytes, 0, bytes, 4, 2);

            System.arraycopy(byte1, 6, temp2Bytes, 0, 2);
            temp2Bytes = RadixUtils.reverseByteArray(temp2Bytes);
            System.arraycopy(temp2Bytes, 0, bytes, 6, 2);

            System.arraycopy(byte2, 0, bytes, 8, 8);

            return bytes;
        }
        return null;
    }
}
