/*
 * Client side of a RabbitMQ request/reply exchange. connect opens a connection and channel to the
 * broker, using the user and password configured for this DTA when they are set, and declares the
 * DTA's "_req" and "_rsp" queues. send publishes a request to "_req" with a message id taken from
 * the data pool, or generated and stored there, and names "_rsp" as the reply queue. receive then
 * polls "_rsp" until a reply whose correlationId equals that id arrives or the timeout passes.
 * connect must run before send because it sets the target queue, and send must run before receive
 * because it leaves the message id in the data pool.
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

/**
 * RabiitMQ适配器底层通讯处理类，用户不需要关心该类的实现<br/>
 * 
 * RabbitMQ通讯使用的是客户端模式，客户端发送消息到服务器，服务器得到消息后回信息到客户端，再提交给业务
 * 
 */
public class RabbitMQClientComm implements IComm {

    /**
     * Holds the channel used by send and receive; connect replaces it when it is absent or its
     * channel is closed, and setICommSession can also set it.
     */
    private RabbitMQICommSession session;

    /**
     * Set by connect to the configured "_req" queue name; send publishes to it through the default
     * exchange.
     */
    private String sendQueueName;

    /**
     * Stored only so send can reconnect; receive uses its own timeout parameter.
     */
    private int timeout;

    /**
     * Host and port kept from connect so that send can reconnect to the same broker.
     */
    private String ipAddress;

    private int port;

    /**
     * Connection built by the last successful connect; closed on reconnect and on term.
     */
    private Connection connection;

    /**
     * Correlation id bytes of the last reply receive fetched, whether or not it matched; null when
     * that reply had none.
     */
    private byte[] messageId;

    @Override
    public void init(boolean isLong) {
        // 不需要调用
    }

    /**
     * Closes the session's channel and its connection; an IOException is logged and not rethrown.
     */
    @Override
    public void term() {
        // The channel is closed before its connection, and the connection is closed even when
        // there is no session or channel.
        try {
            if (session != null && session.getChannel() != null) {
                session.getChannel().close();
            }
        } catch (IOException e) {
            e.printStackTrace(BaseLog.getExpOut());
        }
        closeConnection();
    }

