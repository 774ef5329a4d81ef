package main.java.encephalon.profiler;

import java.util.Date;

import main.java.encephalon.server.EncephalonServer;

/**
 * Counts something that goes up and down, such as requests in flight, and keeps the highest value
 * seen with the time it was reached.
 */
public class CountMeter {
	private int count = 0;
	private int max = 0;
	private long maxTime = 0;

	public synchronized void increment() {
		// The new count is checked at once, so max tracks the peak of count.
		ceiling(++count);
	}

	public synchronized void decrement() {
		// Never lowers max.
		count--;
	}

	/**
	 * Records value as the maximum when it is above every value seen so far.
	 */
	public synchronized void ceiling(int value) {
		// A value of zero or less is never recorded, since max starts at 0, so maxTime stays 0.
		if (value > max) {
			max = value;
			maxTime = System.currentTimeMillis();
		}
	}

	public int getCount() {
		return count;
	}

	public int getMax() {
		return max;
	}

	/**
	 * An empty string until a maximum has been recorded.
	 */
	public String getMaxTimeFormatted() {
		return maxTime == 0 ? "" : EncephalonServer.ENCEPHALONDATEFORMAT.format(new Date(maxTime));
	}
}
