package cn.net.calladex.edi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.client.DrmAgentImpl;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.SDKNotInitException;
import cn.net.calladex.edi.exception.SecretLevelNameNotExistException;
import cn.net.calladex.edi.exception.ServerRetsMsgInvalidException;
import cn.net.calladex.edi.exception.UserNotSameException;
import cn.net.calladex.edi.fileHeader.DrmFileHead;
import cn.net.calladex.edi.fileHeader.FileHeadContent;
import cn.net.calladex.edi.fileHeader.GreenFileOffline;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * End-to-end tests of Client against the test server: each encryption format, header changes,
 * decryption in place and by stream, cross-SDK use and server authorisations.
 */
class ClientFileTest extends ServerTestSupport {
	/**
	 * Every test encrypts this plaintext, so check() can compare the decrypted output with it.
	 */
	static final byte[] PLAIN = data(4321);
	static final String UUID = "0b1c2d3e-4f50-6172-8394-a5b6c7d8e9f0";
	static final String USB = "5cabc1cc-c1cc-5cab-ccc1-ab5cccc1ab5c";
	static final Date BEGIN = new Date(1700000000000L);
	static final Date END = new Date(1900000000000L);

	static Client client() throws Exception {
		Client client = new Client();
		client.SDKInit("127.0.0.1", server.getAddress().getPort(), "sdkadmin", "sdkpass");
		return client;
	}

