package cn.net.calladex.edi.util;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * SDK 日志
 */
public class DsmLogger {

	private static final Logger logger = Logger.getLogger("cn.net.calladex.edi");

	private static FileHandler fileHandler;

	/**
	 * 在指定目录下写日志文件
	 * 
	 * @param path 日志目录
	 */
	public static synchronized void setPath(String path) {
		try {
			new File(path).mkdirs();
			if (fileHandler != null) {
				logger.removeHandler(fileHandler);
				fileHandler.close();
			}
			fileHandler = new FileHandler(path + File.separator + "sdk.log", true);
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
		} catch (IOException e) {
			logger.log(Level.WARNING, "cannot write log in " + path, e);
		}
	}

	public static void info(String message) {
		logger.info(message);
	}

	public static void info(Throwable e) {
		logger.log(Level.INFO, e.getMessage(), e);
	}

	public static void log(Level level, String message) {
		logger.log(level, message);
	}

	public static void log(Level level, String message, Throwable e) {
		logger.log(level, message, e);
	}
}
