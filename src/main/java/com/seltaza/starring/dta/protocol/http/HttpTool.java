/*
 * Resolves the proxy configured for the external node that the current request targets. The node
 * is looked up by the request's external node name in the current DTA's parameters, taken from the
 * admin parameter pool. getProxy returns it as a java.net.Proxy of type HTTP and getHttpHost as an
 * Apache HttpHost with the http scheme. Both return null when the node has no proxy set.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.net.InetSocketAddress;
import java.net.Proxy;

import org.apache.http.HttpHost;

public class HttpTool {	
	/**
	 * 获取Proxy
	 * @return proxy
	 */
	public static Proxy getProxy() {
		DtaInfo dtaInfo =DtaInfo.getInstance();
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		String externalNodeName = drqInfo.getExternalNodeName();
		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
		DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
		if (dtaNode.isProxySet()) {
			String proxyHost = dtaNode.getProxyHost();
			// The host name is resolved by InetSocketAddress when the Proxy is built, whereas the
			// HttpHost in getHttpHost keeps only the name.
			int proxyPort = dtaNode.getProxyPort();
			// Proxy.Type.SOCKS,Proxy.Type.HTTP,Proxy.NO_PROXY
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					proxyHost, proxyPort));
			return proxy;
		}
		return null;
	}
	
	/**
	 * 获取HttpHost
	 * @return HttpHost
	 */
	public static HttpHost getHttpHost() {
		DtaInfo dtaInfo =DtaInfo.getInstance();
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		String externalNodeName = drqInfo.getExternalNodeName();
		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
		DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
		if (dtaNode.isProxySet()) {
			HttpHost proxy = new HttpHost(dtaNode.getProxyHost(), dtaNode.getProxyPort(), "http");
			return proxy;
		}
		return null;
	}
}
