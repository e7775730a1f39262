/*
 * Checks that objectClone copies the time table deeply. Adding a trigger and changing the end time
 * on the clone's Time leave the original with one trigger and an end time of 18:00:00, while the
 * clone ends up with two triggers.
 */
package com.seltaza.starring.struct.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TaskCloneTest {

	@Test
	public void cloneCopiesTriggerTables() {
		Time time = new Time();
		time.setTaskBeginTime("08:00:00");
		time.setTaskEndTime("18:00:00");
		time.getTrrigerTab().add("09:00:00");
		List<Time> timeTab = new ArrayList<Time>();
		timeTab.add(time);
		Task task = new Task();
		task.setTimeTab(timeTab);
		task.setTaskDay(new TaskDay());

		Task clone = (Task) task.objectClone();
		clone.getTimeTab().get(0).getTrrigerTab().add("10:00:00");
		clone.getTimeTab().get(0).setTaskEndTime("20:00:00");

		assertEquals(1, time.getTrrigerTab().size());
		assertEquals("18:00:00", time.getTaskEndTime());
		assertEquals(2, clone.getTimeTab().get(0).getTrrigerTab().size());
	}
}
