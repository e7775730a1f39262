/*
 * Steps that one ALA instance runs for a request, and the ways it calls other services.
 * DefaultALAInstImpl calls init, then the four-argument recvInnerReq, handleReq, handleRsp and
 * sendInnerRsp in that order. It calls sendInnerRsp again from its error handling when the ack
 * flag is 0. BPMFLOW, LOCAL and REMOTE are the three call mode codes.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;

/**
 * ALA的执行路径接口
 */

public interface IALAFlow
{
    public static final String TXMANAGER = "TxManager";

    public static final int BPMFLOW = 0; // 走BPM流程控制

    public static final int LOCAL = 1; // 本地调用

    public static final int REMOTE = 2; // 远程调用

    /**
     * 获得下一个节点的名称,处理请求
     */
    public void handleReq(AlaParam alaParam, SvcLogic svclogic,
                          DrqMsgInfo drqMsg);

    /**
     * 获得下一个节点的名称,处理请求
     */
    public void handleReq(AlaParam alaParam, SvcLogic svclogic,
                          DrqMsgInfo drqMsg, DtaInfo dtaInfo);

    /**
     * 获得下一个节点的名称，处理响应
     */
    public void handleRsp(AlaParam alaParam, SvcLogic svclogic,
                          DrqMsgInfo drqMsg, DtaInfo dtaInfo);

    /**
     * 接收请求消息
     */
    public void recvInnerReq(AlaParam alaParam, SvcLogic svclogic,
                             DrqMsgInfo drqMsg, DtaInfo dtaInfo);

    /**
     * The shorter overloads take no DtaInfo, or neither the service logic nor the DtaInfo.
     */
    public void recvInnerReq(AlaParam alaParam, SvcLogic svclogic,
                             DrqMsgInfo drqMsg);

    public void recvInnerReq(AlaParam alaParam, DrqMsgInfo drqMsg);

    /**
     * 发送响应消息
     */
    public void sendInnerRsp(AlaParam alaParam, SvcLogic svclogic,
                             DrqMsgInfo drqMsg, DtaInfo dtaInfo);

    /**
     * down all
     */
    public void down(String dtaName, AlaParam alatyp, SvcLogic servlogic);

    /**
     * up before
     */
    public void init0(AlaParam alatyp, SvcLogic servlogic,
                      DtaRunInfo dtaRunInfo, Long instno, int type);

    /**
     * up end
     */
    public DtaInstInfo init(DtaInfo dtaInfo, DtaRunInfo dtaRunInfo,
                            int priority);

    /**
     * localCall names the target DTA and service, with flags for transactional and synchronous
     * calls; remoteCall and serialCall report their result as a boolean.
     */
    public void localCall(String dtaName, String svcName, boolean isTx,
                          boolean isSyn);

    public boolean remoteCall(String queName, String invokName);

    public boolean serialCall(String dtaName, String invokName);

}
