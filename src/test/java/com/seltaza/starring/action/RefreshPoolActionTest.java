/*
 * Writes an etc/ManageInfo.xml with one user into a temporary folder and loads it once through
 * PoolManager. Each test then binds request parameters and runs devRefreshPool. The action returns
 * success even when it refuses, so the outcome is read from the page text. Every refusal message
 * is checked before the accepted case, which still stops because no refresh action is given.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.util.StringTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 控制台刷新资源池(devRefreshPool)的登录校验：用户取自 etc/ManageInfo.xml(PoolManager.loadManageInfo)，
 * 口令按 ManageInfo 的 Key 加密成十六进制后与 UserPwd 比较；校验不过不做任何刷新。
 */
public class RefreshPoolActionTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The context class loader seen when the instance is built is put back after each test.
	 */
	private ClassLoader ccl = Thread.currentThread().getContextClassLoader();

	@BeforeClass
	public static void loadUsers() throws Exception {
		File etc = tmp.newFolder("etc");
		// The stored password is the hex form of "secret" encrypted with key k9, and the same key
		// is written into the Key element.
		String pwd = StringTool.toHexString(StringTool.addSecret("k9", "secret"));
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ManageInfo><Key>k9</Key><UserInfoTab>"
				+ "<UserInfo UserName=\"admin\" UserDesc=\"a\" UserType=\"0\" UserPwd=\"" + pwd
				+ "\" UserStat=\"0\" CrtDate=\"20261201\" LstLogin=\"20261201\" GrpName=\"g\"/>"
				+ "</UserInfoTab><AddrInfoTab/></ManageInfo>";
		Files.write(new File(etc, "ManageInfo.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// The root folder is passed, and the file is looked up in its etc subfolder.
		PoolManager.getInstance().loadManageInfo(tmp.getRoot().getPath());
	}

	@After
	public void restoreLoader() {
		Thread.currentThread().setContextClassLoader(ccl);
	}

	private static String refresh(String... params) throws Exception {
		ConsoleHttp http = new ConsoleHttp(ConsoleHttp.params(params), null).bind();
		assertEquals("success", new RefreshPoolAction().devRefreshPool());
		// Returns the page written by the action, where the outcome messages appear.
		return http.text();
	}

	@Test
	public void refusesMissingOrWrongCredentials() throws Exception {
		// A user name with no password is rejected before any lookup.
		assertTrue(refresh("username", "admin").contains("请输入用户名和密码"));
		assertTrue(refresh("username", "nobody", "password", "secret").contains("用户不存在"));
		// "Secret" differs from "secret" only by case and is still rejected.
		assertTrue(refresh("username", "admin", "password", "Secret").contains("密码错误"));
	}

	@Test
	public void acceptedUserStillNeedsAnAction() throws Exception {
		String page = refresh("username", "admin", "password", "secret");
		assertTrue(page, page.contains("请选择刷新动作"));
	}
}
