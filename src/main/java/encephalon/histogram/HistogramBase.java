/*
 * Keeps an 11-bin count histogram for integer readings 0 to 10 and sums it up as a dominant bin
 * (maxValue), a mean and a confidence score. insertValue and getWeight first call decay, which
 * halves every count once per full ten-minute period since the last decay. getConfidence scores
 * every bin against the dominant one using decayArray and the age of each bin's latest insert. The
 * tuning constants are public static and shared by all instances.
 */
package main.java.encephalon.histogram;

import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.EncephalonServer;

// A Descrete Histogram for Amorphous Continues Data With Signal Noise (Medium Resolution)
public class HistogramBase {
    
	/**
	 * Indexed by distance from the dominant bin: that bin adds +1 and neighbours subtract more the
	 * farther away they are, a full -1 from distance 4 on; the 11 entries cover every distance
	 * from 0 to 10.
	 */
	public static float[] decayArray = { 1, -0.05f, -0.20f, -0.50f, -1, -1, -1, -1, -1, -1, -1 };
	public static float confidenceTimeDecayFactor = 1.011625f;
	public static float decayFactor = 2.0f;
	public static int decayValueMs = 10 * 60000;
	public static int confidenceDecayValueMs = 10000;
	
	private EncephalonServer es = EncephalonServer.getInstance();

	private int maxValue = 0;
	private long lastUpdate = 0;

	private int[] histogram = new int[11];
	private long[] lastEntry = new long[11];

	public HistogramBase() {
		super();
		lastUpdate = System.currentTimeMillis();
	}

	public boolean insertValue(final int value) {
		
		// Decay runs before the count is added, so a long idle gap only halves the older counts.
		decay();

		try {
		    histogram[value]++;
		    lastEntry[value] = System.currentTimeMillis();
		} catch (final NullPointerException e) { return false; }

		// maxValue is re-checked only here, and ties go to the newest value: with bin 3 at 2 and
		// bin 5 going from 1 to 2, maxValue becomes 5.
		if (maxValue != value)
			if (histogram[value] >= histogram[maxValue]) {
				maxValue = value;
			}
		
		return true;
	}

	public int getHistogramRangeCeiling() {
		return histogram.length;
	}

	public float calculateValue() {
		int r = 0;
		int t = 0;
		synchronized (this) {
			for (int i = 0; i < histogram.length; i++) {
				r += i * histogram[i];
				t += histogram[i];
			}
		}
		// With every bin empty this is 0/0f, which gives NaN.
		return r / (float) t;
	}

	public int getR() {
		int r = 0;
		for (int i = 0; i < histogram.length; i++) {
			r += i * histogram[i];
		}
		return r;
	}

	public int getT() {
		int t = 0;
		for (int i = 0; i < histogram.length; i++) {
			t += histogram[i];
		}
		return t;
	}

	public float getConfidence() {

		final int total = histogram[maxValue];
		if (total == 0) return 0f;

		float result = 0;
		final long now = System.currentTimeMillis();

		synchronized (this) {
			for (int i = 0; i < histogram.length; i++) {
				if (total > 0) {
					long tDelta = now - lastEntry[i];
					if (tDelta > confidenceDecayValueMs * 60) {
						tDelta = confidenceDecayValueMs * 60;
					}
					// The age is capped at 600000 ms, so r runs from 0 to 60 and the divisor
					// reaches about 2.0 (1.011625^60).
					final long r = tDelta / confidenceDecayValueMs; // reductions
					final float confidenceDecay = (float) Math.pow(confidenceTimeDecayFactor, r);
					final int diff = Math.abs(maxValue - i);
					// Example: dominant bin at 4 and next bin at 2, both just hit, gives 4/4*1 +
					// 2/4*(-0.05) = 0.975.
					result += histogram[i] / (float) total / confidenceDecay 
					        * decayArray[diff];
				}
			}
		
			if (result < 0.01f) {
				return 0;
			}
			if (total < 3) { // hardcode little numbers... 
			    result *= (total / 3f);
			}
		}
		return result;
	}

	public int getWeight() {
		decay();
		return maxValue;
	}

	public String getHistogramDataString() {
		final StringBuilder sb = new StringBuilder(512);
		sb.append(maxValue + " -- ");
		for (int i = 0; i < histogram.length; i++) {
			sb.append(histogram[i] + ", ");
		}
		return sb.toString().substring(0, sb.length() - 2);
	}
	
	public String getHistogramTimeString(final boolean isDelta) {
		final long dTime = isDelta?System.currentTimeMillis(): 0;
		
		final StringBuilder sb = new StringBuilder(512);
		for (int i = 0; i < histogram.length; i++) {
			if (lastEntry[i] == 0) sb.append("-, ");
			else sb.append((isDelta ? dTime-lastEntry[i] : lastEntry[i]) + ", ");
		}
		return sb.toString().substring(0, sb.length() - 2);
	}

	private void decay() {
		final long timeDiff = System.currentTimeMillis() - lastUpdate;
		if (timeDiff > decayValueMs) {
			final int loops = (int) (timeDiff / decayValueMs);
			final Task t = new Task(es.getProfiler(), null, "Decay Function", null);
			synchronized (this) {
				for (int i = 0; i < histogram.length; i++) {
		            // Example: 25 idle minutes give loops = 2, so a count of 7 becomes 7/4,
		            // truncated to 1; resetting lastUpdate to now drops the leftover 5 minutes.
		            histogram[i] = (int) (histogram[i] / Math.pow(decayFactor, loops));
				}
			}
			lastUpdate = System.currentTimeMillis();
			t.end();
		}
	}

    public void clear() {
        for(int i = 0; i < histogram.length; i++){
            lastEntry[i] = 0;
            histogram[i] = 0;
        }
        maxValue = 0;
        lastUpdate = 0;
    } 
}
