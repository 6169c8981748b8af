package com.aldarex.perpl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the ad server and its image/video CDN, which cannot be had here; for tests only.
 * An HttpServer on 127.0.0.1 that stands behind the http.proxyHost/http.proxyPort settings, so
 * the library's fixed *.videoads.example URLs reach it unchanged. It answers /pp with a VAST
 * document built from the request (slot s = Ad id; no s, no Ad), an image path with a small PNG
 * (as application/octet-stream, which URL.getContent() hands back as a stream) and any other
 * path with an empty 200. Every request is recorded as host + path + "?" + query.
 */
public class AdServerStub {
	public static final String MEDIA_HOST = "http://cdn.videoads.example";
	public static final String TRACK_HOST = "http://imp.videoads.example";
	public static final int SKIP_SECONDS = 5;

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** How long each answer waits, as on a slow network; 0 unless a test sets it. */
	public volatile long answerDelay = 0;
	private final HttpServer server;
	private final byte[] png;

	public AdServerStub() throws IOException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
		png = image.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The recorded requests whose host + path starts with the prefix, in order. */
	public List<String> requests(String prefix) {
		List<String> found = new ArrayList<String>();
		synchronized (requests) {
			for (String request : requests) {
				if (request.startsWith(prefix)) {
					found.add(request);
				}
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		requests.add(host + uri.getRawPath() + "?" + query);
		try {
			Thread.sleep(answerDelay);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}

		byte[] body = new byte[0];
		String type = "text/plain";
		if (uri.getRawPath().equals("/pp")) {
			body = vast(parameter(query, "s")).getBytes("UTF-8");
			type = "text/xml; charset=UTF-8";
		} else if (uri.getRawPath().endsWith(".png")) {
			body = png;
			type = "application/octet-stream";
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String parameter(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return null;
	}

	/** A VAST document for the Ad id, or one with no Ad when adId is null. */
	public static String vast(String adId) {
		if (adId == null) {
			return "<VAST version=\"3.0\"></VAST>";
		}
		String track = TRACK_HOST + "/t?ad=" + adId + "&amp;e=";
		StringBuilder xml = new StringBuilder("<VAST version=\"3.0\"><Ad id=\"" + adId + "\"><InLine>"
				+ "<AdTitle>Perpl ad " + adId + "</AdTitle>"
				+ "<Error>" + TRACK_HOST + "/err?ad=" + adId + "</Error>"
				+ "<Impression>" + track + "impression</Impression>"
				+ "<Creatives><Creative><Linear skipoffset=\"00:00:0" + SKIP_SECONDS + "\">"
				+ "<Duration>00:00:08</Duration><TrackingEvents>");
		for (String event : new String[] {"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip"}) {
			xml.append("<Tracking event=\"").append(event).append("\">").append(track).append(event).append("</Tracking>");
		}
		xml.append("<Tracking event=\"progress\" offset=\"00:00:06.500\">").append(track).append("progress</Tracking>")
				.append("</TrackingEvents><VideoClicks><ClickThrough>http://www.videoads.example/landing</ClickThrough>")
				.append("<ClickTracking>").append(track).append("click</ClickTracking></VideoClicks>")
				.append("<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"1280\" height=\"720\">")
				.append(MEDIA_HOST).append("/video/").append(adId).append(".mp4</MediaFile></MediaFiles><Icons>");
		// program, x, y, offset: 100 click, 200 brand, 300 info, 400 skip
		String[][] icons = {{"100", "20", "620", "00:00:01"}, {"200", "20", "20", "00:00:00"},
				{"300", "1100", "20", "00:00:02"}, {"400", "1100", "620", "00:00:05"}};
		for (String[] icon : icons) {
			xml.append(icon(icon[0], icon[1], icon[2], icon[3], MEDIA_HOST + "/img/icon" + icon[0] + ".png"))
					.append("<IconClicks><IconClickThrough>http://www.videoads.example/icon").append(icon[0])
					.append("</IconClickThrough><IconClickTracking>").append(track).append("icon").append(icon[0])
					.append("</IconClickTracking></IconClicks></Icon>");
		}
		for (int second = 1; second <= SKIP_SECONDS; second++) {
			xml.append(icon("50" + second, "1100", "620", "00:00:00", MEDIA_HOST + "/img/skip_0" + second + ".png")).append("</Icon>");
		}
		return xml.append("</Icons></Linear></Creative></Creatives>")
				.append("<Extensions><Extension><thumbnail>").append(MEDIA_HOST).append("/img/thumb.png</thumbnail></Extension></Extensions>")
				.append("</InLine></Ad></VAST>").toString();
	}

	private static String icon(String program, String x, String y, String offset, String image) {
		return "<Icon program=\"" + program + "\" title=\"icon " + program + "\" width=\"160\" height=\"60\" xPosition=\"" + x
				+ "\" yPosition=\"" + y + "\" offset=\"" + offset + "\" duration=\"00:00:08\">"
				+ "<StaticResource creativeType=\"image/png\">" + image + "</StaticResource>";
	}
}
