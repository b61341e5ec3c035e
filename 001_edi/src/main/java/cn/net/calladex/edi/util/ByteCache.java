/*
 * Collects byte chunks into one array, which each append replaces with a fresh, larger copy.
 * getBytesBySize hands back the largest prefix that is a whole multiple of a block size and keeps
 * the remainder for later appends. getOtherBytes takes whatever is left and empties the cache.
 */
package cn.net.calladex.edi.util;

/**
 * 数据流处理
 * 
 *
 */
public class ByteCache {
	private byte[] buffer = null;
	
	public ByteCache() {
	}
	
	/**
	 * 将数据进行合并
	 * 
	 * @param arr　数据
	 * @param size　数据大小
	 */
	public void addBytes(byte[] arr, int size) {
		if (arr != null) {
			if (buffer == null) {//第一次合并数据
				if (arr.length == size) {
					// The caller's array is kept itself, not copied, so later writes to it show up
					// in the cache; the three-argument overload does the same when off is 0 and
					// len covers the array.
					buffer = arr;
				} else {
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
	 * 将数据进行合并
	 * 
	 * @param buf　byte 数据
	 * @param off
	 * @param len
	 */
	public void addBytes(byte[] buf, int off, int len) {
		if (buf != null) {
			if (buffer == null) {//第一次合并数据
				if (off == 0 && buf.length == len) {
					buffer = buf;
				} else {
					buffer = new byte[len];
					System.arraycopy(buf, off, buffer, 0, len);
				}
			} else {
				byte[] temp = buffer;
				buffer = new byte[temp.length + len];
				System.arraycopy(temp, 0, buffer, 0, temp.length);
				System.arraycopy(buf, off, buffer, temp.length, len);
			}
		}
	}

	/**
	 * 将数据进行合并
	 * 
	 * @param arr　数据
	 */
	public void addBytes(byte[] arr) {
		addBytes(arr, arr.length);
	}
	
	/**
	 * 取出按块大小对齐的数据，不足一块的剩余数据保留在缓存中
	 * 
	 * @param i 块大小
	 * @return
	 */
	public byte[] getBytesBySize(int i) {
		if (buffer == null) {
			return null;
		}
		// With 37 bytes and i of 16, t is 5, so 32 bytes are returned and 5 stay. With 10 bytes, t
		// equals the length, so null is returned and the cache is unchanged. An i of 0 throws
		// ArithmeticException.
		int t = buffer.length % i;
		byte[] retArr = null;
		if (buffer.length == t) {//没有足够的数据
			return null;
		}
		
		if (t != 0) {
			retArr = new byte[buffer.length - t];
			System.arraycopy(buffer, 0, retArr, 0, buffer.length - t);
			byte[] temp = new byte[t];
			System.arraycopy(buffer, buffer.length - t, temp, 0, temp.length);
			buffer = temp;
		} else {
			// An exact multiple is returned without copying, and the cache becomes empty.
			retArr = buffer;
			buffer = null;
		}
		return retArr;
	}

	/**
	 * 获取剩余数据
	 * 
	 * @return
	 */
	public byte[] getOtherBytes() {
		byte[] temp = buffer;
		buffer = null;
		return temp;
	}
	
	public int length() {
		if (buffer != null) {
			return buffer.length;
		} else {
			return 0;
		}
	}
}
