package com.norlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.norlalia.AppsBuilderApplication.ABResult;
import com.norlalia.Other.MessageBar;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;

public class UtilitiesTest extends AppTestBase {

	@Test
	public void mailingListRetriesAnInvalidEmailThenRegistersAValidOne() throws Exception {
		Activity activity = host();
		app.mailingList(activity, result::set);
		assertEquals("Join our mailing list", text(activity, R.id.message));
		((EditText) activity.findViewById(R.id.username)).setText("not-an-email");
		activity.findViewById(R.id.yes).performClick();
		assertEquals("Please insert a valid email.", text(activity, R.id.mbMessage));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login).getVisibility());
		assertFalse(app.getMailingListRegistered());
		((EditText) activity.findViewById(R.id.username)).setText("reader@example.com");
		activity.findViewById(R.id.yes).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.login).getVisibility());
		activity.findViewById(R.id.mbButton).performClick(); // the retry bar
		assertNull(result.get());
		activity.findViewById(R.id.mbButton).performClick(); // the thanks bar
		assertEquals(ABResult.SUCCESS, result.get());
		Activity again = host();
		app.mailingList(again, r -> result.set(ABResult.FAILED));
		assertNull(again.findViewById(R.id.login));
		assertEquals(ABResult.FAILED, result.get());
	}

	@Test
	public void mailingListNoCallsBackAndIsNotAskedAgain() {
		Activity activity = host();
		app.mailingList(activity, result::set);
		activity.findViewById(R.id.no).performClick();
		assertNull(activity.findViewById(R.id.login));
		assertEquals(ABResult.SUCCESS, result.get());
		assertTrue(app.getMailingListRegistered());
	}

	@Test
	public void promoPopupShowsTheServerMessageUntilOk() throws Exception {
		Activity activity = host();
		app.promoPopup(activity, result::set);
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		View popup = activity.findViewById(R.id.promopopupContainer);
		assertEquals(View.VISIBLE, popup.getVisibility());
		WebView webView = activity.findViewById(R.id.content);
		assertEquals(app.getServer(), shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("New offers every week."));
		assertEquals("OK", text(activity, R.id.mbButton));
		assertNull(result.get());
		activity.findViewById(R.id.mbButton).performClick();
		assertEquals(View.INVISIBLE, popup.getVisibility());
		assertEquals(ABResult.SUCCESS, result.get());
	}

	@Test
	public void promoPopupWithAnEmptyMessageCallsBackAtOnce() throws Exception {
		Activity activity = host();
		app.setAppId(activity, 2);
		app.promoPopup(activity, result::set);
		waitFor(() -> result.get() != null);
		assertNull(activity.findViewById(R.id.promopopupContainer));
	}

	@Test
	public void appLoginRetriesWrongCredentialsThenStoresTheProfile() throws Exception {
		Activity activity = host();
		View container = activity.findViewById(android.R.id.content);
		JSONObject json = new JSONObject("{\"pageoption\":{\"auth\":{}}}");
		app.checkAuthApp(activity, container, json, result::set, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, container.getVisibility());
		((EditText) activity.findViewById(R.id.username)).setText("demo");
		((EditText) activity.findViewById(R.id.password)).setText("wrong");
		activity.findViewById(R.id.yes).performClick();
		waitFor(() -> "Wrong username or password.".equals(text(activity, R.id.mbMessage)));
		assertNull(result.get());
		((EditText) activity.findViewById(R.id.password)).setText("demo");
		activity.findViewById(R.id.yes).performClick();
		waitFor(() -> result.get() != null);
		assertEquals(ABResult.SUCCESS, result.get());
		assertEquals(View.VISIBLE, container.getVisibility());
		assertEquals("Demo User", new JSONObject(app.getUserProfile(activity)).getString("name"));
		assertTrue(app.getButtonLogoutEnabled(activity));
		assertNotEquals(-1, app.getTimeoutAuthentication(activity));
		app.checkAuthApp(activity, container, json, r -> result.set(ABResult.FAILED), true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ABResult.FAILED, result.get()); // counting with a stored profile: no form
		app.checkAuthApp(activity, container, json, result::set, false);
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.no).performClick();
		assertEquals(ABResult.FAILED, result.get());
		assertNull(activity.findViewById(R.id.login));
	}

	@Test
	public void messageBarHidesOnItsButtonOrByItselfAndCallsTheListener() {
		Activity activity = host();
		AtomicBoolean clicked = new AtomicBoolean();
		new MessageBar(activity, true).show("Saved", "UNDO", -1, () -> clicked.set(true));
		assertEquals("Saved", text(activity, R.id.mbMessage));
		assertEquals("UNDO", text(activity, R.id.mbButton));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(clicked.get());
		activity.findViewById(R.id.mbButton).performClick();
		assertTrue(clicked.get());
		assertNull(activity.findViewById(R.id.mbMessage));
		new MessageBar(activity, false).show("Gone soon", "OK", -1, () -> clicked.set(false));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(clicked.get());
		assertNull(activity.findViewById(R.id.mbMessage));
	}

	@Test
	public void helpersReadTheAppJsonNetworkAndBluetooth() throws Exception {
		Activity activity = host();
		assertEquals("Norlalia", new JSONObject(Utilities.getCacheJsonFile(activity)).getString("name"));
		assertTrue(Utilities.getMailingListEnabled(activity).getBoolean("enable"));
		assertTrue(Utilities.isNetworkAvailable(activity));
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(Utilities.isNetworkAvailable(activity));
		AtomicReference<Boolean> on = new AtomicReference<Boolean>();
		Utilities.verifyBluetooth(activity, on::set);
		assertFalse(on.get());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Utilities.verifyBluetooth(activity, on::set);
		assertTrue(on.get());
	}
}
