/*
 * Runs a container's child items through the injected flow engine, optionally inside its own
 * Spring transaction. Both the flow engine and the data-source route must be set first. Child log
 * entries go into a new sub-list on this log item. The current transaction status is held in the
 * shared DtaInfo instance and swapped while the children run.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.ContainerPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class ContainerModule implements IModule {

	public static final String LOG = "TNSN[%s]" + SysDef.LINE_SP;

	private IFlowEngine flowEngine;

	private IDataSourceRoute dsRoute;

	public IDataSourceRoute getDsRoute() {
		return dsRoute;
	}

	public void setDsRoute(IDataSourceRoute dsRoute) {
		this.dsRoute = dsRoute;
	}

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
		ContainerPart part = (ContainerPart) module;
		logItem.setBody(String.format(LOG, part.isTransaction() ? "True" : "False"));

		ArrayList<FlowLogItem> logItemList = new ArrayList<FlowLogItem>();
		logItem.setSubList(logItemList);
		if (part.isTransaction()) {
			DtaInfo dtaInfo = DtaInfo.getInstance();
			// The transaction manager is chosen by the current service name and the part's
			// data-source alias.
			PlatformTransactionManager transactionManager = dsRoute.getTransactionManager(dtaInfo.getSvcName(), part.getDsAlias());
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();

			// REQUIRES_NEW suspends any outer transaction, so this container commits or rolls back
			// on its own.
			def.setPropagationBehavior(DefaultTransactionDefinition.PROPAGATION_REQUIRES_NEW);

			TransactionStatus status = transactionManager.getTransaction(def);
			try {
				TransactionStatus statusParent = dtaInfo.getSpringStatus();

				// Nested parts that read the status from DtaInfo see this transaction. The parent
				// status is restored once the children return normally.
				dtaInfo.setSpringStatus(status);
				flowEngine.process(tpid, idx, part.getItemList(), logItemList, eventMap);
				dtaInfo.setSpringStatus(statusParent);
				transactionManager.commit(status);
			} catch (BaseException e) {
				// EXIT_CODE is treated as a normal early exit: the work is committed and the
				// exception still propagates to the outer flow.
				if (e.getErrorCode().equals("EXIT_CODE")) {
					transactionManager.commit(status);

					throw e;
				} else {
					transactionManager.rollback(status);
					throw e;
				}
			} catch (Exception e) {
				// Any non-BaseException rolls back and is wrapped as 10000.
				transactionManager.rollback(status);
				throw new BaseException("10000", e, new Object[] { "" });
			}
		} else {
			flowEngine.process(tpid, idx, part.getItemList(), logItemList, eventMap);
		}
	}

	@Override
	public void handlerException(String tpid, int idx, Part module, Exception exception) {

	}
}
