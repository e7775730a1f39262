/*
 * Logs messages exchanged with external servers under the COMM trace category. In production mode,
 * writeTranLog appends a short SEND/RECV record to the DtaInfo log buffer. Otherwise it builds a
 * full record in currentBuffer with server, service, code, address, port, protocol and the
 * converted message bytes. It then hands that buffer to DtaInfo as its in or out buffer and writes
 * it to extcm.log. flushIfFail writes the current buffer again when the transaction's LogParam has
 * caching on.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

/**
 *  外围通讯日志
 */
public class ExtCmLog extends TrcLog
{
	/**发送类型*/
	public static final int SEND = 1;
    /**接收类型*/
	public static final int RECV = 2;
	
	public ExtCmLog()
	{
        
	}
	
    /**
     * 记录发送接收报文
     *
     * @param type 发送接收类型
     * <BR/><PRE>
     * 		{@link #SEND } 发送
     * 		{@link #RECV } 接收
     * </PRE>
     * @param serverName 外围服务器名称
     * @param serviceName 服务名称
     * @param extCode 外部码类型
     * @param ip 外围地址
     * @param port 外围端口
     * @param message 报文
     * @param commType 通讯协议类型
     */
	public void writeTranLog(int type,String serverName,String serviceName,String extCode,String ip,int port,byte[] message,int commType)   throws BaseException
	{
        // Nothing is logged unless COMM tracing is on.
        if (!isLog(TrcLog.COMM))
            return;
		
		if(production){
			String temp = String.format(TEMPLATE, DateTool.getTimeMil(),"COMM");
			DtaInfo dtaInfo = DtaInfo.getInstance();
			String step = dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo();
			temp=StringTool.replace(temp, "@@STEP@@", step);
			dtaInfo.setProductionLogFlag(true);
			StringBuffer buffer = dtaInfo.getLogBuffer();
			buffer.append(temp);
			// Any type other than SEND is logged as RECV.
			if(SEND==type)buffer.append("SEND, ");
			else buffer.append("RECV, ");
			// In production the bytes are decoded with the platform default charset; the full path
			// uses transBytes instead.
			buffer.append(new String(message));
			buffer.append(SysDef.LINE_SP).append(SysDef.LINE_SP);
			return;
		}
        if (!isLog(TrcLog.COMM))
            return;
        // The buffer is reset so the record holds only this message.
        currentBuffer.delete(0, currentBuffer.length());
        currentBuffer.append(headBuffer);
        
        String typeStr = "";
        if(SEND==type)typeStr = "SEND, ";
        else typeStr = "RECV, ";
        // The protocol name is looked up in DTAPARAM_UNPROTOCOLTYPE by commType.
        String extHead ="SERVER[" + serverName + "], SERVICE[" + serviceName + "], EXTCODE[" + extCode + "], IP[" + ip
				+ "], PORT[" + port + "], ProtocolType["+SystemParameter.DTAPARAM_UNPROTOCOLTYPE.get(commType)+"]";
        currentBuffer.append(typeStr);
        currentBuffer.append(extHead);
        currentBuffer.append(SysDef.LINE_SP);
        // message must be non-null, since its length is read here.
        currentBuffer.append(transBytes(message,message.length));
        currentBuffer.append(SysDef.LINE_SP);  
        DtaInfo dtaInfo=getDTAInfo();
        
        // Sent messages become the DtaInfo in-buffer and received ones the out-buffer; both
        // receive the currentBuffer object.
        if(SEND==type)
        	dtaInfo.setInBuffer(currentBuffer);
        else
        	dtaInfo.setOutBuffer(currentBuffer);
        
        try
        {
            if (isLog(TrcLog.COMM))
            {
                writeLog(getFileAbsolutePath(), currentBuffer.toString());
            }
        } catch (BaseException be)
        {
            throw be;
        }
	}

	public String getFileAbsolutePath() throws BaseException
	{
		// The name extcm.log is turned into a path by the inherited getLogFileName.
		return getLogFileName("extcm.log");
	}
	
	
	/**
	 * 启用日志缓存时，将缓存中的日志写出
	 * @throws BaseException 
	 */
	public void flushIfFail() throws BaseException
	{
        if (!isLog(TrcLog.COMM))
            return;
		
		LogParam logParm=null;
		// LogParam is the first element of the array from getLogParmByDTAInfo; a null array or
		// null first element means nothing is written.
		Object[]obj=getLogParmByDTAInfo(getDTAInfo());
		if(obj!=null&&obj[0]!=null)
			logParm=(LogParam)obj[0];
		if(logParm!=null&&logParm.isCache())
		{
            try
            {
                // The text written is whatever currentBuffer holds now, i.e. the record last built
                // into it.
                writeLog(getFileAbsolutePath(), currentBuffer.toString());
            } catch (BaseException be)
            {
                throw be;
            }
		}
	}
}
