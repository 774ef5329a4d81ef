/*
 * Same decaying histogram as the medium-resolution one, cut to three bins, so readings must be 0,
 * 1 or 2. insertValue and getWeight call decay first, which halves every count once per full
 * ten-minute period. calculateValue gives the mean bin, and getConfidence weighs each bin against
 * maxValue by distance and by the age of its latest insert. The two string methods dump counts and
 * timestamps for display.
 */
package main.java.encephalon.histogram;

import main.java.encephalon.profiler.Task;
import main.java.encephalon.server.EncephalonServer;

// A Descrete Histogram for Amorphous Continues Data With Signal Noise (Low Resolution)
public class LowResolutionHistogram {
	
    /**
     * Weight by distance from maxValue (0, 1 or 2): the dominant bin adds its share and the other
     * bins subtract only a little.
     */
    public static float[] decayArray = { 1, -0.02f, -0.1f };
	public static float confidenceTimeDecayFactor = 1.011625f;
	public static float decayFactor = 2.0f;
	public static int decayValueMs = 10 * 60000;
	public static int confidenceDecayValueMs = 10000;
    
    private EncephalonServer es = EncephalonServer.getInstance();
    
    private int maxValue = 0;
    private long lastUpdate = 0;

    /**
     * Bin i holds the count of readings equal to i, and lastEntry[i] holds when bin i last
     * received an insert (0 means never).
     */
    private int[] histogram = new int[3];
    private long[] lastEntry = new long[3];
    
    public LowResolutionHistogram() {
        super();
        lastUpdate = System.currentTimeMillis();
    }
	public boolean insertValue(final int value) {

        // Decay is applied before the count is added, so an insert after a long idle gap only
        // halves the older counts.
        decay();

	    try {
            histogram[value]++;
            lastEntry[value] = System.currentTimeMillis();
        } catch (final NullPointerException e) {
            return false;
        }

        // A new value takes over maxValue when its count ties or passes the current leader: bins
        // {3, 1, 0} plus an insert of 1 give {3, 2, 0} and no change, while a second insert of 1
        // ties at 3 and moves maxValue to 1.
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
                r += (i * histogram[i]);
                t += histogram[i];
            }
        }
        // Example: counts {1, 2, 1} give r = 0 + 2 + 2 = 4 and t = 4, so the mean is 1.0; empty
        // bins give NaN.
        return r / ((float) t);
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

        // Only the dominant bin's count is the denominator, so the shares of the other bins can be
        // larger than 1.
        final int total = histogram[maxValue];
        if (total == 0) {
            return 0f;
        }

        float result = 0;
        final long now = System.currentTimeMillis();

        synchronized (this) {
            for (int i = 0; i < histogram.length; i++) {
                if (total > 0) {
                    long tDelta = now - lastEntry[i];
                    if (tDelta > confidenceDecayValueMs * 60) {
                        tDelta = confidenceDecayValueMs * 60;
                    }
                    // Each 10 seconds of age adds one reduction, up to 60 after the cap at 600000
                    // ms; a bin never hit has lastEntry 0, so its age always hits the cap.
                    final long r = tDelta / confidenceDecayValueMs; // reductions 
                    final float confidenceDecay = (float) Math.pow(confidenceTimeDecayFactor, r);
                    final int diff = Math.abs(maxValue - i);
                    // Example: counts {4, 2, 0}, maxValue 0, bin 1 hit 20 s ago: 1 +
                    // 2/4/1.011625^2*(-0.02) ≈ 0.990.
                    result += (histogram[i] / ((float) total) / confidenceDecay) 
                            * decayArray[diff];
                }
            }
            // Negative or near-zero totals are reported as no confidence at all.
            if (result < 0.01f) {
                return 0;
            }
            // With a leading count of 1 or 2 the result is scaled by 1/3 or 2/3, so 0.99 with
            // total 2 becomes 0.66.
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
        // Output looks like "1 -- 3, 4, 0"; the substring cuts the trailing ", ".
        return sb.toString().substring(0, sb.length() - 2);
    }
    
    public String getHistogramTimeString(final boolean isDelta) {
        final long dTime = isDelta ? System.currentTimeMillis() : 0;

        final StringBuilder sb = new StringBuilder(512);
        for (int i = 0; i < histogram.length; i++) {
            if (lastEntry[i] == 0) {
                sb.append("-, ");
            } else {
                // With isDelta the value is milliseconds since the last insert into that bin;
                // otherwise it is the raw epoch timestamp.
                sb.append((isDelta ? dTime - lastEntry[i] : lastEntry[i]) + ", ");
            }
        }
        return sb.toString().substring(0, sb.length() - 2);
    }

    private void decay(){
        final long timeDiff = System.currentTimeMillis() - lastUpdate;
        if (timeDiff > decayValueMs) {
            // Whole periods only: 19 minutes idle gives loops = 1, halving each count once with
            // integer truncation, so 5 becomes 2.
            final int loops = (int)(timeDiff / decayValueMs);
            final Task t = new Task(es.getProfiler(), null, 
                    "Decay Function", null);
            synchronized (this) {
                for (int i = 0; i < histogram.length; i++) {
                    histogram[i] = (int)(histogram[i] / Math.pow(decayFactor, loops));
                }
            }   
            // Resetting to now rather than advancing by whole periods discards the part of the gap
            // under ten minutes.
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
        // With lastUpdate set to 0, the next decay sees a huge gap and zeroes every bin before the
        // next insert counts.
        lastUpdate = 0;
    } 
}
