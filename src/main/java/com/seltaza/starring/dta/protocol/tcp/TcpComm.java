/*
 * Keeps plain TCP client links to remote services, cached by an "ip:port" key, and exposes the
 * current link's streams through a shared ICommSession. init must run first because it creates the
 * session that connect and send rely on, and it also sets whether new links get keep-alive.
 * connect either reuses a cached open socket or opens and caches a new one, and in both cases
 * points the session at that socket's streams. send writes through the current socket, and close
 * closes it but leaves its entry in the cache. term closes every cached socket and drops the map,
 * after which connect throws NullPointerException.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.socket.NSockClt;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.IOException;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Iterator;

public class TcpComm implements IComm {

    // 按照地址+端口管理socket连接
    private HashMap<String,NSockClt> dtaConn =new HashMap();
    /**
     * The socket from the latest connect or setICommSession; send, receive and close all act on
     * this one only.
     */
    private NSockClt sock;
    /**
     * Set by init; when true, each newly opened socket gets SO_KEEPALIVE, while reused sockets
     * keep whatever they had.
     */
    private boolean isLong;
    private int timeout;
    /**
     * Created by init, or by setICommSession if still null; connect called before either throws
     * NullPointerException when it sets the streams.
     */
    private ICommSession session;

    public TcpComm() {
      
    }

    public void init(boolean isLong) {
        session = new ICommSession();
        this.isLong = isLong;
    }

    /**
     * Closes every cached socket, logging and skipping any close failure so one bad socket does
     * not stop the rest, then nulls the map so later connect calls fail at once.
     */
    public void term() {
        Iterator<NSockClt> conn = dtaConn.values().iterator();
        while(conn.hasNext()) {
            NSockClt sock = conn.next();
            try {
            sock.close();
            }catch (IOException e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
        }
        dtaConn.clear();
        dtaConn = null;
    }

    public void connect(String ipAddress, int port, String url, int timeOut) {
        // The timeout is stored before the reuse check, but it only takes effect when a new link
        // is opened by `sock.connect(timeout)` below.
        this.timeout = timeOut;
        if (null == dtaConn) {
            throw new NullPointerException("dtaConn");
        }
        sock = dtaConn.get(ipAddress + ":" + port);
        try {
            // 如果已有有效连接，则获取连接
            if (null != sock && !sock.getSocket().isClosed()) {
                session.setInputStream(sock.getInputStream());
                session.setOutputStream(sock.getSocket().getOutputStream());
                return;
            }
            // 新产生连接
            sock = new NSockClt(ipAddress, port);
            sock.connect(timeout);
            if (isLong) {
                sock.getSocket().setKeepAlive(true);
            }
            // The socket is cached only after connect and keep-alive succeed, so a failed attempt
            // leaves no entry and the next call tries again.
            dtaConn.put(ipAddress + ":" + port, sock);
            session.setInputStream(sock.getInputStream());
            session.setOutputStream(sock.getSocket().getOutputStream());
            // The peer is recorded on DtaInfo only for a new link; a reused link leaves the
            // earlier values as they were.
            DtaInfo.getInstance().setThirdIp(ipAddress);
            DtaInfo.getInstance().setThirdPort(port);
        } catch (IOException e) {
            e.printStackTrace(BaseLog.getExpOut());

            // Any IOException, from connecting or from getting the streams, becomes BaseException
            // 11114 carrying the ip and port.
            throw new BaseException("11114", e, new Object[] { ipAddress, port });
        }
    }

    /**
     * Closes the current socket only; its cache entry stays, and since isClosed then reports true,
     * the next connect to that address opens a fresh link.
     */
    public void close() {
        try {
            if (sock != null){
                sock.close();
            }
            // Reached only when close did not throw, so a failing close leaves sock still set.
            sock = null;
        } catch (IOException e) {
            e.printStackTrace(BaseLog.getExpOut());
        }
    }

    public boolean check(String ipAddress, int port) {
        return false;
    }

    // 调用此方法前，必须先调用connect，否则将抛出nullpointerException
    public void send(String svcName, byte[] sendByte, int len) {

        if (sock == null) {
            throw new NullPointerException("sock");
        }

        // A null array or a length of zero or less is a silent no-op, not an error.
        if (sendByte == null || len <= 0) {
            return;
        }

        try {
            sock.send(sendByte, len, 0);
        } catch (IOException e) {
          e.printStackTrace(BaseLog.getExpOut());
          // The length is passed as the message argument of error 11115.
          throw new BaseException("11115", e, new Object[] { len });
        }
    }

    /**
     * Records the current peer's address and port on DtaInfo and applies timeout as the socket's
     * SO_TIMEOUT; a SocketException becomes BaseException 11105.
     */
    public byte[] receive(String svcName, int timeout) {
        try {
            DtaInfo.getInstance().setThirdIp(sock.getSocket().getInetAddress().getHostAddress());
            DtaInfo.getInstance().setThirdPort(sock.getSocket().getPort());
            sock.getSocket().setSoTimeout( timeout );
        } catch (SocketException e) {
            e.printStackTrace();
            throw new BaseException("11105", e, new Object[] { 0 });
        }
        return null;
    }

    public void sendFile(String fileName) {

    }

    public void recvFile(String fileName) {

    }

    // 获取tcp通信session
    public ICommSession getICommSession() {
        return session;
    }

    // 根据传入会话中的sock重新设置本会话的输入输出流
    public void setICommSession(ICommSession se) {
        // TcpComm的clt为socket
        sock = se.getClt();
        if (null == session) {
            session = new ICommSession();
        }
        try {
        session.setInputStream(sock.getInputStream());
        session.setOutputStream(sock.getSocket().getOutputStream());
        } catch (IOException e) {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException(e);
        }
    }

    public void sendFile(String[] tempFileName) {

    }

    public String getrespHeader(String headName) {
        return null;
    }

    public void recvFile(String[] fileNames) {

    }

}
