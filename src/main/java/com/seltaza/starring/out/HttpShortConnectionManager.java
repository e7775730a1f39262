/*
 * Builds one static connection pool and parameter set when the class loads, shared by every client
 * that getHttpClient returns. The parameters match HttpConnectionManager except that a default
 * Connection close header goes on each request, so the server ends the connection after each
 * reply. Connect and read timeouts are 1000 ms and 5000 ms, linger is zero and stale checking ends
 * disabled.
 */
package com.seltaza.starring.out;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class HttpShortConnectionManager {

	private static HttpParams params;
	private static PoolingClientConnectionManager cm;

	public static final int MAX_TOTAL_CONNECTIONS = 1000;
	public static final int WAIT_TIMEOUT = 5000;
	public static final int MAX_ROUTE_CONNECTIONS = 1000;
	public static final int CONNECT_TIMEOUT = 1000;
	public static final int READ_TIMEOUT = 5000;
	static {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		// Only the http scheme is registered, with port 17701 as its default port.
		schemeRegistry.register(new Scheme("http", 17701, PlainSocketFactory.getSocketFactory()));
		cm = new PoolingClientConnectionManager(schemeRegistry);
		// The pool caps connections at 2000 overall and 1000 per route.
		cm.setMaxTotal(2000);
		cm.setDefaultMaxPerRoute(MAX_ROUTE_CONNECTIONS);
		params = new BasicHttpParams();
		// connection timeout for every socket
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
		// read timeout for data transform
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
		// 释放关闭的socket立即释放端口
		params.setParameter(CoreConnectionPNames.SO_LINGER, 0);
		// 最大跳转次数
		params.setParameter(ClientPNames.MAX_REDIRECTS,MAX_ROUTE_CONNECTIONS);
		// 不保持长连接
		params.setParameter(ClientPNames.DEFAULT_HEADERS, Collections.singletonList(new BasicHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE)));
		// 失效连接检查
		params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);
		// These calls rewrite keys set above and take effect last. Stale checking ends disabled.
		HttpConnectionParams.setLinger(params, 0);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Re-sets the read timeout to 5000 ms, the same value stored earlier under SO_TIMEOUT.
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
	}

	public static HttpClient getHttpClient() {
		// A new client per call, backed by the shared pool and the default headers held in params.
		return new DefaultHttpClient(cm, params);
	}
}
