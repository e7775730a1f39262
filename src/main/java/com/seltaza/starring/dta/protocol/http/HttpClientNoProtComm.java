/*
 * Builds the URL from the address and path only, never adding the port or stripping a leading
 * slash, and records the address and port as the third-party endpoint.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.struct.dta.DtaInfo;

/* 
 * Http通讯
 *
 */
public class HttpClientNoProtComm extends HttpClientComm implements IComm {
	
	@Override
	public void connect(String ipAddress, int port, String url, int timeOut) {
		timeout = timeOut;
		strUrl = String.format("http://%s/%s", ipAddress, url);
		DtaInfo.getInstance().setThirdIp(ipAddress);
		DtaInfo.getInstance().setThirdPort(port);
	}
}
