/*
 * Builds an UploadFileTraceLog request around a prepared trace log entry; the reply type adds no
 * fields beyond the common response ones.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;

public class UploadFileTraceLogCmd implements Command {

	private static final String SERVICE = "UploadFileTraceLog";

	private UploadFileTraceLogRequest.FileTraceLog fileTraceLog;

	public UploadFileTraceLogCmd(UploadFileTraceLogRequest.FileTraceLog fileTraceLog) {
		this.fileTraceLog = fileTraceLog;
	}

	@Override
	public RequestInfo getRequestInfo() {
		UploadFileTraceLogRequest request = new UploadFileTraceLogRequest();
		request.setService(SERVICE);
		// The log object is passed by reference, so changes made to it after construction but
		// before marshalling appear in the request.
		request.setLog(fileTraceLog);
		return request;
	}

	@Override
	public Class<?> getResponseClass() {
		return UploadFileTraceLogResponse.class;
	}

}
