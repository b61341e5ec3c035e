package cn.net.calladex.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.net.calladex.edi.exception.DepartmentNotExistException;
import cn.net.calladex.edi.exception.DrmException;
import cn.net.calladex.edi.exception.ServerRetsMsgInvalidException;
import cn.net.calladex.edi.util.DrmUtil;

import java.util.Properties;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class ClientLoginTest extends ServerTestSupport {

	private static String departments(Client client) {
		assertTrue(client.isEnable());
		assertEquals(5, client.configuration.getSecretLevels().size());
		assertEquals(16, client.configuration.getFileInfo().length);
		return new TreeSet<Object>(client.configuration.getDepartments().keySet()).toString();
	}

	@Test
	void everySdkInitLogsInAndLoadsDepartments() throws Exception {
		int port = server.getAddress().getPort();
		Client client = new Client();
		client.setDrmPolicyServer("127.0.0.1", port);
		assertTrue(client.SDKInit("sdkadmin", "sdkpass"));
		assertEquals("[总公司/上海, 总公司/上海/研发]", departments(client));
		assertEquals(Integer.valueOf(2), client.configuration.getSecretLevelId("机密"));

		client = new Client();
		assertTrue(client.SDKInit("127.0.0.1", port, "sdkadmin", "sdkpass"));
		assertEquals("[总公司/上海, 总公司/上海/研发]", departments(client));

		client = new Client();
		client.setDrmPolicyServer("127.0.0.1", port);
		assertTrue(client.SDKInit("sdkadmin", "sdkpass", Long.valueOf(1)));
		assertEquals("[总公司, 总公司/上海, 总公司/上海/研发, 总公司/北京]", departments(client));

		client = new Client();
		client.setDrmPolicyServer("127.0.0.1", port);
		assertTrue(client.SDKInit("sdkadmin", "sdkpass", "总公司/北京"));
		assertEquals("[总公司/北京]", departments(client));

		client = new Client();
		assertTrue(client.SDKInit("127.0.0.1", port, "sdkadmin", "sdkpass", "总公司/上海/研发"));
		assertEquals("[总公司/上海/研发]", departments(client));

		Properties props = new Properties();
		props.setProperty("drmpolicyserver", "127.0.0.1");
		props.setProperty("port", String.valueOf(port));
		props.setProperty("userId", "partner");
		props.setProperty("password", "partnerpass");
		props.setProperty("rootDepartmentId", "4");
		client = new Client();
		assertTrue(client.SDKInit(props));
		assertEquals("[总公司/北京]", departments(client));
	}

	@Test
	void loginErrorsAreToldApart() throws Exception {
		int port = server.getAddress().getPort();
		assertEquals("登录用户[nobody]不存在!", assertThrows(DrmException.class,
				() -> new Client().SDKInit("127.0.0.1", port, "nobody", "x")).getMessage());
		assertEquals("登录密码错误!", assertThrows(DrmException.class,
				() -> new Client().SDKInit("127.0.0.1", port, "sdkadmin", "bad")).getMessage());
		assertEquals("登录用户[alice]不具有SDK登录权限!!", assertThrows(DrmException.class,
				() -> new Client().SDKInit("127.0.0.1", port, "alice", "alicepass")).getMessage());
		assertThrows(DepartmentNotExistException.class,
				() -> new Client().SDKInit("127.0.0.1", port, "sdkadmin", "sdkpass", "总公司/广州"));
		Client client = new Client();
		client.setDrmPolicyServer("127.0.0.1", port);
		assertEquals("部门ID[99]不正确", assertThrows(DrmException.class,
				() -> client.SDKInit("sdkadmin", "sdkpass", Long.valueOf(99))).getMessage());

		// 旧的登录方式：不是控制台管理员的用户不能登录
		Client old = new Client();
		old.configuration.setOldLogin(true);
		assertThrows(DrmException.class, () -> old.SDKInit("127.0.0.1", port, "alice", "alicepass"));
		assertFalse(old.isEnable());

		// 取企业密钥时服务器回复错误码
		assertThrows(ServerRetsMsgInvalidException.class,
				() -> new Configuration().refreshFileInfoFromServer(errorServer(0x80000010L)));
	}

	@Test
	void agentAliveAndSharedTool() throws Exception {
		Client client = new Client();
		client.setDrmPolicyServer("127.0.0.1", server.getAddress().getPort());
		assertTrue(client.isAlive("192.0.2.10"));
		assertFalse(client.isAlive("192.0.2.99"));
		assertSame(DrmUtil.getEncryptTool(), DrmUtil.getEncryptTool());
	}
}
