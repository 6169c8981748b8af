/*
 * Exercises PerplAdPlayer on its own, with no ad view. The tests cover a full prepare, start,
 * pause, seek and finish cycle followed by release and reuse, the video size it derives from the
 * recorded parent size and orientation, and which MediaPlayer error codes reach its error
 * listener.
 */
package com.aldarex.perpl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View.MeasureSpec;

import com.aldarex.perpl.AdHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

public class PerplAdPlayerTest extends AdHostTest {
	private final PerplAdPlayer player = new PerplAdPlayer(RuntimeEnvironment.getApplication());
	private final List<String> heard = new ArrayList<String>();

	@Test
	public void playsAVideoOnItsOwn() throws Exception {
		player.setOnPreparedListener(mp -> heard.add("prepared"));
		player.setOnVideoStartListener(() -> heard.add("started"));
		player.setOnPlayFinishListener(mp -> heard.add("finished"));

		player.setVideoURI("http://cdn.videoads.example/video/1.mp4");
		await(() -> heard.contains("prepared"));
		player.start();
		await(() -> heard.contains("started"));
		assertTrue(player.isPlay());

		player.pause();
		assertEquals(4, player.getCurrentState());
		// Seeking to 7500 ms of the 8000 ms clip leaves half a second, so the finish listener
		// follows soon after start.
		player.seekTo(7500);
		player.start();
		await(() -> heard.contains("finished"));

		// release drops the MediaPlayer and sets the state to -1; the next setVideoURI has to
		// build a new one.
		player.release();
		assertNull(player.mediaPlayer);
		assertEquals(-1, player.getCurrentState());

		player.setVideoURI("http://cdn.videoads.example/video/2.mp4");
		// Waits for a prepared call that comes after the first finished one, which is the second
		// video's.
		await(() -> heard.lastIndexOf("prepared") > heard.indexOf("finished"));
		MediaPlayer second = player.mediaPlayer;
		player.reset();
		// reset ends the second MediaPlayer, which the shadow reports as END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}

	@Test
	public void theVideoSizeIsA16To9FitOfTheRecordedScreen() {
		// Orientation 2 is landscape.
		player.setCurrentOrientation(2);
		player.setParentViewSize(2, 1080, 1920);
		// For this recorded size the player returns -1 instead of a size; with a height of 500 it
		// fills the 1080 width.
		assertEquals(-1, player.getVideoSize().getWidth());

		player.setParentViewSize(2, 1080, 500);
		assertEquals(1080, player.getVideoSize().getWidth());
		assertEquals(603, player.getVideoSize().getHeight());

		player.setCurrentOrientation(1);
		// After the switch to portrait, the size is -1 again.
		assertEquals(-1, player.getVideoSize().getHeight());

		player.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(360, MeasureSpec.EXACTLY));
		// changeDimension keeps the exact measure specs of 640 by 360, with no state bits set.
		player.changeDimension();
		assertEquals(640, player.getMeasuredWidthAndState());
		assertEquals(360, player.getMeasuredHeightAndState());
	}

	@Test
	public void onErrorPassesExtraOnlyForMinus1005AndDropsMinus38() {
		player.mediaPlayer = new MediaPlayer();
		player.setOnVideoErrorListener((mp, code) -> heard.add(String.valueOf(code)));

		// -38 is dropped: onError returns false and the listener is not called.
		assertFalse(player.onError(player.mediaPlayer, -38, 0));
		// The listener gets the extra when it is -1005 and the what code otherwise, so 100 here
		// and not -110.
		player.onError(player.mediaPlayer, 1, -1005);
		player.onError(player.mediaPlayer, 100, -110);

		assertEquals("[-1005, 100]", heard.toString());
	}
}
