/*
 * Maps a GetKey response that holds a key element and an algorithm value. The key element's value
 * and length are XML attributes, and a helper constructor stores the key either as given or
 * Base64-encoded.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;
import cn.net.calladex.edi.util.ValueString;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import sun.misc.BASE64Encoder;

@XmlRootElement(name = "response")
public class GetKeyResponse extends ResponseInfo {
	
	private BasicEnterpriseKey key;
	private ValueString algorithm;

	public BasicEnterpriseKey getKey() {
		return key;
	}

	public void setKey(BasicEnterpriseKey key) {
		this.key = key;
	}

	public ValueString getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(ValueString algorithm) {
		this.algorithm = algorithm;
	}

	
	@XmlRootElement(name = "key")
	public static class BasicEnterpriseKey implements Serializable {
		private static final long serialVersionUID = -3900565794548635321L;
		private String value;
		private int length;

		public BasicEnterpriseKey() {
			
		}
		/**
		 * 构造带生成base64的构造函数
		 * 
		 * @param base64
		 *            是否BASE64编码
		 */
		public BasicEnterpriseKey(String encrypteKey, int length, boolean base64) {
			// With base64 true, the string is turned into bytes using the platform default charset
			// and then encoded, so the stored value depends on that charset. The length is stored
			// as passed and is not derived from the value.
			if (base64) {
				this.value = base64Encode(encrypteKey.getBytes());
			} else {
				this.value = encrypteKey;
			}
			this.length = length;
		}

		@XmlAttribute(name="value")
		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@XmlAttribute(name="length")
		public int getLength() {
			return length;
		}

		public void setLength(int length) {
			this.length = length;
		}

		/**
		 * Encodes with the JDK-internal sun.misc encoder and returns the encoded text as a String.
		 */
		public String base64Encode(byte[] input) {
			BASE64Encoder encoder = new BASE64Encoder();
			return new String(encoder.encode(input));
		}
	}

}
