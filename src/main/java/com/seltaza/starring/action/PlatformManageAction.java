/*
 * Builds the left-hand management tree for the machine this process runs on and stores it in
 * retMap through result. execute splits every adapter parameter from the current admin structure
 * into three maps, depending on whether subPartNameInfo finds an owning app and whether its type
 * is ALA. It sorts each map with AdaptCompositor and passes the lists to adapterList, which turns
 * them into parent nodes whose children come from adapterInfoList. Adapters owned by an app are
 * grouped under one BUSI node per app, whose first child comes from makeChildMenu. The final list
 * is the fixed machine entries from logtask, then the app nodes, then the remaining adapters.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.console.compositor.AdaptCompositor;
import com.seltaza.starring.respool.PoolOperate;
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

/**
 * 组装加载左边树
 */

public class PlatformManageAction extends BaseAction {

	private static final long serialVersionUID = 6745541706586075916L;
	
	/**
	 * Adapters that no app owns. execute fills this map and the two below, and being instance
	 * fields they are not cleared when execute starts, so entries from an earlier call on the same
	 * object stay in them.
	 */
	private ConcurrentHashMap<String, DtaParm> dtaParmMap = new ConcurrentHashMap<String, DtaParm>();
	/**
	 * Adapters of any type other than ALA that belong to an app; execute merges them after the ALA
	 * ones.
	 */
	private ConcurrentHashMap<String, DtaParm> dtaParmMapInBusi = new ConcurrentHashMap<String, DtaParm>();
	/**
	 * ALA-type adapters that belong to an app.
	 */
	private ConcurrentHashMap<String, DtaParm> alaParmMapInBusi = new ConcurrentHashMap<String, DtaParm>();
	/**
	 * Response map that result fills in execute and getRetMap exposes.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();
	
	public String execute() throws Exception{
		List<ParentMenu> plist = new ArrayList<ParentMenu>();
		//当前管理参数结构
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		//产品标准父节点(程序对应详情)
		HashMap<String, String> appSubPartName = subPartNameInfo();
		//DTA参数
		ConcurrentHashMap<String, DTA> dtaMap = PoolOperate.getCurrVerResPool().getDtaHashMap();
		ConcurrentHashMap<String, DtaParm> map = admin.getDtaParmMap();
		// 进行内外部划分
		Iterator<Entry<String, DtaParm>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, DtaParm> entry = it.next();
			String key = entry.getKey();
			// A name found in appSubPartName belongs to an app: ALA entries go to alaParmMapInBusi
			// and every other type, DTA included, to dtaParmMapInBusi. Names with no owning app go
			// to dtaParmMap.
			if(appSubPartName.containsKey(map.get(key).getDtaName())) {
				if(map.get(key).getType().equals("ALA")) {
					alaParmMapInBusi.put(key, map.get(key));
				} else {
					dtaParmMapInBusi.put(key, map.get(key));
				}
			} else {
				dtaParmMap.put(key, map.get(key));
			}
		}
		AdaptCompositor adaptComp = new AdaptCompositor();
		List<Entry<String, DtaParm>> alaInBusiComp = adaptComp.DtaCompositor(this.alaParmMapInBusi);
		List<Entry<String, DtaParm>> dtaInBusiComp = adaptComp.DtaCompositor(this.dtaParmMapInBusi);
		// ALA entries come before DTA entries in the merged list, so inside each app node the ALA
		// adapters are added first.
		List<Entry<String, DtaParm>> alaParmList = new ArrayList<Entry<String,DtaParm>>();
		alaParmList.addAll(alaInBusiComp);
		alaParmList.addAll(dtaInBusiComp);
		//ALA\DTA\CEG按照类型排序
		List<Entry<String, DtaParm>> dtaParmList = adaptComp.DtaCompositor(this.dtaParmMap);
		//当前服务器参数
		MchParm mchParm = RuntimePool.getInstance().getMchParm();
		// No name in dtaParmList is in appSubPartName, so every node of this list is added flat,
		// while every node built from alaParmList is grouped under an app node.
		List<ParentMenu> dtalist = adapterList(dtaMap, dtaParmList, mchParm, appSubPartName);
		//内部适配器
		List<ParentMenu> alalist = adapterList(dtaMap, alaParmList, mchParm, appSubPartName);
		// BusiCompositor receives only the app-level nodes produced from alaParmList.
		List<ParentMenu> busilist = adaptComp.BusiCompositor(alalist);
		
		// 管理机器下的菜单
		plist = logtask(mchParm.getMchName());
		plist.addAll(busilist);
		plist.addAll(dtalist);
		retMap = this.result("success", "查询管理机器[" + mchParm.getMchName() + "]菜单成功", plist, retMap);
		return "success";
	}
	
	/**
	 * Returns the ten fixed leaf entries for the machine in display order. Each id has the form
	 * kind:on:machine:target:project, where target is "machinelog", "DBSERV", "EXPR_SERV" or the
	 * literal text "null"; for machine M1 and project P the task entry gets "task:on:M1:null:P".
	 */
	private List<ParentMenu> logtask(String machineName) {
		String project = PoolOperate.getProject().getName();
		List<ParentMenu> clist = new ArrayList<ParentMenu>();
		ParentMenu cm = new ParentMenu();
		cm.setId("configlogparam:on:" + machineName + ":machinelog:" +project);
		cm.setLeaf(true);
		cm.setExpanded(false);
		cm.setText("日志参数");
		cm.setIcon("../images/icon2.gif");
		clist.add(cm);
		
		ParentMenu cm7 = new ParentMenu();
		cm7.setId("drqseqmanage:on:" + machineName + ":null:" + project);
		cm7.setLeaf(true);
		cm7.setExpanded(false);
		cm7.setText("流水号");
		cm7.setIcon("../images/icon2.gif");
		clist.add(cm7);
		
		// 自动任务
		ParentMenu cm1 = new ParentMenu();
		cm1.setId("task:on:" + machineName + ":null:" + project);
		cm1.setLeaf(true);
		cm1.setExpanded(false);
		cm1.setText("自动任务");
		cm1.setIcon("../images/icon2.gif");
		clist.add(cm1);
				
		// 自动冲正
		ParentMenu cm3 = new ParentMenu();
		cm3.setId("revs:on:" + machineName + ":null:" + project);
		cm3.setLeaf(true);
		cm3.setExpanded(false);
		cm3.setText("自动冲正");
		cm3.setIcon("../images/icon2.gif");
		clist.add(cm3);

		//资源池信息管理
		ParentMenu cm10 = new ParentMenu();
		cm10.setId("respoolinfomanage:on:" + machineName + ":null:" + project);
		cm10.setLeaf(true);
		cm10.setExpanded(false);
		cm10.setText("资源池信息管理");
		cm10.setIcon("../images/icon2.gif");
		clist.add(cm10);
		
		// 复位服务身份ID
		ParentMenu cm2 = new ParentMenu();
		cm2.setId("resetserviceid:on:" + machineName + ":null:" +project);
		cm2.setLeaf(true);
		cm2.setExpanded(false);
		cm2.setText("复位服务身份ID");
		cm2.setIcon("../images/icon2.gif");
		clist.add(cm2);
		
		// 数据源管理
		ParentMenu cm4 = new ParentMenu();
		cm4.setId("datasourcemanage:on:" + machineName + ":null:" +project);
		cm4.setLeaf(true);
		cm4.setExpanded(false);
		cm4.setText("数据源管理");
		cm4.setIcon("../images/icon2.gif");
		clist.add(cm4);
		
		// 数据缓存管理
		ParentMenu cm5 = new ParentMenu();
		cm5.setId("datacachemanage:on:" + machineName + ":null:" +project);
		cm5.setLeaf(true);
		cm5.setExpanded(false);
		cm5.setText("数据缓存管理");
		cm5.setIcon("../images/icon2.gif");
		clist.add(cm5);

		// 文件管理
		ParentMenu cm8 = new ParentMenu();
		cm8.setId("config:on:" + machineName + ":null:" +project);
		cm8.setLeaf(true);
		cm8.setExpanded(false);
		cm8.setText("文件配置管理");
		cm8.setIcon("../images/icon2.gif");
		clist.add(cm8);
		
		//异步数据库服务
		ParentMenu cm6 = new ParentMenu();
		cm6.setId("dbservmanage:on:" + machineName + ":" +"DBSERV" + ":" +project);
		cm6.setLeaf(true);
		cm6.setExpanded(false);
		cm6.setText("异步数据库管理");
		cm6.setIcon("../images/icon2.gif");
		clist.add(cm6);

		// 异步表达式
		ParentMenu cm9 = new ParentMenu();
		cm9.setId("exprservmanage:on:" + machineName + ":" +"EXPR_SERV" + ":" +project);
		cm9.setLeaf(true);
		cm9.setExpanded(false);
		cm9.setText("异步表达式管理");
		cm9.setIcon("../images/icon2.gif");
		clist.add(cm9);
		return clist;
	}

