/*
 * Static helpers over the shared resource map in RuntimePool's platform info; freeRegister and
 * forceRecycl each remove the entry keyed by a resource's unique flag.
 */
package com.seltaza.starring.res;

import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.res.Resource;

/**
 * 
 * @Title: ResourceManage.java  
 * @Description: 资源管理
 */
public class ResourceManage {

	/**
	 * 资源登记
	 * 
	 * @param rcType
	 * @return
	 */
	public static String useRegister(String rcType) {
		String rcUniqueFlag = "";

		Resource res = new Resource();
		res.setRcType(rcType);
		res.setRcUniqueFlag(rcUniqueFlag);

		return rcUniqueFlag;
	}

	/**
	 * 资源释放
	 * 
	 * @param rcUniqueFlag
	 * @return
	 */
	public static boolean freeRegister(String rcUniqueFlag) {
		RuntimePool runp = RuntimePool.getInstance();
		// Removing an absent key leaves the map unchanged, and true is still returned.
		runp.getPlatPubInfo().getResHashMap().remove(rcUniqueFlag);
		return true;
	}

	/**
	 * 强制资源回收
	 * 
	 * @param res
	 */
	public static void forceRecycl(Resource res) {
		RuntimePool runp = RuntimePool.getInstance();
		// parseInt throws on a null or non-numeric type, and the map entry is then not removed.
		switch (Integer.parseInt(res.getRcType())) {
		// TODO: 根据Res类型进行释放工作
		default:

		}
		runp.getPlatPubInfo().getResHashMap().remove(res.getRcUniqueFlag());
	}

}
