/*
 * Makes a copy of the sample work folder whose ESAdmin.xml uses free local ports. The constructor
 * copies the folder without an overlay, picks ports through freePort and rewrites the file with
 * edit, which throws when the text to replace is absent. httpPort and webPort expose the chosen
 * ports to callers.
 */
package com.seltaza.starring.init;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 测试用的示例工作目录(work/)副本(SampleWorkDir): 其中 ESAdmin.xml 的端口(Web 8080、HttpIn 18080、
 * DRQ 18090、文件服务 18091)换成本机空闲端口，使平台不占示例的固定端口。
 */
public final class SampleWork {

	public final File dir;
	/** 接入 DTA HttpIn 的端口 */
	public final int httpPort;
	/** 本机 Web 容器端口(MchPort) */
	public final int webPort;

	public SampleWork(File dst) throws IOException {
		dir = dst;
		SampleWorkDir.copy(dst.toPath(), null);
		// freePort closes its socket before returning, so the port is free when chosen, but
		// nothing reserves it until the platform binds it.
		httpPort = freePort();
		webPort = freePort();
		// MchPort is replaced with its attribute text first; the bare port numbers after it are
		// replaced wherever they occur in the file.
		edit("etc/ESAdmin.xml", "MchPort=\"8080\"", "MchPort=\"" + webPort + "\"");
		edit("etc/ESAdmin.xml", "18080", String.valueOf(httpPort));
		edit("etc/ESAdmin.xml", "18090", String.valueOf(freePort()));
		edit("etc/ESAdmin.xml", "18091", String.valueOf(freePort()));
	}

	/** 把工作目录下文件 rel 中的全部 from 换成 to(from 须存在) */
	public void edit(String rel, String from, String to) throws IOException {
		edit(new File(dir, rel), from, to);
	}

	public static void edit(File file, String from, String to) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// Fails fast, so a changed sample file cannot leave an old port silently in place.
		if (!text.contains(from)) {
			throw new IllegalArgumentException(file + " 中没有 " + from);
		}
		Files.write(file.toPath(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