	/**
	 * 根据dta列表，组装适配器左边菜单
	 * @param dtaMap
	 * @param dtaParmList
	 * @param mp
	 * @param appSubPartName
	 * @return
	 */
	private List<ParentMenu> adapterList(ConcurrentHashMap<String, DTA> dtaMap, List<Entry<String, DtaParm>> dtaParmList,
		MchParm mp,HashMap<String, String> appSubPartName) {
		String project = PoolOperate.getProject().getName();
		List<ParentMenu> clist = new ArrayList<ParentMenu>();
		Iterator<Entry<String, DtaParm>> dtaiterator = dtaParmList.iterator();
		while (dtaiterator.hasNext()) {
			Entry<String, DtaParm> dtainfo = dtaiterator.next();
			// The skip test compares the map key, not dp.getDtaName(), against six reserved names,
			// so these adapters get no node in either list.
			String dtakey = dtainfo.getKey();
			// 剔除下面名字的适配器
			boolean flag = false;
			if ("AUTOREVS".equals(dtakey) || "AUTOTASK".equals(dtakey)
					|| "DATATASK".equals(dtakey) || "BATTASK".equals(dtakey) 
					|| "CORETEST".equals(dtakey) || "DBSERV".equals(dtakey)) {
				flag = true;
			}

			if (flag) {
				continue;
			}
			// 如果当前DTA是管理机器下DTA 则放入到列表结构中
			DtaParm dp = dtainfo.getValue();
			// Each adapter yields at most one node, because the loop below breaks after the first
			// DtaMch that passes the machine test.
			ConcurrentHashMap<String, DtaMch> dmmap = dp.getDtaMchMap();
			Iterator<String> dmiterator = dmmap.keySet().iterator();
			while (dmiterator.hasNext()) {
				String dmkey = dmiterator.next();
				DtaMch dm = dmmap.get(dmkey);
				// A DtaMch on another machine is skipped only when the current machine's regFlag
				// is false. With regFlag true the first DtaMch entry is used whatever its machine,
				// and the node id still carries the current machine name.
				if (!mp.getMchName().equals(dm.getMchName())) {
					if(!mp.isRegFlag()){
						continue;
					}
				}
				// 左边树的父节点
				ParentMenu pm = new ParentMenu();
				// id格式 类型:on:机器:适配器:项目
				pm.setId("adaptermanage" + ":on:" + mp.getMchName() + ":"
						+ dp.getDtaName() +":"+project);
				pm.setText(dp.getType() + "[" +dp.getDtaName()+ "|" + dp.getDtaDesc() + "]");
				pm.setLeaf(false);
				pm.setIcon("../images/icon2.gif");
				// 每个节点下的信息
				DTA dta = dtaMap.get(dp.getDtaName());
				List<ChildMenu> list = adapterInfoList(mp.getMchName(), dta, dp);
				pm.setChildren(list);
				// 组装父级节点返回列表
				if(appSubPartName.containsKey(dp.getDtaName())) {
					String appName = appSubPartName.get(dp.getDtaName());
					String appId = "appinfo" + ":off:" + mp.getMchName() + ":"
							+ appName +":"+project;
					boolean check = true;
					// Linear search for an app node already built in this call; its children list
					// is appended to, so adapters of one app stay together in list order.
					for(int i=0; i < clist.size(); i++) {
						ParentMenu appMenu = clist.get(i);
						if(appId.equals(appMenu.getId())) {
							// Children of an app node are ParentMenu objects, so the raw cast
							// reuses the list stored when the node was created.
							List<ParentMenu> partMenus = (List) appMenu.getChildren(); 
							partMenus.add(pm);
							appMenu.setChildren(partMenus);
							check = false;
							break;
						}
					}
					// First adapter of this app: the new node gets the automatic-task child first
					// and this adapter second. It is appended to clist here, so app nodes appear
					// in the order their first adapter was reached.
					if(check) {
						ParentMenu appMenu = new ParentMenu();
						appMenu.setId(appId);
						appMenu.setText("BUSI[" + appName + "]");
						appMenu.setLeaf(false);
						appMenu.setIcon("../images/icon2.gif");
						List<ParentMenu> partMenus = new ArrayList<ParentMenu>();
						// appName here is the "name|desc" string, so this lookup returns the bare
						// app name through the extra key that subPartNameInfo stores for every
						// app that owns an adapter.
						List<ParentMenu> mcm = makeChildMenu(appSubPartName.get(appName), mp.getMchName());
						partMenus.addAll(mcm);
						partMenus.add(pm);
						appMenu.setChildren(partMenus);
						clist.add(appMenu);
					}
					// Both branches break, so the remaining DtaMch entries of this adapter are not
					// examined.
					break;
				} else {
					clist.add(pm);
					break;
				}
			}
		}
		return clist;
	}

