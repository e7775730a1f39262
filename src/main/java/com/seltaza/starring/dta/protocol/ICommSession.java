/*
 * Carries the handles for one exchange across several transport styles: a MINA IoSession, servlet
 * request and response, a SOAP message and raw streams. It also holds a JDK HttpExchange, untyped
 * request, response and context objects, an NSockClt client, an SSL socket and a byte buffer. It
 * holds no logic; each field starts null, and a caller fills only the ones its transport uses, so
 * readers must know which are set. Fields other than bytes are protected, so subclasses can reach
 * them without accessors.
 */
package com.seltaza.starring.dta.protocol;

import com.seltaza.starring.socket.NSockClt;
import com.sun.net.httpserver.HttpExchange;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.SOAPMessage;

import org.apache.mina.core.session.IoSession;

public class ICommSession {
    protected IoSession ioSession;

    protected HttpServletRequest request;

    protected HttpServletResponse response;

    protected SOAPMessage soapMessage;

    protected InputStream inputStream;

    protected OutputStream outputStream;

    protected HttpExchange httpExchange;
    
    /**
     * These are typed as Object, so readers must cast to whatever type the filling code stored; a
     * wrong cast throws ClassCastException.
     */
    protected Object apacheRequest;
    
    protected Object apacheResponse;
    
    protected Object apacheContext;

    protected NSockClt clt;

    protected SSLSocket sslSocket;

    /**
     * Unlike the other fields this one is private, so subclasses too must go through getBytes and
     * setBytes.
     */
    private byte[] bytes;

	public NSockClt getClt() {
		return clt;
	}

	public SSLSocket getSslSocket() {
		return sslSocket;
	}

	public void setSslSocket(SSLSocket sslSocket) {
		this.sslSocket = sslSocket;
	}
	
    public Object getApacheRequest() {
		return apacheRequest;
	}

	public void setApacheRequest(Object apacheRequest) {
		this.apacheRequest = apacheRequest;
	}

	public Object getApacheResponse() {
		return apacheResponse;
	}

	public void setApacheResponse(Object apacheResponse) {
		this.apacheResponse = apacheResponse;
	}

	public Object getApacheContext() {
		return apacheContext;
	}

	public void setApacheContext(Object apacheContext) {
		this.apacheContext = apacheContext;
	}

	public void setClt(NSockClt clt) {
		this.clt = clt;
	}

	public HttpExchange getHttpExchange() {
        return httpExchange;
    }

    public void setHttpExchange(HttpExchange httpExchange) {
        this.httpExchange = httpExchange;
    }

    public IoSession getIoSession() {
        return ioSession;
    }

    public void setIoSession(IoSession ioSession) {
        this.ioSession = ioSession;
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

    public SOAPMessage getSoapMessage() {
        return soapMessage;
    }

    public void setSoapMessage(SOAPMessage soapMessage) {
        this.soapMessage = soapMessage;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /**
     * This stores the caller's array itself, so later changes to that array show through getBytes.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
    
    
}
