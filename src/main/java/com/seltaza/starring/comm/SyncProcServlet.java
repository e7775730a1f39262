/*
 * Serves this machine's sync snapshot to peers. It writes the NodeSyncInfo stored under the local
 * machine's key as one Java-serialized object, or a serialized null when the caller gave no
 * localName. A calling node recorded with state 0 is set back to 1 along the way.
 */
package com.seltaza.starring.comm;

import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SyncProcServlet  extends HttpServlet {

	private static final long serialVersionUID = 1306839378100823387L;

	public void init(ServletConfig config) throws ServletException{
	}
	
    protected void doGet(HttpServletRequest req,HttpServletResponse resp)
            throws ServletException, IOException{
    	
    	String localName=req.getParameter("localName");
    	// Opening the object stream writes its header at once, so even a null reply is a
    	// well-formed stream for the caller's ObjectInputStream.
    	ObjectOutputStream objOutStream = new ObjectOutputStream(resp.getOutputStream());

    	try{
    		//判断请求数据是否合法(如果为无效请求立刻返回)
        	if(!StringTool.isNullOrEmpty(localName)){
            	Map<String, NodeSyncInfo> machMap = (Map<String, NodeSyncInfo>)RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();
            	// If the map is null, null is written.
            	if(null != machMap){
                	NodeSyncInfo respSyncInfo = null;
            		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
            		// The local key comes from getLocalMchName, which throws if the current
            		// ESAdmin has no machines; the reply is null when that key has no entry yet.
            		respSyncInfo = machMap.get(SyncInfoManager.getLocalMchName(esAdmin));
            		
            		//更新请求节点的状态
            		NodeSyncInfo nodeSyncInfo = machMap.get(localName);
            		// Only a node marked down is revived; any other state is left as is.
            		if(null != nodeSyncInfo && nodeSyncInfo.getMchStat() == 0){
            			nodeSyncInfo.setMchStat(1);
            		}
            		
            		objOutStream.writeObject(respSyncInfo);
            	}else{
            		objOutStream.writeObject(null);
            	}
        	}else{
        		objOutStream.writeObject(null);
        	}
    	}finally{
    		// Closes the object stream and then the response stream; failures are only printed.
    		if(null != objOutStream){
    			try{
    				objOutStream.close();
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
        	try{
        		resp.getOutputStream().close();
        	}catch(Exception e){
        		e.printStackTrace();
        	}
    	}
	}
    
    protected void doPost(HttpServletRequest req,HttpServletResponse resp)
            throws ServletException, IOException{
		this.doGet(req,resp);
	}
    @Override
    public void destroy(){
	}
}
