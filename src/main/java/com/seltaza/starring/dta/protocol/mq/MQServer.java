/*
 * Runs an MQ adapter as a server: init sizes a thread pool from this machine's adapter settings,
 * start connects to each configured address and runs one MQServerInst per instance on that pool,
 * and stop winds everything down. init must run before start, because start relies on the address
 * list and instance counts that init fills in. In each config entry, the i-th comma-separated item
 * belongs to the i-th listen address. In duplex mode start also runs asynchronous response
 * instances and a timeout scanner, and stop waits for them to end.
 */
package com.seltaza.starring.dta.protocol.mq;

import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.ibm.mq.MQException;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.constants.MQConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 适配器--MQ服务器类
 */
public class MQServer extends BaseDTA implements IDTA
{	
	//实例池
	private Map<Integer,MQServerInst>instMap = new HashMap<Integer,MQServerInst>();
	//线程池
	private ThreadPoolExecutor threadPoolExecutor;
	private ThreadPoolExecutor threadPool;
	//双工服务器实例列表
	private List<SrcDtaAsyncRspInst> instList=new ArrayList<SrcDtaAsyncRspInst>();
	private ScanTimeOutThread scanTimeOutThread;
	private List<IPInfo> list;
	private static  String trcLogName = MQServer.class.getSimpleName()+".log";
	/**
	* 函数名称: init
	* 功能描述: MQServer的初始化方法
	*/	
	public void init()
	{   
		// Instances per listen address; it is multiplied by the number of addresses further down.
		int num=0;
		
		ESAdmin admin = PoolOperate.getParmPoolByVersion(parmVersion).getEsadmin();
		//获取本机名
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		//获取是否双工
		dupFlag = admin.getDtaParm(dtaName).isDupFlag();
		//获取dtaparm 
		DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
		DtaMch dtaMch = dtaConf.getDtaMchMap().get(machineName);
		//是双工的话 先获得接收起 发起的数量
		if(dupFlag)
		{
			// In duplex mode the receive count sizes the server instances, and sendNum later sizes
			// the response pool.
			num = dtaMch.getRcvInst();
			sendNum= dtaMch.getSndInst(); 
		}
		else
		{
			num = dtaMch.getInstNum();
		}
		minNum = num;
		maxNum = minNum;
		//监听地址
		list = dtaMch.getIpList();
		// Example: 3 instances and 2 addresses give minNum = maxNum = 6, and that total is written
		// back into dtaMch.
		minNum *= list.size();
		maxNum *= list.size();
		//重新设置适配器实例数量
		dtaMch.setInstNum(minNum);
     
		// Core and maximum sizes are equal, so the pool never grows past minNum. The queue holds
		// the first address's maxConn, or (minNum + maxNum) / 2 when maxConn is 0; with 6 and 6
		// that is 6.
		threadPoolExecutor = new ThreadPoolExecutor(
		     minNum,//线程池中保留的线程的最小数目
		     maxNum, //线程池所允许的最大线程个数
			          100, //当前线程数大于最小数目时，空闲线程的存活时间
		      TimeUnit.SECONDS,
		      new ArrayBlockingQueue<Runnable>(list.get(0).getMaxConn()!=0?list.get(0).getMaxConn():(minNum + maxNum)/2),//最大连接数
		      Executors.defaultThreadFactory(),
		      new RejectedExecutionHandler()
		      {
				@Override
				public void rejectedExecution(Runnable r,
						ThreadPoolExecutor executor)
				{
					// A rejected task is only logged with code 10005 and does not run.
					new ErrLog().errlog("10005");
					
				}
		      });
	}
	
