/*
 * Gives business code two static calls built on the DtaInfo from DtaInfo.getInstance(). reqFlowApi
 * builds an internal request from the current transaction and runs it through the Spring bean
 * "dtaFlow" to a named destination service, reading the response only when the ack flag is 0.
 * sendTranMsg turns the current transaction's result into a record of fields each ending in '|@',
 * puts a four-digit byte length and a transaction code in front, and sends it over a socket. Both
 * log through ErrLog and TransLog and return false instead of throwing. reqFlowApi swaps in a new
 * cpId for the call and restores the caller's value in its finally block.
 */
package com.seltaza.starring.dta.customapi;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.socket.NSockClt;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 客户化api
 * **/
public class CustomApi {
	/**
	 * 功能描述：提供给业务api的服务调用流程
	 * 适用范围：提供给业务api使用的服务调用流程
	 * 参数说明：
	 * 1、String desDtaName  目的方服务名
	 * 2、String desSvcName  目的方系统名
	 * **/
	public static boolean reqFlowApi(String desDtaName,String desSvcName)
	{
		DrqMsgInfo drq =null;
		drq = new DrqMsgInfo();
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The caller's cpId is saved so the finally block can put it back after the id requested
		// below has been installed for this call.
		String cpIdBak = dtaInfo.getCpId();
		try{
			// drqo is the caller's own request message; after a successful response, only its
			// network-error flag is updated from the outgoing drq.
			DrqMsgInfo drqo = dtaInfo.getDrqInfo();
			String mname = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			SimpleDateFormat    bartDateFormat = new SimpleDateFormat("yyyyMMdd");
			Date date = new Date();
			//源方
			drq.setSsvcBegtime(System.currentTimeMillis());
			drq.setsDtaSeq(dtaInfo.getSeqNo());//交易流水号
			drq.setSvcPrio(dtaInfo.getDrqInfo().getSvcPrio());
			drq.setSdtaName(dtaInfo.getDtaName());//源方服务名
			drq.setSvcName(dtaInfo.getSvcName());//源方系统名
			drq.setSrcType(dtaInfo.getDtaType());
			// A new id is requested from the data pool with type 3 for the source service and
			// written into both the message and DtaInfo, so code run by the flow sees the same id.
			String cpId = DataPoolManager.requestEpId(3,dtaInfo.getDtaName());
			drq.setCpId(cpId);
			dtaInfo.setCpId(cpId);
			
			drq.setqType((short)1);
			drq.setSsDtaName(dtaInfo.getDtaName());//发送服务名
			drq.setSmachnName(mname);//发送系统名
			drq.setSsMachnName(mname);//运行系统名
			drq.setsDtaDate(bartDateFormat.format(date));
			drq.setdDtaName(desDtaName);//目的方服务名
			drq.setDsvcName(desSvcName);//目的方系统名
			drq.setDepVersion(dtaInfo.getDepVersion());//数据包部署版本号
			drq.setParVersion(dtaInfo.getParVersion());//接口文件版本号
			
			// The destination must be registered in the runtime pool; an unknown name gives null,
			// and the resulting exception is caught below and returns false.
			DtaRunInfo dta = RuntimePool.getInstance().getDtaInfoHashMap().get(desDtaName);
			int type = dta.getDta_type();
			// Destination type 3 maps to dstType 2; every other type maps to 1.
			if(type == 3){
				drq.setDstType(2);
			}else{
				drq.setDstType(1);
			}
			DtaServiceFlow  flow = (DtaServiceFlow)SpringUtil.getBean("dtaFlow");
			SrcFlowParam flowParam = new SrcFlowParam();
			flowParam.setDtaName(desDtaName);
			flowParam.setDrq(drq);
			flowParam.setTpId(dtaInfo.getTpId());
			// handleSrcDtaReq sends the request; only when it succeeds and getAckFlag is 0 does
			// the method wait for the response through handleSrcDtaRsp with the same flowParam,
			// while any other ack flag returns true without reading a response.
			if (flow.handleSrcDtaReq(flowParam)) {
				if (drq.getAckFlag() == 0) {		
					// 处理内部报文响应流程
					if (!flow.handleSrcDtaRsp(flowParam)) {
						new ErrLog().errlog("10000", new Object[]{"调用客户化api异常：接收内部响应失败."});				
						TransLog.getInstance().error("调用客户化api异常：接收内部响应失败");
						return false;
					} else {						
						// A network error already set on the caller's message is kept; otherwise
						// the flag from this call is copied in, so one failed call marks the whole
						// transaction.
						if(!drqo.isNetErrFlag()){
							drqo.setNetErrFlag(drq.isNetErrFlag());
							dtaInfo.setDrqInfo(drqo);						
						}				
						// A non-zero error number on the response makes the call fail without
						// writing a log entry.
						if(drq.getDrqErrNo() != 0){
							return false;
						}	
					}
				}
			} else {
				new ErrLog().errlog("10000", new Object[]{"调用客户化api异常：发送内部请求失败."});			
				TransLog.getInstance().error("调用客户化api异常：发送内部请求失败");
				return false;
			}
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[]{"调用客户化api异常："+e.getMessage()});
			TransLog.getInstance().error("调用客户化api异常："+e.getMessage());
			return false;
		}finally {
			// Runs on every exit path, including the early returns and the exception path, so the
			// temporary cpId does not stay on DtaInfo after the call.
			dtaInfo.setCpId(cpIdBak);
		}
		return true;
	}
	/**
	 * @param  port             :  端口
	 * @param  serverIP         :  服务器地址 			
	 * 
	 */	
	public static boolean sendTranMsg(int port, String serverIP){
		NSockClt sockClt = null;
		try{
			DtaInfo dtaInfo = DtaInfo.getInstance();
			DrqMsgInfo drq = dtaInfo.getDrqInfo();
			String svcname=dtaInfo.getSvcName();
			int errno = drq.getDrqErrNo();
			String errinfo="";
			// Error numbers 0 to 4 map to fixed English texts; any other value leaves errinfo
			// empty, and that empty text goes into the return-information field.
			if ( errno == 0 )
				errinfo = "success";  //成功;
			else if ( errno == 1 )
				errinfo = "application error";    //应用错;
			else if ( errno == 2 )
				errinfo = "inter request error";    //内部请求错误;
			else if ( errno == 3 )
				errinfo = "inter response error";   //内部响应错误;
			else if ( errno == 4 )
				errinfo = "num out";    //超过并发数量上限;
			String system =dtaInfo.getMachineName();
			String flowcode =dtaInfo.getDtaName();
			long begTime = dtaInfo.getDtaBegTime();//交易开始时间
			long endTime = dtaInfo.getDtaEndTime();//交易结束时间
			// Elapsed milliseconds between the begin and end stamps kept on DtaInfo.
			long tranTime = endTime - begTime;
			double time = tranTime / 1000;
			String s = String.format("%.2f", time);
			
			
			// The same 3000 ms limit is used for both connect and send.
			final int DEF_TIMEOUT   = 3000;
			sockClt = new NSockClt();
			sockClt.connect(serverIP, port, DEF_TIMEOUT);
			StringBuffer strValue = new StringBuffer();
			String tranCode = "TRAN01";
			// Fields are positional, so the order of these appends is the record layout; each
			// field, the last included, ends with '|@', and an empty field still takes its slot.
			strValue.append("000001" + "|@");//分中心号
			strValue.append("" + "|@");//渠道
			strValue.append("" + "|@");//服务码
			strValue.append("" + "|@");//交易码
			strValue.append("" + "|@");//源系统名称
			strValue.append("1234" + "|@");//源系统流水号
			strValue.append("" +"|@");//源系统交易日期
			strValue.append("" + "|@");//源系统交易机构
			strValue.append("" + "|@");//源系统开户机构
			strValue.append("" + "|@");//流水号01
			
			
			strValue.append("100001" +  "|@");//生产厂家
			strValue.append("000002" + "|@");//模型版号
			strValue.append("" +  "|@");//服务码
			strValue.append("" +  "|@");//交易码
			strValue.append("" + "|@");//目的系统名
			strValue.append("" +  "|@");//流水号01
			strValue.append("" +  "|@");//流水号02
			strValue.append("" +  "|@");//同步标记 0:同步,1:异步
			strValue.append("" +  "|@");//对应源系统流水
			strValue.append("" +  "|@");//耗费时间
			strValue.append("" +  "|@");//日期时间
			strValue.append("1001" +  "|@");//交易类型(1001：对公交易)
			strValue.append("" + "|@");//爬虫平台使用此字段，表示本次调用要执行的服务名称(如：VSS01)
			strValue.append("" + "|@");//状态 1成功 0失败 
			SimpleDateFormat sdf=new SimpleDateFormat("HHmmss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));  
			// Time of day as HHmmss in UTC, whatever the host's time zone.
			strValue.append(sdf.format(new Date()) + "|@");//当前时间(UTC)
			strValue.append("" + "|@");//渠道
			strValue.append("1000" + "|@");//错误码
			strValue.append("" + "|@");//返回码0成功 1失败
			strValue.append(errinfo + "|@");//返回信息
			strValue.append("" + "|@");//爬虫平台使用此字段，表示本次调用要执行的服务名称(如：VSS01)
			strValue.append("" + "|@");//返回流水号00
			strValue.append("" + "|@");//返回流水号01
			strValue.append("" + "|@");//返回流水号02	
			
			// The prefix counts only the field body in GB2312 bytes, not the prefix or the TRAN01
			// code, and is zero-padded to four digits: a 120-byte body is sent as "0120TRAN01"
			// followed by the body.
			int nLen = strValue.toString().getBytes("GB2312").length;
			String strLen = String.format("%04d",nLen);
			String totalValue = strLen +tranCode+ strValue;
			sockClt.send(totalValue.getBytes("GB2312"), totalValue.getBytes("GB2312").length, DEF_TIMEOUT);
		
		}catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[]{"记交易日志异常："+e.getMessage()});
			TransLog.getInstance().error("记交易日志异常："+e.getMessage());
			return false;
		}finally {
			// The socket is closed whether or not sending worked; a failure while closing is
			// printed and does not change the return value.
			try {
				if(sockClt != null) {
					sockClt.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	/**
	 * Manual entry point that sends one record to a fixed port and host.
	 */
	public static void main(String[] args){
		sendTranMsg(22011,"192.168.104.98");
	}
}
