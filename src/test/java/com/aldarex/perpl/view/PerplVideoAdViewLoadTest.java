/*
 * Tests how PerplVideoAdView is embedded and how it loads an ad. The example host builds the view
 * with its player and buttons, and the load request carries the host's parameters under the
 * server's names. A debug flag sends the load to the dev server, a missing slot gives pass-back, a
 * second load too soon is refused until the stored load time is cleared, and stop reports the ad
 * id.
 */
package com.aldarex.perpl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.view.View;
import android.view.ViewGroup;

import com.aldarex.perpl.AdHostTest;
import com.aldarex.perpl.example.PerplExampleActivity;

import org.junit.Test;

import java.net.URLEncoder;
import java.util.List;

public class PerplVideoAdViewLoadTest extends AdHostTest {

	/**
	 * Adds debug=1 to the example host's parameters.
	 */
	public static class DebugHost extends PerplExampleActivity {
		@Override
		protected ContentValues adParams() {
			ContentValues params = super.adParams();
			params.put("debug", "1");
			return params;
		}
	}

	/**
	 * Leaves setSlotId out, so the load ends without an ad.
	 */
	public static class NoSlotHost extends PerplExampleActivity {
		@Override
		protected ContentValues adParams() {
			ContentValues params = super.adParams();
			params.remove("setSlotId");
			return params;
		}
	}

	@Test
	public void embedBuildsThePlayerAndButtons() throws Exception {
		PerplExampleActivity host = host(PerplExampleActivity.class);
		PerplVideoAdView view = host.adView;

		// The view is the activity's content, and each of its parts must already be attached after
		// setup.
		assertSame(view, ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0));
		assertNotNull(view.adPlayer.getParent());
		assertNotNull(view.connectionManager);
		for (View button : new View[] {view.mTopLeftButton, view.mTopRightButton, view.mBottomLeftButton,
				view.mSkipButton, view.mSkipCounterButton, view.mMoreButton, view.mReplayButton, view.mThumbnailButton}) {
			assertNotNull(button.getParent());
		}
	}

	@Test
	public void loadAsksTheServerWithTheMappedParameters() throws Exception {
		PerplExampleActivity host = host(PerplExampleActivity.class);
		await(() -> events().contains("onAdLoaded 2001"));

		// Exactly one load request, and it is also the whole list of secure requests the server
		// saw.
		List<String> requests = server.requests("imp.videoads.example/pp?");
		assertEquals(1, requests.size());
		assertEquals(requests, server.secureRequests);
		// Wrapping the query in & lets contains match whole parameters, so m=1001 cannot match
		// inside m=10010 or sm=1001.
		String query = "&" + requests.get(0).split("\\?", 2)[1] + "&";
		// Host keys map to server names: setMediaId to m, setSlotId to s, setGoogleAdId to gaid,
		// and setContentTitle to kwd, URL-encoded as UTF-8.
		for (String expected : new String[] {"m=1001", "s=2001", "gaid=host-gaid-1", "ag=12",
				"kwd=" + URLEncoder.encode("오늘의 뉴스 video", "UTF-8")}) {
			assertTrue(query, query.contains("&" + expected + "&"));
		}
		// mc and dc must be present, whatever their values.
		assertTrue(query, query.contains("&mc=") && query.contains("&dc="));
		// The server uses the slot id as the ad id, so the title is "Perpl ad 2001".
		assertEquals("Perpl ad 2001", host.adView.getAdTitle());
		assertEquals("http://www.videoads.example/icon100", host.adView.getLandingUrl());
		assertEquals("http://cdn.videoads.example/img/thumb.png", host.adView.getThumbnailImage());
	}

	@Test
	public void debugAsksTheDevServer() throws Exception {
		host(DebugHost.class);
		await(() -> events().contains("onAdLoaded 2001"));

		assertEquals(1, server.requests("dev.videoads.example/pp?").size());
		assertEquals(0, server.requests("imp.videoads.example/pp?").size());
	}

	@Test
	public void noAdGivesPassBackAndMinusOne() throws Exception {
		host(NoSlotHost.class);
		await(() -> events().contains("onAdError -1 -1"));

		assertTrue(events().contains("onAdPassBack"));
	}

	@Test
	public void aSecondLoadWithinTenSecondsIsRefused() throws Exception {
		PerplExampleActivity host = host(PerplExampleActivity.class);
		await(() -> events().contains("onAdLoaded 2001"));

		host.adView.stop();
		// A second load right after the first is refused with -41 and an empty ad id, which is why
		// the event has two spaces.
		host.adView.initPerpl(new ContentValues(), host);

		assertTrue(events().contains("onAdError  -41"));

		// Setting the stored load time in the perpl preferences to 0 lifts the refusal, and the
		// new slot 2002 loads.
		host.getSharedPreferences("perpl", 0).edit().putLong("perplAdTime", 0).commit();
		ContentValues params = new ContentValues();
		params.put("setSlotId", "2002");
		host.adView.initPerpl(params, host);
		await(() -> events().contains("onAdLoaded 2002"));
	}

	@Test
	public void stopReportsTheAdId() throws Exception {
		PerplExampleActivity host = host(PerplExampleActivity.class);
		await(() -> events().contains("onAdLoaded 2001"));

		host.adView.stop();

		assertTrue(events().contains("onAdStop 2001"));
	}
}
