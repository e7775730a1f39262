/*
 * Runs a TLS listening adapter on exactly one configured address. start checks the inherited
 * address list, builds matching address and backlog arrays, and, when dupFlag is set, starts one
 * async-response worker per cached response key plus a timeout scanner. It then starts an
 * SSLSockServ listen loop on its own thread with a SrcSockHandler as the per-connection service.
 * stop brings the listener down, rereads dupFlag, tells each worker to leave its wait, spins until
 * none is waiting, shuts the pool, wakes the scanner to stop it, and marks this DTA's instances
 * stopped. The static helpers load JKS stores and build an SSLContext in which one password opens
 * both key and trust stores.
 */
package com.seltaza.starring.dta.protocol.tcp.ssl;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ScanTimeOutThread;
import com.seltaza.starring.dta.SrcDtaAsyncRspInst;
import com.seltaza.starring.dta.protocol.tcp.SrcSockHandler;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.socket.Address;
import com.seltaza.starring.socket.IService;
import com.seltaza.starring.socket.SSLSockServ;
import com.seltaza.starring.socket.SockConf;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SrcSockSSLServer extends BaseDTA implements IDTA
{
    private SSLSockServ server;
    /**
     * Requested once per adapter object when it is constructed and handed out by getDataPoolId.
     */
    private String dataPoolId = DataPoolManager.requestEpId(2, null);
    /**
     * Created in start only when dupFlag is true; stop uses its non-null state to decide on
     * cleanup even if dupFlag has changed since.
     */
    private ThreadPoolExecutor threadPool;
    /**
     * Workers started in start, kept so stop can signal each one and wait until it stops waiting
     * for responses.
     */
    private List<SrcDtaAsyncRspInst> instList = new ArrayList<SrcDtaAsyncRspInst>();
    private ScanTimeOutThread scanTimeOutThread;

    public SrcSockSSLServer()
    {
    }

    public void start()
    {

        super.start();

        List al = new ArrayList();

        // ssl安全连接暂时只支持单一地址
        if (addressList.size() != 1)
        {
            // Both an empty list and a list of two or more entries end here, logged and thrown as
            // 10000.
            new ErrLog().errlog("10000", new Object[] { "Socket安全连接暂时只支持单一网卡监听" });
            throw new BaseException("10000", new Object[] { "Socket安全连接暂时只支持单一网卡监听" });
        }

        // A port of -1 is logged and start fails. Because the list holds exactly one entry, no
        // address would remain to listen on.
        for (Iterator i = addressList.iterator(); i.hasNext();)
        {
            IPInfo t = (IPInfo) i.next();
            //判断监听端口的合法性
            int portTemp = t.getPort();
            if (portTemp == -1)
            {
                new ErrLog().errlog("10000",
                        new Object[] { "监听地址为[" + t.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败!" });
                TransLog.getInstance().error("监听地址为[" + t.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败!",
                        new Object[0]);
                throw new BaseException("10000",
                        new Object[] { "监听地址为[" + t.getIpAddr() + "]的服务，端口是[" + portTemp + "]启动失败!" });
            }
            // After the loop, al holds the single entry that passed the port check.
            al.add(t);
        }

        int size = al.size();
        Address addrs[] = new Address[size];
        int backlog[] = new int[size];
        for (int j = 0; j < size; j++)
        {
            IPInfo t = (IPInfo) al.get(j);
            addrs[j] = new Address(t.getIpAddr(), t.getPort());
            backlog[j] = t.getMaxConn();
        }

        if (dupFlag)
        {
            // A fixed pool of sendNum threads whose queue holds (sendNum + sendNum) / 2, which
            // equals sendNum; sendNum 4 gives 4 threads and 4 queued slots. sendNum must be at
            // least 1, or the executor or queue constructor throws IllegalArgumentException.
            threadPool = new ThreadPoolExecutor(sendNum, sendNum, 3, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>((sendNum + sendNum) / 2), Executors.defaultThreadFactory(),
                    new RejectedExecutionHandler()
                    {
                        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
                        {
                            // A task that finds all threads busy and the queue full is only logged
                            // as 10005 and never runs.
                            new ErrLog().errlog("10005", new Object[] {});
                        }
                    });
            // One worker per key of cacheRspMap, each bound to that key, this adapter and the
            // service flow.
            for (Long key : cacheRspMap.keySet())
            {

                SrcDtaAsyncRspInst inst = new SrcDtaAsyncRspInst(dtaName, key, dtaServiceFlow, this);
                threadPool.execute(inst);
                instList.add(inst);
            }

            scanTimeOutThread = new ScanTimeOutThread(dtaName, dtaServiceFlow);
            scanTimeOutThread.start();
        }

        try {

            // The handler gets this adapter, the long-link flag and the service flow; SockConf
            // bundles the instance bounds, the backlog and address arrays, and the handler.
            IService svc = new SrcSockHandler(dtaName, this, isLongLink, dtaServiceFlow);
            SockConf conf = new SockConf(minNum, maxNum, isLongLink, backlog, addrs, svc);

            this.server = new SSLSockServ(conf, dtaName);

            // Listening runs on its own thread so start can return; start's outer catch (11229)
            // covers construction only. A failure inside ServListen (for example the port is in
            // use) is logged as 11229 and sets the DTA back to stopped, as DtaManager does when a
            // start fails.
            new Thread(new Runnable()
            {
                public void run()
                {
                    try {

                        // Names the listener thread after its own thread id so it can be told
                        // apart in dumps and logs.
                        Thread.currentThread().setName("NSockServ " + " thread id is" + Thread.currentThread().getId());

                        server.ServListen(null);

                    } catch (Exception e) {
                        e.printStackTrace(BaseLog.getExpOut());
                        new ErrLog().errlog("11229", new Object[] { dtaName });
                        // Sets the inherited run info to stopped, so the adapter reports as
                        // stopped even though start has already returned.
                        dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
                    }
                }

            }).start();

            // Printed right after the listener thread starts, so it can appear even when
            // ServListen fails moments later.
            String out = "适配器-----" + dtaName + "----启动成功!" + "最小实例 数--[" + minNum + "]--最大实例数--[" + maxNum + "]--监听地址为--";
            for (int j = 0; j < al.size(); j++)
            {
                IPInfo t = (IPInfo) al.get(j);
                out += t.getIpAddr() + ":" + t.getPort() + "最大连接数--" + t.getMaxConn();
            }
            System.out.println(out);

        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("11229", new Object[] { dtaName });
            throw new BaseException("11229", e, new Object[] { dtaName });
        }
    }

    /**
     * Calls server.down() first, so start must have built the server; otherwise server is still
     * null here and stop throws NullPointerException.
     */
    public void stop()
    {
        server.down();

        ParmPool parmPool = PoolOperate.getParmPool();
        ESAdmin admin = parmPool.getEsadmin();

        // dupFlag is refreshed from the current parameters and may differ from its value at start.
        // If it is now true but no pool was made, instList is empty, the wait loop ends at once,
        // and the pool and scanner steps are skipped.
        if (null != admin.getDtaParm(dtaName))
        {
            dupFlag = admin.getDtaParm(dtaName).isDupFlag();
        }
        if (dupFlag || threadPool != null)
        {
            List<SrcDtaAsyncRspInst> tempList = new ArrayList<SrcDtaAsyncRspInst>();
            for (SrcDtaAsyncRspInst inst : instList)
            {
                // Clearing the flag stops the worker's loop; the empty response pushed next wakes
                // a worker blocked waiting for a message.
                inst.setFlag(false);
                // 放入一条空消息，用来退出取响应消息的循环
                DRQ.getMsgGroup(dtaName).popResponse(inst.getThread());
                tempList.add(inst);
            }
            // 等待所有实例退出等待响应消息的状态
            while (tempList.size() > 0)
            {
                // Spins without pausing, dropping each worker whose isState turns false, and ends
                // only when every worker has reported leaving its wait.
                for (SrcDtaAsyncRspInst inst : instList)
                {
                    //当前实例不在等待响应消息
                    if (!inst.isState())
                    {
                        tempList.remove(inst);
                    }
                }
            }

            //等待当前线程池中实例结束
            if (threadPool != null)
            {
                // shutdown stops new tasks and lets running ones finish, but it does not wait, so
                // stop may return before the workers end.
                threadPool.shutdown();
            }

            //停止线程检测超时消息
            if (scanTimeOutThread != null)
            {
                Object object = scanTimeOutThread.getObject();
                // The flag is cleared and notify called while holding the scanner's object
                // monitor, as Object.notify requires; notify wakes one thread waiting on that
                // object.
                synchronized (object)
                {
                    scanTimeOutThread.setFlag(false);
                    object.notify();
                }
            }

            Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
            // This local run info from RuntimePool hides the inherited field; every instance entry
            // for this DTA is set to STOP, but only inside the dupFlag or pool branch.
            DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
            Map<Long, DtaInstInfo> dtaInstInfoMap = dtaRunInfo.getDtaInstHashMap();
            for (Map.Entry<Long, DtaInstInfo> e : dtaInstInfoMap.entrySet())
            {
                DtaInstInfo dtaInstInfo = e.getValue();
                dtaInstInfo.setDtaInstState(DtaInstInfo.STOP);
            }
        }
    }

    public void init()
    {
    }

    public void restart()
    {
    }

    public void listen()
    {
    }

    public String getDtaName()
    {
        return dtaName;
    }

    public void setDtaOrAlaName(String dtaorAlaName)
    {
        this.dtaName = dtaorAlaName;
    }

    public String getDataPoolId()
    {
        return dataPoolId;
    }

    /**
     * The same password unlocks the key store at keyPath, its private keys and the trust store at
     * trustPath; a null or empty clientVersion falls back to "TLS", and a null random source lets
     * the context use its default. Any failure, including one from the trust store, is rewrapped
     * as 11120 naming keyPath.
     */
    public static SSLContext getSSLContext(String password, String keyPath, String trustPath, String clientVersion)
    {

        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");

            // -----------------------------------------------------------
            // 加载keystore
            // -----------------------------------------------------------
            KeyStore ks = getKeyStore(password, keyPath);

            kmf.init(ks, password.toCharArray());
            // -----------------------------------------------------------
            // 加载trustkeystore
            // -----------------------------------------------------------

            KeyStore ts = getKeyStore(password, trustPath);
            tmf.init(ts);

            // -----------------------------------------------------------
            // 获取指定版本号的协议上下文, 未指定时使用TLS
            // -----------------------------------------------------------
            if (StringTool.isNullOrEmpty(clientVersion))
            {
                clientVersion = "TLS";
            }
            SSLContext ctx = SSLContext.getInstance(clientVersion);
            ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            return ctx;
        } catch (Exception e) {
            throw new BaseException("11120", e, new Object[] { keyPath, e.getMessage() });
        }
    }

    /**
     * 返回指定密码和路径的KeyStore，如果文件不存在，则抛出异常
     * 
     * @param password
     * @param keyPath
     * @return KeyStore
     */
    public static KeyStore getKeyStore(String password, String keyPath)
    {

        KeyStore ks;

        FileInputStream is = null;
        try {
            // Only the JKS format is read; a missing file, a wrong password or another format all
            // end as 11120 with the path and the cause's message.
            ks = KeyStore.getInstance("JKS");
            is = new FileInputStream(keyPath);
            ks.load(is, password.toCharArray());
        } catch (Exception e) {

            throw new BaseException("11120", e, new Object[] { keyPath, e.getMessage() });

        } finally {
            // The stream is closed on success and failure alike; a close error is only logged and
            // does not hide the result.
            if (is != null)
            {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
        }
        return ks;
    }

}
