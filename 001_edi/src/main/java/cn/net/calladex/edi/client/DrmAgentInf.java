package cn.net.calladex.edi.client;

import cn.net.calladex.edi.api.SearchAccountResult;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.header.reader.EncryptFileInfo;
import cn.net.calladex.edi.policy.SecretLevelInfo;

import java.io.File;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * DRM Agent SDK 接口
 */
public interface DrmAgentInf {

  //<editor-fold desc="init sdk">

  /**
   * 初始化SDK：下载并加载策略文件
   */
  void initConfig(DrmAgentConfig config) throws DrmException;

  /**
   * 停止策略定时刷新
   */
  void close();

  DrmAgentConfig getConfig();

  void setPolicyCallback(PolicyCallback policyCallback);
  //</editor-fold>

  //<editor-fold desc="encrypt">

  /**
   * 加密基本文件（覆盖原文件）
   *
   * @param srcFile       源文件
   * @param authorId      文档所有者
   * @param secretLevelId 密级
   * @return 原文件大小
   */
  long encryptBasicFile(File srcFile, String authorId, int secretLevelId) throws DrmException;

  /**
   * 以指定的文件UUID加密基本文件
   */
  long encryptBasicFile(File srcFile, String fileUUID, String ownerId, int secretLevelId)
      throws DrmException;

  /**
   * 基本文件加密流：写入的数据加密后输出
   */
  OutputStream encryptBasicStream(OutputStream outputStream, String ownerId, int secretLevelId)
      throws DrmException;

  OutputStream encryptBasicStream(OutputStream outputStream, String fileUUID, String ownerId,
      int secretLevelId) throws DrmException;

  /**
   * 加密可授权文件
   *
   * @param srcFile                源文件
   * @param authorId               文档所有者
   * @param secretLevelId          密级
   * @param authUserId             授权用户
   * @param permission             授权权限
   * @param startTime              授权开始时间
   * @param endTime                授权结束时间
   * @param supportScreenWaterMark 支持屏幕水印
   * @param supportPrintWaterMark  支持打印水印
   * @return 原文件大小
   */
  long encryptAuthFile(File srcFile, String authorId, int secretLevelId, String authUserId,
      int permission, Date startTime, Date endTime, boolean supportScreenWaterMark,
      boolean supportPrintWaterMark) throws DrmException;

  OutputStream encryptAuthStream(OutputStream outputStream, String ownerId, int secretLevelId,
      String authUserId, int permission, Date startTime, Date endTime,
      boolean supportScreenWaterMark, boolean supportPrintWaterMark) throws DrmException;

  /**
   * 供应商文件加密流：明文加密为供应商格式，已加密的数据转换为供应商格式
   */
  OutputStream encryptSupplierStream(OutputStream outputStream, String ownerId, int secretLevelId,
      String[] supplierId, int permission, Date startTime, Date endTime, int openLimit)
      throws DrmException;

  /**
   * 服务器上的全部供应商
   */
  List<SearchAccountResult> listAllSuppliers() throws DrmException;

  /**
   * 将已加密文件转换为供应商文件（保留授权信息）
   */
  long encryptSupplierFile(File srcFile, String[] supplierId, int permission, Date startTime,
      Date endTime, boolean supportScreenWaterMark, boolean supportPrintWaterMark, int openLimit)
      throws DrmException;

  /**
   * 加密屏幕水印授权文件
   */
  long encryptWatermarkAuthFile(File srcFile, String authorId, int secretLevelId,
      String authUserId, int permission, Date downloadTime, String ipAddr, String macAddr,
      String extInfo) throws DrmException;

  OutputStream encryptWatermarkAuthString(OutputStream out, String ownerId, int secretLevelId,
      String authUserId, int permission, Date downloadTime, String ipAddr, String macAddr,
      String extInfo) throws DrmException;

  /**
   * MB文件加密流
   */
  OutputStream encryptMbStream(OutputStream outputStream, String fileUuid, String ownerId,
      int secretLevelId, String ruleId) throws DrmException;

  long encryptMbAuthFile(File srcFile, String fileUuid, String ownerId, int secretLevelId,
      String ruleId, String authUserId, int permission, Date endTime) throws DrmException;

  OutputStream encryptMbAuthStream(OutputStream outputStream, String fileUuid, String ownerId,
      int secretLevelId, String ruleId, String authUserId, int permission, Date endTime)
      throws DrmException;

  long encryptMbFile(File srcFile, String fileUuid, String ownerId, int secretLevelId,
      String ruleId) throws DrmException;

  /**
   * 用指定的文件头（Base64）加密文件
   */
  long encrypt(File srcFile, String base64FileHeader) throws DrmException;

  OutputStream encrypt(OutputStream outputStream, String base64FileHeader) throws DrmException;
  //</editor-fold>

  //<editor-fold desc="decrypt">

  /**
   * 解密流：写入的加密数据解密后输出
   */
  OutputStream decrypt(OutputStream out) throws DrmException;

  /**
   * 解密文件（覆盖原文件）
   */
  long decrypt(File srcFile) throws DrmException;
  //</editor-fold>

  //<editor-fold desc="file info">

  boolean isEncrypted(File file) throws DrmException;

  boolean isEncrypted(byte[] fileHeader) throws DrmException;

  DrmFileInfo getDrmFileInfo(File srcFile) throws DrmException;

  DrmFileInfo getDrmFileInfo(byte[] fileHeader) throws DrmException;

  /**
   * 读取文件的加密信息，明文文件读取其MB信息
   */
  EncryptFileInfo readFileInfo(File file);

  /**
   * 加密文件的文件头（Base64）
   */
  String readBase64Header(File file) throws DrmException;
  //</editor-fold>

  //<editor-fold desc="permission">

  int getFilePermission(File file, String loginName) throws DrmException;

  int getFilePermission(byte[] headerData, String loginName) throws DrmException;

  boolean hasReadPermission(File file, String loginName) throws DrmException;

  boolean hasReadPermission(byte[] fileHeader, String loginName) throws DrmException;

  /**
   * 从服务器查询文件权限
   */
  int getRemoteFilePermission(File file, String loginName) throws DrmException;

  boolean verifyApiKey(String apiKey);

  SecretLevelInfo getSecretLevel(int secretLevelId);
  //</editor-fold>
}
