/*
 * Builds the room screen, asks the server for the profile of the user whose id this activity
 * holds, and shows that profile in a right-side drawer: a header of counts, a list of followed
 * rooms and a blank footer. requestSideProfile registers this activity as an observer before
 * posting the request. update() removes that observer when the matching reply arrives, builds a
 * User and its rooms, stores the user in the application and calls populateUserProfile. onResume
 * repaints from the application's cached users map, handleNotification routes server pushes, and
 * tick opens the secondary menu after a delay.
 */
package com.dralara.arpera.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.FollowRoomsAdapter;
import com.dralara.arpera.models.Room;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends InfoFlowActivity {
	
	/* Variables */
	TextView user_name;
	TextView user_location;
	TextView user_interactions;
	TextView user_comments;
	TextView user_likes;
	TextView user_createdrooms;
	TextView user_followedrooms;
	TextView user_publishedimages;

	TextView user_comments_label;
	TextView user_likes_label;
	TextView user_createdrooms_label;
	TextView user_followedrooms_label;
	TextView user_publishedimages_label;

	ListView userInfoList;
	View userInfo;
	View userInfoEmptySpace;
	
	String user_fb_id;
	String user_fb_name;

	TextView user_tags;
	TextView user_room_activity;
	ImageView user_image;
	ImageView user_image_blurred;
	TextView user_follow_fb;
	FollowRoomsAdapter followRoomsAdapter;
	/**
	 * One background thread runs tick's delayed opens; toggleTimingTask keeps the latest one so
	 * the next tick can cancel it.
	 */
	private final ScheduledExecutorService toggleSchedule = Executors.newSingleThreadScheduledExecutor();
	private Future<?> toggleTimingTask;

	
	////////////// Methods //////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);
		init();
		afterCreate();
		setupSideNavLeft(R.layout.layout_sidebar);	
		
		// The reply comes back later through update(), which fills the drawer.
		requestSideProfile();
		fillSideBarContent();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The cached user is keyed by id; an empty room list is passed, so an existing
		// followed-rooms adapter gets nothing appended and a new one starts empty.
		if (((ArperaApplication) getApplicationContext()).users != null && ((ArperaApplication) getApplicationContext()).users.containsKey(id)) {
			populateUserProfile(((ArperaApplication) getApplicationContext()).users.get(id), new ArrayList<Room>());
		}
	}

	@Override
	public void viewDidAppear() {
		super.viewDidAppear();
	}
	
	public void onClickRightLikeButton(View v){

	}

	public void onClickLeftLikeButton(View v){

	}
	
	/**
	 * Any pending open is cancelled first, so only the latest call counts: tick(3000) followed by
	 * tick(1000) half a second later opens the menu once, 1000 ms after the second call. The open
	 * is posted through runOnUiThread because the scheduler thread must not touch views.
	 */
	public void tick(long milliseconds) {
		try {
			if (toggleTimingTask != null) {
				toggleTimingTask.cancel(true);

			}

		} catch (Exception ex) {
			// no problem I do this for invalidate last cycle
			ex.printStackTrace();
		}
		toggleTimingTask = toggleSchedule.schedule(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						menu.showSecondaryMenu(true);
					}
				});
			}
		}, milliseconds, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * The first call wraps fRooms in a new adapter and attaches it to the list; later calls append
	 * each room to that adapter, so repeated loads add rooms to what is already listed, and an
	 * empty list adds nothing.
	 */
	private void setupRoomUserFollowsInfo(List<Room> fRooms) {
		if (followRoomsAdapter == null) {
			followRoomsAdapter = new FollowRoomsAdapter(this, R.layout.layout_followroomv2, fRooms);
			userInfoList.setAdapter(followRoomsAdapter);
		} else {
			for(Room room: fRooms){
				followRoomsAdapter.add(room);
			}
		}
	}
	
	private void setupSideProfileReferences() {
		userInfoList = (ListView) findViewById(R.id.userprofile_list);
		// Header and footer are only added while the list has none, so calling this again does not
		// stack them; the lookups below then go through the header kept in userInfo.
		if (userInfoList.getHeaderViewsCount()==0) {
			userInfo = getLayoutInflater().inflate(R.layout.layout_userprofilev2, null, false);
			userInfoEmptySpace = getLayoutInflater().inflate(R.layout.layout_blank_space_bottom_posts, null, false);
			userInfoList.addHeaderView(userInfo);
			userInfoList.addFooterView(userInfoEmptySpace);
		}

		user_name = ((TextView) userInfo.findViewById(R.id.userprofile_username));
		user_name.setTypeface(typeFaceGothamNarrowMedium);

		user_location = ((TextView) userInfo.findViewById(R.id.userprofile_location));
		user_location.setTypeface(typeFaceGothamNarrowMedium);

		user_interactions = ((TextView) userInfo.findViewById(R.id.userprofile_interactions));
		user_interactions.setTypeface(typeFaceGothamNarrowBook);

		user_followedrooms = ((TextView) userInfo.findViewById(R.id.userprofile_rooms_followed));
		user_followedrooms.setTypeface(typeFaceGothamNarrowMedium);

		user_likes = ((TextView) userInfo.findViewById(R.id.userprofile_likes));
		user_likes.setTypeface(typeFaceGothamNarrowMedium);
		
		user_comments = ((TextView) userInfo.findViewById(R.id.userprofile_comments));
		user_comments.setTypeface(typeFaceGothamNarrowMedium);

		user_createdrooms = ((TextView) userInfo.findViewById(R.id.userprofile_created_rooms));
		user_createdrooms.setTypeface(typeFaceGothamNarrowMedium);

		user_publishedimages = ((TextView) userInfo.findViewById(R.id.userprofile_published_images));
		user_publishedimages.setTypeface(typeFaceGothamNarrowMedium);

		user_followedrooms_label = ((TextView) userInfo.findViewById(R.id.userprofile_rooms_followed_label));
		user_followedrooms_label.setTypeface(typeFaceGothamNarrowMedium);

		user_likes_label = ((TextView) userInfo.findViewById(R.id.userprofile_likes_label));
		user_likes_label.setTypeface(typeFaceGothamNarrowMedium);

		user_comments_label = ((TextView) userInfo.findViewById(R.id.userprofile_comments_label));
		user_comments_label.setTypeface(typeFaceGothamNarrowMedium);
		
		user_createdrooms_label = ((TextView) userInfo.findViewById(R.id.userprofile_created_rooms_label));
		user_createdrooms_label.setTypeface(typeFaceGothamNarrowMedium);

		user_publishedimages_label = ((TextView) userInfo.findViewById(R.id.userprofile_published_images_label));
		user_publishedimages_label.setTypeface(typeFaceGothamNarrowMedium);

		user_room_activity = ((TextView) userInfo.findViewById(R.id.userprofile_room_activity));
		user_room_activity.setTypeface(typeFaceGothamNarrowBook);

		user_image = (ImageView) userInfo.findViewById(R.id.userprofile_image);
		
		user_follow_fb = ((TextView)userInfo.findViewById(R.id.userprofile_followme));
		user_follow_fb.setTypeface(typeFaceGothamNarrowMedium);
	}

	/**
	 * The observer is registered before posting so the reply's notification is already being
	 * watched; the request sends id as id_user.
	 */
	public void requestSideProfile() {
		observingService.addObserver(getString(R.string.notificate_GET_USER), this);
		String conn = getString(R.string.secured_server_name) + getString(R.string.server_get_user);
		RequestParams rp = new RequestParams();
		rp.put("id_user", id);
		((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(conn, getString(R.string.notificate_GET_USER), this, rp, false, null);
	}

	public void onShareImageButton(View v) {
	}

	@Override
	public void update(Observable obs, Object o) {
		super.update(obs, o);
		// Payloads whose class name lacks "JSON" are ignored; any exception while reading is
		// printed and swallowed at the end.
		boolean isJSON = o.getClass().getSimpleName().contains("JSON");
		try {
			if (isJSON) {

				JSONObject retJSON = (JSONObject) o;

				if (retJSON.has("notification")) {
					String notification = retJSON.getString("notification");
						
					if (notification.equalsIgnoreCase(getString(R.string.notificate_GET_USER))) {
						// The observer is dropped as soon as the matching reply arrives, even a
						// failed one, so later replies are ignored until requestSideProfile runs
						// again.
						observingService.removeObserver(notification, this);
						if (!retJSON.has("failure")) {
							User extUser = new User(retJSON.getJSONObject("response"));
							String url = getString(R.string.server_name) + getString(R.string.server_get_image) + extUser.id_image + "/original";
							String urlblurred = getString(R.string.server_name) + getString(R.string.server_get_image) + extUser.id_image;
							// Both cached image files are deleted so displayImage fetches fresh
							// copies; if either delete throws, the error is printed and the
							// profile is still stored and shown.
							try {
								imageLoader.getDiscCache().get(url).delete();
								imageLoader.getDiscCache().get(urlblurred).delete();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							((ArperaApplication) getApplicationContext()).updateUser(extUser);
							List<Room> rooms = new ArrayList<Room>();
							// A reply without "rooms" leaves the list empty.
							if (retJSON.getJSONObject("response").has("rooms")) {
								JSONArray roomArray = retJSON.getJSONObject("response").getJSONArray("rooms");
								for (int ri = 0; ri < roomArray.length(); ri++) {
									rooms.add(new Room(roomArray.getJSONObject(ri)));
								}
							}
							populateUserProfile(extUser, rooms);
						}
					}
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void onClickFollowRoom(View v) {
		try {
			// List positions count the header at 0, so one is subtracted to index the adapter: the
			// row at position 1 is room 0. Any failure is printed and no room opens.
			int currentPosition = userInfoList.getPositionForView(v);
			Room room = followRoomsAdapter.getItem((currentPosition - 1));
			Intent intent = new Intent(this, RoomActivity.class);
			intent.putExtra("id", room.id);
			intent.putExtra("name", room.name);
			startActivity(intent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A null user changes nothing. Each call adds the right side layout again and looks up its
	 * views anew before filling them.
	 */
	public void populateUserProfile(User user, List<Room> rooms) {
		if (user != null) {
			addSideRight(R.layout.layout_userinfo);
			// The profile layout's root is the profile screen's parentlayout; here the banner keeps the chat's own.
			menu.getSecondaryMenu().setId(View.NO_ID);
			setupSideProfileReferences();
			setupRoomUserFollowsInfo(rooms);
			String url = "";
			// SDK levels above 9 load the "/original" image; older ones load the plain image URL.
			if (android.os.Build.VERSION.SDK_INT > 9) { 
				url = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image + "/original";
			} else {
				url = getString(R.string.server_name) + getString(R.string.server_get_image) + user.id_image;
			}
			imageLoader.displayImage(url, user_image);
			
			user_name.setText(user.name);
			user_location.setText(user.location);
			// Clicks on the location are consumed and do nothing.
			user_location.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// AVOID CLICK
				}
			});
			
			// Reputation is shown as its raw number; the counts below are formatted by
			// Tools.prettyInteractions.
			user_interactions.setText(String.valueOf(user.reputation));	
			user_comments.setText(Tools.prettyInteractions(user.n_post_text));
			user_createdrooms.setText(Tools.prettyInteractions(user.n_rooms_created));
			user_followedrooms.setText(Tools.prettyInteractions(user.n_follows));	
			user_likes.setText(Tools.prettyInteractions(user.n_likes));
			user_publishedimages.setText(Tools.prettyInteractions(user.n_post_images));	
			try {
				// Facebook fields are set only when id_facebook is present. The name is the last
				// path segment of profile_link: "a/b/c" gives "c", and "a/b/" gives "b" because
				// split drops trailing empty strings. A null profile_link throws, is printed, and
				// leaves user_fb_id set while user_fb_name keeps its old value.
				if (user.id_facebook!=null) {
					user_fb_id = user.id_facebook;
					String[] stringsplited = user.profile_link.split("/");
					user_fb_name = stringsplited[stringsplited.length - 1];
				}
			} catch (NullPointerException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	////////////////////////////////////////////////
	@Override
	public void handleNotification(ServerNotification serverNotification) {
		super.handleNotification(serverNotification);		
		// A message ("m") for this room fetches newer messages, flagged when the list isn't
		// scrolled to the bottom. Quizzes ("q") use the quiz text with "@" replaced by the room
		// name. Other notifications show only while the keyboard is hidden.
		if (serverNotification.nType.equalsIgnoreCase("m")&& serverNotification.nId.equalsIgnoreCase(id)) {
			// The notification is stored before either branch runs, so arperaNotification acts on
			// the current one.
			arperaNotification.serverNotification = serverNotification;
			arperaNotification.sensorNotification((!isScrolledBottom), true);			
			get("newer");
		} else {
			arperaNotification.serverNotification = serverNotification;
			if (serverNotification.nType.equalsIgnoreCase("q")) {
				arperaNotification.showNotification(serverNotification.nRoomName,getString(R.string.arpera_notification_quiz).replace("@", serverNotification.nRoomName),
						serverNotification.nRoomName,serverNotification.hasImage() ? serverNotification.nImageId : null,serverNotification.nType,false,false);
			} else {					
				if (!isKeyboardShowing) {
					arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription,serverNotification.nRoomName,
							serverNotification.hasImage() ? serverNotification.nImageId : null,serverNotification.nType, true, false);
				}
			}
		}
		
	}

	@Override
	public void onPause() {
		// Each image view that exists lets go of its bitmap; onResume shows the cached profile again.
		if (user_image != null)
			user_image.setImageBitmap(null);
		if (user_image_blurred != null)
			user_image_blurred.setImageBitmap(null);
		try {
			((ArperaApplication) getApplication()).removeOldMessages(id);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	
	public void onClickFollowMeFacebook(View v) {
		Intent intent = getOpenFacebookIntent(this);
		startActivity(intent);
	}
	/**
	 * getPackageInfo throws when the Facebook app is absent; the catch then builds a web URL from
	 * user_fb_name instead of an app URI from user_fb_id.
	 */
	private Intent getOpenFacebookIntent(Context context) {
		Intent intent = null;		
	    try {
	        context.getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + user_fb_id)); //Trys to make intent with FB's URI
	    } catch (Exception e) {
	        intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/" + user_fb_name)); //catches and opens a url to the desired page
	    }
	    return intent;
	}
}
