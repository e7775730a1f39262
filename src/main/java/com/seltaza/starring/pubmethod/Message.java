/*
 * Carries one request through the service as a head, a body and a service node name, plus the
 * transport objects it arrived with. Each constructor fills only its own transport group: the JDK
 * HttpExchange, an HttpCore request/response/context, a servlet request/response, or an untyped
 * request/response pair. The other groups stay null. The servlet constructor also copies the
 * request's character encoding into charset. formparams and param have no constructor argument and
 * are set only through their setters.
 */
package com.seltaza.starring.pubmethod;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.protocol.HttpContext;

public class Message{
	/**
	 * DefaultHandlerStack reads the remote IP and port it logs from this head.
	 */
	private Head head;
	/**
	 * The body is untyped; DefaultHandlerStack casts it to byte[] when logging, so any other body
	 * type makes that log step throw and be skipped.
	 */
	private Object body;
	//当前服务节点名称
	private String name;
	//Servlet用
	private HttpServletRequest request;
	
	private HttpServletResponse response;
	
	/**
	 * No constructor fills this field; it is set only through setFormparams.
	 */
	private List<NameValuePair> formparams;
	//HttpServletRequest用的字符编码
	private String charset;
	//jdk自带服务器用
	private HttpExchange httpExchange;
	
	/**
	 * Like formparams, this is filled only by its setter.
	 */
	private Map<String ,Object> param; 
	//----------------------------HttpCore用
	private HttpRequest corerequest;
	private HttpResponse coreresponse;
	private HttpContext corecontext;
	
	/**
	 * This transport-neutral request and response are filled only by the last constructor.
	 */
	private Object requestObj;
	private Object responseObj;
	
	/**
	 * JDK server constructor; it leaves the servlet, HttpCore and generic request fields null.
	 */
	public Message(String name ,Head head, Object body,HttpExchange httpExchange) {  
        this.name = name;  
        this.head = head;
        this.body = body;  
        this.httpExchange = httpExchange;
    }  
	/**
	 * HttpCore constructor; it keeps the request, response and context together.
	 */
	public Message(String name ,Head head, Object body, HttpRequest corerequest,HttpResponse coreresponse,HttpContext corecontext) {  
        this.name = name;  
        this.head = head;
        this.body = body;  
        this.corerequest = corerequest;
        this.coreresponse = coreresponse;
        this.corecontext = corecontext;
    }
    public Message(String name, Head head, Object body, HttpServletRequest request, HttpServletResponse response) {  
        this.name = name;  
        this.head = head;
        this.body = body;  
        this.request = request;
        // The null check lets callers pass no request, in which case charset stays null.
        if(null!=request)
        	{
        	   this.charset=request.getCharacterEncoding();
        	}
        this.response = response;
    }  
	/**
	 * Generic constructor for transports that have no dedicated field.
	 */
	public Message(String name, Head head, Object body, Object requestObj, Object responseObj) {  
        this.name = name;  
        this.head = head;
        this.body = body;  
        this.requestObj = requestObj;
        this.responseObj = responseObj;
    }  
    
	/**
	 * @return the head
	 */
	public Head gethead() {
		// gethead and getHead read the same field, and sethead and setHead both write it, so
		// either spelling can be used.
		return head;
	}
	/**
	 * @param head the head to set
	 */
	public void sethead(Head head) {
		this.head = head;
	}
	/**
	 * @return the head
	 */
	public Head getHead() {
		return head;
	}
	/**
	 * @param head the head to set
	 */
	public void setHead(Head head) {
		this.head = head;
	}
	
	
	/**
	 * @return the body
	 */
	public Object getBody() {
		// Returns the stored reference itself, so changes to a mutable body are seen by every
		// holder of this message.
		return body;
	}
	/**
	 * @param body the body to set
	 */
	public void setBody(Object body) {
		this.body = body;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	public void setRequest(HttpServletRequest request) {
		this.request = request;
	}
	
	public HttpServletResponse getResponse() {
		return response;
	}
	public void setResponse(HttpServletResponse response) {
		this.response = response;
	}
	
	public List<NameValuePair> getFormparams() {
		return formparams;
	}
	public void setFormparams(List<NameValuePair> formparams) {
		this.formparams = formparams;
	}
	
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		// Only updates this field; the servlet request is not touched.
		this.charset = charset;
	}
	
	public HttpExchange getHttpExchange() {
		return httpExchange;
	}
	public void setHttpExchange(HttpExchange httpExchange) {
		this.httpExchange = httpExchange;
	}
	
	public Map<String, Object> getParam() {
		return param;
	}
	public void setParam(Map<String, Object> param) {
		this.param = param;
	}
	
	public HttpRequest getCorerequest() {
		return corerequest;
	}
	public void setCorerequest(HttpRequest corerequest) {
		this.corerequest = corerequest;
	}
	
	public HttpResponse getCoreresponse() {
		return coreresponse;
	}
	public void setCoreresponse(HttpResponse coreresponse) {
		this.coreresponse = coreresponse;
	}
	
	public HttpContext getCorecontext() {
		return corecontext;
	}
	public void setCorecontext(HttpContext corecontext) {
		this.corecontext = corecontext;
	}
	
	public Object getRequestObj() {
		return requestObj;
	}
	public void setRequestObj(Object requestObj) {
		this.requestObj = requestObj;
	}
	
	public Object getResponseObj() {
		return responseObj;
	}
	public void setResponseObj(Object responseObj) {
		// Like every setter here, this replaces the field without checks, so null is accepted.
		this.responseObj = responseObj;
	}
	
	
	
	

}
