/*
 * Handles one DRQ connection. It reads a fixed-layout frame from the NSockClt: a 2-byte ready
 * type, an 8-digit total length, a DRQ header of DRQ.getDRQLen() bytes, then the SDO payload. For
 * type 00 the header is unpacked field by field into a DrqMsgInfo, a DtaInfo is published through
 * GVarContainer, and the message goes to DRQ.putMsg. An 8-character result code is then sent back:
 * 0 when queued, otherwise 2, 3 or 4. GVarContainer is cleared after every call.
 */
package com.seltaza.starring.esb.drq;

import com.seltaza.starring.esb.drq.util.DRQFormatOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.socket.IService;
import com.seltaza.starring.socket.NSockClt;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.StackInfo;

import java.io.IOException;

//DRQServer 的具体实现服务类
public class DRQServiceImp implements IService
{
	/**
	 * The timeout passed to every read and send on the channel.
	 */
	int DRQSRV_TIMEOUT=3000;
	//错误日志
	ErrLog errLog = new ErrLog();
	/*
	 * 系统启动时调用此方法
	 */
	@Override
	public void init(String[] argv)
	{
	}
	/*
	 * 系统关闭时调用此方法
	 */
	@Override
	public void done()
	{
	}
	/*
	 * 连接到来时时的操作
	 */
	@Override
	public void service(NSockClt clt, boolean lflag)
	{
		Thread.currentThread().setName(this.getClass().getName() + " Thread id is " + Thread.currentThread().getId()); 
    	NSockClt channel=clt;		
		DrqMsgInfo  drq=new DrqMsgInfo() ;
		int msg = 0;
		// Set once an error code has been sent, so the catch block does not send a second reply.
		boolean replied = false;
		try
		{
			int      index=0;
			long     startTime  =System.currentTimeMillis();
			//接收数据就绪类型
			byte[]   buf1  =new  byte[2];
			// The ready type and the length are both ASCII digits padded with leading spaces and
			// decoded by decodingByFixLength.
			int      n     =  channel.read(buf1, 2, DRQSRV_TIMEOUT);
			String   readyType =  new String(decodingByFixLength(buf1,0,2));
			//报文长度 
			byte[]   buf2  =new  byte[8];
			n              =  channel.read(buf2, 8, DRQSRV_TIMEOUT);
		    int      msgLen =  Integer.parseInt(new String(decodingByFixLength(buf2,0,8)));
			//获取 SDO数据的字节长度
			int      sdolength = msgLen-10-DRQ.getDRQLen();
			if( sdolength < 0 )
			{
				throw new BaseException("12003");
			}
			//提取 DRQ信息
			byte[]   buf3  =new  byte[DRQ.getDRQLen()];
			n              =  channel.read(buf3, DRQ.getDRQLen(), DRQSRV_TIMEOUT);
			//提取SDO数据
			byte[]   buf4 =null;
			// With no SDO bytes buf4 stays null, and null is stored as the SDO buffer.
			if( sdolength != 0)
			{
				   buf4=new byte[sdolength];
				   n=channel.read(buf4, sdolength, DRQSRV_TIMEOUT);	
		    }
			//类型为00时解析DRQ信息
			if( readyType.equals("00") )
			{
				unpackDRQ(index,buf3,drq, DRQSRV_TIMEOUT);
			}
			else if( readyType.equals("01") )
			{
			}
			drq.setSdoBuffer(buf4);
			DtaInfo dtaInfo = new DtaInfo();		
			dtaInfo.setDrqInfo(drq);
			dtaInfo.setSeqNo(drq.getsDtaSeq());	
			dtaInfo.setDepVersion(drq.getDepVersion());//版本号
			dtaInfo.setParVersion(drq.getParVersion());
			dtaInfo.setDtaName(drq.getdDtaName());		
			GVarContainer.setVar("Dta_Run_Info",dtaInfo);//往容器中放置交易运行信息
			
			//提交同步交易
			if(! DRQ.putMsg(drq)){
				//错误号为4时直接返回该错误号
				if(drq.getDrqErrNo() == 4) {
					msg = 4;
				}else{//否则按队列类型返回错误代码
					if(drq.getqType()==DRQ.REQUEST){
						msg = 2;
					}else if(drq.getqType()==DRQ.RESPONSE){
						msg = 3;
					}
				}
				//返回错误代码
				String msgValue = DRQFormatOper.packItem(msg, "d", 8);
				n = channel.send(msgValue.getBytes(), msgValue.getBytes().length, DRQSRV_TIMEOUT) ? msgValue.getBytes().length : 0;
				replied = true;
				// Throwing after the reply sends control to the catch block, which logs the error
				// and skips its own send because replied is true.
				throw new BaseException("12003");
			}
			//返回结果代码
			String msgValue = DRQFormatOper.packItem(msg, "d", 8);
			n = channel.send(msgValue.getBytes(), msgValue.getBytes().length, DRQSRV_TIMEOUT) ? msgValue.getBytes().length : 0;
			
		}catch (Exception e)
		{
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("12003", new Object[]{});		
			try{
				//按队列类型返回错误代码
				if(drq.getqType()==DRQ.REQUEST){
					msg = 2;
				}else if(drq.getqType()==DRQ.RESPONSE){
					msg = 3;
				}
				//返回错误代码
				String msgValue = DRQFormatOper.packItem(msg, "d", 8);
				// The && short-circuits, so when replied is true no send is attempted.
				int n=!replied && channel.send(msgValue.getBytes(), msgValue.getBytes().length, DRQSRV_TIMEOUT) ? msgValue.getBytes().length : 0;
			}catch(IOException ee){
				throw new BaseException ("12003");
			}
			throw new BaseException ("12003");
		}finally{
			GVarContainer.clearVar();
			// The channel is closed only when lflag is false; otherwise it is left open for the
			// caller.
			if(!lflag){
				try {
					channel.close();
				} catch (IOException e) {
					throw new BaseException ("12003");
				}
			}
		}
	}
	
