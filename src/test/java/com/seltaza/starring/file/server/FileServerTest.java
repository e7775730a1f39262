package com.seltaza.starring.file.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.struct.dta.DtaInfo;

public class FileServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The file log reads its settings from the parameter pool of etc/ESAdmin.xml. */
	@Before
	public void loadParmPool() throws Exception {
		File etc = tmp.newFolder("etc");
		try (InputStream in = FileServerTest.class.getResourceAsStream("/file/ESAdmin.xml")) {
			Files.copy(in, new File(etc, "ESAdmin.xml").toPath());
		}
		PoolManager pm = PoolManager.getInstance();
		pm.preLoadParmPool(tmp.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		DtaInfo.getInstance().setParVersion(parm.getParmVersion());
	}

	/** A port already in use fails the start with 10316. */
	@Test
	public void startOnBusyPortFails() throws Exception {
		try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			FileServer server = new FileServer("127.0.0.1", busy.getLocalPort(), 12, 10, "recv/", "send/");
			try {
				server.startServer();
				fail("started on a busy port");
			} catch (BaseException e) {
				assertEquals("10316", e.getErrorCode());
			} finally {
				server.stopServer();
			}
		}
	}
}
