/*
 * Starts and stops a MINA non-blocking TCP acceptor whose sessions are handled by a ServerHandle
 * built from the receive and send paths, a thread pool and the port. startServer() builds the pool
 * and acceptor, passes the read and write timeouts to the handler and binds; stopServer() shuts
 * the pool, then unbinds and disposes the acceptor. Timeouts must be set before startServer(),
 * because they are copied into the handler only there.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FileLog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * 服务端
 */

public class FileServer {
    private ThreadPoolExecutor threadPool;
    private NioSocketAcceptor acceptor;
    private String addr = "";
    private int port = 0;
    private int connectNum = 12;
    private int threadNum = 10;
    private String recvPath = "";
    private String sendPath = "";
    private int readTimeout = 30;
    private int writeTimeout = 30;


    FileLog log = new FileLog();
    /**
     * @param addr        服务监听地址
     * @param port        服务监听端口
     * @param connectNum  最大连接数
     * @param threadNum   线程池数量
     */
    public FileServer(String addr, int port,
                      int connectNum, int threadNum, String recvPath, String sendPath) {
        this.addr = addr;
        this.port = port;
        this.connectNum = connectNum;
        this.threadNum = threadNum;
        this.recvPath = recvPath;
        this.sendPath = sendPath;
    }
    public void startServer() {
        // The pool keeps 3 core threads, grows to threadNum and queues 3 tasks; once threads and
        // queue are full, the oldest queued task is dropped for the new one, e.g. with threadNum
        // 10 the 14th concurrent task evicts the earliest waiting one. A threadNum below 3 makes
        // the constructor throw IllegalArgumentException.
        threadPool = new ThreadPoolExecutor(3, threadNum, 3, TimeUnit.SECONDS,
                new ArrayBlockingQueue(3), new ThreadPoolExecutor.DiscardOldestPolicy());
        acceptor = new NioSocketAcceptor();
        acceptor.getSessionConfig().setReadBufferSize(2048);
        // connectNum only sets the listen backlog; it does not cap the number of open sessions.
        acceptor.setBacklog(connectNum);
        acceptor.setReuseAddress(true);
        // A fresh handler is built on each start, so timeout changes take effect after
        // reStartServer().
        ServerHandle sh = new ServerHandle(recvPath, sendPath, threadPool, port);
        sh.setReadTimeout(readTimeout);
        sh.setWriteTimeout(writeTimeout);
        acceptor.setHandler(sh);
        InetSocketAddress inetSocketAddress = new InetSocketAddress(addr, port);
        log.writeLog(log.getFileAbsolutePath(), "启动文件传输服务成功");
        try {
            // A bind failure is logged and thrown, so the caller does not take the server as started.
            acceptor.bind(inetSocketAddress);
        } catch (IOException e) {
            log.writeLog(log.getFileAbsolutePath(), "文件传输绑定端口出现异常:{%s}" + e);
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("10316", e, new Object[]{addr, port});
        }
    }
    /**
     * 关闭记录下的所有连接，并且关闭服务端接收器并解绑端口，并且清空服务器所有资源
     */
    public void stopServer() {
        // Needs a prior startServer(), as threadPool is used without a null check; shutdown() lets
        // queued tasks finish but accepts no new ones.
        threadPool.shutdown();
        if (threadPool.isShutdown()) {
            threadPool = null;
        }
        if (acceptor != null) {
            // Unbinding frees the port before dispose() releases the acceptor, so a following
            // startServer() can bind it again.
            acceptor.unbind();
            acceptor.dispose();
            acceptor = null;
        }
    }
    /**
     * 重启服务端
     */
    public void reStartServer() {
        stopServer();
        startServer();
    }
    /**
     * 读取超时时间
     * @param readTimeout
     */
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    /**
     * 写入超时时间
     * @param writeTimeout
     */
    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }
}
