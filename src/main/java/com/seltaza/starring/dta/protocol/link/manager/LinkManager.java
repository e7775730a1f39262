/*
 * Singleton registry of client links, grouped per DTA name in queue objects, plus a map of duplex
 * sessions keyed by session id. putLink registers clients; the getIdleLink, getSendIdleLink and
 * getLink methods pick a client from a DTA's queue, call connect and stamp its last-transaction
 * time. When connect throws a BaseException, the getIdleLink and getSendIdleLink variants release
 * the item before rethrowing. closeLink and reConnection tear links down and, for type-1 clients,
 * reconnect them and put them back in their queues.
 */
package com.seltaza.starring.dta.protocol.link.manager;

import com.seltaza.starring.dta.protocol.link.comm.AbstractLink;
import com.seltaza.starring.dta.protocol.link.comm.LinkServer;
import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.queue.LinkedList;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.Link;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @功能：链路管理
 *
 */
public class LinkManager  {

	/**
	 * Trace log file used by reConnection, named from AbstractLink's simple class name plus
	 * ".log".
	 */
	private static String trcLogName = AbstractLink.class.getSimpleName()+".log";
	
	/** 双工通信的会话 */
	private Map<String,LinkSession>	sessionList		= new ConcurrentHashMap<String,LinkSession>();
	/**
	 * One queue per DTA name, created the first time putLink sees that name.
	 */
	private Map<String,LinkedList<SocketClient>>		linkList	= new ConcurrentHashMap<String,LinkedList<SocketClient> >();

	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	private static volatile LinkManager linkManager = null;
	
	private static Object lock = new Object();

	private LinkManager() {

	}
	public static LinkManager getInstance() {
      
		if (linkManager == null) {
			synchronized (lock) {
				if (linkManager == null)
					linkManager = new LinkManager();
			}
			
		}
		return linkManager;
	}

	/**
	 * timeOut is not used here; only isSetTime decides whether the last-transaction time is
	 * stamped.
	 */
	public SocketClient getIdleLink(String dtaName,int timeOut,boolean isSetTime) {
		/** 获取第一个节点 */
		if(linkList.get(dtaName)==null)
			throw new RuntimeException("["+dtaName+"]下没有可用链路！");
		SocketClient client	= linkList.get(dtaName).getItem(0);
		if(client == null)
			throw new RuntimeException("["+dtaName+"]下没有可用链路！");
		// On a failed connect the item is released back to its queue before rethrowing, so a
		// broken link is not left held.
		try{		
			client.connect();
		}catch(BaseException e){
			this.releaseItem(client.getDtaName(), client.getId());
			throw e;
		}
		if(isSetTime)
			client.setLastTranTime(System.currentTimeMillis());
		return client;
	}

	/**
	 * Chooses a client by link name, waiting up to timeOut, and always stamps the last-transaction
	 * time.
	 */
	public SocketClient getIdleLink(String dtaName,String linkName,int timeOut) {
		if(linkList.get(dtaName)==null)
			throw new RuntimeException("["+dtaName+"]下没有可用链路！");
		SocketClient client	= linkList.get(dtaName).getItem(linkName,timeOut);
		if(client == null)
			throw new RuntimeException("["+dtaName+"]下没有["+linkName+"]可用链路！");
		try{
			client.connect();
		}catch(BaseException e){
			this.getInstance().releaseItem(dtaName, client.getId());			
			throw e;
		}

		client.setLastTranTime(System.currentTimeMillis());
		return client;
	}
	
	public SocketClient getSendIdleLink(String dtaName, int timeOut) {
		if(linkList.get(dtaName)==null)
			throw new RuntimeException("["+dtaName+"]下没有可用链路！");
		// Asks the queue for an item of type 0; LinkedItem's type field marks 0 as a sending link.
		SocketClient client	= linkList.get(dtaName).getItemByType(0,timeOut);
		if(client == null)
			throw new RuntimeException("["+dtaName+"]下没有可用链路！");
		try{
			client.connect();
		}catch(BaseException e){
			this.releaseItem(dtaName, client.getId());
			throw e;
		}
		client.setLastTranTime(System.currentTimeMillis());
		return client;
	}
	
