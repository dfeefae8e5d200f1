/*
 * Robolectric tests of the broadcast handler, which is reached only through static calls. Each
 * test first points it at the test application and activates it. The test then sends broadcasts on
 * that application and idles the main looper so they are delivered. Last, it reads back what the
 * handler kept, through JSONResponse, LastIntentAction and LastJSONResponseString.
 */
package com.sydato.broadcasthandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ATBroadcastHandlerTest {

	private Application app;

	/**
	 * Runs before every test, so each one starts from InitBroadcastHandler followed by Activate on
	 * the same application, whatever earlier tests left behind.
	 */
	@Before
	public void activate() {
		app = RuntimeEnvironment.getApplication();
		ATBroadcastHandler.InitBroadcastHandler(app);
		ATBroadcastHandler.Activate();
	}

	/**
	 * Sends what the machine sends: the running-info action with the payload under the
	 * running-info key. Idling the main looper delivers the broadcast before this returns, so the
	 * next read sees it.
	 */
	private void report(String json) {
		Intent i = new Intent(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO);
		i.putExtra(ATBroadcastHandler.ANPLUS_KEY_RUNNING_INFO, json);
		app.sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void runningInfoIsKeptWithTimestampAndReplacedByTheNext() throws Exception {
		// The kept value is the payload with a timestamp field added, and LastJSONResponseString
		// returns that same string.
		report("{\"speed\":8}");
		String kept = ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO);
		JSONObject json = new JSONObject(kept);
		assertEquals(8, json.getInt("speed"));
		assertTrue(json.has("timestamp"));
		assertEquals(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO, ATBroadcastHandler.LastIntentAction());
		assertEquals(kept, ATBroadcastHandler.LastJSONResponseString());

		// A second report replaces the first: speed is read back as 9, not 8.
		report("{\"speed\":9}");
		json = new JSONObject(ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO));
		assertEquals(9, json.getInt("speed"));
	}

	@Test
	public void machineInfoRequestEchoAndResponseAreKeptUnderTheirExtras() throws Exception {
		// The request is heard by the handler itself. Its echo holds only a timestamp, so the
		// object has exactly one field.
		ATBroadcastHandler.SendMachineInfoRequest();
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject echo = new JSONObject(ATBroadcastHandler.JSONResponse(ATBroadcastHandler.MACHINE_INFO_REQUEST));
		assertEquals(1, echo.length());
		assertTrue(echo.has("timestamp"));
		assertEquals(ATBroadcastHandler.MACHINE_INFO_REQUEST, ATBroadcastHandler.LastIntentAction());

		// The answer uses the running-info action but carries its payload under the
		// MACHINE_INFO_RESPONSE extra, so it is kept under that name. The running-info entry stays
		// "{}".
		Intent answer = new Intent(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO);
		answer.putExtra(ATBroadcastHandler.MACHINE_INFO_RESPONSE, "{\"model\":\"m1\"}");
		app.sendBroadcast(answer);
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject response = new JSONObject(ATBroadcastHandler.JSONResponse(ATBroadcastHandler.MACHINE_INFO_RESPONSE));
		assertEquals("m1", response.getString("model"));
		assertTrue(response.has("timestamp"));
		assertEquals("{}", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO));
	}

	@Test
	public void sendIntentBroadcastsTheActionWithTheNamedExtra() {
		ATBroadcastHandler.SendIntent(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_SETTING, ATBroadcastHandler.ANPLUS_KEY_RUNNING_CTRL);
		// With a null extra name the intent goes out with no extras at all, so getExtras is null.
		ATBroadcastHandler.SendIntent(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_SETTING, null);
		// The shadow records every broadcast sent on the application, in order, so index 0 is the
		// first SendIntent call.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(2, sent.size());
		assertEquals(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_SETTING, sent.get(0).getAction());
		assertTrue(sent.get(0).hasExtra(ATBroadcastHandler.ANPLUS_KEY_RUNNING_CTRL));
		assertEquals(null, sent.get(1).getExtras());
	}

	@Test
	public void shutdownStopsKeepingAndIsSafeBeforeActivate() {
		// After Shutdown a report is not kept, and reading it gives "{}".
		ATBroadcastHandler.Shutdown();
		report("{\"speed\":8}");
		assertEquals("{}", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO));

		// A Shutdown between InitBroadcastHandler and Activate does not stop the later Activate
		// from keeping reports.
		ATBroadcastHandler.InitBroadcastHandler(app);
		ATBroadcastHandler.Shutdown();
		ATBroadcastHandler.Activate();
		report("{\"speed\":8}");
		assertFalse("{}".equals(ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO)));
	}

	@Test
	public void unknownEventIsEmptyAndNonJsonPayloadIsKeptAsReceived() {
		// A name that was never kept gives "{}", and a payload that is not JSON is kept exactly as
		// sent, with no timestamp added.
		assertEquals("{}", ATBroadcastHandler.JSONResponse("never.sent"));
		report("speed 8");
		assertEquals("speed 8", ATBroadcastHandler.JSONResponse(ATBroadcastHandler.ACTION_ANPLUS_RUNNING_INFO));
	}
}
