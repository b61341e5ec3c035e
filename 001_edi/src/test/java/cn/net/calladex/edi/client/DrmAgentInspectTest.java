package cn.net.calladex.edi.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.ServerTestSupport;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.builder.MbFileHead;
import cn.net.calladex.edi.header.reader.EncryptFileInfo;
import cn.net.calladex.edi.util.Base64;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Tests for detecting encrypted files, streams and headers, and for reading header information.
 */
class DrmAgentInspectTest extends ServerTestSupport {
  static final String RULE = "11111111-2222-3333-4444-555555555555";

  @Test
  void isEncryptedAndHeaderInfo() throws Exception {
    DrmAgentImpl agent = agent();
    File file = file("inspect.doc", data(1000));
    File plain = file("inspect-plain.doc", data(1000));
    agent.encryptAuthFile(file, "bob", 2, "carol", 3, null, null, false, false);
    // The first 256 bytes are the header; the byte[] overloads need only this prefix.
    byte[] header = Arrays.copyOf(FileUtils.readFileToByteArray(file), 256);

    assertTrue(agent.isEncrypted(file));
    assertFalse(agent.isEncrypted(plain));
    assertTrue(agent.isEncrypted(new ByteArrayInputStream(FileUtils.readFileToByteArray(file))));
    assertTrue(agent.isEncrypted(header));
    assertFalse(agent.isEncrypted(data(256)));
    // A byte array shorter than a header throws instead of returning false.
    assertThrows(DrmException.class, () -> agent.isEncrypted(new byte[255]));
    // 判断后文件流的位置不变，文件短于256字节时也一样
    File small = file("inspect-small.txt", data(100));
    FileInputStream in = new FileInputStream(small);
    assertFalse(agent.isEncrypted(in));
    assertArrayEquals(data(100), IOUtils.toByteArray(in));
    in.close();
    // 300 bytes that are not a valid header are rejected with an exception.
    assertThrows(DrmException.class, () -> agent.getDrmFileInfo(new byte[300]));

    assertEquals(agent.getDrmFileInfo(file).getFileUUID(), agent.getDrmFileInfo(header).getFileUUID());
    assertTrue(agent.getEncryptFileInfo(file).contains("\"authUserId\":\"carol\""));
    assertEquals(Base64.encode(header), agent.readBase64Header(file));
    assertThrows(DrmException.class, () -> agent.readBase64Header(plain));
  }

  @Test
  void readFileInfoTellsFilesApart() throws Exception {
    DrmAgentImpl agent = agent();
    // Status 0 is a missing file, 1 a plain file, 2 an encrypted file, 3 a plain file with MB
    // metadata.
    assertEquals(0, agent.readFileInfo(new File(tempDir, "missing.doc")).getStatus());
    assertEquals(1, agent.readFileInfo(file("small.txt", data(100))).getStatus());
    assertEquals(1, agent.readFileInfo(file("large.txt", data(4000))).getStatus());

    File encrypted = file("encrypted.doc", data(4000));
    agent.encryptMbFile(encrypted, null, "bob", 3, RULE);
    EncryptFileInfo info = agent.readFileInfo(encrypted);
    assertEquals(2, info.getStatus());
    assertEquals("bob", info.getOwnerId());
    assertEquals(RULE, info.getMbFileInfo().getRuleId());

    // 明文文件带MB元数据（由 FtMbUtilWrapper 读取）
    File decrypted = file("decrypted.doc", data(4000));
    byte[] metadata = new MbFileHead("bob", 4, RULE, "carol", 1, null)
        .getHeader(RadixUtils.hexStringToBytes("3f8a1c7e5b2d4f60a9e8d7c6b5a49382"), (byte) 0);
    // The metadata lives in a sibling file named after the document with ".ftmb" appended.
    FileUtils.writeByteArrayToFile(new File(decrypted.getPath() + ".ftmb"), metadata);
    info = agent.readFileInfo(decrypted);
    assertEquals(3, info.getStatus());
    assertEquals(4, info.getSecretLevelId());
    assertEquals("carol", info.getMbFileInfo().getAuthUserId());
  }

  @Test
  void encryptUnderAGivenHeader() throws Exception {
    DrmAgentImpl agent = agent();
    File source = file("source.doc", data(2000));
    agent.encryptWatermarkAuthFile(source, "bob", 2, "carol", 1, null, "1.2.3.4", "00-00-00-00-00-01", null);
    String header = agent.readBase64Header(source);

    byte[] plain = data(3333);
    File target = file("target.doc", plain);
    // Returns the plaintext length and writes the given header unchanged, so the file and stream
    // results are byte-identical.
    assertEquals(plain.length, agent.encrypt(target, header));
    assertEquals(header, agent.readBase64Header(target));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OutputStream encryptStream = agent.encrypt(out, header);
    encryptStream.write(plain);
    encryptStream.close();
    assertArrayEquals(FileUtils.readFileToByteArray(target), out.toByteArray());
    agent.decrypt(target);
    assertArrayEquals(plain, FileUtils.readFileToByteArray(target));

    // A Base64 string that is not an encrypted header is refused by both the file and the stream
    // overloads.
    String foreign = Base64.encode(data(256));
    assertThrows(DrmException.class, () -> agent.encrypt(file("foreign.doc", plain), foreign));
    assertThrows(DrmException.class, () -> agent.encrypt(new ByteArrayOutputStream(), foreign));
  }
}
