/*
 * Signals a department unknown to the DRM server; the named form's message says names must be full
 * slash-separated paths.
 */
package cn.net.calladex.edi.exception;

/**
 * DRM服务器中不存在该部门！
 */
public class DepartmentNotExistException extends DrmException{
	public DepartmentNotExistException(){
		
	}
	
	public DepartmentNotExistException(String departmentName){
		super("department[" + departmentName +  "]" +
		    	"not exist in DRM server,departmentName must be full path name like company/dept1/org");
	}
}
