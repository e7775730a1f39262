/*
 * Builds one shared pooling connection manager and parameter set in a static initializer.
 * getHttpClient wraps them in a new DefaultHttpClient on each call, so every client draws from the
 * same pool of 2000 connections in total and 1000 per route.
 */
package com.seltaza.starring.dta.protocol.http;

import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpConnectionManager {

    private static HttpParams params;
    private static PoolingClientConnectionManager cm;
    // 最大连接数
    public static final int MAX_TOTAL_CONNECTIONS = 200;
    // 获取连接的最大等待时间
    public static final int WAIT_TIMEOUT = 5000;
    // 每个路由最大连接数
    public static final int MAX_ROUTE_CONNECTIONS = 300;
    // 连接超时时间
    public static final int CONNECT_TIMEOUT = 1000;
    // 读取超时时间
    public static final int READ_TIMEOUT = 5000;

    static {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        // Only the "http" scheme is registered, and 17701 is the port used when a URL names none.
        schemeRegistry.register(new Scheme ("http", 17701, PlainSocketFactory.getSocketFactory()));

        cm = new PoolingClientConnectionManager(schemeRegistry);

        // 将最大连接数增加
        cm.setMaxTotal(2000);
        // 将每个路由基础的连接增加
        cm.setDefaultMaxPerRoute(1000);


        params = new BasicHttpParams();
        // 设置连接超时时间
        params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
        // 设置读取超时时间
        params.setParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
        // A linger of 0 (set again by setLinger below) makes closing a socket drop unsent data
        // instead of waiting.
        params.setParameter(CoreConnectionPNames.SO_LINGER, 0x0000);
        params.setParameter(ClientPNames.MAX_REDIRECTS, 1000);
        params.setParameter("connection", "Close");
        // 提交数据前测试连接是否可用
        params.setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, true);

        // These helpers write the same keys as the setParameter calls above, and the later value
        // wins. The effective connect and read timeouts are both 5000 ms, and stale-connection
        // checking is off.
        HttpConnectionParams.setLinger(params, 0);
        HttpConnectionParams.setStaleCheckingEnabled(params,false);
        HttpConnectionParams.setSoTimeout(params, 5000);
        HttpConnectionParams.setConnectionTimeout(params, 5000);
        
    }

    public static HttpClient getHttpClient() {
        return new DefaultHttpClient(cm, params);
    }

}
