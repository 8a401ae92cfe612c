// Stand-in for the native ECG processing library: hands back the inserted samples unfiltered, one block at a time,
// and counts the heart rate from the R peaks in them, at the 250 samples a second the app draws and plays.
package com.bltech.mobile.utils;

import java.util.Arrays;

public class EcgNative {

	/** Marks "heart rate unknown" in heartRate[0]. */
	private static final short RATE_UNKNOWN = 0xff;
	/** An R peak starts where a sample rises above this share of its block's range. */
	private static final float PEAK_LEVEL = 0.6f;
	/** The app's ECG samples a second (CardioDistory draws 250 across a paper second); EcgIni's argument is no rate. */
	private static final int SAMPLE_RATE = 250;

	private static short[] sQueue = new short[0];
	private static int sCount;
	/** Samples handed out since EcgIni, and the R peaks among them: how many, the first's and the last's index. */
	private static int sProcessed;
	private static int sPeaks;
	private static int sFirstPeak;
	private static int sLastPeak;
	/** Whether the last sample handed out was above its block's peak level. */
	private static boolean sAbove;

	public static void EcgIni(int unused) {
		sQueue = new short[0];
		sCount = 0;
		sProcessed = 0;
		sPeaks = 0;
		// a recording that starts inside a peak does not count that part of a beat
		sAbove = true;
	}

	public static void EcgInserData(short sample) {
		if (sCount == sQueue.length) {
			sQueue = Arrays.copyOf(sQueue, Math.max(16, sCount * 2));
		}
		sQueue[sCount++] = sample;
	}

	/**
	 * Returns 1 and fills out with the oldest out.length samples once that many are queued, else 0. heartRate[0] is
	 * then the beats a minute between the first and the last R peak since EcgIni, or 0xff while fewer than 3 seconds
	 * or 2 peaks have come.
	 */
	public static int EcgProcessData(short[] out, short[] heartRate) {
		if (sCount < out.length) {
			return 0;
		}
		System.arraycopy(sQueue, 0, out, 0, out.length);
		System.arraycopy(sQueue, out.length, sQueue, 0, sCount - out.length);
		sCount -= out.length;
		findPeaks(out);
		heartRate[0] = sProcessed >= 3 * SAMPLE_RATE && sPeaks >= 2
				? (short) Math.round(60f * SAMPLE_RATE * (sPeaks - 1) / (sLastPeak - sFirstPeak)) : RATE_UNKNOWN;
		return 1;
	}

	/** Counts a peak where the block rises above its peak level, unless within 0.2 s (refractory) of the last. */
	private static void findPeaks(short[] block) {
		int min = Short.MAX_VALUE, max = Short.MIN_VALUE;
		for (short sample : block) {
			min = Math.min(min, sample);
			max = Math.max(max, sample);
		}
		float level = min + PEAK_LEVEL * (max - min);
		for (short sample : block) {
			boolean above = sample > level;
			if (above && !sAbove && (sPeaks == 0 || sProcessed - sLastPeak >= SAMPLE_RATE / 5)) {
				if (sPeaks++ == 0) {
					sFirstPeak = sProcessed;
				}
				sLastPeak = sProcessed;
			}
			sAbove = above;
			sProcessed++;
		}
	}
}
