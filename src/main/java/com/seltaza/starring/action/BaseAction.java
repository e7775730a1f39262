/*
 * Base class for actions that must run both inside a servlet container and on an embedded HTTP
 * server. Each request accessor and response writer reads RuntimePool's run type on every call:
 * type 1 goes through Struts' ServletActionContext, and any other value goes through the
 * HttpExchange injected with setHttpExchange, which therefore has to be set before those methods
 * are used in that mode. Results are reported through status/response/data maps, and errMap is the
 * one AjaxRunInterceptor replaces when an action throws.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.res.UserInfo;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionSupport;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.struts2.ServletActionContext;

/**
 * Ajax请求Action超类
 */
public class BaseAction extends ActionSupport {

	private static final long serialVersionUID = 1029674985420904079L;
	

	// 返回状态
	public static final String STATUS_2 = "status";

	// 返回提示信息
	public static final String RESPONSE = "response";

	// 返回数据
	public static final String DATA = "data";

	// 适配器名称参数
	public static final String ADAPTERNAME = "adapterName"; 

	// 缺省错误信息
	public Map<String,String> errMap = new HashMap<String,String>();

	/*
	 * 基于Sun Http Server扩展方式，需要
	 */
	private HttpExchange httpExchange;
	
	/*
	 * 基于Apache Http Server扩展方式，需要
	 */
	private HttpRequest httpRequest;
	
	
	public void setHttpRequest(HttpRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	/**
	 * Must be called before any non-servlet-mode accessor, because those dereference httpExchange
	 * directly.
	 */
	public void setHttpExchange(HttpExchange httpExchange) {
		this.httpExchange = httpExchange;
	}
	
	
	/**
	 * Null or blank names are rejected up front in both modes; in non-servlet mode only the first
	 * value of a repeated header is returned.
	 */
	public String getHeader(String paramString) {
		if (paramString == null)
			throw new IllegalArgumentException("getHeader() paramString 入参不可为 null! ");
		if (paramString.trim().equals(""))
			throw new IllegalArgumentException("getHeader() paramString 入参不可为空串! ");
		RuntimePool runtimePool = RuntimePool.getInstance();
		int runType = runtimePool.getRunType();
		// 运行类型 1 为 Servlet 容器方式
		if (runType == 1) {
			return this.getRequest().getHeader(paramString);
		} else {
			Headers requestHeaders = httpExchange.getRequestHeaders();
			return requestHeaders.getFirst(paramString);
		}
	}
	
	public Object getParameter(String paramString) {
		if (paramString == null)
			throw new IllegalArgumentException("getParameter() paramString 入参不可为 null! ");
		if (paramString.trim().equals(""))
			throw new IllegalArgumentException("getParameter() paramString 入参不可为空串! ");
		RuntimePool runtimePool = RuntimePool.getInstance();
		int runType = runtimePool.getRunType();
		if (runType == 1) {
			return this.getRequest().getParameter(paramString);
		} else {
			// In non-servlet mode parameters come from a Map stored on the exchange under the
			// "parameters" attribute, so a value may be any Object rather than only a String.
			Object obj = httpExchange.getAttribute("parameters");
			@SuppressWarnings("unchecked")
			Map<String, Object> parameters = (Map<String, Object>)obj;
			
			return parameters.get(paramString);
		}
	}

	/**
	 * Returns the raw request body from whichever server is active; the log-config actions read a
	 * serialized object from it.
	 */
	public InputStream getInputStream() throws IOException {
		RuntimePool runtimePool = RuntimePool.getInstance();
		int runType = runtimePool.getRunType();
		if (runType == 1) {
			return this.getRequest().getInputStream();
		} else {
			return httpExchange.getRequestBody();
		}
	}
	
	/**
	 * 获取session信息
	 * @return
	 */
	public Map<String,Object> getSession(){
		// Session access always goes through the XWork ActionContext, regardless of run type.
		ActionContext ctx = ActionContext.getContext();
		return ctx.getSession();
	}
	
	/**
	 * 返回Session中的某一个值.
	 * @param name
	 * @return
	 */
	public Object getSessionValue(String name) {
		if (name == null)
			throw new IllegalArgumentException("getSession() name 入参不可为 null! ");
		if (name.trim().equals(""))
			throw new IllegalArgumentException("getSession() name 入参不可为空串! ");
		ActionContext ctx = ActionContext.getContext();
		
		Map<String, Object> session = ctx.getSession();
		return session.get(name);
	}
	
	/**
	 * 在Session绑定一个新的元素
	 * @param name
	 * @param value
	 */
	public void setSessionValue(String name, Object value) {
		if (name == null)
			throw new IllegalArgumentException("setSession() name 入参不可为 null! ");
		// Unlike getSessionValue, a blank name is accepted here, but a null value is refused.
		if (value == null)
			throw new IllegalArgumentException("setSession() value 入参不可为 null! ");
		ActionContext ctx = ActionContext.getContext();
		Map<String, Object> session = ctx.getSession();
		session.put(name, value);
	}
	
	public ServletContext getApplication(){
		return ServletActionContext.getServletContext();
	}
	
	/**
	 * These three read Struts' ServletActionContext directly and do not consult the run type.
	 */
	public HttpServletRequest getRequest(){
		return ServletActionContext.getRequest();
	}
	
	public HttpServletResponse getResponse(){
		return ServletActionContext.getResponse();
	}
	
	public void setContentType(String content) {
		RuntimePool runtimePool = RuntimePool.getInstance();
		int runType = runtimePool.getRunType();
		if (runType == 1) {
			this.getResponse().setContentType(content);
		} else {
			httpExchange.getResponseHeaders().set("Content-Type", content);
		}
		
	}
	
	/**
	 * In servlet mode the bytes are decoded with the platform default charset and printed through
	 * the writer, which adds a line separator; otherwise they are sent raw with status 200 and a
	 * declared length of bytes.length. Both paths close the output, so nothing more can be written
	 * afterwards; an IOException is only logged.
	 */
	public void writerResponse(byte[] bytes) {
		RuntimePool runtimePool = RuntimePool.getInstance();
		int runType = runtimePool.getRunType();
		try {
			if (runType == 1) {
				PrintWriter out = ServletActionContext.getResponse().getWriter();
				out.println(new String(bytes));
				out.close(); 
			} else {
				httpExchange.sendResponseHeaders(200, bytes.length);
				 httpExchange.getResponseHeaders().set("Content-Length", Long.toString(bytes.length));
				OutputStream out = httpExchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		
	}
	
	/**
	 * 按请求头中的用户名和密码鉴权
	 * @return
	 */
	public boolean checkPermission(){
		// Returns true when the userName and password headers match any user in the manager's user
		// map, and the loop keeps scanning after a match. Headers are read from the servlet
		// request whatever the run type, and a missing header yields false.
		boolean flag = false;
		ConcurrentHashMap<String,UserInfo> userMap = PoolOperate.getMangerInfo().getUserInfoHashMap();
		Iterator<String> userIterator = userMap.keySet().iterator();
		
		String userName = this.getRequest().getHeader("userName");
		String password = this.getRequest().getHeader("password");
			
		while(userIterator.hasNext()){
			UserInfo ui = userMap.get(userIterator.next());
			if(userName != null && password != null && userName.equals(ui.getUserName())&&password.equals(ui.getUserPwd())){
				flag = true;
			}
		}
		return flag;
		
	}

	
	/**
	 * 返回结果。该方法会将 status、response、data 属性放入入参 map 中。 
	 * @param status	状态
	 * @param response	响应信息
	 * @param data		数据集
	 * @param map		返回的 map
	 * @return
	 */
	protected Map<String,Object> result(String status, String response, Object data, Map<String,Object> map){
		// Writes the three standard keys into the caller's map and returns that same map, so
		// actions can assign the result back to their retMap field.
		map.put(STATUS_2, status);							
		map.put(RESPONSE, response);		
		map.put(DATA, data);
		return map;
	}
	
	protected void errResult(String status, String response){
		// Fills the shared errMap in place; data is set to an empty string so the error shape
		// matches result().
		errMap.put(STATUS_2, status);							
		errMap.put(RESPONSE, response);	
		errMap.put(DATA, "");
	}
	
	protected String getLocalMachineName(){
		return RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
	}

	/**
	 * 校验合法性，子类可重写该方法加入自己的校验逻辑
	 * 
	 * @return
	 */
	public boolean isvalidity() {
		// The default implementation accepts every request.
		return true;
	}
		

	public Map<String, String> getErrMap() {
		return errMap;
	}

	public void setErrMap(Map<String, String> errMap) {
		this.errMap = errMap;
	}
	

}
