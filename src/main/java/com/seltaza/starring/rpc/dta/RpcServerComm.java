/*
 * Implements IComm with no behaviour: every method is empty or returns null or false, except
 * getICommSession, which returns a field that starts null.
 */
package com.seltaza.starring.rpc.dta;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;

/**
 * rpc通信组件,只在client端有用，服务端有专门的组件来做，所以服务端这个组件没啥用
 *
 */
public class RpcServerComm implements IComm {

    private ICommSession iCommSession = null;

    public void init(boolean isLong) {

    }

    public void term() {

    }

    public void connect(String ipAddress, int port, String url, int timeOut) {

    }

    public void close() {

    }

    public boolean check(String ipAddress, int port) {
        return false;
    }

    public void send(String svcName, byte[] sendByte, int len) {

    }

    public byte[] receive(String svcName, int timeout) {
        return null;
    }


    public void sendFile(String fileName) {

    }

    public void recvFile(String fileName) {

    }

    public ICommSession getICommSession() {
        return iCommSession;
    }

    /**
     * Ignores the given session, so getICommSession keeps returning null.
     */
    public void setICommSession(ICommSession session) {

    }

    @Override
    public void sendFile(String[] fileNames) {

    }

    @Override
    public void recvFile(String[] fileNames) {

    }

    @Override
    public String getrespHeader(String headName) {
        return null;
    }

}
