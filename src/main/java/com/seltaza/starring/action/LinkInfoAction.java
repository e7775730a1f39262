/*
 * Exposes an adapter's links and their open connections as admin actions. getLinkMngInfo walks the
 * link definitions of the named DTA and fills each with the live LinkParam values of the same
 * name, plus a connection count from LinkManager. checkLinkCurrConns turns each SocketClient of
 * one link into an AllLinkConnInfo row. stopCurrLinkConn closes one connection by its id. Each
 * action reads its request parameters into fields, stores status, message and data in retMap
 * through result(), and returns the same "error" or "success" it records.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.LinkParam;
import com.seltaza.starring.struct.bean.AllLinkConnInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.Link;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LinkInfoAction extends BaseAction {
	// 创建序列化属性
	private static final long serialVersionUID = 1L;

	// 适配器名称
	private String dtaName;
	// 链路名称
	private String linkName;
	
	/**
	 * Connection id taken from the request by stopCurrLinkConn and also echoed in its result
	 * message.
	 */
	private String id;


	/**
	 * Holds the outcome of the last action called on this instance, exposed through getRetMap.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * 获取链路管理信息
	 */
	public String getLinkMngInfo() {
		// 创建list集合
		List<Link> linkInfoList = new ArrayList<Link>();
		// 获取当前适配器下链路管理
		LinkManager linkmanager = LinkManager.getInstance();

		dtaName = (String) this.getParameter("adapterName");
		try {
			// 获取链路配置文件与实际值
			DtaParm dtaParm = PoolOperate.getCurrVerParmPool().getEsadmin().getDtaParm(dtaName);
			// 获取适配器定义
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
			// 从适配器定义配置文件中获取Link链路定义列表
			Map<String, Link> map = dta.getDtaParm().getLinkList();
			// The DTA definition decides which links are listed, while ip, port, control mode and
			// maximum connections come from dtaParm. A link name with no LinkParam throws inside
			// the loop and turns the whole call into an error.
			Iterator<Map.Entry<String, Link>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				// 获取链路定义xml信息
				Map.Entry<String, Link> entry = it.next();
				// 链路信息
				Link link = entry.getValue();
				// 获取链路参数信息
				LinkParam linkParam = dtaParm.getLinkMap().get(link.getName());
				// 属性定义
				link.setIp(linkParam.getIp());
				link.setPort(linkParam.getPort());
				link.setControlMode(linkParam.getControlMode());
				link.setMaxConnNum(linkParam.getMaxConnNum());
				// 获取当前链路下连接数
				int count = linkmanager.getConnCount(dtaName, link.getName()).size();
				// 设置适配器下连接数目
				link.setCurrConnNum(count);
				// 将链路信息添加到链表中
				linkInfoList.add(link);
			}
		} catch (Exception e) {
			// Links already filled before the failure are still returned, together with the error
			// status.
			retMap = this
					.result("error", "获取机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]链路信息失败", linkInfoList, retMap);
			return "error";
		}
		retMap = this.result("success", "获取机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]链路信息成功", linkInfoList,
				retMap);
		return "success";
	}

	/**
	 * 查看链路下当前存在的连接
	 */
	public String checkLinkCurrConns() {
		// 创建list集合
		List<AllLinkConnInfo> list = new ArrayList<AllLinkConnInfo>();
		// 获取当前适配器下链路管理
		LinkManager linkmanager = LinkManager.getInstance();

		dtaName = (String) this.getParameter("adapterName");
		linkName = (String) this.getParameter("linkName");

		try {
			// The same LinkManager lookup that getLinkMngInfo uses only for its size; here each
			// returned client becomes one row.
			List<SocketClient> lists = linkmanager.getConnCount(dtaName, linkName);
			Iterator<SocketClient> it = lists.iterator();
			while (it.hasNext()) {
				SocketClient clt = it.next();
				AllLinkConnInfo linkConn = new AllLinkConnInfo();
				linkConn.setDtaName(clt.getDtaName());
				linkConn.setLinkName(clt.getLinkConf().getLinkName());
				linkConn.setId(clt.getId());
				// longFlag and linkName come from the client's own link configuration, not from
				// the request parameters.
				linkConn.setLongFlag(clt.getLinkConf().isLongFlag());
				// 是否上活动状态
				boolean state = false;
				// A client counts as active only while it has an open channel. Without one, ip and
				// port stay empty strings.
				if (clt.getChannel() != null) {
					state = true;
				}
				linkConn.setState(state);
				linkConn.setType(clt.getType());
				String ip = "";
				String port = "";
				SocketChannel channel = clt.getChannel();
				if (channel != null) {
					// The remote address is read as a socket address, giving the host IP and port.
					InetSocketAddress address = (InetSocketAddress) channel.getRemoteAddress();
					ip = address.getAddress().getHostAddress();
					port = String.valueOf(address.getPort());
				}
				linkConn.setIp(ip);
				linkConn.setPort(port);
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// A null last transaction time makes format throw, and the whole list is returned
				// with the error status.
				String time = fmt.format(clt.getLastTranTime());
				linkConn.setLastTranTime(time);
				list.add(linkConn);
			}
		} catch (Exception e) {
			retMap = this.result("error", "获取适配器[" + dtaName + "]链路[" + linkName + "]下所有连接信息失败", list, retMap);
			return "error";
		}
		retMap = this.result("success", "获取适配器[" + dtaName + "]链路[" + linkName + "]下所有连接信息成功", list, retMap);
		return "success";

	}

	
	/**
	 * 杀死链路服务下的某一个连接
	 */
	public String stopCurrLinkConn() {
		try {
			// 获取当前适配器下链路管理
			LinkManager linkmanager = LinkManager.getInstance();

			dtaName = (String) this.getParameter("adapterName");
			// A missing id throws at getBytes below, which is caught and reported as a failure;
			// the bytes use the platform default charset.
			id = (String) this.getParameter("id");
			// 将ID转化为byte[]
			linkmanager.closeLink(dtaName, id.getBytes());
		} catch (Exception e) {
			// The link name in both messages is the fixed text linkserver, whatever link the
			// connection belongs to.
			retMap = this.result("error", "断开链路[linkserver]下的连接[" + id + "]失败", "", retMap);
			return "error";
		}
		retMap = this.result("success", "断开链路[linkserver]下的连接[" + id + "]成功", "", retMap);
		return "success";
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}
}
