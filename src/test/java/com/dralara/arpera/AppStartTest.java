/*
 * Robolectric tests of start-up, built on StandInServers. One checks what the application object
 * holds once created: the image loader is initialised, a location is set, the emoji table maps
 * both ways and a screen width is known. The other resolves the launcher activity through the
 * package manager, checks that it is LoginActivity, lets two seconds of main-looper time pass so
 * the splash logo hides, and saves a non-empty screenshot.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dralara.arpera.activities.LoginActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app process starting, and the launcher as Android opens it (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends StandInServers {

	@Test
	public void applicationStartsImageLoaderLocationAndEmojiTable() {
		ArperaApplication app = (ArperaApplication) RuntimeEnvironment.getApplication();
		assertTrue(ImageLoader.getInstance().isInited());
		assertNotNull(app.myLocation);
		// The emoji code "b05" and its drawable map to each other in both directions.
		assertEquals(R.drawable.emoticonblacy_05, app.getSmileyFromCode("b05"));
		assertEquals("b05", app.getCodeFromSmiley(R.drawable.emoticonblacy_05));
		assertTrue(app.device.screenWidth > 0);
	}

	@Test
	public void launcherOpensLoginScreen() throws Exception {
		ArperaApplication app = (ArperaApplication) RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher is looked up from the manifest rather than named, so the test follows
		// whatever the app declares.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		assertEquals(LoginActivity.class, activity.getClass());
		// Advances the main looper two seconds so the splash logo's delayed hide can run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.activity_login_splashlogo).getVisibility());
		File file = screenshot(activity, "launcher");
		assertTrue(file.length() > 0);
	}
}
