/*
 * Starts the RabbitMQ adapter. init reads this machine's DTA parameters: instance counts, duplex
 * flag and IP list. It then builds a fixed-size thread pool. start opens one broker connection and
 * channel, declares the request and response queues, and runs one RabbitMQServerInst per
 * configured instance; all of them share that channel and factory. In duplex mode start also runs
 * asynchronous response instances in a second pool and starts a timeout scan thread. init must run
 * before start, because start uses the IP list and the pool it builds.
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * RabiitMQ适配器启动类
 * 
 */
public class RabbitMQServer extends BaseDTA implements IDTA {

    /**
     * Built by init for the receive instances; in duplex mode start replaces it with a pool for
     * the response instances.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    /** 监听地址和端口 */
    private List<IPInfo> list;

    /**
     * Receive instances keyed by their sequence number, which starts at 1.
     */
    private Map<Integer, RabbitMQServerInst> instMap = new HashMap<Integer, RabbitMQServerInst>();

    private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();

    private ScanTimeOutThread scanTimeOutThread;

    @Override
    public void init() {
        // Number of receive instances; it becomes both the core and the maximum pool size.
        int num = 0;
        ESAdmin admin = PoolOperate.getParmPoolByVersion(parmVersion).getEsadmin();
        String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        dupFlag = admin.getDtaParm(dtaName).isDupFlag();
        DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
        DtaMch dtaMch = dtaConf.getDtaMchMap().get(machineName);

        // In duplex mode receive and send instances are counted separately; otherwise one instance
        // count covers both.
        if (dupFlag) {
            num = dtaMch.getRcvInst();
            sendNum = dtaMch.getSndInst();
        } else {
            num = dtaMch.getInstNum();
        }
        // Core size equals maximum size, so the pool keeps a fixed number of threads and the
        // 100-second keep-alive does not shrink it.
        minNum = num;
        maxNum = minNum;
        // 读取ip_list
        list = dtaMch.getIpList();

        // Queue capacity is maxConn of the first IP entry, or, when that is 0, (minNum + maxNum) /
        // 2, which equals num: num 4 gives capacity 4.
        threadPoolExecutor =
                new ThreadPoolExecutor(minNum, maxNum, 100, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(
                        list.get(0).getMaxConn() != 0 ? list.get(0).getMaxConn() : (minNum + maxNum) / 2), Executors
                    .defaultThreadFactory(), new RejectedExecutionHandler() {
                    @Override
                    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                        // A rejected task is logged with error 10005 and is not run.
                        new ErrLog().errlog("10005", new Object[0]);
                    }
                });

    }

    @Override
    public void start() {

        super.start();
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
        dtaRunInfo.getDtaInstHashMap();
        Map<Long, DtaInstInfo> instInfoMap = dtaRunInfo.getDtaInstHashMap();
        RabbitMQServerInst inst = null;

        int i = 0;
        ConnectionFactory factory = new ConnectionFactory();
        // Connection attempts to the broker time out after 15 seconds.
        factory.setConnectionTimeout(15 * 1000);// 设置MQ连接超时时间
        // Only the first IP entry is used, with its host trimmed.
        factory.setHost(list.get(0).getIpAddr().trim());
        factory.setPort(list.get(0).getPort());

        // Under the microservice framework with active discovery, host and port from the
        // distribution agent replace the configured ones; the discovery expression, if any, is
        // evaluated first for the current transaction.
        if (admin.isMicroSvcFrame()) {// 微服务框架
            DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
            if (dtaConf.isGetSvrFlag()) {// 服务发现方式为主动获取
                IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                String getSvrExpr = dtaConf.getGetSvrExpr();
                if (!StringTool.isNullOrEmpty(getSvrExpr)) {
                    Expr.calc(getSvrExpr, DtaInfo.getInstance().getTpId(), 0);
                }
                ServiceAddress address = distAgent.getDBAdder(dtaName);
                factory.setHost(address.getHostName());
                factory.setPort(TypeConversion.StringToint(address.getPort()));
            }
        }
        if (!StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName + "_user"))) {

            factory.setUsername(ResPool.configMap.get(dtaName + "_user"));
        }
        if (!StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName + "_pwd"))) {
            factory.setPassword(ResPool.configMap.get(dtaName + "_pwd"));
        }
        Connection conn = null;
        Channel channel = null;
        try {
            // One connection and one channel are shared by every receive instance started below.
            conn = factory.newConnection();// 创建连接
            channel = conn.createChannel();
            // 声明队列
            channel.queueDeclare(ResPool.configMap.get(dtaName + "_req"), false, false, false, null);
            channel.queueDeclare(ResPool.configMap.get(dtaName + "_rsp"), false, false, false, null);

        } catch (IOException e) {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception closeEx) {
                    e.addSuppressed(closeEx);
                }
            }
            throw new BaseException("11200", e, new Object[] { dtaName + "ip[" + list.get(0).getIpAddr().trim()
                    + "]port[" + list.get(0).getPort() + "]" });
        }
        // Instances are numbered from 1 in map iteration order; a failure for one instance is
        // logged and the rest still start.
        for (DtaInstInfo dtaInstInfo : instInfoMap.values()) {
            try {
                RabbitMQICommSession s = new RabbitMQICommSession();
                s.setChannel(channel);
                s.setFactory(factory);
                inst =
                        new RabbitMQServerInst(
                                ++i,
                                dtaName,
                                s,
                                dtaInstInfo,
                                dtaServiceFlow);
                // Each instance is put in instMap after execute, even when the pool rejected it.
                threadPoolExecutor.execute(inst);
                // 插入MAP
                instMap.put(i, inst);
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
        }
        // 双工处理
        if (dupFlag) {
            
            // The pool holds sendNum threads and queues up to sendNum tasks: sendNum 3 gives 3
            // threads and a queue of 3.
            threadPoolExecutor =
                    new ThreadPoolExecutor(sendNum, sendNum, 3, TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>((sendNum + sendNum) / 2), Executors
                                    .defaultThreadFactory(), new RejectedExecutionHandler() {
                                @Override
                                public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                                    new ErrLog().errlog("10005", new Object[0]);
                                }
                            });
            
            // One asynchronous response instance is started per key in cacheRspMap.
            Iterator<Long> it = cacheRspMap.keySet().iterator();
            while(it.hasNext()){
                Long instId = it.next();
                SrcDtaAsyncRspInst rsinst = new SrcDtaAsyncRspInst(dtaName, instId, dtaServiceFlow,this);
                threadPoolExecutor.execute(rsinst);
                instList.add(rsinst);
            }
            // 启动扫描超时线程
            scanTimeOutThread = new ScanTimeOutThread(dtaName, dtaServiceFlow);
            scanTimeOutThread.start();
        }

        // The startup message shows the configured first IP and port, not any address found
        // through discovery.
        String out =
                "适配器-----" + dtaName + "----启动成功!最小实例 数--[" + minNum + "]--最大实例数--[" + maxNum + "]--监听地址为--"
                        + list.get(0).getIpAddr() + "--端口为--" + list.get(0).getPort();
        System.out.println(out);

    }

}
