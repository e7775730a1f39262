/*
 * Opens TLS client links to remote services, cached by "ip:port" as in the plain TCP client, and
 * points a shared ICommSession at the current link's streams. connect reads key file, trust file,
 * passwords and protocol version from ResPool.configMap, using keys prefixed with the DTA and
 * external node names and falling back to keys with the DTA name only. It then reuses an open
 * cached socket or builds an SSLContext and opens a new socket with host-name checking. init must
 * come before connect; send writes through the current socket, close closes it but leaves it
 * cached, and term closes all cached sockets and makes later connects throw.
 */
package com.seltaza.starring.dta.protocol.tcp.ssl;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TCPSSL安全连接客户端连接
 */
public class TCPSSLClientComm implements IComm
{
    /**
     * 第三方的连接<br>
     */
    private HashMap<String,SSLSocket> dtaConn =new HashMap();

    /**
     * 
    * socket客户端<br> 
     */
    private SSLSocket clientSocket;

    /**
     * 是否为长连接<br>
     */
    private boolean isLong;

    /**
     * 客户端通讯会话 
     */
    private ICommSession session;
  
    /**
     * Creates the session that connect and send depend on and sets whether new sockets get
     * keep-alive.
     */
    public void init(boolean isLong)
    {
        session = new ICommSession();
        this.isLong = isLong;
    }

