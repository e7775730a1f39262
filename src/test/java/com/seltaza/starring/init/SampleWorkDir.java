/*
 * Builds a test work folder and sends requests to the running platform. copy walks the sample
 * "work" folder into dst, then copies the overlay over it so that files at the same relative path
 * win. post writes a JSON body, requires status 200 and parses the reply as JSON, with a 30-second
 * read timeout unless one is given.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * 测试用工作目录: 把随主代码提供的示例工作目录(work/)复制到 dst，再把 overlay 目录(测试资源)下的文件按相同
 * 相对路径覆盖或加入，供以本目录启动平台的测试使用(JAVAWORKDIR 须在 SysDef 类加载前设置)；post 向所起平台的
 * HTTP 接入发 JSON 请求。
 */
public final class SampleWorkDir {

	private SampleWorkDir() {
	}

	public static void copy(Path dst, Path overlay) throws IOException {
		// "work" is resolved against the current directory of the test run.
		copyTree(new File("work").toPath(), dst);
		if (overlay != null) {
			// The overlay is copied second, so its files replace sample files at the same path.
			copyTree(overlay, dst);
		}
	}

	/** 向 url POST JSON 报文 json(读超时 30 秒)，应答须为 200，返回应答 JSON */
	public static JSONObject post(String url, String json) throws IOException {
		return post(url, json, 30000);
	}

	public static JSONObject post(String url, String json, int readTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setReadTimeout(readTimeout);
		conn.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// A non-200 status fails the assert before the body is read.
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static void copyTree(Path src, Path dst) throws IOException {
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// The relative path goes through toString so that it resolves under dst even when
				// src lives on another file system.
				Path target = dst.resolve(src.relativize(p).toString());
				// Files.walk yields a directory before its contents, so each directory exists
				// before files are copied into it.
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
