package cn.net.calladex.edi.util;

import cn.net.calladex.edi.Client;

/**
 * Collection of encrypt tools in iDRM client, such as EDI.
 * 
 */
public class DrmUtil {

	private static Client client = null;
	
	/**
	 * An instance of iDRM client, singleton mode
	 * 
	 * @return an instance of iDRM client.
	 */
	public static synchronized Client getEncryptTool() {
		if (client == null) {
			client = new Client();
		}
		return client;
	}
}
