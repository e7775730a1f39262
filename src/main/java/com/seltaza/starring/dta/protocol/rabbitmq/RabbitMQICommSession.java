/*
 * Carries the RabbitMQ Channel of one communication session together with the ConnectionFactory
 * that made its connection. Neither object is validated or closed here.
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.seltaza.starring.dta.protocol.ICommSession;

/**
 * RabbitMQ会话：保存通道及建立连接所用的连接工厂
 */
public class RabbitMQICommSession extends ICommSession {
	private Channel channel;

	private ConnectionFactory factory;

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public ConnectionFactory getFactory() {
		return factory;
	}

	public void setFactory(ConnectionFactory factory) {
		this.factory = factory;
	}
}
