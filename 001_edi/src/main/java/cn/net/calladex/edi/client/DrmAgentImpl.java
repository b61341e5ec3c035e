/*
 * Loads a zipped, encrypted SDK policy from disk, downloading it from the DRM server when the file
 * is absent, and checks the configured credentials against it. On success it keeps the key,
 * algorithm, accounts, departments, levels and per-user-level permission tables in memory. Most
 * entry points first check the enable flag and the SDK permission bitmask from that policy, then
 * delegate to FileEncryptor or to the encrypt/decrypt stream classes. initConfig must run first:
 * it builds the ApiService, loads the policy and can schedule refreshes that rewrite the same
 * fields. File permission queries combine user-level grants with grants carried in auth or MB file
 * headers, and can fall back to the server.
 */
package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.ApiService;
import cn.net.calladex.edi.api.ApiServiceImpl;
import cn.net.calladex.edi.api.DrmServer;
import cn.net.calladex.edi.api.SearchAccountResult;
import cn.net.calladex.edi.crypto.DrmDecryptOutputStream;
import cn.net.calladex.edi.crypto.DrmEncryptOutputStream;
import cn.net.calladex.edi.crypto.DrmSupplierEncryptOutputStream;
import cn.net.calladex.edi.crypto.FileEncryptor;
import cn.net.calladex.edi.crypto.FileEncryptorImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.Exceptions;
import cn.net.calladex.edi.header.FileHeadBuilder;
import cn.net.calladex.edi.header.Frontier;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.header.builder.MbFileHead;
import cn.net.calladex.edi.header.builder.SupplierFileHead;
import cn.net.calladex.edi.header.builder.WatermarkHead;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmExtInfo;
import cn.net.calladex.edi.header.reader.DrmFileHeadReader;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.header.reader.EncryptFileInfo;
import cn.net.calladex.edi.header.reader.MbFileInfo;
import cn.net.calladex.edi.policy.Account;
import cn.net.calladex.edi.policy.Department;
import cn.net.calladex.edi.policy.FrontierUtils;
import cn.net.calladex.edi.policy.SdkAccount;
import cn.net.calladex.edi.policy.SdkInfo;
import cn.net.calladex.edi.policy.SdkPolicy;
import cn.net.calladex.edi.policy.SecretLevelInfo;
import cn.net.calladex.edi.policy.UserLevelAuthInfo;
import cn.net.calladex.edi.policy.UserLevelInfo;
import cn.net.calladex.edi.util.Base64;
import cn.net.calladex.edi.util.CryptoUtils;
import cn.net.calladex.edi.util.DrmFileUtils;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.DsmLogger;
import cn.net.calladex.edi.util.FileHelper;
import cn.net.calladex.edi.util.FtMbLibrary;
import cn.net.calladex.edi.util.JsonHelper;
import cn.net.calladex.edi.util.RadixUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Policy-driven implementation of DrmAgentInf; every cached table below is filled or replaced by
 * loadPolicy, so callers see whatever the latest successful load produced.
 */
public class DrmAgentImpl implements DrmAgentInf {
  /**
   * Bit flags tested against sdkInfo.getPermission() by verifyPermission; because the values are
   * 1, 2, 4 and 8 they combine by OR, e.g. a policy permission of 5 grants ENCRYPT and
   * LIMIT_DECRYPT but not DECRYPT.
   */
  public static final int SDK_ENCRYPT = 1;
  public static final int SDK_DECRYPT = 1 << 1;
  public static final int SDK_LIMIT_DECRYPT = 1 << 2;
  public static final int SDK_DOC_READ = 1 << 3;

  /**
   * Created in initDrmApiService before the first policy load, because loadPolicy may need it to
   * download the policy file.
   */
  private ApiService apiService;
  /**
   * Rebuilt on every successful policy load from the new sdkInfo and algorithm.
   */
  private FileEncryptor fileEncryptor;

  /**
   * Set to true only at the end of a successful loadPolicy and back to false when any load fails,
   * so a failed scheduled refresh disables the SDK until a later load succeeds.
   */
  private boolean enable = false;
  private SdkInfo sdkInfo;

  /**
   * Taken as-is from the policy and only handed out by getDynamicKey.
   */
  private String dynamicKey;
  /**
   * Keyed by login name; authNameAccounts holds the same Account objects keyed by auth name, and
   * findAccount consults both.
   */
  private Map<String, Account> accounts = new HashMap<>();
  private Map<Long, Department> departments = new HashMap<>();
  private Map<String, Account> authNameAccounts = new HashMap<>();
  private Map<Integer, SecretLevelInfo> secretLevels = new HashMap<>();
  private Map<Integer, UserLevelInfo> userLevels = new HashMap<>();
  /**
   * Kept sorted by user level id so findUserLevelAuthInfo can binary search it; stays null until a
   * policy supplies a non-empty list.
   */
  private List<UserLevelAuthInfo> authInfos;

  /**
   * Rebuilt from the policy's SDK accounts on each load; verifyApiKey is a plain membership test
   * against it.
   */
  private Set<String> apiKeys = new HashSet<>();
  private static final Comparator<UserLevelAuthInfo> UserLevelAuthInfoComparator =
      new SortUserLevelAuthInfoByLevelId();

  /**
   * SDK master key decoded from the policy's hex key value; passed to every encrypt, decrypt and
   * header digest call together with the algorithm byte.
   */
  private byte[] key;
  private byte algorithm;
  private DrmAgentConfig config;

  /**
   * Only created when a positive refresh interval is configured; close() shuts it down.
   */
  private ScheduledExecutorService scheduler;
  private PolicyCallback policyCallback;

  //<editor-fold desc="init sdk">
  @Override
  public void initConfig(DrmAgentConfig config) throws DrmException {
    // The callback is captured before loadPolicy so download and load failures during
    // initialization can already be reported to it.
    this.config = config;
    this.policyCallback = config.getPolicyCallback();

    // Redirects the SDK log to the policy directory when policy logging is enabled.
    if (config.isPolicyLog()) {
      DsmLogger.setPath(config.getPolicyPath());
    }
    // Must precede loadPolicy, which may call downloadPolicy and so needs apiService.
    initDrmApiService();
    loadPolicy();

    // The interval is in minutes; zero or a negative value means the policy is loaded once and
    // never refreshed.
    if (config.getPolicyRefreshInterval() > 0) {
      scheduleUpdateSdkPolicy();
    }
  }

  /**
   * Connection settings and login credentials come straight from the config; the same user id and
   * password are later checked against the policy contents.
   */
  private void initDrmApiService() {
    DrmServer drmServer = new DrmServer(config.getServerIp(), config.getPort(), config.isSecure(),
        config.getUserId(), config.getPassword(), config.getPath());
    apiService = new ApiServiceImpl(drmServer);
  }

