/*
 * Stand-in for Facebook SDK 3's SessionState (a sign-in service that can't be had here).
 */
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENED, CLOSED_LOGIN_FAILED, CLOSED
}
