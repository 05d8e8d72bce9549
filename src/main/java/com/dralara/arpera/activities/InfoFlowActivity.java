/*
 * Runs a post timeline for either a room or a one-to-one chat, chosen by whether the subclass is
 * ChatActivity. afterCreate reads the id, name and password extras, wires the emoji grid, list and
 * scroll listener, shows any cached posts and asks the server for newer ones. Replies come back to
 * update under postsNotification, where they are merged into the adapter by date, cached in the
 * application and marked read. Outgoing posts go through send, which shows a fake post at once and
 * registers for a one-shot reply that confirms or withdraws it. afterCreate must run before
 * anything else here, since every other method uses the views and classType it sets.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.jess.ui.TwoWayGridView;
import com.loopj.android.http.RequestParams;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.EmojisAdapter;
import com.dralara.arpera.adapters.RoomAdapter;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.tools.FacebookInviteFriendsDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the room timeline (RoomActivity) and the private chat (ChatActivity) on layout
 * activity_room: the posts list under one header, the composer, and the screens a post is made
 * with (camera or gallery through CropImage, quote, YouTube, place, emoji, voice note).
 */
public abstract class InfoFlowActivity extends ArperaActivity {
	/**
	 * Request codes for startActivityForResult; they must stay distinct because onActivityResult
	 * routes each result by its code alone.
	 */
	final int CAMERA_CODE = 30, GALLERY_CODE = 31, CROP_CODE = 32, QUOTE_CODE = 33, YOUTUBE_CODE = 34,
			LOCATION_CODE = 35, SOUND_CODE = 36, PICKER_CODE = 37;

	/**
	 * id is a room id when classType is "room" and the other user's id when it is "chat"; password
	 * is only present for rooms opened with one.
	 */
	public String id, password, roomName, classType;
	String postsNotification;
	TextView roomWaterMark;
	ListView myListView;
	RoomAdapter mAdapter;
	int likedPosition;
	boolean isScrolledBottom = true;
	/**
	 * requestingOlder keeps at most one older-page request in flight; noOlderPosts is set once an
	 * older request returns nothing, and stops any later ones.
	 */
	boolean requestingOlder, noOlderPosts;
	EditText composerText;
	View composerOptions;
	TwoWayGridView emojiGrid;
	/**
	 * Holds the file the camera writes to, and then the file the crop writes to; the CROP_CODE
	 * result decodes whatever it holds at that point.
	 */
	Uri general;
	MediaPlayer player;
	/**
	 * post_id of the voice note now playing, or null when none is; a second tap on this post stops
	 * it.
	 */
	String playingPostId;

