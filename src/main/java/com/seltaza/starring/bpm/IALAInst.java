/*
 * Lifecycle contract for one ALA instance: init hands over the request and pool context, then
 * start and stop bracket the work. INIT, IDLE, BUSY and STOP are the instance state codes.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.scanner.IScanner;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;

/**
 * ALA实例接口
 */

public interface IALAInst
{
    // DTA实例的状态
    public static final int INIT = 1; // 初始化状态

    public static final int IDLE = 2; // 空闲状态

    public static final int BUSY = 3; // 满载状态

    public static final int STOP = 4; // 阻塞停止状态

    public void init(String depVersion, String parVersion, int priority,
                     AlaParam alaParam, DrqMsgInfo drqInfo, IScanner scanner, DtaRunInfo dtaRunInfo,
                     Long instno,String machName);

    public void start();

    public void stop();

}