  /**
   * Synchronized because both initConfig and the refresh thread call it, and it replaces key,
   * algorithm, tables and fileEncryptor as a group. Flow: ensure the policy file exists, open it
   * as a zip, decrypt the entry, parse JSON, authenticate, then install the new state and set
   * enable.
   */
  private synchronized void loadPolicy() throws DrmException {
    File policyFile = new File(config.getPolicyPath() + File.separator + "sdk.policy.dat");
    // A download happens only when the file is missing; an existing file is reused as-is, which is
    // why the failure path below deletes it. Both a false return and an exception from the
    // download end in a DrmException, after reporting download(false, stack trace) to the
    // callback.
    if (!policyFile.exists()) {
      try {
        boolean downloadFile = downloadPolicy(policyFile);
        if (!downloadFile) {
          DsmLogger.info("download policy failed.");
          throw new DrmException("download policy failed.");
        }
      } catch (Exception e) {
        String exceptions = Exceptions.getStackTraceAsString(e);
        if (policyCallback != null) {
          policyCallback.download(false, exceptions);
        }
        DsmLogger.info("download policy failed. Exceptions:" + exceptions);
        throw new DrmException(e);
      }
    }

    ZipFile zipFile = null;
    InputStream is = null;

    try {
      // Entry names are read with the GBK charset; the policy must contain an entry named exactly
      // "sdk.policy".
      zipFile = new ZipFile(policyFile, "GBK");
      ZipArchiveEntry zipEntry = zipFile.getEntry("sdk.policy");
      if (zipEntry == null) {
        DsmLogger.info("SDK init error:invalid policy file format.");
        throw new DrmException("SDK init error:invalid policy file format.");
      }

      is = zipFile.getInputStream(zipEntry);
      // The entry is decrypted with the fixed policy key from FrontierUtils and algorithm byte 0,
      // not with the SDK key, which is itself only known after this step; the plaintext is UTF-8
      // JSON.
      byte[] decryptData = CryptoUtils.decrypt(is, FrontierUtils.SDKPOLICY_KEY, (byte) 0);
      String decryptDataAsString = new String(decryptData, "UTF-8");
      SdkPolicy sdkPolicy = JsonHelper.fromJson(decryptDataAsString, SdkPolicy.class);
      if (sdkPolicy == null) {
        if (policyCallback != null) {
          policyCallback.load(false, "SDK init error:invalid policy data.");
        }
        DsmLogger.info("SDK init error:invalid policy data.");
        throw new DrmException("SDK init error:invalid policy data.");
      }
      SdkInfo sdkInfo = sdkPolicy.getSdkInfo();
      // Primary login: both user id and password must equal the policy's login name and password.
      // Otherwise the user id must appear in the policy's extended login map, whose values are
      // compared against the MD5 hex of the configured password.
      if (!config.getUserId().equals(sdkInfo.getLoginName())
          || !config.getPassword().equals(sdkInfo.getPassword())) {

        // With no extended login entries there is no second chance, so a primary mismatch fails
        // initialization at once.
        if (sdkInfo.getExtendsLoginInfo() == null || sdkInfo.getExtendsLoginInfo().isEmpty()) {
          if (policyCallback != null) {
            policyCallback.load(false, "SDK init error:authentication failed.");
          }
          DsmLogger.info("SDK init error:authentication failed.");
          throw new DrmException("SDK init error:authentication failed.");
        }

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(config.getPassword().getBytes());
        byte[] digest = md.digest();
        String md5Password = RadixUtils.bytesToHexString(digest);

        boolean extAuth = false;
        for (Map.Entry<String, String> entry : sdkInfo.getExtendsLoginInfo().entrySet()) {
          if (config.getUserId().equals(entry.getKey())
              && md5Password.equals(entry.getValue())) {
            extAuth = true;
            break;
          }
        }

        if (!extAuth) {
          if (policyCallback != null) {
            policyCallback.load(false, "SDK init error:ext authentication failed.");
          }
          DsmLogger.info("SDK init error:ext authentication failed.");
          throw new DrmException("SDK init error:ext authentication failed.");
        }
      }

      // Nothing is installed until authentication has passed, so a policy with wrong credentials
      // leaves the previous key and tables untouched (although enable still goes false in the
      // catch block).
      this.sdkInfo = sdkInfo;
      this.dynamicKey = sdkPolicy.getDynamicKey();
      this.key = RadixUtils.hexStringToBytes(sdkPolicy.getKeyInfo().getValue());
      this.algorithm = (byte) sdkPolicy.getKeyInfo().getAlgorithm();

      // setAccounts always clears both account maps, while the other setters keep the previous
      // contents when the new list is null or empty.
      setAccounts(sdkPolicy.getAccounts());
      setDepartments(sdkPolicy.getDepartments());
      setAuthInfos(sdkPolicy.getAuthInfos());
      setSecretLevels(sdkPolicy.getSecretLevelInfos());
      setUserLevels(sdkPolicy.getUserLevelInfos());

      List<SdkAccount> sdkAccounts = sdkPolicy.getSdkAccounts();
      // Cleared before refilling so API keys removed from the policy stop verifying; accounts with
      // a null API key are skipped.
      apiKeys.clear();
      if (sdkAccounts != null && !sdkAccounts.isEmpty()) {
        for (SdkAccount sdkAccount : sdkAccounts) {
          if (sdkAccount.getApiKey() != null) {
            apiKeys.add(sdkAccount.getApiKey());
          }
        }
      }
      // The encryptor is rebuilt last, after key and algorithm are set, and enable flips to true
      // only after that, so methods gated on enable see a complete state.
      fileEncryptor = new FileEncryptorImpl(sdkInfo, algorithm);
      enable = true;
      if (policyCallback != null) {
        policyCallback.load(true, null);
      }
      DsmLogger.info("SDK init successfully.");
    } catch (Exception e) {
      // Every exception thrown inside the try reaches this block, including the DrmExceptions
      // raised above for bad format, bad data or failed authentication, and each is reported as a
      // load failure with its stack trace.
      if (policyCallback != null) {
        policyCallback.load(false, "SDK init error:invalid policy dat."
            + Exceptions.getStackTraceAsString(e));
      }
      DsmLogger.info(e);
      enable = false;
      e.printStackTrace();
      DsmLogger.info("SDK init failed: " + Exceptions.getStackTraceAsString(e));
      // Deleting the policy file forces the next loadPolicy to download a fresh copy instead of
      // rereading the rejected one.
      policyFile.delete();
      throw new DrmException("SDK init error:invalid policy dat.");
    } finally {
      // Both handles are closed quietly whether the load succeeded or failed.
      IOUtils.closeQuietly(zipFile);
      IOUtils.closeQuietly(is);
    }
  }