	public void afterCreate() {
		id = getIntent().getStringExtra("id");
		roomName = getIntent().getStringExtra("name");
		password = getIntent().getStringExtra("password");
		// classType drives isChat, which picks parameter names, endpoints and the cache map for
		// every later request.
		classType = this instanceof ChatActivity ? "chat" : "room";
		// Its own name, so a room left open behind a chat takes none of the chat's replies.
		postsNotification = getString(R.string.notificate_GET_POSTS) + classType + id;

		roomWaterMark = (TextView) findViewById(R.id.room_watermark);
		// The watermark is left as inflated when no name extra was passed.
		if (roomName != null) {
			roomWaterMark.setText("'" + roomName.toUpperCase(Locale.getDefault()) + "'");
		}
		composerText = (EditText) findViewById(R.id.composerText);
		composerOptions = findViewById(R.id.room_composer_options);
		emojiGrid = (TwoWayGridView) findViewById(R.id.room_emoji_grid);
		final EmojisAdapter emojisAdapter = new EmojisAdapter(this);
		emojiGrid.setAdapter(emojisAdapter);
		emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long itemId) {
				emojiGrid.setVisibility(View.GONE);
				String code = emojisAdapter.getEmojiCode(position);
				RequestParams params = new RequestParams();
				params.put("image", code);
				// An emoji post sends its code as the "image" field, and the fake post shows that
				// same code as its image.
				send(params, fakePost(null, code, false), false);
			}
		});

		myListView = (ListView) findViewById(R.id.room_list);
		// The header view shifts adapter positions by one in the list, which is why
		// onClickPlayAudio subtracts one and merge selects top + 1.
		myListView.addHeaderView(getLayoutInflater().inflate(R.layout.layout_blank_space_bottom_posts, null, false));
		// The last argument is the signed-in user's id only in a chat, and null in a room.
		mAdapter = new RoomAdapter(this, R.layout.layout_room_left_textnewbubble, new ArrayList<Post>(),
				isChat() ? String.valueOf(user.id) : null);
		// Set before the adapter: its first call, with no rows yet, keeps isScrolledBottom true.
		myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// For example, with first 5, visible 10 and total 15, the last row is on screen
				// and the flag is true.
				isScrolledBottom = first + visible >= total;
				// first == 0 means the header row is showing; visible < total keeps a list that
				// fits on one screen from asking for older pages on every scroll.
				if (first == 0 && visible < total) {
					get("older");
				}
			}
		});
		myListView.setAdapter(mAdapter);
		// Cached posts come from the application's messages or posts map under this id, the same
		// maps that cache fills.
		List<Post> cached = isChat() ? app().messages.get(id) : app().posts.get(id);
		if (cached != null) {
			merge(cached);
			// Selecting past the last row scrolls to the bottom, where the newest post sits.
			myListView.setSelection(mAdapter.getCount());
		}
		defineTypefacesForView();
		// The observer is registered before the first request, so that request's reply cannot
		// arrive unobserved.
		observingService.addObserver(postsNotification, this);
		get("newer");
	}

	ArperaApplication app() {
		return (ArperaApplication) getApplicationContext();
	}

	boolean isChat() {
		return classType.equalsIgnoreCase("chat");
	}

	/**
	 * "newer" asks for what came after the latest post shown, "older" for the page before the
	 * first one; both replies are merged by date under postsNotification.
	 */
	public void get(String type) {
		List<Post> shown = mAdapter.getList();
		long timestamp = 0;
		if (type.equals("older")) {
			// Older pages need a first shown post as their anchor, so nothing is asked for on an
			// empty list.
			if (requestingOlder || noOlderPosts || shown.isEmpty()) {
				return;
			}
			requestingOlder = true;
			// The first shown post is the oldest, because merge keeps the list in date order.
			timestamp = shown.get(0).post_date;
		} else if (!shown.isEmpty()) {
			// "newer" with an empty list sends timestamp 0.
			timestamp = shown.get(shown.size() - 1).post_date;
		}
		RequestParams params = new RequestParams();
		params.put(isChat() ? "id_user" : "id_room", id);
		if (password != null) {
			params.put("password", password);
		}
		params.put("type", type);
		params.put("timestamp", String.valueOf(timestamp));
		String url = getString(R.string.secured_server_name) + getString(isChat() ? R.string.server_get_messages : R.string.server_get_posts);
		// The reply is delivered to update under postsNotification.
		app().comunicate().httpJSONPostWithParams(url, postsNotification, this, params, false, null);
	}

	/** Posts older than the first one shown go on top, the rest below, both in date order. */
	void merge(List<Post> posts) {
		// Sorts a copy, so the caller's list keeps its order; the order comes from Post's own
		// comparison.
		List<Post> sorted = new ArrayList<Post>(posts);
		Collections.sort(sorted);
		List<Post> shown = mAdapter.getList();
		long first = shown.isEmpty() ? Long.MAX_VALUE : shown.get(0).post_date;
		int top = 0;
		for (Post post : sorted) {
			// Only posts dated before the first shown one go on top, and they are inserted at a
			// rising index so they stay in order. For example, shown [100, 200] with incoming [50,
			// 80, 300] puts 50 at 0 and 80 at 1, and appends 300.
			if (post.post_date < first && !shown.isEmpty()) {
				// top only advances when the adapter reports that the insert happened.
				if (mAdapter.add(top, post)) {
					top++;
				}
			} else {
				mAdapter.add(post);
			}
		}
		if (top > 0) {
			// Together with the header, top + 1 is the row that was first before the insert, so
			// the view stays where the user was reading.
			myListView.setSelection(top + 1);
		}
	}

	/**
	 * Writes the given posts into the application's chat or room store, the one afterCreate reads
	 * back.
	 */
	void cache(List<Post> posts) {
		if (isChat()) {
			app().updateMessages(id, posts);
		} else {
			app().updatePosts(id, posts);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// The base class sees every notification first.
		super.update(observable, data);
		if (!(data instanceof JSONObject)) {
			return;
		}
		try {
			JSONObject json = (JSONObject) data;
			String notification = json.optString("notification");
			if (notification.equals(postsNotification)) {
				JSONArray array = json.optJSONArray("response");
				// A failure or a missing array clears requestingOlder so that the next scroll to
				// the top can retry.
				if (json.has("failure") || array == null) {
					requestingOlder = false;
					return;
				}
				List<Post> posts = new ArrayList<Post>();
				for (int i = 0; i < array.length(); i++) {
					posts.add(new Post(array.getJSONObject(i)));
				}
				List<Post> shown = mAdapter.getList();
				// Decided before merge changes the list. The reply is the older page when it is
				// empty, or when its last post predates the first shown one; for example, a first
				// shown post dated 100 and a reply ending at 90 make it older.
				boolean older = !shown.isEmpty() && (posts.isEmpty() || posts.get(posts.size() - 1).post_date < shown.get(0).post_date);
				// Captured before merge, which changes the rows and may move the list.
				boolean wasAtBottom = isScrolledBottom;
				merge(posts);
				if (requestingOlder && older) {
					requestingOlder = false;
					// An empty older page means the start of the timeline was reached.
					noOlderPosts = posts.isEmpty();
				} else if (wasAtBottom && mAdapter.getList().size() > shown.size()) {
					myListView.setSelection(mAdapter.getCount());
				}
				// Caches the posts of this reply, not the merged list.
				cache(posts);
				markSeen();
			} else if (notification.equalsIgnoreCase(getString(R.string.notificate_CREATE_POST))
					|| notification.equalsIgnoreCase(getString(R.string.notificate_SEND_MESSAGE))) {
				// The observer is one-shot: send adds it again for each post.
				observingService.removeObserver(notification, this);
				if (json.has("failure")) {
					// A failed send withdraws the newest fake post.
					mAdapter.removeLastFakePost();
					mAdapter.notifyDataSetChanged();
					return;
				}
				// The plain-text reply is the whole body, {"response": post}.
				Post post = new Post(new JSONObject(json.getString("response")).getJSONObject("response"));
				List<Post> validated = new ArrayList<Post>();
				validated.add(post);
				// The confirmed post is handed to validateFakes and then added as a real row.
				mAdapter.validateFakes(validated);
				mAdapter.add(post);
				mAdapter.notifyDataSetChanged();
				cache(validated);
				if (isChat()) {
					// In a chat, the conversation list is given the confirmed message.
					app().updateConversations(id, post);
				}
			}
		} catch (Exception ex) {
			// Any parse error is printed and that reply is dropped.
			ex.printStackTrace();
		}
	}

	void markSeen() {
		if (isChat()) {
			app().markMsgAsRead(id);
		} else {
			app().markAsRead(id);
		}
		// The sidebar may not exist on this screen.
		if (sidebarAdapter != null) {
			sidebarAdapter.forceUpdateNotificationsCounter();
		}
	}

	@Override
	public void handleNotification(ServerNotification serverNotification) {
		// RoomActivity and ChatActivity tell which notifications concern the screen shown.
	}

	@Override
	public void defineTypefacesForView() {
		roomWaterMark.setTypeface(typeFaceGothamNarrowMedium);
		composerText.setTypeface(typeFaceGothamNarrowBook);
	}

	@Override
	public void onDestroy() {
		// Without this, replies would still reach the screen after it is gone; the player is
		// released so the audio does not keep playing.
		observingService.removeObserver(postsNotification, this);
		if (player != null) {
			player.release();
		}
		super.onDestroy();
	}

	Post fakePost(String text, String image, boolean voiceNote) {
		// Seconds since the epoch, the unit that get sends as a timestamp.
		long now = System.currentTimeMillis() / 1000;
		String userId = String.valueOf(user.id);
		// Voice notes use the constructor that takes the extra flag.
		return voiceNote ? new Post(text, null, image, now, userId, user.id_image, user.name, true)
				: new Post(text, null, image, now, userId, user.id_image, user.name);
	}

	/**
	 * Shows the post at once as a fake; the reply under notificate_CREATE_POST (a room) or
	 * notificate_SEND_MESSAGE (a chat) confirms or withdraws it.
	 */
	void send(RequestParams params, Post fake, boolean keepLocation) {
		// The fake post is shown and scrolled to before the request goes out.
		mAdapter.addFake(fake);
		myListView.setSelection(mAdapter.getCount());
		String notification, url;
		if (isChat()) {
			params.put("id_user", id);
			notification = getString(R.string.notificate_SEND_MESSAGE);
			url = getString(R.string.secured_server_name) + getString(R.string.server_send_message);
		} else {
			params.put("id_room", id);
			if (password != null) {
				params.put("password", password);
			}
			notification = getString(R.string.notificate_CREATE_POST);
			url = getString(R.string.secured_server_name) + getString(R.string.server_create_post);
		}
		// Registered before the request, so that update receives the reply.
		observingService.addObserver(notification, this);
		// Only the location post passes true; its own latitude and longitude go in params in place
		// of the default location parameters.
		if (keepLocation) {
			app().comunicate().httpPostWithoutLocationDefaultParams(url, notification, this, params, false, null);
		} else {
			app().comunicate().httpPostWithParams(url, notification, this, params, false, null);
		}
	}

	public void onClickSendPost(View v) {
		String text = composerText.getText().toString().trim();
		// Text that is empty after trimming sends nothing; otherwise the field is cleared before
		// sending.
		if (text.length() == 0) {
			return;
		}
		composerText.setText("");
		RequestParams params = new RequestParams();
		params.put("message", text);
		send(params, fakePost(text, null, false), false);
	}

	void sendImage(byte[] bytes) {
		RequestParams params = new RequestParams();
		params.put("image", new ByteArrayInputStream(bytes), "image.jpg", "image/jpeg");
		// "fake" is the image value the fake post is shown with while the upload runs.
		send(params, fakePost(null, "fake", false), false);
	}

	public void onClickComposerOptions(View v) {
		composerOptions.setVisibility(composerOptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onClickEmoji(View v) {
		composerOptions.setVisibility(View.GONE);
		emojiGrid.setVisibility(emojiGrid.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onClickCamera(View v) {
		composerOptions.setVisibility(View.GONE);
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full picture to this file; the CAMERA_CODE result crops it from
		// here, since that result can come back with no data.
		general = Uri.fromFile(Tools.getOutputMediaFile(1));
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, general);
		startActivityForResult(cameraIntent, CAMERA_CODE);
	}

	public void onClickGallery(View v) {
		composerOptions.setVisibility(View.GONE);
		startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_CODE);
	}

	public void onClickQuote(View v) {
		composerOptions.setVisibility(View.GONE);
		startActivityForResult(new Intent(this, QuoteActivity.class), QUOTE_CODE);
	}

	public void onClickYouTube(View v) {
		composerOptions.setVisibility(View.GONE);
		startActivityForResult(new Intent(this, YouTubeSearchActivity.class), YOUTUBE_CODE);
	}

	public void onClickLocation(View v) {
		composerOptions.setVisibility(View.GONE);
		Intent intent = new Intent(this, LocationPinActivity.class);
		// The pin starts at the app's last known location, and that same location is given as the
		// user's own.
		intent.putExtra("latitude", app().latitude);
		intent.putExtra("longitude", app().longitude);
		intent.putExtra("myLatitude", app().latitude);
		intent.putExtra("myLongitude", app().longitude);
		startActivityForResult(intent, LOCATION_CODE);
	}

	public void onClickVoiceNote(View v) {
		composerOptions.setVisibility(View.GONE);
		startActivityForResult(new Intent(this, SoundMessageActivity.class), SOUND_CODE);
	}

	/**
	 * Crops to a 1:1 square into a new file that replaces general, which the CROP_CODE result then
	 * decodes.
	 */
	void performCrop(Uri picUri) {
		Uri fileUri = Uri.fromFile(Tools.getOutputMediaFile(1));
		general = fileUri;
		Intent cropIntent = new Intent(this, CropImage.class);
		cropIntent.setDataAndType(picUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(cropIntent, CROP_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Voice notes are handled before the result check: the recording is sent whenever the file
		// has content.
		if (requestCode == SOUND_CODE) {
			// The recorder writes to its fixed file and returns no result.
			File audio = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiorecordtest.mp4");
			// A missing file has length 0, so nothing is sent.
			if (audio.length() > 0) {
				try {
					RequestParams params = new RequestParams();
					params.put("audio", audio);
					send(params, fakePost(null, null, true), false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return;
		}
		// && binds tighter than ||, so this returns on any non-OK result, or on null data for any
		// code other than the camera or the crop.
		if (resultCode != RESULT_OK || data == null && requestCode != CAMERA_CODE && requestCode != CROP_CODE) {
			return;
		}
		if (requestCode == CAMERA_CODE) {
			performCrop(general);
		} else if (requestCode == GALLERY_CODE) {
			performCrop(data.getData());
		} else if (requestCode == CROP_CODE) {
			// decodeFile gives null for an unreadable file, and then nothing is sent.
			Bitmap bitmap = BitmapFactory.decodeFile(general.getPath());
			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Re-encoded as JPEG at quality 90 before it is uploaded.
				bitmap.compress(CompressFormat.JPEG, 90, stream);
				sendImage(stream.toByteArray());
			}
		} else if (requestCode == QUOTE_CODE && data.hasExtra("bytes")) {
			RequestParams params = new RequestParams();
			params.put("image", new ByteArrayInputStream(data.getByteArrayExtra("bytes")), "quote.png", "image/png");
			send(params, fakePost(null, "fake", false), false);
		} else if (requestCode == YOUTUBE_CODE) {
			String url = data.getStringExtra("url");
			RequestParams params = new RequestParams();
			params.put("message", url);
			send(params, fakePost(url, null, false), false);
		} else if (requestCode == LOCATION_CODE && data.getStringExtra("latitude") != null) {
			String locality = data.getStringExtra("locality");
			RequestParams params = new RequestParams();
			params.put("latitude", data.getStringExtra("latitude"));
			params.put("longitude", data.getStringExtra("longitude"));
			params.put("locality", locality);
			Post fake = fakePost(null, null, false);
			fake.post_latitude = Double.parseDouble(data.getStringExtra("latitude"));
			fake.post_longitude = Double.parseDouble(data.getStringExtra("longitude"));
			fake.post_locality = locality;
			send(params, fake, true);
		} else if (requestCode == PICKER_CODE) {
			try {
				// Expects a JSON array of objects with "id" and "name"; when an id repeats, the
				// name that comes later wins.
				JSONArray friends = new JSONArray(data.getStringExtra("selectedFriends"));
				Map<String, String> users = new HashMap<String, String>();
				for (int i = 0; i < friends.length(); i++) {
					users.put(friends.getJSONObject(i).getString("id"), friends.getJSONObject(i).getString("name"));
				}
				// The invite dialog only opens when at least one friend was picked.
				if (!users.isEmpty()) {
					FacebookInviteFriendsDialog.showDialogToInviteFriends(this, roomName, users, id, roomName, password);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void onClickInviteFromFacebook() {
		Intent intent = new Intent(this, PickerActivity.class);
		intent.setData(PickerActivity.FRIEND_PICKER);
		startActivityForResult(intent, PICKER_CODE);
	}

	/** Plays a voice note from the list; a second tap on the one playing stops it. */
	public void onClickPlayAudio(View v) {
		// Subtracts one for the list header to get the adapter position.
		final Post post = mAdapter.getItem(myListView.getPositionForView(v) - 1);
		// Fake posts and posts without audio ignore the tap.
		if (post.fakePost || !post.hasAudio()) {
			return;
		}
		// Read before the reset below clears playingPostId.
		boolean wasPlaying = post.post_id.equals(playingPostId);
		// Any note that is playing stops first, so only one note plays at a time.
		if (player != null) {
			player.release();
			player = null;
			playingPostId = null;
			mAdapter.setPostIDPlaying(null);
		}
		// A tap on the note that was playing only stops it.
		if (wasPlaying) {
			mAdapter.notifyDataSetChanged();
			return;
		}
		try {
			player = new MediaPlayer();
			// The audio URL is server_name, then server_get_image, then the post's post_audio.
			player.setDataSource(getString(R.string.server_name) + getString(R.string.server_get_image) + post.post_audio);
			// The row shows as downloading until the player is prepared; "-1" clears that state.
			mAdapter.setPostIDMessageDownloading(post.post_id);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mAdapter.setPostIDMessageDownloading("-1");
					playingPostId = post.post_id;
					mAdapter.setPostIDPlaying(post.post_id);
					mAdapter.notifyDataSetChanged();
					mp.start();
				}
			});
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					playingPostId = null;
					mAdapter.setPostIDPlaying(null);
					mAdapter.notifyDataSetChanged();
				}
			});
			// Prepares off the UI thread; playback starts in onPrepared.
			player.prepareAsync();
		} catch (Exception ex) {
			// If setup fails, the downloading state is cleared so the row does not stay stuck.
			mAdapter.setPostIDMessageDownloading("-1");
			ex.printStackTrace();
		}
		mAdapter.notifyDataSetChanged();
	}
}
