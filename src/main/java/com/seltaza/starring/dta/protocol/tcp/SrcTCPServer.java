/*
 * Starts a listening TCP DTA. start reads the instance counts and bind addresses configured for
 * this dta name on the local machine, and fills the request, response and match queue state
 * records in the runtime pool. It then builds a NIO acceptor and a thread pool sized from those
 * counts, and binds every configured address with a SrcStreamHandler that shares the pool.
 * setDtaOrAlaName and setParmVersion must be called before start, because every lookup is keyed by
 * them. stop unbinds and disposes the acceptor and shuts the pool down; restart runs stop then
 * start, so the configuration is read again.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class SrcTCPServer extends BaseDTA implements IDTA{
	private String dtaName;
	private String parmVersion;
	private String resVersion;
	private NioSocketAcceptor acceptor = null;
	private ThreadPoolExecutor threadPool = null;
	@Override
	public void start() {
		super.start();
		// 配置相关必要参数
		int minNum = 0;
		int maxNum = 0;
		// maxLinkNum is not reassigned, so setBacklog receives 0, and the JDK socket bind then
		// uses its implementation default backlog.
		int maxLinkNum = 0;
		// These defaults are overwritten for each address in the loop, so a bind failure message
		// names the address that failed.
		int port = 8888;
		String ip = "127.0.0.1";
		List<IPInfo> addressList = new ArrayList<IPInfo>();
		// Any failure in these lookups is reported as error 11212, including a missing dta or
		// machine entry that yields a null.
		try {
			ESAdmin admin = PoolOperate.getParmPoolByVersion(parmVersion).getEsadmin();
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
			DtaMch dtaMch = dtaConf.getDtaMchMap().get(machineName);
			minNum = dtaMch.getInstNum();
			maxNum = dtaMch.getMaxInst();
			addressList = dtaMch.getIpList();
		}catch(Exception e){
			throw new BaseException("11212",new Object[]{"读取dta[%s]的参数信息失败",dtaName});
		}
		
		// A DtaRunInfo must already be registered under dtaName, or the next line fails.
		DtaRunInfo runInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		//放队列相关信息
		QueueStateInfo req  = runInfo.getReqInfo();
		// All three records take the same priority-1 and total counts from the request side of the
		// dta's DRQ group. Only the name suffix and the type (1 request, 2 response, 3 match)
		// differ.
		req.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short)1));
		req.setMessageNum(DRQ.getMsgGroup(dtaName).getRequestCount());
		req.setQueueName(dtaName+"req");
		req.setQueueType(1);
		req.setState(0);
		req.setThreadNum(minNum);
		QueueStateInfo resp =  runInfo.getRspInfo();
		resp.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short)1));
		resp.setMessageNum(DRQ.getMsgGroup(dtaName).getRequestCount());
		resp.setQueueName(dtaName+"rsp");
		resp.setQueueType(2);
		resp.setState(0);
		resp.setThreadNum(minNum);
		
		QueueStateInfo mach  = runInfo.getMachInfo();
		mach.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short)1));
		mach.setMessageNum(DRQ.getMsgGroup(dtaName).getRequestCount());
		mach.setQueueName(dtaName+"match");
		mach.setQueueType(3);
		mach.setState(0);
		mach.setThreadNum(minNum);
		
		acceptor = new NioSocketAcceptor(maxNum);
		// Core size is minNum and maximum is maxNum, and threads above the core end after 3 idle
		// seconds. The queue holds (minNum+maxNum)/2 tasks, so 4 and 10 give 7; when both threads
		// and queue are full, the oldest queued session task is dropped. maxNum must be positive
		// and not below minNum, and minNum+maxNum must be at least 2, or the JDK constructors
		// throw IllegalArgumentException.
		threadPool = new ThreadPoolExecutor(
			minNum,
			maxNum,
			3,
			TimeUnit.SECONDS,
			new ArrayBlockingQueue<Runnable>((minNum+maxNum)/2),
			Executors.defaultThreadFactory(),
			new ThreadPoolExecutor.DiscardOldestPolicy()
		);
		
		// Address reuse lets restart rebind the same ports straight after stop.
		acceptor.setReuseAddress(true);
		acceptor.getSessionConfig().setReuseAddress(true);
		acceptor.getSessionConfig().setTcpNoDelay(true);
		acceptor.setBacklog(maxLinkNum);
		SrcStreamHandler shandler = new SrcStreamHandler();
		shandler.setDtaName(dtaName);
		shandler.setThreadPool(threadPool);
		acceptor.setHandler(shandler);
		try {
			// All addresses share one acceptor. An IOException stops the loop, leaves earlier
			// addresses bound, and is raised as error 10000.
			for(IPInfo info : addressList){
				ip = info.getIpAddr();
				port = info.getPort();
				acceptor.bind(new InetSocketAddress(ip, port));
				System.out.println("mina的TCP的服务ip:["+ip+"],正在监听："+"["+port+"]端口！最小实例数："+"["+minNum+"]最大实例数："+"["+maxNum+"]");
			}
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("10000",new Object[]{"绑定ip:"+ip+"绑定端口"+port+"失败,DtaName["+dtaName+"]"});
		}
		
		
		
	}

	@Override
	public void stop() {
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose();
		}
		if (threadPool != null) {
			threadPool.shutdown();
			threadPool = null;
		}


	}

	@Override
	public void init() {
		
		
	}

	@Override
	public void restart() {
		stop();
		start();
	}

	@Override
	public void listen() {
		
	}

	
	public String getDtaName() {
		return dtaName;
	}

	public String getParmVersion() {
		return parmVersion;
	}

	public void setParmVersion(String parmVersion) {
		this.parmVersion = parmVersion;
		// Keeps a local copy for the lookup in start and passes the value on to the base class.
		super.setParmVersion(parmVersion);
	}

	public String getResVersion() {
		return resVersion;
	}

	public void setResVersion(String resVersion) {
		this.resVersion = resVersion;
		super.setResVersion(resVersion);
	}

	@Override
	public void setDtaOrAlaName(String tName) {
		dtaName = tName;
		super.setDtaOrAlaName(tName);
	}

	@Override
	public String getDataPoolId() {
		return null;
	}
	
}
