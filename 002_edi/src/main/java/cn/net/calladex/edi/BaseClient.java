/*
 * Logs an SDK user into a policy server over the CommonHttpClient and prepares the shared
 * Configuration that later calls depend on. Each SDKInit overload may first point the client at a
 * server, then calls SDKLogin, and on success sets the root department choice and reloads secret
 * levels and departments. Those reloads require the isSdkEnable flag that SDKLogin raises, so
 * login must come first. SDKLogin sends a Login or SDKLogin request, records the user's
 * department, root and decrypted file info, and starts one daemon Refresher that reloads both
 * lists every twelve hours. The watermark accessors pass straight through to the Watermark
 * instance.
 */
package cn.net.calladex.edi;

import cn.net.calladex.bean.ImgWatermark;
import cn.net.calladex.bean.TextWatermark;
import cn.net.calladex.edi.exception.ConfigFileException;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.util.ApacheHttpClient;
import cn.net.calladex.edi.util.CommonHttpClient;

import cn.net.calladex.edi.util.XmlFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidParameterException;
import java.text.SimpleDateFormat;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * SDK基类
 */
public class BaseClient {
	protected static final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected static final String LINE_SEP = System.getProperty("line.separator");
	/**
	 * 4 * 1024 = 4096 bytes.
	 */
	protected static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
	
	/**
	 * Holds login state and the department and secret-level maps; the caller's thread and the
	 * Refresher thread both read and refresh it.
	 */
	protected Configuration configuration=null;
	protected CommonHttpClient httpClient = null;//ApacheHttpClient
	protected IFileEncryptor fileEncryptor=null;
	protected Watermark watermark=null;
	/**
	 * Stays null until the first successful login; later logins on the same client see it set, so
	 * one client never starts a second refresher.
	 */
	private Thread refresher=null;//定期更新部门和密级的线程
	
	/**
	 * 构造函数
	 */
	public BaseClient(){
		configuration=new Configuration();
		httpClient=new ApacheHttpClient();
		fileEncryptor=new FileEncryptor();
		watermark = new Watermark();
	}
	/**
	 * 构造函数
	 */
	public BaseClient(File watermarkConfigFile) throws ParserConfigurationException, SAXException, IOException, ConfigFileException{
		configuration=new Configuration();
		httpClient=new ApacheHttpClient();
		fileEncryptor=new FileEncryptor();
		// The only difference from the no-arg constructor is that watermark settings come from the
		// given file, so parser and config errors surface here.
		watermark = new Watermark(watermarkConfigFile);
	}
	
	/**
	 * 初始化（采用默认密级目录的SDK登录模式）
	 * @param userId:用户名
	 * @param password:密码
	 * @return 是否登录成功
	 * @throws DrmException 例外
	 * @throws IOException 例外
	 */
	public boolean SDKInit(String userId, String password) throws DrmException, IOException 
	{
        //登录
		boolean isSuccess = SDKLogin(userId, password);
		if (isSuccess) {
			// SDKLogin may have set the root id from the server's reply; it is replaced with the
			// user's own department, and the path is cleared so refreshDepartment queries by id
			// rather than by name.
			configuration.setRootDepartmentId(configuration.getUserDepartmentId());//取默认用户部门
			configuration.setRootDepartmentPath(null);
			// SDKLogin either returns true or throws, so this branch runs whenever the call
			// returns; both refreshes need the isSdkEnable flag that login has just set.
			configuration.refreshSecretLevel(httpClient);
			configuration.refreshDepartment(httpClient);
		}
		return isSuccess;
	}	
	
