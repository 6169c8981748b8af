package com.aldarex.perpl.example;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.util.Log;

import com.aldarex.perpl.view.PerplVideoAdView;

/**
 * Example host: puts the ad view on its screen, asks for an ad, starts it once it is loaded and
 * passes its own lifecycle on to the view. Every listener call is logged under TAG.
 */
public class PerplExampleActivity extends Activity implements PerplVideoAdView.PerplAdListener {
	public static final String TAG = "PerplExample";

	public PerplVideoAdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adView = new PerplVideoAdView(this);
		setContentView(adView);
		adView.initPerpl(adParams(), this);
	}

	/** The request parameters: the ids the ad network gave this app, and what the page shows. */
	protected ContentValues adParams() {
		ContentValues params = new ContentValues();
		params.put("setMediaId", "1001");
		params.put("setSlotId", "2001");
		params.put("setContentTitle", "오늘의 뉴스 video");
		params.put("setGoogleAdId", "host-gaid-1");
		return params;
	}

	@Override
	protected void onPause() {
		super.onPause();
		adView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.onResume();
	}

	@Override
	protected void onDestroy() {
		adView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onAdLoaded(String adId) {
		Log.i(TAG, "onAdLoaded " + adId);
		adView.start();
	}

	@Override
	public void onAdStarted(String adId) {
		Log.i(TAG, "onAdStarted " + adId);
	}

	@Override
	public void onAdFirstQuartile(String adId) {
		Log.i(TAG, "onAdFirstQuartile " + adId);
	}

	@Override
	public void onAdMidpoint(String adId) {
		Log.i(TAG, "onAdMidpoint " + adId);
	}

	@Override
	public void onAdThirdQuartile(String adId) {
		Log.i(TAG, "onAdThirdQuartile " + adId);
	}

	@Override
	public void onAdComplete(String adId) {
		Log.i(TAG, "onAdComplete " + adId);
	}

	@Override
	public void onAdProgress(String adId) {
		Log.i(TAG, "onAdProgress " + adId);
	}

	@Override
	public void onAdClicked(String adId) {
		Log.i(TAG, "onAdClicked " + adId);
	}

	@Override
	public void onAdSkiped(String adId) {
		Log.i(TAG, "onAdSkiped " + adId);
	}

	@Override
	public void onAdStop(String adId) {
		Log.i(TAG, "onAdStop " + adId);
	}

	@Override
	public void onAdError(String adId, String errorCode) {
		Log.i(TAG, "onAdError " + adId + " " + errorCode);
	}

	@Override
	public void onAdSkipStateChange(String adId) {
		Log.i(TAG, "onAdSkipStateChange " + adId);
	}

	@Override
	public void onAdPassBack() {
		Log.i(TAG, "onAdPassBack");
	}
}
