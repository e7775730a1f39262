/*
 * Moves ESB message data between the message body and the data pools around the rest of the
 * handler stack. For an input-point DTA, it stores the service code, request bytes and length in
 * the transaction pool, and afterward sets the body from Response.Response. For any other DTA, it
 * builds the body from Request.Data, and afterward stores the returned body in Response.Response.
 * The DTA named OUTPUT_HTTP uses the computation pool for both steps; all others use the
 * transaction pool.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;

public class EsbFormatHandler implements IHandler{

	public Object handle(Object paramObject, StackInvocation paramStackInvocation) {
		// ESB结构层解析
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		try{
			
			/**************入口请求数据**************/
			Message message = (Message)paramObject;
			byte[] bytes = (byte[])message.getBody();
			
			/**************数据交换方式**************/
			DTA dta=((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName()));
			DtaParam dtaParam = dta.getDtaParm();
			if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){	
				/****获取消费者序列（服务代码）****/
				String url = message.gethead().getUrl();
				// The service code is the text after the last slash, e.g. a/b/S1 gives S1; with no
				// slash, lastIndexOf returns -1 and the whole URL is used.
				int index = url.lastIndexOf("/");
				String svcCode = url.substring(index+1);
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT.__GDTA_SVCNAME", 0, svcCode);
				EPOper.put(dtaInfo.getTpId(), "Request.Len", 0, bytes.length);
				EPOper.put(dtaInfo.getTpId(), "Request.Data", 0, bytes);
			}else 
			{
				/****OUTPUT_HTTP从计算池取请求数据，其余从事务池取****/
				String temp=null;
				if(dtaInfo.getDtaName().equals("OUTPUT_HTTP")){
					 temp = (String)EPOper.get(dtaInfo.getCpId(), "Request.Data", 0);
					
				}
				else{
					 temp = (String)EPOper.get(dtaInfo.getTpId(), "Request.Data", 0);}
				 // getBytes with no charset encodes with the platform default charset.
				 bytes = temp.getBytes();
				message.setBody(bytes);
			}
			/**处理后往后走**/
			result = paramStackInvocation.invoke(paramObject);
			/********返回包*****/
			if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){				
				bytes = (byte[])EPOper.get(dtaInfo.getTpId(), "Response.Response", 0);
				message.setBody(bytes);
			}else
			{
				 bytes =(byte[])message.getBody();
				 if(dtaInfo.getDtaName().equals("OUTPUT_HTTP"))
					 EPOper.put(dtaInfo.getCpId(), "Response.Response", 0,bytes );
				 else
					 EPOper.put(dtaInfo.getTpId(), "Response.Response", 0,bytes );
				
			}
			return result;
		}catch (BaseException e) {
			throw e;
		}catch (Exception e) {
			// Only result decides the stage label: null reports parse, and non-null reports build.
			if(null == result)
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"parse"});
			else
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"build"});
		}
	}
}
