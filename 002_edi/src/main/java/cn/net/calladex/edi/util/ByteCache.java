package cn.net.calladex.edi.util;

import java.io.IOException;

/**
 * a class for dealing with a byte array is like a buffer
 */
public class ByteCache {
    private byte[] buffer = null;

    /**
     * add byte array to this cache
     * 
     * @param arr
     *            source byte array from
     * @param size
     *            the leng to copy
     */
    public void addBytes(byte[] arr, int size) {
        if (arr != null) {
            // create a new byte array
            if (buffer == null) {
                if (arr.length == size)
                    buffer = arr;
                else {
                    buffer = new byte[size];
                    System.arraycopy(arr, 0, buffer, 0, size);
                }
            } else {
                byte[] temp = buffer;
                buffer = new byte[temp.length + size];
                System.arraycopy(temp, 0, buffer, 0, temp.length);
                System.arraycopy(arr, 0, buffer, temp.length, size);
            }
        }
    }

    /**
     * add byte array to this cache
     * 
     * @param arr
     *            source byte array from
     */
    public void addBytes(byte[] arr) {
        addBytes(arr, arr.length);
    }

    /**
     * get byte array with given size
     * 
     * @param i
     *            the size what you want
     * @return
     */
    public byte[] getBytesBySize(int i) {
        if (buffer == null)
            return null;
        int t = buffer.length % i;
        byte[] retArr = null;
        if (buffer.length == t)
            return null;
        if (t != 0) {
            retArr = new byte[buffer.length - t];
            System.arraycopy(buffer, 0, retArr, 0, buffer.length - t);
            byte[] temp = new byte[t];
            System.arraycopy(buffer, buffer.length - t, temp, 0, temp.length);
            buffer = temp;// change the buffer
        } else {
            retArr = buffer;
            buffer = null;
        }
        return retArr;
    }

    public byte[] getOtherBytes() {
        byte[] temp = buffer;
        buffer = null;
        return temp;
    }

    /**
     * just for test
     * 
     * @param args
     * @throws IOException
     */
    public static void main(String[] args) throws IOException {
        ByteCache byteCache = new ByteCache();
        byteCache.addBytes(new byte[] { 1, 2, 3, 4, 5 });
        byteCache.addBytes(new byte[] { 6, 8, 9, 10, 11, 12 });

        byte[] bts = byteCache.getBytesBySize(10);
        for (int i = 0; i < bts.length; i++) {
            System.out.println(bts[i]);
        }
        byteCache.addBytes(new byte[] { 1, 2, 3, 4, 5 });
        byte[] bts2 = byteCache.getBytesBySize(1);
        for (int i = 0; bts2 != null && i < bts2.length; i++) {
            System.out.println(bts2[i]);
        }
        System.out.println("===================================");
        byteCache.addBytes(new byte[] { 1, 2, 3, 4, 5 }, 4);
        bts2 = byteCache.getBytesBySize(3);
        for (int i = 0; i < bts2.length; i++) {
            System.out.println(bts2[i]);
        }
        System.out.println("===================================");
        bts2 = byteCache.getOtherBytes();
        for (int i = 0; i < bts2.length; i++) {
            System.out.println(bts2[i]);
        }
    }
}
