/*
 * Stand-in for Google Play services' ConnectionResult: why a connection failed.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	/* The device has no location service */
	public static final int SERVICE_MISSING = 1;

	private final int errorCode;

	public ConnectionResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
