package com.aldarex.perpl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.aldarex.perpl.example.PerplExampleActivity;
import com.aldarex.perpl.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs a test against the stand-in ad server, with Robolectric's media player playing every
 * video as an 8 s, 1280x720 clip.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AdHostTest {
	protected AdServerStub server;
	protected ActivityController<? extends PerplExampleActivity> hostController;

	@Before
	public void startServer() throws Exception {
		server = new AdServerStub();
		ShadowMediaPlayer.setMediaInfoProvider(source -> mediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			ReflectionHelpers.setField(shadow, "videoWidth", 1280);
			ReflectionHelpers.setField(shadow, "videoHeight", 720);
		});
	}

	/** Ends the host, so that its timers reach no later test. */
	@After
	public void stopServer() {
		if (hostController != null && !hostController.get().isDestroyed()) {
			hostController.pause().stop().destroy();
		}
		server.stop();
	}

	/** The clip each video plays as; a test may schedule events on it. */
	protected ShadowMediaPlayer.MediaInfo mediaInfo() {
		return new ShadowMediaPlayer.MediaInfo(8000, 50);
	}

	protected <T extends PerplExampleActivity> T host(Class<T> activity) {
		ActivityController<T> controller = Robolectric.buildActivity(activity).setup();
		hostController = controller;
		return controller.get();
	}

	/** The listener calls the example host logged, in order. */
	protected static List<String> events() {
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(PerplExampleActivity.TAG)) {
			events.add(item.msg);
		}
		return events;
	}

	/**
	 * Moves the main looper's clock on in 100 ms steps while the view's and player's real-time
	 * timers run, until the condition holds; fails after 20 s.
	 */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}
}
