/*
 * Keeps the session state of a logged-in SDK client and loads reference data from the policy
 * server through a CommonHttpClient. Departments and secret levels are name-to-id maps, each
 * cleared and rebuilt by its refresh method, which refuses to run until isSdkEnable is true.
 * BaseClient sets that flag and the user, department and root fields during login.
 * refreshFileInfoFromServer obtains file info under a fresh random temporary key and decrypts it
 * with that key. Lookups by name return null for unknown entries.
 */
package cn.net.calladex.edi;

import cn.net.calladex.edi.exception.DepartmentNotExistException;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.SDKNotInitException;
import cn.net.calladex.edi.exception.ServerRetsMsgInvalidException;
import cn.net.calladex.edi.util.CodeDecoder;
import cn.net.calladex.edi.util.CommonHttpClient;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;
import java.util.UUID;
import cn.net.calladex.edi.util.XmlFileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Configuration {
	
	/**
	 * Set directly by BaseClient in the same package; it gates both refresh methods.
	 */
	protected boolean isSdkEnable=false;
	protected byte[] fileInfo=null;
	
	private boolean isOldLogin = false;
	private String userId = null;
	private Long userDepartmentId = null;//用户所属部门Id
    private Long rootDepartmentId = null;//指定的根部门Id
    private String rootDepartmentPath = null;//根部门全称
    /**
     * Raw maps: fullPath String to Long id here, and secret-level name String to Integer id below.
     */
    private Map departments = new HashMap();//部门fullPath与ID集合
    private Map secretLevels = new HashMap();
    
    //构造函数
    public Configuration(){
    	
    }
    
    //转义XML属性值中的特殊字符
    static String escapeXmlAttribute(String value) {
    	if (value == null) {
    		return null;
    	}
    	// Ampersand is replaced first; otherwise entities made by later replacements would be
    	// escaped again, e.g. "<" would end as "&amp;lt;" instead of "&lt;". Null input is
    	// returned as null.
    	return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    			.replace("\"", "&quot;").replace("'", "&apos;");
    }
    
    /**
     * 取得部门列表
     * 
     * @throws IOException
     * @throws DrmException
     */
    public void refreshDepartment(final CommonHttpClient httpClient) throws IOException, DrmException {		
    	if (!isSdkEnable) {
    		throw new SDKNotInitException();
    	}
    	
    	// Cleared before the request, so if the request or parsing throws, the map is left empty
    	// rather than stale.
    	departments.clear();
    	
		StringBuffer msgContent = new StringBuffer("<department ");
		
		//指定部门名称优先于指定部门ID
		if (rootDepartmentPath != null && rootDepartmentPath.length() > 0) {
			msgContent.append("name=\"" + escapeXmlAttribute(rootDepartmentPath) + "\"");
		} else if (rootDepartmentId != null) {
			msgContent.append("id=\"" + rootDepartmentId + "\"");
		}
		// With neither a path nor an id, the request body is just "<department />".
		msgContent.append("/>");
		
    	String receiveXml = httpClient.request("GetDepartmentList", msgContent.toString());
    	Element receiveRootElement = XmlFileUtil.stringToElement(receiveXml);
    	// getElementsByTagName matches department elements at any depth, not only direct children.
    	NodeList departmentElements = receiveRootElement.getElementsByTagName("department"); 

		if (departmentElements != null && departmentElements.getLength() > 0) {
			for (int i = 0; i < departmentElements.getLength(); i++) {
				Element departmentElement = (Element) departmentElements.item(i);
				String strDeptmentId = departmentElement.getAttribute("id");
				String departmentName = departmentElement.getAttribute("fullPath");
				// A missing or non-numeric id throws NumberFormatException; a repeated fullPath
				// keeps the last id seen.
				Long deptmentId = Long.valueOf(strDeptmentId);
				
					departments.put(departmentName, deptmentId);
			}			
		} else {
			// An empty list is an error: the return code is read as decimal, and -1 (no return
			// element) ends in the generic message.
			String codeValue = null;
			long errorCode = -1;
			Element returnElement = XmlFileUtil.getChildElement(receiveRootElement, "return");
			if (returnElement != null) {
				codeValue = returnElement.getAttribute("code");
				try {
					errorCode = Long.parseLong(codeValue);
				} catch (NumberFormatException ex) {
					throw new DrmException(ex);
				}
			}
			
			if (errorCode == Long.parseLong("80000100", 16)) {
				throw new DrmException("部门ID[" + rootDepartmentId + "]不正确");
			} else if (errorCode == Long.parseLong("80000101", 16)) {
				throw new DepartmentNotExistException(rootDepartmentPath);
			} else {
				throw new DrmException("未处理的错误码[" + errorCode + "] XML[" + receiveXml + "]");
			}
		}
	}
    
    
	/**
     * 取得密级列表
     * 
     * @throws IOException
     * @throws DrmException
     */
    public void refreshSecretLevel(final CommonHttpClient httpClient) throws IOException, DrmException {	
    	if (!isSdkEnable) {
    		throw new SDKNotInitException();
    	}
    	
    	secretLevels.clear();
    		
        // Sent with an empty body.
        String receiveXml = httpClient.request("QuerySecretLevel", "");
        Element receiveRootElement = XmlFileUtil.stringToElement(receiveXml);

        NodeList secretLevelElements = receiveRootElement.getElementsByTagName("secretLevel"); 	
        
        // Unlike refreshDepartment, an empty result is not an error; the map is simply left empty.
        if (secretLevelElements != null && secretLevelElements.getLength() > 0) {
        	for (int i = 0; i < secretLevelElements.getLength(); i++) {
        		Element secretLevelElement = (Element) secretLevelElements.item(i);
        		String strSecretLevelId = XmlFileUtil.getAttributeValue(secretLevelElement, "id");
        		String name = XmlFileUtil.getAttributeValue(secretLevelElement, "name");
        		// Throws NumberFormatException if the id is missing or not numeric; entries whose
        		// name comes back null are skipped.
        		Integer secretLevelId = Integer.valueOf(strSecretLevelId);
        		if (name != null && secretLevelId != null) {
        			secretLevels.put(name, secretLevelId);
         	}
        }
    }
   }
    
	/**
     * 以临时秘钥向服务器请求文件信息数据，并用该临时秘钥解密后保存。
     * 
     * @return byte[] 解密后的文件信息数据
     * @exception DrmException
     *                   解密失败时抛出
     */
	public byte[] refreshFileInfoFromServer(final CommonHttpClient httpClient) throws IOException, DrmException  {
    	//构建加密传输临时秘钥
		
		byte[] tempKey = DrmUUID.UUID2bytes(UUID.randomUUID().toString());
		// A fresh random UUID, turned into bytes and then hex, is the one-off key; the server
		// receives it in hex and its reply is decrypted with the same bytes.
		String strTempKey = RadixUtils.bytesToHexString(tempKey);
		
        // There is no isSdkEnable check here, so SDKLogin can call this before raising the flag.
        String receiveXml = httpClient.request("GetSecretFolderData", "<data value=\"" + strTempKey + "\"/>");
        Element receiveRootElement = XmlFileUtil.stringToElement(receiveXml);
        Element keyElement = XmlFileUtil.getChildElement(receiveRootElement, "key");
        // A reply without a key element is rejected along with the raw XML.
        if (keyElement == null) {
            throw new ServerRetsMsgInvalidException(receiveXml, null);
        }
		String value = keyElement.getAttribute("value");
		
		// The server's hex becomes the byte array; that same array goes to the decoder with the
		// temp key and is then kept in fileInfo and returned. Any decoder failure is wrapped in
		// DrmException.
		fileInfo = RadixUtils.hexStringToBytes(value);
		try {
			CodeDecoder.decryptByteArraySimple(fileInfo, tempKey, (byte) 0);
		} catch (Exception e) {
			throw new DrmException(e);
		}
		
		return fileInfo;
	}
    
	/**
     * 取得当前用户Id
     * 
     * @return 当前用户Id
     */
	public String getUserId() {
		return userId;
	}
	
	/**
     * 设置当前用户Id
     * 
     * @param userId 当前用户Id
     */
	public void setUserId(final String userId) {
		this.userId = userId;
	}
    ////根据部门全路径取得相应部门ID
    protected Long getDepartmentId(String departmentName) {
    	// Returns null when the path is not in the last loaded list.
    	return (Long)departments.get(departmentName);
    }
    
    ////根据密级获取密级ID
    protected Integer getSecretLevelId(String secretLevelName) {
    	return (Integer)secretLevels.get(secretLevelName);
    }
    
    ////set and get
	public boolean isOldLogin() {
		return isOldLogin;
	}

	public void setOldLogin(boolean isOldLogin) {
		this.isOldLogin = isOldLogin;
	}

	public Long getRootDepartmentId() {
		return rootDepartmentId;
	}

	public void setRootDepartmentId(Long rootDepartmentId) {
		this.rootDepartmentId = rootDepartmentId;
	}

	public String getRootDepartmentPath() {
		return rootDepartmentPath;
	}

	public void setRootDepartmentPath(String rootDepartmentPath) {
		this.rootDepartmentPath = rootDepartmentPath;
	}

	/**
	 * Returns the live map; a later refreshDepartment clears and refills this same object unless
	 * setDepartments has replaced it.
	 */
	public Map getDepartments() {
		return departments;
	}

	public void setDepartments(Map departments) {
		this.departments = departments;
	}

	public Map getSecretLevels() {
		return secretLevels;
	}

	public void setSecretLevels(Map secretLevels) {
		this.secretLevels = secretLevels;
	}
	
	public Long getUserDepartmentId() {
		return userDepartmentId;
	}

	public void setUserDepartmentId(Long userDepartmentId) {
		this.userDepartmentId = userDepartmentId;
	}
	
	public byte[] getFileInfo() {
		return fileInfo;
	}
	public void setFileInfo(byte[] fileInfo) {
		this.fileInfo = fileInfo;
	}
	
}
