/*
 * Performs one synchronous request and reply over a fresh MINA connection. sendAndReceive connects
 * and frames the request as the body length in len zero-padded decimal digits, then svcName, then
 * the body. It writes and flushes this frame, reads a reply framed the same way and returns its
 * body; close runs afterwards in every case. For len 5, svcName "svc001" and a 7-byte body, the
 * header is "00007svc001" and 18 bytes are sent.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.protocol.CommKeyWords;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.DefaultSocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * Description: 实时交易，超时链接客户端工具类
* 
 */
public class TcpClientTool {

	/**
	 * These hold the connection and streams of the current call so that close can release them;
	 * all calls on one instance share them.
	 */
	private IoConnector connector;
	private ICommSession iCommSession;
	private OutputStream output;
	private InputStream input;

	/**
	 * @param ip
	 * @param port
	 * @param timeOut
	 * @param len
	 * @param svcName
	 * @param body
	 */
	public byte[] sendAndReceive(String ip, int port, int timeOut, int len,
			String svcName,byte[] body) {
        try {
			connect(ip, port, timeOut);
			String dataLen = String.valueOf(body.length);
			// The length must fit in len digits: a 123456-byte body needs 6 digits and fails with
			// len 5, though the catch below rewraps the error.
			if (len < dataLen.length()) {
				throw new BaseException("10000", new Object[] {"长度位数小于实际数据长度位"});
			}
			String front = String.format("%0" + len + "d", body.length) + svcName;
			byte[] frontS = front.getBytes();
			byte[] sendfmt = new byte[frontS.length + body.length];
			System.arraycopy(frontS, 0, sendfmt, 0, frontS.length);
			System.arraycopy(body, 0, sendfmt, frontS.length, body.length);

			//发送请求
			this.send(sendfmt, sendfmt.length);
			// 接收数据
			return this.receive(svcName,len);
		} catch (Exception e) {
           // Every exception, including the BaseException above, is rewrapped as error 10000 with
           // the original as its cause.
           throw new BaseException("10000",e,new Object[] {});
		}finally{
			close();
		}
		
	}
	
    private synchronized void connect(String ipAddress, int port, int timeOut) {

		connector = new NioSocketConnector();
		connector.setConnectTimeoutMillis(timeOut);

		DefaultSocketSessionConfig config = (DefaultSocketSessionConfig) connector
				.getSessionConfig();
		config.setReuseAddress(true);
		// Unlike TCPClientComm, Nagle's algorithm stays on and keepalive stays off. The same
		// timeOut serves as the connect timeout and as the handler's read and write timeouts.
		config.setTcpNoDelay(false);
		config.setKeepAlive(false);
		ClientStreamHandler chandler = new ClientStreamHandler();
		chandler.setReadTimeout(timeOut);
		chandler.setWriteTimeout(timeOut);
		connector.setHandler(chandler);
		ConnectFuture future = connector.connect(new InetSocketAddress(
				ipAddress, port));
		future.awaitUninterruptibly();
		IoSession session = future.getSession();
		iCommSession = (ICommSession) session
				.getAttribute(CommKeyWords.KEY_FLAG);
		iCommSession.setIoSession(session);
	}

	// 发送请求报文
	private synchronized void send(byte[] sendByte, int bodylen) {
		if (sendByte.length < bodylen || sendByte.length == 0 || bodylen == 0) {
			return;
		}
		output = iCommSession.getOutputStream();
		try {
			output.write(sendByte, 0, bodylen);
		} catch (IOException e) {
			throw new BaseException("10000", e, new Object[] {});
		} finally {
			// The flush runs even after a failed write, and an exception from it replaces the
			// write's exception.
			try {
				output.flush();
			} catch (IOException e) {
				throw new BaseException("10000", e, new Object[] {});
			}
		}
	}

	// 接收响应报文：长度位 + 服务码 + 报文体
	private synchronized byte[] receive(String svcName,int len) {
		try {
			input = iCommSession.getInputStream();
			byte[] lenbyte = new byte[len];
			readFully(input, lenbyte);
			// The reply length field must be len characters that parseInt accepts; anything else
			// fails here, and negative values are refused next.
			int fmtlen = Integer.parseInt(new String(lenbyte));
			if (fmtlen < 0) {
				throw new BaseException("10000", new Object[] {"响应报文长度[" + fmtlen + "]非法"});
			}
			// The echoed service code is read as svcName.length() bytes and must equal svcName
			// exactly.
			byte[] svcR = new byte[svcName.length()];
			readFully(input, svcR);
			String svcRevc = new String(svcR);
			if(!svcName.equals(svcRevc)){
				throw new BaseException("10000", new Object[] {"响应报文服务码[" + svcRevc + "]与发送报文服务码["+svcName+"]不匹配"});
			}
			// Buffer and chunk are capped at 8192, so a large claimed length is not allocated up
			// front; a length of 20000, for example, is read in chunks of at most 8192. chunk is
			// at least 1, so a zero length still builds a valid array and skips the loop,
			// returning an empty body.
			ByteArrayOutputStream received = new ByteArrayOutputStream(Math.min(fmtlen, 8192));
			byte[] chunk = new byte[Math.max(1, Math.min(fmtlen, 8192))];
			int remaining = fmtlen;
			while (remaining > 0) {
				int n = input.read(chunk, 0, Math.min(chunk.length, remaining));
				// End of stream before fmtlen bytes ends the loop and returns the shorter body,
				// whereas the header reads above throw EOFException.
				if (n < 0) {
					break;
				}
				received.write(chunk, 0, n);
				remaining -= n;
			}
			return received.toByteArray();
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] {});
		}
	}

	/**
	 * Closes both streams, then waits for the session's close future and disposes the connector.
	 * An IOException while closing the streams is only printed.
	 */
	private void close() {
		try {
			if (output != null) {
				output.close();
			}
			if (input != null) {
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (null != iCommSession) {
			IoSession session = iCommSession.getIoSession();
			if (null != session) {
				session.getCloseFuture().awaitUninterruptibly();
			}
		}
		if (null != connector) {
			connector.dispose();
		}
	}

	/**
	 * Loops because read may return fewer bytes than asked for; a zero-length buffer returns at
	 * once.
	 */
	private static void readFully(InputStream in, byte[] buf) throws IOException {
		int off = 0;
		while (off < buf.length) {
			int n = in.read(buf, off, buf.length - off);
			if (n < 0) {
				throw new EOFException();
			}
			off += n;
		}
	}

	/**
	 * Sends the example frame described at the top of this class and prints the reply body.
	 */
	public static void main(String[] args) {
		TcpClientTool test = new  TcpClientTool();
		byte[] resu = test.sendAndReceive("192.168.99.1", 1234, 30000, 5, "svc001", "1234567".getBytes());
		System.out.println(new String(resu));
	}
	
	

}
