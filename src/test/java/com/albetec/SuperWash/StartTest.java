package com.albetec.SuperWash;

import android.content.Intent;
import android.widget.LinearLayout;

import com.albetec.SuperWash.activities.LoadingActivity;
import com.albetec.SuperWash.activities.TabsActivity;
import com.albetec.SuperWash.activities.WelcomeActivity;
import com.albetec.SuperWash.utilities.AppManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest
{
	@Test
	public void firstStartRegistersTheDeviceLoadsContentAndWelcomes()
	{
		Robolectric.buildActivity(LoadingActivity.class).setup();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				&& !preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "").isEmpty());

		String deviceId = preferences().getString("com.albetec.SuperWash.KEY_DEVICE_ID", "");
		assertNotNull(backend.devices.get(deviceId));
		assertEquals("SuperWash", AppManager.getInstance().appContent.optJSONObject("app").optString("appName"));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void returningUserStartsInTheTabsOfTheBackendsMenu() throws Exception
	{
		TabsActivity tabs = startApp("jamie@mail.example");

		LinearLayout bar = tabs.getBottomButtonBar();
		assertEquals(4, bar.getChildCount());
		assertEquals("CarWashServices", ((TabsActivity.MenuItem) bar.getChildAt(1).getTag()).getFragmentId());
		assertEquals("more", ((TabsActivity.MenuItem) bar.getChildAt(3).getTag()).getMenuItemId());
	}
}
