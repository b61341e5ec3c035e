package cn.net.calladex.edi.header.reader;

/**
 * DRM文件头扩展信息（106字节）的基类，按文件格式解析
 *
 */
public abstract class DrmExtInfo {
}
