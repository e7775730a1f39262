/*
 * Holds the identity and run-control state shared by adapter instance workers such as AlaInst.
 * init must run on the worker's own thread: it clears state, takes a data pool id of type 1 for
 * the instance name, and captures and renames the current thread. down clears state, returns that
 * id to DataPoolManager and clears GVarContainer.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;

public class BaseInst {
    protected String name;
    protected String machName;


    protected Long instId;
    /**
     * Cleared by Ala to ask the instance to leave its run loop; volatile so the worker thread sees
     * the change.
     */
    protected volatile boolean flag = true;
    /**
     * Ala spins while this is true when stopping or shrinking, so a worker has to set it false on
     * leaving its loop.
     */
    protected volatile boolean state;
    protected Integer level;
    protected String tpID;


    protected String cpID;
    protected IComm comm;
    /**
     * Set by init to the calling thread and null before that; Ala passes it to popRequest.
     */
    private Thread thread;

    public void init() throws BaseException
    {

        this.state = false;

        tpID = DataPoolManager.requestEpId(1, this.name);

        this.thread = Thread.currentThread();
        // An instance named X on thread 42 gets the name "X thread id is: 42".
        this.thread.setName(this.name + " thread id is: " + this.thread.getId());
    }

    public void down() throws BaseException {
        this.state = false;

        DataPoolManager.restoreEpId(this.tpID);

		GVarContainer.clearVar();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMachName() {
        return machName;
    }

    public void setMachName(String machName) {
        this.machName = machName;
    }

    public Long getInstId() {
        return instId;
    }

    public void setInstId(Long instId) {
        this.instId = instId;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getTpID() {
        return tpID;
    }

    public void setTpID(String tpID) {
        this.tpID = tpID;
    }

    public String getCpID() {
        return cpID;
    }

    public void setCpID(String cpID) {
        this.cpID = cpID;
    }

    public IComm getComm() {
        return comm;
    }

    public void setComm(IComm comm) {
        this.comm = comm;
    }

    public Thread getThread() {
        return thread;
    }

    public void setThread(Thread thread) {
        this.thread = thread;
    }

}
