/*
 * Launches the real launcher activity against the local API server. It follows the release-mode
 * start with device registration, the login and mailing-list forms up to the promo popup, the
 * push-intent path, and an app JSON that fails the integrity check.
 */
package com.norlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppsBuilderMainTest extends AppTestBase {

	private Activity launch(Intent intent) {
		return Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
	}

	@Test
	public void startRunsInitInReleaseModeAndRegistersTheDeviceOnce() throws Exception {
		final Activity activity = launch(null);
		app = (AppsBuilderApplication) activity.getApplication();
		assertFalse(AppsBuilderApplication.isDemoApp());
		assertEquals(1, AppsBuilderApplication.getAppId());
		assertEquals("http://127.0.0.1:8089/", app.getServer());
		// Registration runs on a background thread, so the test waits until an id is stored.
		waitFor(() -> !AppsBuilderApplication.getAppsBuilderId(activity).isEmpty());
		String id = AppsBuilderApplication.getAppsBuilderId(activity);
		// A second launch, with an id already stored, must not register again, so after a pause
		// the id is unchanged.
		launch(null);
		Thread.sleep(300);
		assertEquals(id, AppsBuilderApplication.getAppsBuilderId(activity));
	}

	@Test
	public void startUpChainLogsInThenReachesThePromoPopupOnceTheMailingListIsAnswered() throws Exception {
		final Activity activity = launch(null);
		// The login form hides the main container until the login succeeds.
		assertEquals(View.GONE, activity.findViewById(R.id.container).getVisibility());
		((EditText) activity.findViewById(R.id.username)).setText("demo");
		((EditText) activity.findViewById(R.id.password)).setText("demo");
		activity.findViewById(R.id.yes).performClick();
		// The mailing-list form is reached through the same ids as the login form: message,
		// username and yes.
		waitFor(() -> "Join our mailing list".equals(text(activity, R.id.message)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
		((EditText) activity.findViewById(R.id.username)).setText("reader@example.com");
		activity.findViewById(R.id.yes).performClick();
		// No wait is needed here, because the thanks bar is already shown when the click returns.
		assertEquals("Thanks for joining!", text(activity, R.id.mbMessage));
		activity.findViewById(R.id.mbButton).performClick();
		// Tapping the bar lets the chain go on to the promo popup, whose page is loaded into a
		// WebView.
		waitFor(() -> activity.findViewById(R.id.promopopupContainer) != null);
		WebView webView = activity.findViewById(R.id.content);
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Welcome to Norlalia"));
	}

	@Test
	public void pushIntentShowsItsText() {
		Activity activity = launch(new Intent().putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Sale today"));
		assertEquals("Sale today", text(activity, R.id.mbMessage));
		// The start-up chain does not run in push mode, so no login form ever hides the container.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.container).getVisibility());
	}

	@Test
	public void appJsonWithoutCategoriesStopsTheStartWithAMessage() throws Exception {
		// The JSON is stored through a throwaway activity before the launch, so the launcher reads
		// it instead of the shipped asset.
		AppsBuilderApplication.setJsonApp(Robolectric.setupActivity(Activity.class), new JSONObject("{\"categories\":[]}"));
		Activity activity = launch(null);
		assertEquals("The app content could not be loaded.", text(activity, R.id.mbMessage));
		// The start stops before authentication, so no login view is added.
		assertEquals(null, activity.findViewById(R.id.login));
	}
}
