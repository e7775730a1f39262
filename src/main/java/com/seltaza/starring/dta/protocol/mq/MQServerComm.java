package com.seltaza.starring.dta.protocol.mq;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;
import com.ibm.mq.MQException;
import com.ibm.mq.MQGetMessageOptions;
import com.ibm.mq.MQMessage;
import com.ibm.mq.MQPutMessageOptions;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.io.IOException;

/**
 * MQ服务器-通讯组件
 */
public class MQServerComm implements IComm
{
	// 服务器通道
	private MQICommSession session;
	private byte[] messageId;
	private boolean isClosed = false;
	private final Object lock = new Object();
    /**
     * 函数名称: init
     * 功能描述: MQServer的通讯初始化方法
     * 参数: bIfCompressZero:压缩压零标识 [对MQ不适用]
     */
	public void init(boolean bIfCompressZero)
	{
	}
	
	/**
     * 函数名称: term
     * 功能描述: MQServer的通讯终止方法
     */
	@Override
	public void term()
	{
		
		// 断开与MQ连接
		if(session != null)
		{
			try
			{
				session.getqMgr().disconnect();
			}
			catch (MQException e)
			{
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}
	
	/**
     * 函数名称: connect
     * 功能描述: MQServer的连接方法
     * 参数: ipAddress:ip地址
	 * 参数: port:端口号
	 * 参数: url:地址
	 * 参数: timeOut:超时时间
     */
	public void connect(String ipAddress, int port, String url, int timeOut)
	{
		// Once isClosed is set, the next call rebuilds the connection; the flag is cleared after a
		// successful rebuild.
		if(this.isClosed ||
				(!session.getqMgr().isConnected()
						|| !session.getqMgr().isOpen()))
		{
			try
			{
				// The connection is rebuilt from the stored queue manager name and the properties
				// saved at start, so host, port, channel and CCSID stay the same.
				MQQueueManager qMgr = new MQQueueManager(session.getqMgr().getName(), session.getProp());
				int  openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF+MQConstants.MQOO_FAIL_IF_QUIESCING; 
				MQQueue recvQueue = null;
				MQQueue sendQueue = null;
				try
				{
					if(!StringTool.isNullOrEmpty(session.getRecvQueue().getName()))
					{
						recvQueue = qMgr.accessQueue(session.getRecvQueue().getName(), openOptions);
					}
					if(session.getSendQueue() != null)
					{
						openOptions =MQConstants.MQOO_OUTPUT+MQConstants.MQOO_FAIL_IF_QUIESCING;
						sendQueue = qMgr.accessQueue(session.getSendQueue().getName(), openOptions);
					}
				}
				catch (MQException e)
				{
					e.printStackTrace();
					try
					{
						qMgr.disconnect();
					}
					catch (MQException e2)
					{
						e2.printStackTrace(BaseLog.getExpOut());
					}
					throw e;
				}
				
				try
				{
					session.getqMgr().disconnect();
				}
				catch (MQException e)
				{
					e.printStackTrace(BaseLog.getExpOut());
				}
				session.setqMgr(qMgr);
				session.setRecvQueue(recvQueue);
				session.setSendQueue(sendQueue);
				this.isClosed = false;
			}
			catch (MQException e)
			{
				e.printStackTrace(BaseLog.getExpOut());
				// 连接失败时等待一个扫描周期
				synchronized(lock)
				{
					ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
					int time = admin.getScanTime();
					try
					{
						lock.wait(time*1000);
					}
				    catch(InterruptedException e1)
				    {
				        e1.printStackTrace(BaseLog.getExpOut());
				    }
				}
			}
		}
	}
	
	@Override
	public void close()
	{
	}
	
	@Override
	public boolean check(String ipAddress, int port)
	{
		return false;
	}
	
	/**
     * 函数名称: send
     * 功能描述: MQServer的发送方法
     * 参数: svcName:服务名
	 * 参数: sendByte:字节数组
	 * 参数: len:长度
     */
	@Override
	public void send(String svcName, byte[] sendByte, int len)
	{
		try
		{
			// Null or empty input sends nothing and raises no error.
			if(sendByte != null && sendByte.length > 0)
			{
				// 设置MQ发送参数
				MQPutMessageOptions pmo = new MQPutMessageOptions();
				DtaInfo dtaInfo = DtaInfo.getInstance();
				MQMessage outMsg = new MQMessage();
				outMsg.characterSet = 1208;//UTF8
				// The reply's correlation id is the message id stored for the current transaction,
				// letting the requester match it to its request.
				outMsg.correlationId = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
				outMsg.format = MQConstants.MQFMT_STRING;
				outMsg.write(sendByte);
				// 将数据投递至MQ
				session.getSendQueue().put(outMsg, pmo);
				// 提交到MQ队列
				session.getqMgr().commit();
			}
		}
		catch(Exception e)
		{
			throw new BaseException("11116", e, new Object[]{new String(sendByte)});
		}
	}
	
	/**
     * 函数名称: receive
     * 功能描述: MQServer的接收方法
     * 参数: msgId:消息标识
     * 参数: timeout:超时时间
     * 返回值: byte:返回接收到的字节数组
     */
	@Override
	public byte[] receive(String msgId, int timeout)
	{
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		byte[] result = null;
		if(dtaInfo.getMqMsg() != null)
    	{
			// 已缓存的报文只返回一次，返回后清空
			result = dtaInfo.getMqMsg();
			dtaInfo.setMqMsg(null);
    	}
		else
		{
			// 队列为空会导致报码2033，当得到不同的异常会返回null
			try
			{
				MQMessage retrieve = new MQMessage();
				MQGetMessageOptions gmo = new MQGetMessageOptions();
				// With syncpoint the message stays on the queue until commit. A message with an
				// empty body is committed too, so it is consumed without being returned.
				gmo.options += MQConstants.MQGMO_SYNCPOINT;
				gmo.options += MQConstants.MQGMO_FAIL_IF_QUIESCING;
				gmo.options += MQConstants.MQGMO_WAIT;
				// 未指定超时时间时取扫描间隔
				if (timeout == 0)
				{
					ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
					int time = admin.getScanTime();
					timeout = time * 1000;
				}
				
				if (timeout == 0)
				{
					gmo.waitInterval = MQConstants.MQWI_UNLIMITED;
				}
				else
				{
					gmo.waitInterval = timeout;
				}
				// Turns off the MQ classes' own exception logging, so the frequent no-message
				// reason is not printed on every poll.
				MQException.log = null;	
				session.getRecvQueue().get(retrieve, gmo);
				byte[] message = new byte[retrieve.getMessageLength()];
				retrieve.readFully(message);
				session.getqMgr().commit();
				if(message != null && !StringTool.isNullOrEmpty(new String(message)))
				{
					// The bytes are both returned and cached in DtaInfo, so the next receive call
					// returns them once more without reading the queue.
					dtaInfo.setMqMsg(message);
					this.messageId = retrieve.messageId;
					result = message;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace(BaseLog.getExpOut());
			}
			catch (MQException e)
			{
				if(e.reasonCode == 2009)
				{					
					// 连接已断开，重新连接
					this.isClosed = true;
					// After reconnecting, this call still returns null; the next call reads from
					// the new session.
					this.connect(null,0,null,timeout);
				}
				else if(e.reasonCode==MQConstants.MQRC_NO_MSG_AVAILABLE)
				{
				   // 队列无消息，忽略
				}
				else
				{
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		return result;
	}
	
	/**
     * 函数名称: sendFile
     * 功能描述: MQServer的发送文件方法
     * 参数: fileName:文件名
     */
	public void sendFile(String fileName) {}
	
	/**
     * 函数名称: recvFile
     * 功能描述: MQServer的接收文件方法
     * 参数: fileName:文件名
     */
	public void recvFile(String fileName) {}
	
	/**
	* 函数名称: getICommSession
	* 功能描述: 获取会话
	* @return ICommSession 返回会话
	*/
	public ICommSession getICommSession()
	{
		return this.session;
	}
	
	/**
	* 函数名称: setICommSession
	* 功能描述: 设置会话
	* @param session 会话
	*/
	public void setICommSession(ICommSession session)
	{
		this.session = (MQICommSession)session;
	}
	
	public static void main(String[] args) 
	{
		System.out.println(8208);
	}

	public byte[] getMessageId() {
		return messageId;
	}
	
	/**
     * 函数名称: sendFile
     * 功能描述: MQServer的发送文件方法
     * 参数: tempFileName:文件名列表
     */
	public void sendFile(String[] tempFileName) {}
	
	/**
	 * 函数名称: getrespHeader
	 * 功能描述: MQServer的读取头方法
	 * 参数: headName:头名称
	 * 返回值: String:始终返回null
	 */
	public String getrespHeader(String headName)
	{
		return null;
	}
	
	/**
	 * 函数名称: recvFile
	 * 功能描述: MQServer的接收文件方法
	 * 参数: fileNames:接收的文件名列表
	 */
	public void recvFile(String[] fileNames)
	{
		
	}
}