	/**
	 * 初始化（采用默认密级目录的SDK登录模式）
	 * @param drmpolicyserver:服务器ip
	 * @param port：端口号
	 * @param userId:用户名
	 * @param password:密码
	 * @return 是否登录成功
	 * @throws DrmException 例外
	 * @throws IOException 例外
	 */
	public boolean SDKInit(String drmpolicyserver,int port,String userId, String password) throws DrmException, IOException 
	{
		// The address is set before login so the request goes to this host and port, and it stays
		// set for all later calls.
		httpClient.setDrmPolicyServerIp(drmpolicyserver);
		httpClient.setDrmPolicyServerPort(port);
        //登录
		boolean isSuccess = SDKLogin(userId, password);
		if (isSuccess) {
			configuration.setRootDepartmentId(configuration.getUserDepartmentId());//取默认用户部门
			configuration.setRootDepartmentPath(null);
			configuration.refreshSecretLevel(httpClient);
			configuration.refreshDepartment(httpClient);
		}
		return isSuccess;
	}	
	
	/**
	 * 初始化（采用指定部门ID下的SDK登录模式）
	 * @param userId:用户名
	 * @param password:密码
	 * @param rootDepartmentId:部门ID
	 * @return 是否登录成功
	 * @throws DrmException 例外
	 * @throws IOException 例外
	 */
	public boolean SDKInit(String userId, String password, Long rootDepartmentId) throws DrmException, IOException 
	{
        //登录
		boolean isSuccess = SDKLogin(userId, password);
		if (isSuccess) {
			// The caller's id overrides the one the server returned; the path is cleared so
			// refreshDepartment sends this id.
			configuration.setRootDepartmentId(rootDepartmentId);
			configuration.setRootDepartmentPath(null);
			configuration.refreshSecretLevel(httpClient);
			configuration.refreshDepartment(httpClient);
		}
		
		return isSuccess;
	}
	
	/**
	 * 初始化（采用指定部门名的SDK登录模式）
	 * @param userId:用户名
	 * @param password:密码
	 * @param rootDepartmentPath:部门名
	 * @return 是否登录成功
	 * @throws DrmException 例外
	 * @throws IOException 例外
	 */
	public boolean SDKInit(String userId, String password, String rootDepartmentPath) throws DrmException, IOException 
	{
        //登录
		boolean isSuccess = SDKLogin(userId, password);
		if (isSuccess) {
			// The id is cleared and the path set; refreshDepartment sends a name attribute when
			// the path is non-empty, and with an empty path it sends neither name nor id.
			configuration.setRootDepartmentId(null);
			configuration.setRootDepartmentPath(rootDepartmentPath);
			configuration.refreshSecretLevel(httpClient);
			configuration.refreshDepartment(httpClient);
		}
		
		return isSuccess;
	}
	
	/**
	 * 初始化（采用指定部门名的SDK登录模式）
	 * @param drmpolicyserver:服务器
	 * @param port：端口号
	 * @param userId:用户名
	 * @param password:密码
	 * @param rootDepartmentPath:部门名
	 * @return 是否登录成功
	 * @throws DrmException 例外
	 * @throws IOException 例外
	 */
	public boolean SDKInit(String drmpolicyserver,int port,String userId, String password, String rootDepartmentPath) throws DrmException, IOException 
	{
		httpClient.setDrmPolicyServerIp(drmpolicyserver);
		httpClient.setDrmPolicyServerPort(port);
        //登录
		boolean isSuccess = SDKLogin(userId, password);
		if (isSuccess) {
			configuration.setRootDepartmentId(null);
			configuration.setRootDepartmentPath(rootDepartmentPath);
			configuration.refreshSecretLevel(httpClient);
			configuration.refreshDepartment(httpClient);
		}
		
		return isSuccess;
	}	
	
