/*
 * Client side of a link: start opens maxConnNum outbound SocketClients that share one selector and
 * one registration queue, then runs the select loop until down() sets isDown and wakes it. Data
 * arriving on those connections goes through the inherited handleKey. sendLogin builds a service's
 * request, first in the body format and then in the protocol format with their event hooks, and
 * sends it on a given client from a separate thread whose failure is rethrown to the caller.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class LinkClient extends AbstractLink{
	//开启监听器，等待服务器发送报文，本地业务流程为客户端，即第三方为服务器
	public void start(LinkConf config, String dtaName, IDTA idta, ThreadPoolExecutor threadPoolExecutor)
			throws IOException {
		this.dtaName = dtaName;
		this.linkName = config.getLinkName();
		this.idta = idta;
		this.threadPool = threadPoolExecutor;
		// init must come before the loop below, because each client id is taken from
		// getTranSeq(nodeId).
		this.init(config);
		selector = Selector.open();
		// The queue holds up to 1000000 entries and is shared by all clients, so each client can
		// hand itself back for read registration.
		ArrayBlockingQueue<Object> queue = new ArrayBlockingQueue<>(1000000);
		// One SocketClient per allowed connection, e.g. maxConnNum 3 gives three clients, each
		// with its own sequence id.
		for (int i = 0; i < config.getMaxConnNum().intValue(); i++) {
			SocketClient client = new SocketClient(null);
			client.setLinkConf(config);
			client.setDtaName(dtaName);
			// Every client gets this selector, and type 1 marks it as the client side.
			client.setCommSelector(selector);
			// 客户端置为1
			client.setType(1);
			client.setQueue(queue);
			client.setSrMode(config.getSrMode());
			client.setWorkMode(config.getWorkMode());
			String seqNo = StarringSeq.getTranSeq(nodeId);
			client.setLinkClient(this);
			client.setLastTranTime(System.currentTimeMillis());
			client.setId(seqNo);
			try {
				// putLink runs before connect, so a client whose connect throws is still held by
				// the LinkManager; the logged text says it will connect again when a transaction
				// occurs.
				LinkManager.getInstance().putLink(client);
				client.connect();
			} catch (Exception e) {
				System.err.println(
						"链路名称[" + linkName + "]" + e.getMessage() + "链接失败，发生交易时再次链接！cause by " + e.getMessage());
				new ErrLog().errlog("10000", new Object[] { e, "链路名称[" + linkName + "]链接失败，发生交易时再次链接！" });
			}
		}
		// The loop runs on the calling thread, so start only returns after down().
		while (true) {
			if (selector.select() > 0 || isDown) { // down() 的 wakeup 使 select 返回 0，也要走到下面的收尾
				this.addRegister(queue);
				Iterator<SelectionKey> key = selector.selectedKeys().iterator();
				while (key.hasNext()) {
					SelectionKey sk = key.next();
					this.handleKey(selector, sk, config, queue);
				}
				if (isDown) {
					selector.close();
					// getLink 在没有链路时抛异常而不是返回 null，这里取出该链路名下全部链路逐条关闭
					for (SocketClient client : LinkManager.getInstance().getAllLink(dtaName, linkName)) {
						client.close();
					}
					threadPool.shutdown();
					return;
				}
			} else {
				// A zero result with isDown false comes from a wakeup, such as after something was
				// queued, so only the queue is drained.
				this.addRegister(queue);
			}
		}

	}

	@Override
	public void down() throws IOException {
		// The flag is set before the wakeup so the loop sees it when select returns.
		this.isDown = true;
		this.selector.wakeup();
	}

	/**
	 * Blocks until the send thread ends; a RuntimeException or Error raised there is kept in
	 * failure and rethrown here, and an interrupted join becomes BaseException 10000.
	 */
	public void sendLogin(final String svcName, final SocketClient client) {
		final Throwable[] failure = new Throwable[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					DtaInfo dtaInfo = DtaInfo.getInstance();
					dtaInfo.setDtaName(dtaName);
					String dataPoolId = idta.getDataPoolId();
					dtaInfo.setTpId(dataPoolId);
					EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
					LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
					String currResVersion = localInfo.getCurResNewVer();
					String currParmVersion = localInfo.getCurParNewVer();
					DTA dta;
					dtaInfo.setParVersion(currParmVersion);
					dtaInfo.setDepVersion(currResVersion);
					// 且存放三方IP到datapool
					try {
						// The third party's address comes from the connected channel, and an
						// IOException there becomes BaseException 10000.
						InetSocketAddress address = (InetSocketAddress) client.getChannel().getRemoteAddress();
						dtaInfo.setThirdIp(address.getHostName());
						dtaInfo.setThirdPort(address.getPort());
					} catch (IOException e) {
						throw new BaseException("10000", e, new Object[0]);
					}
					String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

					ESAdmin admin;
					// This node id comes from the current-version parameter pool, while init uses
					// getParmPool.
					admin = PoolOperate.getCurrVerParmPool().getEsadmin();
					String nodeId = admin.getMachParm(machineName).getNodeId();
					dtaInfo.setNodeName(nodeId);
					String seqNo = StarringSeq.getTranSeq(nodeId);
					dtaInfo.setSeqNo(seqNo);
					Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
					// 按服务的输出报文格式生成fp
					Format reqFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, service.getoFmt());
					FormatParam fp = new FormatParam();
					IFormatRegister formatRegister = (IFormatRegister) SpringUtil.getBean("abstractFormatRegister");
					fp.setFormatRegister(formatRegister);
					fp.setEpId(dataPoolId);
					fp.setFormat(reqFmt);
					fp.setLogger(null);
					int groupId = 0;
					fp.setGroupId(groupId);
					fp.setFormatName(reqFmt.getName());
					fp.setSerialization(new StandardSerialization());
					dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
					// 从dta参数里获得组织前处理点，格式[$0+$1+$2]
					DtaParam dtaParam = dta.getDtaParm();
					// The service's event expression wins, and the DTA parameter is used only when
					// the service's is null or empty; endEvt follows the same rule.
					String beginEvt = service.getEvtOfmtBegin();
					if (StringTool.isNullOrEmpty(beginEvt)) {
						beginEvt = dtaParam.getEvtOfmtBegin();
					}
					if (!StringTool.isNullOrEmpty(beginEvt)) {
						Expr.calc(beginEvt, dataPoolId, 0);
						TransLog.getInstance().info("组织交易报文前事件，表达式[" + beginEvt + "]");
					}

					// 对于服务调用，只会拿到一个格式化结果
					byte[] bytes = formatRegister.getFormat(fp).IOFBuildFmt(fp);
					EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__ITEMDATA", bytes);
					EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", bytes.length);

					// 备份
					EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
					EPOper.put(dataPoolId, "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
					// 第三方报文组织后处理点，格式[$0+$1+$2]
					String endEvt = service.getEvtOfmtEnd();
					if (StringTool.isNullOrEmpty(endEvt)) {
						endEvt = dtaParam.getEvtOfmtEnd();
					}
					if (!StringTool.isNullOrEmpty(endEvt)) {
						Expr.calc(endEvt, dataPoolId, 0);
						TransLog.getInstance().info("组织交易报文后事件,表达式[" + endEvt + "]");
					}

					// The second build reuses fp with the same data pool and group 0, switching
					// only to the DTA's iPrtcFmt; its before and after events come only from the
					// DTA parameters.
					Format reqPrtcFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, dtaParam.getiPrtcFmt());
					// 组织协议格式
					fp.setFormat(reqPrtcFmt);
					fp.setFormatName(reqPrtcFmt.getName());
					fp.setLogger(null);
					String beginEvent = dtaParam.getEvtOprtcfmtBegin();
					// 组织报文协议格式前做事件
					if (!StringTool.isNullOrEmpty(beginEvent)) {
						Expr.calc(beginEvent, dataPoolId, 0);
					}
					bytes = formatRegister.getFormat(fp).IOFBuildFmt(fp);
					// 组织协议格式后做事件
					String endEvent = dtaParam.getEvtOprtcfmtEnd();
					if (!StringTool.isNullOrEmpty(endEvent)) {
						Expr.calc(endEvent, dataPoolId, 0);
					}
					// Only the protocol-format bytes are logged and sent, and nioSend gets their
					// full length.
					ExtCmLog log = new ExtCmLog();
					log.writeTranLog(1, dtaName, "", "", dtaInfo.getThirdIp(), dtaInfo.getThirdPort(), bytes,
							dtaParam.getProtocolType());
					client.nioSend(bytes, bytes.length, 0L);
				} catch (RuntimeException | Error e) {
					failure[0] = e;
				} finally {
					// Log output is written to file whether the send succeeded or failed.
					new BaseLog().writeLogToFile();
				}
			}
		};
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			throw new BaseException("10000", e, new Object[0]);
		}
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
	}
}
