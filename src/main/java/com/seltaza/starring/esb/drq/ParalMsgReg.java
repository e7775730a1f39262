/*
 * Keeps per-transaction concurrency counts on the ParalMsgInfo attached to each DtaRunInfo in
 * RuntimePool. addParal raises the total count and the count for the request's priority, and it
 * rejects the request if either would go over the limit configured for that transaction and
 * machine in the parameter pool of the given version. reduceParal lowers both counts and never
 * lets them go below 0. The two share one static lock, so their read-modify-write steps on the
 * counts do not interleave.
 */
package com.seltaza.starring.esb.drq;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ParalMsgInfo;

public class ParalMsgReg {

	
	// The lock for paralmsginfo
	private static final Object lock = new Object();

	
    /** 增加交易并发计数
	 * @param dtaName  交易名
	 * @param machnName  机器名
	 * @param parVersion 版本号
	 * @param svcPrio  优先级
	 * @param type  服务类型
	 * @return
	 * @throws BaseException
	 */
	public static boolean addParal(String dtaName,String machnName, String parVersion, short svcPrio, int type)
	throws BaseException 
	{
		/** 数据预处理 */
		// 获得优先级
		short nPrio = (short)(svcPrio - 1);
		// svcPrio 1 to 5 maps to slots 0 to 4; for example, priority 3 uses index 2. Anything
		// outside that range raises 12006.
		if((nPrio < 0 || nPrio > 4) && (nPrio != 0))
			throw new BaseException("12006", new Object[]{Short.valueOf(nPrio)});//请求优先级错误

		// 交易名为空
		if(null == dtaName)
			throw new BaseException("10001", new Object[]{dtaName});

		// 找运行资源池的DtaRunInfo
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);

		if(dtaRunInfo == null)
			throw new BaseException("10001", new Object[]{dtaName + "的运行资源池"});
		
		ParalMsgInfo paraMsgInfo = dtaRunInfo.getParaMsgInfo();
		// The count holder is created on first use and attached to the DtaRunInfo, so later calls
		// see the same counters.
		if(paraMsgInfo == null)
		{
			paraMsgInfo = new ParalMsgInfo();
			paraMsgInfo.setDtaName(dtaName);
			paraMsgInfo.setMachName(machnName);
			dtaRunInfo.setParaMsgInfo(paraMsgInfo);
		}

		// 获取对应交易的DtaParm
		int dtaParalMax = 0;
		ParmPool parmPool = PoolOperate.getParmPoolByVersion(parVersion);
		ESAdmin admin = parmPool.getEsadmin();
		dtaParalMax = admin.getDtaParm(dtaName).getDtaMch(machnName).getMaxPalNum();

		synchronized(lock)
		{
			/** 并发数量 判断 + */
			/** 取得ParalMsgInfo中交易的并发数量 */
			short dtaParal = paraMsgInfo.getParal();
			
			// With a limit of 10 and 10 already running, the new count is 11 > 10 and 12007 is
			// thrown. A limit of 0 or less means no limit.
			dtaParal++;

			// 如果dtaParalMax为0的话，表示没有限制
			if(dtaParalMax > 0 && dtaParal > dtaParalMax)
				throw new BaseException("12007", new Object[]{dtaName,machnName,Integer.valueOf(dtaParalMax),Short.valueOf(dtaParal)});
			
			/** 优先级并发数量判断 + */
			short dtaPrioMax=0;
			short[] dtaPrioInfo = paraMsgInfo.getParlvl();
			short dtaPrio = dtaPrioInfo[nPrio];
			dtaPrio++;
			
			// 首先到本机的PrioMch中查找并发数量
			PrioMch prioInfo = admin.getDtaParm(dtaName).getPrioMch(machnName);
			
			if(prioInfo != null){
				// The per-priority limit is looked up by svcPrio itself, not by the 0-based index.
				// If no PrioMch is configured the limit stays 0, which means unlimited.
				dtaPrioMax = (short)prioInfo.getPalNumByPrio(svcPrio);
			}

			// 0 表示没有限制
			if(dtaPrioMax > 0 && dtaPrio > dtaPrioMax){
				throw new BaseException("12008", new Object[]{dtaName,machnName,Short.valueOf(svcPrio),Short.valueOf(dtaPrioMax),Short.valueOf(dtaPrio)});
			}
			/** 放入资源池 */
			paraMsgInfo.setParal(dtaParal);
			dtaPrioInfo[nPrio]=dtaPrio;
			paraMsgInfo.setParlvl(dtaPrioInfo);
			
		}

		return true;
	}

	
	public static boolean reduceParal(String dtaName,String machnName, String parVersion, short svcPrio, int type)
	throws BaseException
	{
		// 找运行资源池的DtaRunInfo
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);

		if(dtaRunInfo == null)
			throw new BaseException("10001", new Object[]{dtaName + "的运行资源池"});
		
		ParalMsgInfo paraMsgInfo = dtaRunInfo.getParaMsgInfo();
		if(paraMsgInfo == null)
		{
			paraMsgInfo = new ParalMsgInfo();
			paraMsgInfo.setDtaName(dtaName);
			paraMsgInfo.setMachName(machnName);
			dtaRunInfo.setParaMsgInfo(paraMsgInfo);
		}
		
		// 获取对应交易的DtaParm
		int dtaParalMax = 0;
		ParmPool parmPool = PoolOperate.getParmPoolByVersion(parVersion);
		ESAdmin admin = parmPool.getEsadmin();
		dtaParalMax = admin.getDtaParm(dtaName).getDtaMch(machnName).getMaxPalNum();

		synchronized(lock)
		{
			/** 并发数量 判断 - */
			/** 取得ParalMsgInfo中交易的并发数量 */
			short dtaParal = paraMsgInfo.getParal();
			dtaParal --;

			// 没有限制或计数小于0时清零
			if((dtaParalMax <= 0)||(dtaParal < 0)){
				dtaParal = 0;
			}
			

			// 放入资源池
			paraMsgInfo.setParal(dtaParal);

			/** 优先级并发数量判断 - */
			short dtaPrioMax=0;
			short[] dtaPrioInfo = paraMsgInfo.getParlvl();
			// The priority slot is chosen as svcPrio-1, the same mapping addParal uses.
			short dtaPrio = dtaPrioInfo[svcPrio-1];
			dtaPrio --;
			
			// 首先到本机的PrioMch中查找并发数量
			PrioMch prioInfo = admin.getDtaParm(dtaName).getPrioMch(machnName);
			
			if(prioInfo != null){
				dtaPrioMax = (short)prioInfo.getPalNumByPrio(svcPrio);
			}

			// 计数小于0时清零
			if((dtaPrioMax < 0)||(dtaPrio < 0)){
				dtaPrio = 0;
			}
			
			// 放入资源池
			dtaPrioInfo[svcPrio-1]=dtaPrio;
			paraMsgInfo.setParlvl(dtaPrioInfo);
			
		}
			
		return true;
	}

	public static int getParalMsgNum() throws BaseException
	{
		// Always returns 0.
		return 0;
	}

	public static ParalMsgInfo[] getAllParalMsg() throws BaseException
	{
		// Always returns null.
		return null;
	}
}
