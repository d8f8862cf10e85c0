/*
 * Rounds doubles up to two decimals and packs 16-bit samples into little-endian bytes.
 */
package com.evtenex;

import java.math.BigDecimal;

public class Utils {
	protected static final String ANDROID_MARKET_ITEM = "shot_timer_item_id";

	public static double round(double d) {
		BigDecimal bd = BigDecimal.valueOf(d);
		// ROUND_UP moves away from zero, e.g. 1.231 gives 1.24 and -1.231 gives -1.24.
		bd = bd.setScale(2, BigDecimal.ROUND_UP);
		return bd.doubleValue();
	}

	public static byte[] short2byte(short[] sData) {
		int shortArraySize = sData.length;
		byte[] bytes = new byte[shortArraySize * 2];

		for (int i = 0; i < shortArraySize; i++) {
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			// Each source sample is zeroed once it is copied.
			sData[i] = 0;
		}
		return bytes;
	}
}
