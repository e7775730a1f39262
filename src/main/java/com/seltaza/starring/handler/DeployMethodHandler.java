/*
 * Handles combined deployment, where an output DTA's URL names an input DTA in the same runtime.
 * On the output side, it resolves the outgoing URL. When the segment after HttpServer names a
 * running input DTA, it flags the run as combined and records that DTA's name. On the input side
 * of a combined run, it copies fields from the two CompSDOs in the message body into the
 * protocol-format and input-element structures of the transaction pool.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;

import java.util.List;
import java.util.Map;

public class DeployMethodHandler implements IHandler {
	
	/**
	 * These implementation names are compared with the DTA's compiled interface name; any other
	 * interface skips both branches of handle.
	 */
	private String defaultAccessPointImpl="com.seltaza.starring.in.DefaultAccessPointImpl";
	private String defaultPickOutPointImpl="com.seltaza.starring.out.DefaultPickOutPointImpl";
	private String httpsPickOutPointImpl="com.seltaza.starring.out.HttpsPickOutPointImpl";
	private String splitStr = "HttpServer";
	public Object handle(Object paramObject, StackInvocation paramStackInvocation) {
		TransLog.getInstance().info("部署方式处理栈开始", new Object[0]);
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		try {
			DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
			String dtaInter = dtaParam.getCompileProperty().getdTAInterface();
			// The input branch needs the combined flag already set; within this handler, only the
			// output branch sets it.
			if (dtaInfo.isDeployComb() 
					&& dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) { // 部署组合(输出输入处理)
				if(defaultAccessPointImpl.equals(dtaInter)){
					Message message = (Message)dtaInfo.getMessage();
					if (null != message) {
						Object reqBody = message.getBody();
						if (null != reqBody && reqBody instanceof List<?>) {
							List<CompSDO> sdoList = (List<CompSDO>) reqBody;
							// The first list element holds protocol fields and the second holds
							// input-element fields, so a shorter list is left alone.
							if(sdoList.size() >= 2){
								if(null != sdoList.get(0) && !StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
									Map<String,FieldSDO> reqoPrtcList = sdoList.get(0).getItemList();
									CompSDO iPrtcSDO = EPOper.getCompSDO(dtaInfo.getTpId(), dtaParam.getiPrtcFmt());
									Map<String,DataElemItem> iPrtcItemMap = iPrtcSDO.getDataElement().getItemList();
									// A field is copied, as a clone, only if its name exists in
									// the target's definition and its source field is not null.
									// Other request fields are dropped, and target fields absent
									// from the request keep their values.
									for(String name:reqoPrtcList.keySet()){
										if(iPrtcItemMap.containsKey(name) && null !=reqoPrtcList.get(name)){
											iPrtcSDO.set(name, reqoPrtcList.get(name).objectClone());
										}
									}
									TrcLog.log("deployDataInfo.log", iPrtcSDO.toJSON());
								}
								// This copy is skipped when the input element name is empty,
								// whether or not the first copy ran.
								if( null != sdoList.get(1) && !StringTool.isNullOrEmpty(dtaInfo.getInElemName())){
									Map<String,FieldSDO> iElemMap = sdoList.get(1).getItemList();
									CompSDO iElemSDO = EPOper.getCompSDO(dtaInfo.getTpId(),dtaInfo.getInElemName());
									Map<String,DataElemItem> iElemItemMap = iElemSDO.getDataElement().getItemList();
									for(String name:iElemMap.keySet()){
										if(iElemItemMap.containsKey(name) && null !=iElemMap.get(name)){
											iElemSDO.set(name, iElemMap.get(name).objectClone());
										}
									}
									TrcLog.log("deployDataInfo.log", iElemSDO.toJSON());
								}	
							}
						}
					}
				}
			}else if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT 
					&&  (defaultPickOutPointImpl.equals(dtaInter) || httpsPickOutPointImpl.equals(dtaInter))){ //部署组合（输出处理）
				String url = "";
				ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
				DtaParm dtaParm = admin.getDtaParm(dtaInfo.getDtaName());
				// Any other URL type, or an empty expression, leaves url empty, which skips the
				// lookup below.
				if(dtaParm.getUrlType() == SystemParameter.POINT_URL_C){ //特殊url
					url = dtaParm.getUrl();
				}else if(dtaParm.getUrlType() == SystemParameter.POINT_URL_E){ //url表达式
					if(!(StringTool.isNullOrEmpty(dtaParm.getUrl()))){
						url = Expr.calc(dtaParm.getUrl(), dtaInfo.getTpId(), 0).toString();
					}
				}
				dtaInfo.setOutReqUrl(url);
				if(!(StringTool.isNullOrEmpty(url)) && url.indexOf(splitStr) != -1){
					// For a URL ending in HttpServer/INP, splitting on the marker yields a prefix
					// and /INP. Splitting /INP on slashes yields an empty string and INP, so
					// tmp[1] is INP, the input DTA name looked up below.
					String tmp1[] = url.split(splitStr);
					if(tmp1.length > 1 && !StringTool.isNullOrEmpty(tmp1[1]) && tmp1[1].indexOf("/") != -1){
						String tmp[] = tmp1[1].split("\\/");
						Map<String,DtaRunInfo> dtaRunInfoMap =  RuntimePool.getInstance().getDtaInfoHashMap();
						if(tmp.length > 1 && dtaRunInfoMap.containsKey(tmp[1])){
							DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(tmp[1]);
							DtaParam inParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, tmp[1])).getDtaParm();
							// If the named DTA is not running, is not an input point, or does not
							// use the default access point implementation, the flag and in-point
							// name are left unchanged.
							if(dtaRunInfo != null && dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN 
									&& inParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT
									&& defaultAccessPointImpl.equals(inParam.getCompileProperty().getdTAInterface())){
								dtaInfo.setDeployComb(true);
								dtaInfo.setInPointName(tmp[1]);
							}
						}
					}
				}
			}
			result = paramStackInvocation.invoke(paramObject);
		} catch (BaseException e){
			throw e;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// Only non-BaseException failures set the transaction state to 1 before being wrapped
			// as code 16031.
			dtaInfo.setTranState(1);
			throw new BaseException("16031", e, new Object[]{dtaInfo.getDtaName(),dtaInfo.getSvcName()});
		}
		TransLog.getInstance().info("部署方式处理栈结束", new Object[0]);
		return result;
	}

}
