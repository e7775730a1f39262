/*
 * Keeps a pool of IBM MQ client sessions per external node and sends and receives messages over
 * them. On its first call, connect reads one or more comma-separated addresses and the matching
 * queue manager, channel, request and response queue names, opens one session per address, and
 * stores the list in connMap under the node name; later calls reopen only the current session.
 * check hands the current session back and takes the next free one in round-robin order. send puts
 * a message whose ID is kept in the EPOper data pool, and receive gets the reply that matches that
 * ID and commits it. The inner LinkedList guards its items with one lock, serving as a busy-flag
 * pool through pollItem and releaseItem, and as a FIFO that term drains through getItem.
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
import com.ibm.mq.constants.CMQC;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * 负载均衡的MQ通讯协议类
 */
public class MQClientCommLB implements IComm {
	
	/**
	 * 连接池 
	 */
	private Map<String,LinkedList<MQICommSession>> connMap = new HashMap<String,LinkedList<MQICommSession>>();
	/**
	 * 连接会话
	 */
	private MQICommSession session;
	
	/**
	 * File name for the trace log that connect writes connection properties to.
	 */
	private static String trcLogName = MQClientCommLB.class.getSimpleName()+".log";
	
	/**
	 * Shared by all instances; init adds each instance's connMap here at most once.
	 */
	public static List<Map<String,LinkedList<MQICommSession>>> sessionList = new ArrayList<Map<String,LinkedList<MQICommSession>>>();
	
	/**
	 * 登记连接池
	 * 
	 * @param isLong 暂不用
	 */
	public void init(boolean isLong) {
		// Compares with == rather than equals, so two instances whose maps hold equal contents,
		// such as two empty maps, are still both added.
		boolean registered = false;
		for (Map<String,LinkedList<MQICommSession>> m : sessionList)
			if (m == connMap)
				registered = true;
		if(!registered)
			sessionList.add(connMap);
	}

