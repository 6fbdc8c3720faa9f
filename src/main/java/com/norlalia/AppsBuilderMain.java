/*
 * Launcher screen that hands itself to the application's init and waits for the mode it reports.
 * In push mode it shows the pushed message; otherwise it runs the start-up chain. The chain checks
 * the app JSON's integrity, then authentication, then iBeacons, mailing list and promo popup. Each
 * step starts only from the previous step's callback, so they run one after another, and a failed
 * integrity check or a refused login stops the chain.
 */
package com.norlalia;

import android.app.Activity;
import android.os.Bundle;

import com.norlalia.AppsBuilderApplication.ABMode;
import com.norlalia.AppsBuilderApplication.ABResult;
import com.norlalia.AppsBuilderApplication.OnABAuthListener;
import com.norlalia.AppsBuilderApplication.OnJobCompleteListener;

import org.json.JSONObject;

/**
 * The launcher activity: it initializes the application and runs the start-up chain
 */
public class AppsBuilderMain extends Activity {

	/**
	 * Application mode listener
	 */
	public interface OnABModeListener {
		/**
		 * Callback
		 * 
		 * @param mode
		 */
		public void callback(ABMode mode);
	}

	/**
	 * Set before init is called, so the mode callback and the chain's callbacks can use it.
	 */
	private AppsBuilderApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (AppsBuilderApplication) getApplication();
		app.init(this, new OnABModeListener() {
			@Override
			public void callback(ABMode mode) {
				if (mode == ABMode.PUSH) {
					// The message travels in the launching intent's extra. The bar gets no
					// listener, so tapping it does not start the chain in push mode.
					String message = getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT);
					app.getAbMessageBar(AppsBuilderMain.this, true).show(message, "OK", -1, null);
				} else {
					start();
				}
			}
		});
	}

	/**
	 * Start-up chain: integrity, authentication, iBeacons, mailing list, promo popup
	 */
	private void start() {
		final Activity activity = this;
		JSONObject json = AppsBuilderApplication.getJsonApp(activity);
		// A null JSON or one missing required content ends the start here, with no login form
		// shown.
		if (app.checkForIntegrity(activity, json) == ABResult.FAILED) {
			app.getAbMessageBar(activity, true).show("The app content could not be loaded.", "OK", -1, null);
			return;
		}
		app.checkForAuth(activity);
		app.checkAuthApp(activity, findViewById(R.id.container), json, new OnABAuthListener() {
			@Override
			public void onAuthListener(ABResult result) {
				// A refused login closes the launcher. The later steps ignore their own results
				// and always go on to the next one.
				if (result == ABResult.FAILED) {
					finish();
					return;
				}
				app.beacons(activity, new OnJobCompleteListener() {
					@Override
					public void callback(ABResult result) {
						app.mailingList(activity, new OnJobCompleteListener() {
							@Override
							public void callback(ABResult result) {
								app.promoPopup(activity, new OnJobCompleteListener() {
									@Override
									public void callback(ABResult result) {
									}
								});
							}
						});
					}
				});
			}
		}, true);
	}
}
