/*
 * Runs two platform nodes on copies of one edited sample work directory: this JVM is NODEA and
 * hosts HttpIn, and a child JVM started through main is NODEB and hosts DemoAla. Each node also
 * has a Jetty server that serves only SyncProcServlet. ESAdmin.xml is edited before the copy is
 * made, so both nodes read the same configuration. The child gets its own JAVAWORKDIR and
 * JAVALOCALMCH, and this JVM sets its own values before SysDef loads. The test waits until NODEB
 * can be routed to and its file port accepts connections, then uploads.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.comm.SyncProcServlet;
import com.seltaza.starring.esb.route.ComputeMachNameImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 服务逻辑在另一台机器上的上传(README "File transfer" 的两节点): 本 JVM 为节点 127.0.0.1(接入 DTA HttpIn)，
 * 子进程为节点 NODEB(服务逻辑分区 DemoAla)，各用一份相同的示例工作目录副本(FileUploadStartUpTest 的服务
 * Upload、UploadBad)，各自的 Web 容器只挂节点间同步的 SyncProcServlet。上传的文件随请求送到 NODEB；
 * 逻辑成功时以本机存下的文件应答(同机时一样)，逻辑出错时得到 DTA 的错误响应。
 */
public class FileUploadTwoNodesTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SampleWork work;
	private static Server web;
	private static Process nodeB;
	private static int fileB;

	@BeforeClass
	public static void start() throws Exception {
		work = new SampleWork(tmp.newFolder("work"));
		FileUploadStartUpTest.addUploadServices(work);
		int webB = SampleWork.freePort();
		work.edit("etc/ESAdmin.xml", "ScanTime=\"10\"", "ScanTime=\"1\"");
		// 机器名不用 IP: 本机名按名或 IP 在 MchParm 中找，两节点同在 127.0.0.1
		work.edit("etc/ESAdmin.xml", "MchName=\"127.0.0.1\"", "MchName=\"NODEA\"");
		work.edit("etc/ESAdmin.xml", "<AlaMch MchName=\"NODEA\"", "<AlaMch MchName=\"NODEB\"");
		// NODEB's entry gives webB as the port of its SyncProcServlet and free ports for its
		// server and file service; the file port is kept in fileB for the readiness check.
		work.edit("etc/ESAdmin.xml", "</MchParmTab>", "<MchParm MchName=\"NODEB\" MchIP=\"127.0.0.1\" MchPort=\"" + webB
				+ "\" MchSvrPort=\"" + SampleWork.freePort() + "\" MchFilePort=\"" + (fileB = SampleWork.freePort())
				+ "\" NodeId=\"02\" UseMchMonitor=\"no\" MinInstNum=\"1\" MaxInstNum=\"10\" MaxConn=\"100\" MchPower=\"1\"/></MchParmTab>");
		File workB = tmp.newFolder("workB");
		// The copy is taken after every edit, so NODEB's work directory matches NODEA's.
		SampleWorkDir.copy(workB.toPath(), work.dir.toPath());

		web = syncServlet(work.webPort);
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		// The child reuses this JVM's arguments and classpath and runs main with webB as its only
		// argument.
		cmd.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		cmd.addAll(List.of("-cp", System.getProperty("java.class.path"), FileUploadTwoNodesTest.class.getName(), String.valueOf(webB)));
		// The child's combined output goes to node.log inside its own work directory.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(workB, "node.log"));
		pb.environment().put("JAVAWORKDIR", workB.getPath());
		pb.environment().put("JAVALOCALMCH", "NODEB");
		nodeB = pb.start();

		System.setProperty("JAVAWORKDIR", work.dir.getPath());
		System.setProperty("JAVALOCALMCH", "NODEA");
		// As in the single-node test, this holds only if SysDef is first loaded after the
		// properties are set.
		assertEquals(work.dir.getPath().replace('\\', '/') + "/", SysDef.WORK_DIR);
		new InitServlet().init();
	}

	/** 节点 NODEB 的进程: 在端口 args[0] 挂 SyncProcServlet，再启动平台 */
	public static void main(String[] args) throws Exception {
		syncServlet(Integer.parseInt(args[0]));
		new InitServlet().init();
	}

	private static Server syncServlet(int port) throws Exception {
		Server server = new Server(new InetSocketAddress("127.0.0.1", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(SyncProcServlet.class, "/SyncProcServlet");
		server.setHandler(context);
		server.start();
		return server;
	}

	@AfterClass
	public static void stop() throws Exception {
		// The child process is killed first, then the local platform and the Jetty server stop.
		nodeB.destroyForcibly();
		StarringStartUp.shutdown();
		web.stop();
	}

	@Test
	public void uploadWhoseLogicRunsOnTheOtherMachineGetsStoredFileOrErrorReply() throws Exception {
		// 等 NODEB 的 DemoAla 起来并经同步为本机所知；NODEB 在此后才启动文件服务，再等它的文件端口可连
		for (int i = 0; i < 600 && !(routable() && listening(fileB)); i++) {
			Thread.sleep(100);
		}
		byte[] data = FileUploadStartUpTest.data(5000);
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse rsp = FileUploadStartUpTest.upload(client, work, "Upload", "r1.bin", data);
			assertEquals(200, rsp.getStatusLine().getStatusCode());
			assertArrayEquals(data, EntityUtils.toByteArray(rsp.getEntity()));
			// The uploaded file also lands in NODEB's copy, which shows that it travelled with the
			// request.
			assertArrayEquals(data, Files.readAllBytes(tmp.getRoot().toPath().resolve("workB/file/transfile/HttpIn/r1.bin")));
			JSONObject error = JSONObject.parseObject(EntityUtils.toString(
					FileUploadStartUpTest.upload(client, work, "UploadBad", "r2.bin", data).getEntity(), StandardCharsets.UTF_8));
			assertEquals("10200", error.getString("code"));
		}
	}

	private static boolean listening(int port) {
		// A successful connection means something is listening on the port; any IOException counts
		// as not yet listening.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static boolean routable() {
		try {
			// CheckNode throws BaseException until NODEB is known as a node for DemoAla and
			// service Upload.
			new ComputeMachNameImp().CheckNode("DemoAla", "NODEB", "Upload");
			return true;
		} catch (BaseException e) {
			return false;
		}
	}
}