	/**
	* 函数名称: start
	* 功能描述: MQServer的启动方法
	*/
	public void start()
	{
		super.start();
		//获取适配器参数
		DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
		Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
		//获取配置文件文件中主机数量
	    int count=list.size();		
		// A null or empty queue manager name fails here with a NullPointerException, before the
		// item-count check below.
		if(StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName+"_qmgr")))
		{
			throw new NullPointerException("队列管理器名称不能为空!");
		}
		if((ResPool.configMap.get(dtaName+"_qmgr")==null)
				||(ResPool.configMap.get(dtaName+"_qmgr").split("\\,").length!=count))
		{
			throw new BaseException("10000",new Object[]{"队列管理器参数配置不正确!请检查环境变量JAVAWORKDIR目录下etc/config.zh_cn.utf8.properties是否配置DTA名加_qmgr=队列管理器名称！"});
		}
		if((ResPool.configMap.get(dtaName+"_serverchannel")==null)
				||(ResPool.configMap.get(dtaName+"_serverchannel").split("\\,").length!=count))
		{
			throw new BaseException("10000",new Object[]{"服务器链接通道参数配置不正确!请检查环境变量JAVAWORKDIR目录下etc/config.zh_cn.utf8.properties是否配置DTA名加_serverchannel=服务器链接通道！"});
		}
		if(((ResPool.configMap.get(dtaName+"_req")==null)
				||(ResPool.configMap.get(dtaName+"_req").toString().split("\\,").length!=count)))
		{
			throw new BaseException("10000",new Object[]{"请求队列参数配置不正确!请检查环境变量JAVAWORKDIR目录下etc/config.zh_cn.utf8.properties是否配置DTA名加_req=请求队列！"});
		}
		if((ResPool.configMap.get(dtaName+"_rsp")==null)
				||(ResPool.configMap.get(dtaName+"_rsp").toString().split("\\,").length!=count))
		{
			throw new BaseException("10000",new Object[]{"响应队列参数配置不正确!请检查环境变量JAVAWORKDIR目录下etc/config.zh_cn.utf8.properties是否配置DTA名加_req=响应队列！"});
		}
		int num=0;
		//拿到描述用于赋值
		Map<Long,DtaInstInfo> instInfoMap = dtaRunInfo.getDtaInstHashMap();
		// One descriptor is taken per instance, so the map needs at least minNum entries;
		// otherwise next() throws NoSuchElementException.
		Iterator<Entry<Long, DtaInstInfo>> iterator = instInfoMap.entrySet().iterator();
		List<MQQueueManager> openedQMgrs = new ArrayList<MQQueueManager>();
		for(int i=0;i<count;i++)
		{
			//设置适配器多实例
			int size = minNum/list.size();
			MQQueueManager qMgr=null;
			MQQueue recvQueue=null;
			MQQueue sendQueue=null;
			Hashtable<Object,Object> prop=null;	
			
			// Every instance opens its own queue manager connection, so an address with 3
			// instances holds 3 connections.
			while(size-- > 0)
			{
				//从描述信息的稿子里面拿到一个描述信息内容
				DtaInstInfo dtaInstInfo = iterator.next().getValue();				
				try
				{
					IPInfo ipInfo = list.get(i);
					String qmgrReq = ResPool.configMap.get(dtaName+"_qmgr").split("\\,")[i].trim();
					prop = new Hashtable<Object,Object>();
					if(admin.isMicroSvcFrame())//微服务
					{	
						// With the service-lookup flag set, host and port come from the distAgent
						// bean and the configured IP is ignored.
						if(dtaConf.isGetSvrFlag())
						{
							String getSvrExpr = dtaConf.getGetSvrExpr();
							if (!StringTool.isNullOrEmpty(getSvrExpr))
							{
								// The expression's result is not used here; it is evaluated before
								// the address lookup.
								Expr.calc(getSvrExpr, DtaInfo.getInstance().getTpId(), 0);
							}
							IDistAgent distAgent = (IDistAgent)SpringUtil.getBean("distAgent");
							ServiceAddress serviceAddr = distAgent.getDBAdder(dtaName);
							prop.put("hostname", serviceAddr.getHostName());
							prop.put("port",Integer.parseInt(serviceAddr.getPort()));
						}
						else
						{
						    prop.put("hostname",ipInfo.getIpAddr().trim());
						    prop.put("port",ipInfo.getPort());
						}
					}
					else
					{
					    prop.put("hostname",ipInfo.getIpAddr().trim());
					    prop.put("port",ipInfo.getPort());
					}
					//设置字符集、服务器链接通道及传输方式
					prop.put("CCSID", 1208);
					prop.put("channel", ResPool.configMap.get(dtaName+"_serverchannel").split("\\,")[i].trim());
					prop.put("transport", "MQSeries");
					//获取队列及队列管理器
					qMgr = new MQQueueManager(qmgrReq,prop);
					// Tracks every manager opened so far, across all addresses, so that a later MQ
					// failure can disconnect all of them.
					openedQMgrs.add(qMgr);
					// The request queue is opened for input with the queue's default sharing; the
					// response queue is reopened for output below.
					int  openOptions = MQConstants.MQOO_INPUT_AS_Q_DEF+MQConstants.MQOO_FAIL_IF_QUIESCING;  
					
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName+"_req").split("\\,")[i]))
					{
						recvQueue = qMgr.accessQueue(ResPool.configMap.get(dtaName+"_req").toString().split("\\,")[i].trim(), openOptions);
					}
					// An empty request entry leaves recvQueue null, and an empty response entry
					// leaves sendQueue null.
					if(!StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName+"_rsp").split("\\,")[i]))
					{
						openOptions =MQConstants.MQOO_OUTPUT+MQConstants.MQOO_FAIL_IF_QUIESCING;
						sendQueue = qMgr.accessQueue(ResPool.configMap.get(dtaName+"_rsp").toString().split("\\,")[i].trim(), openOptions);
					}
				}
				catch (MQException e)
				{
					// Disconnect errors are ignored so that the original MQ error is the one
					// reported, as BaseException 11200.
					for (MQQueueManager opened : openedQMgrs)
					{
						try
						{
							opened.disconnect();
						}
						catch (MQException ex)
						{
						}
					}
					throw new BaseException("11200", e, new Object[] { dtaName });
				}
				
				//设置会话
				MQICommSession session = new MQICommSession();
				session.setRecvQueue(recvQueue);
				session.setSendQueue(sendQueue);
				session.setProp(prop);
				session.setqMgr(qMgr);
				
				//实例化通讯服务端
				num++;
				// num keeps counting across addresses, so with 2 addresses of 3 instances each the
				// keys run 1–3 for the first and 4–6 for the second.
				MQServerInst inst = new MQServerInst(num,dtaName,session,dtaInstInfo);
				instMap.put(num, inst);
			}
		}
		//设置适配器信息    
		String out="适配器-----"+ dtaName+"----启动成功!最小实例 数--["+minNum+"]--最大实例数--["+maxNum+"]" +
		           "--监听地址为--"+list.get(0).getIpAddr()+"--端口为--"+list.get(0).getPort();
		System.out.println(out);
		//启动各实例
		Set<Entry<Integer, MQServerInst>> set = instMap.entrySet();
		Iterator<Entry<Integer, MQServerInst>> instIter = set.iterator();
		while(instIter.hasNext())
		{
			Entry<Integer, MQServerInst> e = instIter.next();
			// The number of instances equals the core pool size, so each instance gets its own
			// thread without queuing.
			threadPoolExecutor.execute(e.getValue());
		}
		//双工处理：启动应答实例收取内部应答报文，并启动超时扫描线程
		if(dupFlag)
		{
			// A fixed pool of sendNum threads whose queue capacity also works out to sendNum. In
			// duplex mode sendNum must be at least 1, because ThreadPoolExecutor and
			// ArrayBlockingQueue reject zero.
			threadPool = new ThreadPoolExecutor(sendNum, sendNum, 3, TimeUnit.SECONDS,
					new ArrayBlockingQueue<Runnable>((sendNum + sendNum)/2), Executors.defaultThreadFactory(),
					new RejectedExecutionHandler()
					{
						@Override
						public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
						{
							new ErrLog().errlog("10005");
						}
					});
			// One response instance is created for each key of cacheRspMap, and each is kept in
			// instList so stop can end it.
			for(Long instId:cacheRspMap.keySet())
			{
				SrcDtaAsyncRspInst rsinst = new SrcDtaAsyncRspInst(dtaName, instId, dtaServiceFlow, this);
				threadPool.execute(rsinst);
				instList.add(rsinst);
			}
			scanTimeOutThread = new ScanTimeOutThread(dtaName, dtaServiceFlow);
			scanTimeOutThread.start();
		}
	}
	
	//重启
	public void restart()
	{	
	}
	
	/**
	* 函数名称: stop
	* 功能描述: MQServer的停止
	*/	
	public void stop()
	{
		Set<Entry<Integer, MQServerInst>> set = instMap.entrySet();
		Iterator<Entry<Integer, MQServerInst>> iterator = set.iterator();
		List<MQServerInst> tempMQServerInstList = new ArrayList<MQServerInst>();
		//设置线程停止标志
		while(iterator.hasNext())
		{
			Entry<Integer, MQServerInst> e = iterator.next();
			MQServerInst inst = e.getValue();
			// Clearing the flag asks the instance's run loop to finish; the loop below then waits
			// until the instance reports that it has stopped.
			inst.setFlag(false);
			tempMQServerInstList.add(inst);
		}
		List<Entry<Integer, MQServerInst>> temp = new ArrayList<Entry<Integer, MQServerInst>>();
		// Polls without pausing until every instance reports it is no longer running.
		while(true)
		{
			for (Entry<Integer, MQServerInst> e : set)
			{
				MQServerInst inst = e.getValue();
				if(!inst.isState())
				{
					//如果线程正常停止 ，则从实例池中拿出，并存于temp中
					temp.add(e);
					//关闭通讯连接
					inst.getComm().term();
				}
			}
			//在实例map中去掉正常停止的线程
			for (Entry<Integer, MQServerInst> e : temp)
			{
				// Removing through the entry set also removes the instance from instMap, so
				// instMap is empty when the loop exits.
				set.remove(e);
			}
			// 判断实例池是否为空
			if(set.isEmpty())
			{
				break;
			}
		}
		// Runs only after every instance has stopped, so the pool has no running tasks left.
		threadPoolExecutor.shutdown();
		ESAdmin admin;
		ParmPool parmPool = PoolOperate.getParmPool();
		admin = parmPool.getEsadmin();
		// The duplex flag is re-read from the current parameter pool, not from the version init
		// used.
		if (null != admin.getDtaParm(dtaName))
		{
			//是否是双工
			dupFlag = admin.getDtaParm(dtaName).isDupFlag();
		}
		// The duplex cleanup also runs when a scanner was started, even if the re-read flag is now
		// off.
		if(dupFlag || scanTimeOutThread != null) 
		{	
			List<SrcDtaAsyncRspInst> tempList=new ArrayList<SrcDtaAsyncRspInst>();
			for (SrcDtaAsyncRspInst voInst : instList)
			{  
				voInst.setFlag(false);	
				// popResponse is called with each response instance's thread right after its flag
				// is cleared, before the wait below.
				DRQ.getMsgGroup(dtaName).popResponse(voInst.getThread());
				tempList.add(voInst);
			}
			//遍历实例池，清除停止的线程
			while(true)
			{
			     for (SrcDtaAsyncRspInst voInst : instList)
			     {
			     	if(!voInst.isState())
					{
			     		 //移除停止的线程
						tempList.remove(voInst);
					}
			      }
			     // 判断实例池是否为空
			     if(tempList.size()>0)
			     {
			     	continue;
			     }
			     else
			     {
			    	 break;
			     }
		     }
			if(threadPool != null)
			{
				threadPool.shutdown();
			}
			//超时扫描器停止
			if(scanTimeOutThread != null)
			{
				// The flag is set and notify is called while holding the scanner's monitor object,
				// so a thread waiting on that object wakes and sees the stop flag.
				Object object = scanTimeOutThread.getObject();
				// 通知超时扫描线程结束
				synchronized (object)
				{
					// 发出通知消息
					scanTimeOutThread.setFlag(false);
					object.notify();
				}
			}
			//将适配器实例状态改为已停止
			Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
			Map<Long,DtaInstInfo> dtaInstInfoMap = dtaRunInfo.getDtaInstHashMap();
			Iterator<Entry<Long, DtaInstInfo>> it = dtaInstInfoMap.entrySet().iterator();
			// Every instance descriptor of this adapter is marked STOP, but only on the duplex
			// path.
			while(it.hasNext())
			{
				Entry<Long, DtaInstInfo> e = it.next();
				DtaInstInfo dtaInstInfo = e.getValue();
				dtaInstInfo.setDtaInstState(DtaInstInfo.STOP);
			}
		}
		TrcLog.log(trcLogName,"适配器["+dtaName+"]已停止");
	}
	
	/**
	* 函数名称: listen
	* 功能描述: MQServer的监听方法
	*/
	public void listen()
	{
	}
	
	/**
	* 函数名称: setDtaOrAlaName
	* 功能描述: 设置适配器名称
	* 参数: dtaOrAlaName:适配器名称
	**/
	public void setDtaOrAlaName(String dtaOrAlaName)
	{
		// init, start and stop look up all configuration by dtaName, so it must be set before
		// init.
		this.dtaName = dtaOrAlaName;
	}
	
	/**
	* 函数名称: getDataPoolId
	* 功能描述: 获取数据池名称
	* @return String 返回数据池名称
	*/
	public String getDataPoolId()
	{
		// dataPoolId is inherited and is not assigned anywhere in this class.
		return dataPoolId;
	}
}