    /**
     * Closes every cached socket, logging and skipping close failures, then nulls the map so
     * connect throws NullPointerException afterwards.
     */
    public void term()
    {
        Iterator<SSLSocket> conn = dtaConn.values().iterator();
        while(conn.hasNext()) {
            SSLSocket sock = conn.next();
            try {
            sock.close();
            }catch (IOException e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
        }
        dtaConn.clear();
        dtaConn = null;
    }

    public void connect(String ipAddress, int port, String url, int timeOut)
    {
        String dtaName = DtaInfo.getInstance().getDtaName();
        DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
        String nodeName = drqInfo.getExternalNodeName();
        
        // Keys are built as dtaName_nodeName_Suffix; for DTA "pay" and node "bank" the key file
        // comes from "pay_bank_KeyFile" and is resolved under SysDef.WORK_DIR.
        String keyPath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyFile");
        String clientVersion = ResPool.configMap.get(dtaName + "_"+nodeName+"_SSL_Version");
        String password = ResPool.configMap.get(dtaName + "_"+nodeName+"_KeyPass");
        // The fallback depends only on the node-level KeyFile being empty; then the key file,
        // password and version all come from dtaName-only keys, even if node-level password or
        // version are set.
        if(StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName + "_"+nodeName+"_KeyFile"))){
            keyPath =SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName+"_KeyFile");
            password = ResPool.configMap.get(dtaName+"_KeyPass");
            clientVersion = ResPool.configMap.get(dtaName+"_SSL_Version");
        }
        String trustPath =  SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName + "_" + nodeName + "_TrustKeyFile");
        String tostpassword = ResPool.configMap.get(dtaName + "_"+nodeName+"_TrustKeyPass");
        
        // The trust side follows the same rule: an empty node-level TrustKeyFile makes both the
        // trust path and the trust password come from dtaName-only keys.
        if(StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName + "_"+nodeName+"_TrustKeyFile"))){
            trustPath =SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName+"_TrustKeyFile");
            tostpassword = ResPool.configMap.get(dtaName+"_TrustKeyPass");    
        }
        
        
        if (null == dtaConn)
        {
            throw new NullPointerException("dtaConn");
        }
        // Looks up a cached link for this exact ip and port; any other pair opens its own socket.
        clientSocket = dtaConn.get(ipAddress + ":" + port);
        try
        {
            // 如果已有有效连接，则获取连接
            if (null != clientSocket && !clientSocket.isClosed())
            {
                session.setInputStream(clientSocket.getInputStream());
                session.setOutputStream(clientSocket.getOutputStream());
                return;
            }

            SSLContext sslContext;
            // A configured password means both stores are loaded; with none, the configured key
            // and trust files are ignored and the empty KeyManager array means no client
            // certificate is offered.
            if(!StringTool.isNullOrEmpty(password)){
                sslContext = getSSLContext(password,keyPath,tostpassword, trustPath,clientVersion);  
            }else{
                // 未配置证书密码时使用JVM默认信任库校验服务端证书
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(new KeyManager[0], null, new SecureRandom());
            }
            
            // Connects within timeOut and checks the peer certificate against the host. The TLS
            // handshake starts on the first read or write of the socket.
            clientSocket = (SSLSocket) sslContext.getSocketFactory().createSocket();
            SSLParameters sslParams = clientSocket.getSSLParameters();
            // With "HTTPS" identification, the handshake requires the server certificate to match
            // the ipAddress as given, so a literal IP needs a matching IP entry in the
            // certificate.
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            clientSocket.setSSLParameters(sslParams);
            // timeOut is in milliseconds; 0 waits without limit, as Socket.connect defines.
            clientSocket.connect(new InetSocketAddress(ipAddress, port), timeOut);

            if (isLong)
            {
                clientSocket.setKeepAlive(true);
            }
            session.setInputStream(clientSocket.getInputStream());
            session.setOutputStream(clientSocket.getOutputStream());

            // Cached only after connect, keep-alive and stream setup all succeed, so a failed
            // attempt leaves no entry.
            dtaConn.put(ipAddress + ":" + port, clientSocket);
            DtaInfo.getInstance().setThirdIp(ipAddress);
            DtaInfo.getInstance().setThirdPort(port);
        }
        catch (IOException e)
        {
            e.printStackTrace(BaseLog.getExpOut());
            // I/O, key-management and unknown-protocol errors all become 11114 with ip and port,
            // while failures in getSSLContext pass through as 11120.
            throw new BaseException("11114", e, new Object[] {ipAddress , port});
        } catch (KeyManagementException e) {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("11114", e, new Object[] {ipAddress , port});
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("11114", e, new Object[] {ipAddress , port});
        }
    }

    /**
     * Writes the whole sendByte array; len only gates the call. A write failure is printed and
     * raised as BaseException 11115, as is failing to get the output stream.
     */
    public void send(String svcName, byte[] sendByte, int len)
    {

        OutputStream output = null;
        
        try
        {
            output = clientSocket.getOutputStream();
            if (clientSocket == null)
            {
                throw new NullPointerException("sock");
            }

            if (sendByte == null || len <= 0)
            {
                return;
            }
            // A new buffered wrapper is made on each call and not closed, so the socket stays
            // open; flush pushes the whole array to the TLS stream.
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(output); 
            try
            {
                bufferedOutput.write(sendByte);
                bufferedOutput.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace(BaseLog.getExpOut());
                throw new BaseException("11115", e, new Object[] { len });
            }
        }
        catch (IOException e)
        {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("11115", e, new Object[] { len });
        }

    }

    /**
     * Closes the current socket only; its cache entry remains, and the next connect to that
     * address sees isClosed and opens a new link.
     */
    public void close()
    {

        try
        {
            if (clientSocket != null){
                clientSocket.close();
            }
            // Reached only when close did not throw, so a failing close leaves clientSocket set.
            clientSocket = null;
        }
        catch (IOException e)
        {
            e.printStackTrace(BaseLog.getExpOut());
        }
    }

    public boolean check(String ipAddress, int port)
    {
        return false;
    }

    /**
     * Records the current peer's address and port on DtaInfo and applies timeout as SO_TIMEOUT; a
     * SocketException becomes 11105.
     */
    public byte[] receive(String svcName, int timeout)
    {

        try
        {
            DtaInfo.getInstance().setThirdIp(clientSocket.getInetAddress().getHostAddress());
            DtaInfo.getInstance().setThirdPort(clientSocket.getPort());
            clientSocket.setSoTimeout(timeout);
        }
        catch (SocketException e)
        {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("11105", e, new Object[] { 0 });
        }
        return null;
    }

    public void sendFile(String fileName)
    {

    }

    public void recvFile(String fileName)
    {

    }

    // 获取tcp通信session
    public ICommSession getICommSession()
    {
        return session;
    }

    // 根据传入会话中的SSL socket重新设置本会话的输入输出流
    public void setICommSession(ICommSession se)
    {
        // The link comes from the session's SSL socket and is not added to dtaConn. If it is null,
        // `clientSocket.getInputStream()` in the try below throws NullPointerException.
        clientSocket = se.getSslSocket();
        // The session is made here if init never ran, so this method can be used instead of init.
        if (null == session)
        {
            session = new ICommSession();
        }
        try
        {
            session.setInputStream(clientSocket.getInputStream());
            session.setOutputStream(clientSocket.getOutputStream());
        }
        catch (IOException e)
        {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException(e);
        }
    }
    
    /**
     * 返回指定密码和路径的KeyStore，如果文件不存在，则抛出异常
     * @param password
     * @param keyPath
     * @return KeyStore
     */
    public static KeyStore getKeyStore(String password, String keyPath) {

        KeyStore ks;

        FileInputStream is = null;
        try {
            // Only JKS is read; a missing file, a wrong password or a null password all surface as
            // 11120 with the path and cause's message.
            ks = KeyStore.getInstance("JKS");
            is = new FileInputStream(keyPath);
            ks.load(is, password.toCharArray());
        }  catch (Exception e) {
            
            throw new BaseException("11120", e, new Object[] { keyPath ,e.getMessage()});

        }finally{
            // Closing happens on success and failure; close errors are logged only.
            if(is!=null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
        }
        return ks;
    }
    
    /**
     * An empty tostpassword replaces both the trust password and the trust path with the key's,
     * even if a trust path was configured. For example, password "p", key a.jks, trust t.jks and
     * an empty trust password loads a.jks with "p" as the trust store. A null or empty
     * clientVersion falls back to "TLS".
     */
    public static SSLContext getSSLContext(String password,String keyPath, String tostpassword, String trustPath,String clientVersion) {

        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");


            // -----------------------------------------------------------
            // 加载keystore
            // -----------------------------------------------------------
            KeyStore ks = getKeyStore(password, keyPath);
            // The key password both opens the store and unlocks its private keys, so the two must
            // be the same.
            kmf.init(ks, password.toCharArray());

            // -----------------------------------------------------------
            // 加载trustkeystore, 未配置信任库密码时使用keystore
            // -----------------------------------------------------------
            if(StringTool.isNullOrEmpty(tostpassword)){
                tostpassword=password;
                trustPath=keyPath;
            }
            KeyStore ts = getKeyStore(tostpassword, trustPath);
            tmf.init(ts);

            // -----------------------------------------------------------
            // 获取指定版本号的协议上下文, 未指定时使用TLS
            // -----------------------------------------------------------
            if(StringTool.isNullOrEmpty(clientVersion)){
                clientVersion="TLS";
            }
            SSLContext ctx = SSLContext.getInstance(clientVersion);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            return ctx;
        } catch (Exception e) {
            // Any failure, even in the trust store, is rewrapped as 11120 naming keyPath, not the
            // trust path.
            throw new BaseException("11120", e, new Object[] { keyPath ,e.getMessage()});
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
