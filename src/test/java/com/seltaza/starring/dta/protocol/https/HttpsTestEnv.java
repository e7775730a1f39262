/*
 * Shared HTTPS test setup, with no platform running. keyStore() makes a self-signed PKCS12 key
 * store under the work directory with keytool, once. begin() registers its path and password in
 * ResPool.configMap under <dta>_KeyFile/_KeyPass, builds the resource and parameter pools under
 * VER with machine M1 listening on a free loopback port, sets the current versions and local
 * machine, and prepares the DTA's runtime entry and messages. clientContext(String) must follow
 * begin(): it adds node N1 and binds this thread's DtaInfo to a new data pool.
 * clientContext(boolean) builds a TLS context that trusts the same key store. end() removes the
 * configuration entries and both pools.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.Service;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * HTTPS 测试环境：测试时用 keytool 生成一个 PKCS12 证书库(SAN 为 127.0.0.1)放在工作目录下，
 * 登记到 ResPool.configMap 的 &lt;dta&gt;_KeyFile/_KeyPass；资源池/参数池登记一个 DTA，本机 M1 上监听回环地址一个空闲端口，
 * 服务 SVC1 的应答格式为 JSON。
 */
public class HttpsTestEnv {

	/**
	 * Version key under which both pools are registered and which is made current.
	 */
	public static final String VER = "HTTPS_TEST";
	public static final String PASS = "changeit";
	/**
	 * A relative path, resolved against SysDef.WORK_DIR both when the file is generated and when
	 * it is read.
	 */
	public static final String KEY_FILE = "etc/https-test.p12";

	/** 源DTA服务流程：把请求体加前缀后经服务端通讯写回(dtaSvrInit、dtaSvrDown 为项目本身的) */
	static class EchoFlow extends SrcDtaServiceFlow {
		final IComm comm;
		/**
		 * Volatile because the server thread writes these fields while the test thread reads them.
		 */
		volatile String svcSeen;
		volatile boolean ran;

		EchoFlow(IComm comm) {
			this.comm = comm;
		}

		@Override
		protected IComm getComm() {
			return comm;
		}

		@Override
		public boolean dtaRevService(SrcFlowParam p) {
			svcSeen = (String) EPOper.get(p.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME");
			byte[] body = (byte[]) EPOper.get(p.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
			// The service name is copied into DtaInfo so the code running after this step can find
			// the service, SVC1, in the pool.
			DtaInfo.getInstance().setSvcName(svcSeen);
			byte[] reply = ("re:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			// The reply goes out through the comm carried by the flow parameter, which is bound to
			// the current request.
			p.getiComm().send(svcSeen, reply, reply.length);
			ran = true;
			return true;
		}

		@Override
		public void finallyDone(SrcFlowParam p) {
		}
	}

	/** 在工作目录下建证书库 KEY_FILE(如无) */
	public static void keyStore() throws Exception {
		File key = new File(SysDef.WORK_DIR, KEY_FILE);
		// An existing file is used as it is, so a key store from an earlier run in the same work
		// directory is not regenerated.
		if (!key.exists()) {
			key.getParentFile().mkdirs();
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "starring", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", key.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
			// keytool's output is inherited, and a nonzero exit ends the setup with an exception.
			if (p.waitFor() != 0) {
				throw new IllegalStateException("keytool failed");
			}
		}
	}

	/** 建证书库(如无)、池和配置，返回给 DTA 的回环端口 */
	public static int begin(String dtaName) throws Exception {
		keyStore();
		// Static map: these entries are seen by every server and comm in the JVM until end()
		// removes them.
		ResPool.configMap.put(dtaName + "_KeyFile", KEY_FILE);
		ResPool.configMap.put(dtaName + "_KeyPass", PASS);

		ResPool pool = new ResPool();
		DataDictXML dict = new DataDictXML(resource("/https/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/https/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam dtaParam = new DtaParam();
		dtaParam.setName(dtaName);
		dtaParam.setCnctType(1);
		DTA dta = new DTA();
		dta.setDtaParm(dtaParam);
		Service svc = new Service();
		svc.setName("SVC1");
		svc.setoFmt("JSONOUT");
		// Only SVC1 is registered; other service codes find no service.
		dta.getSrvHashMap().put("SVC1", svc);
		pool.getDtaHashMap().put(dtaName, dta);
		Format fmt = new Format();
		fmt.setFmtType(4);
		pool.getFormatHashMap().put("JSONOUT", fmt);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);

		int port;
		// The socket closes right away; the port is only known to be free at that moment, and the
		// DTA binds it later.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		admin.setMaxMessage(10);
		MchParm mchParm = new MchParm();
		mchParm.setNodeId("N1");
		admin.getMachParmMap().put("M1", mchParm);
		IPInfo ip = new IPInfo();
		ip.setIpAddr("127.0.0.1");
		ip.setPort(port);
		ip.setMaxConn(2);
		DtaMch dtaMch = new DtaMch();
		dtaMch.setInstNum(2);
		dtaMch.setMaxInst(2);
		dtaMch.setIpList(List.of(ip));
		DtaParm dtaParm = new DtaParm();
		dtaParm.getDtaMchMap().put("M1", dtaMch);
		admin.getDtaParmMap().put(dtaName, dtaParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		// The current versions and the local machine name point everything that has no explicit
		// version at VER and at M1.
		PoolManager.getInstance().setCurrResVersion(VER);
		PoolManager.getInstance().setCurrParmVersion(VER);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);
		RuntimePool.getInstance().getDtaInfoHashMap().put(dtaName, new DtaRunInfo());
		// Runs after the pools and the runtime entry are in place.
		DRQ.initMsg(dtaName);
		return port;
	}

	/** 客户端交易上下文：本线程 DtaInfo 指向该 DTA、外部节点 N1(不走代理)和一个新数据池，请求方法 POST；返回数据池ID */
	public static String clientContext(String dtaName) {
		// Throws a NullPointerException unless begin() has already registered this DTA's
		// parameters under VER.
		PoolManager.getInstance().getParmPoolMap().get(VER).getEsadmin().getDtaParm(dtaName).getDtaNodeMap()
				.put("N1", new DtaNode());
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VER);
		dtaInfo.setParVersion(VER);
		dtaInfo.setDtaName(dtaName);
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setExternalNodeName("N1");
		dtaInfo.setDrqInfo(drq);
		String tpId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, dtaName);
		dtaInfo.setTpId(tpId);
		// The HTTPS client comms read the request method from this data pool field.
		EPOper.put(tpId, "__GDTA_FORMAT[0].__HTTP_TYPE", "POST");
		return tpId;
	}

	public static void end(String dtaName) {
		ResPool.configMap.remove(dtaName + "_KeyFile");
		ResPool.configMap.remove(dtaName + "_KeyPass");
		// The data pool from clientContext is not given back here; callers do that with
		// DataPoolManager.restoreEpId.
		PoolManager.getInstance().getResPoolMap().remove(VER);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	/** 客户端 TLS：信任证书库里的证书；withKey 时也出示其中的密钥 */
	public static SSLContext clientContext(boolean withKey) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(SysDef.WORK_DIR, KEY_FILE))) {
			ks.load(in, PASS.toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// With withKey false no key managers are passed, so no client certificate is offered. The
		// trust managers come from the same store, so the self-signed server certificate is
		// accepted.
		ctx.init(withKey ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), null);
		return ctx;
	}

	private static String resource(String name) throws Exception {
		return new File(HttpsTestEnv.class.getResource(name).toURI()).getPath();
	}
}
