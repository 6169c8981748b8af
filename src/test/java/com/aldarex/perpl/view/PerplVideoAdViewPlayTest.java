/*
 * Plays the served 8 s ad in the example host and checks what PerplVideoAdView does along the way.
 * The checks cover the tracking requests the server receives, the listener events, which buttons
 * appear when, clicks, skip, replay, pause and phone calls, refusal of a stale or missing ad,
 * timeouts, player errors, teardown, and the sizing of the player and icons. mediaInfo is read for
 * each player, so a test sets errorExtra or preparationDelay before the host is built. tags() and
 * events() turn the server's request log and the host's log into ordered lists to compare.
 */
package com.aldarex.perpl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.aldarex.perpl.AdHostTest;
import com.aldarex.perpl.example.PerplExampleActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PerplVideoAdViewPlayTest extends AdHostTest {
	/**
	 * Every tracking request for ad 2001 starts with this; the rest is the event name.
	 */
	private static final String TAGS = "imp.videoads.example/t?ad=2001&e=";

	private int errorExtra = 0;
	/**
	 * The clip's preparation delay in ms; -1 means Robolectric never finishes preparing it.
	 */
	private int preparationDelay = 50;

	@Override
	protected ShadowMediaPlayer.MediaInfo mediaInfo() {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(8000, preparationDelay);
		if (errorExtra != 0) {
			// Raises a player error 3 s into the clip, with what 1 and the chosen extra.
			info.scheduleErrorAtOffset(3000, 1, errorExtra);
		}
		return info;
	}

	private PerplExampleActivity playing() throws Exception {
		PerplExampleActivity host = host(PerplExampleActivity.class);
		// Returns once the host's onAdLoaded has started the ad and the view has reported the
		// start.
		await(() -> events().contains("onAdStarted 2001"));
		return host;
	}

	/** The tracking events the stand-in got, each once, in order. */
	private List<String> tags() {
		List<String> tags = new ArrayList<String>();
		for (String request : server.requests(TAGS)) {
			String tag = request.substring(TAGS.length());
			// Repeats are dropped, so each tag keeps its first position.
			if (!tags.contains(tag)) {
				tags.add(tag);
			}
		}
		return tags;
	}

	private static boolean visible(View... views) {
		for (View view : views) {
			if (view.getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void playSendsEveryTagAndEndsOnTheEndScreen() throws Exception {
		PerplVideoAdView view = playing().adView;
		// Icon 100 appears at its 1000 ms offset in the bottom left, before the top-right and skip
		// buttons.
		await(() -> visible(view.mBottomLeftButton));
		assertTrue(view.adPlayer.getCurrentPosition() >= 1000);
		assertFalse(visible(view.mTopRightButton, view.mSkipButton));

		// The skip button replaces the counter at the 00:00:05 skip offset.
		await(() -> visible(view.mSkipButton));
		assertFalse(visible(view.mSkipCounterButton));
		assertTrue(view.adPlayer.getCurrentPosition() >= 5000);
		await(() -> events().contains("onAdComplete 2001"));
		await(() -> visible(view.mThumbnailButton, view.mMoreButton, view.mReplayButton));
		await(() -> tags().contains("complete"));

		// Quartiles come at 2000, 4000 and 6000 ms, progress at the 6500 ms charge time, and
		// complete at the end.
		assertEquals(Arrays.asList("start", "firstQuartile", "midpoint", "thirdQuartile", "progress", "complete"), tags());
		// onAdSkipStateChange falls between the midpoint (4000) and the third quartile (6000)
		// because the skip offset is 5000.
		assertEquals(Arrays.asList("onAdLoaded 2001", "onAdStarted 2001", "onAdFirstQuartile 2001", "onAdMidpoint 2001",
				"onAdSkipStateChange 2001", "onAdThirdQuartile 2001", "onAdProgress 2001", "onAdComplete 2001"), events());
		assertFalse(view.isPerplAdPlaying());
		// At least one skip counter image (skip_0N) was fetched.
		assertFalse(server.requests("cdn.videoads.example/img/skip_0").isEmpty());
	}

	@Test
	public void onASlowNetworkTheChargeTagIsSentOnce() throws Exception {
		playing();
		// With every answer delayed by 300 ms, the progress tag must still be sent only once.
		server.answerDelay = 300;
		await(() -> events().contains("onAdProgress 2001"));

		assertEquals(1, server.requests(TAGS + "progress").size());
	}

	@Test
	public void aLoadOlderThanThirtyMinutesIsRefused() throws Exception {
		PerplExampleActivity host = playing();
		// The stored load time is in seconds; 1801 s is just over thirty minutes.
		long old = System.currentTimeMillis() / 1000 - 1801;
		host.getSharedPreferences("perpl", 0).edit().putLong("perplAdTime", old).commit();

		// start on an ad that was loaded longer ago is refused with -99.
		host.adView.start();

		assertTrue(events().contains("onAdError 2001 -99"));
	}

	@Test
	public void startBeforeAnAdIsLoadedReportsMinus20() throws Exception {
		PerplExampleActivity host = playing();
		PerplVideoAdView second = new PerplVideoAdView(host);
		// A second view with nothing loaded; its start reports -1 as the ad id and -20.
		second.initPerpl(new ContentValues(), host);

		second.start();

		assertEquals("onAdError -1 -20", events().get(events().size() - 1));
	}

	@Test
	public void skipSendsTheSkipTagAndShowsTheEndScreen() throws Exception {
		PerplVideoAdView view = playing().adView;
		await(() -> visible(view.mSkipButton));

		// Skipping reports onAdSkiped, sends the skip tag and goes straight to the end screen with
		// no complete tag.
		view.mSkipButton.performClick();
		await(() -> visible(view.mThumbnailButton, view.mMoreButton, view.mReplayButton));

		assertTrue(events().contains("onAdSkiped 2001"));
		await(() -> tags().contains("skip"));
		assertFalse(tags().contains("complete"));
	}

	@Test
	public void eachButtonTracksItsClickAndOpensItsLink() throws Exception {
		PerplExampleActivity host = playing();
		PerplVideoAdView view = host.adView;
		View[] buttons = {view.mBottomLeftButton, view.mTopLeftButton, view.mTopRightButton, view.mMoreButton};
		// The icon each button opens: bottom-left and more use icon 100, top-left uses 200,
		// top-right uses 300.
		String[] icons = {"100", "200", "300", "100"};

		for (int i = 0; i < buttons.length; i++) {
			int clicks = events().size();
			buttons[i].performClick();
			// Waits until the click's event is logged before reading the started activity.
			await(() -> events().size() > clicks);

			Intent opened = shadowOf(host).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals("http://www.videoads.example/icon" + icons[i], opened.getDataString());
			assertEquals("onAdClicked 2001", events().get(events().size() - 1));
			String icon = "icon" + icons[i];
			await(() -> tags().contains(icon));
		}
		// After the clicks the player is no longer playing.
		assertFalse(view.adPlayer.isPlay());
	}

	@Test
	public void offlineAClickStillOpensItsLinkAndNoErrorIsReported() throws Exception {
		PerplExampleActivity host = playing();
		// With no active network, the click still opens icon 200's link, and nothing is sent to
		// the error URL.
		shadowOf((ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		host.adView.mTopLeftButton.performClick();

		assertEquals("http://www.videoads.example/icon200", shadowOf(host).getNextStartedActivity().getDataString());
		assertTrue(server.requests("imp.videoads.example/err").isEmpty());
	}

	@Test
	public void replayPlaysTheAdAgain() throws Exception {
		PerplVideoAdView view = playing().adView;
		await(() -> events().contains("onAdComplete 2001"));

		view.mReplayButton.performClick();
		// The replay shows up as a second start tag, while the view still holds a single child.
		await(() -> server.requests(TAGS + "start").size() == 2);

		assertTrue(view.isPerplAdPlaying());
		assertEquals(1, view.getChildCount());
	}

	@Test
	public void pauseResumeAndCallsControlPlayback() throws Exception {
		PerplExampleActivity host = playing();
		PerplVideoAdView view = host.adView;

		// The host's pause and resume reach the player, and so do a ringing and an idle phone
		// state.
		hostController.pause();
		assertFalse(view.adPlayer.isPlay());
		hostController.resume();
		assertTrue(view.adPlayer.isPlay());

		TelephonyManager phone = (TelephonyManager) host.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		await(() -> !view.adPlayer.isPlay());
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		await(() -> view.adPlayer.isPlay());

		view.setVolume(50);
		// setVolume(50) reaches the MediaPlayer as 0.5.
		assertEquals(0.5f, shadowOf(view.adPlayer.mediaPlayer).getLeftVolume(), 0.001f);
	}

	@Test
	public void aVideoThatNeverStartsTimesOut() throws Exception {
		// The clip never finishes preparing, so playback cannot start.
		preparationDelay = -1;
		PerplVideoAdView view = host(PerplExampleActivity.class).adView;
		await(() -> events().contains("onAdLoaded 2001"));

		// A timeout of 1 ends the wait quickly; the view then reports -9, passes back and sends
		// err=-900 with an empty vErr exactly once.
		view.setTimeout(1);
		view.start();
		await(() -> events().contains("onAdError 2001 -9"));

		assertTrue(events().contains("onAdPassBack"));
		await(() -> server.requests("imp.videoads.example/err?ad=2001&err=-900&vErr=").size() == 1);
	}

	@Test
	public void destroyStopsEverything() throws Exception {
		PerplVideoAdView view = playing().adView;
		MediaPlayer player = view.adPlayer.mediaPlayer;

		// Destroying the host tears down the view: the player reference and the children go, the
		// MediaPlayer ends, and the phone listener stops, so a later ringing leaves mPhoneState at
		// idle.
		hostController.pause().stop().destroy();

		assertNull(view.adPlayer);
		assertEquals(0, view.getChildCount());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(view.isPerplAdPlaying());

		shadowOf((TelephonyManager) hostController.get().getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(TelephonyManager.CALL_STATE_IDLE, view.mPhoneState);
	}

	@Test
	public void destroyWithASkipCountStillQueuedDoesNotCrash() throws Exception {
		PerplVideoAdView view = playing().adView;
		// Playing for 200 ms lets the view's timers queue work on the main looper; idling after
		// destroy runs that work against a view with no player.
		Thread.sleep(200);

		view.destroy();
		shadowOf(Looper.getMainLooper()).idle();

		assertNull(view.adPlayer);
	}

	private void assertPlayerErrorReported(int extra, String err, String code) throws Exception {
		errorExtra = extra;
		playing();
		// The player error reaches the host as a code and the server as one err request; vErr is
		// the extra for -1005 and the what code 1 otherwise.
		await(() -> events().contains("onAdError 2001 " + code));

		await(() -> server.requests("imp.videoads.example/err?ad=2001&err=" + err).size() == 1);
	}

	@Test
	public void aPlayerErrorGivesMinus20() throws Exception {
		// -5 is not -1005, so vErr carries what = 1.
		assertPlayerErrorReported(-5, "-2000&vErr=1", "-20");
	}

	@Test
	public void aNetworkPlayerErrorGivesMinus21() throws Exception {
		assertPlayerErrorReported(-1005, "-2103&vErr=-1005", "-21");
	}

	@Test
	public void sizingFitsThePlayerAndScalesTheIcons() throws Exception {
		PerplVideoAdView view = playing().adView;
		int width = view.getWidth();

		assertEquals(width, view.adPlayer.getVideoSize().getWidth());
		assertEquals(width * 9 / 16, view.adPlayer.getVideoSize().getHeight());
		// Icons are scaled by the view width over the 1280 media file width; for a width of 1080
		// the scale is 0.84375, so 160 by 60 becomes 135 by 50.
		double scale = width / 1280.0;
		assertEquals((int) (160 * scale), view.topLeftButtonParam.width);
		assertEquals((int) (60 * scale), view.topLeftButtonParam.height);
		RelativeLayout.LayoutParams topRight = (RelativeLayout.LayoutParams) view.mTopRightLayout.getLayoutParams();
		// The top-right icon sits flush with the right edge.
		assertEquals(width - (int) (160 * scale), topRight.leftMargin);
		RelativeLayout.LayoutParams bottomLeft = (RelativeLayout.LayoutParams) view.mBottomLeftLayout.getLayoutParams();
		assertEquals((int) (20 * scale), bottomLeft.leftMargin);
		// The bottom-left icon sits 20 scaled units from the left and flush with the video's
		// bottom; with a width of 1080 that is 607 - 50 = 557.
		assertEquals(width * 9 / 16 - (int) (60 * scale), bottomLeft.topMargin);
	}
}
