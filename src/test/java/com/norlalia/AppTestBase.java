/*
 * Base class for the Robolectric tests. Before each test class it starts the local API server
 * process at most once per JVM and polls port 8089 until it accepts connections. Before each test
 * it clears the application's static app JSON cache and location client, which would otherwise
 * carry over between tests. host provides a bare activity with app id 1, and waitFor polls a
 * condition while draining the main looper, so callbacks posted by background requests can run.
 */
package com.norlalia;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlalia.AppsBuilderApplication.ABResult;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the API server stand-in once, resets the application's static state, and waits for
 * background requests
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	private static Process server;

	protected AppsBuilderApplication app;

	/* What a job under test called back with */
	protected final AtomicReference<ABResult> result = new AtomicReference<ABResult>();

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			// Output goes to a log file under target; the shutdown hook stops the process when the
			// JVM exits.
			server = new ProcessBuilder("java", "stubs/server/apiserver/ApiServer.java", "stubs/server/data.properties")
					.redirectErrorStream(true).redirectOutput(new File("target/api-server.log")).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		}
		// Up to 300 attempts 100 ms apart, about 30 seconds in total, before the class fails.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("127.0.0.1", 8089)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		fail("the API server did not start");
	}

	@Before
	public void resetStatics() throws Exception {
		// The field is private, so reflection is the only way to null it between tests.
		Field jsonApp = AppsBuilderApplication.class.getDeclaredField("jsonApp");
		jsonApp.setAccessible(true);
		jsonApp.set(null, null);
		AppsBuilderApplication.mLocationClient = null;
	}

	/** A plain activity of the app, with app id 1 */
	protected Activity host() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
		app = (AppsBuilderApplication) activity.getApplication();
		app.setAppId(activity, 1);
		return activity;
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 20 ms, about 10 seconds; the assert after the loop fails the test
		// if the condition never became true.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	protected static String text(Activity activity, int id) {
		View view = activity.findViewById(id);
		// Returns null when no view has that id.
		return view == null ? null : ((TextView) view).getText().toString();
	}
}
