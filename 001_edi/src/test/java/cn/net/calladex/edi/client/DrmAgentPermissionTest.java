package cn.net.calladex.edi.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.Client;
import cn.net.calladex.edi.ServerTestSupport;
import cn.net.calladex.edi.api.SearchAccountResult;
import cn.net.calladex.edi.crypto.DrmEncryptOutputStream;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.builder.BasicFileHead;
import cn.net.calladex.edi.policy.AES;
import cn.net.calladex.edi.policy.FrontierUtils;
import cn.net.calladex.edi.util.CryptoUtils;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * Tests local and remote permission calculation, policy lookups, SDK rights and the block
 * encryption API.
 */
class DrmAgentPermissionTest extends ServerTestSupport {

  @Test
  void localPermissionsFromPolicyAndHeader() throws Exception {
    DrmAgentImpl agent = agent();
    File byBob = file("by-bob.doc", data(500));
    agent.encryptBasicFile(byBob, "bob", 3);
    // 作者：用户级别的所有者权限；其他用户：合并计算时取密级权限
    assertEquals(15, agent.getFilePermission(byBob, "bob"));
    // The author is recognised by email as well as by login name.
    assertEquals(15, agent.getFilePermission(byBob, "bob@example.com"));
    File level4 = file("level4.doc", data(500));
    agent.encryptBasicFile(level4, "sdkadmin", 4);
    // For a non-author the permission follows the file's secret level and the user's level: bob
    // gets 3 on a level-4 file, carol gets 0.
    assertEquals(3, agent.getFilePermission(level4, "bob"));
    assertEquals(0, agent.getFilePermission(level4, "carol"));
    assertTrue(agent.hasReadPermission(level4, "bob"));
    assertFalse(agent.hasReadPermission(byBob, "carol"));

    // 授权文件：授权用户在有效期内取文件中的权限
    File auth = file("auth-perm.doc", data(500));
    // The range from Date(0) to Date(4100000000000L) includes the present, so carol gets the
    // stored 5.
    agent.encryptAuthFile(auth, "sdkadmin", 5, "carol", 5, new Date(0), new Date(4100000000000L), false, false);
    assertEquals(5, agent.getFilePermission(auth, "carol"));
    assertTrue(agent.hasReadPermission(auth, "carol"));
    File expired = file("expired.doc", data(500));
    // An end time of Date(1000) is already past, so both permission and read access drop to 0.
    agent.encryptAuthFile(expired, "sdkadmin", 5, "carol", 5, new Date(0), new Date(1000), false, false);
    assertEquals(0, agent.getFilePermission(expired, "carol"));
    assertFalse(agent.hasReadPermission(expired, "carol"));
    File notYet = file("not-yet.doc", data(500));
    // A start time in the future gives 0 even with a null end time.
    agent.encryptAuthFile(notYet, "sdkadmin", 5, "carol", 5, new Date(4000000000000L), null, false, false);
    assertEquals(0, agent.getFilePermission(notYet, "carol"));

    File mb = file("mb-perm.doc", data(500));
    agent.encryptMbAuthFile(mb, null, "sdkadmin", 5, "11111111-2222-3333-4444-555555555555", "carol", 3, null);
    // Permission can be computed from the 256-byte header alone.
    assertEquals(3, agent.getFilePermission(Arrays.copyOf(FileUtils.readFileToByteArray(mb), 256), "carol"));
    assertTrue(agent.hasReadPermission(mb, "carol"));
  }

  @Test
  void remotePermissionsFromServerAuthorisations() throws Exception {
    File file = file("remote.doc", data(500));
    Client client = new Client();
    client.SDKInit("127.0.0.1", server.getAddress().getPort(), "sdkadmin", "sdkpass");
    client.encrypt(file.getPath(), "sdkadmin", 4, null);
    client.setUserAuthorizationToServer(file.getPath(), "carol", 3);

    DrmAgentImpl local = agent();
    // Without remote calculation the server authorisation is ignored; getRemoteFilePermission
    // always asks the server.
    assertEquals(0, local.getFilePermission(file, "carol"));
    assertEquals(3, local.getRemoteFilePermission(file, "carol"));
    assertEquals(0, local.getRemoteFilePermission(file, "bob"));

    DrmAgentConfig config = config("sdkadmin", "sdkpass", new File(tempDir, "remote-policy"));
    // With this flag set, getFilePermission uses the server authorisations.
    config.setRemoteCaculateFilePerms(true);
    DrmAgentImpl remote = new DrmAgentImpl();
    remote.initConfig(config);
    assertEquals(3, remote.getFilePermission(file, "carol"));
    assertTrue(remote.hasReadPermission(file, "carol"));
    assertFalse(remote.hasReadPermission(file, "nobody"));

    List<SearchAccountResult> suppliers = remote.listAllSuppliers();
    // The test server returns two suppliers, in this order.
    assertEquals(2, suppliers.size());
    assertEquals("supplier1", suppliers.get(0).getLoginName());
    assertEquals(Long.valueOf(101), suppliers.get(0).getId());
  }

