/*
 * Sends GCM pushes as broadcasts to the manifest's receiver, then runs GCMIntentService by hand
 * from the service intent the shadow application recorded, because Robolectric only records
 * started services. Background pushes are checked through the shadow NotificationManager and the
 * pending intent of each notification. Foreground pushes are checked through the banner inside an
 * open screen. The registration tests check that the device id reaches the user's backend record,
 * which device reads. Each push is given as key and value pairs, and the assertions show which
 * notification id each type lands on.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.MessagesActivity;
import com.dralara.arpera.activities.NotificationsActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.dralara.arpera.activities.UserProfileActivity;
import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: pushes through the manifest's GCM receiver, in the background and in the foreground. */
@RunWith(RobolectricTestRunner.class)
public class PushTest extends SignedIn {

	/** Runs the GCM service the receiver or the registrar started. */
	void runService() {
		// Whatever service was started next is run as GCMIntentService, with no check of its
		// component. If none was started, the call on null throws.
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	/** GCM hands a push with these extras to the manifest's receiver. */
	void push(String... extras) {
		// Extras come in key and value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
			gcm.putExtra(extras[i], extras[i + 1]);
		app.sendBroadcast(gcm);
		// Idling delivers the broadcast to the receiver, which starts the service that runService
		// then takes.
		shadowOf(Looper.getMainLooper()).idle();
		runService();
	}

	Notification shown(int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications are posted after the service runs, so this waits until one with this id
		// exists.
		until(() -> shadowOf(nm).getNotification(id) != null);
		return shadowOf(nm).getNotification(id);
	}

	static Intent opens(Notification n) {
		// The pending intent's saved intent is what tapping the notification would open.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void backgroundPushesNotifyOpenScreensAndRegistrationSendsDeviceId() throws Exception {
		push("t", "p", "i", "7", "r", "Jazz Bar", "u", "Ana Ruiz", "d", "hello");
		push("t", "m", "i", "2", "u", "Ana Ruiz", "d", "hi");
		push("t", "i", "i", "8", "r", "Cellar", "u", "Ana Ruiz", "p", "1");
		push("t", "g", "d", "Welcome to Arpera");
		// The four push types land on notification ids 1, 3, 6 and 0, as the checks below read
		// them.
		Notification post = shown(1);
		assertEquals("New post in Jazz Bar", shadowOf(post).getContentText().toString());
		assertEquals(RoomActivity.class.getName(), opens(post).getComponent().getClassName());
		assertEquals("7", opens(post).getStringExtra("id"));
		Intent chat = opens(shown(3));
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("Ana Ruiz", chat.getStringExtra("name"));
		Intent invite = opens(shown(6));
		assertEquals("Cellar", invite.getStringExtra("name"));
		assertEquals("invited", invite.getStringExtra("password"));

		Intent general = opens(shown(0));
		assertEquals(HomeActivity.class.getName(), general.getComponent().getClassName());
		// Opening Home from the notification's own intent must show the push's text in a dialog.
		Robolectric.buildActivity(HomeActivity.class, general).setup().windowFocusChanged(true);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Welcome to Arpera".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

		// This runs the next recorded service, from which the app's registration id must come.
		runService();
		until(() -> app.registrationId.startsWith("standin-"));
		// Opening this screen must send the registration id, which then shows up as id_device in
		// the backend record.
		open(NotificationsActivity.class);
		until(() -> device().equals(app.registrationId));
	}

	@Test
	public void homeStartsReRegistrationWhoseRunSendsTheDeviceId() {
		open(HomeActivity.class);
		Intent revive;
		// Skips other started services until the revive service. If it never started, the null
		// intent makes the loop throw.
		while (!(revive = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(ReviveNotificationService.class.getName()))
			;
		ServiceController<ReviveNotificationService> service = Robolectric.buildService(ReviveNotificationService.class, revive).create().startCommand(0, 1);
		String id = GCMRegistrar.getRegistrationId(app);
		// Waits for the id the registrar holds to reach the communication object's private
		// deviceID field.
		until(() -> id.equals(ReflectionHelpers.getField(app.comunicate(), "deviceID")));
		open(NotificationsActivity.class);
		until(() -> device().equals(id));
		// Destroying the service ends its run within the test.
		service.destroy();
	}

	String device() {
		try {
			// optString gives an empty string when the record has no id_device. Checked exceptions
			// are wrapped, so the method can be called inside until.
			return ((JSONObject) call(ANA, "get_user", "id_user", me.getString("id"))).optString("id_device");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void foregroundPushShowsBannerOnOwnProfile() {
		UserProfileActivity screen = open(UserProfileActivity.class);
		push("t", "p", "i", "7", "r", "Jazz Bar", "u", "Ana Ruiz", "d", "hello");
		TextView title = screen.findViewById(R.id.notification_title);
		until(() -> title.isShown() && title.getText().toString().equals("Ana Ruiz said in 'Jazz Bar'"));
		// The alert, with its message text and names, goes to this app alone.
		for (Intent sent : shadowOf(app).getBroadcastIntents())
			if (sent.getAction().equals("ArperaNotificationAlert"))
				assertEquals(app.getPackageName(), sent.getPackage());
	}

	@Test
	public void secondBannerStaysItsFullTime() throws Exception {
		MessagesActivity screen = open(MessagesActivity.class);
		TextView title = screen.findViewById(R.id.notification_title);
		// The banner object is read through reflection, so renaming the field breaks this test.
		Object banner = ReflectionHelpers.getField(screen, "arperaNotification");
		push("t", "p", "i", "7", "r", "Jazz Bar", "u", "Ana Ruiz", "d", "hello");
		until(() -> ReflectionHelpers.<Boolean>getField(banner, "isShowing"));
		// Sleeps real time, so 3 s of the first banner's time has passed before the second push.
		Thread.sleep(3000);
		push("t", "m", "i", "2", "u", "Ben Ortega", "d", "hi");
		until(() -> title.getText().toString().startsWith("Ben Ortega"));
		// The first banner's five seconds run out while the second is up.
		Thread.sleep(3000);
		// The looper is idled as well, so delayed hides posted there also run. The title must
		// still be shown, meaning the first banner's timer did not hide the second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(title.isShown());
	}

	@Test
	public void twoPushesCloseTogetherEachReleaseTheirWakeLock() {
		// The service is created once and started twice, so both pushes reach the same instance
		// close together.
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class).create();
		List<PowerManager.WakeLock> locks = new ArrayList<PowerManager.WakeLock>();
		for (String room : new String[] { "Jazz Bar", "Cellar" }) {
			service.withIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("t", "p").putExtra("i", "7").putExtra("r", room)).startCommand(0, 1);
			// Each push must take a wake lock that was not seen before, so the two locks are
			// distinct.
			until(() -> ShadowPowerManager.getLatestWakeLock() != null && !locks.contains(ShadowPowerManager.getLatestWakeLock()));
			locks.add(ShadowPowerManager.getLatestWakeLock());
		}
		// Both locks must end up released, not just the latest one.
		until(() -> !locks.get(0).isHeld() && !locks.get(1).isHeld());
	}

	static void tap(View screen, float y) {
		// The press lasts 50 ms, and both events go to x 100 at the given y.
		long t = SystemClock.uptimeMillis();
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
	}

	@Test
	public void foregroundPushShowsBannerAtBottomCountsAndOpensOnTap() throws Exception {
		MessagesActivity screen = open(MessagesActivity.class);
		push("t", "p", "i", "7", "r", "Jazz Bar", "u", "Ana Ruiz", "d", "hello");
		TextView title = screen.findViewById(R.id.notification_title);
		View parent = screen.findViewById(R.id.parentlayout);
		View banner = title;
		// Climbs from the title to the ancestor that is a direct child of the parent layout, which
		// is the banner itself.
		while (banner.getParent() != parent)
			banner = (View) banner.getParent();
		View shown = banner;
		until(() -> shown.getVisibility() == View.VISIBLE && title.getText().toString().equals("Ana Ruiz said in 'Jazz Bar'"));
		// The banner's bottom must match the parent's height, so it sits at the bottom of the
		// screen.
		until(() -> shown.getHeight() > 0 && shown.getBottom() == parent.getHeight());
		ListView sidebar = screen.findViewById(R.id.sidebar_listview);
		// Sidebar row 3 holds the notifications counter, which must count this push.
		until(() -> ((TextView) row(sidebar, 3).findViewById(R.id.sidebar_notifications_counter)).getText().toString().equals("1"));

		View decor = screen.getWindow().getDecorView();
		// Tapping 10 px above the window's bottom lands on the banner, which is expected to open
		// the pushed room.
		tap(decor, decor.getHeight() - 10);
		Intent room = next(screen);
		assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("7", room.getStringExtra("id"));

		push("t", "i", "i", "8", "r", "Cellar", "u", "Ana Ruiz", "p", "1");
		// The same banner view is reused for the second push, and its title changes to the invite
		// text.
		until(() -> title.getText().toString().equals("Ana Ruiz invited you to a room"));
		tap(decor, decor.getHeight() - 10);
		Intent invite = next(screen);
		assertEquals("8", invite.getStringExtra("id"));
		assertEquals("invited", invite.getStringExtra("password"));
	}
}
