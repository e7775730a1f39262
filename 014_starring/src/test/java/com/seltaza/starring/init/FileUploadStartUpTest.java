package com.seltaza.starring.init;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.stream.Stream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 文件上传: 以示例工作目录(work/)的副本启动平台，接入 DTA HttpIn 另有服务 Upload(服务逻辑成功)和
 * UploadBad(服务逻辑出错)。multipart 上传的文件按原样存入 file/transfile/HttpIn/，本机的文件请求以该文件作响应；
 * 服务逻辑出错时得到 DTA 的错误响应。端口取空闲端口。
 */
public class FileUploadStartUpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static Path work;

	private static int httpPort;

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void edit(String file, String from, String to) throws IOException {
		Path p = work.resolve(file);
		String s = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
		if (!s.contains(from)) {
			throw new IllegalStateException(file + ": " + from);
		}
		Files.write(p, s.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void start() throws IOException {
		// 工作目录在 SysDef 类加载时取定，须在其前设置；副本使运行不写入仓库
		Path src = new File("work").toPath();
		work = tmp.newFolder("work").toPath();
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = work.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		httpPort = freePort();
		edit("etc/ESAdmin.xml", "Port=\"18080\"", "Port=\"" + httpPort + "\"");
		edit("etc/ESAdmin.xml", "MchSvrPort=\"18090\" MchFilePort=\"18091\"",
				"MchSvrPort=\"" + freePort() + "\" MchFilePort=\"" + freePort() + "\"");
		// 服务 Upload、UploadBad: 报文同 Quote，服务逻辑分别成功、出错
		String svc = "etc/DemoApp/HttpIn/Service.xml";
		String quote = new String(Files.readAllBytes(work.resolve(svc)), StandardCharsets.UTF_8);
		quote = quote.substring(quote.indexOf("\t<Service Name=\"Quote\""), quote.indexOf("</ServiceTab>"));
		edit(svc, "</ServiceTab>", quote.replace("Name=\"Quote\"", "Name=\"Upload\"")
				+ quote.replace("Name=\"Quote\"", "Name=\"UploadBad\"") + "</ServiceTab>");
		edit("etc/DemoApp/HttpIn/Route.xml", "<SvcExpr>Calc|Quote</SvcExpr>", "<SvcExpr>Calc|Quote|Upload|UploadBad</SvcExpr>");
		edit("etc/DemoApp/HttpIn/SvcDepend.xml", "</SvcDependTab>",
				"<SvcDepend SrcSvcName=\"Upload\"><ItemList><Item DestType=\"ALA\" DestName=\"DemoAla\" SvcName=\"Upload\"/></ItemList></SvcDepend>"
						+ "<SvcDepend SrcSvcName=\"UploadBad\"><ItemList><Item DestType=\"ALA\" DestName=\"DemoAla\" SvcName=\"UploadBad\"/></ItemList></SvcDepend>"
						+ "</SvcDependTab>");
		edit("etc/DemoApp/DemoAla/Logic/Logic.txt", "Quote", "Quote\nUpload\nUploadBad");
		String logic = new String(Files.readAllBytes(work.resolve("etc/DemoApp/DemoAla/Logic/Quote.xml")), StandardCharsets.UTF_8);
		Files.write(work.resolve("etc/DemoApp/DemoAla/Logic/Upload.xml"), logic.replace("Name=\"Quote\"", "Name=\"Upload\"")
				.replace("\"quote-for-\" + QuoteReq.NAME", "\"uploaded\"").getBytes(StandardCharsets.UTF_8));
		Files.write(work.resolve("etc/DemoApp/DemoAla/Logic/UploadBad.xml"), logic.replace("Name=\"Quote\"", "Name=\"UploadBad\"")
				.replace("\"quote-for-\" + QuoteReq.NAME", "NOSUCHELEM.X").getBytes(StandardCharsets.UTF_8));

		System.setProperty("JAVAWORKDIR", work.toString());
		assertEquals(work.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	private static HttpResponse upload(CloseableHttpClient client, String svcCode, String name, byte[] data) throws IOException {
		HttpPost post = new HttpPost("http://127.0.0.1:" + httpPort + "/HttpServer/HttpIn/" + svcCode);
		post.setEntity(MultipartEntityBuilder.create()
				.addBinaryBody("file", data, ContentType.APPLICATION_OCTET_STREAM, name).build());
		return client.execute(post);
	}

	private static byte[] data(int len) {
		byte[] data = new byte[len];
		new Random(len).nextBytes(data);
		return data;
	}

	@Test
	public void uploadIsStoredWholeAndSentBack() throws IOException {
		byte[] data = data(4000);
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse rsp = upload(client, "Upload", "u1.bin", data);
			assertEquals(200, rsp.getStatusLine().getStatusCode());
			assertArrayEquals(data, EntityUtils.toByteArray(rsp.getEntity()));
		}
		assertArrayEquals(data, Files.readAllBytes(work.resolve("file/transfile/HttpIn/u1.bin")));
	}

	@Test
	public void uploadWhoseLogicFailsGetsErrorReply() throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse rsp = upload(client, "UploadBad", "u2.bin", data(3000));
			JSONObject reply = JSONObject.parseObject(EntityUtils.toString(rsp.getEntity(), StandardCharsets.UTF_8));
			assertEquals("10200", reply.getString("code"));
		}
	}
}
