package cn.net.calladex.edi.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.net.calladex.edi.ServerTestSupport;
import cn.net.calladex.edi.exception.DecryptDenialException;
import cn.net.calladex.edi.exception.DrmException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class DrmAgentDecryptTest extends ServerTestSupport {
  static final byte[] PLAIN = data(3001);

  private static byte[] decryptAllWays(DrmAgentImpl agent, File file) throws Exception {
    byte[] encrypted = FileUtils.readFileToByteArray(file);
    ByteArrayOutputStream byStream = new ByteArrayOutputStream();
    agent.decrypt(new ByteArrayInputStream(encrypted), byStream);
    assertArrayEquals(PLAIN, byStream.toByteArray());

    ByteArrayOutputStream byOutput = new ByteArrayOutputStream();
    OutputStream decryptStream = agent.decrypt(byOutput);
    for (int off = 0; off < encrypted.length; off += 100) {
      decryptStream.write(encrypted, off, Math.min(100, encrypted.length - off));
    }
    decryptStream.close();
    assertArrayEquals(PLAIN, byOutput.toByteArray());

    assertEquals(PLAIN.length, agent.decrypt(file));
    assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(file));
    return encrypted;
  }

  @Test
  void decryptWithAes() throws Exception {
    DrmAgentImpl agent = agent();
    File file = file("aes.doc", PLAIN);
    agent.encryptBasicFile(file, "bob", 3);
    byte[] encrypted = decryptAllWays(agent, file);
    assertEquals(0, agent.getDrmFileInfo(Arrays.copyOf(encrypted, 256)).getAlgorithm());

    // 非加密数据经解密流原样输出
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStream decryptStream = agent.decrypt(out);
    decryptStream.write(PLAIN);
    decryptStream.close();
    assertArrayEquals(PLAIN, out.toByteArray());
  }

  @Test
  void fileOfAnotherEnterpriseKeyIsRefused() throws Exception {
    File file = file("other-key.doc", PLAIN);
    agent().encryptBasicFile(file, "bob", 3);
    final byte[] encrypted = FileUtils.readFileToByteArray(file);
    editPolicy("3f8a1c7e5b2d4f60a9e8d7c6b5a49382", "00112233445566778899aabbccddeeff");
    try {
      DrmAgentImpl other = agent();
      assertThrows(DrmException.class, () -> other.decrypt(file));
      assertArrayEquals(encrypted, FileUtils.readFileToByteArray(file));
      OutputStream decryptStream = other.decrypt(new ByteArrayOutputStream());
      assertThrows(IOException.class, () -> decryptStream.write(encrypted));
    } finally {
      editPolicy("00112233445566778899aabbccddeeff", "3f8a1c7e5b2d4f60a9e8d7c6b5a49382");
    }
  }

  @Test
  void decryptWithSm4() throws Exception {
    editPolicy("\"algorithm\": 0", "\"algorithm\": 1");
    try {
      DrmAgentImpl agent = agent();
      File file = file("sm4.doc", PLAIN);
      agent.encryptAuthFile(file, "bob", 3, "carol", 1, null, null, false, false);
      byte[] encrypted = decryptAllWays(agent, file);
      assertEquals(1, agent.getDrmFileInfo(Arrays.copyOf(encrypted, 256)).getAlgorithm());
    } finally {
      editPolicy("\"algorithm\": 1", "\"algorithm\": 0");
    }
  }

  @Test
  void limitDecryptOnlyForOwnOrAuthorisedFiles() throws Exception {
    DrmAgentImpl admin = agent();
    File own = file("own.doc", PLAIN);
    admin.encryptBasicFile(own, "sdkadmin", 3);
    File authorised = file("authorised.doc", PLAIN);
    admin.encryptAuthFile(authorised, "bob", 3, "sdkadmin", 1, null, null, false, false);
    File others = file("others.doc", PLAIN);
    admin.encryptBasicFile(others, "bob", 3);

    editPolicy("\"permission\": 15", "\"permission\": 13");
    try {
      DrmAgentImpl limited = agent();
      limited.decrypt(own);
      assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(own));
      limited.decrypt(authorised);
      assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(authorised));
      assertThrows(DecryptDenialException.class, () -> limited.decrypt(others));
    } finally {
      editPolicy("\"permission\": 13", "\"permission\": 15");
    }

    editPolicy("\"permission\": 15", "\"permission\": 9");
    try {
      DrmAgentImpl noDecrypt = agent();
      assertThrows(DrmException.class, () -> noDecrypt.decrypt(others));
      assertThrows(DrmException.class, () -> noDecrypt.decrypt(new ByteArrayOutputStream()));
    } finally {
      editPolicy("\"permission\": 9", "\"permission\": 15");
    }
  }
}
