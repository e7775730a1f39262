/*
 * Starts a socket server for DRQ traffic on the local machine. init looks up this machine's
 * MchParm (port, IP, instance limits, backlog) in the current parameter pool. startServer then
 * builds an NSockServ around a DRQServiceImp and starts a thread whose run method calls
 * ServListen. stopServer shuts that NSockServ down, and restartServer calls stop and then start.
 * main loads the parameter and resource pools and sets the local machine name before starting the
 * server, because init reads that name.
 */
package com.seltaza.starring.esb.drq;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.socket.Address;
import com.seltaza.starring.socket.IService;
import com.seltaza.starring.socket.NSockServ;
import com.seltaza.starring.socket.SockConf;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;

public class DRQServer implements IDRQServer,Runnable
{
	//服务侦听端口
	private int port ;
	/**
	 * The instance counts, the backlog and the port get defaults in init and are then replaced by
	 * the local machine's MchParm values.
	 */
	private int minInstNum;
	private int maxInstNum;
	private int maxConn;
	private  int timeOut;
    /**
     * These arguments are passed unchanged to NSockServ.ServListen when the listening thread runs.
     */
    private String[] agrs=null;
	private String thisMachIp ="";
	private NSockServ server = null;
	
	public DRQServer(){
	}
	public DRQServer(String[] arg){
		this.agrs=arg;
	}
    public void run(){
		try
		{  
			Thread.currentThread().setName("DRQServer id is : " + Thread.currentThread().getId());
			// Uses the NSockServ that startServer assigned just before starting this thread.
			server.ServListen(agrs);
		}
		catch (Exception e)
		{   
			e.printStackTrace(BaseLog.getExpOut());
		}
    }
	@Override
	public void startServer() throws BaseException
	{
		try
		{
			if(!init()){
				//系统初始化出错
				return;
			}
			//为服务器选择本机地址
			Address[] addr = new Address[1];
			// 单地址侦听
			addr[0] = new Address(thisMachIp, port);
			//设置服务套接字连接队列长度
			int[] backlog = new int[1];
			backlog[0] = maxConn;
			//初始化服务类
			IService svc = new DRQServiceImp();
			SockConf conf = new SockConf(minInstNum,maxInstNum,false,backlog,addr,svc);
			server=new NSockServ(conf);
			// This local Thread shadows the server field, so the NSockServ stays in this.server,
			// and the catch block below shuts down that NSockServ.
			Thread server=new Thread(this);
			server.start();
			System.out.println("DRQServer服务器["+thisMachIp+"]正在监听：["+port+"]端口！" +
					"最小实例数：["+minInstNum+"]最大实例数：["+maxInstNum+"]");
		}
		catch (Exception e)
		{   
			e.printStackTrace(BaseLog.getExpOut());
			// The field is non-null only if the NSockServ was built before the failure; it is shut
			// down before the error is rethrown as 12003.
			if(this.server != null)
			{
				//释放资源
				this.server.down();
			}
			throw new BaseException("12003");
		}
	}
	@Override
	public void stopServer() throws BaseException
	{
		if(server != null)
		{
            server.down();
		}
	}
	@Override
	public void restartServer() throws BaseException
	{
		//首先停止服务
		this.stopServer();
		//再启动
		this.startServer();
	}
	/**
	 * The local machine name must already be set in RuntimePool. A non-numeric MchSvrPort makes
	 * parseInt throw, and startServer turns that into 12003. The method returns true whenever it
	 * returns at all.
	 */
	private boolean init() throws Exception
	{
		port=8389;
		minInstNum=3;
		maxInstNum=6;
		maxConn=500;
		String  locMchName=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin admin = parmPool.getEsadmin();				
		MchParm mchParm=admin.getMachParm(locMchName);
		RuntimePool.getInstance().setMchParm(mchParm);			
		port = Integer.parseInt(mchParm.getMchSvrPort());
		maxInstNum = mchParm.getMaxInstNum();
		minInstNum = mchParm.getMinInstNum();	
		maxConn = mchParm.getMaxConn();
		thisMachIp = mchParm.getMchIP();
		return true;
	}
	
	public static void main(String[] arg){
		
	     //-----平台初始化--------------------------
		PoolManager poolManager = PoolManager.getInstance();		
		//parm池初始化---------------------------
		poolManager.preLoadParmPool(SysDef.WORK_DIR);//加载目录
		poolManager.operParmPool();	
		//res池初始化----------------------------
		poolManager.preLoadResPool(SysDef.WORK_DIR);
		poolManager.operResPool();	

		// The name and state are set after both pools are loaded and before startServer, because
		// init looks up MchParm by this name.
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("BISS");
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchStat(1);
		DRQServer server=new DRQServer();		
		server.startServer();
	}
	
}
