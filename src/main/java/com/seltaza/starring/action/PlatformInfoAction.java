/*
 * Builds the platform-status menu tree for the current machine and leaves it in retMap for the
 * caller. execute splits the communication-component parameters into those owned by an
 * application, found through the name map from subPartNameInfo, and the rest. It orders both
 * groups with AdaptCompositor and turns each into menu nodes with dtaList, which uses
 * adapterInfoList and makeChildMenu for child nodes. The final list is the fixed entries from
 * logtask, then the application groups, then the standalone components. Every node id has the form
 * kind:state:machine:target:project, with the project name read from PoolOperate.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.console.compositor.AdaptCompositor;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.bean.ChildMenu;
import com.seltaza.starring.struct.bean.ParentMenu;
import com.seltaza.starring.struct.dta.DTA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformInfoAction extends BaseAction {

	private static final long serialVersionUID = 3896631331158752600L;

	/**
	 * Parameters whose component name belongs to no application; filled by execute and later
	 * rendered as flat menu nodes.
	 */
	private ConcurrentHashMap<String, DtaParm> dtaParmMap = new ConcurrentHashMap<String, DtaParm>(); // 通讯组件参数Map
	/**
	 * Application-owned parameters whose type is not "ALA"; they are merged after the ALA ones
	 * into a single list.
	 */
	private ConcurrentHashMap<String, DtaParm> dtaParmMapInBusi = new ConcurrentHashMap<String, DtaParm>(); // 通讯组件参数Map
	/**
	 * Application-owned parameters of type "ALA"; they come first in the business list.
	 */
	private ConcurrentHashMap<String, DtaParm> alaParmMapInBusi = new ConcurrentHashMap<String, DtaParm>(); // 通讯组件参数Map

	/**
	 * Starts empty and is replaced by the result wrapper at the end of execute.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	@Override
	public String execute() throws Exception {

		List<ParentMenu> plist = new ArrayList<ParentMenu>();
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		ResPool respool = PoolOperate.getCurrVerResPool();
		
		// Maps each component name to "appName|desc", plus reverse entries that dtaList needs in
		// order to build the task node for an application group.
		HashMap<String, String> appSubPartName = subPartNameInfo();

		ConcurrentHashMap<String, DTA> dtaMap = respool.getDtaHashMap(); // 通讯组件Map
		ConcurrentHashMap<String, DtaParm> map = admin.getDtaParmMap();
		Iterator<Entry<String, DtaParm>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, DtaParm> entry = it.next();
			String key = entry.getKey();
			// A component counts as application-owned only if some application lists its name as a
			// DTA or ALA key.
			if (appSubPartName.containsKey(map.get(key).getDtaName())) {
				// Only the exact type "ALA" goes to the ALA map; any other type of an owned
				// component goes to dtaParmMapInBusi.
				if (map.get(key).getType().equals("ALA"))
					alaParmMapInBusi.put(key, map.get(key));
				else
					dtaParmMapInBusi.put(key, map.get(key));
			} else {
				dtaParmMap.put(key, map.get(key));
			}
		}

		// 参数数据排序整合
		AdaptCompositor adaptComp = new AdaptCompositor();
		List<Entry<String, DtaParm>> alaInBusiComp = adaptComp
				.DtaCompositor(alaParmMapInBusi);
		List<Entry<String, DtaParm>> dtaInBusiComp = adaptComp
				.DtaCompositor(dtaParmMapInBusi);
		// Sorted ALA entries come before sorted DTA entries, so in each application group ALA
		// nodes precede DTA nodes.
		List<Entry<String, DtaParm>> alaParmList = new ArrayList<Entry<String, DtaParm>>();
		alaParmList.addAll(alaInBusiComp);
		alaParmList.addAll(dtaInBusiComp);
		List<Entry<String, DtaParm>> dtaParmList = adaptComp
				.DtaCompositor(dtaParmMap);

		// The machine parameters decide which component bindings produce nodes in dtaList and give
		// the machine name used in every id.
		MchParm mchParm = RuntimePool.getInstance().getMchParm();
		List<ParentMenu> dtalist = dtaList(dtaMap, dtaParmList, mchParm,
				appSubPartName);
		// Every application-owned component passes through this one call, so each application gets
		// exactly one group node.
		List<ParentMenu> alalist = dtaList(dtaMap, alaParmList, mchParm,
				appSubPartName);
		// Only the business groups are reordered here; the standalone list keeps the order from
		// DtaCompositor.
		List<ParentMenu> busilist = adaptComp.BusiCompositor(alalist);
		// The fixed maintenance entries form the start of the list, and the business and
		// standalone menus are appended to them.
		plist = logtask(mchParm.getMchName());
		plist.addAll(busilist);
		plist.addAll(dtalist);

		retMap = result("success", "查询平台状态查看机器["
				+ mchParm.getMchName() + "]菜单成功", plist, retMap);

		return "success";
	}

	/**
	 * Re-keys applications by their name first, so if two applications share a name, the one
	 * iterated last replaces the other.
	 */
	private HashMap<String, String> subPartNameInfo() {
		ConcurrentHashMap<String, App> appsByName = new ConcurrentHashMap<String, App>();
		ConcurrentHashMap<String, App> appMap = PoolOperate.getCurrVerResPool()
				.getAppHashMap();
		Iterator<Entry<String, App>> it = appMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, App> entry = it.next();
			App app = entry.getValue();
			appsByName.put(app.getName(), app);
		}
		HashMap<String, String> maps = new HashMap<String, String>();
		for(String appName : appsByName.keySet()){
			App app = appsByName.get(appName);
			// The group label, e.g. app "PAY" with desc "Payment" gives "PAY|Payment".
			String appNameDesc = appName + "|" + app.getDesc();
			ConcurrentHashMap<String, DTA> dtaMap = app.getDtaMap();
			ConcurrentHashMap<String, ALA> alaMap = app.getAlaMap();
			Iterator<Entry<String, DTA>> dtaIt = dtaMap.entrySet().iterator();
			while (dtaIt.hasNext()) {
				Entry<String, DTA> entry = dtaIt.next();
				String dtaName = entry.getKey();
				maps.put(dtaName, appNameDesc);
			}
			Iterator<Entry<String, ALA>> alaIt = alaMap.entrySet().iterator();
			while (alaIt.hasNext()) {
				Entry<String, ALA> entry = alaIt.next();
				String alaName = entry.getKey();
				// Written only for applications that have at least one ALA; e.g. app PAY with DTA
				// D1 and ALA A1 yields D1→"PAY|Payment", "PAY|Payment"→"PAY", A1→"PAY|Payment". An
				// application with only DTAs has no reverse entry, so makeChildMenu later receives
				// null.
				maps.put(appNameDesc, appName); 
				maps.put(alaName, appNameDesc);
			}
		}
		return maps;
	}

	/**
	 * 获取日志任务列表
	 * 
	 * @param machineName
	 */
	private List<ParentMenu> logtask(String machineName) {
		// Returns ten leaf entries in a fixed order; their target segment is the literal "null"
		// except for the last one.
		String project = PoolOperate.getProject().getName();
		List<ParentMenu> clist = new ArrayList<ParentMenu>();
		ParentMenu cm1 = new ParentMenu();// 自动任务
		cm1.setId("taskinfo:on:" + machineName + ":null:" + project);
		cm1.setLeaf(true);
		cm1.setExpanded(false);
		cm1.setText("自动任务");
		cm1.setIcon("../images/icon2.gif");
		clist.add(cm1);
		
		ParentMenu cm2 = new ParentMenu();// 自动冲正
		cm2.setId("revsinfo:on:" + machineName + ":null:" + project);
		cm2.setLeaf(true);
		cm2.setExpanded(false);
		cm2.setText("自动冲正");
		cm2.setIcon("../images/icon2.gif");
		clist.add(cm2);
		
		ParentMenu cm10 = new ParentMenu();// 资源回显
		cm10.setId("resdatashow:on:" + machineName + ":null:" + project);
		cm10.setLeaf(true);
		cm10.setExpanded(false);
		cm10.setText("资源回显");
		cm10.setIcon("../images/icon2.gif");
		clist.add(cm10);
		
		ParentMenu cm3 = new ParentMenu();// 资源池信息
		cm3.setId("respoolinfoforone:on:" + machineName + ":null:" + project);
		cm3.setLeaf(true);
		cm3.setExpanded(false);
		cm3.setText("资源池信息");
		cm3.setIcon("../images/icon2.gif");
		clist.add(cm3);
		
		ParentMenu cm4 = new ParentMenu();// 数据源信息
		cm4.setId("dataresourceinfo:on:" + machineName + ":null:" + project);
		cm4.setLeaf(true);
		cm4.setExpanded(false);
		cm4.setText("数据源信息");
		cm4.setIcon("../images/icon2.gif");
		clist.add(cm4);
		
		ParentMenu cm7 = new ParentMenu();// 运行版本信息
		cm7.setId("runversioninfo:on:" + machineName + ":null:" + project);
		cm7.setLeaf(true);
		cm7.setExpanded(false);
		cm7.setText("运行版本信息");
		cm7.setIcon("../images/icon2.gif");
		clist.add(cm7);
		
		ParentMenu cm5 = new ParentMenu();// 数据缓存信息
		cm5.setId("datacache:on:" + machineName + ":null:" + project);
		cm5.setLeaf(true);
		cm5.setExpanded(false);
		cm5.setText("数据缓存信息");
		cm5.setIcon("../images/icon2.gif");
		clist.add(cm5);
		
		ParentMenu cm8 = new ParentMenu();// 流水号信息
		cm8.setId("drqseqinfo:on:" + machineName + ":null:" + project);
		cm8.setLeaf(true);
		cm8.setExpanded(false);
		cm8.setText("流水号信息");
		cm8.setIcon("../images/icon2.gif");
		clist.add(cm8);
		
		ParentMenu cm9 = new ParentMenu();// 文件配置信息
		cm9.setId("configinfo:on:" + machineName + ":null:" + project);
		cm9.setLeaf(true);
		cm9.setExpanded(false);
		cm9.setText("文件配置信息");
		cm9.setIcon("../images/icon2.gif");
		clist.add(cm9);
		
		ParentMenu cm6 = new ParentMenu();// 异步数据库信息
		// Unlike the other entries, this one targets the "DBSERV" component by name, and that key
		// is excluded from the component menus in dtaList.
		cm6.setId("dbservinfo:on:" + machineName + ":" + "DBSERV"
				+ ":" + project);
		cm6.setLeaf(true);
		cm6.setExpanded(false);
		cm6.setText("异步数据库信息");
		cm6.setIcon("../images/icon2.gif");
		clist.add(cm6);
		
		return clist;
	}

	/**
	 * 构造菜单组件
	 */
	private List<ParentMenu> dtaList(
			ConcurrentHashMap<String, DTA> dtaMap,
			List<Entry<String, DtaParm>> dtaParmList, MchParm mp,
			HashMap<String, String> appSubPartName) {
		String project = PoolOperate.getProject().getName();
		List<ParentMenu> clist = new ArrayList<ParentMenu>();
		// 循环通讯组件参数Map
		Iterator<Entry<String, DtaParm>> dtaiterator = dtaParmList.iterator();
		while (dtaiterator.hasNext()) {
			Entry<String, DtaParm> dtainfo = dtaiterator.next();
			String dtakey = dtainfo.getKey();
			// These reserved keys already have fixed entries from logtask or are not shown, so
			// they never produce component nodes.
			boolean flag = false;
			if ("AUTOREVS".equals(dtakey) || "AUTOTASK".equals(dtakey)
					|| "DATATASK".equals(dtakey) || "BATTASK".equals(dtakey)
					|| "CORETEST".equals(dtakey) || "DBSERV".equals(dtakey)) {
				flag = true;
			}
			if (flag)
				continue;
			DtaParm dp = dtainfo.getValue();
			ConcurrentHashMap<String, DtaMch> dmmap = dp.getDtaMchMap();
			Iterator<String> dmiterator = dmmap.keySet().iterator();
			// At most one node per parameter: the first binding that matches ends the loop through
			// the break below, and a parameter without bindings yields none.
			while (dmiterator.hasNext()) {
				String dmkey = dmiterator.next();
				DtaMch dm = dmmap.get(dmkey);
				// When the machine's regFlag is set, the first binding qualifies whatever its
				// machine name is.
				if (mp.getMchName().equals(dm.getMchName()) || mp.isRegFlag()) {
					// 组件节点信息
					ParentMenu pm = new ParentMenu();
					pm.setId("dtainfo:on:" + mp.getMchName() + ":"
							+ dp.getDtaName() + ":" + project);
					pm.setText(dp.getType() + "[" + dp.getDtaName() + "|"
							+ dp.getDtaDesc() + "]");
					pm.setLeaf(false);
					pm.setIcon("../images/icon2.gif");

					// The runtime component may be absent from the pool; adapterInfoList accepts
					// null and then falls back to the node child.
					DTA dta = dtaMap.get(dp.getDtaName());
					List<ChildMenu> list = adapterInfoList(mp.getMchName(), dta,
							dp);
					pm.setChildren(list);

					// Components from the standalone list never match here, because execute put
					// only unowned names in that list.
					if (appSubPartName.containsKey(dp.getDtaName())) {// 如果MAP中包含该组件
						String appNameDesc = appSubPartName
								.get(dp.getDtaName()); // [应用子分区]
						String appId = "appinfo:off:" + mp.getMchName() + ":" + appNameDesc + ":" + project;
						boolean check = true;
						// Linear search for an existing group with the same id, so later
						// components of the same application join the first group created.
						for(int i=0;i<clist.size();i++){
							ParentMenu appMenu = clist.get(i);
							if(appId.equals(appMenu.getId())){
								List<ParentMenu> subapp = (List) appMenu.getChildren();
								subapp.add(pm);
								appMenu.setChildren(subapp);
								check = false;
								break;
							}
						}
						// A new group starts with the application's task node from makeChildMenu,
						// followed by this component.
						if(check){
							ParentMenu appMenu = new ParentMenu();
							appMenu.setId(appId);
							appMenu.setText("BUSI[" + appNameDesc + "]");
							appMenu.setLeaf(false);
							appMenu.setIcon("../images/icon2.gif");
							List<ParentMenu> subapp = new ArrayList<ParentMenu>();
							List<ParentMenu> mcm = makeChildMenu(
									appSubPartName.get(appNameDesc),
									mp.getMchName());
							subapp.addAll(mcm);
							subapp.add(pm);
							appMenu.setChildren(subapp);
							clist.add(appMenu);
						}
						break;
					} else {
						clist.add(pm);
						break;
					}
				}
			}// Mch循环结束
		}// 组件循环结束
		return clist;
	}

	/**
	 * 构造任务菜单信息
	 * 
	 * @param busiName
	 * @param machineName
	 */
	private List<ParentMenu> makeChildMenu(String busiName, String machineName) {
		String project = PoolOperate.getProject().getName();
		List<ParentMenu> tlist = new ArrayList<ParentMenu>();
		ParentMenu pm = new ParentMenu(); // 自动任务
		// The busiName segment scopes the task view to one application, unlike the platform-wide
		// entry in logtask that uses "null".
		pm.setId("taskinfo:on:" + machineName + ":" + busiName + ":" + project);
		pm.setLeaf(true);
		pm.setExpanded(false);
		pm.setText("自动任务");
		pm.setIcon("../images/icon2.gif");
		tlist.add(pm);
		return tlist;
	}

	/**
	 * 构造适配器明细
	 * 
	 * @param mchName
	 * @param dta
	 * @param dp
	 */
	private List<ChildMenu> adapterInfoList(String mchName, DTA dta, DtaParm dp) {
		String project = PoolOperate.getProject().getName();
		// Always returns exactly five leaves: queue, service, link or node, priority and
		// concurrency.
		List<ChildMenu> clist = new ArrayList<ChildMenu>();
		String adapterName = dp.getDtaName();
		// 队列信息叶节点
		ChildMenu qcm = new ChildMenu();
		qcm.setId("queue:on:" + mchName + ":" + adapterName + ":" + project);
		qcm.setLeaf(true);
		qcm.setText("队列");
		clist.add(qcm);
		// 服务信息叶节点
		ChildMenu scm = new ChildMenu();
		scm.setId("service:on:" + mchName + ":" + adapterName + ":" + project);
		scm.setLeaf(true);
		scm.setText("服务");
		clist.add(scm);
		// 链路信息或节点信息
		if ("DTA".equals(dp.getType())) {
			// The connection type comes from the runtime component's own parameters, not from dp;
			// without a runtime component it stays 0 and is compared with the link constant as
			// such.
			int ConsType = 0;
			if(dta != null) ConsType = dta.getDtaParm().getConsType();
			// Only a DTA whose connection type equals the link constant gets a link leaf; every
			// other case, including non-DTA types, gets a node leaf with the same id shape.
			if (ConsType == SystemParameter.DTAPARM_CONSTYPE_LINK) {
				// 链路信息叶节点
				ChildMenu ncm = new ChildMenu();
				ncm.setId("linkinfo:on:" + mchName + ":" + adapterName + ":"+ project);
				ncm.setLeaf(true);
				ncm.setText("链路");
				clist.add(ncm);
			}else{
				// 节点信息叶节点
				ChildMenu ncm = new ChildMenu();
				ncm.setId("node:on:" + mchName + ":" + adapterName + ":"+ project);
				ncm.setLeaf(true);
				ncm.setText("节点");
				clist.add(ncm);
			}
		} else {
			// 节点信息叶节点
			ChildMenu ncm = new ChildMenu();
			ncm.setId("node:on:" + mchName + ":" + adapterName + ":"+ project);
			ncm.setLeaf(true);
			ncm.setText("节点");
			clist.add(ncm);
		}
		// 优先级信息叶节点
		ChildMenu pcm = new ChildMenu();
		pcm.setId("priority:on:" + mchName + ":" + adapterName + ":" + project);
		pcm.setLeaf(true);
		pcm.setText("优先级");
		clist.add(pcm);
		// 并发信息叶节点
		ChildMenu ccm = new ChildMenu();
		ccm.setId("concurrency:on:" + mchName + ":" + adapterName + ":"
				+ project);
		ccm.setLeaf(true);
		ccm.setText("并发");
		clist.add(ccm);
		return clist;
	}

	/**
	 * Returns the map replaced by execute; before execute runs it is an empty HashMap.
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}

}
