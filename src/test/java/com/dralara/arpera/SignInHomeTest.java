package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.LoginActivity;
import com.facebook.Session;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in, Home and its rooms list, through the app's own screens with the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class SignInHomeTest extends StandInServers {

	ArperaApplication app;

	@Before
	public void freshProcess() {
		app = (ArperaApplication) RuntimeEnvironment.getApplication();
		Session.setActiveSession(null);
	}

	static void poll(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Whether a dialog with this message is on screen. */
	static boolean shown(String message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				return true;
		return false;
	}

	String s(int id) {
		return app.getString(id);
	}

	/** Launches the login screen and returns the activity it opens next (null if none). */
	static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		return i;
	}

	LoginActivity clickFacebook() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.activity_login_facebook_button_login).performClick();
		return login;
	}

	@Test
	public void facebookButtonSignsInAndStoredSessionOpensHome() {
		LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ConnectivityManager cm = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		offline.findViewById(R.id.activity_login_facebook_button_login).performClick();
		assertTrue(shown(s(R.string.login_nointernet_text)));
		poll(() -> shown(s(R.string.login_failedlogin_text)));
		shadowOf(cm).setActiveNetworkInfo(net);

		LoginActivity login = clickFacebook();
		Intent[] home = new Intent[1];
		poll(() -> (home[0] = next(login)) != null);
		assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertFalse(shown(s(R.string.login_failednegotiatefacebook_text)));
		SharedPreferences prefs = app.getSharedPreferences("zappeo", Context.MODE_PRIVATE);
		assertEquals("100000000000001", prefs.getString("fbID", null));
		assertTrue(prefs.getString("userobject", "").contains("Alex Stand"));

		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void failedServerLoginShowsDialog() {
		backend.stop();
		clickFacebook();
		poll(() -> shown(s(R.string.login_failedlogin_text)));
	}
}
