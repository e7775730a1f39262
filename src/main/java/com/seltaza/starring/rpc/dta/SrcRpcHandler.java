/*
 * Serves one RPC request per connection as a Netty inbound handler. It borrows a DTA instance,
 * puts the request's input SDO into the data pool under the service's input format element, and
 * runs the source service flow. It then copies the output format element back into the response.
 * The DTA bean and its flow come either from init, looked up by name, or from the three-argument
 * constructor. The nested finally blocks in handle run teardown in a fixed order: fill the output,
 * record or finish the flow, write the log, shut the service down, release the instance, then
 * clear per-thread state.
 */
package com.seltaza.starring.rpc.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.rpc.RpcServiceHandler;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

public class SrcRpcHandler extends SimpleChannelInboundHandler<RpcRequest> implements RpcServiceHandler {
	private ISrcDtaServiceFlow srcDtaServiceFlow;
	private IDTA dtaBean;
	private String dtaName;
	/**
	 * The same value is passed both when borrowing and when releasing an instance, so the two
	 * calls must stay in step.
	 */
	private int type = 1;

	public SrcRpcHandler() {
	}

	@Override
	public void init(String dtaName) {
		// The bean must be a BaseDTA, or the cast below throws ClassCastException and no service
		// flow is set.
		this.dtaBean = (IDTA) SpringUtil.getBean(dtaName);
		this.dtaName = dtaName;
		BaseDTA bdta = (BaseDTA) dtaBean;
		this.srcDtaServiceFlow = bdta.getDtaServiceFlow();

	}

	public SrcRpcHandler(IDTA dtaBean, String dtaName,
			ISrcDtaServiceFlow srcDtaServiceFlow) {
		this.dtaBean = dtaBean;
		this.srcDtaServiceFlow = srcDtaServiceFlow;
		this.dtaName = dtaName;
		System.out.println("********SrcRpcHandler********");
	}

