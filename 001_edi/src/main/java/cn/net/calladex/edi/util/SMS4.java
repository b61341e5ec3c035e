package cn.net.calladex.edi.util;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * 国密 SM4 分组加解密（ECB），基于 BouncyCastle 的 SM4 引擎
 */
public class SMS4 {

	/**
	 * SM4 加解密
	 * 
	 * @param in   输入
	 * @param len  长度，16 的整数倍
	 * @param key  16 字节密钥
	 * @param out  输出
	 * @param flag 1 加密，0 解密
	 * @return 0
	 */
	public int sms4(byte[] in, int len, byte[] key, byte[] out, int flag) {
		SM4Engine engine = new SM4Engine();
		engine.init(flag == 1, new KeyParameter(key));
		for (int off = 0; off + 16 <= len; off += 16) {
			engine.processBlock(in, off, out, off);
		}
		return 0;
	}
}
