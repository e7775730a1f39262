/*
 * Sends request messages over IBM MQ and reads the matching replies for an external node, as an
 * IComm transport. connect reads queue manager, server channel and queue names from
 * ResPool.configMap, and the node host and port from the parameter pool. It opens a queue manager
 * with one send queue and one receive queue, and stores the session in connMap under the current
 * external node name. send puts the payload with an id kept in the transaction's datapool, and
 * receive gets the reply whose correlation id equals that stored id, so send must run before
 * receive for the same transaction. close and term release one session or all of them.
 */
package com.seltaza.starring.dta.protocol.mq;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MQClientComm implements IComm{
	/**
	 * Sessions keyed by the external node name taken from DtaInfo, so one instance can serve
	 * several nodes; an entry may be null after a close that failed.
	 */
	private Map<String,MQICommSession> connMap = new HashMap<String,MQICommSession>();;
	/**
	 * Trace file name, MQClientComm.log, written through TrcLog by connect, send and receive.
	 */
	private static String trcLogName=MQClientComm.class.getSimpleName()+".log";
	
	/**
	 * Does nothing; queues are opened only by connect.
	 */
	public void init(boolean isLong) {
		
	}

	@Override
	public void term() {
		// Each close and disconnect has its own try, so a failure on one queue still lets the
		// other queue and the manager be released. The map itself is left unchanged.
		for(MQICommSession session:connMap.values()){
			if(session!=null){
				try {
					if(session.getSendQueue()!=null){
						session.getSendQueue().close();
					}
				} catch (MQException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				try {
					if(session.getRecvQueue()!=null){
						session.getRecvQueue().close();
					}
				} catch (MQException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				try {
					if(session!=null && session.getqMgr()!=null){
						session.getqMgr().disconnect();
					}
				} catch (MQException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}

	}

	/**
	 * Builds parallel arrays of host, port, queue manager, server channel, request queue and
	 * response queue, then tries them in order. A comma in ipAddress after its first character
	 * selects the list form, where the node's IP and port strings are split on commas; otherwise
	 * each array holds one unsplit value.
	 */
	public void connect(String ipAddress, int port, String url, int timeOut) {
		String[] ips = null;
		String[] ports = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String externalNodeName = dtaInfo.getDrqInfo().getExternalNodeName();
		ParmPool parmPool = PoolOperate.getParmPoolByVersion(dtaInfo.getDrqInfo().getParVersion());
		ESAdmin esAdmin = parmPool.getEsadmin();
		DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
		DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
		String[] qmgrNames;
		String[] serverchannels;
		String[] reqs;
		String[] rsps;
		if(ipAddress.indexOf(",")>0){
			ips = dtaNode.getNodeIP().split("\\,");
			ports = dtaNode.getNodePort().split("\\,");
			String qmgrName = null;
			// Each name is looked up first as dtaName_qmgr and then as dtaName_externalNode_qmgr.
			// The first non-empty value wins, and if both are empty a NullPointerException with a
			// message is thrown. serverchannel, req and rsp below use the same two-key order.
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr"))){
				qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr"))){
				qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr");
			}else{
				throw new NullPointerException("队列管理器名称不能为空!");
			}
			qmgrNames= qmgrName.split("\\,");
			// Every comma list must have as many entries as the host list. For example, hosts
			// "h1,h2" with ports "1414,1415" need two queue manager names, and a single "QM1"
			// throws here.
			if(ips.length != qmgrNames.length || ports.length != qmgrNames.length){
				throw new NullPointerException("队列管理器名称和ip、端口等个数不匹配!");
			}
			String serverchannel = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel"))){
				serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel"))){
				serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel");
			}else{
				throw new NullPointerException("服务器连接通道名称不能为空!");
			}
			serverchannels = serverchannel.split("\\,");
			if(ips.length != serverchannels.length || ports.length != serverchannels.length){
				throw new NullPointerException("服务器连接通道名称和ip、端口等个数不匹配!");
			}
			String req = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req"))){
				req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req"))){
				req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req");
			}else{
				throw new NullPointerException("请求队列名称不能为空!");
			}
			reqs = req.split("\\,");
			if(ips.length != reqs.length || ports.length != reqs.length){
				throw new NullPointerException("请求队列名称和ip、端口等个数不匹配!");
			}
			String rsp = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp"))){
				rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp"))){
				rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp");
			}else{
				throw new NullPointerException("响应队列名称不能为空!");
			}
			rsps = rsp.split("\\,");
			if(ips.length != rsps.length || ports.length != rsps.length){
				throw new NullPointerException("响应队列名称和ip、端口等个数不匹配!");
			}
		}else{
			// Single-node form: values are used as given, so no count check is made.
			ips = new String[]{dtaNode.getNodeIP()};
			ports = new String[]{dtaNode.getNodePort()};
			
			String qmgrName = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr"))){
				qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr"))){
				qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr");
			}else{
				throw new NullPointerException("队列管理器名称不能为空!");
			}
			qmgrNames= new String[]{qmgrName};
			String serverchannel = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel"))){
				serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel"))){
				serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel");
			}else{
				throw new NullPointerException("服务器连接通道名称不能为空!");
			}
			serverchannels = new String[]{serverchannel};
			String req = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req"))){
				req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req"))){
				req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req");
			}else{
				throw new NullPointerException("请求队列名称不能为空!");
			}
			reqs = new String[]{req};
			String rsp = null;
			if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp"))){
				rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp");
			}else if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp"))){
				rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp");
			}else{
				throw new NullPointerException("响应队列名称不能为空!");
			}
			rsps = new String[]{rsp};
		}
		
		// One session object is reused across attempts. A failed attempt disconnects and clears
		// its queue manager, and logs error 11114 with that host and port, before the next index
		// is tried.
		MQICommSession session = new MQICommSession();
		for(int i=0;i<ips.length;i++){
			try {
				Hashtable<Object,Object> prop = new Hashtable<Object,Object>();
				prop.put("port", Integer.parseInt(ports[i]));
				prop.put("hostname", ips[i]);
				prop.put("CCSID", 1208);                  // utf-8
				prop.put("channel", serverchannels[i]);
				prop.put("transport", "MQSeries");
				MQQueueManager qMgrReq = new MQQueueManager(qmgrNames[i], prop);
				session.setqMgr(qMgrReq);
				session.setProp(prop);
				// The request queue is opened for output only and the response queue for input
				// with the queue's default sharing. Both opens fail if the queue manager is
				// quiescing.
				int reqOpenOptions = MQConstants.MQOO_OUTPUT + MQConstants.MQOO_FAIL_IF_QUIESCING;
				MQQueue sendQueue = session.getqMgr().accessQueue(reqs[i], reqOpenOptions);
				session.setSendQueue(sendQueue);
				int rspOpenOptions = MQConstants.MQOO_INPUT_AS_Q_DEF + MQConstants.MQOO_FAIL_IF_QUIESCING;
				MQQueue recvQueue = session.getqMgr().accessQueue(rsps[i], rspOpenOptions);
				session.setRecvQueue(recvQueue);
				TrcLog.log(trcLogName, "conninfo---reqqueue--"+reqs[i]+"----rspqueue---"+rsps[i]+"---"+prop.toString());
				// Stops at the first index where the manager and both queues opened.
				break;
			} catch (MQException e) {
				if(session.getqMgr()!=null){
					try {
						session.getqMgr().disconnect();
					} catch (MQException e1) {
						e1.printStackTrace(BaseLog.getExpOut());
					}
					session.setqMgr(null);
				}
				new BaseException("11114", e,new Object[]{ips[i],ports[i]}).printStackTrace(BaseLog.getExpOut());
			}
		}
		// Stored even when every attempt failed; its queue manager is then null and check()
		// reports false.
		connMap.put(DtaInfo.getInstance().getDrqInfo().getExternalNodeName(), session);
	}

	/**
	 * Closes only the current node's session, in this order: send queue, receive queue, then the
	 * manager. If any step throws, the later steps are skipped and the map entry is set to null.
	 * After a clean close the entry stays, holding closed objects.
	 */
	public void close() {
		try {
			MQICommSession session = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
			if(session != null && session.getSendQueue() != null){
				session.getSendQueue().close();
			}
			if(session != null && session.getRecvQueue() != null){
				session.getRecvQueue().close();
			}
			if(session != null && session.getqMgr() != null){
				session.getqMgr().disconnect();
			}
			
		} catch (MQException e) {
			connMap.put(DtaInfo.getInstance().getDrqInfo().getExternalNodeName(), null);
			e.printStackTrace(BaseLog.getExpOut());
		}
		
	}

	/**
	 * The arguments are not consulted. The result depends only on whether the current node's
	 * session has a queue manager that reports itself open.
	 */
	public boolean check(String ipAddress, int port) {
		MQICommSession session = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
		return session != null && session.getqMgr() != null && session.getqMgr().isOpen();
	}

	/**
	 * Writes sendByte as an MQSTR message to the node's request queue and commits through the
	 * queue manager. Any failure is wrapped as error 11116 with the payload as text. On an MQ
	 * error the session is closed and a backout is attempted before the wrap.
	 */
	public void send(String svcName, byte[] sendByte, int len) {
		MQICommSession session = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
		try {
			MQPutMessageOptions pmo = new MQPutMessageOptions();
			DtaInfo dtaInfo = DtaInfo.getInstance(); 
			MQMessage outMsg = new MQMessage();			
			outMsg.characterSet = 1208;
			// An id already stored for this tpId is reused. Only when none is stored is a new one
			// built and written back, and receive later uses it as the correlation id to match.
			byte[] messageId = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
			if (null == messageId) {
				int seq = StarringSeq.getPltSeq();
				//节点名左补0至4位，再拼接时间和序号
				String nodeId = dtaInfo.getNodeName();
				String fmt = "";
				for(int i = nodeId.length();i < 4;i++){
					fmt += "0";
				}
				// The format is the zero padding followed by %S, so "7" becomes "0007"; %S also
				// upper-cases the node name.
				fmt += "%S";
				nodeId = String.format(fmt, nodeId);
				// Id layout is node(4) + 12 time digits + 8-digit sequence, which is 24 bytes, the
				// size of an MQ MsgId or CorrelId. For example, node "7" with sequence 42 gives
				// "0007", then the time, then "00000042". The "HH" pattern is a 24-hour clock. A
				// node name longer than 4 characters is kept whole, which makes the id longer.
				String strSeq = nodeId + DateTool.getNowDateByFmt("yyMMddHHmmss")+String.format("%08d", seq);
				messageId = strSeq.getBytes();

				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID", messageId);
			}
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
			int consType = dta.getDtaParm().getConsType();
			//类型为2时设置messageId，否则设置correlationId
			if(consType == SystemParameter.DTAPARM_CONSTYPE_DES){
				outMsg.messageId = messageId;				
			}else{
				outMsg.correlationId = messageId;		
			}
			outMsg.format     = MQConstants.MQFMT_STRING;   //固定消息格式为MQSTR
			outMsg.write(sendByte);
			session.getSendQueue().put(outMsg, pmo);
			session.getqMgr().commit();
			TrcLog.log(trcLogName, "send messaged--------"+new String(messageId));
		} catch (MQException e) {
			try {
				close();
				session.getqMgr().backout();
			} catch (MQException e1) {
				e1.printStackTrace(BaseLog.getExpOut());
			}
			throw new BaseException("11116", e,new Object[]{new String(sendByte)});
		} catch (Exception e) {
			throw new BaseException("11116", e,new Object[]{new String(sendByte)});
		} 
	}
	

	/**
	 * Waits on the node's response queue for the message whose correlation id equals the id that
	 * send stored for this transaction, and reads it under syncpoint. On a timeout it returns null
	 * and keeps the connection.
	 */
	@SuppressWarnings("null")
	@Override
	public byte[] receive(String svcName, int timeout) {
		MQICommSession session = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
		byte[] message = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		try {
			MQMessage retrieve = new MQMessage();
			// 实例化 MQGetMessageOptions，用以设置 MQ 消息
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// MQ中的设置
			gmo.options = gmo.options + MQConstants.MQGMO_SYNCPOINT;
			gmo.options =  gmo.options + MQConstants.MQGMO_FAIL_IF_QUIESCING;
			// Adds 1, the value of MQGMO_WAIT, so the get blocks for up to waitInterval instead of
			// returning at once.
			gmo.options++;
			// MQ 最长等待时长
			if(timeout==0){
				// A zero timeout falls back to the admin scan time in seconds, converted to
				// milliseconds; a scan time of 30 gives 30000. If that is also zero, the wait has
				// no limit.
				ESAdmin admin= PoolOperate.getCurrVerParmPool().getEsadmin();
				int time = admin.getScanTime();
				timeout=time*1000;
			}
			if(timeout==0){
				gmo.waitInterval = MQConstants.MQWI_UNLIMITED;
			}else{
				gmo.waitInterval = timeout;
			}
			// MQException.log is static, so setting it to null stops the MQ classes' own exception
			// output for the whole process.
			MQException.log = null;
			// Matching on the correlation id ties this get to the reply for the id that send
			// stored under the same tpId.
			retrieve.correlationId = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
			TrcLog.log(trcLogName,"rcv messaged--------"+session.getRecvQueue().getName()+"----"+new String((byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID")));
			session.getRecvQueue().get(retrieve, gmo);
			// The buffer is sized from the message length, so readFully copies the whole body.
			message = new byte[retrieve.getMessageLength()];
			retrieve.readFully(message);
			// The get is committed only when the body, read as text, is non-empty. An empty
			// message leaves the get uncommitted.
			if(message != null && !StringTool.isNullOrEmpty(new String(message))){
				session.getqMgr().commit();
			}
		} catch (MQException e) {
			// A timeout keeps the connection and returns null. Any other MQ error backs out,
			// closes the session, and also returns null.
			if (e.reasonCode == MQConstants.MQRC_NO_MSG_AVAILABLE) {
		    	//没有可用消息，读取超时不关闭连接
				e.printStackTrace(BaseLog.getExpOut());;
		    } else {
		    	try {
					session.getqMgr().backout();
				} catch (MQException e1) {
					e1.printStackTrace(BaseLog.getExpOut());;
				}
				close();
		    }
		}catch (Exception e) {	
			// Non-MQ failures, such as one while reading the body, back out the get and close the
			// session.
			e.printStackTrace(BaseLog.getExpOut());
			try {
				session.getqMgr().backout();
			} catch (MQException e1) {
				e1.printStackTrace(BaseLog.getExpOut());
			}
			close();
		}
		return message;
	}

	/**
	 * Empty body; calling it has no effect.
	 */
	public void sendFile(String fileName) {
		
	}

	public void recvFile(String fileName) {
		
	}

	/**
	 * Returns null; sessions are kept in connMap, keyed by external node.
	 */
	public ICommSession getICommSession() {
		return null;
	}

	/**
	 * Empty body; the given session is not stored.
	 */
	@Override
	public void setICommSession(ICommSession session) {
		
	}

	/**
	 * Standalone check that prints a new message's default message id and correlation id, and the
	 * combined request-queue open options.
	 */
	public static void main(String[] args) {
		MQMessage message = new MQMessage();
		System.out.println(new String(message.messageId));
		System.out.println(new String(message.correlationId));
		System.out.println(MQConstants.MQOO_OUTPUT + MQConstants.MQOO_FAIL_IF_QUIESCING);
	}

	public void sendFile(String[] tempFileName) {
		
	}

	/**
	 * Returns null for any header name.
	 */
	public String getrespHeader(String headName) {
		return null;
	}

	public void recvFile(String[] fileNames) {
		
	}
}
