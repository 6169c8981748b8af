/*
 * Checks the CommonUtils helpers: VAST times to milliseconds, the greatest common divisor, and the
 * query string built from ContentValues.
 */
package com.aldarex.perpl.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

	@Test
	public void offsetTimesAreMilliseconds() {
		assertEquals(5000, CommonUtils.getOffsetTime("00:00:05"));
		// Traced: 1, then 1*60+2 = 62, then 62*60+3.25 = 3723.25 s, and times 1000 that is
		// 3723250.
		assertEquals(3723250, CommonUtils.getOffsetTime("01:02:03.250"));
	}

	@Test(expected = NumberFormatException.class)
	public void aMalformedOffsetTimeThrows() {
		// "".split(":") yields one empty part, and Double.parseDouble of it throws.
		CommonUtils.getOffsetTime("");
	}

	@Test
	public void greatestCommonMeasure() {
		assertEquals(120, CommonUtils.getGreatestCommonMeasure(1920, 1080));
		// 7 % 5 = 2, 5 % 2 = 1, 2 % 1 = 0, so the result is 1.
		assertEquals(1, CommonUtils.getGreatestCommonMeasure(7, 5));
	}

	@Test
	public void contentValuesBecomeAQueryString() {
		ContentValues values = new ContentValues();
		values.put("m", "1001");
		values.put("kwd", "a%20b");

		String query = CommonUtils.getContentsValueParam(values);

		// ContentValues keeps no order, so either order is accepted; %20 passes through as given.
		assertEquals(query.startsWith("m=") ? "m=1001&kwd=a%20b" : "kwd=a%20b&m=1001", query);
	}
}
