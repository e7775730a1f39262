/*
 * Tests GVarContainer as a store of named variables kept separately for each thread. One thread
 * can read another thread's variables by thread id. Setting a variable to null removes it, and
 * clearVar removes the calling thread's whole entry along with its recorded time.
 */
package com.seltaza.starring.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;

public class GVarContainerTest {

	/**
	 * Clears the test thread's entry so that variables do not carry over from one test to the
	 * next.
	 */
	@After
	public void tearDown() {
		GVarContainer.clearVar();
	}

	@Test
	public void variablesBelongToTheirThreadAndAreReadableById() throws Exception {
		GVarContainer.setVar("Dta_Run_Info", "main");
		// The main thread's id is captured so the worker thread can read the main thread's
		// variables by id.
		final long mainId = Thread.currentThread().getId();
		final AtomicReference<Object> seenOwn = new AtomicReference<Object>();
		final AtomicReference<Object> seenMain = new AtomicReference<Object>();
		Thread t = new Thread(new Runnable() {
			public void run() {
				seenOwn.set(GVarContainer.getVar("Dta_Run_Info"));
				seenMain.set(GVarContainer.getVar("Dta_Run_Info", mainId));
				GVarContainer.setVar("Dta_Run_Info", "other");
				// The worker clears its own entry, and the later asserts show that this leaves the
				// main thread's value in place.
				GVarContainer.clearVar();
			}
		});
		t.start();
		t.join();
		assertNull(seenOwn.get());
		assertEquals("main", seenMain.get());
		assertEquals("main", GVarContainer.getVar("Dta_Run_Info"));
		// Setting a variable records a time for that thread id, readable by getTime.
		assertNotNull(GVarContainer.getTime(mainId));
	}

	@Test
	public void nullValueRemovesAndClearVarDropsThreadEntry() {
		Long thid = Thread.currentThread().getId();
		GVarContainer.setVar("icomm", "comm");
		GVarContainer.setVar("LOG_LIST", "list");
		GVarContainer.setVar("icomm", null);
		assertNull(GVarContainer.getVar("icomm"));
		assertEquals("list", GVarContainer.getVar("LOG_LIST"));

		GVarContainer.clearVar();
		assertNull(GVarContainer.getVar("LOG_LIST"));
		// After clearVar neither the container map nor the time lookup has anything for this
		// thread.
		assertNull(GVarContainer.getContainer().get(thid));
		assertNull(GVarContainer.getTime(thid));
	}
}
