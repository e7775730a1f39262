/*
 * Fakes enough of the servlet API for console actions to run outside a container. The constructor
 * builds request and response proxies over an in-memory body and the out buffer. bind() installs
 * them in a new Struts2 ActionContext on the calling thread. useParmPool and restoreParmPool swap
 * the current parameter pool around a test and are used in pairs. startConsole serves real HTTP
 * through Jetty with the Struts2 filter instead.
 */
package com.seltaza.starring.action;

import com.opensymphony.xwork2.ActionContext;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;
import org.apache.struts2.dispatcher.filter.StrutsPrepareAndExecuteFilter;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * 测试用的 Servlet 请求/应答(java.lang.reflect.Proxy)，以及把它们放进 Struts2 的 ActionContext，
 * 与容器中(运行类型 J2EE)控制台 action 取参数、请求体、写应答的方式一致；startConsole 起经 HTTP 访问控制台的 Jetty。
 */
public final class ConsoleHttp {

	/** 应答写出的全部字节 */
	public final ByteArrayOutputStream out = new ByteArrayOutputStream();
	public final HttpServletRequest request;
	public final HttpServletResponse response;

	public ConsoleHttp(Map<String, String> params, byte[] body) {
		// A null body becomes an empty stream, so getInputStream never returns null.
		final ByteArrayInputStream in = new ByteArrayInputStream(body == null ? new byte[0] : body);
		final ServletInputStream sin = new ServletInputStream() {
			public int read() { return in.read(); }
			// ByteArrayInputStream.available() is the unread count, so the stream counts as
			// finished once the body is consumed.
			public boolean isFinished() { return in.available() == 0; }
			public boolean isReady() { return true; }
			public void setReadListener(ReadListener l) { }
		};
		final ServletOutputStream sout = new ServletOutputStream() {
			public void write(int b) { out.write(b); }
			public boolean isReady() { return true; }
			public void setWriteListener(WriteListener l) { }
		};
		// This PrintWriter does not flush automatically, so text written through getWriter reaches
		// out only after flush or close.
		final PrintWriter writer = new PrintWriter(sout);
		request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getParameter": return params.get(a[0]);
					case "getInputStream": return sin;
					default: return null;
					}
				});
		response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getOutputStream": return sout;
					case "getWriter": return writer;
					default: return null;
					}
				});
	}

	/** 作为当前线程的 Struts2 请求 */
	public ConsoleHttp bind() {
		// A new context on each bind drops any values left on this thread by an earlier request.
		ActionContext.setContext(new ActionContext(new HashMap<String, Object>()));
		ServletActionContext.setRequest(request);
		ServletActionContext.setResponse(response);
		return this;
	}

	public String text() throws IOException {
		return new String(out.toByteArray(), "UTF-8");
	}

	private static final String VER = "CONSOLE_ACTION_TEST";

	/** 以 admin 作当前参数池(同 PoolManager.operParmPool 登记本机当前参数版本)，返回原当前版本(可为 null)，供 restoreParmPool 还原 */
	public static String useParmPool(ESAdmin admin) {
		String old = null;
		try {
			// getCurrVerParmPool throws when no version is current yet. old then stays null, and
			// restoreParmPool sets null back.
			old = PoolOperate.getCurrVerParmPool().getParmVersion();
		} catch (RuntimeException e) {
			// 还没有当前参数版本
		}
		ParmPool pool = new ParmPool();
		pool.setParmVersion(VER);
		pool.setEsadmin(admin);
		// The pool is stored under the fixed VER key, so a second call replaces the first pool
		// rather than adding another.
		PoolManager.getInstance().getParmPoolMap().put(VER, pool);
		PoolManager.getInstance().setCurrParmVersion(VER);
		// These two local-info fields are overwritten. restoreParmPool puts back only
		// CurParNewVer, not the machine name.
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(VER);
		return old;
	}

	public static void restoreParmPool(String old) {
		PoolManager.getInstance().setCurrParmVersion(old);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(old);
		// Removing VER last leaves the pool map as it was before useParmPool.
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	/** 如 web.xml 装上 Struts2 过滤器的 Jetty(127.0.0.1:port，port 为 0 时取空闲端口)，已启动；返回其连接器 */
	public static ServerConnector startConsole(int port) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// The filter runs only on REQUEST dispatch, and DefaultServlet gives paths that are not
		// actions a target.
		context.addFilter(StrutsPrepareAndExecuteFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		// The caller reaches the Server through connector.getServer() to stop it. getLocalPort()
		// gives the chosen port when 0 was passed.
		return connector;
	}

	public static Map<String, String> params(String... kv) {
		Map<String, String> map = new HashMap<String, String>();
		// Keys and values alternate. An odd trailing key is ignored, and a repeated key keeps its
		// last value; for example, params("a", "1", "b") gives {a=1}.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			map.put(kv[i], kv[i + 1]);
		}
		return map;
	}
}