	/**
	 * 关流
	 */
	public void term() {
		// Precondition: connect must already have built the pool for this node, or get returns
		// null and getCount fails.
		LinkedList<MQICommSession> linkedList = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
		// Size is read once because getItem decrements the count as it removes each session.
		int size=linkedList.getCount();
		for(int i=0;i< size;i++){
			// getItem takes the head entry off the list and waits up to 3000 ms, so each pass
			// closes a different session.
			MQICommSession session = linkedList.getItem(3000);
			if(session!=null){
				try {
					// Order is send queue, receive queue, then disconnect; an MQException skips
					// the remaining steps for that session only, and the loop goes on to the next
					// one.
					if (session.getSendQueue() != null)
						session.getSendQueue().close();
					if (session.getRecvQueue() != null)
						session.getRecvQueue().close();
					if (session != null&&session.getqMgr()!=null)
						session.getqMgr().disconnect();
				} catch (MQException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
		
		
		
	}

	/**
	 * 连接MQ 
	 * 
	 * @param ip 外设IP
	 * @param port 端口  
	 * @param url 暂不用
	 * @param timeOut 暂不用
	 */
	@SuppressWarnings("unchecked")
	public void connect(String ip , int port , String url, int timeOut) {
		// Reconnect path: once a current session exists, the ip and port arguments are ignored and
		// the stored queue manager name, properties and queue names are reused.
		if(session != null){
			try {
				MQQueueManager   qMgrReq   =   new   MQQueueManager(session.getGmgrName(), session.getProp());
				session.setqMgr(qMgrReq);
	            // MQOO_OUTPUT opens the queue for put, and MQOO_FAIL_IF_QUIESCING makes the open
	            // fail while the queue manager is quiescing.
	            int reqOpenOptions   =   CMQC.MQOO_OUTPUT   +   CMQC.MQOO_FAIL_IF_QUIESCING;
	            MQQueue   sendQueue   =   session.getqMgr().accessQueue(session.getReqName(),   reqOpenOptions);
	            session.setSendQueue(sendQueue);
	            
	            // MQOO_INPUT_AS_Q_DEF opens for get using the queue's defined share mode.
	            int rspOpenOptions   =   CMQC.MQOO_INPUT_AS_Q_DEF   +   CMQC.MQOO_FAIL_IF_QUIESCING;
	            MQQueue   recvQueue   =   session.getqMgr().accessQueue(session.getRspName(),   rspOpenOptions);
	            session.setRecvQueue(recvQueue);
			} catch (MQException e) {
				// Failure is thrown as code 11114 with the host and port taken from the stored
				// properties.
				throw new BaseException("11114", e, new Object[]{session.getProp().get("hostname"), session.getProp().get("port")});
			}
		}
		else{

			// First call: the session pool is built from the node and configuration settings.
			String[] ips = null;
			String[] ports = null;
			
			DtaInfo dtaInfo = DtaInfo.getInstance();
			
			String externalNodeName = dtaInfo.getDrqInfo().getExternalNodeName();
			// The parameter pool is chosen by the parameter version recorded with the request.
			ParmPool parmPool = PoolOperate.getParmPoolByVersion(dtaInfo.getDrqInfo().getParVersion());
			ESAdmin esAdmin = parmPool.getEsadmin();
			
			DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
			DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
			
			String[] qmgrNames;
			String[] serverchannels;
			String[] reqs;
			String[] rsps;
			//有多个IP的情况，以逗号分隔
			if(dtaNode.getNodeIP().indexOf(",") > 0){
				ips = dtaNode.getNodeIP().split("\\,");
				ports = dtaNode.getNodePort().split("\\,");
				
				String qmgrName = null;
				// Lookup order for each name is the key dtaName_qmgr first, then
				// dtaName_node_qmgr; if both are empty a NullPointerException with a message is
				// thrown, and the channel, request and response names follow the same pattern.
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr"))){
					//取默认队列管理器名称
					qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr");
				}else{
					//取单个交换的队列管理器名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr"))){
						qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr");
					}else{
						throw new NullPointerException("队列管理器名称不能为空!");
					}
				}
				// Each name list must match the IP count and the port count; two IPs with the
				// single value "QM1" fail the check below.
				qmgrNames = qmgrName.split("\\,");
				
				//判断ip与队列管理器名称个数是否一致
				if(ips.length != qmgrNames.length || ports.length != qmgrNames.length){
					throw new NullPointerException("队列管理器名称和ip、端口等个数不匹配!");
				}
				
				String serverchannel = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel"))){
					//取默认服务器连接通道名称
					serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel");
				}else{
					//取单个交换的服务器连接通道名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel"))){
						serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel");
					}else{
						throw new NullPointerException("服务器连接通道名称不能为空!");
					}
				}
				// Split and count-checked exactly as the queue manager names are.
				serverchannels = serverchannel.split("\\,");
				
				//判断ip与服务器连接通道名称个数是否一致
				if(ips.length != serverchannels.length || ports.length != serverchannels.length){
					throw new NullPointerException("服务器连接通道名称和ip、端口等个数不匹配!");
				}
				
				String req = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req"))){
					//取默认请求队列名称
					req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req");
				}else{
					//取单个交换的请求队列名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req"))){
						req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req");
					}else{
						throw new NullPointerException("请求队列名称不能为空!");
					}
				}
				// One request queue is required for each address.
				reqs = req.split("\\,");
				
				//判断ip与请求队列名称个数是否一致
				if(ips.length != reqs.length || ports.length != reqs.length){
					throw new NullPointerException("请求队列名称和ip、端口等个数不匹配!");
				}
				
