/*
 * Uses one queue field, which is new for each test because JUnit creates a fresh instance per test
 * method. The two timed tests start a waiter with CompletableFuture.supplyAsync and sleep 200 ms
 * so it is blocked. They then act from the test thread and require the waiter to finish within 5
 * s. The 10 s test timeout catches a hang.
 */
package com.seltaza.starring.dta.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * 链路队列：按位置取出的是队首元素；按 id 等待的调用在元素被别处取走或迟到入队时都能返回。
 */
public class LinkedListTest {

	private final LinkedList<String> queue = new LinkedList<String>();

	@Test
	public void pollReturnsTheHeadOfAQueueOfSeveralElements() {
		queue.push("a");
		queue.push("b");
		assertEquals("a", queue.poll(100));
		assertEquals("b", queue.poll(100));
	}

	@Test(timeout = 10000)
	public void waiterForAHeldElementReturnsWhenItIsPolledAwayAndReleased() throws Exception {
		queue.push("1".getBytes(), "L1", "link", 0);
		// This first getItem holds entry 1, so the second call, inside the waiter, has to wait.
		queue.getItem("1".getBytes());
		CompletableFuture<String> waiter = CompletableFuture.supplyAsync(() -> queue.getItem("1".getBytes()));
		Thread.sleep(200);
		assertEquals("link", queue.poll("1".getBytes(), 0));
		queue.releaseItem("1");
		// The waiter ends with null because the element it waited for was polled away before the
		// release.
		assertNull(waiter.get(5, TimeUnit.SECONDS));
	}

	@Test(timeout = 10000)
	public void pollByAnIdNotYetQueuedReturnsItOnceItIsPushed() throws Exception {
		queue.push("1".getBytes(), "L1", "first", 0);
		// Polling by id 2 blocks while only id 1 is queued.
		CompletableFuture<String> waiter = CompletableFuture.supplyAsync(() -> queue.poll("2".getBytes(), 0));
		Thread.sleep(200);
		queue.push("2".getBytes(), "L1", "second", 0);
		assertEquals("second", waiter.get(5, TimeUnit.SECONDS));
	}
}