	//服务端取报文信息包
	private void unpackDRQ(int  index,byte[] buf3,DrqMsgInfo drq,int timeout){
		
		int temp=0;
		
		String strTemp=null;
		drq.setSvcName(decodingByFixLength(buf3,index,51));										
		index+=51;
		drq.setDsvcName(decodingByFixLength(buf3,index,51));
		index+=51;
		strTemp = decodingByFixLength(buf3,index,8);
		index+=8;
		// A non-numeric value makes Short.valueOf throw NumberFormatException, which service
		// catches as a general failure.
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setDsvcFlag((short)temp);
		drq.setFileLst(decodingByFixLength(buf3,index,129));
		index+=129;
		drq.setSdtaName(decodingByFixLength(buf3, index, 51));				
		index+=51;
		drq.setSmachnName(decodingByFixLength(buf3, index, 51));
		index+=51;
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 15);								
		index+=15;
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setSinstId((short)temp);
		drq.setdDtaName(decodingByFixLength(buf3, index, 51));									     
		index+=51;
		drq.setdMachnName(decodingByFixLength(buf3, index, 51));								
		index+=51;
		drq.setReqId(decodingByFixLength(buf3, index, 51));
		index+=51;
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);
		index+=8;
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setqType((short)temp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 15);
		index+=15;
		if(strTemp != null) temp = Integer.parseInt(strTemp);
		drq.setDrqErrNo(temp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);
		index+=8;
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setReqStat((short)temp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);
		index+=8;
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setStidx((short)temp);
		// Ten stack slots of 8+51+51+51+51+8 = 220 bytes each, 2200 bytes in total.
		for (int i = 0 ; i < 10 ; i++)
		{
			String strResType = decodingByFixLength(buf3, index, 8);
			index+=8;
			String strResDta  = decodingByFixLength(buf3, index, 51);
			index+=51;
			String strResMch  = decodingByFixLength(buf3, index, 51);
			index+=51;
			String strSvcName  = decodingByFixLength(buf3, index, 51);
			index+=51;
			String strReqId   = decodingByFixLength(buf3, index, 51);
			index+=51;
			String strRsp  = decodingByFixLength(buf3, index, 8);	
			index+=8;
			StackInfo stackInfo = null;
			// A slot whose six fields are all blank is stored as null rather than as an empty
			// StackInfo.
			if(strResType != null || strResDta != null || strResMch != null || strSvcName != null || 
			   strReqId != null || strRsp != null){
				temp = 0;
				stackInfo = new StackInfo();	
				if(strResType != null) temp = Integer.parseInt(strResType);
				stackInfo.setResType(temp);	
				stackInfo.setResDta(strResDta);
				stackInfo.setResMch(strResMch);
				stackInfo.setSvcName(strSvcName);
				stackInfo.setReqId(strReqId);
				temp = 0;
				if(strRsp != null) temp = Short.valueOf(strRsp);
				stackInfo.setRsp((short)temp);
			}
			drq.getStack()[i] = stackInfo;
		}
		drq.setSession(decodingByFixLength(buf3, index, 51));
		index+=51;
		drq.setSsDtaName(decodingByFixLength(buf3, index, 51));									   
		index+=51;
		drq.setSsMachnName(decodingByFixLength(buf3, index, 51));								 
		index+=51;
		drq.setsDtaSeq(decodingByFixLength(buf3, index, 51));										      
		index+=51;
		drq.setsDtaDate(decodingByFixLength(buf3, index, 51));										      
		index+=51;
		long ltemp=0;
		strTemp = decodingByFixLength(buf3, index, 15);
		index+=15;
		if(strTemp != null) ltemp = Long.parseLong(strTemp);
		drq.setSsvcBegtime(ltemp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 15);
		index+=15;
		if(strTemp != null) temp = Integer.parseInt(strTemp);
		drq.setTranRegid(temp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);			
		index+=8;
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setSvcPrio((short)temp);
		drq.setCustPalIdx(decodingByFixLength(buf3, index, 51));					
		index+=51;
		drq.setSvcId(decodingByFixLength(buf3, index, 51));			
		index+=51;
		ltemp = 0;
		strTemp = decodingByFixLength(buf3, index, 15); 								
		index+=15;
		if(strTemp != null) ltemp = Long.parseLong(strTemp);
		drq.setTimeOut(ltemp);
		drq.setDepVersion(decodingByFixLength(buf3, index, 20));				 	
		index+=20;
		drq.setParVersion(decodingByFixLength(buf3, index, 20));			
		index+=20;
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 2);				
		index+=2;
		if(strTemp != null) temp = Short.valueOf(strTemp);
		drq.setAckFlag((short)temp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);							
		index+=8;
		if(strTemp != null) temp = Integer.parseInt(strTemp);
		drq.setSrcType(temp);
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);							
		index+=8;
		if(strTemp != null) temp = Integer.parseInt(strTemp);
		drq.setDstType(temp);
		drq.setCpId(decodingByFixLength(buf3, index, 23));			
		index+=23;
		
		temp = 0;
		strTemp = decodingByFixLength(buf3, index, 8);							
		index+=8;
		if(strTemp != null) temp = Integer.parseInt(strTemp);
		drq.setTransportFlag(temp);
		
		// For the flag fields, a blank field or any value other than "0" gives true, and only "0"
		// gives false.
		boolean tempb = true;
		strTemp = decodingByFixLength(buf3, index, 8);							
		index+=8;
		if(strTemp == null) tempb = true;
		else if(strTemp.equals("0")) tempb = false;
		drq.setSameMachineFlag(tempb);
		
		drq.setExternalNodeName(decodingByFixLength(buf3, index, 51));			
		index+=51;
		
		tempb = true;
		strTemp = decodingByFixLength(buf3, index, 8);							
		index+=8;
		if(strTemp == null) tempb = true;
		else if(strTemp.equals("0")) tempb = false;
		drq.setNetErrFlag(tempb);
		
		ltemp=0;
		strTemp = decodingByFixLength(buf3, index, 15);
		index+=15;
		if(strTemp != null) ltemp = Long.parseLong(strTemp);
		drq.setPutQueueBeginTime(ltemp);
	}
	
	/**
	 * Skips leading spaces (byte 32) inside the field and returns the remaining bytes as a String;
	 * trailing bytes are kept. For example, "   123" with len 6 gives "123". Each decoded field is
	 * also printed to standard output.
	 */
	private String decodingByFixLength(byte[] dataBuffer,int index,int len) throws BaseException{
		byte[] data = null;
		//填充字符为空格
		byte  fillFlag = 32;
		int start = index ;
		while(start<index+len){
			if(dataBuffer[start]==fillFlag){
				start++;
				continue;
			}else break;
		}
		// A field made only of spaces gives null, not "".
		if(len+index-start==0) return null;
		data=new byte[len+index-start];
		System.arraycopy(dataBuffer, start, data, 0,len+index-start);
		System.out.println(index+"-----"+(index+len)+"   :"+new String(data));
		return new String(data);
	}
}
