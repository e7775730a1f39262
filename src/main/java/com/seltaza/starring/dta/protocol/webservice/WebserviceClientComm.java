/*
 * Sends one SOAP request over HTTP and returns the raw reply bytes. send parses the caller's bytes
 * into a SOAPMessage, sets its Content-Type and SOAPAction headers (the SOAPAction is the URL that
 * connect built), passes the headers to DtaInfo, and stores the message in soapMessage. receive
 * posts that stored message to strUrl through a SOAPConnection with the caller's timeout and
 * writes the reply into a byte array. strUrl and soapMessage are shared across calls, so each send
 * replaces the message that the next receive will post. Failures become BaseException 10000, or
 * 11117 when the connection is refused.
 */
package com.seltaza.starring.dta.protocol.webservice;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

/**
 * 类描述：webservice客户端通信协议类
 */
public class WebserviceClientComm implements IComm{
	/**
	 * connect only builds the URL and send only builds and stores the message. The HTTP call
	 * happens in receive, so the order must be connect, send, receive.
	 */
	private boolean isLong;
	private SOAPMessage soapMessage;
	private String strUrl=null;
	public void init(boolean isNonBlock) {
		isLong = isNonBlock;
	}

	@Override
	public void term() {

	}

	@Override
	public void connect(String ipAddress, int port, String serverName,
			int timeOut) {
		strUrl = String.format("http://%s:%d/%s", ipAddress, port, serverName);  
	}

	@Override
	public void close() {

	}

	@Override
	public boolean check(String ipAddress, int port) {
		// Always reports false without contacting the address.
		return false;
	}

	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		try {  
			InputStream in = new ByteArrayInputStream(sendByte);
            MessageFactory messageFactory = MessageFactory.newInstance();                    
            // The whole sendByte array is parsed as a SOAP envelope; len is not used.
            SOAPMessage message = messageFactory.createMessage(new MimeHeaders(), in); 
            MimeHeaders hd = message.getMimeHeaders(); 
            hd.setHeader("Content-Type", "text/xml;charset=UTF-8");  
            DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setReqHeaders(hd);
            // Content-Type is set before setReqHeaders and SOAPAction is added after it.
            // saveChanges applies the header edits to the message.
            hd.addHeader("SOAPAction", strUrl);
            message.saveChanges();
            setSoapMessage(message);
        } catch(SOAPException ex){
        	throw new BaseException("10000", ex, new Object[]{"发送报文失败:"+ex.getMessage()+"["+ex.getStackTrace()+"]"});
        } catch (IOException ioex) {
        	throw new BaseException("10000", ioex, new Object[]{"发送报文失败ioex:"+ioex.getMessage()+"["+ioex.getStackTrace()+"]"});
		}catch (Exception ex) {
			throw new BaseException("10000", ex, new Object[]{"发送报文失败ex:"+ex.getMessage()+"["+ex.getStackTrace()+"]"});
		}    
	}

	@Override
	public byte[] receive(final String svcName,final int timeout) {
		ByteArrayOutputStream byteOut = null;
		SOAPConnection connection = null;
		try {
			SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory.newInstance();
			connection = soapConnectionFactory.createConnection();
			URL endPoint;	
			// the custom handler applies the connect and read timeouts
			endPoint = new URL(new URL(strUrl), "", new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL url) throws IOException {
					// Rebuilding the URL from its string gives it the default protocol handler, so
					// target.openConnection does not call back into this handler.
					URL target = new URL(url.toString());
		            URLConnection connection = target.openConnection();
		            // Both timeouts are in milliseconds, and under URLConnection rules 0 means no
		            // limit.
		            connection.setConnectTimeout(timeout);
		            connection.setReadTimeout(timeout);
		            return (connection);
				}
			});
			SOAPMessage message = getSoapMessage();
			SOAPMessage response	= connection.call(message, endPoint);
			byteOut = new ByteArrayOutputStream();
			response.writeTo(byteOut);
		} catch (SOAPException ex) {
			// A ConnectException anywhere in the cause chain is reported as 11117 with the URL;
			// other SOAP errors become 10000.
			if(isConnErr(ex)){
				throw new BaseException("11117", ex, new Object[]{strUrl,""});
			}
			throw new BaseException("10000", ex, new Object[]{"发送报文失败:"+ex.getMessage()+"["+ex.getStackTrace()+"]"});
		} catch (IOException ioex) {
			throw new BaseException("10000", ioex, new Object[]{"发送报文失败ioex:"+ioex.getMessage()+"["+ioex.getStackTrace()+"]"});
		}catch (Exception ex) {
			throw new BaseException("10000", ex, new Object[]{"发送报文失败ex:"+ex.getMessage()+"["+ex.getStackTrace()+"]"});
		} finally {
			// The connection is closed whether the call succeeded or failed, and a close error is
			// swallowed so that it cannot replace the exception already being thrown.
			if (connection != null) {
				try {
					connection.close();
				} catch (SOAPException ignore) {
				}
			}
		}
		// byteOut is never null here, because every catch branch throws.
		return byteOut.toByteArray();
	}

	/**
	 * Walks the cause chain recursively and returns false once getCause gives null.
	 */
	private boolean isConnErr(Throwable ex){
		boolean falg = false;
		if(ex instanceof ConnectException){
			return true;
		}
		Throwable e = ex.getCause();
		if(e!=null){
			// For example, a SOAPException caused by an IOException that is in turn caused by a
			// ConnectException returns true after two recursive steps.
			falg =  isConnErr(e);
		}
		return falg;
	}

	@Override
	public void sendFile(String fileName) {

	}

	@Override
	public void recvFile(String fileName) {

	}

	@Override
	public void sendFile(String[] fileNames) {

	}

	@Override
	public void recvFile(String[] fileNames) {

	}

	@Override
	public String getrespHeader(String headName) {
		// No response headers are kept, so any name gives null.
		return null;
	}

	@Override
	public ICommSession getICommSession() {
		// The session is neither stored nor returned.
		return null;
	}
	
	public SOAPMessage getSoapMessage() {
		return soapMessage;
	}

	public void setSoapMessage(SOAPMessage soapMessage) {
		this.soapMessage = soapMessage;
	}

	/**
	 * The session passed in is discarded.
	 */
	@Override
	public void setICommSession(ICommSession iCommSession) {
		
	}
}
