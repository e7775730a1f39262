/*
 * Contract for a link endpoint: start runs it with its configuration, listen opens a server
 * channel, and down stops it.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.dta.IDTA;

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.ThreadPoolExecutor;

public interface ILink {
	//启动链路
	public void start(LinkConf config, String dtaName, IDTA idta, ThreadPoolExecutor threadPoolExecutor) throws IOException;

	//开启监听
	public ServerSocketChannel listen(LinkConf config) throws IOException;
	//按下长连接链路
	public void down() throws IOException;
}
