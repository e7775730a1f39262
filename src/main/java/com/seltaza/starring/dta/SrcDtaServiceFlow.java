/*
 * Runs one inbound transaction on the side that receives an external request, from setup to
 * teardown. dtaSvrInit builds the per-transaction context (DtaInfo, the internal request
 * DrqMsgInfo, the comm channel and its session) and stores it on the SrcFlowParam. dtaRevService,
 * dtaSendService and finallyDone read that context back from the param instead of rebuilding it,
 * so dtaSvrInit must run first. dtaRevService parses the request and resolves the service, then
 * hands the internal request to dtaFlow; dtaSendService handles the internal response; finallyDone
 * writes the external reply; dtaSvrDown records the end state and clears per-transaction state.
 * Message data moves through the data pool keyed by tpId (EPOper, group 0 of __GDTA_FORMAT), and
 * the drq error number carries the outcome: 0 success, 1 application error, 2 request failure, 3
 * response failure.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.dta.comm.IRespCode;
import com.seltaza.starring.dta.comm.RespCode;
import com.seltaza.starring.dta.format.FormatGroup;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardFileFormat;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Subclasses supply only the transport through getComm. Both dtaFlow and abstractFormatRegister
 * are set through setters and read without null checks in dtaRevService and dtaSendService, so
 * they must be set before a transaction starts.
 */
public abstract class SrcDtaServiceFlow implements ISrcDtaServiceFlow {
    
    /**
     * Format register handed to each FormatGroup and to each file FormatParam built by this flow.
     */
    private AbstractFormatRegister abstractFormatRegister;
    
    /** 服务初始化 */
    @Override
    public void dtaSvrInit(SrcFlowParam param) {
        // The resource and parameter versions read here are copied onto the drq. Later ESAdmin
        // lookups in dtaRevService, dtaSendService and dtaSvrDown go through
        // getParmPoolByVersion(drq.getParVersion()), so they read the parameter pool of the
        // version captured at init.
        LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
        String currResVersion = localInfo.getCurResNewVer();//是取最新的版本号
        String currParmVersion = localInfo.getCurParNewVer();

        // 初始化交易信息容器
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // Stored on the param so every later phase works on this same DtaInfo; dtaSendService,
        // however, reads its file flag through DtaInfo.getInstance() rather than through the
        // param.
        param.setDtaInfo(dtaInfo);
        dtaInfo.setDtaBegTime(System.currentTimeMillis() );

        dtaInfo.setDepVersion(currResVersion);
        dtaInfo.setParVersion(currParmVersion);
        
        //获取发起方dta数据资源
        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, param.getDtaName());
        DtaParam dtaParam = dta.getDtaParm();
        param.setDtaParam(dtaParam);

        //取当前节点的节点号
        String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        // The node id comes from the ESAdmin machine entry for the local machine name and feeds
        // the sequence generator.
        String nodeId = param.getESAdmin().getMachParm(machineName).getNodeId();
        dtaInfo.setNodeName( nodeId );
        
        //为本交易创建一个唯一流水(旅程号),整个交易过程中保持一致
        String seqNo = StarringSeq.getTranSeq(nodeId);
        dtaInfo.setSeqNo( seqNo );
        DrqMsgInfo drq = new DrqMsgInfo();
        dtaInfo.setDtaName( param.getDtaName() );
        param.setDrq(drq);
        drq.setSsDtaName( dtaInfo.getDtaName() );
        drq.setDepVersion( currResVersion );
        drq.setParVersion( currParmVersion );
        drq.setSession( seqNo );
        IComm serverComm = null;
        // A comm already on the param is reused; otherwise the subclass creates one. In both cases
        // init runs again with the long-link flag of this call.
        if ( param.getiComm() == null ) {
            serverComm = getComm();
            param.setiComm(serverComm);
        } else {
            serverComm = param.getiComm();
        }
        serverComm.init(param.isLongLink() );
        ICommSession session = null;
        // An existing session is reused so a long-lived connection keeps its client handle; the
        // client from the param is set on it either way.
        if ( param.getSession() == null ) {
            session = new ICommSession();
        } else {
            session = param.getSession();
        }
        session.setClt(param.getClt() );
        // In serial mode the cpId is replaced by the tpId on both DtaInfo and the param, so later
        // code that reads cpId works on the tp context. Otherwise only DtaInfo receives the
        // param's cpId.
        if ( param.getESAdmin().isSerial() ){
            dtaInfo.setCpId( param.getTpId() );
            param.setCpId(param.getTpId());
        } else{
        	dtaInfo.setCpId(param.getCpId() );
        }
        dtaInfo.setTpId(param.getTpId() );
        serverComm.setICommSession(session);
        param.setiComm(serverComm);
        dtaInfo.setInstId( param.getInstId() );
        dtaInfo.setSerial( param.getESAdmin().isSerial() );
        drq.setSinstId(param.getInstId() );
        dtaInfo.setMachineName(machineName );
        dtaInfo.setDrqInfo(drq);
        dtaInfo.setDtaName(param.getDtaName() );
        dtaInfo.setDtaType(1);
        
        param.setDta( dta );
        
