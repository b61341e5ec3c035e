/*
 * Pairs a service request body with the class that the reply to it should be read into.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.RequestInfo;

public interface Command {

	RequestInfo getRequestInfo();

	Class<?> getResponseClass();
}
