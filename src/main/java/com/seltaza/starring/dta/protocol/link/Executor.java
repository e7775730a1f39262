/*
 * Processes one inbound message on a link-based socket connection for a DTA. It parses the
 * protocol message and then the transaction message into a transaction data pool, and then takes
 * one of two paths: a request is forwarded through DRQ, while a response is matched to the
 * LinkSession its request stored and sent back through DRQ. execute stores the SocketClient and
 * calls cycleExecute, which runs initArgs (allocates the pool and a DrqMsgInfo in DtaInfo) and
 * then handMsg, which calls parseFmt and then sendInnerReq or sendInnerRsp. The steps share state
 * through DtaInfo, named data-pool fields such as __GDTA_FORMAT[0].__GDTA_SVCNAME, and the isReq
 * and heartbeatFlag fields, which later steps read to choose their path. rcvLogin is a separate
 * entry that parses a login message into the DTA bean's own data pool.
 */
package com.seltaza.starring.dta.protocol.link;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.buffer.support.DefaultPeekableInputStream;
import com.seltaza.starring.buffer.support.InputStreamBuffer;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.comm.DataMapImpl;
import com.seltaza.starring.dta.comm.IRespCode;
import com.seltaza.starring.dta.comm.RespCode;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.dta.protocol.link.manager.LinkSession;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.drq.ParalMsgReg;
import com.seltaza.starring.esb.route.ComputeRoute;
import com.seltaza.starring.esb.route.ComputeRouteImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.SignFmlMessageFormat;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.struct.dta.HeartbeatFMT;
import com.seltaza.starring.struct.dta.Link;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.IFmtGrp;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Fields written during one message (client, isReq, heartbeatFlag, abstractFormatRegister) are
 * read by later private steps, so those steps only work in the order cycleExecute and handMsg call
 * them.
 */
public class Executor implements IExecutor {
	/**
	 * DTA configuration name used for resource-pool lookups; initArgs copies it into DtaInfo, and
	 * parseTranFormat and dealHeartExpr read this field directly.
	 */
	private String dtaName;
	/**
	 * Set in parseFmt from the DTA's isReq expression. True forwards a DRQ request; false matches
	 * a stored session and replies. It also decides which pools cycleExecute gives back. Nothing
	 * in this class resets it, so until parseFmt assigns it, it holds false or an earlier
	 * message's value.
	 */
	private boolean isReq;
	private IDTA dtaBean ;
	/**
	 * Every assignment in this class sets it to true: dealHeartExpr, the heartbeat fallback in
	 * parsePrtcFormat, and handMsg on a zero-length body. Once true, parsing steps return early
	 * and cycleExecute gives back the transaction pool.
	 */
	private Boolean heartbeatFlag = false; //判断是否含有心跳报文
	/**
	 * Connection given to execute; parsePrtcFormat, dealHeartExpr and handMsg read this field, so
	 * execute must set it before they run.
	 */
	private SocketClient client;
	/**
	 * Looked up in parsePrtcFormat and reused by parseTranFormat, so a transaction format is only
	 * parsed after parsePrtcFormat has run at least once.
	 */
	private IFormatRegister abstractFormatRegister;
	/**
	 * Link this message arrived on; for a request whose link has return type 0, the response is
	 * also expected on it.
	 */
	private String linkName;
	public Executor(String dtaName, String linkName, IDTA dtaBean) {
		this.linkName = linkName;
		this.dtaName = dtaName;
		this.dtaBean = dtaBean;
	}
	@Override
	public void init(String[] argv) {
		
	}

	@Override
	public void done() {
		
	}

	@Override
	public void execute(boolean lflag, SocketClient client) throws IOException {
		// Stored first because the parsing methods read the field, not a parameter.
		this.client = client;
		cycleExecute(lflag);
	}

	private void cycleExecute(boolean lflag) {
		// Borrows instance slot 1 from the DTA bean; the finally block hands it back with
		// releaseDtaInstInfo whether processing succeeds or fails.
		DtaInstInfo instInfo = dtaBean.getDtaInstInfo(1);
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
		
		try {
			// initArgs must come first: it creates the transaction pool and DrqMsgInfo that
			// handMsg and every later step read from DtaInfo.
			initArgs(instInfo);
			handMsg( client ,dta);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// If a downstream pool id is recorded in DtaInfo when handMsg throws, that pool is
			// given back here before the request pool is considered.
			if (!StringTool.isNullOrEmpty(DtaInfo.getInstance().getCpId()))
				DataPoolManager.restoreEpId(DtaInfo.getInstance().getCpId());
			// A request that failed here has stored no session, so no response gives back its
			// transaction pool; it is given back now (the finally below skips requests).
			if (isReq && !heartbeatFlag)
				DataPoolManager.restoreEpId(DtaInfo.getInstance().getTpId());
			return;
		} finally {
			// 资源释放
			BaseLog log = new BaseLog();
			// Buffered log output is flushed to file on every exit path, including the early
			// return from the catch.
			log.writeLogToFile();
			// Request messages keep their transaction pool after this method, because it was
			// registered in a LinkSession (or already restored at the send step, or on a failed
			// send in handMsg, or on a failure in the catch above) and the matching response
			// restores it. Only responses and heartbeats give it back here.
			if(!isReq||heartbeatFlag){
				DataPoolManager.restoreEpId(DtaInfo.getInstance().getTpId());
			}
			// The instance slot, registered error info and global variables are cleared so the
			// next message does not see this one's values.
			dtaBean.releaseDtaInstInfo(1, instInfo);
			BaseException.clearErrRegInfo();
			GVarContainer.clearVar();
		}
	}
	
	/**
	 * 主流程
	 * @param client 连接
	 * @param dta DTA配置
	 */
	private void handMsg( SocketClient client, DTA dta) {
		// Stays empty when no service code was read, in which case service also stays null.
		String svcName="";
		Service service = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();			// DTA 信息
		// Keeps the parse failure so that a failing post-receive event can attach it as its cause.
		Throwable exception;
		
		//获取第三方节点ip和端口
		try {
			// The remote host and port go into DtaInfo because parsePrtcFormat's raw-message log
			// records them.
			InetSocketAddress address = (InetSocketAddress) client.getChannel()
					.getRemoteAddress();
			dtaInfo.setThirdIp(address.getHostName());
			dtaInfo.setThirdPort(address.getPort());
		} catch (IOException e) {
			throw new BaseException("10000",e);
		}
		
		String tpId = dtaInfo.getTpId();
		DrqMsgInfo drq = dtaInfo.getDrqInfo();
		String dtaName = dtaInfo.getDtaName();
		DtaParam dtaParam = dta.getDtaParm();
		exception=null;
		
		try {
			long timeBegin = System.currentTimeMillis(); 							//设置开启时间
			drq.setSsvcBegtime(timeBegin);
			
			int timeOut = dtaParam.getTimeOut();
			// Configured in seconds; 30 becomes 30000 ms. This value is later copied into each
			// request's LinkSession.
			timeOut = timeOut * 1000;							//超时时间
			dtaInfo.setTimeOut(timeOut);
			//报文解析
			try{
				parseFmt(client);
				// parseFmt leaves the protocol body length in __GDTA_ITEMDATA_LENGTH; 0 means an
				// empty body, which is treated as a heartbeat and ends processing.
				int length = (Integer) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH");
				if(length==0){
					heartbeatFlag=true;
					return;
				}
				
				// A message whose service code equals the link's login service ends here. The
				// finally block still runs the post-receive event first, and no DRQ request or
				// response is made.
				Link link = dtaParam.getLinkList().get(client.getLinkConf().getLinkName());
				String logInSvc = link.getLoginSvc();
				String recvSvcName = (String) EPOper.get(tpId,"__GDTA_FORMAT[0].__GDTA_SVCNAME");
				//登录服务，执行交易接收后事件后直接返回
				if(!StringTool.isNullOrEmpty(recvSvcName) && recvSvcName.equals(logInSvc)){
					return;
				}
			
			} catch(Throwable e){
				// Rethrown unchanged; it is recorded only so the finally block can chain it.
				exception = e;
				throw e;
			} finally{
				// 交易接收后事件
				try {
					// This runs after success, heartbeat, login return and failure alike. It reads
					// the code that parseFmt wrote back, which by then is the internal code, so an
					// empty code (including a failed conversion) skips the event.
					svcName = (String)EPOper.get(tpId,"__GDTA_FORMAT[0].__GDTA_SVCNAME");		//获取外部服务码
					if( !StringTool.isNullOrEmpty(svcName) ){
						service =(Service)PoolOperate.getResData(dtaParam.getName(),PoolOperate.SERVICE,svcName);
						// The service's post-receive event takes precedence; the DTA-level event
						// is used only when the service has none.
						String evtConvsvcEnd = service.getEvtConvsvcEnd();
						if( !StringTool.isNullOrEmpty(evtConvsvcEnd) ){
							Expr.calc( evtConvsvcEnd , tpId , 0 );
							TransLog.getInstance().info("交易接收后事件，表达式["+evtConvsvcEnd+"]");
						}else{
							if( !StringTool.isNullOrEmpty(dta.getDtaParm().getEvtConvsvcEnd() ) ){
								Expr.calc( dta.getDtaParm().getEvtConvsvcEnd() , tpId , 0 );
								TransLog.getInstance().info("交易接收后事件，表达式["+dta.getDtaParm().getEvtConvsvcEnd()+"]");
							}
						}
					}
				} catch (Exception e) {
					// When parsing already failed, the event failure is thrown but carries the
					// parse failure as its cause.
					if( exception!=null ){
						e.initCause(exception);
					}
					throw e;
				}
			}
				
			// A heartbeat, whether found by the length check or set during parseFmt, stops here
			// before any DRQ work; cycleExecute's finally then gives back the pool.
			if(heartbeatFlag){
				return;
			}
			else {
				// The transaction sequence drawn in initArgs becomes the DRQ source sequence;
				// sendInnerReq falls back to it when reqId is empty.
				drq.setsDtaSeq(dtaInfo.getSeqNo());
			}
			
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			// Error number 2 marks the DRQ as failed; sendInnerRsp treats any nonzero value as an
			// error and passes it to processErr.
			drq.setDrqErrNo(2);				//置DRQ错误记录号
			
			//填OUT
			ErrInfo[] info = BaseException.getErrRegInfo();
			
			// Only the first registered error is used. With none registered, both __ERR_RET and
			// __ERR_MSG are written as null.
			String errCode = null;
			String errMsg = null;
			if(info!=null&&info.length>0){
				errCode = info[0].getErrCode();
				errMsg = info[0].getErrMsg();
			}
			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", errCode);
			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", errMsg);
			throw e;
				
		} catch (Exception e) {
			// This condition holds only when the post-receive event failed after an earlier parse
			// failure. The parse failure's code and description are then stored, because they name
			// the first problem.
			if( exception!=null && exception!=e ){
				if( exception instanceof BaseException ){
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", ((BaseException) exception).getErrorCode());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", ((BaseException) exception).getErrorDesc());
				}
				e.initCause(exception);
			}
			drq.setDrqErrNo(2);
			// Any other failure is wrapped as 11228 with the DTA name and the literal
			// requestFormat.
			throw new BaseException("11228", e, 
					new Object[]{dtaName,"requestFormat"});
		}
		