        // Puts the sequence number into group 0 of __GDTA_FORMAT in the tp pool, where format
        // definitions and expressions can read it.
        EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ESWT_SEQ", seqNo );
        
        // The log head is written before the first info line of the transaction.
        TransLog.getInstance().writeLogHead();
        TransLog.getInstance().info("服务前数据初始化:"+"TpId["+ param.getTpId() +"] CpId[" + param.getCpId() +"]",  new Object[0]);
        
    }

    /**
     * The outer try/finally means that logging, closing a short connection and clearing error and
     * global state still happen when status recording throws, and also on the early return for a
     * null service.
     */
    @Override
    public void dtaSvrDown(SrcFlowParam param) {
        try {
            try{
                if (param.getService() == null) {
                    param.getErrLog().errlog("10000", 
                            new Object[] {
                                "结束，登记DTA[" + param.getDtaName() + "]插件信息时，服务为空！"});
                    return;
                }

                // 获取DTA状态记录启动标志
                int type = 2;
                // The ESAdmin is read for the parameter version pinned on the drq at init. A
                // missing DtaParm entry fails at isDupFlag and ends up in the catch below as
                // BaseException 10000.
                ESAdmin admin = PoolOperate.getParmPoolByVersion(
                        param.getDrq().getParVersion()).getEsadmin();
                DtaParm dtaParm = admin.getDtaParmMap().get(param.getDtaParam().getName());
                if (dtaParm.isDupFlag()) {
                    type = 3;
                } else {
                    type = 1;
                }

                // 服务结束后调Dta的结束状态记录方法
                if ( ! Thread.currentThread().getName().startsWith( ScanTimeOutThread.scanTimeOutThreadName ) ) {
                    DtaRunProcess.endRecStat( param.getTranState(), param.getDtaParam().getName(),
                    		param.getInstId(), param.getService().getName(),
                    		param.getDrq().getsDtaSeq(), type);
                }

            }catch (Exception e2) {
                // The failure is logged and then rethrown as BaseException 10000; the finally
                // block below still runs before it leaves.
                param.getErrLog().errlog("10000", 
                        new Object[] {
                            "结束，登记DTA[" + param.getDtaParam().getName() + "]插件信息失败:"
                                    + e2.getMessage()});
                throw new BaseException("10000", e2, 
                        new Object[] {
                            "结束，登记DTA[" + param.getDtaParam().getName() + "]插件信息失败"});
            }
        } finally {
        	
        	
        	TransLog.getInstance().info("服务处理结束", new Object[0]);
        	TransLog.getInstance().info("服务最终用时", new Object[0]);
        	
            // Only short connections are closed. A long link stays open, and dtaSvrInit reuses a
            // comm that is already on the param.
            if (param.getDtaParam().getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT) {
                    param.getiComm().close();
            }

            try {
                // Clears registered error info and global variables so the next transaction starts
                // without them. A failure here is rethrown, and by Java rules an exception thrown
                // in finally replaces any exception already leaving the try block.
                BaseException.clearErrRegInfo();
                GVarContainer.clearVar();
            } catch (Exception e) {
                param.getErrLog().errlog(
                        "10000"
                        , new Object[]{"DTA["+param.getDtaName()+"]实例结束登记信息(销毁cp,清空tp,清空错误信息)失败"});
                throw new BaseException("10000", e,
                        new Object[]{"DTA[" + param.getDtaName() + "]实例结束登记信息(销毁cp,清空tp,清空错误信息)失败"});
            } 
        }
    }
    

    /**
     * DTA client端处理对外请求
     */
    @Override
    public boolean dtaRevService(SrcFlowParam flowParam) {
    	
    	TransLog.getInstance().info("接收外部请求", new Object[0]);
    	
        String tpId = flowParam.getTpId();
        String cpId = flowParam.getCpId();
        DrqMsgInfo drq = flowParam.getDrq(); // 内部请求信息
        DtaParam dtaParam = flowParam.getDtaParam();
        DtaInfo dtaInfo = flowParam.getDtaInfo();
        DTA dta = flowParam.getDta();
        ErrLog errLog = flowParam.getErrLog();
        
        //申明两个局部变量,用于在异常处理块中使用
        Service service = null;
        String serviceName = "" ;
        
        String dtaName = flowParam.getDtaName();
        // Holds the original parse exception so the generic catch below can copy its code and
        // description and attach it as the cause.
        Exception exception = null;
        try {
            long timeBegin = System.currentTimeMillis() ;
            //修改服务请求时间
            drq.setSsvcBegtime( timeBegin );

            // 超时时间转为毫秒
            int timeOut = dtaParam.getTimeOut();
            // The timeout is configured in seconds and converted to milliseconds; for example, 30
            // becomes 30000. It is stored on DtaInfo and given to the FormatGroup.
            timeOut = timeOut * 1000;
            dtaInfo.setTimeOut(timeOut);

            // 客户端根据协议解析报文
            FormatGroup fg = new FormatGroup(dtaParam, flowParam.getiComm(), tpId, timeOut);
            fg.setAbstractFormatRegister(this.abstractFormatRegister);
            fg.setInstId(flowParam.getInstId());
            flowParam.setFg(fg);
    	    boolean flag = false;
    	    
    	    //如果预定义的没有配置PrtcFmt,则强制不进行协议解析操作
    	    if(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
    	    	flowParam.setFlagPrtcFormat(false);
    	    }
            try{
                try{
	                // A file request is read through requestFile instead of message parsing.
	                if (dtaInfo.reqIsFile() == false) {
	                    fg.requestFormat(flowParam.isFlagPrtcFormat());
	                } else {
	                    fg.requestFile();
	                }
                }catch(Exception e){
                    exception = e ;
                	throw e;
                }
            } catch (Throwable e) {
                // 解析失败时仍尝试获取服务并执行交易接收后事件
            	try {
    		        serviceName = (String)EPOper.get(tpId
    					, "__GDTA_FORMAT[0].__GDTA_SVCNAME");
	    		    if(!StringTool.isNullOrEmpty(serviceName)) {
						service = (Service) PoolOperate.getResData(dtaParam.getName(), PoolOperate.SERVICE,
								serviceName);
						flowParam.setService(service);
						String evtConvsvcEnd = service.getEvtConvsvcEnd();
						if (!StringTool.isNullOrEmpty(evtConvsvcEnd)) {
							Expr.calc(evtConvsvcEnd, tpId, 0);
							TransLog.getInstance().info("交易接收后事件，表达式[" + evtConvsvcEnd + "]", new Object[0]);
						} else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtConvsvcEnd())) {
							Expr.calc(dta.getDtaParm().getEvtConvsvcEnd(), tpId, 0);
							TransLog.getInstance().info("交易接收后事件，表达式[" + dta.getDtaParm().getEvtConvsvcEnd() + "]",
									new Object[0]);

						}
	    		    }
	    	      } catch (Exception e2) {
	    	    	  if(flag) {
	    	    		  throw e2;
	    	    	  }else {
	    	    		  e2.printStackTrace(BaseLog.getExpOut());
	    	    		  new ErrLog().errlog("10000", 
		                     new Object[] {e2.getMessage()});
	    	    	  }
	    	      }
                // Rethrows the parse error to the BaseException or generic catch below.
                throw e;
            }
    	    try {
				// flag is set first, so any failure in this block goes to the outer catches
				// instead of being logged and ignored.
				flag = true;
			    serviceName = (String)EPOper.get(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME");
			    
			    // With an empty name there is no lookup; the second phase then returns false.
			    if(!StringTool.isNullOrEmpty(serviceName)) {
					service = (Service) PoolOperate.getResData(dtaParam.getName(), PoolOperate.SERVICE,
							serviceName);
					flowParam.setService(service);
					String evtConvsvcEnd = service.getEvtConvsvcEnd();
					// The service's own conversion-end event takes precedence; the DTA-level event
					// runs only when the service's is empty.
					if (!StringTool.isNullOrEmpty(evtConvsvcEnd)) {
						Expr.calc(evtConvsvcEnd, tpId, 0);
						TransLog.getInstance().info("交易接收后事件，表达式[" + evtConvsvcEnd + "]", new Object[0]);
					} else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtConvsvcEnd())) {
						Expr.calc(dta.getDtaParm().getEvtConvsvcEnd(), tpId, 0);
						TransLog.getInstance().info("交易接收后事件，表达式[" + dta.getDtaParm().getEvtConvsvcEnd() + "]",
								new Object[0]);

					}
				}
			} catch (Exception e2) {
				if (flag) {
					throw e2;
				} else {
					e2.printStackTrace(BaseLog.getExpOut());
					new ErrLog().errlog("10000", new Object[] { e2.getMessage() });
				}
			}
            //如果是心跳包则直接通知DtaFlow，不用再处理后面的内容了
            if ( fg.getHeartbeatFlag() ) {
            	return true;
            }
            // 记录内部交易流水号
            drq.setsDtaSeq( dtaInfo.getSeqNo() );
        } catch (BaseException e) {
            //修改内部交易错误流水状态
        	drq.setDrqErrNo( 2 );
        	// The first registered error's code and message go to __ERR_RET and __ERR_MSG for
        	// response formatting; with nothing registered, both are put as null. The same
        	// exception is then rethrown.
        	ErrInfo[] errInfos = BaseException.getErrRegInfo();
        	String errCode = null;
            String errDesc = null;
            if(errInfos != null && errInfos.length > 0) {//取第一条登记的错误信息
            	errCode = errInfos[0].getErrCode();
            	errDesc = errInfos[0].getErrMsg();
    			
            }
            
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET",errCode);
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG",errDesc);
            throw e;
        } catch (Exception e) {
        	// Other exceptions are wrapped as 11228 with the DTA name and "requestFormat". A
        	// different earlier parse exception is attached as the cause, and if it is a
        	// BaseException its code and description go to the pool.
        	if(exception != null && exception != e) {
        		if(exception instanceof BaseException ) {
        			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET",((BaseException)exception).getErrorCode());
        			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG",((BaseException)exception).getErrorDesc());
        		}
        		e.initCause(exception);
        	}
            drq.setDrqErrNo(2);
            throw new BaseException("11228", e, new Object[] {
                dtaName, "requestFormat"});
        }
        try {
            
            // 服务名为空则直接返回
            if(StringTool.isNullOrEmpty(serviceName))
            	return false;
            // 获取DTA状态记录启动标志
            ESAdmin admin = PoolOperate.getParmPoolByVersion(drq.getParVersion()).getEsadmin();
            int type = 1;
            DtaParm DtaParm = admin.getDtaParmMap().get(dtaName);
            if (DtaParm.isDupFlag()) {
                type = 2;
            }
            // 添加内部请求对象数据的服务名
            dtaInfo.setSvcName(serviceName);
          
            if (service == null){
                return false;
            }

            // 判断是否要接收文件
            String fileName = service.getiFile();
            // Files are received when the request itself is a file or the service defines an input
            // file expression.
            if (dtaInfo.reqIsFile() || !StringTool.isNullOrEmpty(fileName)) {
                // Before-receive event: the service's event first, then the DtaParam's, and none
                // if both are empty.
                String beforeFileEvent = service.getEvtRfileBegin();
                if (StringTool.isNullOrEmpty(beforeFileEvent)) {
                    beforeFileEvent = dtaParam.getEvtRfileBegin();
                }
                if (!StringTool.isNullOrEmpty(beforeFileEvent)) {
                    Expr.calc(beforeFileEvent, tpId, 0);
                }           


                String url = "";
                // Defaults to a one-element array holding null unless the URL's last segment or
                // the pool's file list fills it.
                String[] filenames = new String[1];
                Object requestURL = dtaInfo.getRequestURL();
                if(requestURL != null){
                    url = requestURL.toString();
                }
                // The last path segment of the request URL is taken as the file name unless it is
                // empty or equals the service name. For example, ".../pay/report.txt" with service
                // "pay" gives "report.txt", while ".../pay" leaves the entry null.
                if ( ! StringTool.isNullOrEmpty( url ) ){
                    String[] urlTemp = url.split("\\/");
                    String svcName = dtaInfo.getSvcName();
                    if ( urlTemp.length >= 1) {
                        String st = urlTemp[urlTemp.length - 1];
                        if (! StringTool.isNullOrEmpty(st) && !st.equals(svcName))
                          filenames[0] = st;
                   }

                    if (!StringTool.isNullOrEmpty(fileName)) {
                         // In the URL branch the input file expression is evaluated only for its
                         // effect on the pool; its result is discarded.
                         Expr.calc(fileName, tpId, 0);
                    }
                    int  i = 0;
                    ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(),"__GDTA_FORMAT");
                    ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();
                    // Entries already in the group 0 __GDTA_FILENAME list replace the URL-derived
                    // name entirely.
                    if(list.size() > 0){
                        filenames = new String[list.size()];
                        Iterator<Object> its = list.iterator();
                        while(its.hasNext()){
                            String name = (String) its.next();
                            filenames[i] = name;
                            i++;
                        }
                    }
                    flowParam.getiComm().recvFile(filenames);
                    // 收到的文件随请求发往服务逻辑所在机器: 文件列表为相对文件目录(file/)的路径，以"+"分隔
                    String fileLst = "";
                    for (Object name : SDO.get(0).get("__GDTA_FILENAME").get()) {
                        fileLst += (fileLst.length() > 0 ? "+" : "") + "transfile/" + dtaName + "/" + name;
                    }
                    drq.setFileLst(fileLst);
                }else{
                        // Here the expression result is a "+"-separated list; "a.txt+b.txt" gives
                        // two recvFile calls. Each received name is written to __GDTA_FILENAME.
                        // The first failure logs 10309 and returns false without touching the drq
                        // error number. fileLst keeps the expression result without the path
                        // prefix.
                        fileName = (String) Expr.calc(fileName, tpId, 0);
                    String[] tempFileName = fileName.split("\\+");
                    for (String name : tempFileName) {
                        try {
                        	flowParam.getiComm().recvFile(name);
                        } catch (Exception e) {
                            errLog.errlog("10309", new Object[] {name});
                            return false;
                        }
                        EPOper.put(tpId, "__GDTA_FORMAT[0].__GDTA_FILENAME", name);
                    }
                    drq.setFileLst(fileName);
                }
                // After-receive event follows the same precedence: service first, then DtaParam.
                String afterFileEvent = service.getEvtRfileEnd();
                if (StringTool.isNullOrEmpty(afterFileEvent)) {
                    afterFileEvent = dtaParam.getEvtRfileEnd();
                }
                if (!StringTool.isNullOrEmpty(afterFileEvent)) {
                    Expr.calc(afterFileEvent, tpId, 0);
					TransLog.getInstance().info("接收文件后事件，表达式[" + afterFileEvent + "]", new Object[0]);
                }
            }

            // 处理文件格式
            String fileFormat = service.getpFile();
            // When the service names a file format, the received file is parsed into group 0 of
            // the tp pool, with before and after events chosen as service first, then DtaParam.
            if (!StringTool.isNullOrEmpty(fileFormat)) {
                String beforeFileFormatEvent = service.getEvtPfileBegin();
                if (StringTool.isNullOrEmpty(beforeFileFormatEvent)) {
                    beforeFileFormatEvent = dtaParam.getEvtPfileBegin();
                }
                if (!StringTool.isNullOrEmpty(beforeFileFormatEvent)) {
                    Expr.calc(beforeFileFormatEvent, tpId, 0);
					TransLog.getInstance().info("解析文件前事件，表达式[" + beforeFileFormatEvent + "]", new Object[0]);
                }

                // 处理文件
                FormatParam formatParam = new FormatParam();
                formatParam.setEpId(tpId);
                formatParam.setGroupId(0);
                formatParam.setFileName(fileFormat);
                formatParam.setFormatRegister(this.abstractFormatRegister);
                formatParam.setSerialization(new StandardSerialization());
                StandardFileFormat standardFileFormat = new StandardFileFormat();
                standardFileFormat.parseFile(formatParam);

                String afterFileFormatEvent = service.getEvtPfileEnd();
                if (StringTool.isNullOrEmpty(afterFileFormatEvent)) {
                    afterFileFormatEvent = dtaParam.getEvtPfileEnd();
                }
                if (!StringTool.isNullOrEmpty(afterFileFormatEvent)) {
                    Expr.calc(afterFileFormatEvent, tpId, 0);
					TransLog.getInstance().info("解析文件后事件，表达式[" + afterFileFormatEvent + "]", new Object[0]);
                }
            }
                
            // 获取交易优先级并记录
            short num = getTranPriority(flowParam); 
            drq.setSvcPrio( num );

            // 获取发起节点的登记数据
            drq.setSdtaName( dtaName );
            drq.setSvcName( serviceName );
            drq.setSrcType(1);
            drq.setCpId( cpId );
            drq.setqType((short) 1);
            drq.setSsDtaName( dtaName );
            drq.setSinstId( dtaInfo.getInstId() );
            String tempMch = dtaInfo.getMachineName();
            drq.setSmachnName( tempMch );
            drq.setSsMachnName( tempMch );
            
            // The source date is the current local date as eight digits, year, month and day.
            SimpleDateFormat bartDateFormat = new SimpleDateFormat("yyyyMMdd");
            Date date = new Date();
            // 外围流水日期
            drq.setsDtaDate( bartDateFormat.format(date));

            String custExpr = dtaParam.getCustExpr();
            // An empty expression passes through unevaluated; a null result leaves the customer
            // pool index null.
            if (!StringTool.isNullOrEmpty(custExpr)) {
                Object temp = Expr.calc(custExpr, tpId, 0);
                if (temp !=null ){
                    custExpr = temp.toString();
                }else 
                    custExpr = null;
            }
            // 设置客户池索引
            drq.setCustPalIdx( custExpr);
            
            //处理地址
            String svcId = service.getSvrIdExpr();
            if(StringTool.isNullOrEmpty(svcId)) {
            	svcId = dtaParam.getSvrIdExpr();
            }
            
            if (!StringTool.isNullOrEmpty(svcId)) {
                Object temp = Expr.calc(svcId, tpId, 0);
                svcId = temp != null ? temp.toString() : null;
            }
            drq.setSvcId( svcId);

            //处理会话截取
            String sessionId= dtaParam.getSession();
			// The session set to the sequence number at init is always overwritten here: with the
			// evaluated expression, or with the empty configured value when there is none.
			if (!StringTool.isNullOrEmpty(sessionId)) {
				Object temp = Expr.calc(sessionId, tpId, 0);
				sessionId = temp.toString();
				TransLog.getInstance().info("会话截取表示式的处理，表达式[" + sessionId + "]", new Object[0]);
			}
            drq.setSession(sessionId);
            
            // 判断是否需要调用内部请求前事件
            String beginEvent = service.getEvtAcallBegin();
            if (StringTool.isNullOrEmpty(beginEvent)) {
                beginEvent = dtaParam.getEvtAcallBegin();
            }
            if (!StringTool.isNullOrEmpty(beginEvent)) {
                Expr.calc(beginEvent, tpId, 0);
				TransLog.getInstance().info("内部请求前事件，表达式[" + beginEvent + "]", new Object[0]);
            }
            
            // Hands the filled internal request to the downstream flow. On failure, error 2 is set
            // only if the handler left the number at 0, so a more specific code it set is kept.
            if (!dtaFlow.handleSrcDtaReq(flowParam)) {
                if (drq.getDrqErrNo() == 0) {
                    // 置为源交易发送内部请求失败
                    drq.setDrqErrNo( 2 );
                }
                return false;
            }
        } catch (Exception e) {
            if (drq.getDrqErrNo() == 0){
                drq.setDrqErrNo( 2 );
            }
            e.printStackTrace( BaseLog.getExpOut() );
            errLog.errlog("10000", 
                    new Object[] { "源DTA发送内部请求失败:"+e.getMessage()});
            return false;
        }
        try {
            // 判断是否需要调用内部请求后事件
            String endEvent = service.getEvtAcallEnd();
            if (StringTool.isNullOrEmpty(endEvent)) {
                endEvent = dtaParam.getEvtAcallEnd();
            }
            Expr.calc(endEvent, tpId, 0);

            //consType=2表示 sequeue
            if(flowParam.getESAdmin().getDtaParm(dtaName).isDupFlag() 
                    || (dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_DES && dtaParam.getRoleType() == SystemParameter.DTAPARM_ROLETYPE_RSP)){
                return true;
            }
            ESAdmin admin = PoolOperate.getParmPoolByVersion(drq.getParVersion()).getEsadmin();
            // A transport or acknowledgement request, or dupFlag in the version-pinned ESAdmin,
            // counts as success without a response. flag is set so finallyDone treats the reply as
            // successful.
            if(drq.getTransportFlag() == 1 
                    || drq.getAckFlag()==1 || (admin.getDtaParm(dtaName).isDupFlag())){
                flowParam.setFlag(true);
                TransLog.getInstance().info("接收内部响应成功", new Object[0]);
                return true;
            }
            // Otherwise the response is handled synchronously; a failure sets error 3 unless a
            // code is already present.
            if (dtaSendService(flowParam)){
                return true;
            }else {
                if (drq.getDrqErrNo() == 0) {
                    drq.setDrqErrNo( 3 );
                }
                return false;
            }
        } catch (Exception e) {
            if (drq.getDrqErrNo() == 0 ){
                // 源交易接收内部响应失败
                drq.setDrqErrNo( 3 );
            }
            e.printStackTrace( BaseLog.getExpOut() );
            errLog.errlog("10000", 
                    new Object[] { "源DTA接收内部响应失败:"+e.getMessage()});
            return false;
        }
    }
    
	//处理交易优先级
	private short getTranPriority(SrcFlowParam flowParam) {
		short prioNum = 3;
		try {
			Service serviceInfo = flowParam.getService();
			String expr = serviceInfo.getPrioExpr();//查看服务的优先级表达式
			Expr.calc(expr, flowParam.getTpId(), 0);
			short svcPrio = (short) serviceInfo.getPrio();
			if (!StringTool.isNullOrEmpty(expr)) {
				int temp = (Integer) Expr.calc(expr, flowParam.getTpId(), 0);
				prioNum = (short) temp;
			} else {
				if (svcPrio >= 1 && svcPrio <= 5) {// 取服务的优先级部分
					prioNum = svcPrio;
				} else {
					expr = flowParam.getDtaParam().getPrioExpr();
					if (!StringTool.isNullOrEmpty(expr)) {
						int temp = (Integer) Expr.calc(expr, flowParam.getTpId(), 0);
						prioNum = (short) temp;// 取DTA的优先级部分
					}
				}
			}
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "获取交易优先级失败！" });
		}

		TransLog.getInstance().info("获取交易优先级[" + prioNum + "]", new Object[0]);
		return prioNum;
	}
    
    /** 对外发送响应 */
    @Override
    public boolean dtaSendService(SrcFlowParam param) {
        DrqMsgInfo drq = param.getDrq();
        TransLog.getInstance().info("接收内部响应", new Object[0]);
        param.getDta();
        DtaParam dtaParam = param.getDtaParam();
        Service service = param.getService();
        String tpId = param.getTpId();
        ESAdmin admin = PoolOperate.getParmPoolByVersion(drq.getParVersion()).getEsadmin();
        // Status recording with type 3 starts outside the try, so a failure here propagates to the
        // caller instead of returning false.
        if ( admin.getDtaParm(dtaParam.getName()).isDupFlag() ) {
            DtaRunProcess.beginRecStat( dtaParam.getName(), service.getName(), 
            		param.getInstId(), 1, drq.getsDtaSeq(), 3 );
        }
        try {
            // 内部响应前事件
            String rspBeforeEvent = service.getEvtReturnBegin();
            if (StringTool.isNullOrEmpty(rspBeforeEvent)) {
                rspBeforeEvent = dtaParam.getEvtReturnBegin();
            }
            if (!StringTool.isNullOrEmpty(rspBeforeEvent)) {
                Expr.calc(rspBeforeEvent, tpId, 0);
				TransLog.getInstance().info("内部响应前事件,表达式[" + rspBeforeEvent +"]", new Object[0]);
            }
            
            boolean flag = dtaFlow.handleSrcDtaRsp(param);

            // Error 1 is treated as a delivered application error and returns true. Any other
            // failure, including a handler false with error 0, is set to 3.
            if (!flag || (param.getDrq().getDrqErrNo() != 0)) {
                if (1 == (param.getDrq().getDrqErrNo())) {
                    TransLog.getInstance().info("应用错误", new Object[0]);
                    return true;
                }
                drq.setDrqErrNo(3);
                TransLog.getInstance().info("接收内部响应失败", new Object[0]);
                return false;
            }

            // 内部响应后事件
            String rspEndEvnet = service.getEvtReturnEnd();
            if (StringTool.isNullOrEmpty(rspEndEvnet)) {
                rspEndEvnet = dtaParam.getEvtReturnEnd();
            }
            Expr.calc(rspEndEvnet, tpId, 0);

            // 判断文件格式
            String file = service.getbFile();
            // When the service names a build format, a file is built from group 0 of the tp pool,
            // with before and after events chosen as service first, then DtaParam.
            if (!StringTool.isNullOrEmpty(file)) {
                String fileEventBefore = service.getEvtBfileBegin();
                if (StringTool.isNullOrEmpty(fileEventBefore)) {
                    fileEventBefore = dtaParam.getEvtBfileBegin();
                }
                if (!StringTool.isNullOrEmpty(fileEventBefore)) {
                    Expr.calc(fileEventBefore, tpId, 0);
                    TransLog.getInstance().info("组织文件前事件,表达式[" + fileEventBefore + "]", new Object[0]);
                }
                FormatParam formatParam = new FormatParam();
                formatParam.setEpId(tpId);
                formatParam.setGroupId(0);
                formatParam.setFileName(file);
                formatParam.setFormatRegister(this.abstractFormatRegister);
                formatParam.setSerialization(new StandardSerialization());
                StandardFileFormat standardFileFormat = new StandardFileFormat();
                standardFileFormat.buildFile(formatParam);

                String fileEventEnd = service.getEvtBfileEnd();
                if (StringTool.isNullOrEmpty(fileEventEnd)) {
                    fileEventEnd = dtaParam.getEvtBfileEnd();
                }
                if (!StringTool.isNullOrEmpty(fileEventEnd)) {
                    Expr.calc(fileEventEnd, tpId, 0);
                    TransLog.getInstance().info("组织文件后事件,表达式[" + fileEventEnd + "]", new Object[0]);
                }
            }

            // 发送文件
            String fileName = service.getoFile();
            boolean isfile = DtaInfo.getInstance().getDrqInfo().isFile();
            // Files are sent when the internal request is flagged as a file or the service defines
            // an output file expression.
            if (isfile || !StringTool.isNullOrEmpty(fileName)) {
                String fileBeforeEvent = service.getEvtSfileBegin();
                if (StringTool.isNullOrEmpty(fileBeforeEvent)) {
                    fileBeforeEvent = dtaParam.getEvtSfileBegin();
                }
                if (!StringTool.isNullOrEmpty(fileBeforeEvent)) {
                    Expr.calc(fileBeforeEvent, tpId, 0);
                    TransLog.getInstance().info("发送文件前事件,表达式[" + fileBeforeEvent + "]", new Object[0]);
                }
                // For a file request, every name in the __GDTA_FILENAME list is sent in one call,
                // and the output expression is evaluated only for its effect. Otherwise the
                // expression result is split on "+" and each name is sent separately.
                if(isfile){
                    if(!StringTool.isNullOrEmpty(fileName)) {
                        Expr.calc(fileName, tpId, 0);
                    }
                    ArrayList<CompSDO> SDO = EPOper.getCompArray(tpId
                        		, "__GDTA_FORMAT");
                    ArrayList<Object> lists = SDO.get(0).get("__GDTA_FILENAME").get();
                    String[] tempFileName = new String[lists.size()];
                    int i = 0 ;
                    Iterator<Object> it = lists.iterator();
                    while(it.hasNext()){
                        String name = (String) it.next();
                        tempFileName[i] = name;
                        i++;
                    }
                    param.getiComm().sendFile(tempFileName);
                }else {
                    fileName = (String)Expr.calc(fileName, tpId, 0);
                    String[] tempFileName = fileName.split("\\+");
                    for (String name : tempFileName) {
                        TransLog.getInstance().info("发送文件前", new Object[0]);
                        param.getiComm().sendFile(name);
                    }
                }
                String fileEndEvent = service.getEvtSfileEnd();
                if (StringTool.isNullOrEmpty(fileEndEvent)) {
                    fileEndEvent = dtaParam.getEvtSfileEnd();
                }
                if (!StringTool.isNullOrEmpty(fileEndEvent)) {
                    Expr.calc(fileEndEvent, tpId, 0);
                    TransLog.getInstance().info("发送文件后事件,表达式[" + fileEndEvent + "]", new Object[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace( BaseLog.getExpOut() );
            param.getErrLog().errlog("10000", 
                    new Object[] { "接收内部响应失败:"+e.getMessage()});
            return false;
        } finally {
            // The filename list in group 0 is cleared whatever the outcome, so names from this
            // exchange do not carry into later file handling on the same tp.
            CompSDO compSDO = EPOper.getCompArray(tpId,"__GDTA_FORMAT").get(0);
            FieldSDO fieldSDO = compSDO.getItemList().get("__GDTA_FILENAME");
            if(fieldSDO != null)
                fieldSDO.get().clear();
        }
        // Signals finallyDone that the response arrived and was processed.
        param.setFlag(true);
        TransLog.getInstance().info("接收内部响应成功", new Object[0]);
        return true;
    }

    /** 处理结果然后发送 */
    @Override
    public void finallyDone(SrcFlowParam param) {
    	
        DrqMsgInfo drq = param.getDrq();
        DtaParam dtaParam = param.getDtaParam();
        String tpId = param.getTpId();
        boolean flag = param.isFlag();
        FormatGroup fg = param.getFg();
        DtaInfo dtaInfo = param.getDtaInfo();
        DTA dta = param.getDta();
        Service service = param.getService();
        int errCode = drq.getDrqErrNo();
        // This returns before any response-code processing, so no success or error code is written
        // for such a transaction.
        if (drq.getTransportFlag() == 1 && StringTool.isNullOrEmpty(service.getoFmt())) {
            return;
        }
        IRespCode code = new RespCode();
        if (errCode == 0) {
            //设置错误码登记信息为成功
            ArrayList<ErrTab> list = (ArrayList<ErrTab>) dtaParam.getErrTab();
            String successExpr = "";
            for (ErrTab success : list) {
                if (success.getErrCode() == 0) {
                    successExpr = success.getErrExpr();
                    break;
                }
            }
            if (!StringTool.isNullOrEmpty(successExpr)) {
                code.processSuccess(successExpr, tpId);
            }
        } else {
            // Marks the transaction failed; dtaSvrDown passes this state to endRecStat.
            param.setTranState(1);
            code.processErr(dtaParam, errCode, tpId);
        }
        if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES && dtaParam.getRoleType() == SystemParameter.DTAPARM_ROLETYPE_RSP){//sequeue
            return ;
        }
        try{ 
            // The reply is treated as a success only when the error number is 0 and flag was set
            // by dtaSendService or by the no-wait path.
            boolean tempFlag = false;
            if(errCode == 0 && flag){
                tempFlag = true;
            }
        
            try {
                // 发送外部响应
                TransLog.getInstance().info("发送外部响应", new Object[0]);
                
				boolean isfile = dtaInfo.getDrqInfo().isFile();
				// A file transaction that succeeded has sent its file as the reply and skips message
				// formatting; a failed one gets the error reply. dtaEndTime is recorded either way.
				if (isfile == false || tempFlag == false) {
					fg.responseFormat(tempFlag);
				}
                // 记录发送外部交易结束时间
                dtaInfo.setDtaEndTime(System.currentTimeMillis() );
            } catch (BaseException e) {
                throw e;
            } catch (Exception e) {
                throw new BaseException("11231", e, new Object[] {
                    dtaParam.getName(), "responseFormat"});
            } finally{
                // Runs after formatting whether it succeeded or threw: the service's
                // conversion-begin event first, otherwise the DTA's. The service may be null here.
                String evtConvsvcBegin= null;
                if(service != null) {
                    evtConvsvcBegin = service.getEvtConvsvcBegin();}
                if(!StringTool.isNullOrEmpty(evtConvsvcBegin)){
                    Expr.calc(evtConvsvcBegin, tpId, 0);
					TransLog.getInstance().info("交易发送后事件,表达式[" + evtConvsvcBegin + "]", new Object[0]);
                }else if(!StringTool.isNullOrEmpty( dta.getDtaParm().getEvtConvsvcBegin())){
                    Expr.calc( dta.getDtaParm().getEvtConvsvcBegin(), tpId, 0);
					TransLog.getInstance().info("交易发送后事件,表达式[" + dta.getDtaParm().getEvtConvsvcBegin() + "]",
							new Object[0]);
                }
            }
        
            // 记录错误日志
            if (!tempFlag) {
                // Maps the error number to a log text; 4 logs the same text as 2. Error 0 with
                // flag unset, for example, logs an empty message.
                String message = "";
                if (errCode == 1)
                    message = "应用错误";
                else if (errCode == 2)
                    message = "内部请求失败";
                else if (errCode == 3)
                    message = "内部响应失败";
                else if (errCode == 4) {
                    message = "内部请求失败";
                }
                param.getErrLog().errlog("10000", new Object[] {
                    message});
            }
        } catch(Exception e){
            //失败
            param.setTranState(1);
            
            // Any failure, including the BaseException rethrown by the inner block, is wrapped
            // again as 11231 after the transaction is marked failed.
            throw new BaseException("11231", e, new Object[] {
                dtaParam.getName(), "responseFormat"});
        }
    } 
    
	/**
     * 创建通讯接口实现类实例
     */
	 protected abstract IComm getComm();

	    /**
	     * 获取通讯接口实现类实例
	     * @return 通讯接口实现类实例
	     */
	    public IComm getCommInst() {
	        // Delegates to getComm, so whether a new instance is returned depends on the subclass.
	        return this.getComm();
	    }

        /**
         * 返回一个abstractFormatRegister.
         * @return abstractFormatRegister
         */
        public AbstractFormatRegister getAbstractFormatRegister() {
            return abstractFormatRegister;
        }
        
        /**
         * 设置一个abstractFormatRegister.
         * @param abstractFormatRegister The abstractFormatRegister to set.
         */
        public void setAbstractFormatRegister(AbstractFormatRegister abstractFormatRegister) {
            this.abstractFormatRegister = abstractFormatRegister;
        }

        
        /**
         * Downstream flow that carries the internal request and response; dtaRevService and
         * dtaSendService call it without a null check.
         */
        private DtaServiceFlow dtaFlow;
        /**设置dtaFlow变量
         * @param dtaFlow The dtaFlow to set.
         */
        public void setDtaFlow(DtaServiceFlow dtaFlow) {
            this.dtaFlow = dtaFlow;
        }
}
