/*
 * Writes an endpoint exchange entry to epx.log as a source block and a target block. Each block is
 * an EP_ID/USED_ELNUM/SERVICE header carrying the source-to-target DTA pair, followed by that
 * endpoint's text. Output happens only when the EPX log level is enabled, checked once at
 * construction and again at write time.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;

import java.util.Iterator;
import java.util.concurrent.ConcurrentMap;

public class EpxLog extends TrcLog{

	private boolean isPrintLog = isLog(TrcLog.EPX);


		public void writeEpxLog(String srcEpId,String trgEpId,String srcSvr,String dstSvr, int srcEpSize,int dstEpSize,
				String srcEpStr,String trgEpStr,String srcDta,String dstDta)throws BaseException{
			  // When logging was off at construction, the method returns before touching
			  // currentBuffer.
			  if(!isPrintLog) return ;
				currentBuffer.append(headBuffer);
	            currentBuffer.append("EP_ID["+srcEpId+"], USED_ELNUM["+srcEpSize+"], BUF_LEN[0], SERVICE["+srcSvr+"] ["+srcDta + " > " +dstDta+
	            		"] [src]");
	            currentBuffer.append(SysDef.LINE_SP);
	            currentBuffer.append(srcEpStr);
	            currentBuffer.append(SysDef.LINE_SP);
	            currentBuffer.append("EP_ID["+trgEpId+"], USED_ELNUM[" + dstEpSize + "], BUF_LEN[0], SERVICE[" + dstSvr +"] ["+srcDta + " > " +dstDta+
          		"] [dst]");
	            currentBuffer.append(SysDef.LINE_SP);
	            currentBuffer.append(trgEpStr);
	            currentBuffer.append(SysDef.LINE_SP);
		  try{
		      if(isLog(TrcLog.EPX)){
		      	writeLog(getFileAbsolutePath(),currentBuffer.toString());
		      }
		  }catch(BaseException be){
		        throw be;
		  }
		}
		
		/**
		 * 获取SDO数据
		 */
		private StringBuffer getSDOValue(ConcurrentMap<String, Object> SDOList) {
			if(!isPrintLog) return null;
			StringBuffer buf = new StringBuffer();
		
	        Iterator<String> trgKeyList = SDOList.keySet().iterator();
	        
	        int i = 0;
	    
	        while(trgKeyList.hasNext()) {
	        	i++;
	        	String key = trgKeyList.next();
	        	Object value = SDOList.get(key);
	        	// Entries are numbered from 1 in the map's iteration order; {k=v} gives a line
	        	// separator, then 1 k=[v].
	        	buf.append(SysDef.LINE_SP).append(i + " " + key+"=["+value.toString()+"]");
	        }
			
			return buf;
		}
		
	public String getFileAbsolutePath()throws BaseException {
		return getLogFileName("epx.log");
	}
	
	
}
