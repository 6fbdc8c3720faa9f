/*
 * Covers the parts around the start-up chain. These are syncing the app JSON's beacons into the
 * SQLite table and loading images through the shared Volley ImageLoader from a loopback HTTP
 * server. They also include connecting the location client with a simulated GPS fix, and Facebook
 * login and logout against the local API server, with the offline message. Chain jobs report into
 * the inherited result reference through a method reference.
 */
package com.norlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.facebook.Session;
import com.norlalia.AppsBuilderApplication.ABResult;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ExtrasTest extends AppTestBase {

	@Test
	public void beaconsUpdateKnownIdsInsertNewOnesThenCheckBluetooth() throws Exception {
		Activity activity = host();
		app.beacons(activity, result::set);
		assertEquals(ABResult.SUCCESS, result.get());
		// Id 1 is already stored, so it is updated with the new message; id 7 is new, so it is
		// inserted even though it is disabled.
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[{\"id\":1,\"enabled\":true,\"message\":\"Changed\"},{\"id\":7,\"enabled\":false,\"uuid\":\"u7\"}]}"));
		// Cleared so the next assertion sees only this run's callback.
		result.set(null);
		app.beacons(activity, result::set);
		assertEquals(ABResult.SUCCESS, result.get());
		DBBeaconsAdapter db = new DBBeaconsAdapter(activity).open();
		Cursor c = db.getAllBeacons();
		// Two rows come back in _id order: the updated 1, then the inserted 7.
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals(1, c.getInt(c.getColumnIndex("_id")));
		assertEquals("Changed", c.getString(c.getColumnIndex("message")));
		c.moveToNext();
		assertEquals("u7", c.getString(c.getColumnIndex("uuid")));
		c.close();
		db.close();
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"beacons\":[]}"));
		result.set(null);
		// An empty beacons array still completes the job with SUCCESS.
		app.beacons(activity, result::set);
		assertEquals(ABResult.SUCCESS, result.get());
	}

	@Test
	public void imagesLoadFromALoopbackServerIntoTheCache() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 4 by 4 PNG encoded on the JVM side gives the server real image bytes to serve.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, which is read back to build the URL.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		images.start();
		try {
			String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/logo.png";
			Activity activity = host();
			AtomicReference<Bitmap> loaded = new AtomicReference<Bitmap>();
			ImageLoader loader = AppsBuilderApplication.getImageLoader(activity);
			loader.get(url, ImageLoader.getImageListener(new android.widget.ImageView(activity), 0, 0));
			// Width and height 0 match the unscaled request above, so this checks the entry it put
			// in the memory cache.
			waitFor(() -> loader.isCached(url, 0, 0));
			// The changed URL needs a fresh download, so a loaded bitmap shows that the request
			// went through the shared queue to the server.
			AppsBuilderApplication.addImageRequest(activity, new ImageRequest(url + "?again", loaded::set, 0, 0, Bitmap.Config.ARGB_8888, null));
			waitFor(() -> loaded.get() != null);
		} finally {
			// Stopped in finally, so a failed wait does not leave the port bound.
			images.stop(0);
		}
	}

	@Test
	public void locationClientIsConnectedWithTheDeviceLocation() {
		// Fine location is granted before the launch, because the location client reads the device
		// location.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity activity = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(45.46);
		location.setLongitude(9.19);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The launch alone must leave the client connected; its last location must then match the
		// simulated fix to within 1e-9 degrees.
		assertTrue(AppsBuilderApplication.getGoogleServicesLocationClient(activity).isConnected());
		Location last = AppsBuilderApplication.getGoogleServicesLocationClient(activity).getLastLocation();
		assertEquals(45.46, last.getLatitude(), 1e-9);
		assertEquals(9.19, last.getLongitude(), 1e-9);
	}

	@Test
	public void facebookLoginRegistersTheProfileAndLogoutClosesIt() throws Exception {
		Activity activity = host();
		// With id 123 and no token, the login reports SUCCESS through the callback before this
		// call returns.
		app.facebookLoginClicked(activity, "123", null, result::set);
		assertEquals(ABResult.SUCCESS, result.get());
		assertTrue(app.getFacebookAuthenticate());
		// The profile comes from the server in a background request, so the test waits for it.
		waitFor(() -> app.enabledUserProfile(activity));
		assertNotNull(new JSONObject(app.getUserProfile(activity)).getString("id"));
		AtomicReference<String> answer = new AtomicReference<String>();
		// logout clears the profile, the logout button and the Facebook session at once; the
		// server's answer arrives later.
		app.logout(activity, response -> answer.set(response._result));
		assertFalse(app.getFacebookAuthenticate());
		assertTrue(Session.getActiveSession().isClosed());
		assertFalse(app.enabledUserProfile(activity));
		assertFalse(app.getButtonLogoutEnabled(activity));
		waitFor(() -> answer.get() != null);
		assertEquals("ok", new JSONObject(answer.get()).getString("result"));
		// With no active network, the next login shows the offline message. Its callback, which
		// would set FAILED, is never called, so the result stays SUCCESS.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.facebookLoginClicked(activity, "123", null, r -> result.set(ABResult.FAILED));
		assertEquals("Check your internet connection", text(activity, R.id.mbMessage));
		assertEquals(ABResult.SUCCESS, result.get());
	}
}
