/*
 * Control interface for the ALA kernel as a whole and for single ALAs by name. It covers init,
 * start, stop, restart and listen, instance pool sizing through createInst, delInst and
 * extendPoolSize, and service registration for all services or for one.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.struct.admin.AlaParm;
import com.seltaza.starring.struct.ala.AlaParam;

/**
 * ALA内核接口
 */

public interface IALA
{

    /**
     * ALA内核初始化
     */
    public void init();

    /**
     * 启动ALA内核
     */
    public void start();

    /**
     * 停止ALA内核
     */
    public void stop();

    /**
     * 重启ALA内核
     */
    public void restart();

    /**
     * 初始化某个ALA
     */
    public void init(String alaName);

    /**
     * 启动某个ALA
     */
    public void start(String alaName);

    /**
     * 停止某个ALA
     */
    public void stop(String alaName);

    /**
     * 重启某个ALA
     */
    public void restart(String alaName);

    /**
     * 监听某个ALA
     */
    public void listen(String alaName);

    /**
     * 取一个ALA实例结构
     */
    public IALAInst getInst();

    /**
     * 用于扩充进程池过程中扩充ALA实例
     */
    public void extendPoolSize(AlaParm dtaParamItem);

    /**
     * 创建一个DTA实例，
     * 
     * @return pool中实例总数量
     */
    public int createInst(int sprunsum);

    /**
     * 删除一个DTA实例，
     */
    public void delInst(int indx);

    /**
     * 取得DTA启动状态
     * 
     * @param alaName String, alaTyp AlaParam
     * @return boolean
     */
    public boolean isStart(String alaName, AlaParam alaTyp);

    /**
     * Name of the machine this kernel runs on.
     */
    public String getMachName();

    // 注册所有的服务，在启动所有循环之前
    public void registSvcBat();

    /**
     * Counterpart to registSvcBat for all services at once.
     */
    public void cancelSvcBat();

    /**
     * Registers or cancels one service by name.
     */
    public void registSvc(String name);

    public void cancelSvc(String name);

    /**
     * Starts the instance monitors; stopInstMons is its counterpart.
     */
    public void startInstMons();

    public void stopInstMons();

}