  @Test
  void policyLookups() throws Exception {
    DrmAgentImpl agent = agent();
    assertEquals("bob", agent.findAccount("bob@example.com").getLoginName());
    assertEquals(Long.valueOf(3), agent.findAccount("carol").getUserLevelId());
    assertNull(agent.findAccount("nobody"));
    assertEquals(2, agent.getSecretLevel(2).getLevel());
    assertEquals(3, agent.getUserLevel(3).getLevel());
    assertEquals(Long.valueOf(3), agent.getDepartment(3L).getId());
    assertEquals(3, agent.findAllAccounts().size());
    assertEquals(4, agent.findAllDepartments().size());
    assertEquals(5, agent.findAllSecretLevels().size());
    assertEquals(3, agent.findAllUserLevels().size());
    assertEquals(15, agent.getSdkInfo().getPermission());
    // The digest key is the upper-case hex of the MD5 of the key string's bytes in the platform
    // default charset.
    assertEquals("6b1f0c2e9d7a4385", agent.getDynamicKey());
    assertEquals(RadixUtils.bytesToHexString(MessageDigest.getInstance("MD5")
        .digest("3f8a1c7e5b2d4f60a9e8d7c6b5a49382".getBytes())).toUpperCase(), agent.getDigestKey());
    assertTrue(agent.verifyApiKey("c0ffee-api-key-01"));
    assertFalse(agent.verifyApiKey("other"));
  }

  @Test
  void sdkUserWithoutEncryptOrDocReadIsRefused() throws Exception {
    File file = file("rights.doc", data(500));
    agent().encryptBasicFile(file, "bob", 3);
    // With SDK permission 2, encrypting and reading headers or permissions throw, but decryption
    // still works; the finally block restores 15.
    editPolicy("\"permission\": 15", "\"permission\": 2");
    try {
      DrmAgentImpl agent = agent();
      assertThrows(DrmException.class, () -> agent.encryptBasicFile(file("rights2.doc", data(10)), "bob", 3));
      assertThrows(DrmException.class, () -> agent.encryptBasicStream(new ByteArrayOutputStream(), "bob", 3));
      assertThrows(DrmException.class, () -> agent.getDrmFileInfo(file));
      assertThrows(DrmException.class, () -> agent.getFilePermission(file, "bob"));
      agent.decrypt(file);
      assertArrayEquals(data(500), FileUtils.readFileToByteArray(file));
    } finally {
      editPolicy("\"permission\": 2", "\"permission\": 15");
    }
  }

  @Test
  void blockApiWritesADecryptableFile() throws Exception {
    DrmAgentImpl agent = agent();
    byte[] plain = data(1000);
    BasicFileHead header = new BasicFileHead("bob", 0, 3);
    // Block API: the header digest comes first, then each chunk encrypted on its own with the file
    // key. Here the chunks are 512 and 488 bytes, and decrypt reads the concatenation.
    byte[] fileKey = agent.generatorFileKey(header);
    ByteArrayOutputStream file = new ByteArrayOutputStream();
    file.write(agent.digestHeader(header));
    file.write(agent.encrypt(Arrays.copyOfRange(plain, 0, 512), fileKey));
    file.write(agent.encrypt(Arrays.copyOfRange(plain, 512, 1000), fileKey));
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    agent.decrypt(new ByteArrayInputStream(file.toByteArray()), decrypted);
    assertArrayEquals(plain, decrypted.toByteArray());
  }

  @Test
  void policyUtilities() throws Exception {
    String json = "{\"sdkInfo\":{\"loginName\":\"sdkadmin\"}}";
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A policy file is a DrmEncryptOutputStream under SDKPOLICY_KEY; FrontierUtils.decrypt returns
    // the JSON text.
    OutputStream encrypt = new DrmEncryptOutputStream(out, DrmUUID.UUID2bytes(FrontierUtils.SDKPOLICY_KEY), (byte) 0, "system", 1);
    encrypt.write(json.getBytes("UTF-8"));
    encrypt.close();
    assertEquals(json, FrontierUtils.decrypt(new ByteArrayInputStream(out.toByteArray())));

    AES aes = FrontierUtils.getAes();
    assertEquals("策略 policy", aes.decrypt(aes.encrypt("策略 policy")));

    byte[] plain = data(100);
    // The same key and mode byte must be used for both directions.
    byte[] encrypted = CryptoUtils.encrypt(plain, FrontierUtils.SDKPOLICY_KEY, (byte) 1);
    assertFalse(Arrays.equals(plain, encrypted));
    assertArrayEquals(plain, CryptoUtils.decrypt(new ByteArrayInputStream(encrypted), FrontierUtils.SDKPOLICY_KEY, (byte) 1));
  }
}