  /**
   * The first refresh runs five minutes after initialization, then every configured interval in
   * minutes. Each run downloads into the same policy path and reloads only when the download
   * reports an update. Exceptions are logged and swallowed because a task that throws would stop
   * scheduleAtFixedRate from running it again.
   */
  private void scheduleUpdateSdkPolicy() {
    DsmLogger.info("begin to schedule update SdkPolicy:" + config.getPolicyRefreshInterval()
        + "/m");

    scheduler = Executors.newSingleThreadScheduledExecutor();
    scheduler.scheduleAtFixedRate(new Runnable() {
      @Override
      public void run() {
        try {
          File policyFile = new File(config.getPolicyPath() + File.separator + "sdk.policy.dat");
          boolean update = downloadPolicy(policyFile);
          if (update) {
            loadPolicy();
            DsmLogger.info("refreshed local policy successfully.");
          }
        } catch (Exception e) {
          DsmLogger.info(e);
        }
      }
    }, 5, config.getPolicyRefreshInterval(), TimeUnit.MINUTES);
  }

  @Override
  public void close() {
    // shutdownNow also interrupts a refresh that is in progress; when no interval was configured
    // there is nothing to stop.
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
  }

  @Override
  public DrmAgentConfig getConfig() {
    return config;
  }

  @Override
  public void setPolicyCallback(PolicyCallback policyCallback) {
    // Replaces the callback taken from the config; later loads, downloads and scheduled refreshes
    // report to the new one.
    this.policyCallback = policyCallback;
  }

  /**
   * When two accounts share a login name or an auth name, the later one in the list wins in the
   * corresponding map.
   */
  private void setAccounts(List<Account> accounts) {
    this.accounts.clear();
    authNameAccounts.clear();
    if (accounts != null && !accounts.isEmpty()) {
      for (Account account : accounts) {
        this.accounts.put(account.getLoginName(), account);

        if (account.getAuthName() != null) {
          authNameAccounts.put(account.getAuthName(), account);
        }
      }
    }
  }

  /**
   * Sorts the policy's list in place with the same comparator findUserLevelAuthInfo uses for its
   * binary search; an empty or null list leaves the previous table in place.
   */
  private void setAuthInfos(List<UserLevelAuthInfo> authInfos) {
    if (authInfos != null && !authInfos.isEmpty()) {
      this.authInfos = authInfos;
      Collections.sort(this.authInfos, UserLevelAuthInfoComparator);
    }
  }

  public SdkInfo getSdkInfo() {
    return sdkInfo;
  }

  /**
   * True when any requested bit is set, e.g. policy permission 0b0101 AND SDK_DECRYPT (0b0010)
   * gives 0, so false. Reads sdkInfo, which is null until a policy has loaded, so callers that
   * skip the enable check depend on an earlier successful load.
   */
  private boolean verifyPermission(int verifyPermission) {
    return (sdkInfo.getPermission() & verifyPermission) != 0;
  }

  //</editor-fold>

  public String getEncryptFileInfo(File srcFile) throws DrmException {
    DrmFileInfo fileInfo = getDrmFileInfo(srcFile);
    return JsonHelper.toJson(fileInfo);
  }

  /**
   * 获取文件权限
   *
   * @param file
   * @param loginName
   * @return permission
   * @throws DrmException
   */
  @Override
  public int getFilePermission(File file, String loginName) throws DrmException {
    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("without DOC_READ permission, please contact administrator.");
    }

    int permission = 0;
    if (file == null || !file.exists() || file.isDirectory()) {
      throw new DrmException("invalid file!");
    }

