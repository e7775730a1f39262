/*
 * STAND-IN: a Eureka registry server is a Spring Boot application of its own (Spring Cloud
 * Netflix) that does not run inside this platform. This small server answers the REST calls the
 * platform makes on it, under <address>/apps/: register (POST apps/APP, XML <instance>, 204),
 * heartbeat (PUT apps/APP/ID, 200 or 404), cancel (DELETE apps/APP/ID) and the look-up of an
 * application's instances (GET apps/APP, XML <application>, 404 when none is registered).
 * Leases run out as in Eureka: an instance not renewed within its leaseInfo/durationInSecs is
 * no longer listed. Run it with: java ... com.seltaza.agent.cloud.EurekaServer <port> [<host>]
 * (eurekaRegistryAddress=http://<host>:<port>/eureka/).
 */
package com.seltaza.agent.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Eureka注册中心（替身）：应用实例的注册、续约、注销与查询，实例保存在内存中。
 */
public class EurekaServer {

	/** 应用名(大写) -> 实例ID -> 实例 */
	private final Map<String, Map<String, Lease>> apps = new LinkedHashMap<String, Map<String, Lease>>();

	private final HttpServer server;

	/** 一个注册的实例：注册时的XML及最近一次续约时间 */
	private static class Lease {
		String xml;
		long renewed = System.currentTimeMillis();
		long durationMillis = 90 * 1000L;
	}

	public EurekaServer(String host, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		byte[] reply = new byte[0];
		try {
			String path = exchange.getRequestURI().getPath();
			int idx = path.indexOf("/apps/");
			// Any path containing /apps/ is accepted, with or without the /eureka prefix; the
			// full-registry GET of apps, which Eureka answers with every application, gets 404
			// here.
			String[] parts = idx < 0 ? new String[0] : path.substring(idx + 6).split("/");
			String app = parts.length > 0 ? parts[0].toUpperCase() : "";
			String method = exchange.getRequestMethod();
			if (app.isEmpty()) {
				status = 404;
			} else if ("POST".equals(method) && parts.length == 1) {
				status = register(app, readBody(exchange.getRequestBody()));
			} else if ("PUT".equals(method) && parts.length == 2) {
				status = renew(app, parts[1]);
			} else if ("DELETE".equals(method) && parts.length == 2) {
				status = cancel(app, parts[1]);
			} else if ("GET".equals(method) && parts.length == 1) {
				String xml = application(app);
				status = xml == null ? 404 : 200;
				reply = xml == null ? reply : xml.getBytes(StandardCharsets.UTF_8);
			} else {
				status = 405;
			}
		} catch (Exception e) {
			status = 400;
		}
		if (reply.length > 0) {
			// Replies are always XML and the Accept header is ignored, whereas Eureka also answers
			// in JSON when asked.
			exchange.getResponseHeaders().set("Content-Type", "application/xml;charset=utf-8");
		}
		exchange.sendResponseHeaders(status, reply.length > 0 ? reply.length : -1);
		if (reply.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
		}
		exchange.close();
	}

	private synchronized int register(String app, String body) throws Exception {
		Element instance = DocumentHelper.parseText(body).getRootElement();
		String id = instance.elementTextTrim("instanceId");
		if (id == null || id.isEmpty()) {
			return 400;
		}
		Lease lease = new Lease();
		lease.xml = instance.asXML();
		Element leaseInfo = instance.element("leaseInfo");
		if (leaseInfo != null && leaseInfo.elementTextTrim("durationInSecs") != null) {
			lease.durationMillis = Long.parseLong(leaseInfo.elementTextTrim("durationInSecs")) * 1000L;
		}
		apps.computeIfAbsent(app, k -> new LinkedHashMap<String, Lease>()).put(id, lease);
		return 204;
	}

	private synchronized int renew(String app, String id) {
		Lease lease = live(app).get(id);
		if (lease == null) {
			return 404;
		}
		lease.renewed = System.currentTimeMillis();
		return 200;
	}

	private synchronized int cancel(String app, String id) {
		return live(app).remove(id) == null ? 404 : 200;
	}

	/** 应用的XML，无实例时为null */
	private synchronized String application(String app) throws Exception {
		Map<String, Lease> instances = live(app);
		if (instances.isEmpty()) {
			return null;
		}
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("application");
		root.addElement("name").setText(app);
		for (Lease lease : instances.values()) {
			root.add(DocumentHelper.parseText(lease.xml).getRootElement().createCopy());
		}
		return root.asXML();
	}

	/** 应用的实例表，先去掉租约已过期的实例 */
	private Map<String, Lease> live(String app) {
		Map<String, Lease> instances = apps.computeIfAbsent(app, k -> new LinkedHashMap<String, Lease>());
		long now = System.currentTimeMillis();
		for (Iterator<Lease> it = instances.values().iterator(); it.hasNext();) {
			Lease lease = it.next();
			// Expired leases are removed only when that application is next read or written, right
			// after durationInSecs, unlike Eureka, which evicts on a timer and can keep them under
			// self-preservation.
			if (lease.renewed + lease.durationMillis < now) {
				it.remove();
			}
		}
		return instances;
	}

	private static String readBody(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		String host = args.length > 1 ? args[1] : "127.0.0.1";
		EurekaServer server = new EurekaServer(host, port);
		server.start();
		System.out.println("Eureka stand-in: http://" + host + ":" + server.getPort() + "/eureka/");
	}
}
