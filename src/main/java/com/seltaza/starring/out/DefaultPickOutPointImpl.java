/*
 * Sends one service call from a running transaction to an outbound endpoint, by HTTP, by file
 * transfer or, in combined deployment, by calling an in-process inbound point directly. process
 * builds the DtaInfo for the out-call: in normal mode a new one tied to an idle instance of the
 * out-point, in serial mode the caller's own object rewritten for the call. doHandlerStack then
 * sends a Message through the injected handler stack, whose target action resolves the service
 * code, timeout and URL, sends the request and stores the reply in the transaction data pool.
 * Failures become error codes in the pool and an error number on the caller's DrqMsgInfo, and both
 * modes restore the caller's state in finally blocks.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.httpclient.HttpFileClient;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 *       接出点接口实现类DefaultPickOutPointImpl
 *
 */
public class DefaultPickOutPointImpl 
    extends 	BaseDTA
	implements 	IPickOutPoint, 
				IDTA
{
	/**
	 *  责任链引用
	 */
	private IHandlerStack stack;
	/**
	 *  类型
	 */
	private int type=1;
	
	/**
	 * Calls service svcName on out-point outPointName for the transaction that is current on this
	 * thread. Only the unknown-or-stopped check below throws to the caller. Later failures are
	 * caught, logged and reported through the error number that ends up on the caller's
	 * DrqMsgInfo. Serial mode (isSerial) reuses the caller's DtaInfo and transaction pool. Normal
	 * mode borrows an idle instance and works in that instance's pool.
	 */
	@Override
	public void process(String outPointName,String svcName) {
	         
	        // Runtime state is looked up by out-point name, so outPointName must match a
	        // configured DTA name.
	        Map<?, ?> dtaInfoHashMap=RuntimePool.getInstance().getDtaInfoHashMap();
	        DtaRunInfo dtaRunInfo=(DtaRunInfo) dtaInfoHashMap.get(outPointName);
	       
	        // 16017 is thrown before any state is changed, so nothing has to be restored on this
	        // path.
	        if(dtaRunInfo==null||dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP)
	            throw new BaseException("16017",new Object[]{outPointName});
	     
	        DtaInfo dtaInfo = null; 
	        // dtaInfobak is the caller's DtaInfo. It receives the outcome fields at the end and
	        // has its type restored at the end.
	        DtaInfo dtaInfobak=DtaInfo.getInstance();   
	        // The caller's type is restored in both branches: the innermost finally in normal
	        // mode, the finally block in serial mode.
	        int dtaTypeBak = dtaInfobak.getDtaType(); //备份交易类型，在finally再还原，
	        // Set before the mode branch, so both modes run the out-call with type 4. Each mode's
	        // finally puts back dtaTypeBak.
	        dtaInfobak.setDtaType(4);//置为调用方方式
	        DtaInstInfo instInfo = null; 
	        DrqMsgInfo drqInfo=null;
	       
	        //普通模式
	        if(!dtaInfobak.isSerial()){
	               
	            try{
	               
	                // Borrows one instance of the out-point. The finally returns it with
	                // addIdleDtaInst, so the number of concurrent out-calls is limited by the
	                // number of idle instances.
	                instInfo=dtaRunInfo.getIdleDtaInst();
	                if(instInfo==null)
	                    throw new BaseException("11240",new Object[]{this.dtaName});
	                // The instance is marked busy with its start time and the borrowing thread's
	                // id while the call runs.
	                instInfo.setBeginTime(System.currentTimeMillis());
	                instInfo.setDtaInstState(DtaInstInfo.BUSY);
	                instInfo.setThreadId(Thread.currentThread().getId());
	               
	                dtaInfo=new DtaInfo();
	               
	                // Only the borrowed instance's id and tpId are taken from the instance. All
	                // other context fields are copied from the caller below.
	                dtaInfo.setInstId(instInfo.getInstId());
	                // The request info is cloned so flags changed during the out-call stay off the
	                // caller's DrqMsgInfo. The finally's `if(dtaInfo!=null)` block copies back
	                // only the chosen fields.
	                drqInfo = dtaInfobak.getDrqInfo().objectClone();
	                //动态获取节点名称
	                ESAdmin esAdmin=PoolOperate.getParmPoolByVersion(dtaInfobak.getParVersion()).getEsadmin();
	                // The node id comes from the machine parameters registered under the local
	                // machine name, looked up in the parameter pool of the caller's parameter
	                // version.
	                String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
	                String nodeId = esAdmin.getMachParm(machineName).getNodeId();
	                dtaInfo.setNodeName(nodeId);
	            
	                dtaInfo.setDrqInfo(drqInfo);
	             
	               
	                // The caller's cpId, sequence number, parameter and deployment versions and
	                // request sequence carry over, so logs and the REQ_SEQ added to the URL match
	                // the calling transaction.
	                dtaInfo.setCpId(dtaInfobak.getCpId());
	               
	                // This runs with the instance's tpId before that id is copied into dtaInfo by
	                // the dtaInfo.setTpId call below.
	                DataPoolManager.resetEpId(instInfo.getTpId());
	               
	                dtaInfo.setTpId(instInfo.getTpId());
	               
	                dtaInfo.setDtaName(outPointName);
	               
	                dtaInfo.setSeqNo(dtaInfobak.getSeqNo());
	               
	                dtaInfo.setParVersion(dtaInfobak.getParVersion());
	               
	                dtaInfo.setDepVersion(dtaInfobak.getDepVersion());
	                // reqSeq is later added to the URL as REQ_SEQ. When it is empty, the target
	                // action uses the bus sequence number instead.
	                dtaInfo.setReqSeq(dtaInfobak.getReqSeq());
	              
	                // From here until the innermost finally, the thread's Dta_Run_Info is the new
	                // dtaInfo. The nested finally puts dtaInfobak back even when flushing the log
	                // fails.
	                GVarContainer.setVar("Dta_Run_Info",dtaInfo);
	           
	                dtaInfo.setDtaName(outPointName);
	                dtaInfo.setSvcName(svcName);
	              
	               
	                // The Message carries only the out-point name. The target action fills in its
	                // body from the response with setBody.
	                Message sendMsg = new Message(outPointName,null,null,null,null);
	                sendMsg.setCharset(SysDef.FILE_ENCODING);
	                
	                // The service definition supplies the input and output element names.
	                // callInPoint uses them to find the data to copy in combined deployment.
	                Service service=(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,svcName);
	                dtaInfo.setInElemName(service.getiElem());//设置交易输入字段定义
	                dtaInfo.setOutElemName(service.getoElem());//设置交易输出字段定义
	               
	                // Runs the whole send and receive synchronously on this thread. Its target
	                // action marks failures with error number 3 before rethrowing.
	                doHandlerStack(sendMsg);
	                
	            }catch(BaseException e){
	               
	                // The stack trace goes to the exception log stream, and the error log line is
	                // written after the pool is updated.
	                e.printStackTrace(BaseLog.getExpOut());
	               
	                // dtaInfo is still null if the failure came before `dtaInfo=new DtaInfo()`,
	                // for example when no idle instance exists. In that case nothing is written to
	                // the pool and only the error log runs.
	                if(dtaInfo!=null){
	                    // These error fields go into the borrowed instance's pool (dtaInfo's
	                    // tpId), not into the caller's pool.
	                    CompSDO sdoFlow=EPOper.getCompSDO(dtaInfo.getTpId(),"__PLAT_FLOW",0);
	                    sdoFlow.setValue("__ERR_CODE",e.getErrorCode());
	                    sdoFlow.setValue("__ERR_MSG",e.getMessage());
	                    
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET",e.getErrorCode());
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG",e.getMessage());
	                  
	                    // Error number 1 is set only when nothing was recorded before. The 3 set
	                    // inside doHandlerStack for send or receive failures is kept.
	                    if(dtaInfo.getDrqInfo().getDrqErrNo()==0)
	                        dtaInfo.getDrqInfo().setDrqErrNo(1);
	                }
	                new ErrLog().errlog("10000",new Object[]{e,e.getMessage()});
	            }catch(Exception e){
	                // Any other exception is recorded with the fixed code 10000 and its message,
	                // in the same pool fields as a BaseException.
	                e.printStackTrace(BaseLog.getExpOut());
	               
	                if(dtaInfo!=null){
	                    CompSDO sdoFlow=EPOper.getCompSDO(dtaInfo.getTpId(),"__PLAT_FLOW",0);
	                    sdoFlow.setValue("__ERR_CODE","10000");
	                    sdoFlow.setValue("__ERR_MSG",e.getMessage());
	                   
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET","10000");
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG",e.getMessage());
	                   
	                    if(dtaInfo.getDrqInfo().getDrqErrNo()==0)
	                        dtaInfo.getDrqInfo().setDrqErrNo(1);
	                }
	                new ErrLog().errlog("10000",new Object[]{e,e.getMessage()});
	            }finally{
	            
	                try{
	                    if(dtaInfo!=null)
	                    {
	                        // Only the error number, the reversal flags and the file fields are
	                        // copied back from the out-call's cloned DrqMsgInfo. Every other field
	                        // is set directly.
	                        dtaInfobak.getDrqInfo().setDrqErrNo(dtaInfo.getDrqInfo().getDrqErrNo());
	                        dtaInfobak.getDrqInfo().setRevsEndFlag(dtaInfo.getDrqInfo().isRevsEndFlag());
	                        dtaInfobak.getDrqInfo().setRevFlag(dtaInfo.getDrqInfo().isRevFlag());
	             
	                        // The caller's request info is marked with source type 1 and
	                        // destination type 2. It is also filled in with the caller's DTA and
	                        // service names on one side and this out-point and svcName on the
	                        // other.
	                        dtaInfobak.getDrqInfo().setSrcType(1);
	                        dtaInfobak.getDrqInfo().setdDtaName(dtaInfobak.getDtaName());
	                        dtaInfobak.getDrqInfo().setSdtaName(dtaInfo.getDtaName());
	                    
	                
	                        dtaInfobak.getDrqInfo().setDstType(2);
	                        dtaInfobak.getDrqInfo().setSvcName(svcName);
	                        dtaInfobak.getDrqInfo().setDsvcName(dtaInfobak.getSvcName());
	                 
	                        dtaInfobak.getDrqInfo().setCpId(dtaInfo.getCpId());
	                    
	                        dtaInfobak.getDrqInfo().setisFile(dtaInfo.getDrqInfo().isFile());
	                        dtaInfobak.getDrqInfo().setFileLst(dtaInfo.getDrqInfo().getFileLst());
	                    }
	             
	                    // The instance taken by getIdleDtaInst() is returned to the idle pool on
	                    // every path. Without this, each failed call would shrink the pool until
	                    // the `if(instInfo==null)` check throws 11240.
	                    if(instInfo!=null)
	                         dtaRunInfo.addIdleDtaInst(instInfo);
	                    
	                }finally{
	                    try{
	                        // The log is flushed while Dta_Run_Info still holds the out-call's
	                        // DtaInfo. The inner finally then restores the caller's object even if
	                        // flushing throws.
	                        new BaseLog().writeLogToFile();
	                    }finally{
	                        dtaInfobak.setDtaType(dtaTypeBak);
	                        GVarContainer.setVar("Dta_Run_Info",dtaInfobak);
	                    }
	                }
	               
	            }
	        }
	        else
	        {
	            // Serial mode rewrites the caller's DtaInfo in place. These saved values are what
	            // its finally writes back.
	            String svrNameBak=dtaInfobak.getDtaName();
	            String svcNameBak=dtaInfobak.getSvcName();
	            String logStep = dtaInfobak.getDrqInfo().getLogStep();
	            int logStepNo= dtaInfobak.getLogStepNo();
	            String parentLogStepNo = dtaInfobak.getParentLogStepNo();
	            String inElemName = dtaInfobak.getInElemName();
	            String outElemName = dtaInfobak.getOutElemName();
	            try{
	   
	                // tpId is not changed here, so in serial mode the out-call reads and writes
	                // the caller's own transaction pool.
	                dtaInfo = dtaInfobak;
	                // 0 is used because no instance is borrowed in serial mode, and nothing is
	                // returned to the idle pool.
	                dtaInfo.setInstId(0);//串行调用没有此数值  
	                ESAdmin esAdmin=PoolOperate.getParmPoolByVersion(dtaInfobak.getParVersion()).getEsadmin();//获取管理配置
	                String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
	                String nodeId = esAdmin.getMachParm(machineName).getNodeId();//获取主机节点名称
	                dtaInfo.setNodeName(nodeId); 
	                dtaInfo.setDtaName(outPointName);
	                // Sets seqNo to the value it already has, because dtaInfo and dtaInfobak are
	                // the same object here.
	                dtaInfo.setSeqNo(dtaInfobak.getSeqNo());
	                dtaInfo.setDtaName(outPointName);
	                dtaInfo.setSvcName(svcName);
	                dtaInfo.setLogpath(null);//本地DTA已相同mainlogpath生成，远程DTA为此日志生成路径不同，需要重置此路径
	               
	                Message sendMsg = new Message(outPointName,null,null,null,null);
	                sendMsg.setCharset(SysDef.FILE_ENCODING);
	                Service service=(Service)PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,svcName);
	                dtaInfo.setInElemName(service.getiElem());//设置交易输入字段定义
	                dtaInfo.setOutElemName(service.getoElem());//设置交易输出字段定义
	                // The same target action runs as in normal mode. It now sees the caller's
	                // DtaInfo, rewritten with this out-point's names.
	                doHandlerStack(sendMsg);
	                 
	            }catch(BaseException e){
	                e.printStackTrace(BaseLog.getExpOut());
	               
	                if(dtaInfo!=null){
	                    // Unlike normal mode, __PLAT_FLOW is read with EPOper.get and cast to
	                    // CompSDO.
	                    CompSDO sdoFlow=(CompSDO)EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
	                    sdoFlow.setValue("__ERR_CODE",e.getErrorCode());
	                    sdoFlow.setValue("__ERR_MSG",e.getMessage());
	                   
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET",e.getErrorCode());
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG",e.getMessage());
	                   
	                    // Serial mode uses error number 2. Unlike the Exception branch below, this
	                    // overwrites any number already set, including the 3 set inside
	                    // doHandlerStack.
	                    dtaInfo.getDrqInfo().setDrqErrNo(2);
	                }
	                new ErrLog().errlog("10000",new Object[]{e,e.getMessage()});
	            }catch(Exception e){
	                e.printStackTrace(BaseLog.getExpOut());
	               
	                if(dtaInfo!=null){
	                    CompSDO sdoFlow=(CompSDO)EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
	                    sdoFlow.setValue("__ERR_CODE","10000");
	                    sdoFlow.setValue("__ERR_MSG",e.getMessage());
	                   
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET","10000");
	                    EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG",e.getMessage());
	                   
	                    // The number 2 is set only when nothing was recorded before, so a 3 from
	                    // doHandlerStack is kept on this path.
	                    if(dtaInfo.getDrqInfo().getDrqErrNo()==0)
	                        dtaInfo.getDrqInfo().setDrqErrNo(2);
	                }
	                new ErrLog().errlog("10000",new Object[]{e,e.getMessage()});
	            }finally{
	             
	                // dtaInfo is dtaInfobak here, and that object was already dereferenced by
	                // dtaInfobak.getDtaType() at the start of process, so no null check guards
	                // this block.
	                drqInfo=dtaInfo.getDrqInfo();
	                drqInfo.setSrcType(1);
	                // The request info names the caller's DTA and service, from the values saved
	                // before they were overwritten, and this out-point and svcName.
	                drqInfo.setdDtaName(svrNameBak);
	                drqInfo.setSdtaName(outPointName);
	                
	            
	                drqInfo.setDstType(2);
	                drqInfo.setSvcName(svcName);
	                drqInfo.setDsvcName(svcNameBak);
	              
	                drqInfo.setLogStep(logStep);//原路返回保持日志步骤一致
	                // These four fields are cleared so that buffers and log settings made for the
	                // out-point are not carried back into the caller's transaction.
	                dtaInfo.setHeadBuffer(null);//在此将申请到的内存清空
	                dtaInfo.setAdapterLogParam(null);//在此将申请到的内存清空
	                dtaInfo.setLogpath(null);//在此将申请到的内存清空
	                dtaInfo.setSysLogParam(null);//在此将申请到的内存清空
	                // The log step counters go back to the caller's values, so the caller's later
	                // log entries continue its own numbering.
	                dtaInfo.setLogStepNo(logStepNo);
	                dtaInfo.setParentLogStepNo(parentLogStepNo);
		        
	                // The caller's DTA and service names are restored last, after every use of the
	                // out-point's names in this block.
	                dtaInfo.setDtaName(svrNameBak);
	                dtaInfo.setSvcName(svcNameBak);
	                
	                // The `getHttpClientMethod() == null` check in doHandlerStack builds a request
	                // only when this field is null, so clearing it here makes the next out-call on
	                // the reused DtaInfo build a fresh request for its own URL.
	                dtaInfo.setHttpClientMethod(null);
	                
	                dtaInfo.setInElemName(inElemName);
	                dtaInfo.setOutElemName(outElemName);
	              
	                // Restores the type set to 4 at the start of process.
	                dtaInfo.setDtaType(dtaTypeBak);
	            }
	        }
	    }

	/**
	 * 开始交易执行.
	 */
	private void doHandlerStack(Object paramObject) 
	{
		/*
		 * 添加到线程
		 */
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The Message is stored on the current DtaInfo before the stack runs.
		dtaInfo.setMessage(paramObject);
		// The target action below holds the whole out-call. Failures inside it end as a
		// BaseException after error number 3 is set on the current DrqMsgInfo.
		stack.doStack(paramObject, new TargetAction() {
			public Object execute(Object arg0) 
			{
				// 调用方开始通讯
				CloseableHttpClient httpclient = null;

				// These are declared outside the try because the catch and finally blocks use
				// them: serviceNum in the 16024 message, svcAddress in requestSvrEnd, httpclient
				// for closing.
				Service service = null;
				String serviceNum = null;
				ServiceAddress svcAddress = null;
				// These codes are passed to requestSvrEnd in the finally block. They stay FAIL
				// unless execution reaches the two SUCCESS assignments after the after-request
				// event, or the Content-Type branch's `retConnCode = "SUCCESS"` moves the
				// connection code forward.
				String retConnCode = "FAIL";
				String retAPPCode = "FAIL";
				try 
				{
				
					// All later lookups go through DtaInfo.getInstance() and the pool named by its
					// tpId, so process must have prepared that object beforehand.
					TransLog.getInstance().info("接出点处理开始");
					ExtCmLog extCmLog = new ExtCmLog();
					HttpFileClient fc = null;

					DtaInfo dtaInfo = DtaInfo.getInstance();
					// The service is looked up again by the names process set on DtaInfo. In
					// serial mode these are the out-point's names until the finally block restores
					// them.
					service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());

					// 目的DTA内部请求前事件
					String evtAcallBegin = service.getEvtAcallBegin();
					if (!StringTool.isNullOrEmpty(evtAcallBegin))
					{
						// The before-request expression runs against the current pool before the
						// service code or URL is chosen, so it can fill fields that those steps
						// read.
						Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("目的DTA内部请求前事件，表达式[" + evtAcallBegin + "]");
					}

					//发送到目标服务名称
					DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
					// Order of choice for the service code: a fixed ext code first, then the
					// ext-code expression, and only when both are empty the __GDTA_SVCNAME field
					// of the pool.
					if(StringTool.isNullOrEmpty(service.getExtCode()) && StringTool.isNullOrEmpty(service.getExtCodeExpr())){
						serviceNum = (String) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME");
					}else if (!StringTool.isNullOrEmpty(service.getExtCode())){
						serviceNum = service.getExtCode();
					}else{
						serviceNum = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), 0).toString();
					}
					TransLog.getInstance().info("取得服务码：" + serviceNum);
					
					// 获取服务定义超时时间
					int timeOut = (int) service.getTimeOut();
					if (timeOut <= 0)
					{
						timeOut = dta.getDtaParm().getTimeOut();
					}
					if (timeOut <= 0)
					{
						// 按60秒
						timeOut = 60;
					}

					// The configured value is in seconds and is converted to milliseconds here for
					// the socket timeout and for setTimeOut.
					timeOut = timeOut * 1000;
					TransLog.getInstance().info("取得超时时间：" + timeOut);
					
					//如果为部署模式直接调用inPoint接出点
					if (dtaInfo.isDeployComb())
					{	
						// In combined deployment no HTTP client is built. The timeout is only
						// stored, and the outer finally still resets the deployment flag and the
						// request URL.
						dtaInfo.setTimeOut(timeOut);
	     				List<CompSDO> sdoList = new ArrayList<CompSDO>();
	     				// The list starts empty, and callInPoint fills it with the protocol clone
	     				// and the element clone before handing it to the inbound point.
	     				callInPoint(sdoList);
	     				return null;
					}
					
					//整理发送到服务端的数据
					ESAdmin esAdmin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
					DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
					RequestConfig requestConfig = null;
					
					//判断配置代理是否存在
					if (dtaParm.isProxySet()) {
					    HttpHost proxy = new HttpHost(dtaParm.getProxyHost(), dtaParm.getProxyPort(), "http");
						requestConfig = RequestConfig.custom().setProxy(proxy)
								.setConnectTimeout(5 * 1000)
								.setSocketTimeout(timeOut).build();
					} else {
						requestConfig = RequestConfig.custom()
								.setConnectTimeout(5 * 1000)
								.setSocketTimeout(timeOut).build();
					}
					
					// DefaultHttpRequestRetryHandler(3, false) retries up to 3 times on I/O errors
					// but does not retry requests that were already fully sent.
					httpclient = HttpClientBuilder.create()
							.setDefaultRequestConfig(requestConfig)
							.setRetryHandler(new DefaultHttpRequestRetryHandler(3, false))
							.build();
					// The client is stored so the finally block that calls requestSvrEnd can close
					// it through dtaInfo.
					dtaInfo.setHttpClient(httpclient);
					TransLog.getInstance().info("创建通讯对象");

					// 得服务器地址
					String url = "";
					
					// Service discovery is used only when both the microservice frame and the
					// get-server flag are set. Otherwise the URL comes from the request override
					// or the DTA configuration.
					if (esAdmin.isMicroSvcFrame() && dtaParm.isGetSvrFlag()) {
						IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
						
						//获取服务地址前事件
						String getSvrExpr = dtaParm.getGetSvrExpr();
						if (!StringTool.isNullOrEmpty(getSvrExpr)){
							Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
						}

						//获取服务地址
						svcAddress = distAgent.getSvrAddr(serviceNum);
						if(dtaParm.isAddSvcName()){
							url = svcAddress.getUrl() + "/" + serviceNum;
						}else{
							url = svcAddress.getUrl();
						}
						TransLog.getInstance().info("服务目录返回url-------" + url);
					} else {
						// An explicit request URL takes precedence over configuration. The outer
						// finally's setOutReqUrl("") resets it, so it applies to a single call
						// only.
						url = dtaInfo.getOutReqUrl();
						if (StringTool.isNullOrEmpty(url)) {
							//直接获取配置地址
							if (dtaParm.getUrlType() == SystemParameter.POINT_URL_C) {
								url = dtaParm.getUrl();
							} else if (dtaParm.getUrlType() == SystemParameter.POINT_URL_E && !StringTool.isNullOrEmpty(dtaParm.getUrl())) {
								url = Expr.calc(dtaParm.getUrl(), dtaInfo.getTpId(), 0).toString();//url配置地址表达式
							}
						}
					}
					
					// 16019 is thrown before the inner try, so its finally (requestSvrEnd, close)
					// is skipped. Only the outer finally closes httpclient.
					if (url == null || "".equals(url)) {
						throw new BaseException("16019", new Object[]{dtaInfo.getDtaName()});
					}

					//获取REQ_SEQ并追加到URL
					String req_seq = dtaInfo.getReqSeq() ;
					if (StringTool.isNullOrEmpty(req_seq)){
						req_seq = dtaInfo.getDrqInfo().getBusSeqNo();
					}
					if(!StringTool.isNullOrEmpty(req_seq)){
						if(url.indexOf("?") > 0){
							url = url + "&REQ_SEQ=" + req_seq;
						}else{
							url = url + "?REQ_SEQ=" + req_seq; 
						}
					}
					
					// The DTA's parameters supply the encoding, the protocol type for the trace
					// log, and the before-send and after-send event expressions.
					DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo
							.getDtaName())).getDtaParm();
					
					// 执行时使用
					CloseableHttpResponse response = null;
					
					try {
						//整理发送数据
						String evtConvsvcBegin = dtaParam.getEvtConvsvcBegin();
						if (!StringTool.isNullOrEmpty(evtConvsvcBegin)){
							Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(), 0);
						}
						
						// A request method that is already set (for example, one built earlier on
						// a reused DtaInfo) is sent as it is. Its URL and body are not rebuilt.
						if(dtaInfo.getHttpClientMethod() == null)
                        {
						    // An empty __HTTP_TYPE, or POST in any letter case, gives a POST. GET
						    // gives a bodyless GET. Any other value creates no request method
						    // here.
						    String httpType = (String) EPOper.get(dtaInfo.getTpId(),
						            "__GDTA_FORMAT[0].__HTTP_TYPE");

						    //缺省为POST方式
						    if (StringTool.isNullOrEmpty(httpType) ||
						            httpType.equalsIgnoreCase("POST"))
						    {
						        httpType = "POST";
						        dtaInfo.setHttpClientMethod(new HttpPost(url));
						    }
						    else if (httpType.equalsIgnoreCase("GET"))
						    {
						        dtaInfo.setHttpClientMethod(new HttpGet(url));
						    }
						    TransLog.getInstance().info("接出点对外请求的URL[" + url + "]");

						    // When the Message carries form parameters, they are sent URL-encoded
						    // in the DTA encoding. Otherwise the raw __ITEMDATA bytes are sent.
						    if (((Message)arg0).getFormparams() != null && httpType.equalsIgnoreCase("POST")) 
                            {
	                            List<NameValuePair> formparams = ((Message)arg0).getFormparams();
	                            UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, dtaParam.getEncoding());
	                            
                                ((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setEntity(uefEntity);
	                            
	                            //添加Header信息
	                            HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
	                            HashMap<String, String> hashMapData = new HashMap<String, String>();
	                           
	                            // The form Content-Type names the DTA encoding. The map returned
	                            // by addHttpHeader is set on the request entry by entry, so a key
	                            // in it replaces the earlier value.
	                            hashMapData.put("Content-Type", "application/x-www-form-urlencoded; charset=" + dtaParam.getEncoding());
	                            
	                            Map<String, String> headerMap = httpHeaderOper.addHttpHeader(hashMapData);
	                            Iterator<Map.Entry<String, String>> ir = headerMap.entrySet().iterator();
	                            Map.Entry<String, String> entry;
	                            while (ir.hasNext())
	                            {
		                            entry = ir.next();    
		                            String key = entry.getKey();
		    						String value = entry.getValue();
		    						((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setHeader(key, value);
	                            }                     
	                            if (esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
	                                IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
	                                distAgent.requestSvrBegin(svcAddress);
	                            }
                            }
                            else if (httpType.equalsIgnoreCase("POST")) {
	
	                            byte[] messageData =null;
								// A missing __ITEMDATA is sent as an empty body, not treated as an
								// error.
								messageData = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
	                            if(messageData==null){
	                            	 messageData ="".getBytes();
	                            }
	                            // The bytes are decoded with the platform default charset. They
	                            // are then re-encoded in the DTA encoding after the declared
	                            // charset name is rewritten.
	                            String tempMessageStr = new String(messageData); 
	                            
	                            //修改message的头域中声明的编码格式
	                            if(tempMessageStr.indexOf("utf-8")!=-1){
	                            	tempMessageStr=tempMessageStr.replace("utf-8", dtaParam.getEncoding());
	                            }
	                            else if(tempMessageStr.indexOf("UTF-8")!=-1){
	                            	tempMessageStr=tempMessageStr.replace("UTF-8", dtaParam.getEncoding());
	                            }
	                            
	                            ((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setEntity(new ByteArrayEntity(tempMessageStr.getBytes(dtaParam.getEncoding())));
	                            //添加Header信息
	                            HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
	                            HashMap<String, String> hashMapData = new HashMap<String, String>();
	                            Map<String, String> headerMap = httpHeaderOper.addHttpHeader(hashMapData);
	                            Iterator<Map.Entry<String, String>> ir = headerMap.entrySet().iterator();
	                            Map.Entry<String, String> entry;
	                            while (ir.hasNext())
	                            {
		                            entry = ir.next();    
		                            String key = entry.getKey();
		    						String value = entry.getValue();
		    						((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setHeader(key, value);
	                            }  
	
	                            // The request is traced with the original __ITEMDATA bytes, before
	                            // the charset rewrite and re-encoding.
	                            extCmLog.writeTranLog(1, dtaInfo.getDtaName(), dtaInfo.getSvcName(), serviceNum, url, 0,
										messageData, dtaParam.getProtocolType());
	
	                            //发送到服务端
			                    TransLog.getInstance().info("调用方请求前处理开始");
			                    // requestSvrBegin is called on this raw POST path and on the form
			                    // path, but requestSvrEnd in the finally block runs on every path
			                    // where both flags hold.
			                    if (esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
			                        IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
			                        distAgent.requestSvrBegin(svcAddress);
			                    }
			                    TransLog.getInstance().info("调用方请求前处理结束");
                            }
                            
                            TrcLog.log("output.log", "url------" + url);
                        }
	

						// 发送报文
						try 
						{
							TrcLog.log("DefaultPickOutPointImpl.log", "开始通讯---" + url);
	
							// 如果是文件传输
							DrqMsgInfo drq = dtaInfo.getDrqInfo();
							// The file flag on the request info decides between uploading the
							// named files through HttpFileClient and executing the prepared HTTP
							// request.
							boolean isfile = drq.isFile();
	
	
							if (isfile) 
							{
								ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
								ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();
	
								// Empty names are skipped, so the array can end with null entries.
								// For example, ["a.txt", "", "b.txt"] becomes ["a.txt", "b.txt",
								// null].
								String[] tempFileName = new String[list.size()];
								int i = 0;
								// 存入文件名
								for (Iterator<Object> filenameIter = list.iterator(); filenameIter.hasNext();) 
								{
									String name = (String) filenameIter.next();
									if(!StringTool.isNullOrEmpty(name)){
										tempFileName[i] = name;
										i++;
									}
								}
	
								fc = new HttpFileClient(url, false,null);
	
								// 发送文件
								fc.sendFile(tempFileName);
							}
							else
							{
								//使用普通传输方式
								TransLog.getInstance().info("发送报文");
								response = httpclient.execute((HttpRequestBase) dtaInfo.getHttpClientMethod());
							}
							
						}catch(SocketTimeoutException socketTimeOut) {
							//超时异常处理
							if (socketTimeOut.getMessage().indexOf("Read")>=0)
							{
								retConnCode = "FAIL";
								
								// 标记接出点错误
								DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);

								throw new BaseException("11118", socketTimeOut, new Object[] { url , "SocketTimeout",socketTimeOut.getMessage()});
							}
							else
							{
								retConnCode = "TIMEOUT";
								// 实际为发送失败
								throw new BaseException("11114", socketTimeOut, new Object[] { url, 0 });
							}
						}catch (Exception e) {
							//处理失败
							retConnCode = "FAIL";
							
							// Any other send failure, including I/O errors from the file client,
							// becomes 11117 with connection code FAIL.
							throw new BaseException("11117", e, new Object[] { url, "" });
	
						}finally{
							// 清除掉filename中的东西
							FieldSDO field = ((EPOper.getCompArray(dtaInfo.getTpId(),"__GDTA_FORMAT")).get(0)).getItemList().get("__GDTA_FILENAME");
							if (field != null) {
								field.get().clear();
							}
							dtaInfo.getDrqInfo().setFileLst("");
							dtaInfo.getDrqInfo().setisFile(false);
							
			               //请求发送后事件
			                String evtConvsvcEnd = dtaParam.getEvtConvsvcEnd();
			                if (!StringTool.isNullOrEmpty(evtConvsvcEnd)){
			                    Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(), 0);
			                }
						}
	
						// 开始接收数据
						ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
						ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();
	
						String[] tempFileName = new String[list.size()];
						int i = 0;

						for (Iterator<Object> filenameIter = list.iterator(); filenameIter.hasNext();) {
							String name = (String) filenameIter.next();
							if(!StringTool.isNullOrEmpty(name)) {
								tempFileName[i] = name;
								i++;
							}
						}
	
						//使用普通传输方式
						HttpEntity entity = null;
						byte[] resultData = null;
						String resultStr = null;
						
						// In the non-file case a file client is created here only to read the
						// response Content-Type, which selects the reply path below.
						if (fc == null) {
							fc = new HttpFileClient(url, false,null);
						}
						
						// 检查Response中的Content-Type
						String conType = fc.getRespHeader("Content-Type");
						// Any Content-Type other than application/octet-stream takes the message
						// path. In this path, a null response (after a file upload) is accepted
						// without reading a reply.
						if (StringTool.isNullOrEmpty(conType)||!conType.contains("application/octet-stream")) 
						{
							
							retConnCode = "SUCCESS";
							int status = (response == null) ? 0 : response.getStatusLine().getStatusCode();
							if (response == null) {
								// 文件已通过文件客户端发送，无报文响应
							} else if (status >= 200 && status <= 202) {
								entity = response.getEntity();
								if (entity != null) {
									resultData = EntityUtils.toByteArray(entity);
								}
								
								//报文编码转换
								resultStr = new String(resultData,dtaParam.getEncoding());
								resultData=resultStr.getBytes();
								
								//将接收到的报文放入交易池中
								EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA",resultData);
								EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH",resultData.length);
								dtaInfo.setInPointOrPointFmtLength(resultData.length);
								
								((Message)arg0).setBody(resultData);
								
								//保存响应Header
								HashMap<String, String> hmp = new HashMap<String, String>();
				                Header[] hs = response.getAllHeaders();
				                // Headers are gathered into a HashMap, so when a name repeats, the
				                // last value received is the one stored through setToCompSDO.
				                for (Header h : hs) {
				                    String strName = h.getName();
				                    String strValue = h.getValue();
				                    hmp.put(strName, strValue);
				                }						
				                HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
				                httpHeaderOper.setToCompSDO(hmp);
                                
								TrcLog.log("DefaultPickOutPointImpl.log", "通讯完成---" + new String(resultData));
								TransLog.getInstance().info("接收报文结束");
	
                                extCmLog.writeTranLog(2, dtaInfo.getDtaName(), dtaInfo.getSvcName(), serviceNum, url, 0,
										resultData, dtaParam.getProtocolType());
								
							} else {
								
								throw new BaseException("16023", new Object[] { dtaInfo.getDtaName(),url, status });
								
							}
	
						} 
						else 
						{
							
							// For octet-stream replies the body is received into the file names
							// gathered above, and the Content-Type is kept on DtaInfo.
							fc.recvFile(tempFileName);
							String type = fc.getRespHeader("Content-Type");
							dtaInfo.setRespContentType(type);
	
							TrcLog.log("DefaultPickOutPointImpl.log", "通讯完成---" + tempFileName[0]);
							TransLog.getInstance().info("接收文件结束");
						}
		                
						// 目的DTA内部请求后事件
						String evtAcallEnd = service.getEvtAcallEnd();
						if (!StringTool.isNullOrEmpty(evtAcallEnd))
						{
							Expr.calc(evtAcallEnd, dtaInfo.getTpId(), 0);
							TransLog.getInstance().info("目的DTA内部请求后事件，表达式[" + evtAcallEnd + "]");
						}
						
						// Both codes become SUCCESS only after the reply has been stored and the
						// after-request event has run. An exception thrown before this leaves the
						// application code FAIL.
						retConnCode = "SUCCESS";
						retAPPCode = "SUCCESS";
						
					}catch (BaseException e) {
						new ErrLog().errlog("10000", new Object[] { e,e.getMessage() });
						TransLog.getInstance().error(e.getMessage());

						// The exception is rethrown so the outer catch (BaseException e) records
						// error number 3.
						throw e;
					}  catch (Exception e) {
						new ErrLog().errlog("10000", new Object[] { e,e.getMessage() });
						TransLog.getInstance().error(e.getMessage());
						throw new BaseException("16018", e, new Object[] {dtaInfo.getDtaName(),dtaInfo.getSvcName() });

					} catch (Throwable t) {
						new ErrLog().errlog("10000", new Object[] { t,t.getMessage() });
						TransLog.getInstance().error(t.getMessage());
						throw new BaseException("16018", t, new Object[] { dtaInfo.getDtaName(),dtaInfo.getSvcName() });
					}finally {
						// 执行完毕文件传输后释放链接
						
                        TransLog.getInstance().info("调用方请求后处理开始");
                        if (esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
                            IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                            // The codes passed here tell the distribution agent how the call
                            // ended: FAIL, TIMEOUT or SUCCESS for the connection, and FAIL or
                            // SUCCESS for the application.
                            distAgent.requestSvrEnd(svcAddress, retConnCode, retAPPCode);
                        }
                        TransLog.getInstance().info("调用方请求后处理结束");
						
						// The request method is aborted before the response and client are closed,
						// so the connection is released even when the body was not read.
						if (dtaInfo.getHttpClientMethod() != null) {
							((HttpRequestBase) dtaInfo.getHttpClientMethod()).abort();
						}
						try {
							if (response != null) {
								response.close();
							}
						} catch (IOException e1) {
							new ErrLog().errlog("10000",new Object[] { e1,e1.getMessage() });
							TransLog.getInstance().error(e1.getMessage());
							// An exception thrown from this finally replaces any exception already
							// in flight, so a close failure is reported as 16018 instead.
							throw new BaseException("16018",e1, new Object[] { dtaInfo.getDtaName(),dtaInfo.getSvcName() });
						}
	
						try {
							((CloseableHttpClient) dtaInfo.getHttpClient()).close();
						} 
						catch (IOException e1) 
						{
							new ErrLog().errlog("10000", new Object[] { e1, e1.getMessage() });
							TransLog.getInstance().error(e1.getMessage());
							throw new BaseException("16018", e1,new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
						}
					}
				} 
				catch (BaseException e) 
				{
					// 标记接出点错误
					DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
					throw e;
				} catch (Exception e) {
					// 标记接出点错误
					DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
					// serviceNum is still null when the failure came before the service code was
					// chosen.
					throw new BaseException("16024",e, new Object[] {dtaName,serviceNum });
				}
				finally
				{
					// 调用方后处理
					if (httpclient != null) {
						try {
							// Closes the client again when it was created. This also covers
							// failures before the inner try, where the inner finally never ran.
							httpclient.close();
						} catch (IOException e1) {
							new ErrLog().errlog("10000", new Object[] { e1, e1.getMessage() });
						}
					}
					// The URL override, the in-point name and the deployment flag apply to one
					// call only and are cleared on every path.
					DtaInfo.getInstance().setOutReqUrl("");//接出点请求地址
					DtaInfo.getInstance().setInPointName("");//接点入点名
					DtaInfo.getInstance().setDeployComb(false);//是否为部署
				}
				return null;
			}
		});
	}
	
	/**

	 * 初始化.
	 */
	public void init() 
	{

	}
	/**
	 * 释放.
	 */
	public void down() 
	{

	}
	/**
	 * 注入stack.
	 * @param stack
	 */
	public void setStack(IHandlerStack stack)
	{
		// Must be set before process runs, because doHandlerStack uses this stack without a null
		// check.
		this.stack = stack;
	}

	/**
	 * 开始.
	 */
	@Override
	public void start() 
	{
		// Only the inherited start behaviour applies, since this class adds no startup work of its
		// own.
		super.start();
	}
	/**
	 * 停止.。
	 */
	public void stop() 
	{

	}
	/**
	 * 重启.
	 */
	public void restart() 
	{

	}

	/**
	 * The out-point accepts no inbound connections, so this does nothing.
	 */
	public void listen() 
	{

	}

	/**
	 * Combined-deployment path: the request data is passed straight to the inbound point bean
	 * named by the in-point name, and its reply is copied into this transaction's pool. It returns
	 * null in every case. The reply is only available through the pool.
	 */
	@Override
	public List<CompSDO> callInPoint(List<CompSDO> sdoList) 
	{
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpId = dtaInfo.getTpId();
		Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
		
		//外部到上送格式化前事件
		String evtOfmtBegin = service.getEvtOfmtBegin();
		// Both format events run one after the other before any data is cloned, so they can adjust
		// the pool fields that are copied below.
		if (!StringTool.isNullOrEmpty(evtOfmtBegin))
		{
			Expr.calc(evtOfmtBegin, tpId, 0);
		}
		//外部请求上送格式化后事件
		String evtOfmtEnd = service.getEvtOfmtEnd();
		if (!StringTool.isNullOrEmpty(evtOfmtEnd))
		{
			Expr.calc(evtOfmtEnd, tpId, 0);
		}
		
		//处理请求报文
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
	
		String evtConvsvcBegin = service.getEvtConvsvcBegin();
		// The service-level event takes precedence over the DTA-level one, and the same applies to
		// the end event in the finally block below.
		if (StringTool.isNullOrEmpty(evtConvsvcBegin)) {
			// The DTA-level before event is used only when the service defines none.
			evtConvsvcBegin = dta.getDtaParm().getEvtConvsvcBegin();
		}
		if (!StringTool.isNullOrEmpty(evtConvsvcBegin)){
			Expr.calc(evtConvsvcBegin, tpId, 0);
		}
		
		DtaParam outParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo
				.getDtaName())).getDtaParm();
		CompSDO oPrtcSdo = null;
		
		// 复制接出点调用格式域
		if (!StringTool.isNullOrEmpty(outParam.getiPrtcFmt()))
		{
			// The clone is taken so that changes made by the inbound point do not affect this
			// transaction's protocol fields.
			oPrtcSdo = EPOper.getCompSDO(tpId, outParam.getiPrtcFmt()).objectClone();
			TrcLog.log("deployDataInfo.log", oPrtcSdo.toJSON());
		}
		// Added even when null, so the protocol format always sits at index 0 and the element data
		// at index 1, which is the layout the reply is read with below.
		sdoList.add(oPrtcSdo);
		
		// 原接出点输出交易域转接入点输入报文域
		CompSDO oElemSdo = EPOper.getCompSDO(tpId, service.getiElem()).objectClone();
		TrcLog.log("deployDataInfo.log", oElemSdo.toJSON());
		sdoList.add(oElemSdo);
		
		//调用原接入点处理逻辑
		BaseDTA baseDTA = (BaseDTA)SpringUtil.getBean(dtaInfo.getInPointName());
		List<CompSDO> inComSdoList = baseDTA.callInPoint(sdoList);
		// A null reply, or one with fewer than two entries, skips the copy and the after event. No
		// error is raised.
		if(inComSdoList != null && inComSdoList.size() >= 2 )
		{
			try 
			{
				// 处理响应报文
				TransLog.getInstance().info("合并部署数据复制 Src:" +dtaInfo.getInPointName() +" Dest:"+ dtaInfo.getDtaName());
				
				// 原接入点的报文协议域复制
				if (inComSdoList.get(0) != null
						&& !StringTool.isNullOrEmpty(outParam.getoPrtcFmt())) 
				{
					Map<String, FieldSDO> iProtocolMap = inComSdoList.get(0).getItemList();
					CompSDO iProtocolSdo = EPOper.getCompSDO(tpId, outParam.getoPrtcFmt());
					Map<String,DataElemItem> elemMap = iProtocolSdo.getDataElement().getItemList();
					
					// Only fields that the target's data element definition declares, and that are
					// not null in the reply, are copied, each as its own clone.
					for (String key : iProtocolMap.keySet()) {
						if (elemMap.containsKey(key) && iProtocolMap.get(key)!=null) 
						{
							iProtocolSdo.set(key, iProtocolMap.get(key).objectClone());
						}
					}
					TrcLog.log("deployDataInfo.log", iProtocolSdo.toJSON());
				}
				
				//原接入点的报文处理域复制
				if (inComSdoList.get(1) == null) {
					throw new BaseException("10000",new Object[] { "接出点[" + dtaInfo.getDtaName()+ "]未收到接入点["+ dtaInfo.getInPointName()+ "]的响应信息！" });
				}
				
				if (StringTool.isNullOrEmpty(service.getoElem())) {
					throw new BaseException("10000",new Object[] { "接出点[" + dtaInfo.getDtaName()	+ "]未配置输出交易对象！" });
				}
				
				Map<String, FieldSDO> oElemMap = inComSdoList.get(1).getItemList();
				CompSDO outElemSDO = EPOper.getCompSDO(tpId,service.getoElem());
				Map<String,DataElemItem> elemMap = outElemSDO.getDataElement().getItemList();
				// For example, a reply with fields A and B copied into an output element that
				// defines A and C sets only A. C keeps its previous value.
				for (String key : oElemMap.keySet()) 
				{
					if (elemMap.containsKey(key)
							&& oElemMap.get(key)!=null) 
					{
						outElemSDO.set(key, oElemMap.get(key).objectClone());
					}
				}
				
				TrcLog.log("deployDataInfo.log", outElemSDO.toJSON());
				
			}
			catch (Exception e) {
				// Any copy failure, including the two 10000 checks above, is logged and rethrown
				// as BaseException 10000 carrying the original message.
				new ErrLog().errlog("10000", new Object[] { e,e.getMessage() });
				TransLog.getInstance().error(e.getMessage());
				throw new BaseException("10000", e, new Object[] { e.getMessage() });
			}
			finally
			{
				// 处理响应
				String evtConvsvcEnd = service.getEvtConvsvcEnd();
				
				// The DTA-level end event is used only when the service defines none. It runs even
				// when the copy failed.
				if (StringTool.isNullOrEmpty(evtConvsvcEnd)) {
					evtConvsvcEnd = dta.getDtaParm().getEvtConvsvcEnd();
				}
				if (!StringTool.isNullOrEmpty(evtConvsvcEnd)){
					Expr.calc(evtConvsvcEnd, tpId, 0);
				}
			}
		}
		
		// The reply data is returned only through the pool.
		return null;
	}

}
