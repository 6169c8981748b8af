package com.aldarex.perpl.util;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

/**
 * Small helpers shared by the parsers, the player and the ad view.
 */
public class CommonUtils {

	/**
	 * Turns a VAST time, HH:MM:SS or HH:MM:SS.mmm, into milliseconds. A malformed time throws
	 * NumberFormatException.
	 */
	public static int getOffsetTime(String time) {
		double seconds = 0;
		for (String part : time.trim().split(":")) {
			seconds = seconds * 60 + Double.parseDouble(part);
		}
		return (int) Math.round(seconds * 1000);
	}

	/**
	 * Euclid's greatest common divisor; 1920 and 1080 give 120.
	 */
	public static int getGreatestCommonMeasure(int a, int b) {
		while (b != 0) {
			int rest = a % b;
			a = b;
			b = rest;
		}
		return a;
	}

	public static int getDensity(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2).
	 */
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * Joins the values as key=value&key=value. The values go in as given, so a caller encodes
	 * any that need it.
	 */
	public static String getContentsValueParam(ContentValues values) {
		StringBuilder param = new StringBuilder();
		for (Map.Entry<String, Object> entry : values.valueSet()) {
			if (param.length() > 0) {
				param.append('&');
			}
			param.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return param.toString();
	}

	public static class ScreenSize {
		private final int width;
		private final int height;

		public ScreenSize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
