/*
 * Server side of the RabbitMQ request/reply exchange, driven through a session set by
 * setICommSession, since connect does nothing. receive takes a request from the DTA's "_req"
 * queue, records its reply-to queue and message id, and caches its body in DtaInfo. The next
 * receive hands that cached body back once and clears it. send publishes the response to the
 * recorded reply queue, or to "_rsp" when none was given, with the data pool's message id as
 * correlationId. receive must run before send, because it sets the queue that send publishes to.
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RabbitMQServerComm implements IComm {

    private RabbitMQICommSession session;

    /**
     * Reply queue of the last request received, or the configured "_rsp" queue when that request
     * named none; null until receive has fetched a request.
     */
    private String sendQueueName;

    /**
     * messageId property of the last request received, as bytes; exposed through getMessageId.
     */
    private byte[] messageId;

    @Override
    public void init(boolean isLong) {
        // 不需要调用
    }

    /**
     * Only the session channel is closed here; no connection is held by this class.
     */
    @Override
    public void term() {
        try {
            if (session != null && session.getChannel() != null) {
                session.getChannel().close();
            }
        } catch (IOException e) {
            e.printStackTrace(BaseLog.getExpOut());
        }
    }

    @Override
    public void connect(String ipAddress, int port, String url, int timeOut) {

    }

    @Override
    public void close() {
        // 不需要调用
    }

    @Override
    public boolean check(String ipAddress, int port) {
        return false;
    }

    @Override
    public void send(String svcName, byte[] sendByte, int len) {
        DtaInfo dtaInfo = DtaInfo.getInstance();
        String correlationId = null;

        byte[] msgId = (byte[]) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
        // Without a data pool message id the correlationId stays null, so the response carries
        // none.
        if (msgId != null) {
            correlationId = new String(msgId);
        }

        try {
            // The client matches its reply on correlationId, so it must equal the id of the
            // request being answered; a request without messageId is answered without one.
            AMQP.BasicProperties responseProps =
                    new AMQP.BasicProperties.Builder().correlationId(correlationId).build();

            // The default exchange routes the response straight to the queue named by
            // sendQueueName.
            session.getChannel().basicPublish("", sendQueueName, responseProps, sendByte);
        } catch (ShutdownSignalException e) {
            // A channel shutdown is logged and not rethrown, so the response is not delivered and
            // there is no retry.
            e.printStackTrace(BaseLog.getExpOut());
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    @Override
    public byte[] receive(String svcName, int timeout) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        byte[] result = null;

        try {
            // A new request is fetched only when no body is cached in DtaInfo.
            if (dtaInfo.getMqMsg() == null) {
                GetResponse response = null;

                // Without a DtaInfo message id one poll is made with autoAck, which may return
                // null; with one, polling repeats until the correlationId matches, and the
                // skipped requests are put back on the queue.
                List<Long> skipped = new ArrayList<Long>();
                do {
                    if (response != null) {
                        skipped.add(response.getEnvelope().getDeliveryTag());
                    }
                    response =
                            session.getChannel().basicGet(
                                    ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_req"),
                                    dtaInfo.getMessageId() == null);
                } while (dtaInfo.getMessageId() != null && (response == null || !new String(dtaInfo.getMessageId())
                    .equals(response.getProps().getCorrelationId())));

                // Skipped requests are requeued only after the match is found, so the loop does
                // not fetch them again.
                for (Long tag : skipped) {
                    session.getChannel().basicReject(tag, true);
                }
                // In the matching mode autoAck was off, so only the matched request is
                // acknowledged here.
                if (response != null && dtaInfo.getMessageId() != null) {
                    session.getChannel().basicAck(response.getEnvelope().getDeliveryTag(), false);
                }

                if (response != null) {
                    byte[] message = response.getBody();

                    // The reply queue is taken from the request's replyTo property, which the
                    // client sets to its "_rsp" queue.
                    sendQueueName = response.getProps().getReplyTo();

                    if (StringTool.isNullOrEmpty(sendQueueName)) {
                        sendQueueName =
                                ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_rsp");
                    }

                    messageId =
                            response.getProps().getMessageId() == null ? null : response.getProps()
                                .getMessageId()
                                .getBytes();

                    // An empty body is neither cached nor returned, so receive yields null even
                    // though the request was taken off the queue.
                    if (message != null && !StringTool.isNullOrEmpty(new String(message))) {
                        dtaInfo.setMqMsg(message);
                        result = message;
                    }

                }

            } else {
                // The cached body is returned once and then cleared, so the following receive
                // polls the queue again.
                result = dtaInfo.getMqMsg();
                dtaInfo.setMqMsg(null);
            }

        } catch (Exception e) {
            // Broker errors are wrapped in BaseException and thrown, unlike the client's receive,
            // which returns null.
            throw new BaseException(e);
        }

        return result;
    }

    @Override
    public void sendFile(String fileName) {

    }

    @Override
    public void recvFile(String fileName) {

    }

    public ICommSession getICommSession() {
        return session;
    }

    @Override
    public void setICommSession(ICommSession session) {
        this.session = (RabbitMQICommSession) session;
    }

    public byte[] getMessageId() {
        return messageId;
    }

    @Override
    public void sendFile(String[] tempFileName) {

    }

    @Override
    public String getrespHeader(String headName) {
        return null;
    }

    @Override
    public void recvFile(String[] fileNames) {

    }
}
