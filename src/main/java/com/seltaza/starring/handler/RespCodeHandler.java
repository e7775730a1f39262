/*
 * Sets the outcome of a call after the rest of the handler chain has run: an optional error
 * expression can mark a successful call as failed, then the injected respCode handles success with
 * the first success expression or handles the error. The shared request error number is both read
 * and written here. For out-point consumers a finally block also reports the end of a remote call
 * to the distributed agent when the micro-service frame and quality service are on.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.comm.IRespCode;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;

  /**
   * http返回码设置
   */
  public class  RespCodeHandler implements IHandler {

  /**
   * Set through setRespCode; it must be set before handle is called, because both outcome paths
   * call it without a null check.
   */
  private IRespCode respCode;

  /**
   * 根据交易执行的情况，转换http返回码。
   * @param paramObject 上游传入对象
   * @param paramStackInvocation handler链辅助接口
   * @return 本次调用后返回
   */
  @SuppressWarnings("unchecked")
  public Object handle(final Object paramObject, final StackInvocation paramStackInvocation) {
    Object result = null;
    ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();// 超越管理端
    DtaInfo dtaInfo = DtaInfo.getInstance();
    DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());// 对应DTA管理
    DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
    DtaParam dtaParam = dta.getDtaParm();
    try {
      result = paramStackInvocation.invoke(paramObject);
             
      String errExpr = dtaParam.getErrOpn();
      boolean flag = false;
      if (!(StringTool.isNullOrEmpty(errExpr))) {
    	  // The expression is evaluated only when no error is recorded yet, so an existing nonzero
    	  // code is never overwritten; a true result sets code 1.
    	  if(dtaInfo.getDrqInfo().getDrqErrNo()==0){
	          flag = (Boolean) Expr.calc(errExpr, dtaInfo.getTpId(), 0);
       }
      }
      if(flag){
    	  dtaInfo.getDrqInfo().setDrqErrNo(1);
      }
      try {
        int errCode = dtaInfo.getDrqInfo().getDrqErrNo();//0表示成功
        if (errCode == 0) {
           ArrayList<ErrTab> list = (ArrayList<ErrTab>) dtaParam.getErrTab();
           String successExpr = "";
           // The first entry with code 0 supplies the success expression; for codes [3, 0, 0] the
           // second entry is used, and with no such entry the expression stays empty.
           for(ErrTab success : list){
        	   if(success.getErrCode() == 0){
        		   successExpr = success.getErrExpr();
		          break;
        	   }        	  
           }  
          respCode.processSuccess(successExpr, dtaInfo.getTpId());
        } else {        
          // Transaction state 1 marks failure before respCode fills the error return fields, which
          // are then logged as "code:message".
          dtaInfo.setTranState(1);
          respCode.processErr(dtaParam, errCode, dtaInfo.getTpId());

          CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
          String errcode = (String) sdo.getValue("__ERR_RET");
          String errMsg = (String) sdo.getValue("__ERR_MSG");
          new ErrLog().errlog("10000", new Object[]{errcode + ":" + errMsg});
        }
      } catch (BaseException e) {
        throw e;
      } catch (Exception e) {
        // Non-BaseException failures while setting the outcome become 16005 with the DTA and
        // service names.
        throw new BaseException("16005", e, new Object[]{dtaInfo.getDtaName(), dtaInfo.getSvcName()});
      }
    } finally {
    	// 交易执行完成后执行
        if (dtaParam.getConsType() ==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
		// 若是远程调用, 判断是否为微服务架构, 打印信息
		if (esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
			// Runs even when the chain throws, before the exception leaves this method.
			IDistAgent distAgent = (IDistAgent)SpringUtil.getBean("distAgent");
			
			CompSDO formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
			//首先判断应用返回码
			String retAppCode = (String) formatSDO.getValue("__ERR_RET");
			// An empty application return code counts as success; the connection code is FAIL for
			// any nonzero request error number.
			if (StringTool.isNullOrEmpty(retAppCode)) {
				retAppCode = "SUCCESS";
			}
			
			// 判断连接是否存在问题
			String retConnCode = "SUCCESS";
			int  drqErrno = dtaInfo.getDrqInfo().getDrqErrNo();
			if (drqErrno != 0) {
				retConnCode = "FAIL";
			}
			
			ServiceAddress svcAddress = (ServiceAddress) GVarContainer.getVar("svcAddress");
			// The end of the call is reported only when a service address was stored in the global
			// variables.
			if (svcAddress != null) {
				distAgent.requestSvrEnd(svcAddress, retConnCode, retAppCode);	
			}
		}
		
		TransLog.getInstance().info("调用方请求后处理结束", new Object[0]);
        }
	}  
    return result;
 }


    public void setRespCode(IRespCode respCode) {
    this.respCode = respCode;
  }

}