	public SocketClient getIdleLink(String dtaName, String id) {
		if(linkList.get(dtaName)==null)
			throw new RuntimeException("["+dtaName+"]下没有id为["+id+"]可用链路！");
		// The id becomes bytes with the platform default charset, the same conversion putLink uses
		// when pushing, so both sides must agree.
		SocketClient client	= linkList.get(dtaName).getItem(id.getBytes());
		if(client == null)
			throw new RuntimeException("["+dtaName+"]下没有id为["+id+"]可用链路！");
		
		try{		
			client.connect();
		}catch(BaseException e){
			this.getInstance().releaseItem(dtaName, client.getId());
			
			throw e;
		}
		client.setLastTranTime(System.currentTimeMillis());
		return client;
	}
	
	
	public SocketClient getLink(String dtaName,String linkName) {
		if(linkList.get(dtaName)==null)
			throw new RuntimeException("["+dtaName+"]下没有["+linkName+"]可用链路！");
		// Polls by link name with a 1000 timeout; unlike the getIdleLink variants, a failed
		// connect does not release the client.
		SocketClient client	= linkList.get(dtaName).poll(linkName, 1000);
		if(client == null)
			throw new RuntimeException("["+dtaName+"]下没有["+linkName+"]可用链路！");
		try{
			client.connect();
		}catch(BaseException e){
			throw e;
		}
		client.setLastTranTime(System.currentTimeMillis());
		return client;
	}


	/**
	 * @param client
	 */
	public synchronized void putLink(SocketClient client) {
		// containsKey followed by put is a check-then-act, so the method is synchronized to keep
		// two threads from creating separate queues for one DTA.
		LinkedList<SocketClient> queue = null;
		if (linkList.containsKey(client.getDtaName())) {
			queue = linkList.get(client.getDtaName());
		} else {
			queue = new LinkedList<SocketClient>();
			linkList.put(client.getDtaName(), queue);
		}

		// The client is keyed by its id bytes, grouped under its link name and tagged with its
		// send/receive mode.
		queue.push(client.getId().getBytes(),client.getLinkConf().getLinkName(), client, client.getSrMode());
	
	}

	/**
	 * Returns how many links the queue holds in the client's link-name group, or 0 when its DTA
	 * has no queue.
	 */
	public int getMaxCount(SocketClient client) {
		if(linkList.get(client.getDtaName())==null)
			return 0;
		LinkedList<SocketClient> queue = linkList.get(client.getDtaName());
		return queue.getGroupLinkCount(client.getLinkConf().getLinkName());
	}

	public int getCount(String dtaName) {
		if(linkList.get(dtaName)==null)
			return 0;
		LinkedList<SocketClient> queue = linkList.get(dtaName);
		return queue.getCount();
	}

	/**
	 * 取出指定dtaName下指定链路名的所有链路
	 * 
	 * @param dtaName
	 * @param linkName
	 * @return
	 */
	public List<SocketClient> getAllLink(String dtaName, String linkName) {
		// The DTA must already have a queue; there is no null check here, nor in releaseItem or
		// getConnCount.
		LinkedList<SocketClient> queue = linkList.get(dtaName);
		return queue.pollAll(linkName);
	}

	public void closeLink(String dtaName, String linkName) {
		LinkedList<SocketClient> queue = linkList.get(dtaName);
		// A timeout of 0 is passed to poll; a missing client or a failed close both surface as
		// BaseException code 10000.
		SocketClient client = queue.poll(linkName, 0);
		if (client == null)
			throw new BaseException("10000", new Object[] { "关闭一条链路失败！" });
		try {
			client.close();
		} catch (IOException e) {
			throw new BaseException("10000", new Object[] { "关闭一条链路失败！" });
		}

	}