	/**
	 * Casting and calling channelRead0 directly skips SimpleChannelInboundHandler's message type
	 * check and its automatic release of the message, so any other message type fails here with
	 * ClassCastException.
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		RpcRequest req = (RpcRequest) msg;

		channelRead0(ctx, req);
	};

	@Override
	public void channelRead0(ChannelHandlerContext ctx, RpcRequest request)
			throws Exception {
		RpcResponse response = new RpcResponse();
		try {
			// handle catches its own exceptions and records them in the response, so the finally
			// below normally writes either output data or an error code.
			handle(request, response);
		} finally {
			// 数据处理完成后，将response返回并写入Channel，随后关闭网络连接
			ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
		}
	}

	@Override
	public void handle(RpcRequest req, RpcResponse rsp) {
		// These fields are filled before anything can fail, so even the no-instance or exception
		// responses identify the request.
		rsp.setRequestId(req.getRequestId());
		rsp.setSvcName(req.getSvcName());
		rsp.setDtaName(dtaName);

		SrcFlowParam flowParam = new SrcFlowParam();
		DtaInstInfo instInfo = null;
		boolean result = false;
		Format oformat = null;
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		try {
			// 获取实例
			instInfo = dtaBean.getDtaInstInfo(this.type);
			// With no instance, the busy code 11240 is set, as an in point gives. The response carries
			// it with the fields copied above.
			if (instInfo == null) {
				String message = "无可用实例!";
				rsp.setErrCode("11240");
				rsp.setErrMsg(message);
				ErrLog errlog = new ErrLog();
				errlog.errlog("10000", new Object[] { message });
				TransLog.getInstance().error(message);
				return;
			}
			// 开始装配FlowParam流水参数
			instInfo.setBeginTime(System.currentTimeMillis());
			// The instance is marked busy with its start time before any work, and the innermost
			// finally hands it back.
			instInfo.setDtaInstState(DtaInstInfo.BUSY);

			flowParam.setESAdmin(admin);
			flowParam.setInstId(instInfo.getInstId());
			flowParam.setTpId(instInfo.getTpId());
			flowParam.setCpId(instInfo.getCpId());
			flowParam.setDtaName(dtaName);

			// DTA service init
			srcDtaServiceFlow.dtaSvrInit(flowParam);

			// 将流水节点数据保存到DtaInfo中
			DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setDtaName(dtaName);
			// 流水节点数据保存到DtaInfo中结束

			// 根据服务名称获取服务
			System.out.println("svcname:" + req.getSvcName());
			Service service = (Service) PoolOperate.getResData(dtaName,
					PoolOperate.SERVICE, req.getSvcName());
			// Formats named on the service win, and an empty name falls back to the DTA-level
			// formats held by flowParam.
			String ifmt = service.getiFmt();
			String ofmt = service.getoFmt();
			if (StringTool.isNullOrEmpty(ifmt)) {
				ifmt = flowParam.getDtaParam().getiFmt();
			}
			if (StringTool.isNullOrEmpty(ofmt)) {
				ofmt = flowParam.getDtaParam().getoFmt();
			}

			Format iformat = (Format) PoolOperate.getResData(
					PoolOperate.FORMAT, ifmt);
			oformat = (Format) PoolOperate.getResData(PoolOperate.FORMAT,
					ofmt);
			dtaInfo.setInElemName(iformat.getElemName());
			dtaInfo.setOutElemName(oformat.getElemName());
			if (!StringTool.isNullOrEmpty(req.getReqSeqNo())) {
				dtaInfo.setReqSeq(req.getReqSeqNo());
			}

			String inElemName = iformat.getElemName();
			CompSDO inElem = req.getSdoInValue();

			// 设置数据区
			EPOper.put(dtaInfo.getTpId(), inElemName, 0, inElem);
			// The payload length is a byte count in the platform default charset, not a character
			// count. In UTF-8 one Chinese character counts as 3.
			String json = inElem.toJSON();

			EPOper.put(flowParam.getTpId(),
					"__GDTA_FORMAT[0].__GDTA_SVCNAME",
					req.getSvcName());
			byte[] bytes = json.getBytes();
			EPOper.put(flowParam.getTpId(),
					"__GDTA_FORMAT[0].__GDTA_ITEMDATA",
					bytes);
			EPOper.put(flowParam.getTpId(),
					"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);

			// The same payload is copied from the __GDTA_ITEMDATA fields to the __ITEMDATA fields,
			// so flow steps reading either name see the same bytes.
			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(),
					"__GDTA_FORMAT[0].__GDTA_ITEMDATA",
					"__GDTA_FORMAT[0].__ITEMDATA");
			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(),
					"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
					"__GDTA_FORMAT[0].__ITEMDATA_LENGTH");

			// 开始接收服务处理
			flowParam.setFlagPrtcFormat(false);
			// A false result does not set an error code on the response; it only marks the
			// transaction for rollback.
			result = srcDtaServiceFlow.dtaRevService(flowParam);
			if (!result)
				// 服务失败时，事务状态标志设为1回滚事务；
				flowParam.setTranState(1);
		} catch (BaseException ex) {
			// A BaseException keeps its own error code, while any other exception is reported as
			// 10000. Returning here still runs the finally block.
			ex.printStackTrace(BaseLog.getExpOut());
			flowParam.setTranState(1);
			rsp.setErrCode(ex.getErrorCode());
			rsp.setErrMsg(ex.getMessage());
			ErrLog errlog = new ErrLog();
			errlog.errlog("10000", new Object[] { ex, ex.getMessage() });
			TransLog.getInstance().error("Rpc dta service src threadwork exception:"+ ex.getMessage());
			return;
		} catch (Exception ex) {
			ex.printStackTrace(BaseLog.getExpOut());
			flowParam.setTranState(1);
			rsp.setErrCode("10000");
			rsp.setErrMsg(ex.getMessage());
			ErrLog errlog = new ErrLog();
			errlog.errlog("10000", new Object[] { ex, ex.getMessage() });
			TransLog.getInstance().error("Rpc dta service src threadwork exception:"+ ex.getMessage());
			return;
		} finally {

			try {
				// oformat stays null when failure happens before the format lookup, and then the
				// response carries no output SDO.
				if (oformat != null) {
					DtaInfo dtaInfo = DtaInfo.getInstance();
					String outElemName = oformat.getElemName();
					CompSDO oSdo = EPOper.getCompSDO(dtaInfo.getTpId(),
							outElemName, 0);
					rsp.setSdoName(outElemName);
					rsp.setSdoOutValue(oSdo);
				}
			} catch (Exception ex2) {
				flowParam.setTranState(1);
				ex2.printStackTrace(BaseLog.getExpOut());
			}

			// With the dup flag set, the end status is recorded through endRecStat (0 on success,
			// 1 on failure) instead of finallyDone. On failure the service name is read through
			// getFg(). The same flag decides below whether dtaSvrDown runs.
			try {
				// 不管是否成功，最后处理都将被执行
				if (admin.getDtaParmMap().get(dtaName).isDupFlag()) {
					if (result)
						DtaRunProcess.endRecStat(0, dtaName,
								flowParam.getInstId(), flowParam.getService()
										.getName(), flowParam.getDrq()
										.getsDtaSeq(), 2);
					else
						DtaRunProcess.endRecStat(1, dtaName,
								flowParam.getInstId(), flowParam.getFg()
										.getService().getName(), DtaInfo
										.getInstance().getSeqNo(), 2);
				} else
					srcDtaServiceFlow.finallyDone(flowParam);
			} catch (Exception ex1) {
				flowParam.setTranState(1);
				ex1.printStackTrace(BaseLog.getExpOut());
			} finally {
				try {
					new BaseLog().writeLogToFile();
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				try {
					if (!admin.getDtaParmMap().get(dtaName)
							.isDupFlag()) {
						srcDtaServiceFlow.dtaSvrDown(flowParam);
					}
				} catch (Exception ex) {
					ex.printStackTrace(BaseLog.getExpOut());
				} finally {
					// The instance is released only if one was borrowed, which the no-instance
					// return skips.
					if (instInfo != null)
						this.dtaBean.releaseDtaInstInfo(this.type, instInfo);
				}
			}
			// Thread-bound error and variable state are cleared last, so the next request handled
			// on this thread starts empty.
			BaseException.clearErrRegInfo();
			// 清除本线程的响应环境变量
			GVarContainer.clearVar();

		} // end of finally
	}

	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// The channel is closed without writing a response.
		ctx.close();
	}

}
