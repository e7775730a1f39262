/*
 * Runs a TLS server that listens on one or more configured addresses and passes each accepted
 * connection to a bounded thread pool. ServListen drives the sequence: it builds the SSLContext
 * from key-store settings in ResPool.configMap, binds every address, initializes the configured
 * IService, and then accepts connections. Each extra listener gets its own accept thread, while
 * the calling thread serves the last address. Each accepted socket becomes an SSLSocket task,
 * which wraps it in an NSockClt and hands it to the service. down sets the shared isDown flag,
 * closes the listeners, shuts the pool down and calls the service's done.
 */
package com.seltaza.starring.socket;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.util.StringTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class SSLSockServ {
    private SSLContext sslContext;
    private SockConf config;
    private ThreadPoolExecutor thPool;
    /**
     * Set by down and read by every accept loop right after accept returns, so a connection
     * accepted after shutdown is not submitted to the pool.
     */
    private boolean isDown = false;
    private ArrayBlockingQueue<NSockClt> list = new ArrayBlockingQueue<NSockClt>(10000);
    private String dtaName;
    /**
     * Holds the listener for the last configured address, which ServListen serves on the calling
     * thread; the earlier listeners are kept in extraSockets.
     */
    private SSLServerSocket serverSocket;
    private List<SSLServerSocket> extraSockets = new ArrayList<SSLServerSocket>();

    /**
     * The pool's core and maximum sizes come from minThd and maxThd. The work queue capacity is
     * the sum of all backlog entries, or (minThd + maxThd) / 2 when that sum is zero: backlogs
     * {50, 30} give 80, while no backlog with 4 and 10 threads gives 7. ArrayBlockingQueue rejects
     * a capacity below one, so that fallback needs minThd + maxThd of at least 2.
     */
    public SSLSockServ(SockConf conf, String dtaName) {
        this.config = conf;
        this.dtaName = dtaName;
        int coreSize = this.config.getMinThd();
        int maxSize = this.config.getMaxThd();
        int workQueueSize = 0;
        if (conf.getBacklog() != null && conf.getBacklog().length > 0) {
            int size = conf.getBacklog().length;
            for (int i = 0; i < size; i++) {
                workQueueSize = workQueueSize + conf.getBacklog()[i];
            }
        }
        // Threads above the core count are ended after 100 seconds idle.
        this.thPool = new ThreadPoolExecutor(coreSize, maxSize, 100, TimeUnit.SECONDS,
                new ArrayBlockingQueue(workQueueSize != 0 ? workQueueSize : (coreSize + maxSize) / 2),
                Executors.defaultThreadFactory(), new RejectedExecutionHandler() {
            // Runs when every thread is busy and the queue is full; it logs and closes the client
            // socket instead of throwing, so the accept loop keeps going. The cast holds because
            // acceptLoop submits only SSLSocket tasks.
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                new ErrLog().errlog("10005");
                try {
                    ((SSLSocket) r).client.close();
                } catch (IOException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
        });
    }

    /**
     * Probes every address before binding any, so a taken port fails the whole setup with
     * SocketException before a listener exists. Each listener is then bound with the backlog entry
     * of the same index, or 0, which lets the platform pick its default, when the backlog array is
     * missing or shorter.
     */
    private void setListen() throws IOException {

        Address[] address = this.config.getLsnAddress();
        if (null == address) {
            throw new NullPointerException("Address");
        }
        int[] backlog = this.config.getBacklog();
        for (int i = 0; i < address.length; i++) {
            if (checkPortBind(address[i].getIpAddress(), address[i].getPort())) {
                throw new SocketException("The address already in use");
            }
        }
        for (int i = 0; i < address.length; i++) {
            serverSocket = (SSLServerSocket) this.sslContext.getServerSocketFactory()
                    .createServerSocket();
            InetSocketAddress isa = new InetSocketAddress(address[i].getIpAddress(), address[i]
                    .getPort());
            serverSocket.bind(isa, (backlog != null && i < backlog.length) ? backlog[i] : 0);
            // Every listener but the last is stored in extraSockets; the last one stays in
            // serverSocket.
            if (i < address.length - 1) {
                serverSocket.setNeedClientAuth(true);
                extraSockets.add(serverSocket);
            }
        }
        // Clients must present a certificate on each listener, checked against the context's trust
        // managers.
        serverSocket.setNeedClientAuth(true);
    }

    /**
     * The order is required: setListen needs the SSLContext, and the service is initialized before
     * any connection is accepted. This call blocks until the main accept loop ends.
     */
    public void ServListen(String[] argv) throws Exception {
        //create SSLContext
        createSSLContext();
        // set listen
        setListen();
        //初始化
        this.config.getService().init(argv);
        for (final SSLServerSocket ss : extraSockets) {
            new Thread(new Runnable() {
                public void run() {
                    acceptLoop(ss);
                }
            }).start();
        }
        acceptLoop(serverSocket);
    }

    /**
     * Loops until accept or submission throws, for example when down closes the listener; the
     * exception is logged and the method returns. Pool saturation does not end the loop, because
     * the rejection handler absorbs it.
     */
    private void acceptLoop(SSLServerSocket ss) {
        try {
            for (; ; ) {
                Socket socket = ss.accept();
                if (this.isDown) {
                    return;
                }
                this.thPool.execute(new SSLSocket(socket, this.config.getService(), this.config
                        .isLongFlag()));
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", e.getMessage());
            TransLog.getInstance().error(e.getMessage());
        }
    }

    /**
     * Closes the main listener first, then the extra ones. shutdown lets queued tasks finish but
     * accepts no new ones. An IOException from any close skips the remaining steps, including pool
     * shutdown and done.
     */
    public void down() {
        this.isDown = true;
        try {
            serverSocket.close();
            for (SSLServerSocket ss : extraSockets) {
                ss.close();
            }
            thPool.shutdown();
            this.config.getService().done();
        } catch (IOException e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", e.getMessage());
        }
    }

    /**
     * Treats a port as taken only when a plain TCP connect succeeds within 50 milliseconds; a
     * refused connection, timeout or unresolvable host all return false.
     */
    private boolean checkPortBind(String IP, int port) {
        boolean result = false;
        try {
            Socket st = new Socket();
            InetSocketAddress address = new InetSocketAddress(IP, port);
            st.connect(address, 50);
            result = true;
            st.close();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Pool task for one accepted connection; lflag is the config's long-connection flag, passed on
     * to the service unchanged.
     */
    class SSLSocket implements Runnable {
        Socket client;
        IService service;
        boolean lflag;

        public SSLSocket(Socket client, IService svc, boolean flag) throws IOException {
            this.client = client;
            this.service = svc;
            this.lflag = flag;
        }

        /**
         * If building NSockClt or the service call throws, the client socket is closed and the
         * error logged; after a normal return, this method does not close the socket.
         */
        public void run() {
            try {
                NSockClt cli = new NSockClt(client);
                service.service(cli, lflag);
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                try {
                    client.close();
                } catch (IOException e1) {
                    e1.printStackTrace(BaseLog.getExpOut());
                }
                new ErrLog().errlog("10409", e.getMessage());
            }
        }
    }

    /**
     * The key file, password and protocol version are read from configMap under keys prefixed with
     * dtaName, and the key file is resolved under SysDef.WORK_DIR. With a password, the same file
     * serves as both key store and trust store.
     */
    private void createSSLContext() throws Exception {
        String keyStorePath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName + "_KeyFile");
        String password = ResPool.configMap.get(dtaName + "_KeyPass");
        String sslVersion = ResPool.configMap.get(dtaName + "_SSL_Version");
        if (!StringTool.isNullOrEmpty(password)) {
            sslContext = getSSLContext(password, keyStorePath, keyStorePath, sslVersion);
        } else {
	        // SSLContext.setDefault makes this context the process-wide default, so other code
	        // calling SSLContext.getDefault receives it; the null trust managers mean the
	        // platform's default trust managers are used.
	        try {
                // No key password: install a default context without key managers
		        SSLContext ctx = SSLContext.getInstance("TLS");
	        	ctx.init(new KeyManager[0], null, new SecureRandom());
	        	SSLContext.setDefault(ctx);
	        	sslContext = ctx;
	        } catch (Exception e) {
		        e.printStackTrace(BaseLog.getExpOut());
		        throw e;
	        }
        }
    }

    /**
     * Both stores are opened with the same password; sslVersion falls back to "TLS" when null or
     * empty. Any failure, including a null password, is rethrown as BaseException carrying the key
     * store path.
     */
    public static SSLContext getSSLContext(String password, String keyStorePath, String trustStorePath, String sslVersion){
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
            KeyStore ks = getKeyStore(password, keyStorePath);
            keyManagerFactory.init(ks, password.toCharArray());
            KeyStore tks = getKeyStore(password, trustStorePath);
            trustManagerFactory.init(tks);
            if (StringTool.isNullOrEmpty(sslVersion)) {
                sslVersion = "TLS";
            }
            SSLContext ctx = SSLContext.getInstance(sslVersion);
            // A null SecureRandom makes the context use the default source of randomness.
            ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            return ctx;
        } catch (Exception e) {
            throw new BaseException("11120", e, keyStorePath, e.getMessage());
        }
    }

    /**
     * Loads a JKS file; the stream is closed in finally whether or not loading succeeds, and any
     * load error becomes a BaseException carrying the path.
     */
    public static KeyStore getKeyStore(String password, String keyStorePath) {
        FileInputStream is = null;
        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            is = new FileInputStream(keyStorePath);
            ks.load(is, password.toCharArray());

            return ks;
        } catch (Exception e) {
            throw new BaseException("11120", e, keyStorePath, e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
        }
    }

    public ThreadPoolExecutor getThPool() {
        return thPool;
    }

    public SockConf getConfig() {
        return config;
    }

    /**
     * Binds a plain, non-TLS ServerSocket to a fixed address and blocks on a single accept; it
     * does not use SSLSockServ.
     */
    public static void main(String[] args) {
        try {
            ServerSocket sc = new ServerSocket();
            sc.bind(new InetSocketAddress("192.168.246.1", 12001));
            sc.accept();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