	/**
	 * 构建服务下子级结构
	 * @param busiName
	 * @param machineName 
	 * @return
	 */
	private List<ParentMenu> makeChildMenu(String busiName, String machineName) {
		String project = PoolOperate.getProject().getName();
		List<ParentMenu> tlist = new ArrayList<ParentMenu>();
		// 产品标准子节点
		ParentMenu pm = new ParentMenu();
		// busiName is the bare app name, giving ids such as "taskinbusi:on:M1:PAY:P".
		pm.setId("taskinbusi" + ":on:" + machineName + ":" + busiName+":"+project);
		pm.setLeaf(true);
		pm.setExpanded(false);
		pm.setText("自动任务");
		pm.setIcon("../images/icon2.gif");
		tlist.add(pm);
		return tlist;
	}

	/**
	 * key 产品标准 value 所属程序
	 * @return
	 */
	private HashMap<String, String> subPartNameInfo() {
		// Apps are re-keyed by getName(); if two pool entries share a name, the one iterated last
		// replaces the other.
		ConcurrentHashMap<String, App> appsByName = new ConcurrentHashMap<String, App>();
		ConcurrentHashMap<String, App> appMap = PoolOperate.getCurrVerResPool().getAppHashMap();
		Iterator<Entry<String, App>> it = appMap.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, App> entry = it.next();
			App app = entry.getValue();
			appsByName.put(app.getName(), app);
		}
		HashMap<String, String> maps = new HashMap<String, String>();
		for(String appName : appsByName.keySet()){
			 App app = appsByName.get(appName);
			 String appNameDesc = appName + "|" + app.getDesc();
			 ConcurrentHashMap<String, DTA> dtaMap = app.getDtaMap();
			 ConcurrentHashMap<String, ALA> alaMap = app.getAlaMap();
			 Iterator<Entry<String, DTA>> dtaIt = dtaMap.entrySet().iterator();
			 while(dtaIt.hasNext()){
				 Entry<String, DTA> entry =dtaIt.next();
				 String dtaName = entry.getKey();
				 // If an adapter name appears in more than one app, the app processed last in
				 // appsByName's iteration order wins.
				 maps.put(dtaName, appNameDesc);
				 maps.put(appNameDesc, appName);
			 }
			 Iterator<Entry<String, ALA>> alaIt = alaMap.entrySet().iterator();
			 while(alaIt.hasNext()){
				 Entry<String, ALA> entry =alaIt.next();
				 String alaName = entry.getKey();
				 // Besides adapter names, the map also gets "name|desc" -> name, which adapterList
				 // uses to recover the bare app name. For example, app PAY with desc "pay", DTA D1
				 // and ALA A1 gives D1->"PAY|pay", A1->"PAY|pay" and "PAY|pay"->"PAY". This key is
				 // written for every app with at least one DTA or ALA.
				 maps.put(appNameDesc, appName);
				 maps.put(alaName, appNameDesc);
			 }
		}
		return maps;
	}

	/**
	 * Builds the child leaves of one adapter node; every id has the form
	 * kind:on:machine:adapter:project.
	 */
	private List<ChildMenu> adapterInfoList(String  mchName, DTA dta,  DtaParm dp) {
		String project = PoolOperate.getProject().getName();
		String adapterName =dp.getDtaName();
		int ConsType=0;
		if(dta != null) {
			ConsType=dta.getDtaParm().getConsType();
		}
		// 本地DTA数据封装
		List<ChildMenu> list = new ArrayList<ChildMenu>();
		ChildMenu cm = new ChildMenu();
		// 链路管理
		if ("DTA".equals(dp.getType()) && ConsType == SystemParameter.DTAPARM_CONSTYPE_LINK) {
			cm.setId("linkmanage" + ":on:" + mchName + ":"
					+ adapterName +":"+project);
			cm.setLeaf(true);
			cm.setText("链路管理");
			list.add(cm);
		}

		// 适配器服务管理
		cm = new ChildMenu();
		// The four entries from here on are added for every adapter, in this order, after the
		// optional link entry.
		cm.setId("adapterservicemanage" + ":on:" + mchName + ":"
				+ adapterName +":"+project);
		cm.setLeaf(true);
		cm.setText("适配器服务管理");
		list.add(cm);

		// 复位客户化并发
		cm = new ChildMenu();
		cm.setId("resetcustomer" + ":on:" + mchName + ":"
				+ adapterName +":"+project);
		cm.setLeaf(true);
		cm.setText("复位客户化并发");
		list.add(cm);

		// 复位服务并发
		cm = new ChildMenu();
		cm.setId("resetsvcconvurrency" + ":on:" + mchName + ":"
				+ adapterName +":"+project);
		cm.setLeaf(true);
		cm.setText("复位服务并发");
		list.add(cm);

		// 适配器日志参数
		cm = new ChildMenu();
		cm.setId("adapterlogparam" + ":on:" + mchName + ":"
				+ adapterName +":"+project);
		cm.setLeaf(true);
		cm.setText("适配器日志参数");
		list.add(cm);
		return list;
	}

	/**
	 * Gives access to the response that execute fills.
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}
	
	
}
