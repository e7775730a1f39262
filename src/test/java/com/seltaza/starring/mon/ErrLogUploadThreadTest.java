/*
 * Runs one upload thread against a temporary error work directory laid out as project/node with a
 * single elog file in it. The monitor console points at a loopback port that is closed before the
 * thread starts, so every upload attempt fails. After about three rounds at a 1 second interval,
 * the node directory must still hold only the elog file.
 */
package com.seltaza.starring.mon;

import static org.junit.Assert.assertArrayEquals;

import com.seltaza.starring.respool.ErrLogConfig;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 异常日志上传线程：每轮把 <异常工作目录>/<项目>/<节点>/ 下的 *elog 打成 tar 包发往监控端；上传失败时日志留待下一轮，
 * 而 tar 包不留在目录中。
 */
public class ErrLogUploadThreadTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void failedUploadLeavesNoTarBehind() throws Exception {
		File dir = new File(tmp.getRoot(), "Demo/N1");
		dir.mkdirs();
		new File(dir, "a.elog").createNewFile();
		ErrLogConfig config = new ErrLogConfig();
		config.setErrWorkDir(tmp.getRoot().getPath());
		config.setUpInterTime(1);
		ErrLogUploadManager.setConfig(config);
		ErrLogUploadManager.setProjectName("Demo");
		ErrLogUploadManager.setNodeID("N1");
		// The server socket only reserves a free port. Leaving the try block closes it, so later
		// connections to that port are refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ErrLogUploadManager.setMonsConsoleIP("127.0.0.1");
			ErrLogUploadManager.setMonsConsolePort(String.valueOf(s.getLocalPort()));
		}
		ErrLogUploadThread upload = new ErrLogUploadThread();
		Thread thread = new Thread(upload);
		thread.start();
		Thread.sleep(3500);
		upload.stop();
		thread.join(5000);
		assertArrayEquals(new String[] { "a.elog" }, dir.list());
	}
}