    try {
      byte[] fileHeader = DrmFileUtils.readHeadData(file);
      if (fileHeader != null) {
        DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
        if (header.isEncryptFile()) {
          permission = getFilePermission(fileHeader, loginName);
        }
      }
    } catch (IOException e) {
      throw new DrmException(e);
    }
    return permission;
  }

  //<editor-fold desc="encrypt">
  private void verifyEncryptPermission() throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }
  }

  /**
   * 加密基本文件
   * <p>
   * 详情 参见 DrmAgentInf
   */
  @Override
  public long encryptBasicFile(File srcFile, String authorId, int secretLevelId)
      throws DrmException {
    // Rejects files that already carry a DRM header, so a file is never wrapped twice; isEncrypted
    // also throws for missing files or directories.
    verifyEncryptPermission();
    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + "  is encrypted file.");
    }

    // An auth name is replaced by its account's login name; unknown ids are kept unchanged. The
    // header records department 0.
    authorId = matchAccountName(authorId);
    BasicFileHead basicFileHead = new BasicFileHead(authorId, 0, secretLevelId);
    return fileEncryptor.encrytFile(srcFile, basicFileHead, key);
  }


  @Override
  public long encryptBasicFile(File srcFile, String fileUUID, String ownerId, int secretLevelId)
      throws DrmException {
    verifyEncryptPermission();
    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + "  is encrypted file.");
    }

    // The caller's UUID string is converted to bytes and written into the header instead of a
    // generated one.
    byte[] bFileUUID = DrmUUID.UUID2bytes(fileUUID);
    ownerId = matchAccountName(ownerId);
    BasicFileHead basicFileHead = new BasicFileHead(ownerId, 0, secretLevelId);
    return fileEncryptor.encrytFile(srcFile, basicFileHead, bFileUUID, key);
  }

  @Override
  public OutputStream encryptBasicStream(OutputStream outputStream,
      String ownerId, int secretLevelId) throws DrmException {
    // Unlike the file variant, the stream variant neither checks whether the data is already
    // encrypted nor maps ownerId through the account tables.
    verifyEncryptPermission();
    return new DrmEncryptOutputStream(outputStream, key, algorithm, ownerId, secretLevelId);
  }

  @Override
  public OutputStream encryptBasicStream(OutputStream outputStream, String fileUUID,
      String ownerId, int secretLevelId) throws DrmException {
    verifyEncryptPermission();
    byte[] bFileUUID = DrmUUID.UUID2bytes(fileUUID);
    return new DrmEncryptOutputStream(outputStream, key, algorithm,
        bFileUUID, ownerId, secretLevelId);
  }

  /**
   * 参见DrmAgentInf
   */
  @Override
  public long encryptAuthFile(File srcFile, String authorId, int secretLevelId,
      String authUserId, int permission, Date startTime,
      Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark)
      throws DrmException {
    // Only authUserId is mapped to a login name; authorId is stored exactly as given.
    verifyEncryptPermission();
    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + "  is encrypted file.");
    }

    authUserId = matchAccountName(authUserId);
    AuthFileHead authFileHead = new AuthFileHead(authorId, 0, secretLevelId,
        authUserId, permission, startTime, endTime,
        supportScreenWaterMark, supportPrintWaterMark);
    return fileEncryptor.encrytFile(srcFile, authFileHead, key);
  }

  @Override
  public OutputStream encryptAuthStream(OutputStream outputStream,
      String ownerId, int secretLevelId, String authUserId, int permission,
      Date startTime, Date endTime, boolean supportScreenWaterMark,
      boolean supportPrintWaterMark) throws DrmException {
    verifyEncryptPermission();
    return new DrmEncryptOutputStream(outputStream, key, algorithm, ownerId, secretLevelId,
        authUserId, permission, startTime, endTime, supportScreenWaterMark, supportPrintWaterMark);
  }

  /**
   * 参见DrmAgentInf
   */
  @Override
  public OutputStream encryptSupplierStream(OutputStream outputStream, String ownerId,
      int secretLevelId, String[] supplierId, int permission, Date startTime,
      Date endTime, int openLimit) throws DrmException {
    // Same gate as verifyEncryptPermission, written out inline; both watermark flags are always
    // passed as false.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    return new DrmSupplierEncryptOutputStream(outputStream, key, algorithm, ownerId, secretLevelId,
            supplierId, permission, startTime, endTime, false, false, openLimit);
  }

  @Override
  public List<SearchAccountResult> listAllSuppliers() throws DrmException {
    // Goes straight to the server; it has no enable or permission check, only the ApiService built
    // by initConfig.
    return apiService.listAllSuppliers();
  }

  @Override
  public long encryptSupplierFile(File srcFile, String[] supplierId, int permission,
      Date startTime, Date endTime, boolean supportScreenWaterMark,
      boolean supportPrintWaterMark, int openLimit)
      throws DrmException {
    // Supplier encryption re-wraps an already encrypted file, so a plain file is rejected instead
    // of an encrypted one.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    if (!isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath()
          + "plain file cannot be encrypted as supplier file format.");
    }

    // The existing header must be read before the decrypt below, because afterwards the file is
    // plain and its author, department, secret level and auth grant would be lost.
    DrmFileInfo drmFileInfo = getDrmFileInfo(srcFile);

    SupplierFileHead supplierFileHead = null;
    // For an auth file the original grant, time window and watermark flags (stored as ints, 1
    // meaning on) are carried into the supplier header next to the new supplier grant; other file
    // types carry no auth part.
    if (drmFileInfo.getDrmExtInfo() instanceof AuthFileInfo) {
      AuthFileInfo authFileInfo = (AuthFileInfo) drmFileInfo.getDrmExtInfo();
      supplierFileHead = new SupplierFileHead(drmFileInfo.getAuthorId(),
          drmFileInfo.getDepartmentId(), drmFileInfo.getSecretLevelId(), true,
          authFileInfo.getAuthUserId(), authFileInfo.getPermission(), authFileInfo.getStartTime(),
          authFileInfo.getEndTime(), authFileInfo.getSupportScreenWaterMark() == 1,
          authFileInfo.getSupportPrintWaterMark() == 1, supplierId, permission, startTime,
          endTime, supportScreenWaterMark, supportPrintWaterMark, openLimit);
    } else {
      supplierFileHead = new SupplierFileHead(drmFileInfo.getAuthorId(),
          drmFileInfo.getDepartmentId(), drmFileInfo.getSecretLevelId(), false, null, 0,
          null, null, false, false, supplierId, permission, startTime,
          endTime, supportScreenWaterMark, supportPrintWaterMark, openLimit);
    }

    // Decrypts the file in place and then encrypts it again under the supplier header; the decrypt
    // step needs DECRYPT or LIMIT_DECRYPT in addition to ENCRYPT.
    decrypt(srcFile);
    return fileEncryptor.encrytFile(srcFile, supplierFileHead, key);
  }

  /**
   * encrypt water mark auth file
   *
   * @param srcFile         source file
   * @param authorId        document owner
   * @param secretLevelId   document security level
   * @param authUserId      document auth user
   * @param permission      document permission
   * @param downloadTime     document download Time
   * @param ipAddr          IP address
   * @param macAddr         MAC address
   * @param extInfo         Extend information
   * @throws DrmException
   */
  @Override
  public long encryptWatermarkAuthFile(File srcFile, String authorId, int secretLevelId,
      String authUserId, int permission, Date downloadTime,
      String ipAddr, String macAddr, String extInfo) throws DrmException {
    // Same gate as verifyEncryptPermission, written out inline; authorId is stored unchanged while
    // authUserId is mapped to a login name.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + "  is encrypted file.");
    }

    authUserId = matchAccountName(authUserId);

    WatermarkHead watermarkHead = new WatermarkHead(authorId, 0, secretLevelId,
        authUserId, permission, downloadTime, ipAddr,
        macAddr, extInfo);
    return fileEncryptor.encrytFile(srcFile, watermarkHead, key);
  }

  @Override
  public OutputStream encryptWatermarkAuthString(OutputStream out, String ownerId,
      int secretLevelId, String authUserId, int permission, Date downloadTime,
      String ipAddr, String macAddr, String extInfo) throws DrmException {
    // Unlike the file variant, there is no already-encrypted check, since the stream content is
    // not known in advance.
    verifyEncryptPermission();

    authUserId = matchAccountName(authUserId);

    return new DrmEncryptOutputStream(out, key, algorithm, ownerId,
        secretLevelId, authUserId, permission, downloadTime, ipAddr, macAddr, extInfo);
  }

  //</editor-fold>

  //<editor-fold desc="decrypt">

  @Override
  public OutputStream decrypt(OutputStream out) throws DrmException {
    // Accepts only SDK_DECRYPT; LIMIT_DECRYPT alone is not enough here, unlike the other decrypt
    // entry points.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_DECRYPT)) {
      throw new DrmException("without DECRYPT permission, please contact administrator.");
    }

    return new DrmDecryptOutputStream(out, key);
  }

  @Override
  public boolean isEncrypted(File file) throws DrmException {
    // Missing files and directories throw, but a file shorter than one header, an unreadable
    // header or a header parse failure all simply yield false.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (file == null || !file.exists() || file.isDirectory()) {
      throw new DrmException("invalid file.");
    }

    if (file.length() < Frontier.HEADER_SIZE) {
      return false;
    }

    try {
      byte[] fileHeader = DrmFileUtils.readHeadData(file);
      DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
      return header.isEncryptFile();
    } catch (IOException e) {
      return false;
    } catch (DrmException e) {
      return false;
    }
  }

  /**
   * A short read (fewer than HEADER_SIZE bytes) means not encrypted, while an IOException is
   * rethrown as a DrmException, unlike the File overload which returns false.
   */
  public boolean isEncrypted(InputStream inputStream) throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    try {
      byte[] fileHeader = DrmFileUtils.readHeadData(inputStream);
      if (fileHeader.length != Frontier.HEADER_SIZE) {
        return false;
      }
      DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
      return header.isEncryptFile();
    } catch (IOException e) {
      throw new DrmException(e.getMessage(), e);
    }
  }

  public long decrypt(InputStream is, OutputStream os) throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    // Either DECRYPT or LIMIT_DECRYPT is enough; the result is what FileEncryptor.decrypt returns
    // for the copied data.
    if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
      throw new DrmException(
          "without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
    }
    return fileEncryptor.decrypt(is, os, key);
  }

  @Override
  public long decrypt(File srcFile) throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    // Same permission rule as the stream overload; the work is done in place on srcFile by the
    // encryptor.
    if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
      throw new DrmException(
          "without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
    }

    return fileEncryptor.decrypt(srcFile, key);
  }

  @Override
  public DrmFileInfo getDrmFileInfo(File srcFile) throws DrmException {
    // Requires DOC_READ; a file shorter than one header or with a header that is not a DRM header
    // is rejected as not encrypted.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("need DOC_READ permission, please contact administrator.");
    }

    if (srcFile.length() < Frontier.HEADER_SIZE) {
      throw new DrmException(srcFile.getAbsolutePath() + " is not encrypted file!");
    }

    try {
      byte[] fileHeader = DrmFileUtils.readHeadData(srcFile);
      DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
      if (!header.isEncryptFile()) {
        throw new DrmException(srcFile.getAbsolutePath() + " is not encrypted file!");
      }
      return header.readFileInfo();
    } catch (IOException e) {
      throw new DrmException(e);
    } catch (DrmException e) {
      throw new DrmException(e);
    }
  }

  //</editor-fold>

  //<editor-fold desc="edi plus">

  /**
   * encrypt data
   * <p>
   * @param data data to encrypt
   * @param fileKey encrypt key
   * @return
   * @throws DrmException
   * @throws InvalidKeyException
   * @throws IOException
   */
  public byte[] encrypt(byte[] data, byte[] fileKey)
      throws DrmException, InvalidKeyException, IOException {
    // Encrypts a buffer with a caller-supplied file key rather than the SDK key, typically one
    // from generatorFileKey.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    return fileEncryptor.encrypt(data, fileKey);
  }

  /**
   * Derives the body key for a header from its header key and the SDK master key; gated like
   * decryption because the result decrypts file bodies.
   */
  public byte[] generatorFileKey(FileHeadBuilder header) throws DrmException, InvalidKeyException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
      throw new DrmException(
          "without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
    }

    return fileEncryptor.generateBodyKey(header.getHeaderKey(), key);
  }

  @Override
  public boolean isEncrypted(byte[] fileHeader) throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }
    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("without DOC_READ permission, please contact administrator.");
    }

    if (fileHeader.length != Frontier.HEADER_SIZE) {
      throw new DrmException("invalid header length. it's must be 256 bytes");
    }
    DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
    return header.isEncryptFile();
  }

  @Override
  public DrmFileInfo getDrmFileInfo(byte[] fileHeader) throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }
    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("without DOC_READ permission, please contact administrator.");
    }

    if (fileHeader.length != Frontier.HEADER_SIZE) {
      throw new DrmException("invalid header length. it's must be 256 bytes");
    }
    DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
    return header.readFileInfo();
  }

  /**
   * Produces the finished header bytes for a builder, keyed with the SDK key and algorithm; gated
   * by the decrypt permissions.
   */
  public byte[] digestHeader(FileHeadBuilder header) throws DrmException, InvalidKeyException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_DECRYPT) && !verifyPermission(SDK_LIMIT_DECRYPT)) {
      throw new DrmException(
          "without DECRYPT or LIMIT_DECRYPT permission, please contact administrator.");
    }

    return header.getHeader(key, algorithm);
  }

  //</editor-fold>

  public boolean downloadPolicy(File policyFile) throws DrmException {
    // Returns whether the server wrote a new policy to policyFile; loadPolicy treats false as a
    // failure, while the refresh task treats it as "nothing changed".
    return apiService.updateSdkPolicyFile(policyFile, policyCallback);
  }

  /**
   * 文件权限
   *
   * @param headerData file header
   * @param loginName
   * @return
   * @throws DrmException
   */
  @Override
  public int getFilePermission(byte[] headerData, String loginName) throws DrmException {
    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("without DOC_READ permission, please contact administrator.");
    }

    int permission = 0;

    DrmFileHeadReader header = new DrmFileHeadReader(headerData);
    DrmFileInfo drmFileInfo = header.readFileInfo();
    // loginName may be a login name or an auth name; users without an account or without a level
    // entry get no level-based grants but can still receive header grants.
    Account account = findAccount(loginName);
    if (account != null) {
      UserLevelAuthInfo userLevelAuthInfo = findUserLevelAuthInfo(account.getUserLevelId());
      if (userLevelAuthInfo != null) {
        String owner = drmFileInfo.getAuthorId();
        // Ownership matches when the header's author equals either the account's login name or the
        // name passed in, so a file authored under an auth name is still recognised.
        if (owner != null && !"".equals(owner)
            && (account.getLoginName().equals(owner) || loginName.equals(owner))) {
          permission |= userLevelAuthInfo.getOwnerPermission();
        }

        int secretLevelId = drmFileInfo.getSecretLevelId();
        List<UserLevelAuthInfo.SecretLevelAuth> secretLevelAuths = userLevelAuthInfo
            .getSecretLevelAuth();

        // The secret-level grant is added only when the level enables combined calculation; only
        // the first entry whose level equals the file's secret level counts.
        if (userLevelAuthInfo.isCombineCaculate() && secretLevelAuths != null
            && !secretLevelAuths.isEmpty()) {
          for (UserLevelAuthInfo.SecretLevelAuth secretLevelAuth : secretLevelAuths) {
            if (secretLevelAuth.getLevel() == secretLevelId) {
              permission |= secretLevelAuth.getPermission();
              break;
            }
          }
        }
      }
    }

    int fileType = drmFileInfo.getFileType();
    switch (fileType) {
      // auth file
      case Frontier.FT_DOWNLOAD:
        AuthFileInfo authFileInfo = (AuthFileInfo) drmFileInfo.getDrmExtInfo();
        String authUserId = authFileInfo.getAuthUserId();
        // The header grant applies only to the named user and only inside its window: now before
        // startTime or after endTime voids it, and a null bound is open.
        if (StringUtils.isNotBlank(authUserId) && loginName.equals(authUserId)) {
          boolean expired = false;
          Date now = new Date();
          Date startTime = authFileInfo.getStartTime();
          if (startTime != null) {
            if (now.before(startTime)) {
              expired = true;
            }
          }

          Date endTime = authFileInfo.getEndTime();
          if (endTime != null) {
            if (now.after(endTime)) {
              expired = true;
            }
          }

          if (!expired) {
            permission |= authFileInfo.getPermission();
          }
        }
        break;
      // meta data file
      case Frontier.FT_MB:
        MbFileInfo mbFileInfo = (MbFileInfo) drmFileInfo.getDrmExtInfo();
        String mbAuthUserId = mbFileInfo.getAuthUserId();
        // MB headers carry only an end time, so the grant starts immediately and ends when endTime
        // passes.
        if (StringUtils.isNotBlank(mbAuthUserId) && loginName.equals(mbAuthUserId)) {
          boolean mbExpired = false;
          if (mbFileInfo.getEndTime() != null) {
            if (new Date().after(mbFileInfo.getEndTime())) {
              mbExpired = true;
            }
          }
          if (!mbExpired) {
            permission |= mbFileInfo.getPermission();
          }
        }
        break;
      default:
        break;
    }

    // 如果本地文件头没权限，则从远程获取一次权限
    if (permission == 0 && config.isRemoteCaculateFilePerms()) {
      try {
        String base64FileHeader = Base64.encode(headerData);
        permission = apiService.findFilePermission(loginName, base64FileHeader, null);
      } catch (Exception e) {
        DsmLogger.info("read remote permission error:" + e.getMessage());
      }
    }

    return permission;
  }

  /**
   * 判断是否有读权限
   *
   * @param file
   * @param loginName
   * @return
   * @throws DrmException
   */
  @Override
  public boolean hasReadPermission(File file, String loginName) throws DrmException {
    // Every failure, including a header read error or a plain file, is wrapped in a DrmException.
    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("without DOC_READ permission, please contact administrator.");
    }

    try {
      byte[] fileHeader = DrmFileUtils.readHeadData(file);
      return hasReadPermission(fileHeader, loginName);
    } catch (Exception e) {
      throw new DrmException(e);
    }
  }

  @Override
  public boolean hasReadPermission(byte[] fileHeader, String loginName) throws DrmException {
    // Non-DRM headers are rejected before the default check, which repeats the same test.
    DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
    if (!header.isEncryptFile()) {
      throw new DrmException("invalid fileheader");
    }

    return hasReadPermissionDefault(fileHeader, loginName);
  }

  /**
   * Read access is bit 1 of the permission value. Sources are checked in the same order as
   * getFilePermission and the method returns true as soon as bit 1 is set. Unlike
   * getFilePermission, the secret-level grant is applied whether or not combined calculation is
   * enabled.
   */
  public boolean hasReadPermissionDefault(byte[] fileHeader, String loginName)
      throws DrmException {
    try {
      DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
      if (!header.isEncryptFile()) {
        throw new DrmException("invalid fileheader");
      }

      DrmFileInfo drmFileInfo = header.readFileInfo();
      Account account = findAccount(loginName);
      int permission = 0;
      if (account != null) {
        UserLevelAuthInfo userLevelAuthInfo = findUserLevelAuthInfo(account.getUserLevelId());
        if (userLevelAuthInfo != null) {
          String owner = drmFileInfo.getAuthorId();
          if (owner != null && !"".equals(owner)
              && (account.getLoginName().equals(owner) || loginName.equals(owner))) {
            permission |= userLevelAuthInfo.getOwnerPermission();
          }

          if ((permission & 1) != 0) {
            return true;
          }

          int secretLevelId = drmFileInfo.getSecretLevelId();
          List<UserLevelAuthInfo.SecretLevelAuth> secretLevelAuths = userLevelAuthInfo
              .getSecretLevelAuth();
          if (secretLevelAuths != null && !secretLevelAuths.isEmpty()) {
            for (UserLevelAuthInfo.SecretLevelAuth secretLevelAuth : secretLevelAuths) {
              if (secretLevelAuth.getLevel() == secretLevelId) {
                permission |= secretLevelAuth.getPermission();
                break;
              }
            }
          }

          if ((permission & 1) != 0) {
            return true;
          }
        }
      }

      int fileType = drmFileInfo.getFileType();
      switch (fileType) {
        // auth file
        case Frontier.FT_DOWNLOAD:
          AuthFileInfo authFileInfo = (AuthFileInfo) drmFileInfo.getDrmExtInfo();
          boolean expired = false;
          Date now = new Date();
          Date startTime = authFileInfo.getStartTime();
          if (startTime != null) {
            if (now.before(startTime)) {
              expired = true;
            }
          }

          Date endTime = authFileInfo.getEndTime();
          if (endTime != null) {
            if (now.after(endTime)) {
              expired = true;
            }
          }

          String authUserId = authFileInfo.getAuthUserId();
          if (!expired && authUserId != null && loginName != null
              && loginName.equals(authUserId)) {
            permission |= authFileInfo.getPermission();
          }

          if ((permission & 1) != 0) {
            return true;
          }
          break;
        // meta data file
        case Frontier.FT_MB:
          MbFileInfo mbFileInfo = (MbFileInfo) drmFileInfo.getDrmExtInfo();
          String mbFileInfoAuthUserId = mbFileInfo.getAuthUserId();
          if (StringUtils.isNotBlank(mbFileInfoAuthUserId) && loginName.equals(mbFileInfoAuthUserId)) {
            boolean mbExpired = false;
            if (mbFileInfo.getEndTime() != null) {
              if (new Date().after(mbFileInfo.getEndTime())) {
                mbExpired = true;
              }
            }
            if (!mbExpired) {
              permission |= mbFileInfo.getPermission();
            }

            if ((permission & 1) != 0) {
              return true;
            }
          }
          break;
        default:
          break;
      }

      // With remote calculation off, a user whose local grants lack bit 1 is refused.
      if (!config.isRemoteCaculateFilePerms()) {
        return false;
      }

      String base64FileHeader = Base64.encode(fileHeader);
      try {
        // An error from the remote call is swallowed and the method falls through to false.
        return apiService.hasReadPermission(loginName, base64FileHeader);
      } catch (Exception e) {
      }
    } catch (Exception e) {
      throw new DrmException(e);
    }

    return false;
  }

  @Override
  public boolean verifyApiKey(String apiKey) {
    // API keys are compared exactly; because null keys are never added, a null argument returns
    // false.
    return apiKeys.contains(apiKey);
  }

  //<editor-fold desc="meta data">
  @Override
  public OutputStream encryptMbStream(OutputStream outputStream, String fileUuid,
      String ownerId, int secretLevelId, String ruleId) throws DrmException {
    // The MB stream records the rule id; fileUuid is passed through as a string and owner is not
    // mapped to a login name.
    verifyEncryptPermission();
    return new DrmEncryptOutputStream(outputStream, key, algorithm,
        fileUuid, ownerId, secretLevelId, ruleId);
  }

  @Override
  public long encryptMbAuthFile(File srcFile, String fileUuid, String ownerId,
      int secretLevelId, String ruleId, String authUserId, int permission, Date endTime)
      throws DrmException {
    verifyEncryptPermission();

    // A blank fileUuid passes null to the encryptor instead of converted UUID bytes.
    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + "  is encrypted file.");
    }

    MbFileHead mbFileHead = new MbFileHead(ownerId, secretLevelId, ruleId, authUserId, permission,
        endTime);

    byte[] bFileUuid = null;
    if (StringUtils.isNotBlank(fileUuid)) {
      bFileUuid = DrmUUID.UUID2bytes(fileUuid);
    }

    return fileEncryptor.encrytFile(srcFile, mbFileHead, bFileUuid, key);
  }

  @Override
  public OutputStream encryptMbAuthStream(OutputStream outputStream,
      String fileUuid, String ownerId, int secretLevelId, String ruleId,
      String authUserId, int permission, Date endTime) throws DrmException {
    verifyEncryptPermission();
    return new DrmEncryptOutputStream(outputStream, key, algorithm,
        fileUuid, ownerId, secretLevelId, ruleId, authUserId, permission, endTime);
  }

  @Override
  public long encryptMbFile(File srcFile, String fileUuid, String ownerId,
      int secretLevelId, String ruleId) throws DrmException {
    // Same gate as verifyEncryptPermission, written out inline; this MB header has no auth user,
    // permission or end time.
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + "  is encrypted file.");
    }

    MbFileHead mbFileHead = new MbFileHead(ownerId, secretLevelId, ruleId);
    byte[] bFileUuid = null;
    if (StringUtils.isNotBlank(fileUuid)) {
      bFileUuid = DrmUUID.UUID2bytes(fileUuid);
    }

    return fileEncryptor.encrytFile(srcFile, mbFileHead, bFileUuid, key);
  }

  /**
   * Maps a parsed header to the result type: auth headers become a basic result with the auth info
   * attached. MB headers get status 2 when the header came from an encrypted file and 3 when it
   * was recovered by the native reader. Any other type is a basic result without extension info.
   */
  private EncryptFileInfo readFileInfo(DrmFileHeadReader header, boolean isEncrypt) {
    DrmFileInfo drmFileInfo = header.readFileInfo();
    DrmExtInfo drmExtInfo = drmFileInfo.getDrmExtInfo();
    String fileUuid = drmFileInfo.getFileUUID();
    String ownerId = drmFileInfo.getAuthorId();
    int secretLevelId = drmFileInfo.getSecretLevelId();

    int fileType = drmFileInfo.getFileType();
    switch (fileType) {
      // auth file
      case Frontier.FT_DOWNLOAD:
        AuthFileInfo authFileInfo = (AuthFileInfo) drmExtInfo;
        return EncryptFileInfo
            .basic(fileUuid, ownerId, secretLevelId, authFileInfo);

      // meta data file: 2 = encrypted, 3 = decrypted
      case Frontier.FT_MB:
        MbFileInfo mbFileInfo = (MbFileInfo) drmExtInfo;
        return EncryptFileInfo.mb(isEncrypt ? 2 : 3,
            fileUuid, ownerId, secretLevelId, mbFileInfo);
      default:
        break;
    }

    return EncryptFileInfo
        .basic(fileUuid, ownerId, secretLevelId, null);
  }

  @Override
  public EncryptFileInfo readFileInfo(File file) {
    // Error codes used here: 1 missing or directory, 2 unreadable, 5 unexpected exception with its
    // stack trace; other codes come from the native reader.
    if (file == null || file.isDirectory() || !file.exists()) {
      return EncryptFileInfo
          .error(1, "file not exist.");
    }

    if (!file.canRead()) {
      return EncryptFileInfo.error(2,
          "file cannot read.");
    }

    try {
      // A file shorter than one header is reported as plain before the native reader is tried.
      if (file.length() < Frontier.HEADER_SIZE) {
        return EncryptFileInfo.plain();
      }
      byte[] fileHeader = DrmFileUtils.readHeadData(file);
      DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);

      boolean isEncrypt = header.isEncryptFile();
      if (isEncrypt) {
        return readFileInfo(header, true);
      }

      fileHeader = new byte[Frontier.HEADER_SIZE];
      // When the file has no DRM header of its own, the native library is asked to recover one
      // into fileHeader; 0 means a header was written, 3 means plain, any other value is returned
      // as the error code.
      int ret = FtMbLibrary.INSTANCE.dsmread(file.getAbsolutePath(), fileHeader, Frontier.HEADER_SIZE);

      // 3: plain file
      if (ret == 3) {
        return EncryptFileInfo.plain();
      }

      if (ret != 0) {
        return EncryptFileInfo.error(ret);
      }

      DrmFileHeadReader drmFileHeadReader = new DrmFileHeadReader(fileHeader);
      return readFileInfo(drmFileHeadReader, false);
    } catch (Exception e) {
      return EncryptFileInfo.error(5,
          Exceptions.getStackTraceAsString(e));
    }
  }
  //</editor-fold>

  //<editor-fold desc="base64 header">
  @Override
  public String readBase64Header(File file) throws DrmException {
    // Requires ENCRYPT rather than DOC_READ, because the returned header is the input to
    // encrypt(File, String) and encrypt(OutputStream, String).
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    if (!isEncrypted(file)) {
      throw new DrmException(file.getAbsolutePath() + "   is not encrypted file!");
    }

    try {
      byte[] fileHeader = DrmFileUtils.readHeadData(file);
      assert fileHeader != null;
      DrmFileHeadReader header = new DrmFileHeadReader(fileHeader);
      if (!header.isEncryptFile()) {
        throw new DrmException(file.getAbsolutePath() + " is not encrypted file.");
      }
      // The raw HEADER_SIZE bytes are Base64-encoded unchanged, so another file can be encrypted
      // under the same header.
      return Base64.encode(fileHeader);
    } catch (IOException e) {
      throw new DrmException(e);
    }
  }

  @Override
  public long encrypt(File srcFile, String base64FileHeader) throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    if (isEncrypted(srcFile)) {
      throw new DrmException(srcFile.getAbsolutePath() + " is encrypted file!");
    }

    byte[] fileHeader = Base64.decode(base64FileHeader);
    DrmFileHeadReader drmFileHeadReader = new DrmFileHeadReader(fileHeader);
    if (!drmFileHeadReader.isEncryptFile()) {
      throw new DrmException("invalid encrypted file header.");
    }

    // A random hyphen-free UUID makes the temporary name unique per call, so concurrent
    // encryptions in one directory do not collide.
    String uuid = UUID.randomUUID().toString().replace("-", "");
    File destFile = new File(srcFile.getParentFile(), uuid + "enc.tmp");

    FileInputStream fis = null;
    FileOutputStream fos = null;
    long encryptSize = 0;

    try {
      fis = new FileInputStream(srcFile);
      fos = new FileOutputStream(destFile);
      encryptSize = fileEncryptor.encrypt(fis, fos, drmFileHeadReader, key);
    } catch (IOException e) {
      DsmLogger.log(Level.SEVERE, "IOException", e);
      throw new DrmException(e);
    } finally {
      // Both streams are closed before the copy below, so the temporary file is complete when it
      // replaces the source.
      IOUtils.closeQuietly(fis);
      IOUtils.closeQuietly(fos);
    }

    try {
      FileUtils.copyFile(destFile, srcFile);
      return encryptSize;
    } catch (IOException e) {
      DsmLogger.log(Level.SEVERE, "IOException", e);
      throw new DrmException(e);
    } finally {
      // The temporary file is deleted whether or not the copy succeeded.
      FileUtils.deleteQuietly(destFile);
    }
  }

  @Override
  public OutputStream encrypt(OutputStream outputStream, String base64FileHeader)
      throws DrmException {
    if (!enable) {
      throw new DrmException("sdk not initialized");
    }

    if (!verifyPermission(SDK_ENCRYPT)) {
      throw new DrmException("without ENCRYPT permission, please contact administrator.");
    }

    byte[] fileHeader = Base64.decode(base64FileHeader);
    DrmFileHeadReader drmFileHeadReader = new DrmFileHeadReader(fileHeader);
    if (!drmFileHeadReader.isEncryptFile()) {
      throw new DrmException("invalid encrypted file header.");
    }

    return new DrmEncryptOutputStream(outputStream, drmFileHeadReader, key);
  }
  //</editor-fold>

  //<editor-fold desc="remote permission">
  @Override
  public int getRemoteFilePermission(File file, String loginName) throws DrmException {
    // Always asks the server, sending the Base64 header and the MD5 of the whole file; server-side
    // DrmExceptions pass through unchanged and any other error is wrapped.
    if (!verifyPermission(SDK_DOC_READ)) {
      throw new DrmException("without DOC_READ permission, please contact administrator.");
    }

    if (!isEncrypted(file)) {
      throw new DrmException(file.getAbsolutePath() + "   is not encrypted file!");
    }

    try {
      String base64FileHeader = Base64.encode(DrmFileUtils.readHeadData(file));
      String fileMd5 = FileHelper.getFileMD5Hash(file);
      return apiService.findFilePermission(loginName, base64FileHeader, fileMd5);
    } catch (DrmException e) {
      throw e;
    } catch (Exception e) {
      throw new DrmException(e);
    }
  }
  //</editor-fold>

  //<editor-fold desc="sdkinfo">

  public Account findAccount(String loginName) {
    Account account = accounts.get(loginName);
    if (account == null) {
      account = authNameAccounts.get(loginName);
    }

    return account;
  }

  /**
   * Normalizes an id to its account's login name; unknown ids, including null, are returned
   * unchanged.
   */
  private String matchAccountName(String loginName) {
    Account account = findAccount(loginName);
    return account == null ? loginName : account.getLoginName();
  }

  /**
   * Builds a probe carrying only the level id and binary-searches the list sorted in setAuthInfos;
   * a negative index means no entry for that level, so the result is null.
   */
  private UserLevelAuthInfo findUserLevelAuthInfo(Long userLevelId) {
    if (authInfos == null) {
      return null;
    }
    UserLevelAuthInfo userLevelAuthInfo = new UserLevelAuthInfo(userLevelId);
    int index = Collections.binarySearch(authInfos, userLevelAuthInfo, UserLevelAuthInfoComparator);
    if (index > -1) {
      return authInfos.get(index);
    }
    return null;
  }

  /**
   * Compares the two long ids directly instead of subtracting them, which avoids the overflow a
   * long difference cast to int could produce.
   */
  private static class SortUserLevelAuthInfoByLevelId implements Comparator<UserLevelAuthInfo> {
    @Override
    public int compare(UserLevelAuthInfo o1, UserLevelAuthInfo o2) {
      long id1 = o1.getUserLevelId();
      long id2 = o2.getUserLevelId();
      if (id1 > id2) {
        return 1;
      }
      if (id1 < id2) {
        return -1;
      }
      return 0;
    }
  }

  /**
   * Null or empty input keeps the previous departments; otherwise the map is replaced, and with
   * duplicate ids the last department wins.
   */
  public void setDepartments(List<Department> departments) {
    if (departments != null && !departments.isEmpty()) {
      this.departments.clear();
      for (Department department : departments) {
        this.departments.put(department.getId(), department);
      }
    }
  }

  /**
   * Same replace-unless-empty rule as setDepartments, keyed by secret level number.
   */
  private void setSecretLevels(List<SecretLevelInfo> levelInfos) {
    if (levelInfos != null && !levelInfos.isEmpty()) {
      this.secretLevels.clear();
      for (SecretLevelInfo levelInfo : levelInfos) {
        this.secretLevels.put(levelInfo.getLevel(), levelInfo);
      }
    }
  }

  /**
   * Same replace-unless-empty rule, keyed by user level number.
   */
  private void setUserLevels(List<UserLevelInfo> levelInfos) {
    if (levelInfos != null && !levelInfos.isEmpty()) {
      this.userLevels.clear();
      for (UserLevelInfo levelInfo : levelInfos) {
        this.userLevels.put(levelInfo.getLevel(), levelInfo);
      }
    }
  }

  @Override
  public SecretLevelInfo getSecretLevel(int secretLevelId) {
    return secretLevels.get(secretLevelId);
  }

  public UserLevelInfo getUserLevel(int userLevelId) {
    return userLevels.get(userLevelId);
  }

  public Department getDepartment(Long departmentId) {
    return departments.get(departmentId);
  }

  /**
   * These finders return live views of the maps, so their contents change when the next policy
   * load clears and refills them.
   */
  public Collection<Account> findAllAccounts() {
    return accounts.values();
  }

  public Collection<SecretLevelInfo> findAllSecretLevels() {
    return secretLevels.values();
  }

  public Collection<UserLevelInfo> findAllUserLevels() {
    return userLevels.values();
  }

  public Collection<Department> findAllDepartments() {
    return departments.values();
  }

  /**
   * Hashes the hex text of the SDK key (not the raw key bytes) with MD5 and returns the digest as
   * uppercase hex; any checked failure becomes a RuntimeException.
   */
  public String getDigestKey() {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      byte[] data = md5.digest(RadixUtils.bytesToHexString(key).getBytes());
      return RadixUtils.bytesToHexString(data).toUpperCase();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public String getDynamicKey() {
    return dynamicKey;
  }
  //</editor-fold>

}
