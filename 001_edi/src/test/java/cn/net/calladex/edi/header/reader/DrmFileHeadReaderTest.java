package cn.net.calladex.edi.header.reader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.crypto.FileEncryptorImpl;
import cn.net.calladex.edi.header.builder.AuthFileHead;
import cn.net.calladex.edi.policy.SdkInfo;
import cn.net.calladex.edi.util.DrmUUID;
import cn.net.calladex.edi.util.RadixUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Round trip between FileEncryptorImpl and DrmFileHeadReader.
 */
class DrmFileHeadReaderTest {
	private static final byte[] KEY = RadixUtils.hexStringToBytes("3f8a1c7e5b2d4f60a9e8d7c6b5a49382");

	@Test
	void encryptedAuthFileIsReadBackAndDecrypts() throws Exception {
		// Lengths are compared with plain.length, which counts UTF-8 bytes, not characters.
		byte[] plain = "机密文件内容 confidential body, longer than one block.".getBytes("UTF-8");
		Date start = new Date(1700000000000L);
		Date end = new Date(1900000000000L);
		String uuid = "0b1c2d3e-4f50-6172-8394-a5b6c7d8e9f0";
		AuthFileHead head = new AuthFileHead("张三", 7, 3, "bob", 5, start, end, true, false);
		FileEncryptorImpl encryptor = new FileEncryptorImpl(new SdkInfo("system", 15), (byte) 0);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// encrypt returns the plaintext length and uses the given UUID as the file UUID.
		assertEquals(plain.length, encryptor.encrypt(new ByteArrayInputStream(plain), encrypted, head, DrmUUID.UUID2bytes(uuid), KEY));

		byte[] file = encrypted.toByteArray();
		// Only the 256-byte prefix is passed to the reader, so all header fields must fit in it.
		DrmFileHeadReader reader = new DrmFileHeadReader(Arrays.copyOf(file, 256));
		assertTrue(reader.isEncryptFile());
		DrmFileInfo info = reader.readFileInfo();
		assertEquals("张三", info.getAuthorId());
		assertEquals(7, info.getDepartmentId());
		assertEquals(3, info.getSecretLevelId());
		assertEquals(uuid, info.getFileUUID());
		// An auth file reports file type 2 and an AuthFileInfo extension.
		assertEquals(2, info.getFileType());
		AuthFileInfo auth = (AuthFileInfo) info.getDrmExtInfo();
		assertEquals("bob", auth.getAuthUserId());
		assertEquals(5, auth.getPermission());
		assertEquals(start, auth.getStartTime());
		assertEquals(end, auth.getEndTime());
		// The watermark booleans come back as 1 and 0.
		assertEquals(1, auth.getSupportScreenWaterMark());
		assertEquals(0, auth.getSupportPrintWaterMark());

		ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
		assertEquals(plain.length, encryptor.decrypt(new ByteArrayInputStream(file), decrypted, KEY));
		assertArrayEquals(plain, decrypted.toByteArray());
	}

	@Test
	void foreignOrShortHeaderIsNotRecognised() throws Exception {
		byte[] header = new byte[256];
		Arrays.fill(header, (byte) 'a');
		assertFalse(new DrmFileHeadReader(header).isEncryptFile());
		// Input shorter than a header returns false without an exception.
		assertFalse(new DrmFileHeadReader(new byte[100]).isEncryptFile());

		// 改动一个字节，校验和不再相符
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Even with an empty body a header is written, so the bit flip at offset 200 lands inside
		// it.
		new FileEncryptorImpl(new SdkInfo("system", 15), (byte) 0).encrypt(new ByteArrayInputStream(new byte[0]),
				encrypted, new AuthFileHead("a", 0, 1, "b", 1, null, null, false, false), KEY);
		byte[] tampered = encrypted.toByteArray();
		tampered[200] ^= 1;
		assertFalse(new DrmFileHeadReader(tampered).isEncryptFile());
	}
}
