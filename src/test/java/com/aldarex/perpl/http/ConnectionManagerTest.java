/*
 * Tests ConnectionManager against the AdServerStub server: a finished request reaches the
 * RequestStateListener as its request code and body, a request runs off the calling thread,
 * clearTask cancels it, and with no active network the listener gets error -100 at once. Each
 * listener call becomes one string in heard, so the assertions compare text.
 */
package com.aldarex.perpl.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.aldarex.perpl.AdHostTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class ConnectionManagerTest extends AdHostTest {
	/**
	 * One entry per listener call, in arrival order: "code body" for a finished request, "error
	 * code" for a failure.
	 */
	private final List<String> heard = new ArrayList<String>();

	private ConnectionManager manager() {
		ConnectionManager manager = new ConnectionManager(RuntimeEnvironment.getApplication());
		manager.setOnConnectionStateListener(new ConnectionManager.RequestStateListener() {
			@Override
			public void onRequestFinished(int requestCode, String result) {
				heard.add(requestCode + " " + result);
			}

			@Override
			public void onRequestError(String errorCode, String errorMessage) {
				heard.add("error " + errorCode);
			}
		});
		return manager;
	}

	@Test
	public void aRequestReachesTheListenerWithBodyAndCode() throws Exception {
		ConnectionManager manager = manager();

		manager.sendDataRequest(7, "http://imp.videoads.example/pp?s=9", null);
		// The answer arrives asynchronously, so the looper is advanced until the listener has been
		// called.
		await(() -> !heard.isEmpty());

		// The answer for s=9 is a VAST document whose Ad id is 9, preceded here by the request
		// code 7.
		assertTrue(heard.get(0), heard.get(0).startsWith("7 <VAST") && heard.get(0).contains("<Ad id=\"9\">"));
		assertTrue(manager.isClearTask());
	}

	@Test
	public void aRequestDoesNotBlockTheCallerAndClearTaskCancelsIt() throws Exception {
		ConnectionManager manager = manager();
		// A loopback socket bound with a backlog of one that never accepts or answers, so the
		// request stays open.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long begun = System.currentTimeMillis();
			manager.sendDataRequest(7, "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/", null);
			// Finishing under 5 s shows that sendDataRequest returns before the connection is
			// answered.
			assertTrue(System.currentTimeMillis() - begun < 5000);

			manager.clearTask();
		}
		// The first task in the list is the one just sent; a cancelled task still reaches FINISHED
		// once its background work returns.
		NetworkTask task = (NetworkTask) manager.arrayTaskList.get(0);
		await(() -> task.getStatus() == AsyncTask.Status.FINISHED);

		assertTrue(task.isCancelled());
		assertTrue(heard.isEmpty());
	}

	@Test
	public void offlineGivesMinus100() {
		Context context = RuntimeEnvironment.getApplication();
		// With no active network the error arrives synchronously, with no await, and no request
		// reaches the server.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		manager().sendDataRequest(7, "http://imp.videoads.example/pp?s=9", null);

		assertEquals("[error -100]", heard.toString());
		assertTrue(server.requests.isEmpty());
	}
}
