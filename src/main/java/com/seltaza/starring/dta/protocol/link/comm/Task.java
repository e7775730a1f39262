/*
 * Runs one exchange on a client connection as a thread task: an Executor built from the client's
 * DTA name, the link name and idta executes on the client, honouring the long-connection flag. On
 * success the client goes back on its queue; on any exception LinkManager reconnects it and error
 * 10409 is logged.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.protocol.link.Executor;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;

import java.nio.channels.Selector;

public class Task implements Runnable {
	private LinkConf config;                //线路配置对象
	private Selector selector;              //通信selector
	private SocketClient client;            //通信socket对象
	private IDTA idta;                      //数据交易对象
	public Task(IDTA idta,LinkConf config,Selector selector,SocketClient client){
		this.idta = idta;
		this.config = config;
		this.selector = selector;
		this.client = client;
	}
	public void run() {
		try{
	      Executor executor = new Executor(client.getDtaName(),config.getLinkName(),idta);
	      executor.execute(this.config.isLongFlag(), client);
	      client.getQueue().add(client);
	    }catch(Exception e){
	    	LinkManager.getInstance().reConnection(client);
	    	e.printStackTrace(BaseLog.getExpOut());
	    	new ErrLog().errlog("10409", new Object[]{e.getMessage()});
	    }finally{
	      // The selector is woken in every case, so a select on it sees the queued or reconnected
	      // client.
	      selector.wakeup();
	    }
	}
	public LinkConf getConfig() {
		return config;
	}
	public Selector getSelector() {
		return selector;
	}
	public SocketClient getClient() {
		return client;
	}
	
	
}