	/** 文件已加密且能解密回原文，返回文件头内容 */
	static FileHeadContent check(Client client, File file) throws Exception {
		assertTrue(Client.isEncryptedFile(file.getPath()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.decrypt(new FileInputStream(file), out);
		assertArrayEquals(PLAIN, out.toByteArray());
		return new DrmFileHead(file).getFileHeadContent();
	}

	@Test
	void encryptInEachFormat() throws Exception {
		Client client = client();
		File file = file("c-basic.doc", PLAIN);
		assertEquals(PLAIN.length, client.encrypt(file.getPath(), "bob", 3, UUID));
		FileHeadContent head = check(client, file);
		// Format numbers seen in these tests: 1 basic, 2 download, 4 check time, 9 offline, 10
		// offline bound to a USB device.
		assertEquals(1, head.getFileFmt());
		assertEquals("bob", head.getStrAuthorId());
		assertEquals(3, head.getIntSecretLevelId());
		// The department id is not a parameter; the client fills in 2 for bob.
		assertEquals(2, head.getDepartmentId());
		assertEquals(UUID, head.getStrFileUuid());

		file = file("c-named.doc", PLAIN);
		// Secret level names are looked up in the policy: "机密" is id 2 and "秘密" is id 3; an
		// unknown name throws SecretLevelNameNotExistException.
		client.encrypt(file.getPath(), "bob", "机密", null);
		assertEquals(2, check(client, file).getIntSecretLevelId());
		File unknown = file("c-unknown.doc", PLAIN);
		assertThrows(SecretLevelNameNotExistException.class, () -> client.encrypt(unknown.getPath(), "bob", "无此密级", null));

		file = file("c-check.doc", PLAIN);
		client.encryptCheckTime(file.getPath(), "bob", BEGIN, END);
		head = check(client, file);
		assertEquals(4, head.getFileFmt());
		assertEquals(END, head.getCheckValidPeriodFileInfo().getEndTime());

		file = file("c-download.doc", PLAIN);
		client.encryptDownload(file.getPath(), "carol", 5, BEGIN, END);
		head = check(client, file);
		assertEquals(2, head.getFileFmt());
		assertEquals("carol", head.getDownloadFileInfo().getStrUserId());
		assertEquals(5, head.getDownloadFileInfo().getPermission());
		file = file("c-download2.doc", PLAIN);
		client.encryptDownload(file.getPath(), "carol", 3);
		// The overload without dates leaves the end time null.
		assertNull(check(client, file).getDownloadFileInfo().getEndTime());

		file = file("c-offline.doc", PLAIN);
		// The trailing UUID is optional; without it the format is still 9.
		client.encryptFileOffline(file.getPath(), "bob", 7, BEGIN, END, 12, UUID);
		head = check(client, file);
		assertEquals(9, head.getFileFmt());
		assertEquals(UUID, head.getGreenFileOffline().getStrOfflineUuid());
		assertEquals(12, head.getGreenFileOffline().getOpenTimesLimited());
		file = file("c-offline2.doc", PLAIN);
		client.encryptFileOffline(file.getPath(), "bob", 7, BEGIN, END, 12);
		assertEquals(7, check(client, file).getGreenFileOffline().getPermission());

		file = file("c-usb.doc", PLAIN);
		client.encryptFileOfflineBindUsb(file.getPath(), "bob", 7, BEGIN, END, 3, USB);
		head = check(client, file);
		assertEquals(10, head.getFileFmt());
		assertEquals(USB, head.getGreenFileOffline().getStrHardWareUuid());
		File noUsb = file("c-nousb.doc", PLAIN);
		// An empty USB id is refused.
		assertThrows(DrmException.class, () -> client.encryptFileOfflineBindUsb(noUsb.getPath(), "bob", 7, BEGIN, END, 3, ""));

		// Any call before SDKInit throws SDKNotInitException.
		assertThrows(SDKNotInitException.class, () -> new Client().encrypt(noUsb.getPath(), "bob", 3, null));
	}

	@Test
	void encryptStreams() throws Exception {
		Client client = client();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(PLAIN.length, client.encrypt(new ByteArrayInputStream(PLAIN), out, "bob", 3, null));
		byte[] basic = out.toByteArray();
		assertTrue(Client.isEncryptedFile(basic));
		out = new ByteArrayOutputStream();
		client.encrypt(new ByteArrayInputStream(PLAIN), out, "bob", "秘密", null);
		assertEquals(3, new DrmFileHead(out.toByteArray()).getFileHeadContent().getIntSecretLevelId());
		assertThrows(SecretLevelNameNotExistException.class,
				() -> client.encrypt(new ByteArrayInputStream(PLAIN), new ByteArrayOutputStream(), "bob", "无此密级", null));

		// results and formats are index-aligned: formats[i] is the expected format of results[i].
		byte[][] results = new byte[5][];
		out = new ByteArrayOutputStream();
		client.encryptCheckTime(new ByteArrayInputStream(PLAIN), out, "bob", BEGIN, END);
		results[0] = out.toByteArray();
		out = new ByteArrayOutputStream();
		client.encryptDownload(new ByteArrayInputStream(PLAIN), out, "carol", 3);
		results[1] = out.toByteArray();
		out = new ByteArrayOutputStream();
		client.encryptFileOffline(new ByteArrayInputStream(PLAIN), out, "bob", 1, BEGIN, END, 2);
		results[2] = out.toByteArray();
		out = new ByteArrayOutputStream();
		client.encryptFileOfflineBindUsb(new ByteArrayInputStream(PLAIN), out, "bob", 1, BEGIN, END, 2, USB);
		results[3] = out.toByteArray();
		out = new ByteArrayOutputStream();
		// Encrypting under a copy of an existing header must give output identical to the
		// original; this is checked after the loop.
		client.encrypt(new ByteArrayInputStream(PLAIN), out, Arrays.copyOf(basic, 256));
		results[4] = out.toByteArray();
		int[] formats = {4, 2, 9, 10, 1};
		for (int i = 0; i < results.length; i++) {
			assertEquals(formats[i], new DrmFileHead(results[i]).getFileHeadContent().getFileFmt());
			ByteArrayOutputStream decrypted = new ByteArrayOutputStream();
			client.decrypt(new ByteArrayInputStream(results[i]), decrypted);
			assertArrayEquals(PLAIN, decrypted.toByteArray());
		}
		assertArrayEquals(basic, results[4]);
	}

	@Test
	void changeHeadersOfEncryptedFiles() throws Exception {
		Client client = client();
		File check = file("h-check.doc", PLAIN);
		client.encryptCheckTime(check.getPath(), "bob", BEGIN, END);
		// Only the header is changed; the body still decrypts to PLAIN.
		client.setCheckTime(check.getPath(), BEGIN, new Date(2000000000000L));
		assertEquals(new Date(2000000000000L), check(client, check).getCheckValidPeriodFileInfo().getEndTime());

		File download = file("h-download.doc", PLAIN);
		client.encryptDownload(download.getPath(), "carol", 1);
		client.setDownloadPermission(download.getPath(), "bob", Integer.valueOf(7));
		assertEquals("bob", check(client, download).getDownloadFileInfo().getStrUserId());
		client.setDownloadPermission(download.getPath(), "bob", Integer.valueOf(3), BEGIN, END);
		assertEquals(3, check(client, download).getDownloadFileInfo().getPermission());

		// 其他格式的文件改为有效期或下载格式
		File cross = file("h-cross.doc", PLAIN);
		client.encrypt(cross.getPath(), "bob", 3, null);
		byte[] basic = FileUtils.readFileToByteArray(cross);
		// A format-1 file becomes format 4 here, and setting a download permission later turns it
		// into format 2.
		client.setCheckTime(cross.getPath(), BEGIN, END);
		FileHeadContent head = check(client, cross);
		assertEquals(4, head.getFileFmt());
		assertEquals(END, head.getCheckValidPeriodFileInfo().getEndTime());
		client.setDownloadPermission(cross.getPath(), "mallory", Integer.valueOf(11), BEGIN, END);
		head = check(client, cross);
		assertEquals(2, head.getFileFmt());
		assertEquals("mallory", head.getDownloadFileInfo().getStrUserId());
		ByteArrayOutputStream formatOne = new ByteArrayOutputStream();
		client.setCheckTime(new BufferedInputStream(new ByteArrayInputStream(basic)), formatOne, BEGIN, END);
		head = checkBytes(client, formatOne.toByteArray());
		assertEquals(4, head.getFileFmt());
		assertEquals(BEGIN, head.getCheckValidPeriodFileInfo().getBeginTime());

		File offline = file("h-offline.doc", PLAIN);
		client.encrypt(offline.getPath(), "bob", 3, null);
		client.setFileOffline(offline.getPath(), "bob", 5, BEGIN, END, 4);
		assertEquals(9, check(client, offline).getFileFmt());
		client.setFileOffline(offline.getPath(), "bob", 5, BEGIN, END, 4, UUID);
		assertEquals(UUID, check(client, offline).getGreenFileOffline().getStrOfflineUuid());
		client.setFileOfflineBindUsb(offline.getPath(), "bob", 5, BEGIN, END, 4, USB);
		GreenFileOffline green = check(client, offline).getGreenFileOffline();
		assertEquals(USB, green.getStrHardWareUuid());
		// Setting a shorter password after a longer one must leave no trailing characters from the
		// first.
		green.setStrPassword("a-longer-password");
		green.setStrPassword("short");
		assertEquals("short", green.getStrPassword());

		byte[] encrypted = FileUtils.readFileToByteArray(check);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.setCheckTime(new BufferedInputStream(new ByteArrayInputStream(encrypted)), out, BEGIN, END);
		assertEquals(END, checkBytes(client, out.toByteArray()).getCheckValidPeriodFileInfo().getEndTime());
		// 每次只读出一部分的流
		out = new ByteArrayOutputStream();
		// setCheckTime must keep reading until the whole header has arrived, even when each read
		// returns only part of it.
		client.setCheckTime(trickle(encrypted), out, BEGIN, new Date(2100000000000L));
		assertEquals(new Date(2100000000000L), checkBytes(client, out.toByteArray()).getCheckValidPeriodFileInfo().getEndTime());
		out = new ByteArrayOutputStream();
		// A plain ByteArrayInputStream, without a BufferedInputStream wrapper, is accepted too.
		client.setDownloadPermission(new ByteArrayInputStream(encrypted), out, "carol", Integer.valueOf(2));
		assertEquals(2, checkBytes(client, out.toByteArray()).getDownloadFileInfo().getPermission());
		out = new ByteArrayOutputStream();
		client.setFileOffline(new ByteArrayInputStream(encrypted), out, "bob", 1, BEGIN, END, 9);
		assertEquals(9, checkBytes(client, out.toByteArray()).getGreenFileOffline().getOpenTimesLimited());
		out = new ByteArrayOutputStream();
		client.setFileOfflineBindUsb(new ByteArrayInputStream(encrypted), out, "bob", 1, BEGIN, END, 9, USB);
		assertEquals(10, checkBytes(client, out.toByteArray()).getFileFmt());

		File plain = file("h-plain.doc", PLAIN);
		// Header changes on plaintext throw, for both files and streams.
		assertThrows(DrmException.class, () -> client.setCheckTime(plain.getPath(), BEGIN, END));
		assertThrows(DrmException.class, () -> client.setFileOffline(new ByteArrayInputStream(PLAIN),
				new ByteArrayOutputStream(), "bob", 1, BEGIN, END, 9));
	}

	private static FileHeadContent checkBytes(Client client, byte[] encrypted) throws Exception {
		// Each call writes to the same file name and overwrites the previous content.
		return check(client, file("h-stream.doc", encrypted));
	}

	@Test
	void decryptAndCrossSdk() throws Exception {
		Client client = client();
		File file = file("d-file.doc", PLAIN);
		client.encrypt(file.getPath(), "bob", 3, null);
		// The copy keeps the encrypted bytes for the stream and agent checks, because the original
		// is decrypted in place below.
		File copy = file("d-copy.doc", FileUtils.readFileToByteArray(file));
		// A different author throws UserNotSameException and leaves the file encrypted, so bob can
		// still decrypt it afterwards.
		assertThrows(UserNotSameException.class, () -> client.decrypt(file.getPath(), "carol"));
		assertEquals(PLAIN.length, client.decrypt(file.getPath(), "bob"));
		assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(file));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertThrows(UserNotSameException.class, () -> client.decrypt(new FileInputStream(copy), new ByteArrayOutputStream(), "carol"));
		client.decrypt(new FileInputStream(copy), out, "bob");
		assertArrayEquals(PLAIN, out.toByteArray());

		// Client 加密的文件由 Agent SDK 解密，反之亦然
		DrmAgentImpl agent = agent();
		assertEquals("bob", agent.getDrmFileInfo(copy).getAuthorId());
		agent.decrypt(copy);
		assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(copy));
		agent.encryptBasicFile(copy, "carol", 2);
		assertEquals("carol", new DrmFileHead(copy).getFileHeadContent().getStrAuthorId());
		client.decrypt(copy.getPath());
		assertArrayEquals(PLAIN, FileUtils.readFileToByteArray(copy));
	}

