/*
 * Starts the platform from a sample copy whose ESAdmin.xml has the AUTOREVS AlaParm element
 * removed, then checks that Calc still answers on 18080 with 2 + 3 = 5.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 平台启动: ESAdmin.xml 没有自动冲正(AUTOREVS)一项时，同 AUTOTASK、DATATASK、DBSERV 一样不启动它，平台照常启动并应答。
 */
public class StartUpWithoutAutoRevsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws IOException {
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, null);
		Path esAdmin = dst.resolve("etc/ESAdmin.xml");
		String xml = new String(Files.readAllBytes(esAdmin), StandardCharsets.UTF_8);
		// (?s) lets "." cross line breaks, and the lazy ".*?" stops at the first closing AlaParm,
		// so only the AUTOREVS element is removed.
		String noRevs = xml.replaceAll("(?s)<AlaParm AlaName=\"AUTOREVS\".*?</AlaParm>", "");
		Files.write(esAdmin, noRevs.getBytes(StandardCharsets.UTF_8));
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	@Test
	public void startsAndAnswers() throws IOException {
		assertEquals(5, SampleWorkDir.post("http://127.0.0.1:18080/HttpServer/HttpIn/Calc",
				"{\"a\":2,\"b\":3,\"name\":\"abc\"}").getIntValue("sum"));
	}
}
