/*
 * Runs a catch block of a flow. It logs the part, gives the log item a fixed "Catch" body and
 * attaches a new, empty sub-list of log items. It then hands the part's child items to the
 * injected flow engine, which fills that sub-list. The flow engine must be set before process is
 * called. The other hooks do nothing.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.flow.CatchPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CatchModule implements IModule {
	/**
	 * Injected engine that runs the child items; process fails with a NullPointerException if it
	 * is unset.
	 */
	private IFlowEngine flowEngine;
	public static final String LOG = "Catch" + SysDef.LINE_SP;

	public IFlowEngine getFlowEngine() {
		return flowEngine;
	}

	public void setFlowEngine(IFlowEngine flowEngine) {
		this.flowEngine = flowEngine;
	}

	@Override
	public void init(String tpid, int idx, Part module) {

	}

	@Override
	public void stop(String tpid, int idx, Part module) {

	}

	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem logItem, ConcurrentHashMap<String, String> eventMap) {
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType()) + ":" + module.getName());

		CatchPart catchPart = (CatchPart)module;
		logItem.setBody(LOG);
		ArrayList<FlowLogItem> logItemList = new ArrayList<FlowLogItem>();
		// The sub-list is attached before the children run, so their log entries appear nested
		// under this catch entry.
		logItem.setSubList(logItemList);
		flowEngine.process(tpid, idx, catchPart.getItemList(), logItemList, eventMap);

	}

	@Override
	public void handlerException(String tpid, int idx, Part module, Exception exception) {

	}

}
