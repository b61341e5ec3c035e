package cn.net.calladex.edi.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.ServerTestSupport;
import cn.net.calladex.edi.crypto.DrmEncryptInputStream;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.header.reader.AuthFileInfo;
import cn.net.calladex.edi.header.reader.DrmFileInfo;
import cn.net.calladex.edi.header.reader.MbFileInfo;
import cn.net.calladex.edi.header.reader.SupplierFileInfo;
import cn.net.calladex.edi.header.reader.WatermarkFileInfo;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class DrmAgentEncryptTest extends ServerTestSupport {
  static final String UUID = "0b1c2d3e-4f50-6172-8394-a5b6c7d8e9f0";
  static final String RULE = "11111111-2222-3333-4444-555555555555";
  static final Date START = new Date(1700000000000L);
  static final Date END = new Date(4100000000000L);
  static final byte[] PLAIN = data(5000);

  /** 加密后：文件已加密、返回原文件大小、再次加密被拒绝、解密回原文 */
  private static DrmFileInfo check(DrmAgentImpl agent, File file, long size) throws Exception {
    assertEquals(PLAIN.length, size);
    assertTrue(agent.isEncrypted(file));
    assertThrows(DrmException.class, () -> agent.encryptBasicFile(file, "bob", 3));
    DrmFileInfo info = agent.getDrmFileInfo(file);
    assertEquals(PLAIN.length, agent.decrypt(new ByteArrayInputStream(FileUtils.readFileToByteArray(file)),
        new ByteArrayOutputStream()));
    return info;
  }

  @Test
  void encryptFilesInEachFormat() throws Exception {
    DrmAgentImpl agent = agent();
    File basic = file("basic.doc", PLAIN);
    DrmFileInfo info = check(agent, basic, agent.encryptBasicFile(basic, "bob@example.com", 3));
    assertEquals("bob", info.getAuthorId());
    assertEquals(3, info.getSecretLevelId());
    assertEquals(0, info.getFileType());

    File withUuid = file("uuid.doc", PLAIN);
    assertEquals(UUID, check(agent, withUuid, agent.encryptBasicFile(withUuid, UUID, "bob", 3)).getFileUUID());

    File auth = file("auth.doc", PLAIN);
    info = check(agent, auth, agent.encryptAuthFile(auth, "bob", 2, "carol@example.com", 5, START, END, true, false));
    assertEquals(2, info.getFileType());
    AuthFileInfo authInfo = (AuthFileInfo) info.getDrmExtInfo();
    assertEquals("carol", authInfo.getAuthUserId());
    assertEquals(5, authInfo.getPermission());
    assertEquals(START, authInfo.getStartTime());
    assertEquals(END, authInfo.getEndTime());
    assertEquals(1, authInfo.getSupportScreenWaterMark());
    assertEquals(0, authInfo.getSupportPrintWaterMark());

    File watermark = file("watermark.doc", PLAIN);
    info = check(agent, watermark, agent.encryptWatermarkAuthFile(watermark, "bob", 4, "carol", 3, START,
        "10.1.2.3", "AA-BB-CC-0D-EE-FF", "外发"));
    assertEquals(11, info.getFileType());
    WatermarkFileInfo wm = (WatermarkFileInfo) info.getDrmExtInfo();
    assertEquals("carol", wm.getAuthUserId());
    assertEquals(3, wm.getPermission());
    assertEquals(START, wm.getDownloadTime());
    assertEquals("10.1.2.3", wm.getIpAddr());
    assertEquals("AA-BB-CC-0D-EE-FF", wm.getMacAddr());
    assertEquals("外发", wm.getExtText());

    File mb = file("mb.doc", PLAIN);
    info = check(agent, mb, agent.encryptMbFile(mb, UUID, "bob", 3, RULE));
    assertEquals(15, info.getFileType());
    assertEquals(RULE, ((MbFileInfo) info.getDrmExtInfo()).getRuleId());

    File mbAuth = file("mbauth.doc", PLAIN);
    MbFileInfo mbInfo = (MbFileInfo) check(agent, mbAuth,
        agent.encryptMbAuthFile(mbAuth, null, "bob", 3, RULE, "carol", 3, END)).getDrmExtInfo();
    assertEquals("carol", mbInfo.getAuthUserId());
    assertEquals(3, mbInfo.getPermission());
    assertEquals(END, mbInfo.getEndTime());
  }

  @Test
  void supplierFileKeepsTheAuthPart() throws Exception {
    DrmAgentImpl agent = agent();
    File plain = file("plain-supplier.doc", PLAIN);
    assertThrows(DrmException.class, () -> agent.encryptSupplierFile(plain, new String[] {"101"}, 1, START, END, false, false, 3));

    File auth = file("supplier.doc", PLAIN);
    agent.encryptAuthFile(auth, "bob", 2, "carol", 5, START, END, true, false);
    DrmFileInfo info = check(agent, auth, agent.encryptSupplierFile(auth, new String[] {"101", "102"}, 1, START, END,
        false, true, 5));
    assertEquals(14, info.getFileType());
    assertEquals("bob", info.getAuthorId());
    SupplierFileInfo supplier = (SupplierFileInfo) info.getDrmExtInfo();
    assertTrue(supplier.isAuthFileType());
    assertEquals(5, supplier.getAuthPerimssion());
    assertArrayEquals(RadixUtils.MD5Encode("carol"), supplier.getHashAuthUser());
    assertArrayEquals(new String[] {"101", "102"}, supplier.getSupplierId());
    assertEquals(1, supplier.getSupplierPermission());
    assertTrue(supplier.isSupplierSupportPrintWaterMark());
    assertEquals(5, supplier.getOpenLimit());
    agent.decrypt(auth);
    assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(auth));
  }

  private static byte[] write(OutputStream encryptStream, ByteArrayOutputStream target, byte[] data) throws IOException {
    for (int off = 0; off < data.length; off += 700) {
      encryptStream.write(data, off, Math.min(700, data.length - off));
    }
    encryptStream.close();
    return target.toByteArray();
  }

  private static DrmFileInfo checkStream(DrmAgentImpl agent, byte[] encrypted) throws Exception {
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    agent.decrypt(new ByteArrayInputStream(encrypted), decrypted);
    assertArrayEquals(PLAIN, decrypted.toByteArray());
    return agent.getDrmFileInfo(Arrays.copyOf(encrypted, 256));
  }

  @Test
  void encryptStreamsInEachFormat() throws Exception {
    DrmAgentImpl agent = agent();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] basic = write(agent.encryptBasicStream(out, "bob", 3), out, PLAIN);
    assertEquals(0, checkStream(agent, basic).getFileType());

    out = new ByteArrayOutputStream();
    assertEquals(UUID, checkStream(agent, write(agent.encryptBasicStream(out, UUID, "bob", 3), out, PLAIN)).getFileUUID());

    out = new ByteArrayOutputStream();
    DrmFileInfo info = checkStream(agent, write(agent.encryptAuthStream(out, "bob", 2, "carol", 5, START, END, false, true), out, PLAIN));
    assertEquals("carol", ((AuthFileInfo) info.getDrmExtInfo()).getAuthUserId());

    out = new ByteArrayOutputStream();
    info = checkStream(agent, write(agent.encryptWatermarkAuthString(out, "bob", 2, "carol@example.com", 1, START,
        "10.0.0.1", "00-11-22-33-44-55", "x"), out, PLAIN));
    assertEquals("carol", ((WatermarkFileInfo) info.getDrmExtInfo()).getAuthUserId());

    out = new ByteArrayOutputStream();
    info = checkStream(agent, write(agent.encryptMbStream(out, UUID, "bob", 3, RULE), out, PLAIN));
    assertEquals(RULE, ((MbFileInfo) info.getDrmExtInfo()).getRuleId());

    out = new ByteArrayOutputStream();
    info = checkStream(agent, write(agent.encryptMbAuthStream(out, UUID, "bob", 3, RULE, "carol", 7, END), out, PLAIN));
    assertEquals(7, ((MbFileInfo) info.getDrmExtInfo()).getPermission());

    out = new ByteArrayOutputStream();
    info = checkStream(agent, write(agent.encryptSupplierStream(out, "bob", 3, new String[] {"101"}, 1, START, END, 2), out, PLAIN));
    assertEquals(14, info.getFileType());

    // 已加密的数据：加密流原样输出，供应商流换成供应商格式的文件头和密钥
    out = new ByteArrayOutputStream();
    assertArrayEquals(basic, write(agent.encryptBasicStream(out, "carol", 1), out, basic));
    out = new ByteArrayOutputStream();
    byte[] supplier = write(agent.encryptSupplierStream(out, "carol", 1, new String[] {"102"}, 1, START, END, 2), out, basic);
    info = checkStream(agent, supplier);
    assertEquals("bob", info.getAuthorId());
    assertEquals(14, info.getFileType());
  }

  /** 分三段写入，每段之后 flush */
  private static void writeWithFlushes(OutputStream stream, byte[] data) throws IOException {
    stream.write(data, 0, 100);
    stream.flush();
    stream.write(data, 100, 200);
    stream.flush();
    stream.write(data, 300, data.length - 300);
    stream.close();
  }

  @Test
  void flushedAndShortStreams() throws Exception {
    DrmAgentImpl agent = agent();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeWithFlushes(agent.encryptBasicStream(out, "bob", 3), PLAIN);
    byte[] encrypted = out.toByteArray();
    assertEquals(256 + PLAIN.length, encrypted.length);
    checkStream(agent, encrypted);

    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    writeWithFlushes(agent.decrypt(decrypted), encrypted);
    assertArrayEquals(PLAIN, decrypted.toByteArray());

    // 不足256字节的数据经供应商流加密；使用次数大于127
    out = new ByteArrayOutputStream();
    OutputStream supplier = agent.encryptSupplierStream(out, "bob", 3, new String[] {"101"}, 1, START, END, 200);
    supplier.write(PLAIN, 0, 100);
    supplier.close();
    decrypted = new ByteArrayOutputStream();
    agent.decrypt(new ByteArrayInputStream(out.toByteArray()), decrypted);
    assertArrayEquals(Arrays.copyOf(PLAIN, 100), decrypted.toByteArray());
    SupplierFileInfo info = (SupplierFileInfo) agent.getDrmFileInfo(Arrays.copyOf(out.toByteArray(), 256)).getDrmExtInfo();
    assertEquals(200, info.getOpenLimit());
  }

  @Test
  void encryptInputStream() throws Exception {
    DrmAgentImpl agent = agent();
    byte[] key = RadixUtils.hexStringToBytes("3f8a1c7e5b2d4f60a9e8d7c6b5a49382");
    byte[] plain = data(4096 * 2 + 512);
    byte[] encrypted = IOUtils.toByteArray(new DrmEncryptInputStream(new ByteArrayInputStream(plain), key, (byte) 0, "bob", 3));
    ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
    agent.decrypt(new ByteArrayInputStream(encrypted), decrypted);
    assertArrayEquals(plain, decrypted.toByteArray());
    assertEquals("bob", agent.getDrmFileInfo(Arrays.copyOf(encrypted, 256)).getAuthorId());

    // 长度不是256的整数倍、每次只读出一部分的输入流
    plain = data(300);
    encrypted = IOUtils.toByteArray(new DrmEncryptInputStream(trickle(plain), key, (byte) 0, "bob", 3, "carol", 1,
        START, END, false, false));
    decrypted = new ByteArrayOutputStream();
    agent.decrypt(new ByteArrayInputStream(encrypted), decrypted);
    assertArrayEquals(plain, decrypted.toByteArray());
  }
}
