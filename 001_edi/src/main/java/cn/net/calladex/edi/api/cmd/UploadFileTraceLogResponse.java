/*
 * Response root element with no fields of its own beyond the common response ones.
 */
package cn.net.calladex.edi.api.cmd;

import cn.net.calladex.edi.api.ResponseInfo;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "response")
public class UploadFileTraceLogResponse extends ResponseInfo {

}
