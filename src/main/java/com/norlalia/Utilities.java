package com.norlalia;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norlalia.AppsBuilderApplication.ABResult;
import com.norlalia.AppsBuilderApplication.DownloadData;
import com.norlalia.AppsBuilderApplication.OnABAuthListener;
import com.norlalia.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import com.norlalia.AppsBuilderApplication.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shared helpers of the application
 */
public class Utilities {

	/**
	 * A queue of file requests
	 */
	public static class FileRequestQueue {
	}

	/**
	 * Download a remote file off the UI thread: a GET, or a POST of data as a form when data is
	 * not null. The listener, when given, gets the body, or null when the request failed.
	 * 
	 * @param context
	 * @param url
	 * @param data
	 * @param listener
	 * @param flag not used
	 */
	public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean flag) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadData response = new DownloadData();
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					if (data != null) {
						StringBuilder form = new StringBuilder();
						for (Map.Entry<String, String> entry : data.entrySet()) {
							if (form.length() > 0) form.append('&');
							form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
						}
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						OutputStream out = connection.getOutputStream();
						out.write(form.toString().getBytes("UTF-8"));
						out.close();
					}
					response._result = readAll(connection.getInputStream());
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (listener != null) {
					listener.onAsyncDownloadComplete(response);
				}
			}
		}).start();
	}

	/**
	 * Register the device on the server, once, and store the id it returns
	 * 
	 * @param activity
	 */
	public static void registerDevice(final Activity activity) {
		if (!TextUtils.isEmpty(AppsBuilderApplication.getAppsBuilderId(activity))) {
			return;
		}
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("platform", "android");
		data.put("model", String.valueOf(Build.MODEL));
		getRemoteFile(activity, app.getServer() + activity.getString(R.string.device_register), data, new OnAsyncDownloadCompleteListener() {
			@Override
			public void onAsyncDownloadComplete(DownloadData response) {
				try {
					AppsBuilderApplication.setAppsBuilderId(activity, new JSONObject(response._result).getString("id"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	/**
	 * The "mailing_list" object of the app JSON, or null
	 */
	public static JSONObject getMailingListEnabled(Context context) {
		return AppsBuilderApplication.getJsonApp(context).optJSONObject("mailing_list");
	}

	/**
	 * The default app JSON shipped in the assets, or "" when it can't be read
	 */
	public static String getCacheJsonFile(Context context) {
		try {
			return readAll(context.getAssets().open("app.json"));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}

	public static void hideSoftwareKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Tell the listener whether Bluetooth is on
	 */
	public static void verifyBluetooth(Context context, OnSuccessListener listener) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
		listener.callback(adapter != null && adapter.isEnabled());
	}

	public static View inflateLoginView(Activity activity) {
		return activity.getLayoutInflater().inflate(R.layout.login, null);
	}

	/**
	 * Give the view the look of a dialog over the screen
	 */
	public static void prepareDialogStyle(Activity activity, View view) {
		view.setBackgroundColor(Color.argb(235, 38, 50, 56));
		view.setClickable(true);
	}

	/**
	 * Attach the view to the activity's content and wire its buttons; "no" removes the view first
	 * 
	 * @param activity
	 * @param view
	 * @param yes
	 * @param no
	 * @param showPassword shows the password field
	 */
	public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean showPassword) {
		final ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		view.findViewById(R.id.password).setVisibility(showPassword ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				yes.run();
			}
		});
		view.findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				content.removeView(view);
				no.run();
			}
		});
		content.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Ask for the app login, unless counting and a user profile is stored
	 * 
	 * @param activity
	 * @param container hidden while the login form shows
	 * @param listener
	 * @param counting
	 */
	public static void checkForAppAuth(final Activity activity, final View container, final OnABAuthListener listener, boolean counting) {
		final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		if (counting && app.enabledUserProfile(activity)) {
			listener.onAuthListener(ABResult.SUCCESS);
			return;
		}
		final View loginView = inflateLoginView(activity);
		prepareDialogStyle(activity, loginView);
		((TextView) loginView.findViewById(R.id.message)).setText("Please log in");
		container.setVisibility(View.GONE);
		Runnable yesClick = new Runnable() {
			@Override
			public void run() {
				hideSoftwareKeyboard(activity);
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("username", ((EditText) loginView.findViewById(R.id.username)).getText().toString());
				data.put("password", ((EditText) loginView.findViewById(R.id.password)).getText().toString());
				data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
				String url = app.getServer() + String.format(activity.getString(R.string.app_login), AppsBuilderApplication.getAppId());
				getRemoteFile(activity, url, data, new OnAsyncDownloadCompleteListener() {
					@Override
					public void onAsyncDownloadComplete(DownloadData response) {
						JSONObject profile = null;
						try {
							profile = new JSONObject(response._result).optJSONObject("user_profile");
						} catch (Exception e) {
							e.printStackTrace();
						}
						final JSONObject userProfile = profile;
						AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
							@Override
							public void run() {
								if (userProfile == null) {
									app.getAbMessageBar(activity, false).show("Wrong username or password.", "RETRY", -1, null);
									return;
								}
								app.setUserProfile(activity, userProfile.toString());
								app.setTimeoutAuthentication(activity);
								app.setButtonLogout(activity, true, false);
								((ViewGroup) loginView.getParent()).removeView(loginView);
								container.setVisibility(View.VISIBLE);
								listener.onAuthListener(ABResult.SUCCESS);
							}
						});
					}
				}, false);
			}
		};
		Runnable noClick = new Runnable() {
			@Override
			public void run() {
				listener.onAuthListener(ABResult.FAILED);
			}
		};
		prepareRunnableAuth(activity, loginView, yesClick, noClick, true);
	}

	/**
	 * Log the user out here and on the server; the listener gets the server's response
	 * 
	 * @param activity
	 * @param listener
	 */
	public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
		AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
		app.setUserProfile(activity, "");
		app.setButtonLogout(activity, false, false);
		if (app.getFacebookAuthenticate()) {
			app.onClickLogout(activity);
		}
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("device", AppsBuilderApplication.getAppsBuilderId(activity));
		String url = app.getServer() + String.format(activity.getString(R.string.app_logout), AppsBuilderApplication.getAppId());
		getRemoteFile(activity, url, data, listener, false);
	}
}
