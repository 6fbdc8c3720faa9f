/*
 * Stand-in for Facebook SDK 3's Session (a sign-in service that can't be had here): opening a
 * session makes it OPENED with a new access token and calls the status callback. Only the members
 * this app calls.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Session {

	/* Bundle key of a saved access token */
	public static final String TOKEN_KEY = "session_token";

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class Builder {
		public Builder(Context context) {
		}

		/* The stand-in signs in to no app, so the id is not kept */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(null);
		}
	}

	private static Session activeSession;

	private String accessToken;
	private SessionState state;
	private StatusCallback callback;

	private Session(String accessToken) {
		this.accessToken = accessToken;
		this.state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	/**
	 * A session with the token saved in the bundle, or null when it holds none
	 */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session(token);
		session.callback = callback;
		return session;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Builder(activity).build();
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (accessToken == null) {
			accessToken = UUID.randomUUID().toString();
		}
		callback = request.callback;
		setState(SessionState.OPENED);
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		if (callback != null) {
			callback.call(this, state, null);
		}
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}
}
