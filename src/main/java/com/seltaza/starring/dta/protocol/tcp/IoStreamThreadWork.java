/*
 * Serves one server-side stream connection as a Runnable. The constructor wraps the given streams
 * in buffered ones and builds an ICommSession and a TCPServerComm around them. run borrows an
 * instance from the DTA bean named by dtaName, copies its ids into a SrcFlowParam with the comm
 * objects, and runs the flow's init and receive steps. Its finally block ends and shuts down the
 * flow and returns the instance. setDtaName must be called before run, because both the bean
 * lookup and the parameters use it.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.util.SpringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.session.IoSession;

/**
 * 处理Stream I/O版本的TCP通讯线程类(服务器适配器)。 
 */
public class IoStreamThreadWork implements Runnable {
    //处理请求文件大小
    public static final int BUFFER_SIZE=2048;
    
    //输入流
    private BufferedInputStream bis;
    //输出流
    private BufferedOutputStream bos;
    //TPID，适用于核心适配器通过socket上送字节流时，透传TPID
    private String tpID;
    //CPID，适用于核心适配器通过socket上送字节流时，透传CPID
    private String cpID;
    //IoSession
    private IoSession session;
    
    /**
     * The flow gets this object as its session, and serverComm wraps the same one, so both read
     * and write the same buffered streams.
     */
    private ICommSession iCommSession;
    
    private TCPServerComm serverComm;
    
    private String dtaName;
    
    

    public String getDtaName() {
        return dtaName;
    }

    /**
     * This must be set before run; it names both the DTA bean and the flow parameters.
     */
    public void setDtaName(String dtaName) {
        this.dtaName = dtaName;
    }

    public IoStreamThreadWork(InputStream is,OutputStream os,IoSession session){
        bis=new BufferedInputStream(is);
        // Bytes written through bos reach the socket stream only when the buffer fills or is
        // flushed.
        bos=new BufferedOutputStream(os);
        this.session=session;
        
        iCommSession = new ICommSession();
        iCommSession.setIoSession(session);
        iCommSession.setInputStream(bis);
        iCommSession.setOutputStream(bos);
        serverComm = new TCPServerComm();
        serverComm.setICommSession(iCommSession);
    }
    
    /**
     * 线程体。
     */
    public synchronized void run() {
        @SuppressWarnings("unused")
        Long timeStart = System.currentTimeMillis();
        SrcDtaServiceFlow srcDta = null;
        SrcFlowParam flowParam=null;
        IDTA dtaBean = null;
        DtaInstInfo inst = null;
        try {
            // The flow bean is looked up from Spring by the name "srcDta" on every run. The DTA
            // bean named dtaName lends an idle instance, whose pool ids go into the parameters.
            srcDta = (SrcDtaServiceFlow)SpringUtil.getBean("srcDta");
            flowParam = new SrcFlowParam();
            flowParam.setDtaName(dtaName);
            flowParam.setESAdmin(PoolOperate.getParmPool().getEsadmin());
            dtaBean = (IDTA)SpringUtil.getBean(dtaName);
            // When no instance is free, a BaseException with code 11240 is thrown. The catch below
            // logs it, and the finally block still runs.
            inst = dtaBean.getDtaInstInfo(1);
            if (null == inst)
                throw new BaseException("11240", new Object[] { dtaName });
            flowParam.setInstId(inst.getInstId());
            flowParam.setTpId(inst.getTpId());
            flowParam.setCpId(inst.getCpId());
            flowParam.setiComm(serverComm);
            flowParam.setSession(iCommSession);
            // Init must come before the receive step, because it prepares the flow with the
            // parameters filled in above.
            srcDta.dtaSvrInit(flowParam);
            srcDta.dtaRevService(flowParam);
        } catch (Exception e) {
            // Failures are logged and not rethrown, so the thread ends normally.
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("dta src threadwork exception:{%s}", new Object[] { e.toString() });
        }finally{
            // Both calls share one try, so if finallyDone throws, dtaSvrDown is skipped for that
            // run.
            try {
                srcDta.finallyDone(flowParam);
                srcDta.dtaSvrDown(flowParam);
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                new ErrLog().errlog("10000", new Object[] { e, "接收内部响应结束后失败" });
                TransLog.getInstance().error("接收内部响应结束后失败");
            }
            // The instance is released only if it was borrowed; when the borrow failed, there is
            // nothing to return.
            if (null != inst)
                dtaBean.releaseDtaInstInfo(1, inst);
        }
    }

    /**
     * 取得输入流。
     * 
     * @return BufferedInputStream
     */
    public BufferedInputStream getBis() {
        return bis;
    }

    /**
     * 设置输入流。
     * 
     * @param bis BufferedInputStream
     */
    public void setBis(BufferedInputStream bis) {
        // A stream set later does not reach iCommSession or serverComm, which keep the streams
        // from construction.
        this.bis = bis;
    }

    /**
     * 取得输出流。
     * 
     * @return BufferedOutputStream
     */
    public BufferedOutputStream getBos() {
        return bos;
    }

    /**
     * 设置输出流。
     * 
     * @param bos BufferedOutputStream
     */
    public void setBos(BufferedOutputStream bos) {
        this.bos = bos;
    }

    /**
     * 取得TPID。
     * 
     * @return String
     */
    public String getTpID() {
        return tpID;
    }

    /**
     * 设置TPID。
     * 
     * @param tpID String
     */
    public void setTpID(String tpID) {
        // run takes its TPID and CPID from the borrowed instance, not from these fields.
        this.tpID = tpID;
    }

    /**
     * 取得CPID。
     * 
     * @return String
     */
    public String getCpID() {
        return cpID;
    }

    /**
     * 设置CPID。
     * 
     * @param cpID String
     */
    public void setCpID(String cpID) {
        this.cpID = cpID;
    }

}
