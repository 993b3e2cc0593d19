package com.albetec.SuperWash;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.albetec.SuperWash.activities.LoadingActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.utilities.AppManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the backend stand-in on a free loopback port, the app pointed at it by the
 * superwash.backend setting, and a wait that runs the main looper until the app has its answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	protected static Backend backend;

	@BeforeClass
	public static void startBackend() throws Exception
	{
		backend = new Backend(0);
		System.setProperty("superwash.backend", backend.url());
	}

	@AfterClass
	public static void stopBackend()
	{
		backend.stop();
		System.clearProperty("superwash.backend");
	}

	/**
	 * Cancels the web service requests still under way, so that their answers reach no later test, and
	 * sets billing back to unpaid.
	 */
	@After
	public void endTest()
	{
		backend.setPaid(false);
		AppManager.getInstance().httpRequestQueue.cancelAll(request -> true);
		AppManager.getInstance().httpRequestQueue.stop();
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app on the phone of a returning user at location 1, onboarded, signed in with that email
	 * (none when null), and gives the tabs screen it opens.
	 */
	protected static TabsActivity startApp(String email) throws Exception
	{
		return startApp(email, TabsActivity.class);
	}

	/** Starts the app as above, the tabs screen being of that class. */
	protected static <T extends TabsActivity> T startApp(String email, Class<T> tabsClass) throws Exception
	{
		SharedPreferences.Editor editor = preferences().edit()
				.putBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING", true)
				.putString("com.albetec.SuperWash.KEY_LOCATION_ID", "1");
		if (email != null)
		{
			JSONObject user = backend.user(email).put("firstName", "Jamie").put("lastName", "Driver");
			editor.putBoolean("com.albetec.SuperWash.KEY_USER_LOGGED_IN", true)
					.putString("com.albetec.SuperWash.KEY_USER_EMAIL_ADDRESS", email)
					.putString("com.albetec.SuperWash.KEY_USER_FIRST_NAME", user.getString("firstName"))
					.putString("com.albetec.SuperWash.KEY_USER_LAST_NAME", user.getString("lastName"));
		}
		editor.commit();

		ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				&& !preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "").isEmpty());
		Intent tabs = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TabsActivity.class.getName(), tabs.getComponent().getClassName());
		loading.pause().stop();
		waitFor(() -> preferences().contains("com.albetec.SuperWash.KEY_DEVICE_ID"));
		if (email != null)
		{
			waitFor(() -> !preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "").isEmpty());
			backend.devices.get(preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "")).put("email", email);
		}
		return Robolectric.buildActivity(tabsClass, tabs).setup().get();
	}

	/** The screen the tabs show. */
	protected static Fragment screen(TabsActivity tabs)
	{
		return tabs.getFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Whether the app logged a line holding that text. */
	protected static boolean logged(String text)
	{
		return ShadowLog.getLogs().stream().anyMatch(item -> item.msg.contains(text));
	}

	/**
	 * Once the Nayax status dialog shows its first step, makes every later status poll fail and lets
	 * five minutes pass; checks that polling then ends with the unconfirmed status, and closes the dialog.
	 */
	protected static void failStatusPollsForFiveMinutes(AlertDialog dialog)
	{
		TextView status = dialog.findViewById(R.id.nayax_transaction_status_description);
		View close = dialog.findViewById(R.id.button_nayax_transaction_status_close);
		waitFor(() -> "Contacting Machine...".equals(status.getText().toString()));
		System.setProperty("superwash.backend", backend.url() + "/unknown");
		try
		{
			ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
			waitFor(() -> close.getVisibility() == View.VISIBLE);
		}
		finally
		{
			System.setProperty("superwash.backend", backend.url());
		}
		assertEquals("The status of your transaction could not be confirmed. Please refer to the machine or contact support if the error continues.",
				status.getText().toString());
		close.performClick();
	}

	/** Whether displayFragment, once the main looper has run, logged that screen as one this build does not hold. */
	protected static boolean missing(String fragmentId)
	{
		shadowOf(Looper.getMainLooper()).idle();
		return logged("Missing Fragment Class [com.albetec.SuperWash.fragments." + fragmentId + "Fragment]");
	}

	protected static SharedPreferences preferences()
	{
		return AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	}
}
