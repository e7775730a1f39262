/*
 * Serves inbound RPC calls by routing each decoded RpcRequest to the DTA bean named in the
 * request, and filling an RpcResponse that is written back before the connection is closed.
 * handle() first resolves and initialises the DTA and loads the input SDO as JSON. It then writes
 * the service name into the data pool and passes a Message to the access point. Its finally block
 * attaches the output SDO, flushes the log and releases the DTA instance. It also clears the error
 * and variable data left by the request, whatever the outcome.
 */
package com.seltaza.starring.rpc.in;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.in.IAccessPoint;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.rpc.RpcServiceHandler;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class RpcHandler extends SimpleChannelInboundHandler<RpcRequest> implements RpcServiceHandler{

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
		// The cast relies on RpcDecoder sitting earlier in the pipeline and turning the bytes into
		// an RpcRequest.
		RpcRequest req = (RpcRequest) msg;
		RpcResponse rpcRsp = new RpcResponse();
		try {
			handle(req, rpcRsp);
		} finally {
			// The finally block writes the response even if handle throws, and the CLOSE listener
			// shuts the channel once the write completes, so each connection carries one request.
			ctx.writeAndFlush(rpcRsp).addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void handle(RpcRequest req, RpcResponse rpcRsp) {

		String inServerName = req.getDtaName();//在Dep中配入的Dta名称
		String svcName = req.getSvcName();//Rpc接入的服务名
		String reqSeq = req.getReqSeqNo(); //请求序号
	
		// The request id, service name and DTA name are copied first, so error responses still
		// carry them.
		rpcRsp.setRequestId(req.getRequestId());
		rpcRsp.setSvcName(req.getSvcName());
		rpcRsp.setDtaName(inServerName);
		DtaInstInfo dtaInstInfo = null;
		BaseDTA iDta = null;
		DtaParam dtaParam = null;
		try {
			iDta = (BaseDTA) SpringUtil.getBean(inServerName);
			// A platform status of 0 rejects the call with code "10008", which the BaseException
			// catch copies into errCode.
			if (DtaRunInfo.platformStatus == 0) {
				throw new BaseException("10008");
			}

			iDta.setDtaOrAlaName(inServerName);
			// A non-null dtaInstInfo marks an acquired instance, which the finally block releases.
			dtaInstInfo = iDta.initAccessPointService();

			Head requestHead = new Head();

			DtaInfo dtaInfo = DtaInfo.getInstance();
			// This is the same bean name as the BaseDTA lookup, so the bean must be castable to
			// both types.
			IAccessPoint accesPoint = (IAccessPoint) SpringUtil.getBean(inServerName);

			 dtaInfo.setReqSeq(reqSeq);
			dtaInfo.setDtaName(inServerName);
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inServerName);
			dtaParam = dta.getDtaParm();

			// ======加载输入SDO对象
			String name = dtaParam.getiPrtcFmt();
			// This stays empty when no input format is configured, so the access point receives
			// zero bytes; getBytes uses the platform default charset.
			String inMsg = "";  
			if (!StringTool.isNullOrEmpty(name)) {
				CompSDO iSdo = EPOper.getCompSDO(dtaInfo.getTpId(), name, 0);// 读取输入论域中的数据
				inMsg = iSdo.toJSON();  //iSdo转换成json字符串
			}
			// 将Rpc接入的服务名写入论域
			EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
			
			// The Message carries the raw request and response, so the access point can fill
			// rpcRsp directly, including its SDO name.
			Message message = new Message(inServerName, requestHead, inMsg.getBytes(), req, rpcRsp);
			accesPoint.process(message);
			 
			} catch (BaseException e) { 
				e.printStackTrace(BaseLog.getExpOut());
				rpcRsp.setErrCode(e.getErrorCode());
				rpcRsp.setErrMsg(e.getMessage());
				// 记录异常日志
				ErrLog errLog = new ErrLog();
				errLog.errlog("10000", new Object[]{e, e.getMessage()});
				TransLog.getInstance().error("Rpc dta service input threadwork exception:" + e.getMessage());
			   
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				// Exceptions that are not a BaseException have no code of their own and get the
				// generic "10000".
				rpcRsp.setErrCode("10000");
				rpcRsp.setErrMsg(e.getMessage());
				// 记录异常日志
				ErrLog errLog = new ErrLog();
				errLog.errlog("10000", new Object[]{e, e.getMessage()});
				TransLog.getInstance().error("Rpc dta service input threadwork exception:" + e.getMessage());
			   
			} finally {
				
				// Each cleanup step has its own try, so a failure in one still lets the log flush,
				// the release and the clearing run.
				try{
					// The output SDO is attached only if the access point left sdoName unset and
					// the DTA parameters were read; a failure before that, such as the
					// platform-status check, leaves dtaParam null and skips this.
					if(rpcRsp.getSdoName() == null && dtaParam != null) {
						// ======加载输出SDO对象
						DtaInfo dtaInfo = DtaInfo.getInstance();
						String oElemName = dtaParam.getoPrtcFmt();
						CompSDO oSdo = EPOper.getCompSDO(dtaInfo.getTpId(), oElemName, 0);// 读取输出论域中的数据
						rpcRsp.setSdoName(oElemName);
						rpcRsp.setSdoOutValue(oSdo);
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				
				try {
					new BaseLog().writeLogToFile();  //对写流水进行处理 
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				
				try {
					// The release runs only if initAccessPointService returned an instance.
					if (iDta != null && dtaInstInfo != null) {
						iDta.releaseDtaInstInfo(1, dtaInstInfo);  //释放DTA相关信息
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}

				// Clearing here keeps error registrations and global variables from this request
				// out of the next one.
				BaseException.clearErrRegInfo();   //清空errRegInfo()中数据
				GVarContainer.clearVar();  
			} 
		
	}

	
	@Override
	public void init(String dtaName) {
		
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, RpcRequest req) throws Exception {
		// This does the same as channelRead: handle, then always write and close.
		RpcResponse rpcRsp = new RpcResponse();
		 try {
			 handle(req, rpcRsp);
		} finally {
			ctx.writeAndFlush(rpcRsp).addListener(ChannelFutureListener.CLOSE);			
		}	
	}

}
