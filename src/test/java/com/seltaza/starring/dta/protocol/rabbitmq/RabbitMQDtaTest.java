/*
 * Runs end-to-end checks of the RabbitMQ inbound and outbound channels against a broker on the
 * local machine, and skips the whole class when no broker answers. start copies the work
 * directory, appends queue names unique to this run, boots the platform and opens one shared
 * client connection. stop shuts the platform down and deletes those queues. call publishes
 * straight to the inbound request queue and collects the replies, while the HTTP test drives the
 * outbound path through the same platform.
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RabbitMQ DTA，经本机(127.0.0.1:5672，guest/guest)的真实代理，平台以示例工作目录加 rabbitmq/work 的副本启动：
 * 接入 DTA RmqIn(RabbitMQServer)从请求队列取报价请求，经服务逻辑 Quote 把应答发往请求的 replyTo，
 * correlationId 为请求的 messageId(没有 messageId 的请求也得到应答)；HttpIn 的服务 Calc 经外发 DTA
 * RmqOut(RabbitMQClientComm)外呼同一平台的 RmqIn 取报价，外发请求的消息ID由客户端通讯生成。没有代理时跳过。
 */
public class RabbitMQDtaTest {

	/**
	 * Holds the copied work directory; as a class rule it is created before start and deleted
	 * after stop.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String HOST = "127.0.0.1";
	private static final int PORT = 5672;
	private static final String URL_PREFIX = "http://127.0.0.1:20243/HttpServer/HttpIn/";

	/**
	 * Request queue shared by RmqIn and RmqOut; it is set once in start and read by call and stop.
	 */
	private static String reqQueue;
	/**
	 * Index 0 is the reply queue configured for RmqIn and index 1 the one for RmqOut; stop deletes
	 * both.
	 */
	private static String[] rspQueues;
	/**
	 * Single broker connection, opened last in start; it stays null when the broker probe or the
	 * platform start fails, and stop relies on that to skip cleanup.
	 */
	private static Connection conn;

