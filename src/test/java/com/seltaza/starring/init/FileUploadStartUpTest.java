/*
 * Starts the whole platform on a copy of the sample work directory that has two extra services
 * derived from Quote, then sends multipart uploads to HttpIn. addUploadServices edits the copy's
 * service, route, dependency and logic files before startup, and the two-node test reuses it.
 * Tests check the bytes stored under file/transfile/HttpIn/, the reply body, and error code 10200
 * when the logic fails.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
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
 * 文件上传: 以示例工作目录(work/)的副本(SampleWork，端口为空闲端口)启动平台，接入 DTA HttpIn 另有服务
 * Upload(服务逻辑成功)和 UploadBad(服务逻辑出错)。multipart 上传的文件按原样存入 file/transfile/HttpIn/，
 * 本机的文件请求以该文件作响应；服务逻辑出错时得到 DTA 的错误响应。
 */
public class FileUploadStartUpTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static SampleWork work;

	@BeforeClass
	public static void start() throws IOException {
		// 工作目录在 SysDef 类加载时取定，须在其前设置；副本使运行不写入仓库
		work = new SampleWork(tmp.newFolder("work"));
		addUploadServices(work);

		System.setProperty("JAVAWORKDIR", work.dir.getPath());
		// Confirms that SysDef took the path from JAVAWORKDIR, with backslashes turned into
		// slashes and a trailing slash added; this only works if SysDef was not loaded earlier.
		assertEquals(work.dir.getPath().replace('\\', '/') + "/", SysDef.WORK_DIR);
		new InitServlet().init();
	}

	/** 服务 Upload、UploadBad: 报文同 Quote，服务逻辑分别成功、出错 */
	static void addUploadServices(SampleWork work) throws IOException {
		String svc = "etc/DemoApp/HttpIn/Service.xml";
		String quote = read(work, svc);
		// Takes the text from the Quote service element up to the table's closing tag, so each
		// copy carries Quote's message layout under a new name.
		quote = quote.substring(quote.indexOf("\t<Service Name=\"Quote\""), quote.indexOf("</ServiceTab>"));
		work.edit(svc, "</ServiceTab>", quote.replace("Name=\"Quote\"", "Name=\"Upload\"")
				+ quote.replace("Name=\"Quote\"", "Name=\"UploadBad\"") + "</ServiceTab>");
		// The route expression is extended so the new service codes are recognised on HttpIn.
		work.edit("etc/DemoApp/HttpIn/Route.xml", "<SvcExpr>Calc|Quote</SvcExpr>", "<SvcExpr>Calc|Quote|Upload|UploadBad</SvcExpr>");
		work.edit("etc/DemoApp/HttpIn/SvcDepend.xml", "</SvcDependTab>",
				"<SvcDepend SrcSvcName=\"Upload\"><ItemList><Item DestType=\"ALA\" DestName=\"DemoAla\" SvcName=\"Upload\"/></ItemList></SvcDepend>"
						+ "<SvcDepend SrcSvcName=\"UploadBad\"><ItemList><Item DestType=\"ALA\" DestName=\"DemoAla\" SvcName=\"UploadBad\"/></ItemList></SvcDepend>"
						+ "</SvcDependTab>");
		// Logic.txt lists the logic names; the two new names follow Quote.
		work.edit("etc/DemoApp/DemoAla/Logic/Logic.txt", "Quote", "Quote\nUpload\nUploadBad");
		String logic = read(work, "etc/DemoApp/DemoAla/Logic/Quote.xml");
		write(work, "etc/DemoApp/DemoAla/Logic/Upload.xml", logic.replace("Name=\"Quote\"", "Name=\"Upload\"")
				.replace("\"quote-for-\" + QuoteReq.NAME", "\"uploaded\""));
		write(work, "etc/DemoApp/DemoAla/Logic/UploadBad.xml", logic.replace("Name=\"Quote\"", "Name=\"UploadBad\"")
				.replace("\"quote-for-\" + QuoteReq.NAME", "NOSUCHELEM.X"));
	}

	private static String read(SampleWork work, String rel) throws IOException {
		return new String(Files.readAllBytes(new File(work.dir, rel).toPath()), StandardCharsets.UTF_8);
	}

	private static void write(SampleWork work, String rel, String text) throws IOException {
		Files.write(new File(work.dir, rel).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	static HttpResponse upload(CloseableHttpClient client, SampleWork work, String svcCode, String name, byte[] data) throws IOException {
		HttpPost post = new HttpPost("http://127.0.0.1:" + work.httpPort + "/HttpServer/HttpIn/" + svcCode);
		post.setEntity(MultipartEntityBuilder.create()
				.addBinaryBody("file", data, ContentType.APPLICATION_OCTET_STREAM, name).build());
		return client.execute(post);
	}

	static byte[] data(int len) {
		byte[] data = new byte[len];
		// Seeding with the length makes the bytes repeatable, and sizes such as 1000 and 2000 give
		// different contents.
		new Random(len).nextBytes(data);
		return data;
	}

	@Test
	public void uploadIsStoredWholeAndSentBack() throws IOException {
		byte[] data = data(4000);
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse rsp = upload(client, work, "Upload", "u1.bin", data);
			assertEquals(200, rsp.getStatusLine().getStatusCode());
			// On success the reply body is the uploaded file itself.
			assertArrayEquals(data, EntityUtils.toByteArray(rsp.getEntity()));
		}
		assertArrayEquals(data, Files.readAllBytes(new File(work.dir, "file/transfile/HttpIn/u1.bin").toPath()));
	}

	@Test
	public void uploadWhoseLogicFailsGetsErrorReply() throws IOException {
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpResponse rsp = upload(client, work, "UploadBad", "u2.bin", data(3000));
			JSONObject reply = JSONObject.parseObject(EntityUtils.toString(rsp.getEntity(), StandardCharsets.UTF_8));
			assertEquals("10200", reply.getString("code"));
		}
	}

	/** 普通文本字段不当作文件；已有的无扩展名文件不被覆盖，新文件名加时间 */
	@Test
	public void textFieldIsNoFileAndDotlessNameIsNotOverwritten() throws IOException {
		byte[] first = data(1000), second = data(2000);
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// The first upload stores README under its plain name; the second upload with the same
			// name must not replace it.
			EntityUtils.consume(upload(client, work, "Upload", "README", first).getEntity());
			HttpPost post = new HttpPost("http://127.0.0.1:" + work.httpPort + "/HttpServer/HttpIn/Upload");
			// The text part "remark" comes before the file part in browser-compatible mode.
			post.setEntity(MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
					.addTextBody("remark", "foo bar").addBinaryBody("file", second, ContentType.APPLICATION_OCTET_STREAM, "README").build());
			EntityUtils.consume(client.execute(post).getEntity());
		}
		File dir = new File(work.dir, "file/transfile/HttpIn");
		assertArrayEquals(first, Files.readAllBytes(new File(dir, "README").toPath()));
		File[] stamped = dir.listFiles((d, n) -> n.startsWith("README-"));
		assertEquals(1, stamped.length);
		assertArrayEquals(second, Files.readAllBytes(stamped[0].toPath()));
		// Files from the other tests end in ".bin", so any name that neither starts with README
		// nor ends in ".bin" would mean the text field was saved as a file.
		for (String n : dir.list()) {
			assertTrue(n, n.startsWith("README") || n.endsWith(".bin"));
		}
	}
}
