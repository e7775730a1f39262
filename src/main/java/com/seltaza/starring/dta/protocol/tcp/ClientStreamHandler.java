/*
 * A MINA handler for the TCP client side that turns each session's traffic into Java streams.
 * sessionCreated sets the timeouts, builds a SessionInputStream and a SessionOutputStream, and
 * stores them under KEY_IN and KEY_OUT. processStreamIo then stores an ICommSession holding the
 * session and both streams under KEY_FLAG. Each received IoBuffer is written into the KEY_IN
 * stream, so readers of that stream see the bytes the peer sent. Because messageReceived and
 * sessionClosed cast these attributes, they rely on sessionCreated having run first for the same
 * session.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.protocol.CommKeyWords;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.dta.protocol.SessionInputStream;
import com.seltaza.starring.dta.protocol.SessionOutputStream;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;

/**
 * Stream I/O版本的TCP客户端事件处理类。
 * 为会话创建输入输出流，并保存到会话属性中。
 */
public class ClientStreamHandler extends StreamIoHandler {

    /**
     * Timeouts in seconds, read only when a session is created, so the setters affect later
     * sessions only.
     */
    private int readTimeout=5;//second
    private int writeTimeout=5;//second
    /**
     * 异常处理方法
     * 
     * @param session IoSession
     * @param cause Throwable
     */
    public void exceptionCaught(IoSession session, Throwable cause) {
        new ErrLog().errlog("10000", new Object[] { "tcp client exception:" + cause });
        TransLog.getInstance().error("tcp client exception:" + cause);
        // The KEY_ERROR attribute lets holders of the session tell an error close from a normal
        // one; close(true) closes at once without waiting for queued writes.
        session.setAttribute(CommKeyWords.KEY_ERROR, true);
        session.close(true);
    };

    /**
     * 处理被打开的Socket请求。
     * 
     * @param session IoSession
     */
    @Override
    public void sessionOpened(IoSession session) {
    };

    /**
     * 处理新建Socket请求，创建输入输出流。
     * 
     * @param session IoSession
     */
    @Override
    public void sessionCreated(IoSession session) throws Exception {
        // 通讯超时时钟
        session.getConfig().setWriteTimeout(this.writeTimeout);
        // The read timeout becomes MINA's reader-idle time, so a session with no incoming data for
        // readTimeout seconds is reported idle.
        session.getConfig().setIdleTime(IdleStatus.READER_IDLE, this.readTimeout);
        
        InputStream in = new SessionInputStream();
        OutputStream out = new SessionOutputStream(session);
        session.setAttribute(CommKeyWords.KEY_IN, in);
        session.setAttribute(CommKeyWords.KEY_OUT, out);
        // This runs on the creating thread; the overridden sessionOpened stays empty, so
        // StreamIoHandler's own stream setup never runs.
        processStreamIo(session, in, out);
    }

    /**
     * No worker is started here; the ICommSession stored under KEY_FLAG is how other code reaches
     * this session's streams.
     */
    protected void processStreamIo(IoSession session, InputStream in, OutputStream out) {
        // 处理流程须在这里实现
        ICommSession iCommSession = new ICommSession();
        iCommSession.setIoSession(session);
        iCommSession.setInputStream(in);
        iCommSession.setOutputStream(out);
        session.setAttribute(CommKeyWords.KEY_FLAG, iCommSession);
    }

    /**
     * 接收数据处理。
     * 
     * @param session IoSession
     * @param buf Object
     */
    @Override
    public void messageReceived(IoSession session, Object buf) {
        SessionInputStream in = (SessionInputStream) session.getAttribute(CommKeyWords.KEY_IN);
        // The message is expected to be a raw IoBuffer, so the filter chain must not decode it
        // into another type.
        in.write((IoBuffer) buf);
    }

    /**
     * 当Socket被关闭时的处理方法。
     * 
     * @param session IoSession
     * @throws Exception
     */
    @Override
    public void sessionClosed(IoSession session) throws Exception {
        InputStream in = (InputStream) session.getAttribute(CommKeyWords.KEY_IN);
        OutputStream out = (OutputStream) session.getAttribute(CommKeyWords.KEY_OUT);
        // The finally block makes sure the output stream is closed even when closing the input
        // stream throws.
        try {
            in.close();
        } finally {
            out.close();
        }
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public int getWriteTimeout() {
        return writeTimeout;
    }

    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }
    
    
}
