package com.seltaza.starring.dta.protocol.link;

import com.seltaza.starring.dta.protocol.link.comm.SocketClient;

import java.io.IOException;

/**
 * @Description: LinkDTA业务逻辑执行器接口定义
 */
public interface IExecutor {

    /**
     * 初始化
     * @param args
     */
    void init(String[] args);

    /**
     * 资源释放
     */
    void done();

    /**
     * 具体业务逻辑实现
     * @param isServer  调用客户端还是服务器端
     * @param sc 当前通信链路sc
     */
    void execute(boolean isServer, SocketClient sc) throws IOException;
}