		try{
			int type = 1;
			dtaInfo.setSvcName(svcName);
            drq.setSdtaName(dtaName);								//原始DTA名称
            drq.setSvcName(svcName);								//获取原始服务名称
            drq.setSrcType(1);
            drq.setqType((short)1);									//队列类型为load
            drq.setSsDtaName( dtaName );							//系统原始dta名称
            drq.setSinstId( dtaInfo.getInstId() );					//设置DTA实例号
            
            String tempMch = dtaInfo.getMachineName();				//获取节点名
            drq.setSmachnName(tempMch);								//原始节点名
            drq.setSsMachnName(tempMch);							//系统原始机器名称
            
			// The DRQ date comes from the local clock as yyyyMMdd text.
			SimpleDateFormat bartDateFormat = new SimpleDateFormat( "yyyyMMdd" );
			Date date = new Date();
			drq.setsDtaDate( bartDateFormat.format( date ) );
		
			// The custom concurrency key expression is evaluated against the transaction pool and
			// stored as text. A null result stores null, and an empty expression is passed on
			// unevaluated.
			String custExpr = dtaParam.getCustExpr();
			
			// 获取用户自定义的并发量
			if( !StringTool.isNullOrEmpty( custExpr ) ){
				Object temp = Expr.calc( custExpr , tpId , 0 );
				if( temp!=null )
					custExpr = temp.toString();
				else
					custExpr = null;
			}
			drq.setCustPalIdx( custExpr );
			
			
			// For the service id expression, the service's own is used first and the DTA's is the
			// fallback. The evaluated result is stored as text; with neither set, the empty value
			// goes to the DRQ as it is.
			String svcId = service.getSvrIdExpr();
			//如果为空，从DTA参数取
			if( StringTool.isNullOrEmpty(svcId) ){	
				svcId = dtaParam.getSvrIdExpr();
			}
			//如果不为空才执行表达式
			if( !StringTool.isNullOrEmpty(svcId) ){	
				Object temp = Expr.calc(svcId, tpId, 0);
				svcId = temp.toString();
			}
			drq.setSvcId(svcId);
			
			// A session expression is required, otherwise 11269 is thrown. Its evaluated text is
			// the key that pairs a request's LinkSession with the response that arrives later.
			String sessionExpr = dtaParam.getSession();
			String session = "";
			if( StringTool.isNullOrEmpty(sessionExpr) ){
				throw new BaseException("11269");
			}else{
				Object temp = Expr.calc(sessionExpr, tpId, 0);
				session = temp.toString();
				drq.setSession(session);
				TransLog.getInstance().info("会话截取表示式的处理，表达式["+session+"]");
			}
				
			//发送请求
			if( isReq ){
				
				// The internal-request begin event comes from the service first and the DTA
				// second.
				String beginEvent = service.getEvtAcallBegin();
				if( StringTool.isNullOrEmpty(beginEvent) ){
					beginEvent = dtaParam.getEvtAcallBegin();
				}
				if( !StringTool.isNullOrEmpty(beginEvent) ){
					Expr.calc( beginEvent , tpId , 0 );
					TransLog.getInstance().info("内部请求前事件，表达式["+beginEvent+"]");
				}	
				
				String rspLinkName = null;
				Link link = dta.getDtaParm().getLinkList().get(linkName);
    			// The link's return type picks where the reply is expected: 0 keeps this link, 1
    			// uses the configured return link, and 2 or any other value leaves it null.
    			if(link.getReturnType()==0){              //普通链接
    				rspLinkName = linkName;
    			}else if(link.getReturnType()==1){    //专有链接
    				rspLinkName = link.getReturnLink();
    			}else if(link.getReturnType()==2){    //表达式
    				rspLinkName = null;
    			}

				// The session carries what the response path needs later: this request's pool id,
				// its DrqMsgInfo and the timeout in ms.
				LinkSession linkSession = new LinkSession();
				linkSession.setSvcName(dtaInfo.getSvcName());
				linkSession.setLinkName(rspLinkName);
				linkSession.setTpId(tpId);
				linkSession.setDrq(dtaInfo.getDrqInfo());
				linkSession.setRegTime(System.currentTimeMillis());
				linkSession.setTimeOut(dtaInfo.getTimeOut());
				//根据表达式判断是否需要放入session
				boolean isRsp = (Boolean) Expr.calc(dta.getDtaParm().getIsRsp(), tpId, 0);
				// The isRsp expression decides whether a response is expected. Only then is the
				// session stored, under the evaluated session text.
				if(isRsp)
					LinkManager.getInstance().putSession(session, linkSession);
				// The session is stored before the send, so a response handled right after the
				// send can already find it.
				boolean sendRetVal = sendInnerReq();
				if(!sendRetVal)
					throw new BaseException("10000", new Object[]{"发送内部请求失败！"});
				// With no response expected, nothing will return this pool, so it is given back at
				// once; cycleExecute's finally leaves request pools alone.
				if(!isRsp)
					DataPoolManager.restoreEpId(dtaInfo.getTpId());
			}
			else{
				// Response path. The session stored by the matching request supplies that
				// request's DrqMsgInfo, so the reply is routed with the request's stack, ids and
				// downstream pool. A missing session fails with 10000.
				LinkSession linkSession = LinkManager.getInstance().getSession(session);
				if (linkSession == null)
					throw new BaseException("10000", new Object[]{session + "---SESSION列表里没有匹配的数据！"});
				// 获取会话中的服务信息
				dtaInfo.setDrqInfo(linkSession.getDrq());
				//将会话的数据池拷贝到当前数据池内
				DataPool.copyPool(dtaInfo.getTpId(), linkSession.getTpId());
				//将当前数据池拷贝到会话的数据池内
				DataPool.copyPool(linkSession.getTpId(), dtaInfo.getTpId());
				dtaInfo.setCpId(linkSession.getDrq().getCpId());
				// The pool copies in both directions above must finish before the request's pool
				// is given back here. This message's own pool is given back by cycleExecute's
				// finally.
				DataPoolManager.restoreEpId(linkSession.getTpId());
				
				TrcLog.log("sendRsp.log", "发送内部响应！");
				sendInnerRsp();	
			}
			
		} catch (Exception e) {
			// An error number set earlier is kept; only an unset one becomes 2.
			if( drq.getDrqErrNo() == 0 ){
				drq.setDrqErrNo(2);
			}
			// A request that fails here was not sent, so no response will take its session or
			// give back its transaction pool: the session it stored is taken out and the pool is
			// given back now.
			if( isReq ){
				// The session is removed only while its key still maps to this same LinkSession
				// (Map.remove with key and value), and only if it holds this request's pool. An
				// entry stored under that key by another transaction stays.
				LinkSession linkSession = drq.getSession()==null ? null : LinkManager.getInstance().getSessionList().get(drq.getSession());
				if( linkSession!=null && tpId.equals(linkSession.getTpId()) )
					LinkManager.getInstance().getSessionList().remove(drq.getSession(), linkSession);
				DataPoolManager.restoreEpId(tpId);
			}
			// The failure is logged and not rethrown, so handMsg returns normally and
			// cycleExecute's catch does not run for it.
			e.printStackTrace(  BaseLog.getExpOut() );
			new ErrLog().errlog( "10000" , new Object[]{"源DTA发送内部请求失败:" + e.getMessage()} );
		}
	}
	
	/**
	 * 发送内部响应
	 */
	private void sendInnerRsp()  {
		TransLog.getInstance().info("目的DTA发送内部响应开始");
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		
		
		//处理响应码
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		// This becomes true only after the destination, timeout, request id and queue are filled
		// in. The finally block sends the DRQ only then, even if a later step such as the
		// pre-response event throws.
		boolean replyReady = false;
		try{
			IRespCode respCode = new RespCode();
			int err = drqInfo.getDrqErrNo();
			DtaParam dtaParam = dta.getDtaParm();
			// With no DRQ error, the first ErrTab entry whose code is 0 supplies the success
			// expression; for entries with codes 5, 0, 0, the second entry's expression is used.
			// An empty expression skips processSuccess.
			if(err == 0){
				ArrayList<ErrTab> errTabList = (ArrayList<ErrTab>)dtaParam.getErrTab();
				String expr = "";//默认配置的是表达式
				for(ErrTab errTab: errTabList){
					if(errTab.getErrCode()==0){
						expr = errTab.getErrExpr();
						break;
					}
				}
				if(!StringTool.isNullOrEmpty(expr))
					respCode.processSuccess(expr,dtaInfo.getTpId());
			}else{
				// With a nonzero error number, processErr gets the DTA parameters, the error
				// number and the transaction pool.
				respCode.processErr(dtaParam, err, dtaInfo.getTpId());
			}
			
			//获取服务
			Service service =(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,dtaInfo.getSvcName()); 
			
			//重置内部响应发送标志
			dtaInfo.setSendInnerRsped(false);

			// The popped stack frame says where the reply goes. An empty stack or an empty
			// response machine returns without sending, but the finally block still reduces
			// parallelism and runs the post-response event.
			StackInfo stackInfo = drqInfo.popStack();//从堆栈取出来该信息

			//堆栈为空，不回复
			if (stackInfo == null) {
				return;
			}
			//响应节点为空，直接返回
			if(StringTool.isNullOrEmpty(stackInfo.getResMch()))
				return;
			
			// The frame supplies the destination type, DTA, machine, service name and request id,
			// and its response flag picks the queue: 200 gives 1, 100 gives 2, any other value 3.
			drqInfo.setDstType(stackInfo.getResType());			//获取目标服务类型
			drqInfo.setdDtaName(stackInfo.getResDta());			//获取目的DTA名称
			drqInfo.setdMachnName(stackInfo.getResMch());		//获取目的DTA的机器名
			drqInfo.setSmachnName(dtaInfo.getMachineName());
			drqInfo.setDsvcName(stackInfo.getSvcName());		//获取目的服务名称
			
			long now = System.currentTimeMillis();
			//处理超时时间
			drqInfo.setSvcName(service.getName());					// 设置原始服务名为目的服务名
			drqInfo.setSrcType(1);					 		// 设置原始服务类型为目的服务类型
			
			// With the admin full-timeout setting, the DRQ's own timeout is reduced by the time
			// since DtaInfo's current time. Otherwise the service's timeout in seconds, or else
			// the DTA's, is turned into ms and reduced the same way: 30 s with 4000 ms elapsed
			// gives 26000. If both are 0, the timeout is left unchanged.
			if(PoolOperate.getParmPool().getEsadmin().isFullTimeOut()){
				drqInfo.setTimeOut(drqInfo.getTimeOut()-(now - dtaInfo.getCurrTime()));
			} else {
				if( service.getTimeOut()==0 && dta.getDtaParm().getTimeOut()==0 ){
				} else if( service.getTimeOut()!=0 ) {
					drqInfo.setTimeOut(service.getTimeOut()*1000-(now - dtaInfo.getCurrTime()));
				} else {
					drqInfo.setTimeOut(dta.getDtaParm().getTimeOut()*1000-(now - dtaInfo.getCurrTime()));
				}
			}

			//从堆栈中获取回单的标识符
			drqInfo.setReqId(stackInfo.getReqId());		//获取请求的流水号
			
			//通过响应标识，设置发送队列
			drqInfo.setqType(stackInfo.getRsp()==200 ? (short)1 : (stackInfo.getRsp()==100 ? (short)2 : (short)3));		
			
			//获取原始DTA名称
			drqInfo.setSdtaName(dtaInfo.getDtaName());
			replyReady = true;

			//设置服务名
			EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME", service.getName());
        	// 内部响应前事件
			if( !StringTool.isNullOrEmpty(  service.getEvtReturnBegin() ) ){
				Expr.calc( service.getEvtReturnBegin() , dtaInfo.getTpId() , 0 );
				TransLog.getInstance().info("目的DTA内部响应前事件，表达式["+service.getEvtReturnBegin()+"]");
			}else{
				if( !StringTool.isNullOrEmpty(   dta.getDtaParm().getEvtReturnBegin() ) ){
					Expr.calc( dta.getDtaParm().getEvtReturnBegin() , dtaInfo.getTpId() , 0 );
					TransLog.getInstance().info("目的DTA内部响应前事件，表达式["+dta.getDtaParm().getEvtReturnBegin()+"]");
				}
			}
			// The copy comes after the pre-response event, so changes the event made to the
			// transaction pool are included.
			DataPool.copyPool(dtaInfo.getTpId(),drqInfo.getCpId());				//拷贝数据池
			
			//若不是同机器的交易，需要将数据池数据转化入byte[]
			if(!drqInfo.isSameMachineFlag()){
				// Only a destination on another machine gets the downstream pool serialized into
				// the DRQ buffer.
				byte[] buff = EPOper.epToBuf(drqInfo.getCpId());				//组包
				drqInfo.setSdoBuffer(buff);	
			}
		}catch(BaseException e){
			// A BaseException passes through unchanged; anything else becomes 11251 with the DTA
			// and service names.
			throw e;
			
		}catch ( Exception e) {
			throw new BaseException("11251", e, 
					new Object[]{dtaInfo.getDtaName(),dtaInfo.getSvcName()}); 
		}finally{
			
			// This runs on every exit. Parallelism for this DTA and machine is reduced whether or
			// not a reply was prepared, and the DRQ is sent only when replyReady is true.
			Service service =(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,dtaInfo.getSvcName()); 
			
			//减少节点并行
			ParalMsgReg.reduceParal(dtaInfo.getDtaName(), dtaInfo.getMachineName(),
					drqInfo.getParVersion(), drqInfo.getSvcPrio(), drqInfo.getDstType());
			
			//发送DRQ
			if(replyReady)
				DRQ.sendData(drqInfo, drqInfo.getqType());
			// 内部响应后事件
			if( !StringTool.isNullOrEmpty(  service.getEvtReturnEnd() ) ){
				// The post-response event runs after the send: the service's event first, then the
				// DTA's.
				Expr.calc( service.getEvtReturnEnd() , dtaInfo.getTpId() , 0 );
				TransLog.getInstance().info("目的DTA内部响应后事件，表达式["+service.getEvtReturnEnd()+"]");
			}else{
				if( !StringTool.isNullOrEmpty(  dta.getDtaParm().getEvtReturnEnd() ) ){
					Expr.calc( dta.getDtaParm().getEvtReturnEnd() , dtaInfo.getTpId() , 0 );
					TransLog.getInstance().info("目的DTA内部响应后事件，表达式["+dta.getDtaParm().getEvtReturnEnd()+"]");
				}
			}
		}
		
		TransLog.getInstance().info("目的DTA发送内部响应结束");
	}
	
	/**
	 * 发送内部请求
	 */
	private boolean sendInnerReq() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DrqMsgInfo drq = dtaInfo.getDrqInfo();
		// dsvcFlag 1 marks a reversal. It starts a fresh log head and, further on, skips data
		// mapping.
		if( drq.getDsvcFlag()==1 ){
			TransLog.getInstance().writeLogHead();
			TransLog.getInstance().info("冲正交易开始");
		}
		TransLog.getInstance().info("源DTA发送内部请求开始");
		
		String dtaName = "";
		String tpId = dtaInfo.getTpId();
		
		boolean checkFaults = false;
		ESAdmin admin;
		//生成流水号
		try {
			dtaName = drq.getSdtaName();
			admin = PoolOperate.getParmPool().getEsadmin();
			
			// An empty request id is filled with the source sequence that handMsg copied from the
			// transaction sequence.
			if(StringTool.isNullOrEmpty(drq.getReqId()))
				drq.setReqId(drq.getsDtaSeq());
			
		} catch (Exception e) {
			drq.setDrqErrNo(2);	
			
			e.printStackTrace( BaseLog.getExpOut() );
			new ErrLog().errlog("10000", new Object[]{e.getMessage()});
            TransLog.getInstance().error(e.getMessage());
            return false;
		}
		// 进行路由计算
		try {
			// Route computation runs before any downstream pool is requested, so a failure here
			// returns false with error number 2 and 11210 logged and leaves no pool to give back.
			ComputeRoute computeRoute = new ComputeRouteImp();
		
			computeRoute.computeRouteForDRQ(admin, drq, tpId);
		} catch (Exception e) {
			drq.setDrqErrNo(2);	
			e.printStackTrace( BaseLog.getExpOut() );
			new ErrLog().errlog("11210", new Object[]{dtaName});
			
			return false;
		}
		
		
		// This requests a type-3 downstream pool, recorded in both DtaInfo and the DRQ. A failed
		// timeout check gives it back immediately.
		String cpId = DataPoolManager.requestEpId(3,dtaName);    //请求输入数据池
		dtaInfo.setCpId(cpId);
		drq.setCpId(cpId);
		
		/* 检查目的DTA/服务的超时时间与本服务的超时时间是否充足
		 * 如果不够，则不发送该请求
		 * */
		boolean tempFlag = checkTimeOut(drq);
		TransLog.getInstance().info("检查超时时间是否充足 ["+tempFlag+"]");
		if( !tempFlag ){
			drq.setDrqErrNo(2);
			DataPoolManager.restoreEpId(cpId);
			return false;
		}
		
		
		//异步服务或者冲正交易，不进行map处理
		if(drq.getSrcType() != 3&& drq.getDsvcFlag()!=1){
			//mapping处理
			boolean bCrossVer;
		
		
			// Mapping runs only for non-asynchronous requests (source type other than 3) that are
			// not reversals. It maps between the transaction pool and the downstream pool, and a
			// false result throws 11221, which handMsg's catch handles.
			bCrossVer = (new DataMapImpl()).processDataMap(tpId, dtaInfo.getCpId(), 
					drq.getSrcType(),
					drq.getDstType(), 
					drq.getSdtaName(),
					drq.getdDtaName(),
					drq.getSvcName(),
					drq.getDsvcName(),
					1,
					drq.getDepVersion()
					);
		
			// This throw is outside every try in this method, so it reaches handMsg directly
			// instead of returning false.
			if (!bCrossVer) {
				throw new BaseException("11221", 
						new Object[]{drq.getSdtaName(),drq.getSvcName(),drq.getdDtaName(),drq.getDsvcName()});
			}
		}

		
		try {
			
			if(drq.getDsvcFlag()!=1) {
			}
			
			//如果需要事务
			if(drq.getTransportFlag()!=1 && drq.getAckFlag()!=1) {
				//计算新的超时时间
				if(drq.getTimeOut()!=0){
					// If neither the transport flag nor the ack flag is 1, the timeout is reduced
					// by how long the service has run: 30000 ms with 5000 ms spent leaves 25000. A
					// timeout of 0 stays 0.
					long dtaRunTime = System.currentTimeMillis() - drq.getSsvcBegtime();	//dta服务已经运行的时间
					long time = drq.getTimeOut() - dtaRunTime;
					TransLog.getInstance().info("计算剩余时间["+time+"]");
					drq.setTimeOut(time);
					TrcLog.log("DtaService.log", "超时时间---"+time);
				}
			}
			checkFaults = true;
			
			//判断源DTA所在机器与目的DTA所在机器是否相同
			String dMachine = drq.getdMachnName();
			String sMachine = drq.getSmachnName();
			// Machine names are compared after trimming. A different destination machine gets the
			// downstream pool serialized into the DRQ buffer.
			if(dMachine.trim().equals(sMachine.trim())){
				drq.setSameMachineFlag(true);
			}else{
				//不同机器，需要发送包
				drq.setSameMachineFlag(false);
				byte[] buff = EPOper.epToBuf(drq.getCpId());
				drq.setSdoBuffer(buff);
			}
			
			tempFlag=true;
			
			try {
				//调用DRQ服务，同机器且需应答时复制数据池
				short queueType = 1;		//发送load
				// On the same machine with the ack flag set, the DRQ gets a fresh copy of the
				// downstream pool, while DtaInfo's cpId still names the earlier pool.
				if(drq.isSameMachineFlag()&&drq.getAckFlag()==1){
					cpId = DataPoolManager.requestEpId(3, dtaInfo.getDtaName());
					DataPool.copyPool(drq.getCpId(), cpId);
					drq.setCpId(cpId);
				}
				// A false send returns false. The finally block then removes this reqId's entry
				// from the source DTA's transaction map.
				if(!DRQ.sendData(drq, queueType)){
					TransLog.getInstance().info("向队列加放消息结果状态 [false ]");
					tempFlag = false;
					return false;
				}
				TransLog.getInstance().info("向队列加放消息结果状态 [true ]");
			} catch (Exception e) {
				tempFlag=false;
	            
				// On an exception, the pool id held in cpId is reset before the failure is wrapped
				// and handled by the outer catch.
				if(cpId!=null)
					DataPoolManager.resetEpId(cpId);
				throw new BaseException(e);
			} finally{
				// Every failed send removes the entry under reqId from the source DTA's tranInfo
				// map.
				if(!tempFlag && drq.getCpId()!=null )
					(RuntimePool.getInstance().getDtaInfoHashMap().get(drq.getSdtaName())).getTranInfoMap().remove(drq.getReqId());
			}
			
			drq.setSvcName(drq.getSvcName());
			return true;
		}catch ( Exception e) {
			// Failures are logged and become false, which handMsg turns into a 10000 failure.
			if( drq.getDrqErrNo() == 0 ){
				drq.setDrqErrNo(2);
			}
			e.printStackTrace(  BaseLog.getExpOut() );
			new ErrLog().errlog("10000" , new Object[]{"内部请求失败："+e.getMessage()} );
			
			TransLog.getInstance().error(   "内部请求失败："+e.getMessage() );
		}
		return false;
	}

	
	private void initArgs(DtaInstInfo instInfo) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// A missing slot fails with 11240 before any pool or sequence is taken.
		if(instInfo==null)
			throw new BaseException("11240", new Object[]{dtaInfo.getDtaName()});
		// The slot is marked busy with its start time and the current thread id.
		instInfo.setBeginTime( System.currentTimeMillis() );
		instInfo.setDtaInstState(DtaInstInfo.BUSY);
		instInfo.setThreadId(Thread.currentThread().getId());
		
		LocalInfo localInfo = RuntimePool.getInstance() .getPlatPubInfo()
										.getLocalInfo();
		// The resource and parameter versions current at start are copied into both DtaInfo and
		// the new DrqMsgInfo.
		String currResVersion = localInfo.getCurResNewVer();
		String currParmVersion = localInfo.getCurParNewVer();
		// 处理DTA开始时间
		dtaInfo.setDtaBegTime(System.currentTimeMillis());
		// 设置资源版本号
		dtaInfo.setDepVersion(currResVersion);
		// 刷新当前dta运行使用参数版本
		dtaInfo.setParVersion(currParmVersion);
		
		//获取节点名
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		String nodeId = admin.getMachParm(machineName).getNodeId();
		dtaInfo.setNodeName(nodeId);
		
		// The transaction sequence is drawn per node id; handMsg later copies it into the DRQ, and
		// below it is written to __ESWT_SEQ for services.
		String seqNo = StarringSeq.getTranSeq(nodeId);
		dtaInfo.setSeqNo(seqNo);
		
		DrqMsgInfo drq = new DrqMsgInfo();
		dtaInfo.setDtaName(dtaName);
		drq.setSsDtaName(dtaInfo.getDtaName());
		drq.setDepVersion(currResVersion);
		drq.setParVersion(currParmVersion);
		
		// This requests the type-1 transaction pool for this message. Depending on the path, it is
		// given back by handMsg, by cycleExecute's catch, or by cycleExecute's finally.
		String tpId = DataPoolManager.requestEpId(1, dtaName);
		dtaInfo.setTpId(tpId);
		dtaInfo.setInstId(instInfo.getInstId());
		drq.setSinstId(instInfo.getInstId());
		dtaInfo.setMachineName(machineName);
		dtaInfo.setDrqInfo(drq);
		dtaInfo.setDtaName(dtaName);
		dtaInfo.setDtaType(3);
		
		//设置ESWT_SEQ可供服务使用
		EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ESWT_SEQ", seqNo);
		
		TransLog.getInstance().writeLogHead();
		TransLog.getInstance().info("服务前数据初始化:TpId["+dtaInfo.getTpId()+"] CpId["+dtaInfo.getCpId()+"]");
	}

	
	private void parseFmt(SocketClient client) {
		// A heartbeat matched by expression returns before any event, timeout setup or parsing.
		if(dealHeartExpr()){
			return;
		}
		String svcName="";
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, DtaInfo.getInstance()
				.getDtaName());

		// 前事件
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String beforeEvent = dta.getDtaParm().getEvtIprtcfmtBegin();
		if (!StringTool.isNullOrEmpty(beforeEvent)) {
			TransLog.getInstance().info("解析协议报文前事件，表达式[" + beforeEvent + "]");
			Expr.calc(beforeEvent, dtaInfo.getTpId(), 0);
		}
        //设置读超时
		try {
			// The socket read timeout uses the DTA's seconds; 30 becomes 30000 ms.
			client.getSocket().setSoTimeout(
					dta.getDtaParm().getTimeOut() * 1000);
		} catch (SocketException e) {
			throw new BaseException("10000",e);
		}
		try{
			parsePrtcFormat(0);//解析协议报文
		}catch(Exception e){
			// Any protocol parse failure makes the link manager reconnect the client before the
			// failure propagates.
			LinkManager.getInstance().reConnection(client);
			throw e;
		}
		
		//报文长度为0时直接返回
		int length = (Integer) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH");
		// A zero-length body returns before the post-parse event and before isReq is evaluated;
		// handMsg then treats it as a heartbeat.
		if(length==0){
			return;
		}
        // 后事件
		String endEvent = dta.getDtaParm().getEvtIprtcfmtEnd();
		if (!StringTool.isNullOrEmpty(endEvent)) {
			TransLog.getInstance().info("解析协议报文后事件，表达式[" + endEvent + "]");
			Expr.calc(endEvent, dtaInfo.getTpId(), 0);
		}
		// The body and its length are copied to the __ITEMDATA fields that parseTranFormat reads
		// for index 0.
		EPOper.copy(dtaInfo.getTpId(), dtaInfo.getTpId(),
				"__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA");
		EPOper.copy(dtaInfo.getTpId(), dtaInfo.getTpId(),
				"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
		// 根据配置判断是否为请求
		isReq = (Boolean) Expr.calc(dta.getDtaParm().getIsReqExpr(),
				dtaInfo.getTpId(), 0);
		
		// isReq has just been set from the DTA expression. The heartbeat fallback in
		// parsePrtcFormat sets heartbeatFlag without throwing, so it is checked here before any
		// service lookup.
		if(heartbeatFlag){
			return;
		}
		
		//获取内部服务码并检查服务状态
		int state=-1;
		String outerSvcName = "";
		try{
			//获取交易的番号，将外部服务码转为内部服务码
			svcName = (String)EPOper.get(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME");
			outerSvcName = svcName;
			// The external code read from the message is replaced by the internal code, and the
			// internal code is written back to the same pool field.
			svcName = getInnerSvcName(svcName);
			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
		}catch(BaseException e){
			throw e;
		}catch ( Exception e) {
			throw new BaseException("10000" ,e, 
					new Object[]{"处理请求报文组requestFormat失败"});
		}
		
		// An unknown external code converts to empty and fails with 10001.
		if(StringTool.isNullOrEmpty(svcName))
			throw new BaseException("10001", 
					new Object[]{"处理请求报文时,外部服务码["+outerSvcName+"]对应的内部服务码"});
		
		try{
			// A missing DtaRunInfo or ServiceCountInfo makes this lookup fail with 10000 and the
			// failure's message.
			DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName());
			ServiceCountInfo svcInfo = dtaRunInfo.getSrvInfoHashMap().get(svcName);
			state = svcInfo.getState();
		} catch (Exception e) {
			throw new BaseException("10000" ,e,
					new Object[]{"处理请求报文时获取服务["+svcName+"]的状态失败:"+e.getMessage()});
		}
		
		TransLog.getInstance().info("检查服务状态，状态["+((state==0)?"停止":"运行")+"]");
		// State 0 is logged as stopped and rejects the message with 11232.
		if(state==0){
			throw new BaseException("11232",new Object[] {dtaInfo.getDtaName(),svcName});
		}

		try {
			
			//将input服务名重新放入公共数据包，供后面使用。
			dtaInfo.setSvcName( svcName );
			//获取service信息
			Service service =(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,svcName); 
			// 获取交易报文组(可能有多个)
			ArrayList<IFmtGrp> iGrounp = (ArrayList<IFmtGrp>) service.getiFmtGList();
			// 当前节点存在此对象，解析交易报文组
			if (iGrounp.size() > 0) {
				// When the service defines format groups, they replace the single-format parse; a
				// heartbeat seen during them ends parsing.
				parseFormatGroup(dtaInfo.getDtaName(), iGrounp);
				if(heartbeatFlag){
					return;
				}
			} // 解析交易报文
			else {
				String tranFmt = null;
				// The request and response branches choose the same way: the service's format
				// first, then the DTA's, and neither set fails with 11004.
				if( isReq ){	//请求rsp_request
					tranFmt = service.getiFmt();
					if (StringTool.isNullOrEmpty(tranFmt))
					{
						tranFmt = dta.getDtaParm().getiFmt();
						if (StringTool.isNullOrEmpty(tranFmt)) {
							throw new BaseException("11004",new Object[] { tranFmt });
						}	
					}
				}
				else{		//响应response
					tranFmt = service.getiFmt();
					if (StringTool.isNullOrEmpty(tranFmt))
					{
						tranFmt = dta.getDtaParm().getiFmt();
						if (StringTool.isNullOrEmpty(tranFmt)) {
							throw new BaseException("11004",new Object[] { tranFmt });
						}	
					}
				}
				parseTranFormat(tranFmt, 0);
			}
		} catch(BaseException e){
			throw e;
		}catch ( Exception e) {
			throw new BaseException("10000" ,e, 
					new Object[]{"处理请求报文组requestFormat失败:"+e.getMessage()});
		} finally {
			// The internal code is written back even when parsing fails; handMsg's post-receive
			// event reads this field.
			EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);		//写入DC中
		}
	}

	/**
	 * 外部服务码转内部服务码
	 * 
	 * @param svcName 外部服务码
	 * @return 内部服务码，未找到时为空串
	 */
	private String getInnerSvcName(String svcName)
	{
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		// The map's keys are internal codes and its values are external codes, where an empty
		// value means the external code equals the key. With {S001→8001, S002→""}, 8001 gives
		// S001, S002 gives S002, and 9999 gives "". If two keys share an external code, the first
		// in iteration order wins.
		Map<String, String> map = dta.getSrvCodeMap();
		String key = "";
		String value = "";
		Iterator<String> keys = map.keySet().iterator();
		while (keys.hasNext()) {
			key = keys.next();
			value = map.get(key);
			if(StringTool.isNullOrEmpty(value))
				value = key;
			// A match leaves key set and stops; otherwise key is cleared, so finishing the loop
			// without a match returns an empty string.
			if (value.equals(svcName))
				break;
			else
				key = "";
		}
		TransLog.getInstance().info("外部服务码转内部服务码,外部服务码["+svcName+"]，内部服务码["+key+"]");
		return key;
	}
	/**
	 * 解析协议报文
	 * @param idx 报文组序号
	 * @throws BaseException
	 */
	private void parsePrtcFormat(int idx) {
		// Stored in the field so that parseTranFormat can reuse it.
		abstractFormatRegister=(IFormatRegister) SpringUtil.getBean("abstractFormatRegister");
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, DtaInfo.getInstance()
				.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		String iPrtFmt = dtaParam.getiPrtcFmt();
        byte data[] = null;
		String FG_BEGIN = "__FormatGroup_Begin";
			// 解析协议报文
			TransLog.getInstance().info("解析协议报文:" + iPrtFmt);
			// While platformStatus is 0, a source DTA with the request role or a destination DTA
			// with the response role is rejected with 10008.
			if (DtaRunInfo.platformStatus == 0) {
				if ((dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_SOUR && dta.getDtaParm()
						.getRoleType() == SystemParameter.DTAPARM_ROLETYPE_REQ)
						|| (dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES && dta
								.getDtaParm().getRoleType() == SystemParameter.DTAPARM_ROLETYPE_RSP)) {
					throw new BaseException("10008");
				}
			}
			String tpId = DtaInfo.getInstance().getTpId();
			InputStreamBuffer buffer = null;
			InputStream input=null;
			PushbackInputStream pushbackInput = null;
			try {
				// 报文头的起始串
				String begin = dtaParam.getfMTRecvBegin();
				// The begin marker is turned into bytes as ISO-8859-1, one byte per character.
				byte[] dlmtByte = null;
				if (!StringTool.isNullOrEmpty(begin))//如果开始不为空
					dlmtByte = begin.getBytes("iso8859-1");
				// 解析协议报文格式
				if (!StringTool.isNullOrEmpty(iPrtFmt)) {
					// Without a protocol format name, the else below throws 11270 inside this try,
					// so that failure also reaches the heartbeat fallback.
					input=client.getInputStream(dtaParam.getTimeOut()*1000);
					if (dlmtByte != null) {
						// A separate buffer over the same stream skips to the begin marker; if the
						// marker is not found, the parse fails with 11230.
						IBuffer inBuffer=new InputStreamBuffer(input);
						if(!inBuffer.skipTo(dlmtByte))//跳到开始标志位
							throw new BaseException("11230", new Object[]{iPrtFmt,begin});
					}
	                // The mark lets the bytes read after it be taken back, both for the
	                // raw-message log and for the heartbeat retry.
	                buffer = new InputStreamBuffer(input);
	                buffer.mark(FG_BEGIN);//记录数据游标
	                
				//提取组报文属性，准备解析组
				FormatParam param = new FormatParam();
				param.setFormatName(iPrtFmt);
				param.setEpId(tpId);
				param.setGroupId(idx);
				param.setFormatRegister(abstractFormatRegister);
				param.setSerialization(new StandardSerialization());
				
				// Buffer-aware formats parse from the marked buffer; any other format parses
				// straight from the input stream.
				if(abstractFormatRegister.getFormat(param) instanceof IBufferFormat)
					((IBufferFormat)abstractFormatRegister.getFormat(param)).IOFParseFmt(buffer, null, null, null, param);
				else
					abstractFormatRegister.getFormat(param).IOFParseFmt(input,param);
	                IBuffer dataBuf =  buffer.getBuffer(FG_BEGIN);
					data = dataBuf.getAllData();
				}
				else
					throw new BaseException("11270");
			} catch (Exception e) {
				// The heartbeat format is chosen by the isReq field, which for index 0 still holds
				// false or an earlier message's value, because parseFmt sets it only after this
				// returns.
				HeartbeatFMT heart=dta.getDtaParm().getHeartbeatFMT();
				String heartFmt="";
				if(isReq){
					if(heart!=null){
						heartFmt=heart.getRequestHeartbeatFmt();
					}
					
				}
				else{
					if(heart!=null){
						heartFmt=heart.getResponseHeartbeatFmt();
					}
				}
				// With no heartbeat format configured, the failure is wrapped as 11241 with the
				// DTA and service names.
				if(StringTool.isNullOrEmpty(heartFmt)){
					throw new BaseException("11241", e, 
							new Object[]{DtaInfo.getInstance().getDtaName(),DtaInfo.getInstance().getSvcName()});
				}else{ 
						try{
							//心跳报文解析
							   if(null!=buffer){
							        //数据归位
					                IBuffer dataBuf =  buffer.getBuffer(FG_BEGIN);
									data = dataBuf.getAllData();
									// The bytes consumed since the mark are pushed back, so the
									// heartbeat format reads the same message from its start. This
									// cast requires the client stream to be a PushbackInputStream.
									pushbackInput = (PushbackInputStream) input;
					                if(data != null){
					                	pushbackInput.unread(data, 0, data.length);
					                }
									buffer = new InputStreamBuffer(pushbackInput);
					                buffer.mark(FG_BEGIN);
					                FormatParam param = new FormatParam();
									
									//获取组报文属性
									param.setFormatName(heartFmt);
									param.setEpId(tpId);
									param.setGroupId(idx);
									param.setSerialization(new StandardSerialization());
									
									TransLog.getInstance().info("解析心跳报文:" + heartFmt);
									abstractFormatRegister.getFormat(param).IOFParseFmt(pushbackInput, param);
							   }
								// The flag is set even when no buffer was created, which happens
								// when the failure came before the stream was wrapped.
								heartbeatFlag=true;
								}catch(BaseException be){
									throw be;
								} catch (Exception e2) {
									throw new BaseException("11000",e2, 
											new Object[]{"心跳报文："+heartFmt});
								}
						}
	 
			} finally {
	
				// The raw bytes, either the protocol message or the pushed-back heartbeat bytes,
				// are logged with a null service name and the DTA's protocol type.
				if (data != null)
				{
					ExtCmLog log = new ExtCmLog();
					String dtaName = null;
					String svcName = null;
					int commType = 0;
					if (dta.getDtaParm() != null)
					{
						dtaName = dta.getDtaParm().getName();						
						commType = dta.getDtaParm().getProtocolType();
					}
					
					log.writeTranLog(2, dtaName, svcName, "",
							DtaInfo.getInstance().getThirdIp(), 
							DtaInfo.getInstance().getThirdPort(), data, commType);
				}
			}
	}

	/**
	 * 解析交易报文组
	 * @param epID
	 * @param list 报文组列表
	 * @throws BaseException
	 */
	private void parseFormatGroup(String epID, ArrayList<IFmtGrp> list) {
		IFmtGrp iFmtGrp;

		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpId = dtaInfo.getTpId();
		String cycleNumStr;
		String cycleCondStr;
		String tempElement;
		for (IFmtGrp item : list) {
			iFmtGrp = item;
			
			// Each group loops by a count expression, by a condition, or not at all, and retCycle,
			// if set, receives how many passes ran.
			cycleNumStr = iFmtGrp.getCycle();
			cycleCondStr = iFmtGrp.getCycleCond();
			tempElement = iFmtGrp.getRetCycle();
			
			//判断是否按次数循环
			if ( !StringTool.isNullOrEmpty(cycleNumStr)) {
					//循环次数需要确定
				int cycleNum = (Integer) Expr.calc(cycleNumStr, tpId,0);
				int i = 0;
				try {
					// A count of 3 parses indexes 0, 1 and 2 and then stores 3 in retCycle. A
					// heartbeat returns before the count is stored.
					for (i = 0; i < cycleNum; i++) {
						parseFormat(tpId, iFmtGrp, i);
						if(heartbeatFlag)
							return;
					}
				} catch (BaseException e) {
					throw e;
				} catch (Exception e) {
					throw new BaseException("11000",
							new Object[] { "解析报文组异常" ,e });
				}
				// i equals cycleNum here, because only a heartbeat return or an exception leaves
				// the loop early.
				if (!StringTool.isNullOrEmpty(tempElement)) {
					EPOper.put(tpId, tempElement, i);
				}
			} 
			//判断是否按条件循环
			else if (!StringTool.isNullOrEmpty(cycleCondStr)) {
				int i = 0;
				// The condition loop starts at index 0 and stores its own running count.
				cycleFmt(iFmtGrp, i);
			}
			//按普通方式处理 
			else {
				int i = 0;
				// A group without a loop is parsed once at index 0, and retCycle records it as one
				// pass.
				parseFormat(epID, iFmtGrp, i);
				//单个报文组需要设置0体现为1
				if (!StringTool.isNullOrEmpty(tempElement)) {
					EPOper.put(tpId, tempElement, 1);						
				}
			}
		}

	}

	/**
	 * The loop ends when the condition is false. Each pass stores the running count, so a 5-pass
	 * loop leaves 5 in retCycle.
	 */
	private void cycleFmt(IFmtGrp iFmtGrp, int i) {
		String tpId = DtaInfo.getInstance().getTpId();
		String cycleCondStr = iFmtGrp.getCycleCond();
		String tempElement;
		if (!StringTool.isNullOrEmpty(cycleCondStr)) {
			// The condition is evaluated before each pass, so if it is false at first, nothing is
			// parsed and retCycle is left untouched.
			boolean flag = (Boolean) Expr.calc(cycleCondStr, tpId, 0);
			while (flag == true) {

				DtaInfo dtaInfo = DtaInfo.getInstance();

				// Each pass rewrites the service name into the pool and sets DtaInfo's index to
				// the pass number before parsing.
				EPOper.put(dtaInfo.getTpId(),
						"__GDTA_FORMAT[0].__GDTA_SVCNAME", 
						dtaInfo.getSvcName());		//写入DC中
				dtaInfo.setIndex(i);
				parseFormat(tpId, iFmtGrp, i);
				if(heartbeatFlag)
					return;

				i = i + 1;
				// The count is stored after each pass, so if a later pass fails, retCycle still
				// holds the passes completed.
				tempElement = iFmtGrp.getRetCycle();
				if (!StringTool.isNullOrEmpty(tempElement)) {
					EPOper.put(tpId, tempElement, i);
				}
				flag = (Boolean) Expr.calc(cycleCondStr, tpId, 0);
			}

		}
	}
	/**
	 * @param epID
	 * @param iFmtGrp 报文组
	 * @param idx 报文组序号
	 */
	private void parseFormat(String epID, IFmtGrp iFmtGrp, int idx) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpId = dtaInfo.getTpId();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, DtaInfo.getInstance()
				.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		String fmtStr = iFmtGrp.getmFmt();
		// Index 0 reuses the protocol message parseFmt already read. Each later index reads
		// another protocol message from the socket into __GDTA_FORMAT[idx], running the protocol
		// events around it, before its transaction format is parsed.
		if (idx != 0) {
			// 前事件
			String beforeEvent = dtaParam.getEvtIprtcfmtBegin();
			if (!StringTool.isNullOrEmpty(beforeEvent)) {
				TransLog.getInstance().info(
						"解析协议报文前事件，表达式[" + beforeEvent + "]");
				Expr.calc(beforeEvent, tpId, 0);
			}
			parsePrtcFormat(idx);
			// 后事件
			String endEvent = dtaParam.getEvtIprtcfmtEnd();
			if (!StringTool.isNullOrEmpty(endEvent)) {
				TransLog.getInstance().info(
						"解析协议报文后事件，表达式[" + endEvent + "]");
				Expr.calc(endEvent, tpId, 0);
			}
			if(heartbeatFlag)
				return;
		}
		//解析交易报文
		parseTranFormat(fmtStr,idx);
		
	}

	private void parseTranFormat(String iprtFmt,int idx) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpId = dtaInfo.getTpId();
		// The DTA is looked up by this class's dtaName field, while the service is looked up under
		// DtaInfo's DTA name.
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
		DtaParam dtaParam = dta.getDtaParm();
		Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,dtaInfo.getSvcName());
		
		// 解析交易报文前事件
		String beginEvent = service.getEvtIfmtBegin();
		// The service's before-parse event is used first; the DTA's is the fallback.
		if( StringTool.isNullOrEmpty( beginEvent) ){
			beginEvent = dtaParam.getEvtIfmtBegin();
		}
		if( !StringTool.isNullOrEmpty(beginEvent) ){
			Expr.calc( beginEvent , tpId , 0 );
			TransLog.getInstance().info("解析交易报文前事件，表达式["+beginEvent+"]");
		}
        		
		// The body and its length are read at this group index. A null body or an empty format
		// name skips parsing, but the end event still runs.
		byte[] bytes= (byte[])EPOper.get(tpId,"__GDTA_FORMAT[" + idx + "].__ITEMDATA");
		int len=(Integer) EPOper.get(tpId, "__GDTA_FORMAT[" + idx + "].__ITEMDATA_LENGTH");
		if(null!=bytes&&!StringTool.isNullOrEmpty(iprtFmt)){
			// DRQ流水
			try {
				// A failure to update the receive statistics is logged as 11216 and does not stop
				// parsing.
				long serialNumber = 12345678;			//流水号
				DtaRunProcess.updateRecStat(dtaName, serialNumber, 1, len);
			} catch (Exception e1) {
				new ErrLog().errlog("11216", new Object[] { dtaName });
			}
		
			FormatParam param = new FormatParam();
			
			//获取组报文属性
			param.setFormatName(iprtFmt);
			param.setEpId(tpId);
			param.setGroupId(idx);
			param.setFormatRegister(abstractFormatRegister);
			param.setSerialization(new StandardSerialization());
			param.setRootFlag(true);
			IFormat fmt= abstractFormatRegister.getFormat(param);
		
			// Formats of this class are called with a null IFML instead of the body bytes.
			if(fmt instanceof SignFmlMessageFormat){//FML签名挡板
				IFML  fs = null;
				((SignFmlMessageFormat)fmt).IOFParseFmt(fs,param);
			}else {
				try {
					TransLog.getInstance().info("解析交易报文:" + iprtFmt);
					fmt.IOFParseFmt(bytes,0,len, param);
				}catch(BaseException e){
					// For a response that fails to parse, the DTA's error format is tried over the
					// whole byte array before the original failure is rethrown. If the error
					// format also throws, its failure propagates instead.
					boolean isReq = (Boolean) Expr.calc(dta.getDtaParm().getIsReqExpr(), tpId, 0);
					if(!isReq){
						String errFmt = dtaParam.getErrFmt();
						if(!StringTool.isNullOrEmpty(errFmt)){
							param.setFormatName(errFmt);
							abstractFormatRegister.getFormat(param).IOFParseFmt(bytes,0,bytes.length, param);
						}
					}
					throw e;
				} catch (Exception e) {
					new ErrLog().errlog("11000",
							new Object[] { "交易报文：" + iprtFmt });
					boolean isReq = (Boolean) Expr.calc(dta.getDtaParm().getIsReqExpr(), tpId, 0);
					if(!isReq){
						String errFmt = dtaParam.getErrFmt();
						if(!StringTool.isNullOrEmpty(errFmt)){
							param.setFormatName(errFmt);
							abstractFormatRegister.getFormat(param).IOFParseFmt(bytes,0,bytes.length, param);
						}
					}
					throw new BaseException("11000", e, new Object[] { "交易报文：" + iprtFmt });
				}
			}
		}

		// The after-parse event follows the same order: service first, then DTA.
		String endEvent =  service.getEvtIfmtEnd();
		if( StringTool.isNullOrEmpty( endEvent) ){
			endEvent = dtaParam.getEvtIfmtEnd();
		}
		if( !StringTool.isNullOrEmpty(endEvent) ){
			TransLog.getInstance().info("解析交易报文后事件，表达式["+endEvent+"]");
			Expr.calc( endEvent , tpId , 0 );
		}
		
	}

	/***
	 * @param drq
	 * 服务超时判断
	 * @return
	 */
	private boolean  checkTimeOut( DrqMsgInfo drq) {
		ServiceCountInfo serviceConuntInfo = null;
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String dtaName = dtaInfo.getDtaName();
		String svcName = dtaInfo.getSvcName();
		
		long timeOut=0;
		long timeEndTemp = 0;
		long timeTemp=0;
		long leaveTimeOut=0;
		
		try {
			// getTimeOut returns seconds, which are turned into ms here; 21 becomes 21000.
			timeOut = getTimeOut( drq )*1000;
			TrcLog.log("timeOut.log", "timeOut:"+timeOut);
	
		} catch (Exception e) {
			
			e.printStackTrace( BaseLog.getExpOut() );
			new ErrLog().errlog("10000" , new Object[]{"getTimeOut()失败," + e.getMessage(),e} );
			TransLog.getInstance().error( "getTimeOut()失败," + e.getMessage() );
			return false;
		}
		
		timeEndTemp = System.currentTimeMillis();
		timeTemp = timeEndTemp - drq.getSsvcBegtime();
		TrcLog.log("timeOut.log", "timeTemp:"+timeTemp);
	
		// Timeout and elapsed time are both in milliseconds. For example, 30 s gives 30000, and
		// after 12000 ms elapsed 18000 remain. No remaining time fails with 11211, unless the
		// timeout is 0, which means no limit.
		leaveTimeOut = timeOut - timeTemp;
		
		TrcLog.log("timeOut.log", "leaveTimeOut:"+leaveTimeOut);
	
		if( timeOut!=0 && leaveTimeOut<=0 ){
			new ErrLog().errlog("11211" , new Object[]{dtaName});
			return false;
		}
		
		
		//将计算出的超时时间放到DRQ消息当中 
		drq.setTimeOut(timeOut);
	
		//如果超时时间为0，则认为拥有无穷时间，可以执行
		//因此不再进行下一步，直接返回
		if(timeOut == 0 ){
			return true;
		}
		
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		serviceConuntInfo = dtaRunInfo.getSrvInfoHashMap().get(svcName);
		// Without counters for this service, the request is refused.
		if(serviceConuntInfo==null){
			new ErrLog().errlog("10001",new Object[]{"serviceConuntInfo"});
			return false;
		}
		
		// The load-based check applies only after more than 50 transactions with at least one
		// success; otherwise the request is allowed.
		if( serviceConuntInfo.getTranNum()>50 && serviceConuntInfo.getSucessdNum()>0 ){
			float chkTime = 0;
			float minTime ;
			
			chkTime = leaveTimeOut;
			
			if( chkTime>0 )//若剩余时间大于零，则在原来的剩余时间上加1
				chkTime += 1;
			
			if( serviceConuntInfo.getTranNum()>50 && serviceConuntInfo.getSucessdNum()!=0  ){
				 // This estimates the time one call needs from four times the minimum plus twice
				 // the average, divided by 12. With a minimum of 100 and an average of 1000, it
				 // gives (400+2000)/12 = 200.
				 minTime =
						(serviceConuntInfo.getMinProcessTime() * 4 + 2 * serviceConuntInfo.getProcessTime() / serviceConuntInfo.getTranNum())/12.0f;
			}else{
				minTime = -0.00005f;
			}
			// The estimate is capped at the minimum processing time, so the 200 above becomes 100.
			if(minTime>serviceConuntInfo.getMinProcessTime() )
				minTime = serviceConuntInfo.getMinProcessTime();
			//若剩余时间为0，则可以一直发送
			if(chkTime==0)
				return true;
			
			//若剩余时间超过总时间，允许继续发送
			if( timeOut>0 && chkTime>timeOut ){
				// The next checks allow a send when the estimate exceeds half of the remaining
				// time. With 40 ms left and an estimate of 100, the ratio is 2.5 and chkTime 41 is
				// above 8, so the send is allowed.
				return true;
			}
			//剩余时间大于0且最小处理时间占剩余时间的50%以上，允许继续发送
			if( leaveTimeOut>0 && minTime/leaveTimeOut>0.5 && chkTime>leaveTimeOut*0.2 ) {
				return true;
			}
			
			//剩余时间为负数
			if( chkTime<0 )
				return false;
			
			// Otherwise the send is refused only when the remaining time plus 1 is below half the
			// estimate.
			if( chkTime<minTime*0.5 )
				return false;
			else
				return true;
		}
		else
			return true;
	}
	
	/*****
	 * 获取服务的超时时间
	 * @param drq
	 * @return
	 */
	private long getTimeOut(DrqMsgInfo drq) {
		// The source type chooses where the timeout comes from: 2 reads a service logic and 1
		// reads a service, both under the source DTA, and both need non-empty names or fail with
		// 10001.
		int type = drq.getSrcType();
		Service service = null;
		SvcLogic srcService=null;
		long timeOut=0;
		try {
			boolean isDst = false;			//判断是否考虑目的服务的超时时间
			if( type == 2 ) {
				
				if( StringTool.isNullOrEmpty( drq.getSdtaName() ) ){
					throw new BaseException("10001", new Object[]{"drq.getSdtaName()"});
				}
					
				if( StringTool.isNullOrEmpty( drq.getSvcName() ) ){
					throw new BaseException("10001", new Object[]{"drq.getSvcName()"});
				}
					
				
				srcService = (SvcLogic) PoolOperate.getResData(drq.getSdtaName(),PoolOperate.LOGIC,
						drq.getSvcName());		
				
				isDst = srcService.isDestTimeOut();
			}

			else if( type == 1 ) {
				
				if( StringTool.isNullOrEmpty( drq.getSdtaName() ) ){
					throw new BaseException("10001", new Object[]{"drq.getSdtaName()"});
				}
					
				if( StringTool.isNullOrEmpty( drq.getSvcName() ) ){
					throw new BaseException("10001", new Object[]{"drq.getSvcName()"});
				}
					
				
				service = (Service) PoolOperate.getResData(drq.getSdtaName(),PoolOperate.SERVICE,DtaInfo.getInstance().getSvcName());		
				
				isDst = service.isDestTimeOut();
			}
			
			// Source type 3 always uses the destination's timeout.
			if(type == 3)
				isDst=true;
			TrcLog.log("timeOut.log", "isDst:"+isDst);
			if( isDst ) {
				
				// When the destination is considered, its service or logic timeout is used first
				// and its DTA or ALA timeout second, each plus 1 second; a destination service of
				// 20 gives 21.
				String dName = drq.getdDtaName();
				String svcName = drq.getDsvcName();
				
				//考虑目的服务的超时时间
				if( drq.getDstType() == 1 ){
					Service dstService = (Service) PoolOperate.getResData(dName,PoolOperate.SERVICE,svcName);
					
					timeOut = dstService.getTimeOut();
					
					// A destination timeout of 0 falls through to the next level and, if every
					// level is 0, to the source's own timeouts below.
					if( timeOut>0 )
						return timeOut+1;
					
					//若服务时间未设置，设置DTA级时间
					DtaParam dstDta = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dName)).getDtaParm();
					long temp = dstDta.getTimeOut();
					if( temp>0 )
						return temp+1;
				}else if( drq.getDstType() == 2 ){
					SvcLogic dstService = (SvcLogic) PoolOperate.getResData(dName,PoolOperate.LOGIC,svcName);
					
					dstService.getTimeOut();
					timeOut = dstService.getTimeOut();
					
					if( timeOut>0 )
						return timeOut+1;
					
					ALA ala = (ALA) PoolOperate.getResData( PoolOperate.ALA, dName);
					AlaParam alaParam = ala.getAlaParam();
					
					//若服务时间未设置，设置ALA级时间
					long temp = alaParam.getTimeOut();
					if( temp>0 )
						return temp+1;
				}
				
				}

			//看做没有目的服务(无法取得)，需要分别判断svc/svclogic
			if( type==2 && srcService!=null ){
				timeOut = srcService.getTimeOut();
				TrcLog.log("timeOut.log", "timeOut.alasvc:"+timeOut);
				if( timeOut>0 )
					return timeOut;
				
				//判断ala级
				ALA ala = (ALA) PoolOperate.getResData( PoolOperate.ALA, drq.getSdtaName());
				AlaParam srcDta = ala.getAlaParam();
				timeOut = srcDta.getTimeOut();
				if( timeOut>0 )
					return timeOut;
			}
			else if( service!=null ){
				//看做没有目的服务(无法取得)，需要分别判断svc/svclogic
				timeOut = service.getTimeOut();
				TrcLog.log("timeOut.log", "timeOut.svc:"+timeOut);
				if( timeOut>0 )
					return timeOut;
				
				//判断dta级
				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, drq.getSdtaName());
				DtaParam srcDta = dta.getDtaParm();
				timeOut = srcDta.getTimeOut();
				if( timeOut>0 )
					return timeOut;
			}
		} catch (Exception e) {
			e.printStackTrace( BaseLog.getExpOut() );
            throw new BaseException("11224",e, 
            		new Object[]{drq.getSdtaName(),drq.getSvcName()});
		}
		TransLog.getInstance().info("获取服务的超时时间 ["+timeOut+"]");
		// Any lookup failure above is wrapped as 11224 with the source DTA and service names.
		return timeOut;
	}
	
	/**处理心跳表达式
	 * */
	private boolean dealHeartExpr(){
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
		DtaParam dtaParam = dta.getDtaParm();
		// Only a non-empty heartbeat expression enables this check.
		String hFmtExpr = dtaParam.getHeartbeatFMT().getHeartbeatExpr();
		if(!StringTool.isNullOrEmpty(hFmtExpr)){
			//若是ICOMM
			try{
				// When an icomm variable is present, its session gets a peekable wrapper of the
				// client stream; otherwise a wrapper is built and dropped. Failures in this step
				// are ignored.
				if(GVarContainer.getVar("icomm")!=null){
					IComm icomm = (IComm) GVarContainer.getVar("icomm");
					if(client.getInputStream(dtaParam.getTimeOut()*1000)!=null){
						DefaultPeekableInputStream stream = new DefaultPeekableInputStream(client.getInputStream(dtaParam.getTimeOut()*1000));
						icomm.getICommSession().setInputStream(stream);
					}
				}else{
					//若不是ICOMM
					new DefaultPeekableInputStream(client.getInputStream(dtaParam.getTimeOut()*1000));
				}
			}catch(Exception e){
			}
			boolean hFlag = false;
			try {
				// A failed or non-Boolean evaluation leaves hFlag false, so the message is parsed
				// normally.
				hFlag = (Boolean) Expr.calc(hFmtExpr, DtaInfo.getInstance().getTpId(), 0);
			} catch (Exception e) {
			}
			// A match sets heartbeatFlag and tells parseFmt to return at once.
			if(hFlag){
				heartbeatFlag=true;
				return true;
			}
		}
		return false;
	}
	
	/** 处理登陆报文 接收登录报文使用
	 * */
	public void rcvLogin(String svcName,SocketClient client) {
		// Unlike cycleExecute, this entry does not take an instance slot or request a pool, and it
		// makes no DRQ call.
		try {
			DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setDtaName(dtaName);
			// The DTA bean's own data pool serves as the transaction pool.
			String dataPoolId = dtaBean.getDataPoolId();
			dtaInfo.setTpId(dataPoolId);
			EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
			
			LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo(); 
			String currResVersion = localInfo.getCurResNewVer();
			String currParmVersion = localInfo.getCurParNewVer();
			dtaInfo.setParVersion(currParmVersion);
			dtaInfo.setDepVersion(currResVersion);
			
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			
			// Versions and node id come from the current-version parameter pool, whereas initArgs
			// uses getParmPool.
			ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
			String nodeId = admin.getMachParm(machineName).getNodeId();
			dtaInfo.setNodeName(nodeId);
			String seqNo = StarringSeq.getTranSeq(nodeId);
			dtaInfo.setSeqNo(seqNo);
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName) ;
			DtaParam dtaParam = dta.getDtaParm();
			
			//报文解析
			Format rspPrtcFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, dtaParam.getiPrtcFmt()) ;
			// One FormatParam is reused: first for the protocol format and then, after its format
			// and name are switched, for the service's transaction format.
			FormatParam fp=new FormatParam();
			IFormatRegister formatRegister=(IFormatRegister) SpringUtil.getBean("abstractFormatRegister");
			fp.setFormatRegister(formatRegister);
			fp.setEpId(dataPoolId);
			fp.setFormat(rspPrtcFmt);
			fp.setLogger(null);
			fp.setGroupId(0);
			fp.setFormatName(rspPrtcFmt.getName());
			fp.setSerialization(new StandardSerialization());
			
			InputStreamBuffer buffer = null;
            try{
                // A failure to open the input stream is reported as 11271.
                buffer = new InputStreamBuffer(client.getInputStream(dtaParam.getTimeOut()*1000));
            }catch(IOException  e){
            	throw new BaseException("11271", e, new Object[]{});
            }
            // The mark lets the raw protocol bytes be taken back for the log after parsing; this
            // cast requires the protocol format to be an IBufferFormat.
            buffer.mark("BEGIN");
            
            String beginEvent = dtaParam.getEvtIprtcfmtBegin();		//协议报文解析前的事件表达式
            if( !StringTool.isNullOrEmpty(beginEvent ) ){
            	Expr.calc(beginEvent,dataPoolId,0);//执行表达式
            }
            ((IBufferFormat)formatRegister.getFormat(fp)).IOFParseFmt(buffer, null, null, null, fp);//解析交易协议报文
            
            //报文log
            IBuffer dataBuf = buffer.getBuffer("BEGIN");
            byte[] rspFmtData = dataBuf.getAllData();
            int commType=dtaParam.getProtocolType();
    		new ExtCmLog().writeTranLog(2, dtaName, "", "", SysDef.LOCAL_MCH, 11111, rspFmtData, commType);
    		
    		// The body is copied to the __ITEMDATA fields, and the transaction parse below reads
    		// the whole copied array.
    		EPOper.copy(dataPoolId,dataPoolId, "__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA");
    		EPOper.copy(dataPoolId,dataPoolId, "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH","__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
    		
    		String endEvent = dtaParam.getEvtIprtcfmtEnd();	//协议报文解析后的事件表达式
            if( !StringTool.isNullOrEmpty(endEvent ) ){
            	Expr.calc(endEvent, dataPoolId, 0);//执行表达式
            }
    		
            //解析交易报文
            byte[] tranFmtData = (byte[])EPOper.get(dataPoolId,"__GDTA_FORMAT[0].__ITEMDATA");
            // The transaction format comes from the service named by the caller. Only DTA-level
            // events run around it, never service-level ones.
            Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,svcName); 
            Format rspFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, service.getiFmt()) ;
            fp.setFormat(rspFmt);
            fp.setFormatName(rspFmt.getName());
            // The parse length is the array's full length, not the stored length field.
            int len=tranFmtData.length;
            
            beginEvent =  dtaParam.getEvtIfmtBegin();//交易报文解析前事件表达式
            if( !StringTool.isNullOrEmpty(beginEvent ) ){
            	Expr.calc(beginEvent,dataPoolId,0);
            }
            formatRegister.getFormat(fp).IOFParseFmt(tranFmtData,0,len,fp);//解析交易报文
            
            endEvent =  dtaParam.getEvtIfmtEnd();//交易报文解析后的事件表达式
            if( !StringTool.isNullOrEmpty(endEvent ) ){
            	Expr.calc(endEvent,dataPoolId,0);
            }
    		
    		
		}finally {
			// The log is flushed even when parsing fails; the failure still propagates to the
			// caller.
			BaseLog log = new BaseLog();
			log.writeLogToFile();
		}
	}

}
