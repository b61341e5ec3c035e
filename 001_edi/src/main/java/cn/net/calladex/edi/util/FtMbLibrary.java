/*
 * JNA binding that loads the FtMbUtilWrapper native library when the interface initializes and
 * maps each method to the native function of the same name.
 */
package cn.net.calladex.edi.util;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface FtMbLibrary extends Library {
	FtMbLibrary INSTANCE = Native.loadLibrary(
        "FtMbUtilWrapper", FtMbLibrary.class);

    int dsmread(String path, byte[] uuid, int length);
    int dsmwrite(String path, String meta, String url, int length);
    int test(String path);
}
