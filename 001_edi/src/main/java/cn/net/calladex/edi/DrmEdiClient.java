/*
 * Lazily builds one shared DrmClient from the classpath file drm-config.properties. The first
 * getInstance call runs the private constructor, which loads the settings into static fields
 * through initConfig, asks Client.getInstance for a client and logs in with SDKInit.
 */
package cn.net.calladex.edi;

import cn.net.calladex.edi.client.Client;
import cn.net.calladex.edi.client.DrmClient;
import cn.net.calladex.edi.exception.DrmException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DrmEdiClient {

	private static DrmEdiClient instance = null;
	private static String serverIp;
	private static int port; 
	private static boolean secure; 
	private static String userId;
	private static String password;
	private static String log;

	private static DrmClient drmClient = null;

	private DrmEdiClient() throws DrmException {
		initConfig();
		drmClient = Client.getInstance(serverIp, port, secure);
		drmClient.SDKInit(userId, password);
	}

	/**
	 * Synchronized so that concurrent first calls construct only once; if the constructor throws,
	 * instance stays null and the next call retries.
	 */
	public static synchronized DrmClient getInstance() throws DrmException {
		if (instance == null) {
			instance = new DrmEdiClient();
		}
		return drmClient;
	}

	private static void initConfig() throws DrmException {
		InputStream in = null;
		try {
			Properties res = new Properties();
			in = ClassLoader.getSystemResourceAsStream("drm-config.properties");

			if (in == null) {
				in = DrmEdiClient.class.getClassLoader().getResourceAsStream("drm-config.properties");
			}

			if (in == null) {
				throw new DrmException("找不到配置文件!");
			}

			res.load(in);
			serverIp = res.getProperty("drm.serverip");
			// A missing drm.port gives 8080; a non-numeric value throws NumberFormatException, not
			// DrmException.
			port = Integer.parseInt(res.getProperty("drm.port", "8080"));
			userId = res.getProperty("drm.user");
			password = res.getProperty("drm.password");
			if (res.getProperty("drm.secure") != null) {
				// Any text other than "true" in any case gives false.
				secure = Boolean.valueOf(res.getProperty("drm.secure"));
				// secure不为空的情况才能用这种方式来获取,secure默认值为false
			}
		} catch (IOException e) {
			throw new DrmException(e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
