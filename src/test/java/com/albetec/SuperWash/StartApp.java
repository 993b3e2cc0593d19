package com.albetec.SuperWash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.albetec.SuperWash.activities.LoadingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone does, against the backend stand-in: the AppManager application, then the
 * launcher LoadingActivity, and every screen the app's own code opens after it. Run twice, as a new
 * install and as a user who has onboarded. Leaves the log and a PNG of each screen in target/start/.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest
{
	private final File output = new File("target/start");
	private int screenCount = 0;

	@Test
	public void start() throws Exception
	{
		output.mkdirs();
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(output, "app.log")), true);
		run("first-run");
		preferences().edit().putBoolean("com.albetec.SuperWash.KEY_USER_COMPLETED_ONBOARDING", true).commit();
		run("onboarded-run");
	}

	/** Launches the app and follows the screens it opens by itself until it rests. */
	private void run(String name) throws Exception
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(LoadingActivity.class, launch).setup();
		while (true)
		{
			long end = System.currentTimeMillis() + 3000;
			waitFor(() -> System.currentTimeMillis() > end || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
			screenshot(screen.get(), name);

			// the newest screen the app asked for comes to the front, the one before it stops
			Intent next = null;
			for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
			{
				next = started;
			}
			screen.pause();
			if (next == null)
			{
				screen.stop();
				return;
			}
			Class<? extends Activity> nextClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> nextScreen = Robolectric.buildActivity(nextClass, next).setup();
			screen.stop();
			screen = nextScreen;
		}
	}

	private void screenshot(Activity activity, String name) throws Exception
	{
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File(output, String.format("%s-%02d-%s.png", name, ++screenCount, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + file);
	}
}
