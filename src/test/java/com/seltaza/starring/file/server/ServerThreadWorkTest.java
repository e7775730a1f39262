package com.seltaza.starring.file.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.mina.core.session.DummySession;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.struct.dta.DtaInfo;

public class ServerThreadWorkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The file log reads its settings from the parameter pool of etc/ESAdmin.xml. */
	@Before
	public void loadParmPool() throws Exception {
		File etc = tmp.newFolder("etc");
		try (InputStream in = ServerThreadWorkTest.class.getResourceAsStream("/file/ESAdmin.xml")) {
			Files.copy(in, new File(etc, "ESAdmin.xml").toPath());
		}
		PoolManager pm = PoolManager.getInstance();
		pm.preLoadParmPool(tmp.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		DtaInfo.getInstance().setParVersion(parm.getParmVersion());
	}

	/** An upload of more than 2 GB ends once all its bytes have arrived. */
	@Test
	public void uploadOver2GBEnds() throws Exception {
		final int block = 32 << 20;
		final int blocks = 65; // 65 * 32 MB > Integer.MAX_VALUE
		final byte[] head = new FileUtil().buildHeadBuf("big.bin", "R", (long) block * blocks, 0, block);
		// Each block is a head and 32 MB of data, all written at offset 0 to keep the file small.
		InputStream in = new InputStream() {
			private long pos = 0;

			public int read() {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) {
				if (pos >= (long) (head.length + block) * blocks) {
					return -1;
				}
				int at = (int) (pos % (head.length + block));
				int n = Math.min(len, (at < head.length ? head.length : head.length + block) - at);
				if (at < head.length) {
					System.arraycopy(head, at, b, off, n);
				}
				pos += n;
				return n;
			}
		};
		DummySession session = new DummySession();
		session.setAttribute(FileKeyWords.KEY_PORT, 0);
		File recv = tmp.newFolder("recv");
		ServerThreadWork work = new ServerThreadWork(new ByteArrayOutputStream(), in, "", recv.getPath() + File.separator,
				session);
		work.processRequest(new FileUtil().buildRecDataParam(new FileUtil().readHead(in)));
		assertTrue(session.isClosing());
		assertEquals(block, new File(recv, "big.bin").length());
	}
}