	/**
	 * 初始化（部门名优先于部门ID）
	 * @param props Properties{drmpolicyserver,port,userId,password,rootDepartmentPath,rootDepartmentId}
	 * @return 是否登录成功
	 * @throws DrmException 例外
	 * @throws IOException 例外
	 */
	public boolean SDKInit(final Properties props) throws DrmException, IOException {
		// Missing keys fall back to host "drmpolicyserver" and port 8080; a non-numeric port
		// throws NumberFormatException before any request is made.
		String drmpolicyserver = props.getProperty("drmpolicyserver", "drmpolicyserver");
		Integer port = Integer.valueOf(props.getProperty("port", "8080"));
		String userId = props.getProperty("userId");
		String password = props.getProperty("password");
		String rootDepartmentPath = props.getProperty("rootDepartmentPath");
		String rootDepartmentId = props.getProperty("rootDepartmentId");
		
		httpClient.setDrmPolicyServerIp(drmpolicyserver);
		httpClient.setDrmPolicyServerPort(port);
		boolean isSuccess = SDKLogin(userId, password);
		if (isSuccess) {
			// Path and id can both end up set; refreshDepartment then sends only the path, which
			// is how the path takes priority.
			if (rootDepartmentPath != null && !"".equals(rootDepartmentPath)) {
				configuration.setRootDepartmentPath(rootDepartmentPath);
			} else {
				configuration.setRootDepartmentPath(null);
			}
			if (rootDepartmentId != null && !"".equals(rootDepartmentId)) {
				configuration.setRootDepartmentId(Long.valueOf(rootDepartmentId));
			} else {
				// With no id given, it falls back to the user's own department, as the
				// two-argument overload does.
				configuration.setRootDepartmentId(configuration.getUserDepartmentId());
			}
			
			configuration.refreshSecretLevel(httpClient);
			configuration.refreshDepartment(httpClient);
		}
		
		return isSuccess;
	}
	
	protected final boolean SDKLogin(String userId,String password) throws DrmException, IOException {
		// Cleared first so that after a failed or throwing login, refreshDepartment and
		// refreshSecretLevel refuse to run.
		configuration.isSdkEnable=false;
        String receiveXml = null;
        // Old mode sends a Login request with LDAP validation off and then checks
        // isConsoleManager; the other mode sends SDKLogin with LDAP validation on. Values are
        // escaped so quotes or angle brackets in credentials cannot break the XML.
        if (configuration.isOldLogin()) {
        	receiveXml = httpClient.request("Login",
        			"<user id=\"" + Configuration.escapeXmlAttribute(userId) + "\" password=\"" + Configuration.escapeXmlAttribute(password) + "\" mustValidateOnLDAPServer=\"false\"/> ");
        } else {
        	receiveXml = httpClient.request("SDKLogin",
        			"<user id=\"" + Configuration.escapeXmlAttribute(userId) + "\" password=\"" + Configuration.escapeXmlAttribute(password) + "\" mustValidateOnLDAPServer=\"true\"/> ");
        }
		Document receiveDocument = XmlFileUtil.stringToDocument(receiveXml);
		Element receiveRootElement = receiveDocument.getDocumentElement();		
		
		// A user element marks success; without one, the reply is treated as an error carrying a
		// return code.
		Element userElement = XmlFileUtil.getChildElement(receiveRootElement, "user");
		if (userElement != null) {

			String departmentId=userElement.getAttribute("departmentId");
			String rootDepartmentId= userElement.getAttribute("rootDepartmentId");
	        String rootDepartmentName= userElement.getAttribute("rootDepartmentName");
	        
	        // Long.valueOf throws NumberFormatException if departmentId is absent or not numeric.
	        configuration.setUserDepartmentId(Long.valueOf(departmentId));//用户所属部门id
	        // DOM getAttribute returns an empty string for a missing attribute, so the server's
	        // root id replaces the current one only when present, while the root name is copied
	        // every time.
	        if(rootDepartmentId!=null && !"".equals(rootDepartmentId))
	        {
	        	configuration.setRootDepartmentId(Long.valueOf(rootDepartmentId));
	        }
	        configuration.setRootDepartmentPath(rootDepartmentName);
            
            if (configuration.isOldLogin()) {	            	
            	String isConsoleManager = userElement.getAttribute("isConsoleManager");
            	if("true".equalsIgnoreCase(isConsoleManager)){
            		configuration.isSdkEnable = true;
            	}else{
            		throw new DrmException("用户[" + userId + "]不是具有SDK登录权限!");
            	}
            }
            
            // This runs before isSdkEnable is raised; it works because refreshFileInfoFromServer
            // does not check the flag.
            configuration.refreshFileInfoFromServer(httpClient);
            
            configuration.setUserId(userId);
            
            configuration.isSdkEnable = true;
            // A daemon thread, so it never keeps the JVM alive; its first refresh comes only after
            // one full interval.
            if (refresher == null) {
            	refresher = new Thread(new Refresher(this));
            	refresher.setDaemon(true);
            	refresher.start();
            }
            return configuration.isSdkEnable;
		} else {
			// Stays -1 when the reply has no return element, which falls to the final else and
			// reports the raw XML.
			long errorCode = -1;
			Element returnElement = XmlFileUtil.getChildElement(receiveRootElement, "return");
			if (returnElement != null) {
				String codeValue = returnElement.getAttribute("code");
				try {
					errorCode = Long.parseLong(codeValue);
				} catch (NumberFormatException ex) {
					throw new DrmException(ex);
				}
			}
			
			// The code attribute is parsed as decimal and compared with constants written in hex;
			// these exceed int range, so long is used.
			if (errorCode == Long.parseLong("80000010", 16)) {
				throw new DrmException("登录用户[" + userId + "]不存在!");
			} else if (errorCode == Long.parseLong("80000011", 16)) {
				throw new DrmException("登录密码错误!");
			} else if (errorCode == Long.parseLong("80000012", 16)) {
				throw new DrmException("登录用户[" + userId + "]不具有SDK登录权限!!");
			} else if (errorCode == Long.parseLong("80000014", 16)) {
				throw new DrmException("登录用户[" + userId + "]在ldap中不存在!");
			} else {
				throw new DrmException("未处理的错误! XML[" + receiveXml + "]");
			}
		}		
    }
	
