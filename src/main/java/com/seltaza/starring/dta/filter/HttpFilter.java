/*
 * Answers HTTP exchanges that run on a thread whose name contains "rejected request -" with status
 * 500 and a fixed message, after logging the thread name together with desc; every other exchange
 * is passed on down the filter chain.
 */
package com.seltaza.starring.dta.filter;

import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.ErrLog;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

public class HttpFilter extends Filter {
	private String desc;
	public HttpFilter(String desc) {
		this.desc = desc;
	}
	@Override
	public void doFilter(HttpExchange httpExchange, Chain chain) throws IOException {
		String txCode = "10000";
		if (Thread.currentThread().getName().indexOf("rejected request -") >= 0) {
			new ErrLog().errlog(txCode, new Object[] { desc + "超并发的线程:" + Thread.currentThread().getName() });

			OutputStream out = null;
			String str = "超过系统并发控制!";
			byte[] bytes = str.getBytes();
			try {
				httpExchange.sendResponseHeaders(500, bytes.length);
				out = httpExchange.getResponseBody();
				out.write(bytes);
				out.flush();
			} finally {
				// The nested finally closes the exchange and clears GVarContainer even when
				// closing the body stream throws.
				try {
					if (out != null) {
						out.close();
					}
				} finally {
					httpExchange.close();
					GVarContainer.clearVar();
				}
			}
		} else {
			chain.doFilter(httpExchange);
		}
	}

	@Override
	public String description() {
		return null;
	}
	
}
