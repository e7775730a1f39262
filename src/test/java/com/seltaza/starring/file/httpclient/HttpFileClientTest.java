/*
 * Serves a fixed body over a loopback HTTP server and checks how HttpFileClient stores it in the
 * DTA's transfer folder. setUp starts the server on /f and loads the data dictionary, data
 * elements and parameter pool from the httpout test resources. It then fills the DtaInfo singleton
 * with the resource version, parameter version, DTA name and a fresh data pool id. tearDown undoes
 * each of these and deletes the transfer folder, so every test starts without leftover received
 * files.
 */
package com.seltaza.starring.file.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.sun.net.httpserver.HttpServer;

public class HttpFileClientTest {

	/**
	 * Key of the test's resource pool in PoolManager and DtaInfo's dependency version; tearDown
	 * removes the pool under this key.
	 */
	private static final String VERSION = "HTTPFILECLI_TEST";

	/**
	 * DTA name used four ways: pool key of the empty DTA, DtaInfo name, owner of the requested
	 * data pool, and last folder of the transfer path.
	 */
	private static final String DTA = "HFCLI";

	private HttpServer server;

	private String tpId;

	/**
	 * Folder where the received file is written and looked up, WORK_DIR + file/transfile/HFCLI;
	 * tearDown deletes it with its contents.
	 */
	private File dir = new File(SysDef.WORK_DIR + "file" + File.separator + "transfile" + File.separator + DTA);

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the OS choose a free port, which the test reads back through getAddress(); a
		// backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f", exchange -> {
			byte[] body = "new".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-type", "application/octet-stream");
			// A declared length of 3 (the bytes of "new") sends a fixed-length response rather
			// than a chunked one.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/httpout/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/httpout/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DTA dta = new DTA();
		dta.setDtaParm(new DtaParam());
		// An empty DTA with a default DtaParam is registered under the DTA name.
		pool.getDtaHashMap().put(DTA, dta);
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
		PoolManager pm = PoolManager.getInstance();
		// preLoadParmPool gets the folder above etc, that is the httpout resource folder that
		// holds etc/ESAdmin.xml.
		pm.preLoadParmPool(new File(resource("/httpout/etc/ESAdmin.xml")).getParentFile().getParent());
		ParmPool parm = pm.getPreParmPool();
		// The parameter pool is stored under its own version, the same version DtaInfo is given
		// below.
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);

		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(parm.getParmVersion());
		dtaInfo.setDtaName(DTA);
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		// The data pool id is kept in tpId so the test can read the stored name from it and
		// tearDown can hand it back.
		tpId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, DTA);
		dtaInfo.setTpId(tpId);
		// GET is put into the format area of the data pool as the HTTP method for the exchange.
		EPOper.put(tpId, "__GDTA_FORMAT[0].__HTTP_TYPE", "GET");
	}

	@After
	public void tearDown() {
		server.stop(0);
		DataPoolManager.restoreEpId(tpId);
		PoolManager.getInstance().getResPoolMap().remove(VERSION);
		FileUtil.deleteDir(dir);
	}

	/** Without overwrite, a received name without a dot that already exists is stored under a new name. */
	@Test
	public void dotlessNameClashKeepsExistingFile() throws Exception {
		dir.mkdirs();
		// A file named plain with the bytes "old" already exists before the transfer.
		Files.write(new File(dir, "plain").toPath(), "old".getBytes(StandardCharsets.UTF_8));
		URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/f");
		// The file is requested under the dotless name plain, with the overwrite flag false.
		new HttpFileClient(url.toString(), false, (HttpURLConnection) url.openConnection()).recvFile("plain");

		assertArrayEquals("old".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, "plain").toPath()));
		// The name the received file was actually stored under is read from the data pool's
		// filename field.
		String stored = (String) EPOper.get(tpId, "__GDTA_FORMAT[0].__GDTA_FILENAME[0]");
		assertNotEquals("plain", stored);
		assertArrayEquals("new".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, stored).toPath()));
	}

	private static String resource(String name) throws Exception {
		// Going through the URI decodes escaped characters in the resource URL, so the path is
		// usable by File.
		return new File(HttpFileClientTest.class.getResource(name).toURI()).getPath();
	}
}