				String rsp = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp"))){
					//取默认响应队列名称
					rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp");
				}else{
					//取单个交换的响应队列名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp"))){
						rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp");
					}else{
						throw new NullPointerException("响应队列名称不能为空!");
					}
				}
				// One response queue is required for each address.
				rsps = rsp.split("\\,");
				
				//判断ip与响应队列名称个数是否一致
				if(ips.length != rsps.length || ports.length != rsps.length){
					throw new NullPointerException("响应队列名称和ip、端口等个数不匹配!");
				}
			}
			else{
				

				// Single address: the configured values are used whole, with no comma splitting.
				ips = new String[]{dtaNode.getNodeIP()};
				ports = new String[]{dtaNode.getNodePort()};
				
				String qmgrName = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr"))){
					//取默认队列管理器名称
					qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_qmgr");
				}else{
					//取单个交换的队列管理器名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr"))){
						qmgrName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_qmgr");
					}else{
						throw new NullPointerException("队列管理器名称不能为空!");
					}
				}
				qmgrNames = new String[]{qmgrName};
				
				String serverchannel = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel"))){
					//取默认服务器连接通道名称
					serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_serverchannel");
				}else{
					//取单个交换的服务器连接通道名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel"))){
						serverchannel = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_serverchannel");
					}else{
						throw new NullPointerException("服务器连接通道名称不能为空!");
					}
				}
				serverchannels = new String[]{serverchannel};
				
				String req = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req"))){
					//取默认请求队列名称
					req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_req");
				}else{
					//取单个交换的请求队列名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req"))){
						req = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_req");
					}else{
						throw new NullPointerException("请求队列名称不能为空!");
					}
				}
				reqs = new String[]{req};
				
				String rsp = null;
				if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp"))){
					//取默认响应队列名称
					rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_rsp");
				}else{
					//取单个交换的响应队列名称
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp"))){
						rsp = ResPool.configMap.get(DtaInfo.getInstance().getDtaName()+"_"+DtaInfo.getInstance().getDrqInfo().getExternalNodeName()+"_rsp");
					}else{
						throw new NullPointerException("响应队列名称不能为空!");
					}
				}
				rsps = new String[]{rsp};
			}

			// The new list replaces any earlier list stored for this node.
			LinkedList<MQICommSession> linkedList = new LinkedList<MQICommSession>();
			for(int y=0 ; y<ips.length ; y++){
				 try {
					 MQICommSession session = new MQICommSession();
					 // The session for the first address becomes the current session used by send
					 // and receive.
					 if(y==0)
						 this.session = session;
					 	session.setGmgrName(qmgrNames[y]);
					 	session.setDtaName(DtaInfo.getInstance().getDtaName());
						 
						linkedList.putItem(ips[y]+":"+ports[y], session);
						session.setKey(ips[y]+":"+ports[y]);

						Hashtable prop = new Hashtable();
						// A non-numeric port throws NumberFormatException, which the MQException
						// catch does not handle, so it leaves connect.
						prop.put("port", Integer.parseInt(ports[y]));
						prop.put("hostname", ips[y]);
						// CCSID 1208 is UTF-8, the same character set that send sets on outgoing
						// messages.
						prop.put("CCSID", new Integer(1208));
						prop.put("channel", serverchannels[y]);
						prop.put("transport", "MQSeries");
						
						MQQueueManager   qMgrReq   =   new   MQQueueManager(qmgrNames[y], prop);
						session.setqMgr(qMgrReq);
						session.setProp(prop);
						
						int reqOpenOptions   =   CMQC.MQOO_OUTPUT   +   CMQC.MQOO_FAIL_IF_QUIESCING;
			            MQQueue   sendQueue   =   session.getqMgr().accessQueue(reqs[y],   reqOpenOptions);
			            session.setReqName(reqs[y]);
			            session.setSendQueue(sendQueue);
			            
			            int rspOpenOptions   =   CMQC.MQOO_INPUT_AS_Q_DEF   +   CMQC.MQOO_FAIL_IF_QUIESCING;
			            MQQueue   recvQueue   =   session.getqMgr().accessQueue(rsps[y],   rspOpenOptions);
			            session.setRspName(rsps[y]);
			            session.setRecvQueue(recvQueue);
			            
			            TrcLog.log(trcLogName,"conninfo---"+prop.toString());
				} catch (MQException e) {
					// A failure is only logged under code 11114, so the remaining addresses are
					// still tried.
					new BaseException("11114", e, new Object[]{ips[y], ports[y]}).printStackTrace(BaseLog.getExpOut());
				}
			}
			// The pool is keyed by external node name; check, term and receive look it up the same
			// way.
			connMap.put(DtaInfo.getInstance().getDrqInfo().getExternalNodeName(), linkedList);
		}
	}

	/**
	 * Closes only the current session and leaves the other pool entries open; the reference is
	 * kept, so the next connect reopens it.
	 */
	public void close() {
		try {
			if (session != null&&session.getSendQueue() != null)
				session.getSendQueue().close();
			if (session != null&&session.getRecvQueue() != null)
				session.getRecvQueue().close();
			if (session != null&&session.getqMgr()!=null)
				session.getqMgr().disconnect();
		} catch (MQException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
	}

	/**
	 * 释放当前会话并从连接池中取一个可用的会话
	 * 
	 * @param ipAddress //外设IP
	 * @param port //端口
	 * @return //true：MQ连接正常 false： MQ连接失败 
	 */
	public boolean check(String ipAddress, int port) {
		// The current key is released first so that it can be polled again if it is the only free
		// entry.
		if(session!=null){
			connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName()).releaseItem(session.getKey());
			LinkedList<MQICommSession> linkedList = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
			// Picks the next free session round-robin, waiting up to 3000 ms; pollItem returns
			// null if none frees up in time.
			session = linkedList.pollItem(3000);
			// On an unavailable session, up to count further tries are made, each releasing the
			// rejected session before polling the next.
			if(!session.isAvailable()){
				for(int i=0;i<linkedList.getCount();i++){
					connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName()).releaseItem(session.getKey());
					session = linkedList.pollItem(3000);
					if(session.isAvailable())
						break;
				}
			}
			// True only if the chosen session's queue manager reports itself open.
			return session!=null&&session.getqMgr().isOpen();
		}
		// No current session means connect has not yet built the pool.
		return false;
	}

	/**
	 * 发送数据 
	 * 
	 * @param svcName: //暂不用
	 * @param sendByte: //发送数据报文
	 * @param len: //暂不用
	 */
	public void send(String svcName, byte[] sendByte, int len) {		
			try {
				MQPutMessageOptions pmo = new MQPutMessageOptions();
				
				DtaInfo dtaInfo = DtaInfo.getInstance();
				MQMessage outMsg = new MQMessage();
				
				outMsg.characterSet = 1208;
				// An ID already stored for this transaction is reused, so a resend and the later
				// receive use the same value.
				byte[] messageId = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
				if(messageId==null){
					int seq = StarringSeq.getPltSeq();
					String nodeId = dtaInfo.getNodeName();
					String fmt = "";
					// Adds 4 minus the name length in zeros; a name of four or more characters
					// gets none.
					for (int i=nodeId.length();i<4;i++) 
						fmt = fmt + "0"; 
					fmt = fmt + "%S";
					nodeId = String.format(fmt, nodeId);
					// Message ID layout: node name left-padded with zeros to four characters and
					// upper-cased by %S, then yyMMddHHmmss, then the sequence zero-padded to eight
					// digits. Node "ab" with sequence 42 gives "00AB" + 12 time digits +
					// "00000042", 24 characters. A node name longer than four characters is not
					// cut and makes the ID longer.
					String strSeq = nodeId + DateTool.getNowDateByFmt("yyMMddHHmmss") + String.format("%08d", seq);
					messageId = strSeq.getBytes();
					// Stored so that receive can match the reply by this ID.
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID", messageId);
				}
				
				DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
				// Other connection types put the ID in correlationId instead of messageId.
				int consType = dta.getDtaParm().getConsType();
				if(consType==SystemParameter.DTAPARM_CONSTYPE_DES)	//一问一答模式取MessageID
					outMsg.messageId = messageId;
				else
					outMsg.correlationId = messageId;
				
				//字符串格式的报文
				outMsg.format = "MQSTR   ";
				
				// The whole array is written; len is not used.
				outMsg.write(sendByte);
				session.getSendQueue().put(outMsg, pmo);
				
				//提交事务
				session.getqMgr().commit();
				
				TrcLog.log("messageId.log","messageId--------"+new String(messageId));
			} catch (MQException e) {
				// On an MQException the current session is closed and a backout is attempted, and
				// then the error is rethrown as code 11116 with the payload as text.
				try {
					close();
					session.getqMgr().backout();
				} catch (MQException e1) {
					e1.printStackTrace(BaseLog.getExpOut());
				}
				throw new BaseException("11116", e, new Object[]{new String(sendByte)});
			}catch (Exception e){
				// Failures are wrapped with code 11116 and the sent bytes.
				throw new BaseException("11116", e, new Object[]{new String(sendByte)});
			}
	}
	/**
	 * 接收数据
	 */
	public byte[] receive(String svcName, int timeout) {
		byte[] message=null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		try{
		
			MQMessage retrieve = new MQMessage();
			MQGetMessageOptions gmo = new MQGetMessageOptions();
			// SYNCPOINT keeps the got message until commit or backout; WAIT blocks for up to
			// waitInterval.
			gmo.options += CMQC.MQGMO_SYNCPOINT;
			gmo.options += CMQC.MQGMO_FAIL_IF_QUIESCING;
			gmo.options += CMQC.MQGMO_WAIT;

			// A timeout of 0 falls back to the configured scan time in seconds; a scan time of 5
			// gives 5000 ms.
			if(timeout==0){
				ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();	
				int scanTime  = admin.getScanTime();
				timeout = scanTime * 1000;
			}
			// If that is also 0, -1 makes the get wait with no limit.
			if(timeout==0)
				gmo.waitInterval = -1;
			else
				gmo.waitInterval = timeout; // 读超时时间
			// Setting MQException.log to null turns off the MQ library's own exception logging.
			MQException.log = null;
			//按发送时的MessageID匹配响应报文
			retrieve.correlationId = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
			session.getRecvQueue().get(retrieve, gmo);
			// The buffer is sized from the got message's length and then filled in full.
			message = new byte[retrieve.getMessageLength()];
			retrieve.readFully(message);
			/**
			 * 不能根据消息的长度，
			 * 而只能根据消息的内容来判断该消息是不是空消息
			 */
			if(message!=null&&!StringTool.isNullOrEmpty(new String(message)))
				session.getqMgr().commit();
		
		}catch (MQException e) {
			// No message within the wait: only logged, with no backout or close, and null is
			// returned. Other MQ errors back out and close the current session.
			if(e.reasonCode == MQException.MQRC_NO_MSG_AVAILABLE){
				e.printStackTrace(BaseLog.getExpOut());
			}else{
				try {
					session.getqMgr().backout();
				} catch (MQException e1) {
					e1.printStackTrace(BaseLog.getExpOut());
				}
				close();
			}
		}catch (Exception e){
			// Any other exception is handled like an MQ error: logged, backed out and closed.
			e.printStackTrace(BaseLog.getExpOut());
			try {
				session.getqMgr().backout();
			} catch (MQException e1) {
				e1.printStackTrace(BaseLog.getExpOut());
			}
			close();
		}
		
		LinkedList<MQICommSession> linkedList = connMap.get(DtaInfo.getInstance().getDrqInfo().getExternalNodeName());
		
		
		// Null when nothing arrived or an error occurred; otherwise the raw message bytes.
		return message;
	}
	
	public void sendFile(String fileName) {
	}
	
	public void recvFile(String fileName) {
	}
	
	/**
	 * No session object is exposed through the interface; the setter below ignores its argument.
	 */
	public ICommSession getICommSession(){
		return null;
	}

	public void setICommSession(ICommSession session){
	}
	
	/**
	 * Exercises the pool: with two items, two polls return 123 then 456, and releasing both lets
	 * the next round repeat the same order, 100 times.
	 */
	public static void main(String[] args) {
		// The inner class is not static, so it needs an enclosing instance.
		LinkedList<Integer> linkedList = (new MQClientCommLB()).new LinkedList<Integer>();
		linkedList.putItem("123", 123);
		linkedList.putItem("234", 456);
		
		//测试往list中添加获取数据效果
		int i=100;
		while(i-->0){
			Object obj =  linkedList.pollItem(0);
			System.out.println(obj);
			obj =  linkedList.pollItem(0);
			System.out.println(obj);	
			linkedList.releaseItem("123");
			linkedList.releaseItem("234");
		} 
		
	}
	
	/**
	 * Items are kept in insertion order and also indexed by id; curr is a cursor that goes from
	 * head to tail and then wraps back to head. Every access goes through lock.
	 */
	class LinkedList<E> {

		/**
		 * Id-to-item index used by releaseItem to find an item and clear its busy flag.
		 */
		private Map<String,LinkedItem<E>> itemList = new HashMap<String,LinkedItem<E>>();
		private LinkedItem<E> head;
		private LinkedItem<E> tail;
		private LinkedItem<E> curr;
		/**
		 * Number of items added by putItem minus those removed by getItem.
		 */
		private int count;
		
		private Object lock = new Object();
		
		/**
		 * 释放数据，从linklist查找与id匹配的对象，设置其标识，并通知其他线程可以继续使用
		 * @param id
		 */
		public void releaseItem(String id){
			// An unknown id changes nothing but still wakes all waiters.
			synchronized (lock) {
				LinkedItem<E> item = itemList.get(id);
				if(item != null)
					item.state = false;
				lock.notifyAll();
			}
		}

		/**
		 * 轮询取得一个空闲的数据，并将其标记为繁忙
		 * @return
		 */
		protected E pollItem(int timeOut) {
			// The start time is taken once, so the timeout covers all the waits together, not each
			// one.
			long currTime = System.currentTimeMillis();
			E object = null;
			synchronized (lock) {
				LinkedItem<E> item = null;
				int currCount = 0;
				while(true){
					// Empty list: object stays null and the scan falls through to waiting until
					// putItem notifies.
					if(head==null)
						object =null;
					else if(curr==tail&&curr!=null){
						item = curr;
						if(!item.state)
							object =item.e;
						else
							item = null;
						curr = head;
					}else if(curr!=null)
					{
						item = curr;
						if(!item.state)
							object =item.e;
						else
							item = null;
						curr = curr.next;
					}
					// Post-increment: with 2 items all busy, the third examined position triggers
					// the wait. A timeOut of 0 waits until notified.
					if(currCount++==count&&object==null){
						try {
							lock.wait(timeOut);
							// A wake-up before the deadline resets the counter and rescans; once
							// the deadline has passed, the loop breaks and returns null.
							if(timeOut!=0&&System.currentTimeMillis()-currTime>=timeOut)
								break;
							currCount = 0;
						} catch (InterruptedException e) {
							e.printStackTrace();
							// Restores the interrupt flag and returns null, since no free item was
							// found.
							Thread.currentThread().interrupt();
							break;
						}
					}
					// Stops on the first free item; the cursor is already on the next one, so the
					// following call continues from there.
					if(item!=null&&!item.state)
						break;
				}
				// The item is marked busy while the lock is still held, so two threads can never
				// take the same item.
				if(item!=null&&object!=null)
					item.state = true;
				return object;
			}
		}
		
		
		
		/**
		 * 从linkedlist的head中取出数据，如果为空，则等待，超过timeOut后仍为空，返回null
		 * @param timeOut
		 * @return
		 */
		protected E getItem(int timeOut) {
			// Takes items from the head in FIFO order without touching the busy flags; a timeOut
			// of 0 waits until an item arrives.
			synchronized (lock) {
				long currTime = System.currentTimeMillis();
				E e = null;
				while (true) {
					if (head != null) {
						e = head.e;
						if (head == tail) {
							head = null;
							tail = null;
						} else {
							head = head.next;
							// The new head's back link is cleared so that it becomes the first
							// node.
							head.previous = null;
						}
					}else if (e == null){
						try {
							lock.wait(timeOut);
						} catch (InterruptedException ex) {
							ex.printStackTrace(BaseLog.getExpOut());
							// An interrupt ends the wait and returns null.
							return null;
						}
					}
					// Exits once an item is taken, or once timeOut has elapsed since the start
					// when it is not 0.
					if(e!=null||(System.currentTimeMillis()-currTime>=timeOut&&timeOut!=0))
						break;
				}
				// Only a removed item lowers the count that pollItem and term rely on.
				if(e!=null)
					count--;
				return e;
			}
		}

		/**
		 * 判断数据中是否存在
		 * @param id
		 * @return
		 */
		protected boolean contain(String id){
			return itemList.containsKey(id);
		}
		
		/**
		 * 加入数据
		 * @param id
		 * @param e
		 */
		protected void putItem(String id,E e) {
			// Appends at the tail; the first item also becomes head and the cursor. A duplicate id
			// points the index at the new item, while the earlier item stays in the chain and is
			// still counted.
			synchronized (lock) {
				LinkedItem<E> item = null;
				if (tail == null) {
					tail = new LinkedItem<E>(e);
					itemList.put(id, tail);
					head = tail;
					curr = head;

				} else {
					item = new LinkedItem<E>(e);
					itemList.put(id, item);
					item.previous = tail;
					tail.next = item;
					tail = item;
				}
				count++;
				// Wakes threads blocked in pollItem or getItem.
				lock.notifyAll();
			}
		}

		public int getCount() {
			synchronized (lock) {
				return count;
			}
		}
	}

	

	/**
	 * List node: holds the value, both links and the busy flag, which starts false, meaning free.
	 */
	class LinkedItem<E> {
		private E e;
		private LinkedItem<E> previous;
		private LinkedItem<E> next;
		private boolean state;//状态 true  繁忙  false空闲 
		
		public LinkedItem(E e) {
			this.e = e;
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
