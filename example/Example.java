/*
 * 示例：用 Agent SDK 与 iDRM 客户端 SDK 加密、解密文件。
 * 用法：java -cp <sdk jar 与依赖> example/Example.java <服务器> <端口> <文件>
 */
import cn.net.calladex.edi.Client;
import cn.net.calladex.edi.client.DrmAgentConfig;
import cn.net.calladex.edi.client.DrmAgentImpl;
import cn.net.calladex.edi.fileHeader.DrmFileHead;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

public class Example {
  public static void main(String[] args) throws Exception {
    String server = args[0];
    int port = Integer.parseInt(args[1]);
    File source = new File(args[2]);
    byte[] original = Files.readAllBytes(source.toPath());
    File work = Files.createTempDirectory("drm-example").toFile();

    // Agent SDK：从服务器下载策略并加载
    DrmAgentConfig config = new DrmAgentConfig();
    config.setServerIp(server);
    config.setPort(port);
    config.setUserId("sdkadmin");
    config.setPassword("sdkpass");
    config.setPolicyPath(work.getPath());
    DrmAgentImpl agent = new DrmAgentImpl();
    agent.initConfig(config);
    System.out.println("agent: policy loaded for " + agent.getSdkInfo().getLoginName() + " into " + work);

    File first = new File(work, source.getName());
    Files.copy(source.toPath(), first.toPath(), StandardCopyOption.REPLACE_EXISTING);
    long size = agent.encryptBasicFile(first, "sdkadmin", 2);
    System.out.println("agent: encrypted " + first + " (" + size + " bytes), encrypted=" + agent.isEncrypted(first));
    System.out.println("agent: header info " + agent.getEncryptFileInfo(first));
    agent.decrypt(first);
    System.out.println("agent: decrypted, same as original: "
        + Arrays.equals(original, Files.readAllBytes(first.toPath())));
    agent.close();

    // iDRM 客户端 SDK：登录后加密、解密第二个文件
    Client client = new Client();
    System.out.println("client: SDKInit " + client.SDKInit(server, port, "sdkadmin", "sdkpass"));
    File second = new File(work, "copy-" + source.getName());
    Files.copy(source.toPath(), second.toPath(), StandardCopyOption.REPLACE_EXISTING);
    client.encrypt(second.getPath(), "sdkadmin", "机密", null);
    System.out.println("client: encrypted " + second + ", encrypted=" + Client.isEncryptedFile(second.getPath())
        + ", author=" + new DrmFileHead(second).getFileHeadContent().getStrAuthorId());
    client.decrypt(second.getPath());
    System.out.println("client: decrypted, same as original: "
        + Arrays.equals(original, Files.readAllBytes(second.toPath())));
  }
}
