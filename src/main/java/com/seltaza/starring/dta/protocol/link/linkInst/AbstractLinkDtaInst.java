/*
 * Builds the outgoing request message for a link DTA instance and decides whether enough time is
 * left for a transaction. buildFmt reads the service name at __GDTA_FORMAT[0].__GDTA_SVCNAME in
 * the data pool of the current tpId. It then either walks the service's output format groups or
 * builds one transaction message followed by one protocol message. Each build stores its bytes
 * back in the pool under an index, so a looped group with index i lands at __GDTA_FORMAT[i].
 * Subclasses supply execute and down.
 */
package com.seltaza.starring.dta.protocol.link.linkInst;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.SignFmlMessageFormat;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.service.OFmtGrp;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

public abstract class AbstractLinkDtaInst implements Runnable {
	protected boolean flag=true;
	protected String dtaName;
	/**
	 * Instance id passed to DtaRunProcess.updateRecStat together with the byte length of each
	 * transaction message built.
	 */
	protected Long instId;
	protected int level;//优先级
	protected DTA dta;
	
	public abstract void execute();
	
	public abstract void down();

	/**
	 * Maps an internal service name to the external code through the DTA's service code map. A
	 * missing or empty mapping returns the input unchanged, so for an unmapped "A" the result is
	 * "A".
	 */
	private String getOuterSvcName(String svcName){
		String value = "";
		Map<String,String> map = dta.getSrvCodeMap();
		value = map.get(svcName);
		
		if(StringTool.isNullOrEmpty(value)){
			value = svcName;
		}
		return value;
	}

	/**
	 * 构造报文
	 */
	protected void buildFmt() {
		try {
			// 1、准备工作：初始化变量
			DtaInfo dtaInfo = DtaInfo.getInstance();
			String tpId = dtaInfo.getTpId();
			String svcName = (String)EPOper.get(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME");

			// The Service is looked up by the internal name, so this must run before the name is
			// replaced with the external code below.
			Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
					PoolOperate.SERVICE, svcName);
			
			svcName = this.getOuterSvcName(svcName);
			// The pool entry now holds the external name, and buildPrtcFormat later reads it from
			// here for the transmission log.
			EPOper.put(tpId, "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
			
			// A non-empty group list builds one message per group (or per loop pass). An empty
			// list falls back to a single message at index 0.
			ArrayList<OFmtGrp> list = (ArrayList<OFmtGrp>) service.getoFmtGList();
			//判断是否为系统组包
			if (list.size() > 0) {
				this.buildFormatGroup(tpId, list);
			} else { // 系统组包处理
				String oFmt = service.getoFmt();
				// The service's own format takes precedence over the DTA default. Error 11004 is
				// raised when both are empty.
				if (StringTool.isNullOrEmpty(oFmt)) {
					oFmt = dta.getDtaParm().getoFmt();
					if (StringTool.isNullOrEmpty(oFmt)) {
						throw new BaseException("11004", new Object[]{"该服务" + svcName + "未定义交易报文!"});
					}
				}
				// 2、组织交易报文
				this.buildTranFormat(oFmt, 0);
				// 3、组织协议报文
				this.buildPrtcFormat(0);
			}
		} catch (BaseException e) {
			// BaseException passes through unchanged, and any other exception is wrapped as error
			// 10000 carrying its message.
			throw e;
		} catch (Exception e) {
			throw new BaseException("10000", e,
					new Object[]{"发送外部请求报文处理失败:" + e.getMessage()});
		}
	}
	
	/**
	 * 构造报文组
	 */
	private void buildFormatGroup(String epID, ArrayList<OFmtGrp> list) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid = dtaInfo.getTpId();
		String cycleNumStr;
		String cycleCondStr;
		String tempElement;
		for (OFmtGrp item : list) {
			// 1、准备工作：初始化变量
			cycleNumStr = item.getCycle();
			cycleCondStr = item.getCycleCond();
			
			// 定义临时的变量
			tempElement = item.getRetCycle();
			// 2、按循环次数组织报文
			if (!StringTool.isNullOrEmpty(cycleNumStr)) {
				// The count expression is evaluated against the pool and cast to Integer. For a
				// count of 3, groups 0, 1 and 2 are built and the return variable gets 3.
				int cycleNum = (Integer)Expr.calc(cycleNumStr, tpid, 0);
				int i = 0;
				try {
					for (; i < cycleNum; i++) {
						this.buildFormat(tpid, item, i);
					}
				} catch (BaseException e) {
					throw e;
				} catch (Exception e) {
					// A non-BaseException is logged with the group's format name and not rethrown,
					// so i then holds the number of groups finished before the failure, and that
					// count is what gets stored.
					new ErrLog().errlog("11005", new Object[]{e, item.getmFmt()});
				}
				if (!StringTool.isNullOrEmpty(tempElement)) {
					EPOper.put(tpid, tempElement, i);
				}
				//循环所用的参数不回收，否则后面访问不到
			} else { // 3、按循环条件组织
				if (!StringTool.isNullOrEmpty(cycleCondStr)) {
					int i = 0;
					// The condition loop starts at index 0 and writes its own counter.
					cycleFmt(item, i);
				} else { // 4、按单次组织
					this.buildFormat(epID, item, 0);
					if (!StringTool.isNullOrEmpty(tempElement)) {
						// A single build records a count of 1 in the return variable.
						EPOper.put(tpid, tempElement, 1);
					}
				}
			}
		}
	}
	
