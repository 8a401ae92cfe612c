// Stand-in for the native ECG processing library: a plain pass-through that hands back the inserted samples
// unfiltered, one block at a time, and reports no heart rate.
package com.bltech.mobile.utils;

import java.util.Arrays;

public class EcgNative {

	/** Marks "heart rate unknown" in heartRate[0]. */
	private static final short RATE_UNKNOWN = 0xff;

	private static short[] sQueue = new short[0];
	private static int sCount;

	public static void EcgIni(int sampleRate) {
		sQueue = new short[0];
		sCount = 0;
	}

	public static void EcgInserData(short sample) {
		if (sCount == sQueue.length) {
			sQueue = Arrays.copyOf(sQueue, Math.max(16, sCount * 2));
		}
		sQueue[sCount++] = sample;
	}

	/** Returns 1 and fills out with the oldest out.length samples once that many are queued, else 0. */
	public static int EcgProcessData(short[] out, short[] heartRate) {
		if (sCount < out.length) {
			return 0;
		}
		System.arraycopy(sQueue, 0, out, 0, out.length);
		System.arraycopy(sQueue, out.length, sQueue, 0, sCount - out.length);
		sCount -= out.length;
		heartRate[0] = RATE_UNKNOWN;
		return 1;
	}
}
