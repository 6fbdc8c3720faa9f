/*
 * Connects the app's shared Google Play Services location client according to its GPS setting.
 * setUserLocationRetrieve must run first: it builds the client with this object as both connection
 * and failure callback. initUserLocationRetrieve then connects it through the application's
 * getter, and only when GPS is enabled. Connection, disconnection and failure are only logged, the
 * last one with its error code.
 */
package com.norlalia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * User location tracking
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Create the shared location client
	 * 
	 * @param context
	 */
	public void setUserLocationRetrieve(Context context) {
		// The field is static, so calling this again replaces the client for the whole process.
		AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
	}

	/**
	 * Connect the shared location client when GPS is enabled
	 * 
	 * @param activity
	 * @param app
	 */
	public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
		if (app.getGpsEnabled()) {
			AppsBuilderApplication.getGoogleServicesLocationClient(activity).connect();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		Log.i("AppsBuilderExtra", "location client connected");
	}

	@Override
	public void onDisconnected() {
		Log.i("AppsBuilderExtra", "location client disconnected");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.w("AppsBuilderExtra", "location client failed: " + result.getErrorCode());
	}
}
