package cn.net.calladex.edi.client;

/**
 * DRM Agent SDK 配置
 */
public class DrmAgentConfig {
  /** DRM服务器地址 */
  private String serverIp;
  /** DRM服务器端口 */
  private int port;
  /** 是否使用https */
  private boolean secure;
  /** SDK用户 */
  private String userId;
  /** SDK用户密码 */
  private String password;
  /** 服务路径：为 null 时使用 sdk，否则使用 agent */
  private String path;
  /** 策略文件目录 */
  private String policyPath;
  /** 是否在策略目录下写日志 */
  private boolean policyLog;
  /** 策略刷新间隔（分钟），0 不刷新 */
  private int policyRefreshInterval;
  /** 本地无权限时是否从服务器计算文件权限 */
  private boolean remoteCaculateFilePerms;
  /** 策略回调 */
  private PolicyCallback policyCallback;

  public String getServerIp() {
    return serverIp;
  }

  public void setServerIp(String serverIp) {
    this.serverIp = serverIp;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isSecure() {
    return secure;
  }

  public void setSecure(boolean secure) {
    this.secure = secure;
  }

  public String getUserId() {
    return userId;
  }

  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getPolicyPath() {
    return policyPath;
  }

  public void setPolicyPath(String policyPath) {
    this.policyPath = policyPath;
  }

  public boolean isPolicyLog() {
    return policyLog;
  }

  public void setPolicyLog(boolean policyLog) {
    this.policyLog = policyLog;
  }

  public int getPolicyRefreshInterval() {
    return policyRefreshInterval;
  }

  public void setPolicyRefreshInterval(int policyRefreshInterval) {
    this.policyRefreshInterval = policyRefreshInterval;
  }

  public boolean isRemoteCaculateFilePerms() {
    return remoteCaculateFilePerms;
  }

  public void setRemoteCaculateFilePerms(boolean remoteCaculateFilePerms) {
    this.remoteCaculateFilePerms = remoteCaculateFilePerms;
  }

  public PolicyCallback getPolicyCallback() {
    return policyCallback;
  }

  public void setPolicyCallback(PolicyCallback policyCallback) {
    this.policyCallback = policyCallback;
  }
}
