/*
 * Checks the room screen, its info panel, friend invites, picture likes and shares, the chat
 * screen's profile panel, the post and message caches, and the quiz banner against the backend
 * reached through call. Most tests start from jazzBar, which has the ANA account create a
 * password-protected room in Lisboa at 38.71, -9.14. They then open screens with open, wait with
 * until, and take started Intents with next. Native graphics mode lets the generated PNG bytes be
 * decoded into real drawables.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dralara.arpera.activities.AppFriendsActivity;
import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.activities.LocationPinActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.facebook.Request;

import com.dralara.arpera.models.Post;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2: the room screen and the chat screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomChatTest extends SignedIn {

	/**
	 * Encodes a blank 60 by 40 RGB image as PNG bytes, used wherever a post or profile needs an
	 * image upload.
	 */
	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	String jazzBar() throws Exception {
		// The password "pw" makes the room locked, so each screen opened on it passes "pw" as an
		// extra.
		return ((JSONObject) call(ANA, "create_room", "name", "Jazz Bar", "description", "Live jazz", "password", "pw", "locality", "Lisboa",
				"latitude", "38.71", "longitude", "-9.14")).getString("id");
	}

	/**
	 * Looks the id up under a given root, which suits views outside the activity's content view,
	 * such as the slide-out info panel.
	 */
	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void roomInfoPanelFollowersPlaceAndChats() throws Exception {
		String room = jazzBar();
		// Adds 24 followers with ids from "20000" to "200023" by checking the room password, so
		// the follower list needs more than one page.
		for (int i = 0; i < 24; i++)
			call("2000" + i, "check_room_password", "id_room", room, "password", "pw");
		RoomActivity screen = open(RoomActivity.class, "id", room, "name", "Jazz Bar", "password", "pw");
		until(() -> screen.findViewById(R.id.room_isfollowing).getVisibility() == View.VISIBLE);
		// The info panel's fields are reached from the window's root view, not from the activity's
		// content.
		View menu = screen.findViewById(R.id.room_about_list).getRootView();
		assertEquals("Jazz Bar", text(menu, R.id.roominfo_roomtitle));
		assertEquals("Live jazz", text(menu, R.id.roominfo_roomdescription));
		// The creator's name and the locality are expected in upper case.
		assertEquals("ANA RUIZ", text(menu, R.id.roominfo_usercreated));
		assertEquals("LISBOA", text(menu, R.id.roominfo_location));
		// The panel is expected to show 26 followers after the 24 joins.
		assertEquals("26", text(menu, R.id.roominfo_followers));

		ListView followers = screen.findViewById(R.id.room_about_list);
		// The first page shows 22 rows. Selecting the last one, index 21, must load the next page
		// and bring the count to 28.
		until(() -> followers.getAdapter().getCount() == 22);
		followers.setSelection(21);
		until(() -> followers.getAdapter().getCount() == 28);

		// The purple section reveals the room password.
		menu.findViewById(R.id.roominfo_layout_purple).performClick();
		until(() -> text(menu, R.id.roominfo_showpassword).equals("pw"));

		// Row 25 is from the second page and belongs to one of the looped users, so its chat is
		// titled "User 2000..." with some index.
		row(followers, 25).performClick();
		Intent chat = next(screen);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertTrue(chat.getStringExtra("name").matches("User 2000\\d+"));
		// The green section opens a chat with the room's creator.
		menu.findViewById(R.id.roominfo_layout_green).performClick();
		assertEquals("Ana Ruiz", next(screen).getStringExtra("name"));

		// The orange section opens a map pin screen in post-map mode.
		menu.findViewById(R.id.roominfo_layout_orange).performClick();
		Intent pin = next(screen);
		assertTrue(pin.getBooleanExtra("postmap", false));
		LocationPinActivity map = Robolectric.buildActivity(LocationPinActivity.class, pin).setup().get();
		assertEquals(View.VISIBLE, map.findViewById(R.id.map_openingooglemaps).getVisibility());
		RoboMenu options = new RoboMenu(map);
		map.onCreateOptionsMenu(options);
		assertEquals("Open in Maps", options.findItem(R.id.menu_mappin_opengmaps).getTitle());
		shadowOf(map).clickMenuItem(R.id.menu_mappin_opengmaps);
		// Coordinates are written with six decimals, so 38.71 becomes 38.710000 in the geo URI.
		assertEquals("geo:38.710000,-9.140000?q=38.710000,-9.140000", next(map).getDataString());
		shadowOf(map).clickMenuItem(R.id.menu_mappin_openstreetview);
		assertTrue(next(map).getDataString().startsWith("google.streetview:cbll=38.710000,-9.140000"));
		shadowOf(map).clickMenuItem(R.id.menu_mappin_opendirections);
		assertEquals("http://maps.google.com/maps?daddr=38.710000,-9.140000", next(map).getDataString());
	}

	@Test
	public void inviteFriendsFromRoomInfoToALockedRoom() throws Exception {
		String room = jazzBar();
		// Logging in the BEN account makes it known, so it can appear in the friend list.
		call(BEN, "do_login");
		RoomActivity screen = open(RoomActivity.class, "id", room, "name", "Jazz Bar", "password", "pw");
		until(() -> screen.findViewById(R.id.room_isfollowing).getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.roominfo_invitefriends_plus_text).performClick();
		AppFriendsActivity friends = Robolectric.buildActivity(AppFriendsActivity.class, next(screen)).setup().get();
		ListView list = friends.findViewById(R.id.appfriends_listview);
		SignInHomeTest.row(list, R.id.appfriend_username, "Ben Ortega");
		// Submitting with no friend selected must only show a prompt.
		friends.onClickSubmit(null);
		assertTrue(SignInHomeTest.shown("Select a friend first."));
		SignInHomeTest.clickRow(list, R.id.appfriend_username, "Ben Ortega");
		friends.onClickSubmit(null);
		until(() -> SignInHomeTest.shown("Invited 1 friends to Jazz Bar"));
		// The invite reaches the invited account as its first notification, naming the room by id.
		JSONObject invite = ((JSONArray) call(BEN, "get_notifications")).getJSONObject(0);
		assertEquals("invite", invite.getString("type"));
		assertEquals(room, invite.getString("id"));
	}

	@Test
	public void followLikeAndSharePicture() throws Exception {
		String room = jazzBar();
		// One post with a picture is created and one like is added by another account, so the like
		// count starts at 1.
		String post = ((JSONObject) call(ANA, "create_post", "id_room", room, "password", "pw", "image", png())).getString("id");
		call(BEN, "check_room_password", "id_room", room, "password", "pw");
		call(BEN, "post_like", "id_post", post);
		RoomActivity screen = open(RoomActivity.class, "id", room, "name", "Jazz Bar", "password", "pw");
		ToggleButton follow = screen.findViewById(R.id.room_isfollowing);
		until(() -> follow.getVisibility() == View.VISIBLE);
		assertEquals("FOLLOW", follow.getText().toString());
		follow.performClick();
		until(() -> follow.getText().toString().equals("UNFOLLOW"));
		// A second room screen must read the follow state back from the server as UNFOLLOW.
		ToggleButton again = open(RoomActivity.class, "id", room, "name", "Jazz Bar", "password", "pw").findViewById(R.id.room_isfollowing);
		until(() -> again.getVisibility() == View.VISIBLE);
		assertEquals("UNFOLLOW", again.getText().toString());

		ListView posts = screen.findViewById(R.id.room_list);
		// The room list holds two rows, and row 1 is the picture post.
		until(() -> posts.getAdapter().getCount() == 2);
		View row = row(posts, 1);
		// Posts can be laid out left or right, so the like, count and share ids are looked up by
		// name for whichever side the row uses.
		String side = row.findViewById(R.id.post_left_like) != null ? "left" : "right";
		int like = screen.getResources().getIdentifier("post_" + side + "_like", "id", screen.getPackageName());
		TextView count = row.findViewById(screen.getResources().getIdentifier("post_" + side + "_likesnr", "id", screen.getPackageName()));
		until(() -> count.getText().toString().equals("1"));
		((View) row.findViewById(like).getParent()).performClick();
		until(() -> count.getText().toString().equals("2"));
		((View) row.findViewById(like).getParent()).performClick();
		until(() -> count.getText().toString().equals("1"));

		// Request.uploads records shared items, so the current size is the baseline for the one
		// new share.
		int uploads = Request.uploads.size();
		row.findViewById(screen.getResources().getIdentifier("post_" + side + "_share", "id", screen.getPackageName())).performClick();
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> Request.uploads.size() == uploads + 1);
		assertEquals("Ana Ruiz shared this from Jazz Bar on Arpera", Request.uploads.get(uploads).getString("message"));
	}

	@Test
	public void chatShowsOtherUsersProfileAndFollowMe() throws Exception {
		jazzBar();
		// The ANA account uploads a profile picture; the reply gives the id the chat screen is
		// opened with.
		JSONObject ana = (JSONObject) call(ANA, "post_user", "image", png());
		ChatActivity chat = open(ChatActivity.class, "id", ana.getString("id"), "name", "Ana Ruiz");
		until(() -> chat.findViewById(R.id.userprofile_username) != null && text(chat.findViewById(R.id.userprofile_list), R.id.userprofile_username).equals("Ana Ruiz"));
		View panel = chat.findViewById(R.id.userprofile_list);
		assertEquals("Lisboa", text(panel, R.id.userprofile_location));
		// The profile shows the one room jazzBar created and one followed room.
		assertEquals("1", text(panel, R.id.userprofile_created_rooms));
		assertEquals("1", text(panel, R.id.userprofile_rooms_followed));
		until(() -> ((ImageView) panel.findViewById(R.id.userprofile_image)).getDrawable() != null);
		// Row 1 of the profile list is the room this user created; tapping it opens RoomActivity
		// for "Jazz Bar".
		row((ListView) panel, 1).performClick();
		Intent room = next(chat);
		assertEquals(RoomActivity.class.getName(), room.getComponent().getClassName());
		assertEquals("Jazz Bar", room.getStringExtra("name"));
		panel.findViewById(R.id.userprofile_followme).performClick();
		// Follow-me opens the profile page URL built from the ANA constant.
		assertEquals("http://www.facebook.com/" + ANA, next(chat).getDataString());
	}

	@SuppressWarnings("unchecked")
	Map<String, List<Post>> cached(String kind) {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getCacheDir(), me.getInt("id") + kind + ".data")))) {
			return (Map<String, List<Post>>) in.readObject();
		} catch (Exception e) {
			return new HashMap<String, List<Post>>();
		}
	}

	@Test
	public void roomAndChatCachesStillSaveOnceTrimmedTo50() throws Exception {
		assertTrue(app.isAuthed());
		// Builds 60 posts with ids "1" to "60" and dates 1 to 60.
		List<Post> many = new ArrayList<Post>();
		for (int i = 1; i <= 60; i++)
			many.add(new Post(new JSONObject().put("id", "" + i).put("date", i)));
		app.posts.put("5", many);
		// Trims room "5" to 50 posts. The update for room "6" then triggers a save, and the test
		// waits for "6" to appear before checking that "5" holds 50.
		app.removeOldPosts("5");
		app.updatePosts("6", new ArrayList<Post>(many.subList(0, 1)));
		until(() -> cached("posts").containsKey("6"));
		assertEquals(50, cached("posts").get("5").size());
		// A fresh copy keeps the messages map from sharing the list that the posts trim already
		// changed.
		app.messages.put("5", new ArrayList<Post>(many));
		app.removeOldMessages("5");
		app.updateMessages("6", new ArrayList<Post>(many.subList(0, 1)));
		until(() -> cached("messages").containsKey("6"));
		assertEquals(50, cached("messages").get("5").size());
	}

	@Test
	public void quizBannerNamesARoomWithADollarSign() throws Exception {
		RoomActivity room = open(RoomActivity.class, "id", jazzBar(), "name", "Jazz Bar", "password", "pw");
		ChatActivity chat = open(ChatActivity.class, "id", ((JSONObject) call(ANA, "do_login")).getString("id"), "name", "Ana Ruiz");
		// The room name contains a '$', which must still appear literally in the banner of both
		// open screens.
		app.sendBroadcast(new Intent("ArperaNotificationAlert").putExtra("type", "q").putExtra("id", "999").putExtra("roomname", "Bar $5"));
		until(() -> text(room.getWindow().getDecorView(), R.id.notification_text).equals("A quiz starts soon in Bar $5")
				&& text(chat.getWindow().getDecorView(), R.id.notification_text).equals("A quiz starts soon in Bar $5"));
	}
}
