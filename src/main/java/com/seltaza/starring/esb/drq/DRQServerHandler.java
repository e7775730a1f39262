/*
 * A MINA handler that answers each received message, cast to DrqMsgInfo, with a fixed text reply
 * and then hands it to DRQ.putMsg. Errors close the session at once, sent messages are logged, and
 * each new session gets a 60-second both-idle time, after which sessionIdle only prints a line.
 */
package com.seltaza.starring.esb.drq;

import com.seltaza.starring.struct.dta.DrqMsgInfo;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class DRQServerHandler  extends IoHandlerAdapter
{
    @Override
    public void exceptionCaught( IoSession session, Throwable cause ) throws Exception
    {
	session.close(true);
        cause.printStackTrace();
    }
    @Override
    public void messageReceived( IoSession session, Object message ) throws Exception
    {
    	DrqMsgInfo drq=(DrqMsgInfo)message;
        String msg="服务端返回内容：0";
        // The reply is written before putMsg runs, so the client gets the same text whatever the
        // queue does with the message.
        session.write(msg);
        DRQ.putMsg(drq);
    }   
    @Override
    public void messageSent( IoSession session, Object message ) throws Exception
    {
        System.out.println( "服务端messageSent：" + "ServerHandler Sent..." );
    }
    @Override
    public void sessionIdle( IoSession session, IdleStatus status ) throws Exception
    {
	System.out.println( "Disconnecting the idle..." );
    }
    @Override
    public void sessionOpened( IoSession session ) throws Exception
    {
        session.getConfig().setIdleTime( IdleStatus.BOTH_IDLE,60);
    }
}
