/*
 * Evaluates the configured response-code expressions through Expr, using the success expression
 * directly or the error expression matched to an error code.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;

public class RespCode implements IRespCode {

 
	public void processSuccess(String succExp,String epId){
			    	         
	    	Expr.calc( succExp, epId, 0 );
	    	TransLog.getInstance().info("状态[成功]响应码处理，表达式["+succExp+"]", new Object[0]);	
	}
	
	/**
	 * Takes the first ErrTab entry whose code equals errCode. If no entry matches, or the matched
	 * expression is empty, nothing is evaluated.
	 */
	public void processErr(DtaParam dtaParam, int errCode, String epId){
		       	
    	 ArrayList<ErrTab> list = (ArrayList<ErrTab>)dtaParam.getErrTab();

	 	 String errExpr = "";
	 	
    	 for(ErrTab err:list){
  	  	  if(err.getErrCode() == errCode){
  	  		errExpr = err.getErrExpr();
  	  		break;
  	  	  }
    	}

     	if( !StringTool.isNullOrEmpty(errExpr)){
     		Expr.calc( errExpr, epId, 0);  
     		TransLog.getInstance().info("状态[失败]响应码处理，表达式["+errExpr+"]", new Object[0]);
         }

       	return;
	}
	
	  
}
