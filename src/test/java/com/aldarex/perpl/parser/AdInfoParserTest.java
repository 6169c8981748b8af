/*
 * Tests that AdInfoParser turns the VAST document built by AdServerStub.vast into AdInfos. The
 * cases are every getter on a full document, the defaults for an icon that is not there, a
 * document without Icons, one without an ad id, and the problem flag for a broken document or one
 * without MediaFiles.
 */
package com.aldarex.perpl.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldarex.perpl.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdInfoParserTest {
	/**
	 * Every tracking URL of ad-7 is this prefix followed by the event name.
	 */
	private static final String TRACK = "http://imp.videoads.example/t?ad=ad-7&e=";

	@Test
	public void parseFillsEveryGetterFromTheDocument() {
		AdInfos infos = new AdInfoParser(AdServerStub.vast("ad-7")).parse();

		assertFalse(infos.isParsingProblemOccured());
		assertEquals("ad-7", infos.getAdId());
		assertEquals("Perpl ad ad-7", infos.getAdTitle());
		assertEquals("http://imp.videoads.example/err?ad=ad-7", infos.getErrorUrl());
		assertEquals(TRACK + "impression", infos.getImpressionTag());
		assertEquals("00:00:08", infos.getAdDuration());
		assertEquals("00:00:05", infos.getAdSkipOffset());
		assertEquals("http://cdn.videoads.example/video/ad-7.mp4", infos.getMediaFileUrl());
		assertEquals("1280", infos.getMediaFileWidth());
		assertEquals("720", infos.getMediaFileHeight());

		assertEquals(TRACK + "start", infos.getStartTag());
		assertEquals(TRACK + "firstQuartile", infos.getQuarterTag(1));
		assertEquals(TRACK + "midpoint", infos.getQuarterTag(2));
		assertEquals(TRACK + "thirdQuartile", infos.getQuarterTag(3));
		// Quarter times are quarters of the 00:00:08 duration in milliseconds: 8000 / 4 gives
		// 2000, then 4000, then 6000.
		assertEquals(2000, infos.getQuarterTime(1));
		assertEquals(4000, infos.getQuarterTime(2));
		assertEquals(6000, infos.getQuarterTime(3));
		assertEquals(TRACK + "complete", infos.getEndTag());
		assertEquals(TRACK + "skip", infos.getSkipTag());
		assertEquals(TRACK + "progress", infos.getChargeTag());
		assertEquals(6500, infos.getChargeTime());

		assertTrue(infos.isIconsAvailable(100));
		// Icon times go through CommonUtils.getOffsetTime, so the offset and duration attributes
		// come back as 1000 and 8000 ms.
		assertEquals(1000, infos.getIconOffSetTime(100));
		assertEquals(8000, infos.getIconDurationTime(100));
		assertEquals("160", infos.getIconWidth(100));
		assertEquals("60", infos.getIconHeight(100));
		assertEquals("20", infos.getIconXPosition(100));
		assertEquals("620", infos.getIconYPosition(100));
		assertEquals("icon 100", infos.getIconStaticTitle(100));
		assertEquals("http://cdn.videoads.example/img/icon100.png", infos.getIconStaticResourceUrl(100));
		assertEquals("http://www.videoads.example/icon100", infos.getIconStaticThroughUrl(100));
		assertEquals(TRACK + "icon100", infos.getIconStaticTrackingUrl(100));
		// The landing URL is the click-through of icon 100, the click icon.
		assertEquals("http://www.videoads.example/icon100", infos.getLandingUrl());
		// 505 is one of the 5NN skip counter icons.
		assertEquals("http://cdn.videoads.example/img/skip_05.png", infos.getIconStaticResourceUrl(505));
		assertEquals("http://cdn.videoads.example/img/thumb.png", infos.getThubmnailStaticResourceUrl());
	}

	@Test
	public void anIconThatIsNotThereGivesTheDefaults() {
		AdInfos infos = new AdInfoParser(AdServerStub.vast("ad-7")).parse();

		// 506 is not in the document, so IconInfoParser returns its fallbacks: -1 for a time, "0"
		// for a size and "" for a child text.
		assertFalse(infos.isIconsAvailable(506));
		assertEquals(-1, infos.getIconOffSetTime(506));
		assertEquals("0", infos.getIconWidth(506));
		assertEquals("", infos.getIconStaticResourceUrl(506));
	}

	@Test
	public void aDocumentWithoutIconsStillParsesTheLaterParts() {
		// With the Icons block removed, the rest of the document must still parse: no problem
		// flag, no icons, and the thumbnail still read.
		String xml = AdServerStub.vast("ad-7").replaceAll("<Icons>.*</Icons>", "");
		AdInfos infos = new AdInfoParser(xml).parse();

		assertFalse(infos.isParsingProblemOccured());
		assertFalse(infos.isIconsAvailable(100));
		assertEquals("http://cdn.videoads.example/img/thumb.png", infos.getThubmnailStaticResourceUrl());
	}

	@Test
	public void noAdIdGivesMinusOneWithoutAProblem() {
		// vast(null) builds the document without an ad id; the id then reads as "-1", and that
		// alone is not a parsing problem.
		AdInfos infos = new AdInfoParser(AdServerStub.vast(null)).parse();

		assertEquals("-1", infos.getAdId());
		assertFalse(infos.isParsingProblemOccured());
	}

	@Test
	public void aBrokenDocumentOrAMissingMediaFileIsAProblem() {
		// An unclosed document and a document without MediaFiles must both set the problem flag.
		assertTrue(new AdInfoParser("<VAST><Ad id=\"1\">").parse().isParsingProblemOccured());
		String noMedia = AdServerStub.vast("ad-7").replaceAll("<MediaFiles>.*</MediaFiles>", "");
		assertTrue(new AdInfoParser(noMedia).parse().isParsingProblemOccured());
	}
}
