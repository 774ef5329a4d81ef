/*
 * Tests the profiler. Tasks ended under one name fold into one aggregate with a count and minimum,
 * maximum and total latency, and latency keeps fractions of a millisecond. A RequestCircularQueue
 * keeps only its newest entries and dumps them oldest first.
 */
package main.java.encephalon.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ProfilerTest {

	/**
	 * Creates a task on the profiler, sleeps, then ends it, so end hands it to addUpdateProfile
	 * with a real latency.
	 */
	private static Task ended(Profiler profiler, String name, long sleepMs) throws Exception {
		Task task = new Task(profiler, null, name, null);
		Thread.sleep(sleepMs);
		task.end();
		return task;
	}

	@Test
	public void profilerAggregatesTasksByName() throws Exception {
		Profiler profiler = new Profiler();
		Task a = ended(profiler, "work", 0), b = ended(profiler, "work", 3), c = ended(profiler, "work", 1);
		ended(profiler, "other", 0);
		Task work = profiler.getProfiles().get("work");
		assertEquals(3, work.getCount());
		assertEquals(Math.min(a.getLatency(), Math.min(b.getLatency(), c.getLatency())), work.getLatencyMinimum(), 0);
		assertEquals(Math.max(a.getLatency(), Math.max(b.getLatency(), c.getLatency())), work.getLatencyMaximum(), 0);
		// The total is compared with a small tolerance because float sums of three latencies can
		// round.
		assertEquals(a.getLatency() + b.getLatency() + c.getLatency(), work.getLatencyTotal(), 0.001);
		assertEquals(1, profiler.getProfiles().get("other").getCount());
	}

	@Test
	public void latencyKeepsFractionsOfAMillisecond() throws Exception {
		float latency = ended(new Profiler(), "t", 2).getLatency();
		assertNotEquals(Math.floor(latency), latency, 0);
	}

	@Test
	public void queueReadsOldestFirstAfterWrapAroundAndPointsPastEachEntry() {
		// Capacity 4 with 6 inserts: tasks 0 and 1 are overwritten, and the dump yields tasks 2 to
		// 5 in order.
		RequestCircularQueue queue = new RequestCircularQueue(4);
		Task[] tasks = new Task[6];
		for (int i = 0; i < tasks.length; i++) {
			tasks[i] = new Task(null, null, "t" + i, null);
			queue.insert(tasks[i]);
		}
		RequestCircularQueue dump = queue.dump();
		for (int i = 2; i < tasks.length; i++) {
			assertSame(tasks[i], dump.push());
			// After each push the dump's pointer is one past the slot just read, so pointer - 1
			// finds the same task in the live queue.
			assertSame(tasks[i], queue.getTask(dump.getPointer() - 1));
		}
		assertNull(dump.push());
	}
}
