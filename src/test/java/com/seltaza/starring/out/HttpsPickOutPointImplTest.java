/*
 * Runs the HTTPS out-point end to end against a loopback HttpsServer. Setup has keytool generate a
 * throwaway PKCS12 store and records its file name and password in ResPool.configMap under the
 * out-point's _KeyFile and _KeyPass keys. The test server serves the same store, so both sides
 * share one self-signed certificate. Each test builds a caller context with
 * OutPointTestPool.caller and calls process. It then checks what the echo handler recorded, the
 * caller's pool and DRQ error number, that the thread's DtaInfo is still the caller's, and that
 * the single instance went back to the idle queue. The server, run info and received list are
 * shared by all four tests.
 */
package com.seltaza.starring.out;

import static com.seltaza.starring.out.OutPointTestPool.caller;
import static com.seltaza.starring.out.OutPointTestPool.instanceIsIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPS接出点：证书库取自配置(<接出点>_KeyFile/_KeyPass，工作目录下)，经接出处理栈把计算池的请求POST到本机HTTPS服务，
 * 应答解析后回到调用方计算池；非200应答记接出点错误号3，实例归还。
 */
public class HttpsPickOutPointImplTest {

	/**
	 * Resource-pool version key under which OutPointTestPool.load registers this class's pools; it
	 * differs from the JSONRoot test's key so the two registrations stay apart in PoolManager's
	 * map.
	 */
	private static final String VERSION = "HTTPSOUT_TEST";
	private static final String OUT = "OUT_HTTPS";
	private static final String PASS = "changeit";

	private static HttpsServer server;
	private static DtaRunInfo runInfo;
	/**
	 * Copy-on-write list because the server's handler thread appends while the test thread reads
	 * the last entry.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<String>();
	private static HttpsPickOutPointImpl outPoint;
	private static File keyFile;

	@BeforeClass
	public static void startOutPoint() throws Exception {
		// 测试证书库(SAN 127.0.0.1)，服务端与接出点共用
		keyFile = new File(SysDef.WORK_DIR, "httpsout-test.p12");
		// mkdirs lets keytool write into a work directory that does not exist yet; the delete
		// drops a store left by an earlier run, since keytool -genkeypair refuses an alias that
		// already exists.
		keyFile.getParentFile().mkdirs();
		keyFile.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "out", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
				"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keyFile.getPath(),
				"-storepass", PASS, "-keypass", PASS).inheritIO().start();
		// Any non-zero exit from keytool aborts setup before the server or the out-point are
		// built.
		assertEquals(0, keytool.waitFor());
		// Only the bare file name is stored; this matches because the store was created directly
		// in SysDef.WORK_DIR.
		ResPool.configMap.put(OUT + "_KeyFile", keyFile.getName());
		ResPool.configMap.put(OUT + "_KeyPass", PASS);
		// Port 0 lets the OS choose a free port, which is read back from getAddress when building
		// the out-point URL.
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The server's context is built with the out-point's own getSSLContext, passing the same
		// file for both store arguments.
		server.setHttpsConfigurator(new HttpsConfigurator(HttpsPickOutPointImpl.getSSLContext(PASS, keyFile.getPath(), keyFile.getPath())));
		server.createContext("/", OutPointTestPool.echoPost(received));
		server.start();

		// The input protocol format is set to REQ, the item holding NAME in the caller's pool, so
		// the expected posted body is that item as JSON.
		OutPointTestPool.load(VERSION, OUT, "https://127.0.0.1:" + server.getAddress().getPort() + "/svc").setiPrtcFmt("REQ");
		runInfo = OutPointTestPool.runInfo(OUT);
		outPoint = new HttpsPickOutPointImpl();
		outPoint.setDtaOrAlaName(OUT);
		outPoint.setStack(OutPointTestPool.stack());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
		ResPool.configMap.remove(OUT + "_KeyFile");
		ResPool.configMap.remove(OUT + "_KeyPass");
		keyFile.delete();
	}

	@Test
	public void requestIsPostedAndTheReplyIsParsedIntoTheCallersPool() {
		DtaInfo dtaInfo = caller(VERSION, "Rbob", "bob");

		outPoint.process(OUT, "S001");

		// The recorded entry is "URI body": the out-point added REQ_SEQ with the caller's request
		// sequence Rbob to the configured /svc path.
		assertEquals("/svc?REQ_SEQ=Rbob {\"NAME\":\"bob\"}", received.get(received.size() - 1));
		// The echoed {"RESULT":"done"} is parsed into the caller's pool under RSP, the output
		// format set by load.
		assertEquals("done", EPOper.get(dtaInfo.getCpId(), "RSP[0].RESULT"));
		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		// process must leave the thread's DtaInfo as the caller's object after it has worked in
		// the out-point's context.
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertTrue(instanceIsIdle(runInfo));
	}

	@Test
	public void errorReplyIsReportedThroughTheCallersDrq() {
		// A NAME containing "fail" makes the echo handler answer 500 with the usual body, so the
		// status is the only difference.
		DtaInfo dtaInfo = caller(VERSION, "Rfail", "fail");

		outPoint.process(OUT, "S001");

		assertEquals(3, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(dtaInfo, DtaInfo.getInstance());
		assertTrue(instanceIsIdle(runInfo));
	}

	@Test
	public void theJvmDefaultTlsContextIsLeftAsItWas() throws Exception {
		// The default context is captured first; the call must complete with error number 0
		// without replacing it.
		SSLContext before = SSLContext.getDefault();
		DtaInfo dtaInfo = caller(VERSION, "Rdef", "def");

		outPoint.process(OUT, "S001");

		assertEquals(0, dtaInfo.getDrqInfo().getDrqErrNo());
		assertSame(before, SSLContext.getDefault());
	}

	@Test
	public void noIdleInstanceIsReportedToTheCallerAs11240() {
		DtaInfo dtaInfo = caller(VERSION, "Rbusy", "busy");
		// Takes the only idle instance, so process finds none; finally puts it back so the other
		// tests still have one.
		DtaInstInfo inst = runInfo.getIdleDtaInst();
		try {
			outPoint.process(OUT, "S001");
			fail("called without an instance");
		} catch (BaseException e) {
			// With no idle instance, the failure reaches the caller as a BaseException with code
			// 11240 rather than as a DRQ error number.
			assertEquals("11240", e.getErrorCode());
		} finally {
			runInfo.addIdleDtaInst(inst);
		}
		// Even on this exception path, the caller's DtaInfo is restored.
		assertSame(dtaInfo, DtaInfo.getInstance());
	}
}
