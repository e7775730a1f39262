package com.seltaza.starring.esb.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.seltaza.starring.struct.dta.DrqMsgInfo;

public class MessageGroupTest {

	private static DrqMsgInfo msg(String reqId) {
		DrqMsgInfo m = new DrqMsgInfo();
		m.setReqId(reqId);
		return m;
	}

	/** Requests are taken oldest first at level 1, and only their own level above it. */
	@Test
	public void requestsAreTakenByLevel() {
		MessageGroup g = new MessageGroup("DTA_A", 0, 0, 0);
		DrqMsgInfo low = msg("r1"), high = msg("r2");
		assertTrue(g.putRequest("r1", (short) 1, 100, low));
		assertTrue(g.putRequest("r2", (short) 3, 100, high));
		assertFalse("a message id is queued once", g.putRequest("r1", (short) 1, 100, msg("r1")));
		assertEquals(2, g.getRequestCount());
		assertEquals(1, g.getRequestCount((short) 3));

		assertSame(high, g.getRequest((short) 3, 50));
		assertSame(low, g.getRequest((short) 1, 50));
		assertNull(g.getRequest((short) 1, 20));
		assertEquals(0, g.getRequestCount());
	}

	/** A reader waiting for a response by id gets it when the writer puts it. */
	@Test
	public void responseWaitedForByIdArrives() throws Exception {
		final MessageGroup g = new MessageGroup("DTA_B", 0, 0, 0);
		final DrqMsgInfo rsp = msg("q9");
		Thread writer = new Thread() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				g.putResponse("q9", (short) 1, 100, rsp);
			}
		};
		writer.start();
		assertSame(rsp, g.getResponse("q9", 5000));
		writer.join();
		assertNull(g.getResponse("q9", 10));
	}

	/** A response that arrives after its reader by id gave up is queued for the other readers. */
	@Test
	public void lateResponseIsQueued() {
		MessageGroup g = new MessageGroup("DTA_D", 0, 0, 0);
		DrqMsgInfo late = msg("q8");
		assertNull(g.getResponse("q8", 20));
		assertTrue(g.putResponse("q8", (short) 1, 100, late));
		assertEquals(1, g.getResponseCount());
		assertSame(late, g.getResponse(50L));
	}

	/** A full queue refuses a put once its timeout has passed. */
	@Test
	public void fullQueueRefusesAfterTimeout() {
		MessageGroup g = new MessageGroup("DTA_C", 1, 0, 0);
		assertTrue(g.putRequest("a", (short) 1, 50, msg("a")));
		long t0 = System.currentTimeMillis();
		assertFalse(g.putRequest("b", (short) 1, 100, msg("b")));
		assertTrue(System.currentTimeMillis() - t0 >= 90);
	}

	/** A cleared group keeps its locks, so a reader can still be popped and a get returns null. */
	@Test
	public void popAfterClearDoesNotFail() {
		MessageGroup g = new MessageGroup("DTA_E", 0, 0, 0);
		assertTrue(g.putRequest("e", (short) 2, 50, msg("e")));
		g.clear();
		g.popRequest(new Thread());
		assertNull(g.getRequest((short) 1, 20));
		assertEquals(-1, g.getRequestCount());
	}
}