	//定期更新部门和密级（保持与远程一致）
	class Refresher implements Runnable {
		/**
		 * 24*3600*1000 = 86,400,000 ms, which fits in an int; INTERVAL is half of that, 43,200,000
		 * ms or twelve hours.
		 */
		private int DAY = 24*3600*1000; 
		private int INTERVAL = (int)(DAY*0.5);
		private BaseClient client = null;
		
		public Refresher(final BaseClient baseClient) {
			if (baseClient == null) {
				throw new InvalidParameterException();
			}
			client = baseClient;
		}
		
		@Override
		public void run() {
			// Loops until the JVM exits; a refresh error is printed and the loop sleeps again, and
			// an interrupt only cuts the current sleep short.
			while (true) {
				try {
					Thread.sleep(INTERVAL);
					// Reads the owning client's fields each cycle, so a server changed through
					// setDrmPolicyServer is used from the next refresh on.
					client.configuration.refreshDepartment(client.httpClient);
					client.configuration.refreshSecretLevel(client.httpClient);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();			
				} catch (DrmException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	

	/**
	 * Static checks that delegate to FileEncryptor and need no login.
	 */
	public static boolean isEncryptedFile(final String fileName) {
		return FileEncryptor.isEncryptedFile(fileName);
	}
	
	public static boolean isEncryptedFile(final InputStream is) throws DrmException {
		return FileEncryptor.isEncryptedFile(is);
	}
	
	/**
	 * Changes only where future requests go; existing login state and the refresher stay as they
	 * are.
	 */
	public void setDrmPolicyServer(String domainName,int port) {
		httpClient.setDrmPolicyServerIp(domainName);
		httpClient.setDrmPolicyServerPort(port);
	}
	
	/**
	 * 得到文件打印水印
	 * @return
	 */
	public TextWatermark getTextWatermark() {		
		// Each watermark getter and setter forwards to the Watermark built in the constructor.
		return watermark.getTxtwm();
	}
	
	/**
	 * 设置文件的打印水印
	 * @param txtwm
	 */
	public void setTextWatermark(TextWatermark txtwm) {
		watermark.setTxtwm(txtwm);
	}
	
	/**
	 * 得到文件的图片水印
	 * @return
	 */
	public ImgWatermark getImgWatermark() {			
		return watermark.getImgwm();
	}

	/**
	 * 设置文件的图片水印
	 * @param imgwm
	 */
	public void setImgWatermark(ImgWatermark imgwm) {
		watermark.setImgwm(imgwm);
	}
	
}
