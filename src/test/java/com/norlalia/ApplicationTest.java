/*
 * Exercises the application's stored state: where the app JSON is read from, the category tree,
 * the server URL and one-shot feeds, and the flags kept in shared preferences. Each test starts
 * from host, so the app id is 1 and the static JSON cache is empty.
 */
package com.norlalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.norlalia.AppsBuilderApplication.ABResult;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ApplicationTest extends AppTestBase {

	/**
	 * The category path is passed as an ArrayList of indexes, so the varargs are copied into one.
	 */
	private static ArrayList<Integer> tree(Integer... path) {
		return new ArrayList<Integer>(Arrays.asList(path));
	}

	@Test
	public void appJsonComesFromMemoryThenThePreferenceThenTheAsset() throws Exception {
		Activity activity = host();
		JSONObject shipped = AppsBuilderApplication.getJsonApp(activity);
		assertEquals("Norlalia", shipped.getString("name"));
		assertTrue(AppsBuilderApplication.hasBeacons(activity));
		assertEquals(ABResult.SUCCESS, app.checkForIntegrity(activity, shipped));
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"name\":\"Stored\",\"beacons\":[]}"));
		// hasBeacons turns false as soon as the new JSON is stored, without clearing the cache.
		assertFalse(AppsBuilderApplication.hasBeacons(activity));
		// With the cache cleared, the next read comes from the stored preference, which takes
		// precedence over the shipped asset.
		resetStatics();
		assertEquals("Stored", AppsBuilderApplication.getJsonApp(activity).getString("name"));
		// The stored JSON, which holds only a name and beacons, fails the integrity check, and so
		// does null.
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, AppsBuilderApplication.getJsonApp(activity)));
		assertEquals(ABResult.FAILED, app.checkForIntegrity(activity, null));
		activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().putString("json", "{broken").commit();
		resetStatics();
		// An unparsable stored value gives null rather than falling back to the asset.
		assertNull(AppsBuilderApplication.getJsonApp(activity));
	}

	@Test
	public void categoryTreeFindsAndReplacesChildren() throws Exception {
		Activity activity = host();
		assertEquals("Local news", AppsBuilderApplication.getABCategory(activity, tree(0, 0)).getString("title"));
		// A path past the end at either level gives null, not an exception.
		assertNull(AppsBuilderApplication.getABCategory(activity, tree(1, 0)));
		assertNull(AppsBuilderApplication.getABCategory(activity, tree(5)));
		// Replaces the children under path [1]; afterwards [1, 0] finds the added entry.
		app.addContentToTree(activity, tree(1), new JSONArray("[{\"title\":\"Shop\"}]"));
		assertEquals("Shop", AppsBuilderApplication.getABCategory(activity, tree(1, 0)).getString("title"));
	}

	@Test
	public void releaseServerIsTheBaseUrlAndFeedsAreReadOnce() throws Exception {
		Activity activity = host();
		app.setServer(activity, "http://elsewhere/");
		// In release mode the URL just set is ignored and the local server's base URL is still
		// returned.
		assertEquals("http://127.0.0.1:8089/", app.getServer());
		String key = app.setNextFeed(activity, new JSONObject("{\"feed\":\"news\"}"));
		assertEquals("news", app.getFeed(activity, key).getString("feed"));
		// Reading a feed by its key also removes the key from the preferences, so each feed can be
		// read only once.
		assertFalse(activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE).contains(key));
	}

	@Test
	public void storedFlags() throws Exception {
		Activity activity = host();
		app.setButtonLogout(activity, true, true);
		assertTrue(app.getButtonLogoutEnabled(activity) && app.isButtonMenuLogoutHome(activity));
		app.checkForAuth(activity);
		assertTrue(app.getButtonLogoutEnabled(activity));
		AppsBuilderApplication.setJsonApp(activity, new JSONObject("{\"pageoption\":{}}"));
		app.checkForAuth(activity);
		// An empty pageoption turns the stored logout flag off, while the shipped JSON keeps it
		// on.
		assertFalse(app.getButtonLogoutEnabled(activity));
		// isFirstStart answers true only on its first call.
		assertTrue(app.isFirstStart(activity));
		assertFalse(app.isFirstStart(activity));
		app.setUserProfile(activity, "{}");
		// An empty JSON object counts as no profile; an object with content counts as a profile.
		assertFalse(app.enabledUserProfile(activity));
		app.setUserProfile(activity, "{\"id\":1}");
		assertTrue(app.enabledUserProfile(activity));
	}
}
