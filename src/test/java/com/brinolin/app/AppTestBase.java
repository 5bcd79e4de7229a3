package com.brinolin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.brinolin.app.utils.General;
import com.brinolin.app.utils.Soap;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import replacement.ApiServer;

/**
 * The host's part in the app's tests: the replacement server with the app's settings pointed at it, the Play
 * billing stand-in bound for the app's billing intent, and waiting for the app's background work.
 */
public abstract class AppTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected ApiServer server;

	@Before
	public void startServer() throws Exception {
		// a spinner reports its first selection with the selected row, after layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		server = ApiServer.start();
		Soap.BaseURL = server.base() + "/api.php";
		Soap.AudioVideoBaseURL = server.base() + "/api_save.php";
		General.ServerUploadDirPath = server.base() + "/uploads/";
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), new BillingStandIn(app));
	}

	@After
	public void stopServer() {
		// the app's background work of this test ends here, so that none of its results reaches the next test
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 10000;
		for (int idle = 0; idle < 3 && System.currentTimeMillis() < end; idle = tasks.getActiveCount() == 0 ? idle + 1 : 0) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.clearProperty("robolectric.useRealSpinnerSelection");
		server.stop();
	}

	/** Runs the main looper until the condition holds, while the app's background threads work. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for the app");
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Starts the screen that the given screen asked for, as Android would. */
	protected static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	/** The first view under v that shows the text. */
	protected static View byText(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = byText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
