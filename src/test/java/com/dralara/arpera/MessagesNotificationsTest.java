/*
 * Robolectric tests of the messages and notifications screens, built on SignedIn. Each test makes
 * server calls as other users (ANA, BEN) or as ME through call, opens a screen with open, and
 * waits with until for replies that arrive asynchronously. The tests cover conversation rows with
 * unread counters, the friends list and the invite dialog, notifications that open rooms with
 * stored or typed passwords, a quiz banner across four screens, a friend listed once after a new
 * picture, and the picker surviving a stop and restart.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.arpera.activities.AppFriendsActivity;
import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.activities.HomeActivity;
import com.dralara.arpera.activities.InviteFriendsActivity;
import com.dralara.arpera.activities.MessagesActivity;
import com.dralara.arpera.activities.NotificationsActivity;
import com.dralara.arpera.activities.PickerActivity;
import com.dralara.arpera.activities.UserProfileActivity;
import com.dralara.arpera.models.ArperaNotification;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 3 and 4: the messages screen and the notifications screen. */
@RunWith(RobolectricTestRunner.class)
public class MessagesNotificationsTest extends SignedIn {

	/**
	 * Reads the text of the TextView with that id inside a list row.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void conversationsBadgesFriendsAndInvite() throws Exception {
		// do_login as Ana returns her user id, which the chat intent is checked against later.
		String ana = ((JSONObject) call(ANA, "do_login")).getString("id");
		call(ANA, "send_message", "id_user", me.getString("id"), "message", "hi");
		call(ANA, "send_message", "id_user", me.getString("id"), "message", "there");
		call(BEN, "send_message", "id_user", me.getString("id"), "message", "yo");
		// Opening the notifications screen loads unread messages; two distinct senders are
		// expected.
		open(NotificationsActivity.class);
		until(() -> app.getUnreadMessagesFromUsers().size() == 2);

		MessagesActivity screen = open(MessagesActivity.class);
		ListView list = screen.findViewById(R.id.conversations_listview);
		until(() -> list.getAdapter().getCount() == 3);
		// Ben's conversation is at row 1 with one unread, and Ana's at row 2 with her latest
		// "there" and two unread.
		assertEquals("Ben Ortega", text(row(list, 1), R.id.conversation_username));
		assertEquals("1", text(row(list, 1), R.id.conversation_notifications_counter));
		assertEquals("there", text(row(list, 2), R.id.conversation_lastmessage));
		assertEquals("2", text(row(list, 2), R.id.conversation_notifications_counter));
		row(list, 2).performClick();
		// next returns the intent the screen last started.
		Intent chat = next(screen);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(ana, chat.getStringExtra("id"));

		ListView friends = screen.findViewById(R.id.conversations_fbfriends_list);
		until(() -> friends.getAdapter().getCount() == 3);
		assertEquals("Ana Ruiz", text(row(friends, 1), R.id.room_follower_username));
		row(friends, 1).performClick();
		assertEquals("Ana Ruiz", next(screen).getStringExtra("name"));

		// WebDialog.sent grows with each dialog, so the size taken before the click indexes the
		// dialog this test opens.
		int sent = WebDialog.sent.size();
		((ViewGroup) friends.getParent()).getChildAt(1).performClick();
		assertEquals("apprequests", WebDialog.sent.get(sent).getString("action"));
		assertEquals("Invite to Arpera", WebDialog.sent.get(sent).getString("message"));
	}

	@Test
	public void notificationsOpenRoomsWithTheirPasswords() throws Exception {
		String jazz = ((JSONObject) call(ANA, "create_room", "name", "Jazz Bar", "description", "d", "password", "pw", "userIDs",
				new JSONArray().put(me.getString("id")))).getString("id");
		String cellar = ((JSONObject) call(ANA, "create_room", "name", "Cellar", "description", "d", "password", "pw2")).getString("id");
		call(ME, "follow_notification_room", "id_room", cellar, "password", "pw2");
		call(ANA, "create_post", "id_room", cellar, "password", "pw2", "message", "news");
		NotificationsActivity screen = open(NotificationsActivity.class);
		ListView list = screen.findViewById(R.id.notifications_listview);
		until(() -> list.getAdapter().getCount() == 3);

		View invite = row(list, 2);
		assertEquals("'Jazz Bar'", text(invite, R.id.single_notification_preview));
		invite.performClick();
		Intent room = next(screen);
		assertEquals(jazz, room.getStringExtra("id"));
		// An invite opens the room with the password "invited", which is stored in
		// passwordDatabase under my id + "pass" + the room id.
		assertEquals("invited", room.getStringExtra("password"));
		assertEquals("invited", screen.passwordDatabase.getString(me.getString("id") + "pass" + jazz, null));

		SharedPreferences prefs = screen.defaultPreferences;
		String key = me.getString("id") + "pass" + cellar;
		// A wrong password, then the right one; each round waits until the "passwordid" preference
		// is cleared, which shows the check has finished.
		for (String typed : new String[] { "nope", "pw2" }) {
			row(list, 1).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(ask).getView()).setText(typed);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			until(() -> !prefs.contains("passwordid"));
		}
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		assertEquals("pw2", next(screen).getStringExtra("password"));
		// The accepted password ends up in passwordDatabase, not in the default preferences.
		assertFalse(prefs.contains(key));
		assertEquals("pw2", screen.passwordDatabase.getString(key, null));
		assertTrue(((ArperaNotification) list.getItemAtPosition(1)).seen);
		// A second tap reuses the stored password without a dialog, and starts only one activity.
		row(list, 1).performClick();
		assertEquals("pw2", next(screen).getStringExtra("password"));
		assertNull(next(screen));
	}

	@Test
	public void quizBannerShowsRoomNameWithDollarSign() {
		Activity[] screens = { open(MessagesActivity.class), open(UserProfileActivity.class), open(HomeActivity.class), open(InviteFriendsActivity.class) };
		// A room name containing "$1" must appear literally in the banner on all four screens.
		app.sendBroadcast(new Intent("ArperaNotificationAlert").putExtra("type", "q").putExtra("id", "1").putExtra("roomname", "Bar $1"));
		for (Activity screen : screens)
			until(() -> "A quiz starts soon in Bar $1".equals(text(screen.findViewById(R.id.parentlayout), R.id.notification_text)));
	}

	@Test
	public void friendsListsShowAFriendOnceAfterANewPicture() throws Exception {
		String ana = ((JSONObject) call(ANA, "do_login")).getString("id");
		call(ANA, "send_message", "id_user", me.getString("id"), "message", "hi");
		open(MessagesActivity.class);
		// Ana must be known to the app before her picture changes.
		until(() -> app.users.containsKey(ana));
		// post_user with a new image changes Ana's picture.
		call(ANA, "post_user", "image", RoomChatTest.png());
		ListView friends = open(MessagesActivity.class).findViewById(R.id.conversations_fbfriends_list);
		ListView appFriends = open(AppFriendsActivity.class).findViewById(R.id.appfriends_listview);
		until(() -> friends.getAdapter().getCount() > 1 && appFriends.getAdapter().getCount() > 2);
		// After idling, the counts show Ana once: two rows in the friends list and three in the
		// app friends list.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, friends.getAdapter().getCount());
		assertEquals(3, appFriends.getAdapter().getCount());
	}

	@Test
	public void friendPickerComesBackToTheScreen() {
		ActivityController<PickerActivity> picker = Robolectric.buildActivity(PickerActivity.class, new Intent().setData(PickerActivity.FRIEND_PICKER)).setup();
		// A full pause, stop, restart and resume cycle must leave the picker's search box in
		// place.
		picker.pause().stop().restart().start().resume();
		assertNotNull(picker.get().findViewById(R.id.picker_searchbox));
	}
}
