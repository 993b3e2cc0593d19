package com.albetec.SuperWash;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.albetec.SuperWash.utilities.AppManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import backend.Backend;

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

	protected static SharedPreferences preferences()
	{
		return AppManager.getInstance().getSharedPreferences("com.albetec.SuperWash.SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
	}
}
