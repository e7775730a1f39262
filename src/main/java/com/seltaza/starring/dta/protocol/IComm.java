/*
 * Declares a byte-level transport contract: init and term for setup and teardown, and connect,
 * close and check for a host and port. send and receive move byte arrays keyed by service id with
 * a timeout. File send and receive take one name or many, and the ICommSession holding
 * per-exchange handles can be read and set.
 */
package com.seltaza.starring.dta.protocol;

public interface IComm {

    public abstract void init(boolean flag);

    public abstract void term();

    public abstract void connect(String host, int port, String connName, int timeout);

    public abstract void close();

    public abstract boolean check(String host, int port);

    public abstract void send(String serviceId, byte bytes[], int timeout);

    public abstract byte[] receive(String serviceId, int timeout);

    public abstract void sendFile(String fileName);

    public abstract void sendFile(String fileName[]);

    public abstract void recvFile(String fileName);

    public abstract void recvFile(String fileName[]);

    public abstract ICommSession getICommSession();

    public abstract void setICommSession(ICommSession commSession);
    
    public abstract String getrespHeader(String sessionId);
}
