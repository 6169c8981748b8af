package com.aldarex.perpl.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the ad server and its image/video CDN, which cannot be had here; for tests only.
 * An HttpServer on 127.0.0.1 that stands behind the http.proxyHost/http.proxyPort settings, so
 * the library's fixed *.videoads.example URLs reach it unchanged. It answers /pp with a VAST
 * document built from the request (slot s = Ad id; no s, no Ad), an image path with a small PNG
 * (as application/octet-stream, which URL.getContent() hands back as a stream) and any other
 * path with an empty 200. Every request is recorded as host + path + "?" + query.
 * HTTPS requests go through a CONNECT tunnel set as https.proxyHost/https.proxyPort to an
 * HttpsServer with the same answers, whose throwaway certificate for the two ad hosts is made by
 * the JDK's keytool and trusted through HttpsURLConnection's default socket factory.
 */
public class AdServerStub {
	public static final String MEDIA_HOST = "http://cdn.videoads.example";
	public static final String TRACK_HOST = "http://imp.videoads.example";
	public static final int SKIP_SECONDS = 5;

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** The recorded requests that came over TLS. */
	public final List<String> secureRequests = Collections.synchronizedList(new ArrayList<String>());
	/** How long each answer waits, as on a slow network; 0 unless a test sets it. */
	public volatile long answerDelay = 0;
	private final HttpServer server;
	private final HttpsServer secureServer;
	private final ServerSocket tunnel;
	private final byte[] png;
	private static SSLContext tls;

	public AdServerStub() throws IOException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
		png = image.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secureServer.createContext("/", this::handle);
		secureServer.start();
		tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(this::acceptTunnels);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
	}

	public void stop() {
		server.stop(0);
		secureServer.stop(0);
		try {
			tunnel.close();
		} catch (IOException ignored) {
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
	}

	/** A key pair and self-signed certificate for imp. and dev.videoads.example, made once. */
	private static synchronized SSLContext tls() throws IOException {
		if (tls == null) {
			try {
				File store = File.createTempFile("stub", ".p12");
				store.delete();
				store.deleteOnExit();
				String password = UUID.randomUUID().toString();
				Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
						"-alias", "stub", "-keyalg", "EC", "-dname", "CN=videoads.example", "-validity", "2",
						"-ext", "SAN=dns:imp.videoads.example,dns:dev.videoads.example", "-storetype", "PKCS12",
						"-keystore", store.getPath(), "-storepass", password).inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				KeyStore keys = KeyStore.getInstance("PKCS12");
				try (InputStream in = new FileInputStream(store)) {
					keys.load(in, password.toCharArray());
				}
				KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keyManagers.init(keys, password.toCharArray());
				TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagers.init(keys);
				tls = SSLContext.getInstance("TLS");
				tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			} catch (GeneralSecurityException | InterruptedException e) {
				throw new IOException(e);
			}
		}
		return tls;
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	private void acceptTunnels() {
		while (true) {
			try {
				Socket client = tunnel.accept();
				daemon(() -> relay(client));
			} catch (IOException closed) {
				return;
			}
		}
	}

	/** Answers a CONNECT as a proxy does, then relays the bytes both ways to the HttpsServer. */
	private void relay(Socket client) {
		try (Socket from = client; Socket to = new Socket(InetAddress.getLoopbackAddress(), secureServer.getAddress().getPort())) {
			InputStream in = from.getInputStream();
			for (int last = 0; last != 0x0d0a0d0a; ) {
				int read = in.read();
				if (read < 0) {
					return;
				}
				last = (last << 8) | read;
			}
			from.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			daemon(() -> copy(to, from));
			copy(from, to);
		} catch (IOException ignored) {
		}
	}

	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException ignored) {
		}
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
		if (exchange instanceof HttpsExchange) {
			secureRequests.add(host + uri.getRawPath() + "?" + query);
		}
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
