package cn.net.calladex.edi.header.builder;

import cn.net.calladex.edi.header.Frontier;

/**
 * 普通文件 DRM文件头的实现
 * 
 */
public class BasicFileHead extends DrmFileHead {
	
	/**
	 * 普通文件 DRM文件头构造方法
	 * 
	 * @param authorId
	 *            作者编号
	 * @param departmentId
	 *            部门编号
	 * @param secretLevelId
	 *            密级编号
	 */
	public BasicFileHead(final String authorId, final int departmentId,
			final int secretLevelId) {
		super(authorId, departmentId, secretLevelId);
	}

	@Override
	public byte getFormatType() {
		return Frontier.FT_ONLINE;
	}

	@Override
	public byte[] getExtInfo() {
		return null;
	}
}
