package com.norlalia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.norlalia.Other.MessageBar;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The extension of the Android Application class
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback {

	/* ApplicationMode */
	public enum ABMode {
	    DEMO, RELEASE, PUSH
	}

	/* Result of a job */
	public enum ABResult {
	    SUCCESS, FAILED
	}

	/* The actions for screen specific broadcasts */
	public static final String AB_BEACONS_SERVICES = "com.norlalia.intent.action.beacons_services";
	public static final String AB_BROADCAST = "com.norlalia.intent.action.broadcast";
	public static final String AB_SERVICES = "com.norlalia.intent.action.services";
	/**
	 * Unlike the other actions, this one is not under the app's package prefix, so receivers must
	 * match this exact string.
	 */
	public static final String AB_SERVER_SERVICES = "com.appsbuilder" + ".intent.action.background_services";
	
	/* KEY for SharePreferences */
	public static final String AB_SHARED_PREFERENCES = "com.norlalia.AB_SHARED_PREFERENCES";
	
	/* Notification types */
	public static final int AB_NOTIFICATION_AUDIO = 0;
	public static final int AB_NOTIFICATION_PUSH = 1;

	/* Notification intents */
	public static final String AB_NOTIFICATION_PUSH_INTENT = "com.norlalia.PUSH_INTENT";
	
	/* AppsBuilder App MenuItems */
	public static final int MENU_LOGOUT = 16777201;
	public static final int MENU_PROFILE = 16777202;
	
	/**
	 * Simple request listener
	 */
	public interface OnJobCompleteListener {
		/**
		 * Callback
		 * 
		 * @param result
		 */
		public void callback(ABResult result);
	}
	
	/**
	 * Toggle Callback
	 */
	public interface OnSuccessListener {
		/**
		 * Callback
		 * 
		 * @param response
		 */
		public void callback(boolean response);
	}
	
	/**
	 * Authentication listener
	 */
	public interface OnABAuthListener {
		/**
		 * Callback
		 * 
		 * @param result
		 */
		public void onAuthListener(ABResult result);
	}
	
	/**
	 * Pull to refresh listener
	 */
	public interface ABSwipeToRefreshListener {
		/**
		 * Callback
		 */
		public void onRefresh();
	}
	
	/**
	 * Send Object
	 */
	static final class DownloadData {
		public Bundle _args = null;
		public String _result = null;
	}
	
	/**
	 * Simple Download listener
	 */
	public interface OnAsyncDownloadCompleteListener {
		/**
		 * Response callback
		 */
		public void onAsyncDownloadComplete(DownloadData response);
	}	
	
	/**
	 * Simple Download listener for Queue
	 */
	public interface OnAsyncDownloadQueueCompleteListener {
		/**
		 * Queue callback
		 */
		public void onAsyncDownloadComplete(Utilities.FileRequestQueue requestQueue);
	}
	
	/**
	 * Simple JSON Download listener
	 */
	public interface OnAsyncJSONDownloadCompleteListener {
		/**
		 * Response callback
		 */
		public void onAsyncDownloadComplete(JSONObject response);
	}
	
	/* Defining default cache for Images */
	private static final int MEMORY_CACHE = 1024 * 1024 * 4;
	
	/* Flag for a started Facebook session */
	public boolean facebookSessionStarted = false;
	
	/**
	 * Inizialing the values requested by the application
	 * 
	 * @param activity
	 * @param modeListener 
	 */
	public void init(Activity activity, AppsBuilderMain.OnABModeListener modeListener) {
	    Intent intent = activity.getIntent();
		// A push intent skips all setup below, so the layout flags, server, demo flag and APP_ID
		// keep their current values.
		if(intent.getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT) != null) {
		    modeListener.callback(ABMode.PUSH);
		} else {
	        /* Setting the navigation mode */
	        setAppLayoutTab(false);
	        
	        /* Setting if MenuDrawer has a fixed position */
	        setAppLayoutFixedMenu(false);
	        
	        /* Setting if MenuDrawer is from slide Tabs */
	        setAppLayoutTabSlide(false);
	        
	        /* Activating the Application landscape capabilities */
	        setNoLandscape(false);
	        
	        /* Setting the Demo mode */
	        setAppDemo(getString(R.string.demo).equals("1"));
	        
	        /* Setting the Demo/Release server for the API requests */
	        setServer(activity, null);
	
	        /* Setting the GPS feature */
	        setGpsEnabled(getString(R.string.gps).equals("1"));
	
	        /**
	         * Initialing the GPS live tracking
	         */
	        AppsBuilderExtra ab = new AppsBuilderExtra();
	        ab.initUserLocationRetrieve(activity, this);
	        
	        /* Registering device remotely */
	        Utilities.registerDevice(activity);
	        
	        /* Getting the application Id */
	        if(isDemoApp()) {
	            modeListener.callback(ABMode.DEMO);
	        } else {
	            // app_id must be numeric, or parseInt throws. APP_ID is set before the RELEASE
	            // callback so the listener can read it.
	            setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
	            modeListener.callback(ABMode.RELEASE);
	        }
		}
	}
	
	/**
	 * Check for iBeacons
	 * 
	 * @param activity
	 * @return
	 */
	public static boolean hasBeacons(Activity activity) {
		boolean hasBeacons = false;
		// True only when "beacons" is present and holds at least one entry.
		if (getJsonApp(activity).has("beacons")) {
			JSONArray beaconArray = getJsonApp(activity).optJSONArray("beacons");
			if (beaconArray.length() > 0) {
				hasBeacons = true;
			}
		}
		return hasBeacons;
	}
	
	/* Server for the API requests */
	private String server = null;
	
	/* Avoid landscape mode */
	private boolean noLandscape = false;

	/* Enable GPS */
	private boolean gpsEnabled = false;

	/* Global JSONObject */
	private static JSONObject jsonApp = null;

	/* App ID */
	private static int APP_ID = 0;

	/* Global JSONObject for Feeds */
	private JSONObject feeds = null;

	/* Tab layout flag */
	private boolean isLayoutTab = false;

	/* Fixed menu layout flag */
	private boolean isLayoutFixedMenu = false;
	
	/* Slide tab layout flag */
	private boolean isLayoutTabSlide = false;

	/* Demo flag */
	private static boolean demo;

	/* Volley imageRequester */
	private static RequestQueue requestImgQueue;

	/* Volley imageLoader */
	private static ImageLoader mImageLoader;
	private static ImageLoader.ImageCache mImageCache;

	/**
	 * Get MessageBar
	 * 
	 * @param activity
	 * @param noFinish
	 */
	public MessageBar getAbMessageBar(Activity activity, boolean noFinish) {
        return new MessageBar(activity, noFinish);
    }
 
	/**
	 * Get GoogleServices Location Client
	 * 
	 * @return
	 */
	public static LocationClient mLocationClient;
	public static LocationClient getGoogleServicesLocationClient(Context context) {
	    // The client is built only while the static field is null, and the method returns whatever
	    // that field holds afterwards.
	    if(mLocationClient == null) {
	        AppsBuilderExtra ab = new AppsBuilderExtra();
	        ab.setUserLocationRetrieve(context);
	    }
		return mLocationClient;
	}
	
	/**
	 * Set App Demo
	 * 
	 * @param param
	 */
	private void setAppDemo(boolean param) {
		// The flag is static, so isDemoApp works without an instance. It resets only with the
		// process.
		demo = param;
	}
	
	/**
	 * Check demo application
	 */
	public static boolean isDemoApp() {
		return demo;
	}

	/**
	 * This method is used to get instance of Volley Request Queue for images
	 * 
	 * @return requestImgQueue, instance of Volley RequestQueue
	 */
	public static RequestQueue getRequestImgQueue(Activity activity) {
		// Created once, with the first activity passed in. For example, a path_cache of "x/%s" and
		// an app_id of "42" give "x/42/images".
		if (requestImgQueue == null) {

			/* Create private directory for volley file cache */
			/* Calling the Volley RequestQueue constructor over a disk cache in that directory */
			requestImgQueue = new RequestQueue(new DiskBasedCache(new File(activity.getCacheDir(), String.format(
					activity.getString(R.string.path_cache),
					activity.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
			requestImgQueue.start();
		}
		/* Returning an existing RequestQueue */
		return requestImgQueue;
	}

	/**
	 * Add a request to the Volley request Queue for images
	 * 
	 * @param req
	 */
	public static void addImageRequest(Activity activity, ImageRequest req) {
		getRequestImgQueue(activity).add(req);
	}

	/**
	 * Getting instance of Volley ImageLoader
	 * 
	 * @param activity
	 * @return
	 */
	public static ImageLoader getImageLoader(Activity activity) {

		if (mImageLoader == null) {
			// The cache is given MEMORY_CACHE, which is 4 * 1024 * 1024 = 4194304. The loader and
			// the cache are created together, only on the first call.
			mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
			mImageLoader = new ImageLoader(getRequestImgQueue(activity), mImageCache);
		}
		return mImageLoader;
	}

	/**
	 * Stop Landscape mode
	 * 
	 * @return
	 */
	public boolean noLandscape() {
		return noLandscape;
	}

	/**
	 * Set Landscape mode
	 * 
	 * @param param
	 */
	public void setNoLandscape(boolean param) {
		noLandscape = param;
	}
	
	/**
	 * Set GPS preference
	 * 
	 * @param param
	 */
	private void setGpsEnabled(Boolean param) {
		gpsEnabled = param;
	}

	/**
	 * Get GPS preference
	 * 
	 * @return
	 */
	public boolean getGpsEnabled() {
		return gpsEnabled;
	}

	/**
	 * Set Button Menu Button preference
	 * 
	 * @param isEnabled
	 */
	public void setButtonLogout(Context activity, boolean isEnabled, boolean isSplashOnChange) {
		SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Both keys share one editor. Each commit writes synchronously, so the logout flag is
		// stored before the home flag.
		editor.putBoolean("auth_buttonMenuLogout", isEnabled).commit();
		editor.putBoolean("auth_buttonMenuLogoutHome", isSplashOnChange).commit();
	}

	/**
	 * Get Button Menu Button preference
	 * 
	 * @param activity
	 * @return
	 */
	public boolean getButtonLogoutEnabled(Context activity) {
		SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogout", false);
	}
	
	/**
	 * Get Button Menu Button preference
	 * @param activity 
	 * 
	 * @return
	 */
	public boolean isButtonMenuLogoutHome(Context activity) {
		SharedPreferences settings = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getBoolean("auth_buttonMenuLogoutHome", false);
	}

	/**
	 * Check the app appLayout
	 * 
	 * @return
	 */
	public boolean isAppLayoutTab() {
		return isLayoutTab;
	}

	/**
	 * Set if the MenuDrawer has a fixed position
	 * 
	 * @param param
	 */
	public void setAppLayoutFixedMenu(Boolean param) {
		isLayoutFixedMenu = param;
	}
	
	/**
	 * Check if the MenuDrawer has a fixed position
	 * 
	 * @return
	 */
	public boolean isAppLayoutFixedMenu() {
		return isLayoutFixedMenu;
	}
	
	/**
	 * Set the AppLayout
	 * 
	 * @param param
	 */
	public void setAppLayoutTab(Boolean param) {
		isLayoutTab = param;
	}
	
	/**
	 * Check if the tabs are from slide
	 * 
	 * @return
	 */
	public boolean isAppLayoutTabSlide() {
		return isLayoutTabSlide;
	}

	/**
	 * Set if AppLayoutFixedMenu AND AppLayoutTab are from slide
	 * 
	 * @param param
	 */
	public void setAppLayoutTabSlide(Boolean param) {
		isLayoutTabSlide = param;
	}

	/**
	 * Setting next authentication timeout
	 */
	public void setTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the moment of the call in milliseconds since the epoch. getTimeoutAuthentication
		// returns -1 until this has run once.
		editor.putLong("auth_timeout", new Date().getTime()).commit();
	}
	
	/**
	 * Getting next authentication timeout
	 * 
	 * @param context
	 * @return
	 */
	public long getTimeoutAuthentication(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getLong("auth_timeout", -1);
	}

	/**
	 * Check the first start and clear its flag
	 * 
	 * @param context
	 * @return
	 */
	public boolean isFirstStart(Context context) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		boolean firstStart = settings.getBoolean("first_start", true);
		// The flag is cleared on the first read, so only the first caller after install, or after
		// the preferences are cleared, gets true.
		if (firstStart)
			settings.edit().putBoolean("first_start", false).commit();
		return firstStart;
	}

	/**
	 * Set Appsbuilder Id
	 * 
	 * @param context
	 * @param abId
	 */
	public static void setAppsBuilderId(Context context, String abId) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("appsbuilderid", abId).commit();
	}

	/**
	 * Get Appsbuilder Id
	 * 
	 * @param context
	 * @return
	 */
	public static String getAppsBuilderId(Context context) {
		// Returns "" when no id has been stored.
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		return settings.getString("appsbuilderid", "");
	}
	
	/**
	 * Set new APP_ID
	 * 
	 * @param activity
	 * @param app_id
	 */
	public void setAppId(Activity activity, int app_id) {
		APP_ID = app_id;
	}

	/**
	 * App Request URL
	 * 
	 * @param activity
	 * @param url
	 */
	public void setServer(Activity activity, String url) {
		// A null or empty url falls back to the base URL resource. Whichever value is chosen is
		// also saved under "server".
		if (!TextUtils.isEmpty(url)) {
			server = url;
		} else {
			server = activity.getString(R.string.baseurl);
		}
		
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("server", server).commit();
	}

	/**
	 * App Request URL
	 * 
	 * @return
	 */
	public String getServer() {
		// In release mode the resource base URL always wins, even over a value saved by setServer.
		// Only demo mode uses the in-memory server, then the saved "server" key, then the resource
		// URL.
		if(!isDemoApp()) {
			server = getString(R.string.baseurl);
		} else if(server == null) {
			SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
			server = settings.getString("server", getString(R.string.baseurl));
		}
		return server;
	}
	
	/**
	 * Get APP_ID
	 */
	public static int getAppId() {
		return APP_ID;
	}

	/**
	 * Setting the next feeds
	 * 
	 * @param activity
	 * @param feeds
	 */
	public String setNextFeed(Activity activity, JSONObject feeds) {
		/* Creating unique key */
		String key = String.valueOf(System.currentTimeMillis());

		try {
			/* Setting up next position */
			activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().putString(key, feeds.toString()).commit();
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// The key is the current time in milliseconds, so two calls within the same millisecond
		// share a key and the later feeds replace the earlier ones. Callers must hand this key to
		// getFeed to read the feeds back.
		return key;
	}

	/**
	 * Get the default feeds
	 * 
	 * @param activity
	 * @param key
	 * @return
	 */
	public JSONObject getFeed(Activity activity, String key) {
		/**
		 * Get the default feeds
		 */
		String sFeeds = activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString(key, "");
		// The key is removed as soon as it is read, so each stored feed can be read once. A second
		// read gets "", fails to parse, and the method then returns whatever the feeds field last
		// held.
		activity.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).edit().remove(key).commit();
		/**
		 * Prepare and return JSONObject
		 */
		try {
			feeds = new JSONObject(sFeeds);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return feeds;
	}

	/**
	 * Set the JSONObject
	 * 
	 * @param context
	 * @param param
	 */
	public static void setJsonApp(Context context, JSONObject param) {
		/* Saving category into the Application */
		jsonApp = param;
		
		/* Saving the JSONObject into the preferences */
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// param must not be null. The in-memory copy is replaced before the preferences are
		// written.
		editor.putString("json", param.toString()).commit();
	}

	/**
	 * Get the JSONObject
	 * 
	 * @param context
	 * @return
	 */
	public static JSONObject getJsonApp(Context context) {
		/* Restoring category from the Cache */
		if (jsonApp == null) {
			/* Reading JSONObject from shared preferences */
			String sJsonApp = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString("json", "");
			/* Restoring JSONObject from localy or default cache file */
			if (TextUtils.isEmpty(sJsonApp)) {
				// Preferences take priority; the cache file is read only when no "json" string is
				// stored.
				sJsonApp = Utilities.getCacheJsonFile(context);
			}
			/* Restoring JSONObject */
			try {
				// If parsing fails, jsonApp stays null, null is returned, and the next call tries
				// the same sources again. A parsed object is written back to the preferences only
				// while APP_ID is not 0, its initial value.
				jsonApp = new JSONObject(sJsonApp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			/* Setting the updated JSONObject into AB_SHARED_PREFERENCES */
			if(getAppId() != 0 && jsonApp != null) setJsonApp(context, jsonApp);
		}
		return jsonApp;
	}

	/**
	 * Set Facebook authentication
	 * 
	 * @param authentication
	 */
	public void setFacebookPreferences(boolean authentication) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("facebookAuth", authentication).commit();
	}

	/**
	 * Get Facebook authentication
	 * 
	 * @return
	 */
	public boolean getFacebookAuthenticate() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("facebookAuth", false);
	}

	/* AdvWebView */
	private static WebView advWebView;
	/**
	 * Gets the AdvWebView
	 * 
	 * @return advWebView
	 */
	public WebView getAdvWebView() {
	    return advWebView;
	}
	
	/**
	 * Sets the AdvWebView
	 * 
	 * @param webview
	 */
	public void setAdvWebView(WebView webview) {
		advWebView = webview;
	}
	
	/**
	 * Set isMailingList Registered authentication
	 * 
	 * @param mailingListRegister
	 */
	public void setMailingListRegistered(boolean mailingListRegister) {
		SharedPreferences settings = getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putBoolean("mailing_list", mailingListRegister).commit();
	}

	/**
	 * Get isMailingList Registered authentication
	 * 
	 * @return
	 */
	public boolean getMailingListRegistered() {
		return getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getBoolean("mailing_list", false);
	}

	/**
	 * Return the shared instance of the Global MediaPlayer
	 * 
	 * @return player
	 */
	private MediaPlayer player;
	public MediaPlayer getMediaPlayer() {
		// One MediaPlayer per Application instance, created on first use.
		if (player == null) {
			player = new MediaPlayer();
		}
		return player;
	}
	
	/**
	 * Check for integrity of application Categories
	 * @return ABresult
	 */
	public ABResult checkForIntegrity(Activity activity, JSONObject jsonObject) {
		// SUCCESS only for a non-null object whose "categories" array has at least one entry.
		return jsonObject != null && jsonObject.has("categories") && jsonObject.optJSONArray("categories").length() > 0 ? ABResult.SUCCESS : ABResult.FAILED; 
	}
	
	/**
	 * Logout all users
	 * 
	 * @param activity
	 * @param listener
	 */
	public void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		Utilities.logout(activity, listener);
	}
	
	/**
	 * Check Auth for entire Application
	 * 
	 * @param activity
	 * @param container
	 * @param catDetailObj
	 * @param listener
	 * @param counting
	 */
	public void checkAuthApp(final Activity activity, final View container, JSONObject catDetailObj, final OnABAuthListener listener, final boolean counting) {
		JSONObject authObject = null;
		boolean isAuthEnabled = false;
		try {
			if (catDetailObj != null && catDetailObj.has("pageoption")) {
				// If "pageoption" is not an object, the chained call throws a
				// NullPointerException, which the catch turns into "no auth".
				authObject = catDetailObj.optJSONObject("pageoption").optJSONObject("auth");
			}
			if (authObject != null) {
				// A missing "enable" key counts as enabled, so an "auth" object alone is enough to
				// require authentication.
				isAuthEnabled = authObject.optBoolean("enable", true);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (authObject != null && isAuthEnabled) {
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					Utilities.checkForAppAuth(activity, container, listener, counting);
				}
			});
		} else {
		    // Without auth the listener runs at once on the calling thread. With auth,
		    // Utilities.checkForAppAuth runs on the UI thread instead.
		    listener.onAuthListener(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Addon to prepare execution of Runnable within activity UI thread
	 * 
	 * @param activity
	 * @param runnable
	 */
	public static void prepareRunnableMainThread(Activity activity, Runnable runnable) {
		// With a null activity the runnable is dropped, so any listener it would have called is
		// never called.
		if (activity != null) {
			activity.runOnUiThread(runnable);
		}
	}
	
	/**
	 * Check Auth app String
	 * 
	 * @param activity
	 */
	public void checkForAuth(Activity activity) {
		JSONObject json = getJsonApp(activity);
		try {
			JSONObject pageoption = json.optJSONObject("pageoption");
			// The logout button is turned off only when "pageoption" exists without "auth". A
			// missing "pageoption" leaves the setting unchanged.
			if (pageoption != null && !pageoption.has("auth")) {
				setButtonLogout(activity, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mailing list operation
	 * 
	 * @param activity
	 * @param callback
	 */
	public void mailingList(final Activity activity, final OnJobCompleteListener callback) {
		JSONObject mailingListJson = Utilities.getMailingListEnabled(activity);
		// The prompt appears only when the mailing list is enabled and the user has not yet
		// answered.
		if (mailingListJson != null && mailingListJson.optBoolean("enable", false) && !getMailingListRegistered()) {
			final String mailingListMessageThanks = mailingListJson.optString("message_thx", ""), mailingListMessage = mailingListJson.optString("message", "");
			final Runnable yesClick = new Runnable() {
				@Override
				public void run() {
					Utilities.hideSoftwareKeyboard(activity);
					boolean cancel = false;
					// The field is found through the activity, so the login view must be attached
					// to the activity's hierarchy.
					EditText emailView = (EditText) activity.findViewById(R.id.username);
					String emailSet = emailView.getText().toString();
					EmailValidator ev = EmailValidator.getInstance();
					if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
						cancel = true;
					}
					MessageBar mMessageBar = getAbMessageBar(activity, false);
					// An invalid email shows a retry message only. The flag stays unset and the
					// callback is not called, so the dialog stays open.
					if (cancel) {
						mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							}
						});
					} else {
						// The flag is set before the request is sent, and the request's result is
						// ignored.
						setMailingListRegistered(true);
						activity.findViewById(R.id.login).setVisibility(View.GONE);
						HashMap<String, String> data = new HashMap<String, String>();
						String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
						data.put("email", emailSet);
						Utilities.getRemoteFile(activity, sUrl, data, null, false);
						mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
							@Override
							public void onMessageClick() {
							    callback.callback(ABResult.SUCCESS);
							}
						});
					}
				}
			};
			final Runnable noClick = new Runnable() {
				@Override
				public void run() {
					// Declining also marks the user as registered, so the prompt is not shown
					// again.
					setMailingListRegistered(true);
					callback.callback(ABResult.SUCCESS);
				}
			};
			prepareRunnableMainThread(activity, new Runnable() {
				@Override
				public void run() {
					View convertView = Utilities.inflateLoginView(activity);
					Utilities.prepareDialogStyle(activity, convertView);
					TextView messageView = (TextView) convertView.findViewById(R.id.message);
					EditText emailView = (EditText) convertView.findViewById(R.id.username);
					messageView.setText(mailingListMessage);
					emailView.setHint("email@");
					emailView.setText("");
					emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					emailView.setVisibility(View.VISIBLE);
					Utilities.prepareRunnableAuth(activity, convertView, yesClick, noClick, false);
				}
			});
		} else {
			callback.callback(ABResult.SUCCESS);
		}
	}
	
	/**
	 * Get a popup banner
	 * 
	 * @param activity
	 * @param listener
	 */
	public void promoPopup(final Activity activity, final OnJobCompleteListener listener) {
		Utilities.hideSoftwareKeyboard(activity);
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId());
		Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					final String content = new JSONObject(response._result).optString("message");
					// An empty or missing "message" means no popup, and the job completes at once.
					if (TextUtils.isEmpty(content)) {
					    listener.callback(ABResult.SUCCESS);
					} else {
						final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
						container.post(new Runnable() {
							@Override
							public void run() {
								// Inflating with the content view as root attaches the layout and
								// returns that root, so the popup container is looked up inside
								// it.
								final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
								mContainer.setVisibility(View.VISIBLE);
								WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
								TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
								mButton.setText("OK");
								mButton.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										mContainer.setVisibility(View.INVISIBLE);
										// With a popup, the job completes only when the user taps
										// OK.
										listener.callback(ABResult.SUCCESS);
									}
								});
								// The server is the base URL, so relative links in the HTML
								// resolve against the API server.
								mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure, such as an unparsable response, still reports SUCCESS, so the
					// caller's flow goes on.
					listener.callback(ABResult.SUCCESS);
				}
			}
		}, false);
	}
	
	/**
	 * Add extracted content into Category Tree
	 * 
	 * @param activity
	 * @param tree
	 * @param categories
	 */
	public void addContentToTree(Activity activity, ArrayList<Integer> tree, JSONArray categories) {
		if (tree != null && tree.size() != 0) {
			try {
				JSONArray jMoreContentArray = getJsonApp(activity).getJSONArray("categories");
				int k = 0;
				// Every index but the last walks down a "child" array, and the last index picks
				// the node whose "child" is replaced. For example, tree [2, 0, 5] sets
				// categories[2].child[0].child[5].child. Only the in-memory object changes; the
				// "json" preference keeps the old copy.
				while (k < tree.size() - 1) {
					jMoreContentArray = jMoreContentArray.getJSONObject(tree.get(k)).getJSONArray("child");
					k += 1;
				}
				jMoreContentArray.getJSONObject(tree.get(k)).put("child", categories);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Get extracted content from Category Tree
	 * 
	 * @param activity
	 * @param tree
	 */
	public static JSONObject getABCategory(Activity activity, ArrayList<Integer> tree) {
		JSONObject abCategory = getJsonApp(activity);
		// A null or empty tree returns the whole app object. A path that does not resolve returns
		// null.
		if (tree != null && tree.size() != 0) {
			try {
				JSONArray jMoreContentArray = abCategory.getJSONArray("categories");
				int k = 0;
				// For example, tree [1, 3] returns categories[1].child[3].
				while (k < tree.size() - 1) {
					jMoreContentArray = jMoreContentArray.getJSONObject(tree.get(k)).getJSONArray("child");
					k += 1;
				}
				abCategory = jMoreContentArray.getJSONObject(tree.get(k));
			} catch (NullPointerException e) {
			    abCategory = null;
				e.printStackTrace();
			} catch (JSONException e) {
			    abCategory = null;
				e.printStackTrace();
			}
		}
		return abCategory;
	}
	
	/* Facebook Activity and listener */
	private Activity activity;
	private OnABAuthListener authCallback;

	/**
	 * Facebook Login
	 * 
	 * @param activity
	 * @param appId
	 * @param savedInstanceState
	 * @param authlistener
	 */
	public void facebookLoginClicked(Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener authlistener) {
		this.activity = activity;
		this.authCallback = authlistener;
		Session session = null;
		// Restores from saved state first; a new session with appId is built only when there is
		// nothing to restore.
		if (savedInstanceState != null) {
			session = Session.restoreSession(activity, null, this, savedInstanceState);
		}
		if (session == null) {
			session = new Session.Builder(activity).setApplicationId(appId).build();
		}
		Session.setActiveSession(session);
		/* Open for read */
		if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			// A cached token opens the session without prompting. The state check below then sees
			// the new state.
			session.openForRead(new Session.OpenRequest(activity).setCallback(this));
		}
		// A fresh session (not opened, not closed) is opened for read. A closed or failed one goes
		// through openActiveSession, which may show the login UI.
		if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
			if (Utilities.isNetworkAvailable(activity)) {
				if (!session.isOpened() && !session.isClosed()) {
					facebookSessionStarted = true;
					session.openForRead(new Session.OpenRequest(activity).setCallback(this));
				} else {
					Session.openActiveSession(activity, true, this);
					facebookSessionStarted = true;
				}
			} else {
				MessageBar messageBar = ((AppsBuilderApplication) activity.getApplication()).getAbMessageBar(activity, true);
				messageBar.show("Check your internet connection", "OK", -1, null);
			}
		}
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		facebookView(session);
	}

	/**
	 * Handle the Facebook session state
	 */
	private void facebookView(final Session session) {
		if (session.isOpened()) {
			setFacebookPreferences(true);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// Uses the activity from the last facebookLoginClicked call.
					final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
					HashMap<String, String> data = new HashMap<String, String>();
					String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId());
					data.put("token", session.getAccessToken());
					Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
						@Override
						public void onAsyncDownloadComplete(DownloadData response) {
							String sResponse = response._result;
							try {
								JSONObject jResponse = new JSONObject(sResponse);
								// A missing "user_profile" throws inside the try, and the stored
								// profile is left unchanged.
								app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
							} catch (Exception e) {}
						}
					}, false);
				}
			});
			thread.start();
			// Success is reported at once, without waiting for the registration request. The
			// profile is saved later, when the response arrives.
			authCallback.onAuthListener(ABResult.SUCCESS);
		} else if (facebookSessionStarted && session.isClosed()) {
		}
	}

	/**
	 * LOGOUT
	 * 
	 * @param activity
	 */
	public void onClickLogout(Activity activity) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		Session session = Session.getActiveSession();
		// The token and the Facebook flag are cleared only while the active session is not already
		// closed.
		if (!session.isClosed()) {
			session.closeAndClearTokenInformation();
			app.setFacebookPreferences(false);
		}
	}
	
	/**
	 * Setup iBeacons from the application JSON
	 * 
	 * @param 	activity
	 * @param 	callback
	 */
	public void beacons(final Activity activity, final OnJobCompleteListener callback) {
		if (!hasBeacons(activity)) {
			callback.callback(ABResult.SUCCESS);
		} else {
			JSONObject json = AppsBuilderApplication.getJsonApp(getApplicationContext());
			JSONArray ibeacons = json.optJSONArray("beacons");
			if (ibeacons != null && ibeacons.length() > 0) {
				Log.i("XXX", "beacon");
				// Modify Beacons
				List<Integer> ids = new ArrayList<Integer>();
				DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
				dbHelper.open();
				// All beacons are disabled before the upsert, so rows whose id is absent from the
				// JSON are not touched afterwards. The ids are read after this step.
				dbHelper.disableAllBeacons();
				Cursor c = dbHelper.getAllBeacons();
				while (c.moveToNext()) {
					ids.add(c.getInt(c.getColumnIndex("_id")));
				}
				c.close();
				for (int x = 0; x < ibeacons.length(); x++) {
					JSONObject ibeacon = ibeacons.optJSONObject(x);
					// JSON beacons are matched to rows by "id". A known id updates its row, and a
					// new id inserts one.
					if (ids.contains(ibeacon.optInt("id"))) {
						dbHelper.updateBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					} else {
						dbHelper.addBeacon(ibeacon.optInt("id"), ibeacon.optBoolean("enabled"), ibeacon.optString("uuid"), ibeacon.optInt("major"), ibeacon.optInt("minor"), ibeacon.optDouble("longitude"), ibeacon.optDouble("latitude"), ibeacon.optString("message"), ibeacon.optString("redirect_url"), ibeacon.optString("distance"), ibeacon.optInt("timeout"));
					}
				}

				dbHelper.close();
				// The job completes only once the Bluetooth check calls back, and its boolean
				// result is ignored.
				Utilities.verifyBluetooth(activity, new OnSuccessListener() {
				    @Override
				    public void callback(boolean response) {
				        callback.callback(ABResult.SUCCESS);
				    }
				});
			}
		}
	}
	
	/**
	 * Set the user profile
	 */
	public void setUserProfile(Context context, String user_profile) {
		SharedPreferences settings = context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE);
		settings.edit().putString("user_profile", user_profile).commit();
	}

	/**
	 * Get the user profile
	 */
	public String getUserProfile(Context context) {
		return context.getSharedPreferences(AB_SHARED_PREFERENCES, MODE_PRIVATE).getString("user_profile", "");
	}
	
	/**
	 * Check for user profile enabled
	 * 
	 * @param context
	 * @return
	 */
	public boolean enabledUserProfile(Context context) {
		String profile = getUserProfile(context);
		// Counts as enabled only for strings longer than 3 characters. The default "" and an empty
		// object "{}" (2 characters) both count as disabled.
		return profile.length() > 3;
	}
}
