package cn.net.calladex.edi;

import cn.net.calladex.edi.client.DrmAgentConfig;
import cn.net.calladex.edi.client.DrmAgentImpl;
import cn.net.calladex.edi.util.ApacheHttpClient;
import cn.net.calladex.edi.util.CommonHttpClient;
import cn.net.calladex.stub.DrmServerStub;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/**
 * 在本进程中启动 DRM 服务器桩程序（数据目录为 stubs/drm-server 的副本）；按 SDK 的用法初始化 DrmAgentImpl
 */
public abstract class ServerTestSupport {
  @TempDir
  protected static File tempDir;
  protected static File dataDir;
  protected static HttpServer server;

  @BeforeAll
  protected static void startServer() throws IOException {
    dataDir = new File(tempDir, "server");
    FileUtils.copyDirectory(new File("stubs/drm-server"), dataDir);
    server = DrmServerStub.start(0, dataDir);
  }

  @AfterAll
  protected static void stopServer() {
    server.stop(0);
  }

  protected static DrmAgentConfig config(String user, String password, File policyDir) {
    policyDir.mkdirs();
    DrmAgentConfig config = new DrmAgentConfig();
    config.setServerIp("127.0.0.1");
    config.setPort(server.getAddress().getPort());
    config.setUserId(user);
    config.setPassword(password);
    config.setPolicyPath(policyDir.getAbsolutePath());
    return config;
  }

  /** 以 sdkadmin 初始化一个新的 SDK（新的策略目录） */
  protected static DrmAgentImpl agent() throws Exception {
    DrmAgentImpl agent = new DrmAgentImpl();
    agent.initConfig(config("sdkadmin", "sdkpass", Files.createTempDirectory(tempDir.toPath(), "policy").toFile()));
    return agent;
  }

  /** 改写服务器上的策略（sdk-policy.json） */
  protected static void editPolicy(String from, String to) throws IOException {
    File policy = new File(dataDir, "sdk-policy.json");
    String json = FileUtils.readFileToString(policy, StandardCharsets.UTF_8);
    FileUtils.writeStringToFile(policy, json.replace(from, to), StandardCharsets.UTF_8);
  }

  protected static File file(String name, byte[] data) throws IOException {
    File file = new File(tempDir, name);
    FileUtils.writeByteArrayToFile(file, data);
    return file;
  }

  /** 每次最多读出或跳过 100 字节的输入流（如网络流），支持 mark */
  protected static InputStream trickle(byte[] data) {
    final ByteArrayInputStream in = new ByteArrayInputStream(data);
    return new InputStream() {
      public int read() {
        return in.read();
      }

      public int read(byte[] b, int off, int len) {
        return in.read(b, off, Math.min(len, 100));
      }

      public long skip(long n) {
        return in.skip(Math.min(n, 100));
      }

      public boolean markSupported() {
        return true;
      }

      public void mark(int readlimit) {
        in.mark(readlimit);
      }

      public void reset() {
        in.reset();
      }
    };
  }

  /** 对每个请求都回复错误码的 iDRM 服务器 */
  protected static CommonHttpClient errorServer(final long code) {
    return new ApacheHttpClient() {
      public String request(String serviceName, String xmlMessage) {
        return "<document><return code=\"" + code + "\"/></document>";
      }
    };
  }

  protected static byte[] data(int size) {
    byte[] data = new byte[size];
    for (int i = 0; i < size; i++) {
      data[i] = (byte) (i * 31 + 7);
    }
    return data;
  }
}