	@Test
	void authorisationsOnTheServer() throws Exception {
		Client client = client();
		File file = file("a-file.doc", PLAIN);
		client.encrypt(file.getPath(), "bob", 3, null);
		// With no authorisations the map is null, not empty, and a user's permission is 0.
		assertNull(client.getFileUserAuthorizations(file.getPath()));
		assertEquals(0, client.getUserAuthorization(file.getPath(), "carol"));

		client.setUserAuthorizationToServer(file.getPath(), "carol", 5);
		Map<String, Integer> users = new HashMap<String, Integer>();
		users.put("bob", 15);
		// A name containing <, > and & must be stored and read back unchanged.
		users.put("<dave&co>", 1);
		client.setUserAuthorizationToServer(file.getPath(), users);
		assertEquals(5, client.getUserAuthorization(file.getPath(), "carol"));
		assertEquals(1, client.getUserAuthorization(file.getPath(), "<dave&co>"));
		Map<?, ?> all = client.getFileUserAuthorizations(file.getPath());
		// Three entries: carol from the first call plus the two from the map, so setting a map
		// adds to the existing entries.
		assertEquals(3, all.size());
		assertEquals(15, all.get("bob"));

		File plain = file("a-plain.doc", PLAIN);
		assertThrows(DrmException.class, () -> client.setUserAuthorizationToServer(plain.getPath(), "carol", 1));
		// The server answers with an error code, which the client reports as
		// ServerRetsMsgInvalidException.
		client.httpClient = errorServer(0x80000020L);
		assertThrows(ServerRetsMsgInvalidException.class, () -> client.setUserAuthorizationToServer(file.getPath(), "carol", 1));
	}

