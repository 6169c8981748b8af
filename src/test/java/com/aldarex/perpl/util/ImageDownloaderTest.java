/*
 * Checks ImageDownloader against images served by AdServerStub: download puts a drawable into the
 * ImageView, and downloadBitmaps hands its listener a map with one entry per URL.
 */
package com.aldarex.perpl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.aldarex.perpl.AdHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ImageDownloaderTest extends AdHostTest {

	@Test
	public void downloadPutsTheBitmapIntoTheImageView() throws Exception {
		ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());

		new ImageDownloader(RuntimeEnvironment.getApplication()).download("http://cdn.videoads.example/img/thumb.png", imageView);
		// The download finishes off the calling thread, so the looper is advanced until the
		// drawable appears.
		await(() -> imageView.getDrawable() != null);

		// The served images are 4 pixels wide.
		assertEquals(4, imageView.getDrawable().getIntrinsicWidth());
	}

	@Test
	public void downloadBitmapsHandsOneEntryPerUrl() throws Exception {
		HashMap[] heard = new HashMap[1];
		ImageDownloader downloader = new ImageDownloader(RuntimeEnvironment.getApplication());
		downloader.setOnBitmapDownloadFinishListener(bitmaps -> heard[0] = bitmaps);

		downloader.downloadBitmaps(new ArrayList<String>(Arrays.asList(
				"http://cdn.videoads.example/img/icon100.png", "http://cdn.videoads.example/img/icon200.png")));
		await(() -> heard[0] != null);

		// The map is keyed by each URL's position in the list: 0 for icon100 and 1 for icon200.
		assertEquals(2, heard[0].size());
		assertEquals(4, ((Bitmap) heard[0].get(1)).getWidth());
		assertNotNull(heard[0].get(0));
	}
}
