/*
 * Base holder of shared platform services for subclasses to use as protected fields, with setters
 * for each one except bpManager. The services are the expression service, data pool manager,
 * expression-pool operator, runtime pool, resource-pool operations, error log, DRQ, BPManager and
 * a DTA run-process plugin.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.plugin.IDtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;

public class BaseBean {

	protected Expr expr; // 表达式服务接口
	protected DataPoolManager dpManager;// 获取公式池
	protected EPOper ePOper;// 公式操作对象
	/**
	 * RuntimePool also offers a static getInstance(), which BPManager calls directly instead of
	 * using an injected reference.
	 */
	protected RuntimePool runtimePool;// 运行池
	protected PoolOperate poolOperate;// 资源池操作
	protected ErrLog errLog;
	protected DRQ drq;
	/**
	 * Unlike the other fields, bpManager has no getter or setter, so only subclasses or code in
	 * this package can set it.
	 */
	protected BPManager bpManager;

	protected IDtaRunProcess dtaRunProcess;
	
	public Expr getExpr() {
		return expr;
	}

	public void setExpr(Expr expr) {
		this.expr = expr;
	}

	public DataPoolManager getDpManager() {
		return dpManager;
	}

	public void setDpManager(DataPoolManager dpManager) {
		this.dpManager = dpManager;
	}

	public EPOper getePOper() {
		return ePOper;
	}

	public void setePOper(EPOper ePOper) {
		this.ePOper = ePOper;
	}

	public RuntimePool getRuntimePool() {
		return runtimePool;
	}

	public void setRuntimePool(RuntimePool runtimePool) {
		this.runtimePool = runtimePool;
	}

	public PoolOperate getPoolOperate() {
		return poolOperate;
	}

	public void setPoolOperate(PoolOperate poolOperate) {
		this.poolOperate = poolOperate;
	}

	public ErrLog getErrLog() {
		return errLog;
	}

	public void setErrLog(ErrLog errLog) {
		this.errLog = errLog;
	}

	public DRQ getDrq() {
		return drq;
	}

	public void setDrq(DRQ drq) {
		this.drq = drq;
	}

	public IDtaRunProcess getDtaRunProcess() {
		return dtaRunProcess;
	}

	public void setDtaRunProcess(IDtaRunProcess dtaRunProcess) {
		this.dtaRunProcess = dtaRunProcess;
	}

	
}
