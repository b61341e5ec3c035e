package cn.net.calladex.edi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.ServerTestSupport;
import cn.net.calladex.edi.exception.DrmException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests for DrmAgentImpl.initConfig: downloading the policy, loading an existing policy file
 * without a server, and reloading.
 */
class DrmAgentInitTest extends ServerTestSupport {

  @Test
  void initDownloadsLoadsAndReloadsWithoutServer() throws Exception {
    // Each test uses its own policy directory, so a file written by one test never lets another
    // test's offline load succeed.
    File policyDir = new File(tempDir, "init");
    final List<String> calls = new ArrayList<>();
    DrmAgentConfig config = config("sdkadmin", "sdkpass", policyDir);
    config.setPolicyCallback(new PolicyCallback() {
      public void download(boolean ok, String error) {
        calls.add("download:" + ok);
      }

      public void load(boolean ok, String error) {
        calls.add("load:" + ok);
      }
    });
    DrmAgentImpl agent = new DrmAgentImpl();
    agent.initConfig(config);
    assertTrue(new File(policyDir, "sdk.policy.dat").isFile());
    // Download is reported before load, and both report success on a first init.
    assertEquals("[download:true, load:true]", calls.toString());
    assertEquals("sdkadmin", agent.getSdkInfo().getLoginName());

    // 策略文件已在：不连服务器也能加载
    DrmAgentConfig offline = config("sdkadmin", "sdkpass", policyDir);
    // Port 1 makes every server call fail, so this init can only succeed from the policy file the
    // first agent wrote.
    offline.setPort(1);
    DrmAgentImpl again = new DrmAgentImpl();
    again.initConfig(offline);
    assertEquals(15, again.getSdkInfo().getPermission());
  }

  @Test
  void extendedLoginUserIsAccepted() throws Exception {
    DrmAgentImpl agent = new DrmAgentImpl();
    agent.initConfig(config("partner", "partnerpass", new File(tempDir, "ext")));
    assertTrue(agent.verifyApiKey("c0ffee-api-key-01"));
  }

  @Test
  void wrongPasswordIsRefusedByServerThenByPolicy() throws Exception {
    File policyDir = new File(tempDir, "wrong");
    DrmAgentImpl agent = new DrmAgentImpl();
    // With no policy file yet, the server refuses the bad password and nothing is written to disk.
    assertThrows(DrmException.class, () -> agent.initConfig(config("sdkadmin", "bad", policyDir)));
    assertFalse(new File(policyDir, "sdk.policy.dat").exists());

    // 策略文件已在：由策略自身校验，失败后删除策略文件
    new DrmAgentImpl().initConfig(config("sdkadmin", "sdkpass", policyDir));
    // The policy file now exists, so this init never reaches the server; the policy itself rejects
    // the password and the file is deleted.
    DrmAgentConfig offline = config("sdkadmin", "bad", policyDir);
    offline.setPort(1);
    assertThrows(DrmException.class, () -> new DrmAgentImpl().initConfig(offline));
    assertFalse(new File(policyDir, "sdk.policy.dat").exists());
  }

  @Test
  void reloadedPolicyDropsRevokedApiKeysAndAccounts() throws Exception {
    File policyDir = new File(tempDir, "reload");
    DrmAgentConfig config = config("sdkadmin", "sdkpass", policyDir);
    DrmAgentImpl agent = new DrmAgentImpl();
    agent.initConfig(config);
    // The server policy is edited so the reload sees new keys and names; the finally block
    // restores the original text for later tests.
    editPolicy("c0ffee-api-key-01", "c0ffee-api-key-02");
    editPolicy("\"loginName\": \"carol\"", "\"loginName\": \"carla\"");
    try {
      assertTrue(agent.downloadPolicy(new File(policyDir, "sdk.policy.dat")));
      // A second initConfig replaces the cached keys and accounts, so revoked entries stop
      // matching.
      agent.initConfig(config);
    } finally {
      editPolicy("c0ffee-api-key-02", "c0ffee-api-key-01");
      editPolicy("\"loginName\": \"carla\"", "\"loginName\": \"carol\"");
    }
    assertFalse(agent.verifyApiKey("c0ffee-api-key-01"));
    assertTrue(agent.verifyApiKey("c0ffee-api-key-02"));
    assertNull(agent.findAccount("carol"));
    assertEquals("carla", agent.findAccount("carol@example.com").getLoginName());
  }

  @Test
  void downloadPolicyTellsWhetherTheServerPolicyChanged() throws Exception {
    File policyDir = new File(tempDir, "refresh");
    DrmAgentConfig config = config("sdkadmin", "sdkpass", policyDir);
    config.setPolicyRefreshInterval(60);
    DrmAgentImpl agent = new DrmAgentImpl();
    agent.initConfig(config);
    File policyFile = new File(policyDir, "sdk.policy.dat");
    // Straight after init the local and server policies match, so this returns false; after the
    // edit it returns true once, then false again.
    assertFalse(agent.downloadPolicy(policyFile));
    editPolicy("6b5aaed4e97474b2", "6bd03a48e24cbfb3");
    try {
      assertTrue(agent.downloadPolicy(policyFile));
      assertFalse(agent.downloadPolicy(policyFile));
    } finally {
      editPolicy("6bd03a48e24cbfb3", "6b5aaed4e97474b2");
      agent.close();
    }
  }
}