	/**
	 * 构造交易报文
	 */
	private void buildTranFormat(String ofmt, int idx){
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpId = dtaInfo.getTpId();
		
		// The Service is resolved from DtaInfo's service name, not from the pool entry rewritten
		// in buildFmt.
		String svcName = dtaInfo.getSvcName();
		Service service = 
			(Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
		String beginEvt = service.getEvtOfmtBegin();
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, DtaInfo.getInstance().getDtaName());
		DtaParam dtaParm = dta.getDtaParm();
		// The service's begin event wins, and the DTA parameter's begin event is used only when
		// the service leaves it empty.
		if (StringTool.isNullOrEmpty(beginEvt)) {
			beginEvt = dtaParm.getEvtOfmtBegin();
		}
		//1、前事件
		if (!StringTool.isNullOrEmpty(beginEvt)) {
			Expr.calc(beginEvt, tpId, 0);
			TransLog.getInstance().info(
					"组织交易报文前事件，表达式[" + beginEvt + "]");
		}
		
		//2、进行组包
		TransLog.getInstance().info("组织交易报文:" + ofmt);
		byte[] bytes = null;
		// An empty format name yields a zero-length array rather than null.
		if (!StringTool.isNullOrEmpty(ofmt)) {
			try {
				// 获取报文处理类
				FormatParam formatParam = new FormatParam();
				formatParam.setFormatName(ofmt);
				formatParam.setEpId(tpId);
				formatParam.setGroupId(idx);
				formatParam.setSerialization(new StandardSerialization());
				IFormatRegister abstractFormatRegister = (IFormatRegister) SpringUtil
						.getBean("abstractFormatRegister");
				formatParam.setFormatRegister(abstractFormatRegister);
				//是否考虑可以在报文描述中指定根结点 暂时设为true
				formatParam.setRootFlag(true);
				IFormat fmt = abstractFormatRegister
						.getFormat(formatParam);
				//SignFmlMessageFormat单独处理，sign模式不能单独执行，需要与其他模式嵌套使用
				if (fmt instanceof SignFmlMessageFormat) { 
					// For the sign format, bytes stays null, so the statistics record 0 and the
					// pool receives null data with length 0.
					fmt = null;
				} else {
					bytes = fmt.IOFBuildFmt(formatParam);
				}
			} catch (BaseException e){
				throw e;
			} catch (Exception e) {
				new ErrLog().errlog("11005", new Object[]{ofmt});
				throw new BaseException("11005", e, new Object[]{ofmt});
			}
		} else {
			bytes = new byte[0];
		}
		// 把上送数据长度入库
		try {
			if (bytes == null) {
					DtaRunProcess.updateRecStat(dtaParm.getName(), instId, 0, 0);
			} else {
					DtaRunProcess.updateRecStat(dtaParm.getName(), instId, 0,
						bytes.length);
			}
		} catch (Exception e) {
			new ErrLog().errlog("11216", new Object[]{dtaParm.getName()});
		}

		//3、把发送给外部的电文存储在池中
		EPOper.put(tpId, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA", bytes);
		EPOper.put(tpId, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", bytes == null ? 0 : bytes.length);
		
		//4、后事件
		//后事件既可以在服务配置中指定，也可以在链路属性中指定
		String endEvt = service.getEvtOfmtEnd();
		if (StringTool.isNullOrEmpty(endEvt)) {
			endEvt = dtaParm.getEvtOfmtEnd();
		}
		if (!StringTool.isNullOrEmpty(endEvt)) {
			Expr.calc(endEvt, tpId, 0);
			TransLog.getInstance().info(
					"组织交易报文后事件,表达式[" + endEvt + "]");
		}
	}

	/**
	 * 构造协议报文
	 */
	private void buildPrtcFormat(int idx) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid = dtaInfo.getTpId();
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, DtaInfo.getInstance().getDtaName());
		DtaParam dtaParm = dta.getDtaParm();

		// The protocol format comes from the DTA parameters and is the same for every service.
		String ofmt = dtaParm.getiPrtcFmt();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		String svcName = (String)EPOper.get(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME");
		
		try {

			//1、协议结构处理
			String beginEvt = dtaParm.getEvtOprtcfmtBegin();
			Expr.calc(beginEvt, tpid, 0);
			String begin = dtaParm.getfMTSendBegin();
			
			//处理分隔符
			byte[] dlmtByte = null;
			if(!StringTool.isNullOrEmpty(begin)){
				 // ISO-8859-1 maps each character to one byte, so a two-character prefix adds
				 // exactly two bytes.
				 dlmtByte = begin.getBytes("iso8859-1");
			}
			TransLog.getInstance().info("组织协议报文:" + ofmt);
			// 获取报文处理类
			FormatParam formatParam = new FormatParam();
			IFormatRegister abstractFormatRegister = (IFormatRegister) SpringUtil
					.getBean("abstractFormatRegister");
			formatParam.setFormatRegister(abstractFormatRegister);
			formatParam.setEpId(tpid);
			formatParam.setGroupId(idx);
			formatParam.setFormatName(ofmt);
			formatParam.setSerialization(new StandardSerialization());
			byte[] bytes = abstractFormatRegister.getFormat(formatParam).IOFBuildFmt(
					formatParam);

			//2、加分隔符处理
			if(dlmtByte != null){
				// The prefix goes first. For example, 2 prefix bytes plus a 10-byte body give a
				// 12-byte array.
				byte[] uniteBytes = new byte[bytes.length + dlmtByte.length];
				System.arraycopy(dlmtByte, 0, uniteBytes, 0, dlmtByte.length);
				System.arraycopy(bytes, 0, uniteBytes, dlmtByte.length, bytes.length);
				bytes = uniteBytes;
				uniteBytes = null;
			}
			
			// The protocol bytes go under __ITEMDATA[0], a different key from the __GDTA_ITEMDATA
			// that the transaction step uses.
			EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__ITEMDATA" + "[0]", bytes);
			
			//4、外部通讯协议结构处理后事件
			String endEvt = dtaParm.getEvtOprtcfmtEnd();
			Expr.calc(endEvt, tpid, 0);
			// The bytes are read back after the end event, so any change the event makes to the
			// stored message is what gets logged.
			bytes = (byte[])EPOper.get(tpid, "__GDTA_FORMAT[" + idx + "].__ITEMDATA" + "[0]");
			//5、记录日志
			ExtCmLog extLog = new ExtCmLog();
			extLog.writeTranLog(1, dtaParm.getName(), svcName,
					svcName, dtaInfo.getThirdIp(), dtaInfo.getThirdPort(), bytes, dtaParm
							.getProtocolType());
			bos.write(bytes);
		}  catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("11005", e, new Object[]{ofmt});
		} finally{
			try {
				// The stream is closed on every path, and a close failure is only printed to the
				// exception log.
				bos.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}
	
	/**
	 * 构造多笔报文
	 */
	private void buildFormat(String epID, OFmtGrp oFmtGrp, int idx) {
		//1、准备工作：初始化变量
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid = dtaInfo.getTpId();
		// The group's main format drives the transaction message, and the protocol message for the
		// same index follows.
		String fmtStr = oFmtGrp.getmFmt();
		
		//2.1构造交易报文
		this.buildTranFormat(fmtStr, idx);
		//2.2构造协议报文
		this.buildPrtcFormat(idx);
		
		//3、构建报文段内容
		boolean eFmtFlag = false;
		//当只有MFMT不为空时不用考虑EFMT
		String efmtStr = oFmtGrp.geteFmt();
		String eFmtCond = oFmtGrp.geteFmtCond();
		if(!StringTool.isNullOrEmpty(efmtStr)){
			if(!StringTool.isNullOrEmpty(eFmtCond)){
				boolean  flag = (Boolean)Expr
						.calc(eFmtCond, tpid, 0);
				if (flag) {
					eFmtFlag = true;// 要组织报文段
				}
			} else {//条件为空，组织报文
				eFmtFlag = true;//要组织报文段
			}
		}
	}

	/**
	 * 条件循环
	 */
	private void cycleFmt(OFmtGrp item, int i) {
		// The condition is evaluated before each pass. DtaInfo's index is set before each build,
		// and the return variable is updated after it, so the condition can read the running
		// count. If it is true twice, groups 0 and 1 are built and the count ends at 2. If it is
		// false at the start, nothing is built or written.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid = dtaInfo.getTpId();
		
		String cycleCondStr = item.getCycleCond();
		if (!StringTool.isNullOrEmpty(cycleCondStr)) {
			boolean  flag = (Boolean)Expr
					.calc(cycleCondStr, tpid, 0);
			while (flag ) {
				DtaInfo.getInstance().setIndex(i);
				this.buildFormat(tpid, item, i);
				i++;
				EPOper.put(tpid, item.getRetCycle(), i);
				flag = (Boolean)Expr
						.calc(cycleCondStr, tpid, 0);
			}
		}
	}
	
	/**
	 * 检查是否有剩余时间
	 */
	protected boolean calculateTimeOut(long availableTime){
		// The result stays false, with no pool lookups, when availableTime is zero or negative.
		boolean result = false;
		if(availableTime > 0){
			 long tranTime = 0;   //交易超时时间
				float ourTime = 0;//DTAP的运行时间
				DtaInfo dtaInfo = DtaInfo.getInstance();
				DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, 
						dtaInfo.getDtaName());         //DTA定义的缺省超时时间
				DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(
						dtaInfo.getDtaName());         //从运行池中获取DTA运行信息
				Service service = (Service)PoolOperate.getResData(dtaInfo.getDtaName(), 
						PoolOperate.SERVICE,
						DtaInfo.getInstance().getDrqInfo().getDsvcName()); //从资源池中获取服务定义
				
				//获取交易的最大超时时间
				if(service.getTimeOut() != 0){
					tranTime = service.getTimeOut();    
				}else{
					tranTime = dta.getDtaParm().getTimeOut();
				}
				
				//获取DTA内部时间
				ServiceCountInfo serviceConuntInfo = dtaRunInfo.getSrvInfoHashMap().get(
						service.getName());            //从运行池中获取服务运行信息
				// A positive availableTime is padded by one, so 100 becomes 101.
				ourTime = availableTime;
				
				if (ourTime > 0) {
					ourTime = ourTime + 1;
				}
				
				float minTime = 0;   // DTA最小运行时间
				// After more than 50 transactions with at least one success, the estimate is (4 ×
				// minimum + 2 × total / count using integer division) / 12. With a minimum of 30,
				// a total of 6000 and a count of 60, that is (120 + 200) / 12 ≈ 26.67. Otherwise a
				// tiny negative value is used.
				if((serviceConuntInfo.getTranNum() > 50) && (serviceConuntInfo.getSucessdNum() != 0)){
					minTime = (serviceConuntInfo.getMinProcessTime() * 4L + 2L *
							serviceConuntInfo.getProcessTime() / serviceConuntInfo.getTranNum())
									/ 12.0F;
					
				}else{
					minTime = (float) - 0.00005;
				}
				
				// The estimate never exceeds the recorded minimum process time.
				if(minTime > serviceConuntInfo.getMinProcessTime()){
					minTime = serviceConuntInfo.getMinProcessTime();
				}
				
				// Take availableTime 100 (ourTime 101) with tranTime 50: 101 > 50 gives true. With
				// tranTime 0 and an estimate of 26.67, the ratio is 0.27, not over 0.5, and 101 is
				// not below 13.3, so the final branch gives true.
				if((ourTime == 0) || ((ourTime > tranTime) && (tranTime > 0))){
					result = true;
				}else if((availableTime > 0) && (minTime / availableTime > 0.5)
						&& (ourTime > 0.2 * availableTime)){
					result = true;
				}else if((ourTime < 0) || (ourTime < minTime * 0.5)){
					result = false;
				}else{
					result = true;	
				}
		}
		// The decision is logged on every call, including the early-false case.
		TransLog.getInstance().info("链路管理器DTA检查是否有剩余时间["+ result +"]");
		return result;
	}
}