	@BeforeClass
	public static void start() throws Exception {
		// A plain socket connect with a one-second timeout decides whether the broker is reachable
		// before anything else starts.
		try (Socket probe = new Socket()) {
			probe.connect(new InetSocketAddress(HOST, PORT), 1000);
		} catch (Exception e) {
			// Turns the connect failure into an assumption failure, so JUnit reports the tests as
			// skipped rather than failed.
			Assume.assumeNoException("no RabbitMQ broker on " + HOST + ":" + PORT, e);
		}
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(RabbitMQDtaTest.class.getResource("/rabbitmq/work").toURI()).toPath());
		// 每次运行用新的队列: RmqOut 的请求队列即 RmqIn 的请求队列
		String unique = UUID.randomUUID().toString();
		// The random UUID suffix keeps these queues, and any leftover messages, apart from those
		// of other runs.
		reqQueue = "starring.test.quote.req." + unique;
		rspQueues = new String[] { "starring.test.quote.rsp." + unique, "starring.test.rmqout.rsp." + unique };
		// Appends the four queue keys to the copied properties file before JAVAWORKDIR is set and
		// init runs, so the platform starts with these names.
		Files.write(dst.resolve("etc/config.zh_cn.utf8.properties"),
				("\nRmqIn_req=" + reqQueue + "\nRmqIn_rsp=" + rspQueues[0] + "\nRmqOut_req=" + reqQueue
						+ "\nRmqOut_rsp=" + rspQueues[1] + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(HOST);
		factory.setPort(PORT);
		conn = factory.newConnection();
	}

	@AfterClass
	public static void stop() throws Exception {
		// conn is null when start ended early, for example on the skip, so neither shutdown nor
		// queue deletion is attempted.
		if (conn == null) {
			return;
		}
		StarringStartUp.shutdown();
		Channel channel = conn.createChannel();
		// Removes this run's queues from the broker over a new channel on the test connection.
		channel.queueDelete(reqQueue);
		for (String q : rspQueues) {
			channel.queueDelete(q);
		}
		conn.close();
	}

	/** 把请求(依次为报文、messageId，messageId 可为 null)发到 RmqIn 的请求队列，replyTo 为同一临时队列，取回全部应答 */
	private static List<GetResponse> call(String... bodyAndId) throws Exception {
		Channel channel = conn.createChannel();
		try {
			// The no-argument declare gives a server-named, exclusive, auto-delete queue, so each
			// call has its own reply queue, which goes away with the connection.
			String replyTo = channel.queueDeclare().getQueue();
			// Arguments come in pairs of body and messageId; four arguments publish two messages
			// and later wait for two replies. A null messageId leaves the property unset.
			for (int i = 0; i < bodyAndId.length; i += 2) {
				// The default exchange "" routes by queue name, so each message lands directly on
				// RmqIn's request queue.
				channel.basicPublish("", reqQueue,
						new AMQP.BasicProperties.Builder().replyTo(replyTo).messageId(bodyAndId[i + 1]).build(),
						bodyAndId[i].getBytes(StandardCharsets.UTF_8));
			}
			List<GetResponse> replies = new ArrayList<GetResponse>();
			// Polls with auto-ack basicGet every 50 ms for at most 20 seconds; on timeout it
			// returns whatever has arrived, so callers must check the count themselves.
			long end = System.currentTimeMillis() + 20000;
			while (replies.size() < bodyAndId.length / 2 && System.currentTimeMillis() < end) {
				GetResponse rsp = channel.basicGet(replyTo, true);
				if (rsp != null) {
					replies.add(rsp);
				} else {
					Thread.sleep(50);
				}
			}
			return replies;
		} finally {
			channel.close();
		}
	}

	/**
	 * Parses the reply body as UTF-8 JSON and returns its quote field.
	 */
	private static String quote(GetResponse rsp) {
		return JSONObject.parseObject(new String(rsp.getBody(), StandardCharsets.UTF_8)).getString("quote");
	}

	@Test
	public void inboundDtaAnswersEachRequestByItsMessageIdAndOneWithoutMessageId() throws Exception {
		// Replies are keyed by correlationId because their arrival order is not fixed.
		Map<String, String> byId = new HashMap<String, String>();
		for (GetResponse rsp : call("{\"name\":\"abc\"}", "id-1", "{\"name\":\"xyz\"}", "id-2")) {
			byId.put(rsp.getProps().getCorrelationId(), quote(rsp));
		}
		assertEquals("quote-for-abc", byId.get("id-1"));
		assertEquals("quote-for-xyz", byId.get("id-2"));
		// 没有 messageId 的请求: 应答没有 correlationId
		List<GetResponse> noId = call("{\"name\":\"n\"}", null);
		// When no reply arrives within the 20-second window, noId is empty and this message names
		// the failure.
		assertEquals("no reply to the request without messageId", 1, noId.size());
		assertNull(noId.get(0).getProps().getCorrelationId());
		assertEquals("quote-for-n", quote(noId.get(0)));
	}

	@Test
	public void httpFlowCallsOutThroughRabbitMQToTheInboundDtaAndGetsTheReply() throws IOException {
		// Posts to HttpIn's Calc with a 40-second timeout to leave room for the outbound RabbitMQ
		// round trip; the expected sum 5 is a plus b.
		JSONObject reply = SampleWorkDir.post(URL_PREFIX + "Calc", "{\"a\":2,\"b\":3,\"name\":\"abc\"}", 40000);
		assertEquals(reply.toString(), 5, reply.getIntValue("sum"));
		// 由 RmqOut 经 RabbitMQ 外呼本平台 RmqIn 的服务 Quote 得到
		assertEquals(reply.toString(), "quote-for-abc", reply.getString("quote"));
	}
}
