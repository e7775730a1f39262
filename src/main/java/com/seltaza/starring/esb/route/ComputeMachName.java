/*
 * Declares how a transaction's target machine is chosen, how a node is verified, and how the
 * balancing arrays are built.
 */
package com.seltaza.starring.esb.route;

import com.seltaza.starring.struct.admin.ESAdmin;

/**
 * 计算机器名接口
 *
 */
public interface ComputeMachName {
    public String computeWithBalanc(ESAdmin esadmin,String dtaName, String machName, String svcName);
    //检查此节点是否可用
    public void CheckNode(String dtaname, String machName, String serviceName);
    //初始化负载点数组
    public void initBalanDtaInfo();
}
