/*
 * Exercises FtpToolkit over a real FTP session: startServer runs an Apache FtpServer for user u
 * with password p before each test, and stopServer stops it after. The test drives one connection
 * through upload, existence check, listing, download and delete, and closes it in a finally block.
 */
package com.seltaza.starring.util.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * FtpToolkit 对本机 127.0.0.1 上的 Apache FtpServer 上传、查询、下载、删除
 */
public class FtpToolkitTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FtpServer server;
	private int port;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed at once so that the FTP
		// listener can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File home = tmp.newFolder("home");
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(port);
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser user = new BaseUser();
		user.setName("u");
		user.setPassword("p");
		user.setHomeDirectory(home.getPath());
		// Without WritePermission, FtpServer refuses uploads and deletes for this user.
		user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
		um.save(user);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void uploadListDownloadDelete() throws Exception {
		byte[] data = "20121107|0001|100.00\n".getBytes(StandardCharsets.UTF_8);
		File local = tmp.newFile("a.txt");
		Files.write(local.toPath(), data);

		FtpToolkit ftp = new FtpToolkit();
		ftp.makeFtpConnection("127.0.0.1", port, "u", "p");
		try {
			// The home folder starts empty, so the upload has to create /in/sub before the file
			// can be found below.
			ftp.upload(local, "/in/sub/a.txt");
			assertEquals(1, ftp.isFileExist("/in/sub/a.txt"));
			assertEquals(Arrays.asList("a.txt"), ftp.isFolderBe("/in/sub"));

			File down = tmp.newFolder("down");
			// The second argument is a local folder; the file lands there under its remote name
			// a.txt.
			ftp.download("/in/sub/a.txt", down.getPath());
			assertArrayEquals(data, Files.readAllBytes(new File(down, "a.txt").toPath()));

			ftp.deleteFile("/in/sub/a.txt");
			// isFileExist reports 1 for a present file and -1 once the file is gone.
			assertEquals(-1, ftp.isFileExist("/in/sub/a.txt"));
		} finally {
			assertTrue(ftp.closeConnection());
		}
	}
}