    /**
     * The field is cleared even when close fails, so the next connect does not reuse a broken
     * connection.
     */
    private void closeConnection() {
        if (connection != null) {
            try {
                if (connection.isOpen()) connection.close();
            } catch (IOException e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
            connection = null;
        }
    }

    @Override
    public void connect(String ipAddress, int port, String url, int timeOut) {

        this.timeout = timeOut;
        this.ipAddress = ipAddress;
        this.port = port;

        // A new connection is built only when there is no session or its channel is closed;
        // otherwise only the stored host, port and timeout change.
        if (session == null || !session.getChannel().isOpen()) {// 如果不存在当前连接

            session = new RabbitMQICommSession();
            // Any earlier connection is closed before a new one is opened, so at most one is held.
            closeConnection();

            ConnectionFactory factory = new ConnectionFactory();
            factory.setHost(ipAddress);
            factory.setPort(port);

            // User and password are applied only when their configured values are non-empty;
            // otherwise the factory's defaults are used.
            if (!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()
                    + "_user"))) {
                factory.setUsername(ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_user"));
            }
            if (!StringTool.isNullOrEmpty(ResPool.configMap.get(DtaInfo.getInstance().getDtaName()
                    + "_pwd"))) {
                factory.setPassword(ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_pwd"));
            }

            Connection conn = null;
            Channel channel = null;

            try {

                conn = factory.newConnection();// 创建连接
                channel = conn.createChannel();

                sendQueueName = ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_req");

                // 声明队列
                channel.queueDeclare(
                        ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_req"),
                        false,
                        false,
                        false,
                        null);
                channel.queueDeclare(
                        ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_rsp"),
                        false,
                        false,
                        false,
                        null);

                // The session channel and the connection field are set only after both declares
                // succeed.
                session.setChannel(channel);
                connection = conn;

            } catch (IOException e) {
                // On failure the session is cleared so the next connect retries. The error is only
                // logged, so the caller gets no exception.
                session = null;
                e.printStackTrace(BaseLog.getExpOut());
                try {
                    if (channel != null) channel.close();
                } catch (IOException ex) {
                    ex.printStackTrace(BaseLog.getExpOut());
                }
                try {
                    if (conn != null) conn.close();
                } catch (IOException ex) {
                    ex.printStackTrace(BaseLog.getExpOut());
                }
            }
        }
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
        if (msgId == null) {
            // 流程不是从MQ接入时没有消息ID：生成一个并存回数据池，供receive按correlationId匹配应答
            msgId = StarringSeq.getTranSeq(dtaInfo.getNodeName()).getBytes();
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID", msgId);
        }
        // The id bytes become a string with the platform charset; receive converts the stored id
        // the same way before comparing.
        correlationId = new String(msgId);

        try {
            // The id goes out as messageId, and receive accepts a reply only if its correlationId
            // carries the same value.
            AMQP.BasicProperties responseProps =
                    new AMQP.BasicProperties.Builder().messageId(correlationId)
                        .replyTo(ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_rsp"))
                        .build();

            // The whole sendByte array is published; len is not used to trim it.
            session.getChannel().basicPublish("", sendQueueName, responseProps, sendByte);
        } catch (ShutdownSignalException e) {
            // After a channel shutdown, connect rebuilds the connection with the stored host, port
            // and timeout, and the same send is retried by recursion.
            connect(this.ipAddress, this.port, null, this.timeout);
            send(svcName, sendByte, len);
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    @Override
    public byte[] receive(String svcName, int timeout) {

        try {
            // 记住发包的时间
            long currTime = System.currentTimeMillis();

            GetResponse response = null;
            while (true) {
                // 如果没有传入超时时间则采用dta默认扫描超时时间
                if (timeout == 0) {
                    // 从管理平台取DTA配置信息
                    ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
                    // 中心扫描超时时间单位是秒，这里转换为毫秒
                    int time = admin.getScanTime();
                    timeout = time * 1000;
                }
                DtaInfo dtaInfo = DtaInfo.getInstance();
                // 如果超出了超时时间
                if (System.currentTimeMillis() - currTime > timeout) {
                    throw new BaseException("11103");
                }

                // autoAck is false, so a reply that does not match can be put back on the queue
                // instead of being lost.
                response =
                        session.getChannel().basicGet(
                                ResPool.configMap.get(DtaInfo.getInstance().getDtaName() + "_rsp"),
                                false);
                if (response != null) {
                    byte[] message = response.getBody();

                    messageId =
                            response.getProps().getCorrelationId() == null ? null : response.getProps()
                                .getCorrelationId()
                                .getBytes();

                    byte[] msgId = (byte[]) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__MQ_MESSAGEID");
                    if (msgId != null && messageId != null) {
                        // Both ids are compared as strings, so the reply's correlationId must
                        // equal the data pool's message id exactly.
                        if (new String(msgId).equals(new String(messageId))) {
                            session.getChannel().basicAck(response.getEnvelope().getDeliveryTag(), false); // 确认刚刚的消息被消费，将消息从队列中删除
                            return message;
                        }
                        // A reply for another request is requeued and polling goes on; the same
                        // reply can be fetched again by this loop.
                        session.getChannel().basicReject(response.getEnvelope().getDeliveryTag(), true);// 拒绝刚刚的消息
                    } else {
                        // Without a message id in the data pool no reply can be matched. Error
                        // 11267 is caught below and null is returned. The fetched reply is requeued first.
                        session.getChannel().basicReject(response.getEnvelope().getDeliveryTag(), true);
                        // When the data pool has an id but the reply has no correlationId, the
                        // reply is only requeued and the loop continues.
                        if (msgId == null) { throw new BaseException("11267", new Object[] { "同步DTA没有消息id" }); }
                    }
                }

            }

        } catch (Exception e) {
            // Any exception, the timeout included, is logged and null is returned, so a caller
            // sees every failure only as a null result.
            e.printStackTrace(BaseLog.getExpOut());
            return null;
        }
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
        // The session must be a RabbitMQICommSession, or the cast throws ClassCastException.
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
