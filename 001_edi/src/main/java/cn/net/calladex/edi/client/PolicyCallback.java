package cn.net.calladex.edi.client;

/**
 * 策略下载、加载结果的回调
 */
public interface PolicyCallback {

  /**
   * 策略文件下载结果
   *
   * @param ok    是否成功
   * @param error 失败原因
   */
  void download(boolean ok, String error);

  /**
   * 策略文件加载结果
   *
   * @param ok    是否成功
   * @param error 失败原因
   */
  void load(boolean ok, String error);
}