	@Test
	void permissionAndEncryptedChecks() throws Exception {
		Client client = client();
		File file = file("p-file.doc", PLAIN);
		client.encryptDownload(file.getPath(), "carol", 5);
		// A download file gives its named user the stored permission and everyone else 0.
		assertEquals(5, client.getPermission("carol", file.getPath()));
		assertEquals(0, client.getPermission("bob", file.getPath()));
		BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
		assertEquals(5, client.getPermission("carol", is));
		// The same stream is used for two calls, so getPermission must leave the stream position
		// unchanged.
		assertEquals(0, client.getPermission("bob", is));

		File plain = file("p-plain.doc", PLAIN);
		assertFalse(Client.isEncryptedFile(plain.getPath()));
		// A 10-byte file is shorter than a header and returns false.
		assertFalse(Client.isEncryptedFile(file("p-small.doc", data(10)).getPath()));
		// getPermission throws on a plain file instead of returning 0.
		assertThrows(DrmException.class, () -> client.getPermission("carol", plain.getPath()));
		// 判断后流的位置不变
		BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
		assertTrue(Client.isEncryptedFile(stream));
		assertArrayEquals(FileUtils.readFileToByteArray(file), org.apache.commons.io.IOUtils.toByteArray(stream));
		assertFalse(Client.isEncryptedFile(new ByteArrayInputStream(PLAIN)));
		stream = new BufferedInputStream(new FileInputStream(file));
		// Building a DrmFileHead from the stream and calling readDrmFileHead both leave the stream
		// at its start, as the full comparison below shows.
		assertEquals("carol", new DrmFileHead(stream).getFileHeadContent().getDownloadFileInfo().getStrUserId());
		DrmFileHead.readDrmFileHead(stream);
		assertArrayEquals(FileUtils.readFileToByteArray(file), org.apache.commons.io.IOUtils.toByteArray(stream));
		// 读取明文的“文件头”不影响之后的判断
		new DrmFileHead(PLAIN);
		assertTrue(Client.isEncryptedFile(file.getPath()));
		assertTrue(Client.isEncryptedFile(FileUtils.readFileToByteArray(file)));
		// 100 zero bytes are too short and return false without an exception.
		assertFalse(Client.isEncryptedFile(new byte[100]));
	}
}
