package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.DateTool;

/**
 * File transfer log, written to filetsf.log or a per-socket variant of it.
 */
public class FileLog extends TrcLog
{
	
	/**发送*/
	public static final int SEND = 1;
    /**接收*/	
	public static final int RECV = 2;
    /**服务器*/
	public static final int SERVER = 1;
    /**客户端*/	
	public static final int CLIENT = 2;

	/**
	 * Fixed at construction; each write method still checks isLog(3) before writing.
	 */
	private boolean isPrintLog = isLog(TrcLog.FTSF);
	
	
	public FileLog()
	{
        // The buffer is cleared only when logging is enabled.
        if (!isPrintLog)
            return;
		currentBuffer.delete(0, currentBuffer.length());
	}

    /**
     * 记录外围服务访问日志
     * @param fSvr 文件服务器
     * @param type 客户端/服务器
     * <BR/><PRE>
     * {@link #SERVER } 服务器
     * {@link #CLIENT } 客户端
     * </PRE>
     * @param ipAddress ip地址
     * @param portNum 端口
     * @param actionType 接收/发送
     * <BR/><PRE>
     * {@link #SEND } 发送
     * {@link #RECV } 接收
     * </PRE>
     * @param path 路径
     * @param fileName 文件名
     * @param fileLen 文件长度
     * @param result 结果
     * @throws BaseException
     */
	public  void writeFileLog(String fSvr, int type,String ipAddress,int portNum,int actionType,String path,String fileName,int fileLen,boolean result) throws BaseException
	{
        if (!isPrintLog)
            return;
		
		currentBuffer.delete(0, currentBuffer.length());
		currentBuffer.append(headBuffer);
        currentBuffer.append("FSVR[" + fSvr + "] TYPE[");
        // Here any type other than SERVER prints CLIENT, and any action other than SEND prints
        // RECV.
        if(SERVER==type)currentBuffer.append("SERVER");
        else currentBuffer.append("CLIENT");
        currentBuffer.append("]").append(" ACTIONTYPE[");
        if(SEND==actionType)currentBuffer.append("SEND");
        else currentBuffer.append("RECV");
		
		currentBuffer.append("] ");
		currentBuffer.append("SERVER[" + ipAddress + "] ");
		// The entry spans two lines: connection details first, then path, name, size and result.
		currentBuffer.append("PORT["+portNum+"]"+SysDef.LINE_SP);
		currentBuffer.append("PATH["+path+"] ");
		currentBuffer.append("FILENAME["+fileName+"] ");
		currentBuffer.append("FILESIZE["+fileLen+"] ");
		currentBuffer.append("RESULT["+result+"]");
		currentBuffer.append(SysDef.LINE_SP);

		Thread.currentThread();
		
        try
        {
            if (isLog(TrcLog.FTSF))
            {
                writeLog(getFileAbsolutePath(), currentBuffer.toString());
            }
        } catch (BaseException be)
        {
            throw be;
        }
	}

    /**
     * 记录外围服务访问日志
     * @param type 客户端/服务器
     * <BR/><PRE>
     * {@link #SERVER } 服务器
     * {@link #CLIENT } 客户端
     * </PRE>
     * @param actionType 接收/发送
     * <BR/><PRE>
     * {@link #SEND } 发送
     * {@link #RECV } 接收
     * </PRE>
     * @param msg 消息
     */
	public  void writeFileLog(int type,int actionType,String msg)
	{
        if (!isPrintLog)
            return;

		currentBuffer.delete(0, currentBuffer.length());
		// The short variants start with a millisecond timestamp instead of headBuffer.
		currentBuffer.append("["+DateTool.getNowTimeInMillis()+"]");
        currentBuffer.append(" TYPE[");
        // Unlike the first overload, a type other than SERVER or CLIENT leaves it empty, e.g.
        // TYPE[].
        if(SERVER==type)
        {
        	currentBuffer.append("SERVER");
        }
        if(CLIENT==type)
        {
        	currentBuffer.append("CLIENT");
        }
        currentBuffer.append("]").append(" ACTIONTYPE[");
        if(SEND==actionType)
        {
        	currentBuffer.append("SEND");
        }
        if(RECV==actionType)
        {
        	currentBuffer.append("RECV");
        }
        currentBuffer.append("]");
		// No line separator is appended after msg here.
		currentBuffer.append(" "+msg);

		Thread.currentThread();

        try
        {
            if (isLog(TrcLog.FTSF))
            {
                writeLog(getFileAbsolutePath(), currentBuffer.toString());
            }
        } catch (BaseException be)
        {
            throw be;
        }
	}

    /**
     * 获取文件绝对路径
     * @return 文件绝对路径
     * @throws BaseException
     */
	public String getFileAbsolutePath() throws BaseException
	{
		// This is a single file, built from the log path without using getLogFileName.
		String path = getLogPath() + "filetsf.log";

		return path;
	}

    /**
     * 获取文件绝对路径
     * @param sckId socket标识
     * @return 文件绝对路径
     * @throws BaseException
     */
	public String getFileAbsolutePath(long sckId) throws BaseException
	{
		// One file per socket, e.g. sckId 42 gives filetsf.log-42.
		String path = getLogPath() + "filetsf.log"
				+"-"+sckId;

		return path;
	}
	
    /**
     * 记录外围服务访问日志
     * @param type 客户端/服务器
     * <BR/><PRE>
     * {@link #SERVER } 服务器
     * {@link #CLIENT } 客户端
     * </PRE>
     * @param actionType 接收/发送
     * <BR/><PRE>
     * {@link #SEND } 发送
     * {@link #RECV } 接收
     * </PRE>
     * @param msg 消息
     * @param sckId socket标识
     */
	public  void writeFileLog(int type,int actionType,String msg,long sckId)
	{
        if (!isPrintLog)
            return;
        
		currentBuffer.delete(0, currentBuffer.length());
		currentBuffer.append("["+DateTool.getNowTimeInMillis()+"]");
        currentBuffer.append(" TYPE[");
        if(SERVER==type)
        {
        	currentBuffer.append("SERVER");
        }
        if(CLIENT==type)
        {
        	currentBuffer.append("CLIENT");
        }
        currentBuffer.append("]").append(" ACTIONTYPE[");
        if(SEND==actionType)
        {
        	currentBuffer.append("SEND");
        }
        if(RECV==actionType)
        {
        	currentBuffer.append("RECV");
        }
        currentBuffer.append("]");
		currentBuffer.append(" "+msg);

		Thread.currentThread();

        try
        {
            if (isLog(TrcLog.FTSF))
            {
                writeLog(getFileAbsolutePath(sckId), currentBuffer.toString());
            }
        } catch (BaseException be)
        {
            throw be;
        }
	}
}
