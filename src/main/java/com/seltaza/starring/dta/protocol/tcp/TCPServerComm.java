/*
 * Implements the server side of IComm on a session that already exists, passed to the constructor
 * or to setICommSession. send writes and flushes through the session's output stream, and close
 * and term close the underlying IoSession at once. connect does nothing and check always reports
 * true. sendFile and recvFile reach the first file server configured in the parameter pool through
 * a FileClient, and turn any failure, or any reply other than "success", into error 10310 or
 * 10309.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.client.FileClient;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.FSrvParm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * 
 * @Description: 服务端TCP通讯
 *
 */
public class TCPServerComm implements IComm{
    private  String ipAddress;
    private  int port;
    
    private ICommSession iCommSession;
 
	/**
	 * With this constructor, setICommSession must be called before send.
	 */
	public TCPServerComm() {
		super();
	}

    public TCPServerComm(ICommSession iCommSession) {
	    	super();
			this.iCommSession = iCommSession;
	}
    public void init(boolean isLong) {
    	
    
    }
    
    public void term() {
    	if(null != iCommSession){
    		IoSession session = iCommSession.getIoSession();
    		if(null != session){
	    		// close(true) ends the session immediately without waiting for queued writes,
	    		// unlike the client classes, which wait on the close future.
	    		session.close(true);
    		}
    	}

    }
    
    public void connect(String ipAddress, int port, String url, int timeOut) {
       return;
    }

	public void close() {  
		if(null != iCommSession){
    		IoSession session = iCommSession.getIoSession();
    		if(null != session){
	    		session.close(true);
    		}
    	}
	}

	public boolean check(String ipAddress,int port) {
		return true;
	}

	public void send(String svcName, byte[] sendByte, int bodylen) {	
		// Uses the same guard as the client, silently skipping writes with a zero length or with
		// bodylen beyond the array.
		if (sendByte.length < bodylen || sendByte.length == 0 || bodylen ==0){
			return ;
		}
        
		OutputStream os = iCommSession.getOutputStream();
        try {
            os.write(sendByte,0,bodylen);
            // Flushes after every write. Write errors are logged and rethrown.
            os.flush();
        } catch (IOException e) {
        	new ErrLog().errlog("tcp server comm send exception:{%s}",e);
        	e.printStackTrace(BaseLog.getExpOut());
        	throw new BaseException("11115", e, new Object[] { bodylen });
        }
	}

	public byte[] receive(String svcName, int timeoutt) {
		return null;
	}

	public void sendFile(String fileName) {
		FSrvParm fs=null;
		FileClient client;
		String flag="";
		try {
			ESAdmin admin=PoolOperate.getParmPool().getEsadmin();
			ConcurrentHashMap<String, FSrvParm> map=admin.getfSrvParmMap();
			ArrayList<FSrvParm> list=new ArrayList<FSrvParm>(map.values());
			// values() of a ConcurrentHashMap has no defined order, so with several file servers
			// the choice is not fixed. An empty map throws IndexOutOfBoundsException, which
			// becomes error 10310 below, and so does an unparsable port.
			fs=list.get(0);
			client= new FileClient(fs.getfSrvIP(), Integer.parseInt(fs.getfSrvPort()));
			flag=client.sendFile(fileName);
		} catch (Exception e) {
			//获取文件服务器出错
			throw new BaseException("10310", new Object[]{fileName});
		}
		// Only the exact reply "success" passes; null or anything else raises 10310.
		if("success".equals(flag)){
			
		}else{
			throw new BaseException("10310", new Object[]{fileName});
		}
	  
	}

	public void recvFile(String fileName) {
	    FSrvParm fs=null;
	    FileClient client;
	    String flag="";
		try {
			ESAdmin admin=PoolOperate.getParmPool().getEsadmin();
			ConcurrentHashMap<String, FSrvParm> map=admin.getfSrvParmMap();
			ArrayList<FSrvParm> list=new ArrayList<FSrvParm>(map.values());
			// Chooses the server and handles failures the same way as sendFile, reporting them as
			// error 10309.
			fs=list.get(0);
			client= new FileClient(fs.getfSrvIP(), Integer.parseInt(fs.getfSrvPort()));
			flag=client.recvFile(fileName);
		} catch (Exception e) {
			throw new BaseException("10309",new Object[]{fileName});
		}
		if("success".equals(flag)){
			
		}else{
		    throw new BaseException("10309",new Object[]{fileName});
		}
	}

	public void setICommSession(ICommSession iCommSession) {
		this.iCommSession = iCommSession;
	}

	public ICommSession getICommSession() {
		return iCommSession;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
public String getrespHeader(String headName) {
	return null;
}
@Override
public void sendFile(String[] tempFileName) {
	
}
@Override
public void recvFile(String[] fileNames) {
	
}
}