	/**
	 * A type-1 client is closed directly, while any other type goes through reConnection; every
	 * failure is rethrown as BaseException 10000, and the finally block releases the item whenever
	 * it was found.
	 */
	public void closeLink(String dtaName, byte[] id) {
		LinkedList<SocketClient> queue = linkList.get(dtaName);
		SocketClient client = null;
		try {
			client = queue.getItem(id);
			Integer type = client.getType();
			if (type.intValue() == 1) {
				client.close();
			} else
				reConnection(client);

		} catch (Exception e) {
			throw new BaseException("10000", new Object[] { "关闭一条链路失败！" });
		}finally{
			if(client!=null)
				this.getInstance().releaseItem(client.getDtaName(), client.getId());
		}

	}

	public void releaseItem(String dtaName, String id) {
		LinkedList<SocketClient> queue = linkList.get(dtaName);
		queue.releaseItem(id);
	}
	
	public List<SocketClient> getConnCount(String dtaName,String linkName){
		LinkedList<SocketClient> queue = linkList.get(dtaName);
		return queue.getLinkByGroupName(linkName);
	}
	
	

	/**
	 * @param sessionId
	 * @param session
	 */
	public void putSession(String sessionId, LinkSession session) {
		sessionList.put(sessionId, session);
	}

	/**
	 * 取出并移除会话
	 * 
	 * @param sessionId
	 * @return
	 */
	public LinkSession getSession(String sessionId) {
		return sessionList.remove(sessionId);
	}
	

	/**
	 * 关闭同名链路，必要时重连并重新放回队列，并恢复服务端监听
	 */
	public void reConnection(SocketClient client){
		// Locking on the client serializes concurrent reconnections of the same link. Every link
		// with the same name is closed, but only when this client's type is 1 is each link
		// reconnected and put back through putLink.
		synchronized (client) {
			DTA dta=(DTA) PoolOperate.getResData(PoolOperate.DTA, client.getDtaName());
			Link link =dta.getDtaParm().getLinkList().get(client.getLinkConf().getLinkName());
			List<SocketClient> list = LinkManager.getInstance().getAllLink(client.getDtaName(), client.getLinkConf().getLinkName());
			for (SocketClient sc : list) {
				try {
					TrcLog.log(trcLogName, sc.getId() + sc.getLinkConf().getIp() + sc.getLinkConf().getPort(), new Object[0]);
					sc.close();
					if (client.getType() == 1) {
						sc.connect();
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				} finally {
					if (client.getType() == 1) {
						try {
							LinkManager.getInstance().putLink(sc);
						} catch (Exception e1) {
							e1.printStackTrace(BaseLog.getExpOut());
						}
					}
				}
			}
			// For control mode 1 on a type-0 link whose server has stopped listening, listening
			// restarts, the new channel goes onto the client's queue, and the selector is woken so
			// it can pick up that channel.
			if (client.getLinkConf().getControlMode() == 1 && link.getType() == 0 && !((LinkServer) client.getLinkConf().getIlink()).isListen()) {
				try {
					TrcLog.log(trcLogName, client.getId() + client.getLinkConf().getIp() + client.getLinkConf().getPort(), new Object[0]);
					ServerSocketChannel serverSocketChannel = client.getLinkConf().getIlink().listen(client.getLinkConf());
					client.getQueue().add(serverSocketChannel);
					((LinkServer) client.getLinkConf().getIlink()).selector.wakeup();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}

			// For work mode 0, type 1 and send/receive mode 0, the links named by returnLink are
			// cycled the same way as the links above.
			if (link.getWorkMode() == 0 && link.getType() == 1 && link.getSrMode() == 0) {
				String returnLink = link.getReturnLink();
				List<SocketClient> matchList = LinkManager.getInstance().getAllLink(client.getDtaName(), returnLink);

				for (Iterator<SocketClient> iterator = matchList.iterator(); iterator.hasNext();) {
					SocketClient socketClient = iterator.next();
					try {
						socketClient.close();
						if (client.getType() == 1) {
							socketClient.connect();
						}
					} catch (Exception e) {

						e.printStackTrace(BaseLog.getExpOut());
					} finally {
						if (client.getType() == 1) {
							LinkManager.getInstance().putLink(socketClient);
						}
					}
				}
			}
		}

		
		
	}

	/**
	 * Returns the live map itself, so changes made by callers affect the sessions LinkManager
	 * holds.
	 */
	public Map<String, LinkSession> getSessionList() {
		return sessionList;
	}



	

}
