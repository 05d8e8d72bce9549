/*
 * Holds the app-wide state that outlives individual screens: sign-in status, the device position
 * and its city, a table of smiley codes, a stack of open screen entries, and in-memory caches of
 * messages, posts, users, conversations, room history and notifications. onCreate sets up the
 * image loader, starts a location request and fills the smiley table. isAuthed or setUser restore
 * the current user and call cacheInit, which loads each cache once from per-user files in the app
 * cache directory. Update methods change the in-memory collections on the caller's thread and then
 * start AsyncTasks that rewrite the matching file through saveCache. Location results set
 * latitude, longitude and validLocation, then start reverse geocoding, which pushes the city and
 * coordinates to ServerComunication.
 */
package com.dralara.arpera;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.google.android.gcm.GCMRegistrar;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.dralara.arpera.models.ActivityInfoObject;
import com.dralara.arpera.models.ArperaNotification;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.Room;
import com.dralara.arpera.models.User;
import com.dralara.arpera.server.GeoDecoding;
import com.dralara.arpera.server.ServerComunication;
import com.dralara.arpera.tools.ArperaLocation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform creates one instance per process before any other component, so these fields live
 * as long as the process does.
 */
public class ArperaApplication extends Application {

	/**
	 * Set once in onCreate from the ServerComunication singleton; every server call in this class
	 * goes through it.
	 */
	private ServerComunication serverComunication;
	/**
	 * Besides answering isAuthed, this flag gates every cacheLoad method: while it is false they
	 * skip the files and return empty collections.
	 */
	private boolean user_authed;
	/**
	 * Set and read only through setInsideApp and isInsideApp; nothing else in this class reads it.
	 */
	private boolean insideApp;
	public boolean notificationReceived;

	/**
	 * Coordinates stay 0.0 until the first fix arrives. getLocation reads 0.0,0.0 as "no
	 * coordinates yet", and the geocoding tasks read these fields when they run, not when they are
	 * created.
	 */
	public double latitude;
	public double longitude;
	/**
	 * Stays null until reverse geocoding returns a city; a later result without a city leaves the
	 * old value in place.
	 */
	public String city = null;
	private LocationManager locationManager;
	/**
	 * True while a location request is active. refreshLocation uses it to cancel the old updates
	 * first, and runLocation does nothing while it is set. getLocation clears it only after a live
	 * fix.
	 */
	private boolean locationStarted;
	/**
	 * Passed to LocationManager.requestLocationUpdates as the minimum time between updates in
	 * milliseconds (1.2 s) and the minimum distance in meters.
	 */
	private int MIN_TIME = 1200;
	private int MIN_DISTANCE = 10;

	public int validLocation = 0;

	/**
	 * Sender id that registerNotifications passes to GCMRegistrar.register when the device has no
	 * registration id yet.
	 */
	public String GCMSenderId = "YOUR_GCM_SENDER_ID";
	/**
	 * Filled from GCMRegistrar's stored id in registerNotifications, or from the "dID" preference
	 * in isAuthed; defineDetails and serviceRegisterNotifications send it to the server.
	 */
	public String registrationId = "";

	/**
	 * Makes cacheInit run once. After it is set, later setUser calls do not reload the files, even
	 * for another user.
	 */
	boolean hasCacheLoaded = false;
	/**
	 * Guard checked in saveCache. A save requested while another is running is dropped, not
	 * queued.
	 */
	private boolean isSavingCache;

	BroadcastReceiver locationReceiver;
	ArperaLocation myLocation;

	/**
	 * Built in onCreate and installed as the image loader's default display options, so every
	 * image is cached on disc and decoded as RGB_565.
	 */
	private static DisplayImageOptions defaultOptions;

	/**
	 * Posts keyed by room id, as passed to refreshPosts and updatePosts; each list is saved to
	 * "<userId>posts.data".
	 */
	public Map<String, List<Post>> posts;
	/**
	 * Messages keyed by the other user's id; each list holds at most 50 entries only after
	 * removeOldMessages has run.
	 */
	public Map<String, List<Post>> messages;
	/**
	 * Keys are String.valueOf(user.id), so updateUser(User) and updateUsers replace an entry with
	 * the same id.
	 */
	public Map<String, User> users;
	/**
	 * One Post per conversation partner, matched by user_id; getConversations sorts this list in
	 * place, newest first by Post's own ordering.
	 */
	public List<Post> conversations;
	/**
	 * Kept sorted by updateNotifications and updateCurrentNotifications, with duplicates rejected
	 * through ArperaNotification.equals.
	 */
	public List<ArperaNotification> notifications;
	public List<Room> hRooms;
	/**
	 * Restored from the "facebookFriendsList" preference in cacheInit and written back on every
	 * saveCache, but only when it is non-empty.
	 */
	public JSONArray facebookFriendsIDs;
	/**
	 * Entries in creation order; checkActivityStack uses it to limit how many entries share one
	 * screen name.
	 */
	List<ActivityInfoObject> activityInfoObjectStack;

	public ReachableNotifier reachableNotifier;

	public DeviceInfo device;

	public Map<String, Integer> smileyTableCode;

	/*
	 * This is the entry point of the Arpera Application. The initialization
	 * steps live in onCreate.
	 */

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before anything that talks to the server, since every call here goes through
		// this field.
		this.serverComunication = ServerComunication.getInstance();
		user_authed = false;
		insideApp = false;

		activityInfoObjectStack = new ArrayList<ActivityInfoObject>();

		// Disc folder for downloaded images, passed below to UnlimitedDiscCache; files there are
		// never evicted by size.
		File cacheDir = StorageUtils.getOwnCacheDirectory(
				getApplicationContext(), "UniversalImageLoader/Cache");

		device = new DeviceInfo(this);

		// Create global configuration and initialize ImageLoader with this
		// configuration
		defaultOptions = new DisplayImageOptions.Builder()
				.cacheOnDisc()
				.resetViewBeforeLoading()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.build();

		// Three loader threads, a weak memory cache that lets the garbage collector reclaim
		// bitmaps, and one in-memory size per image. Disc copies are capped at 400x267 JPEG at
		// quality 90, and connect and read timeouts are 20 * 1000 = 20000 ms each. Requests are
		// served first in, first out.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				getApplicationContext()).threadPoolSize(3)
				.threadPriority(-1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new WeakMemoryCache())
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.discCacheExtraOptions(400, 267, Bitmap.CompressFormat.JPEG, 90, null)
				.imageDownloader(
						new BaseImageDownloader(getApplicationContext(),
								20 * 1000, 20 * 1000))
				.tasksProcessingOrder(QueueProcessingType.FIFO)
				.defaultDisplayImageOptions(defaultOptions).build();
		// Must happen before any screen calls ImageLoader.getInstance().displayImage, which needs
		// an initialised loader.
		ImageLoader.getInstance().init(config);

		locationStarted = false;

		// myLocation must exist before getLocation runs on the next line, because getLocation
		// hands its callback to it.
		myLocation = new ArperaLocation();

		this.getLocation();

		// smileyTableCode stays null until this runs, so the lookup methods below can only be used
		// after onCreate.
		populateSmileys();

		reachableNotifier = new ReachableNotifier();
	}

	/**
	 * Maps the text codes "b01" to "b30" and "r01" to "r60" to drawable resource ids, 90 entries
	 * in all. Calling it again rebuilds the map from scratch.
	 */
	public void populateSmileys() {
		smileyTableCode = new HashMap<String, Integer>();

		smileyTableCode.put("b01", R.drawable.emoticonblacy_01);
		smileyTableCode.put("b02", R.drawable.emoticonblacy_02);
		smileyTableCode.put("b03", R.drawable.emoticonblacy_03);
		smileyTableCode.put("b04", R.drawable.emoticonblacy_04);
		smileyTableCode.put("b05", R.drawable.emoticonblacy_05);
		smileyTableCode.put("b06", R.drawable.emoticonblacy_06);
		smileyTableCode.put("b07", R.drawable.emoticonblacy_07);
		smileyTableCode.put("b08", R.drawable.emoticonblacy_08);
		smileyTableCode.put("b09", R.drawable.emoticonblacy_09);
		smileyTableCode.put("b10", R.drawable.emoticonblacy_10);
		smileyTableCode.put("b11", R.drawable.emoticonblacy_11);
		smileyTableCode.put("b12", R.drawable.emoticonblacy_12);
		smileyTableCode.put("b13", R.drawable.emoticonblacy_13);
		smileyTableCode.put("b14", R.drawable.emoticonblacy_14);
		smileyTableCode.put("b15", R.drawable.emoticonblacy_15);
		smileyTableCode.put("b16", R.drawable.emoticonblacy_16);
		smileyTableCode.put("b17", R.drawable.emoticonblacy_17);
		smileyTableCode.put("b18", R.drawable.emoticonblacy_18);
		smileyTableCode.put("b19", R.drawable.emoticonblacy_19);
		smileyTableCode.put("b20", R.drawable.emoticonblacy_20);
		smileyTableCode.put("b21", R.drawable.emoticonblacy_21);
		smileyTableCode.put("b22", R.drawable.emoticonblacy_22);
		smileyTableCode.put("b23", R.drawable.emoticonblacy_23);
		smileyTableCode.put("b24", R.drawable.emoticonblacy_24);
		smileyTableCode.put("b25", R.drawable.emoticonblacy_25);
		smileyTableCode.put("b26", R.drawable.emoticonblacy_26);
		smileyTableCode.put("b27", R.drawable.emoticonblacy_27);
		smileyTableCode.put("b28", R.drawable.emoticonblacy_28);
		smileyTableCode.put("b29", R.drawable.emoticonblacy_29);
		smileyTableCode.put("b30", R.drawable.emoticonblacy_30);

		smileyTableCode.put("r01", R.drawable.r01);
		smileyTableCode.put("r02", R.drawable.r02);
		smileyTableCode.put("r03", R.drawable.r03);
		smileyTableCode.put("r04", R.drawable.r04);
		smileyTableCode.put("r05", R.drawable.r05);
		smileyTableCode.put("r06", R.drawable.r06);
		smileyTableCode.put("r07", R.drawable.r07);
		smileyTableCode.put("r08", R.drawable.r08);
		smileyTableCode.put("r09", R.drawable.r09);
		smileyTableCode.put("r10", R.drawable.r10);
		smileyTableCode.put("r11", R.drawable.r11);
		smileyTableCode.put("r12", R.drawable.r12);
		smileyTableCode.put("r13", R.drawable.r13);
		smileyTableCode.put("r14", R.drawable.r14);
		smileyTableCode.put("r15", R.drawable.r15);
		smileyTableCode.put("r16", R.drawable.r16);
		smileyTableCode.put("r17", R.drawable.r17);
		smileyTableCode.put("r18", R.drawable.r18);
		smileyTableCode.put("r19", R.drawable.r19);
		smileyTableCode.put("r20", R.drawable.r20);

		smileyTableCode.put("r21", R.drawable.r21);
		smileyTableCode.put("r22", R.drawable.r22);
		smileyTableCode.put("r23", R.drawable.r23);
		smileyTableCode.put("r24", R.drawable.r24);
		smileyTableCode.put("r25", R.drawable.r25);
		smileyTableCode.put("r26", R.drawable.r26);
		smileyTableCode.put("r27", R.drawable.r27);
		smileyTableCode.put("r28", R.drawable.r28);
		smileyTableCode.put("r29", R.drawable.r29);
		smileyTableCode.put("r30", R.drawable.r30);

		smileyTableCode.put("r31", R.drawable.r31);
		smileyTableCode.put("r32", R.drawable.r32);
		smileyTableCode.put("r33", R.drawable.r33);
		smileyTableCode.put("r34", R.drawable.r34);
		smileyTableCode.put("r35", R.drawable.r35);
		smileyTableCode.put("r36", R.drawable.r36);
		smileyTableCode.put("r37", R.drawable.r37);
		smileyTableCode.put("r38", R.drawable.r38);
		smileyTableCode.put("r39", R.drawable.r39);
		smileyTableCode.put("r40", R.drawable.r40);

		smileyTableCode.put("r41", R.drawable.r41);
		smileyTableCode.put("r42", R.drawable.r42);
		smileyTableCode.put("r43", R.drawable.r43);
		smileyTableCode.put("r44", R.drawable.r44);
		smileyTableCode.put("r45", R.drawable.r45);
		smileyTableCode.put("r46", R.drawable.r46);
		smileyTableCode.put("r47", R.drawable.r47);
		smileyTableCode.put("r48", R.drawable.r48);
		smileyTableCode.put("r49", R.drawable.r49);
		smileyTableCode.put("r50", R.drawable.r50);

		smileyTableCode.put("r51", R.drawable.r51);
		smileyTableCode.put("r52", R.drawable.r52);
		smileyTableCode.put("r53", R.drawable.r53);
		smileyTableCode.put("r54", R.drawable.r54);
		smileyTableCode.put("r55", R.drawable.r55);
		smileyTableCode.put("r56", R.drawable.r56);
		smileyTableCode.put("r57", R.drawable.r57);
		smileyTableCode.put("r58", R.drawable.r58);
		smileyTableCode.put("r59", R.drawable.r59);
		smileyTableCode.put("r60", R.drawable.r60);
	}

	/**
	 * Returns 0 for any code not in the table; callers must treat 0 as "no drawable".
	 */
	public int getSmileyFromCode(String key) {
		if (smileyTableCode.containsKey(key)) {
			return smileyTableCode.get(key);
		}
		return 0;
	}

	/**
	 * Reverse lookup by resource id, scanning the map linearly. The Integer from the map is
	 * unboxed before the comparison, so values compare by number. Returns an empty string when the
	 * id is absent.
	 */
	public String getCodeFromSmiley(int value) {
		if (smileyTableCode.containsValue(value)) {
			for (Map.Entry<String, Integer> entry : smileyTableCode.entrySet()) {
				if (entry.getValue() == value) {
					return entry.getKey();
				}
			}
		}
		return "";
	}

	/**
	 * Appends a new entry and then trims older entries with the same name. The returned id is what
	 * the caller later passes to normalRemoveActivityFromStack.
	 */
	public String addActivityToStack(String theClass) {
		ActivityInfoObject nObject = new ActivityInfoObject(theClass);
		activityInfoObjectStack.add(nObject);
		this.checkActivityStack(theClass);
		return nObject.identification;
	}

	/**
	 * Counts entries with this name from the newest down and remembers the third match, then
	 * removes only that one and broadcasts its id. Example: for [A1, B, A2, A3] the scan counts
	 * A3, A2 and then A1, so index 0 (A1) is removed and the result is [B, A2, A3].
	 */
	private void checkActivityStack(String theClass) {

		int foundTimes = 0;
		int idToDelete = -1;
		for (int i = activityInfoObjectStack.size() - 1; i >= 0; i--) {
			if (activityInfoObjectStack.get(i).name
					.equalsIgnoreCase(theClass)) {
				foundTimes++;
				if (foundTimes == 3) {
					idToDelete = i;
				}
			}
		}
		if (idToDelete >= 0) {
			this.removeActivityFromStack(idToDelete);
		}
	}

	private void removeActivityFromStack(int id) {
		// The id must be read before the removal, because afterwards the index points at a
		// different entry.
		String uniqueActivityId = activityInfoObjectStack.get(id).identification;
		activityInfoObjectStack.remove(id);
		this.broadcastClearActivity(uniqueActivityId);
	}

	/**
	 * Removes the first entry whose id and name both match, ignoring case. Unlike the trimming
	 * path it sends no broadcast, and it does nothing when no entry matches.
	 */
	public void normalRemoveActivityFromStack(String uniqueCode, String name) {

		int idToRemove = -1;
		for (int i = 0; i < activityInfoObjectStack.size(); i++) {
			if (activityInfoObjectStack.get(i).identification
					.equalsIgnoreCase(uniqueCode)
					&& activityInfoObjectStack.get(i).name
							.equalsIgnoreCase(name)) {
				idToRemove = i;
				break;
			}
		}

		if (idToRemove >= 0) {
			activityInfoObjectStack.remove(idToRemove);
		}
	}

	/**
	 * Sends the id in the "uniqueCode" extra under action "com.dralara.ACTION_CLEARTASK";
	 * receivers registered for that action decide what to do with it.
	 */
	private void broadcastClearActivity(String uniqueCode) {
		Tools.logdebug(3, "Broadcast kill unicecode" + uniqueCode);
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dralara.ACTION_CLEARTASK");
		broadcastIntent.putExtra("uniqueCode", uniqueCode);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * When a request is already running, its updates are removed before a new one starts, so two
	 * requests do not run at once. A failure while removing them is only printed, and the new
	 * request starts anyway.
	 */
	public void refreshLocation() {
		if (locationStarted == false) {
			this.getLocation();
		} else {
			try {
				myLocation.removeAllUpdates();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			this.getLocation();
		}
	}

	/**
	 * validLocation is 0 until a result arrives. It becomes 1 or 2 on a last-known or missing
	 * fix (2 when EnvironmentState reports a GPS service) and 3 after a live fix. Once it
	 * is 3, later results never change latitude or longitude.
	 */
	private void getLocation() {
		// Stays true after a network-only or null result, so a later refreshLocation will cancel
		// and restart the request.
		locationStarted = true;
		ArperaLocation.LocationResult locationResult = new ArperaLocation.LocationResult() {
			@Override
			public void gotLocation(Location location, boolean onlyNetwork) {
				if (location != null) {
					Tools.logdebug(4, "Location: " + location.toString());
				} else {
					Tools.logdebug(4, "Location is null");
				}
				if (location != null) {
					// Got a location!
					if (onlyNetwork == true && validLocation < 1) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						validLocation = EnvironmentState
								.hasGPSService(getApplicationContext()) ? 2 : 1;
						serverComunication.defineLocationValues(city, latitude,
								longitude);
					} else {
						// A live fix is already held, so later results leave the coordinates
						// alone; geocoding still runs again below.
						if (validLocation == 3) {

						} else {

							// A network-only result after a null one (coordinates still 0.0) only
							// updates the level. A network-only result after an earlier network
							// fix changes nothing.
							if (onlyNetwork == true && latitude == 0.0
									&& longitude == 0.0) {
								validLocation = EnvironmentState
										.hasGPSService(getApplicationContext()) ? 2
										: 1;
							} else if (onlyNetwork != true) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();
								validLocation = 3;
							}
						}
					}
					// Runs for every non-null result, including those that did not change the
					// coordinates.
					DecodeGPSCoordenates gdecode = new DecodeGPSCoordenates();
					gdecode.execute();
				} else {
					// A null result sets the level to 1 or 2 whatever it was before, but keeps the
					// stored coordinates.
					validLocation = EnvironmentState
							.hasGPSService(getApplicationContext()) ? 2 : 1;
				}

				// Only a live fix ends the request, which lets refreshLocation start a fresh one
				// without cancelling first.
				if (validLocation == 3) {
					locationStarted = false;
				}
			}
		};
		// Starts the request; results arrive through gotLocation above, at whatever times
		// ArperaLocation calls it.
		myLocation.getLocation(this, locationResult);
	}

	/*
	 * Gets the device's position through the LocationManager directly;
	 * getLocation uses ArperaLocation instead.
	 */

	public void runLocation() {
		// Shares locationStarted with getLocation, so this does nothing while a getLocation
		// request is pending.
		if (locationStarted == false) {
			locationManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			// Define the criteria how to select the location provider (in this
			// case coarse accuracy, low power)
			Criteria mCriteria01 = new Criteria();
			mCriteria01.setAccuracy(Criteria.ACCURACY_COARSE);
			mCriteria01.setAltitudeRequired(false);
			mCriteria01.setBearingRequired(false);
			mCriteria01.setCostAllowed(true);
			mCriteria01.setPowerRequirement(Criteria.POWER_LOW);
			// Get Best Provider
			String best = locationManager.getBestProvider(mCriteria01, true);

			/*
			 * Register the listener with the Location Manager to receive
			 * location updates from the best provider
			 */

			if (best != null
					&& locationManager
							.isProviderEnabled(best)) {
				// Each fix from this listener overwrites the coordinates and starts geocoding, but
				// does not touch validLocation.
				locationManager.requestLocationUpdates(best, MIN_TIME,
						MIN_DISTANCE, new ZappeoLocationListener());
				locationStarted = true;
			} else {
				// On failure the flag stays false, so a later runLocation or refreshLocation tries
				// again.
				locationStarted = false;
				Tools.logerror(4, "PROVIDER FAILED");
			}
		}

	}

	public void setInsideApp(boolean in) {
		this.insideApp = in;
	}

	public boolean isInsideApp() {
		return this.insideApp;
	}

	// Registers a user in Server
	public void defineDetails(String fbID, String fbAT) {
		// Sends the GCM registration id together with the user's fbID and fbAT; an empty
		// registrationId is sent as it stands.
		this.serverComunication.defineInstanceDetails(this.registrationId, fbID,
				fbAT);
		Tools.logdebug(4, "Regist:" + this.registrationId);
	}

	// Returns the instance of the server comunication object
	public ServerComunication comunicate() {
		return this.serverComunication;
	}

	// Confirms if a user is registered or not
	public boolean isAuthed() {

		// Preferences are read only while not yet authed, so after the first success this returns
		// the cached flag. All four keys must be present; if any is missing, the result stays
		// false.
		if (user_authed == false) {

			SharedPreferences mSharedPreferences = getSharedPreferences(
					"zappeo", Context.MODE_PRIVATE);

			if (mSharedPreferences.contains("fbID")
					&& mSharedPreferences.contains("fbAT")
					&& mSharedPreferences.contains("userobject")
					&& mSharedPreferences.contains("dID")) {
				String facebookID = mSharedPreferences.getString("fbID", null);
				String facebookAT = mSharedPreferences.getString("fbAT", null);
				// Read first, so defineDetails sends the stored device id.
				this.registrationId = mSharedPreferences.getString("dID", null);
				defineDetails(facebookID, facebookAT);
				// Must come before setUser: setUser calls cacheInit, whose loaders read the files
				// only when user_authed is already true.
				this.setAuthed(true);
				try {
					// If the stored user JSON fails to parse, the flag stays true but no user is
					// set and cacheInit does not run.
					setUser(new User(new JSONObject(mSharedPreferences
							.getString("userobject", null))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}

		return this.user_authed;
	}

	public void setAuthed(boolean bool) {
		this.user_authed = bool;
	}

	private User user;

	/**
	 * Loads the stored user lazily. Any failure, such as a missing "userobject" value, is caught
	 * and null is returned. Unlike setUser, this path does not call cacheInit.
	 */
	public User getCurrentUser() {
		if (user != null) {
			return user;
		} else {
			try {
				SharedPreferences mSharedPreferences = getSharedPreferences(
						"zappeo", Context.MODE_PRIVATE);
				JSONObject userjs = new JSONObject(mSharedPreferences.getString(
						"userobject", null));
				if (userjs != null) {
					user = new User(userjs);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return user;
		}

	}

	/**
	 * commit writes the preference synchronously on the caller's thread before the caches load. A
	 * failure to export the user is only printed, and cacheInit still runs.
	 */
	public void setUser(User user) {
		this.user = user;

		SharedPreferences mSharedPreferences = getSharedPreferences("zappeo",
				Context.MODE_PRIVATE);
		try {
			mSharedPreferences.edit()
					.putString("userobject", user.exportUser().toString())
					.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		cacheInit();

	}

	public void requestDecoder(Context context) {

	}

	/**
	 * Any file that is missing or unreadable gives an empty collection, so every cache field is
	 * non-null afterwards. If user_authed is false when this runs, all of them come back empty and
	 * the flag still blocks a later reload.
	 */
	private void cacheInit() {
		if (hasCacheLoaded == false) {
			isSavingCache = false;
			this.messages = cacheLoadMessages();
			this.posts = cacheLoadPosts();
			this.conversations = cacheLoadConversationsCache();
			this.users = cacheLoadUsersCache();
			this.hRooms = cacheLoadHistoryRoomsCache();
			this.notifications = cacheLoadNotificationsCache();
			SharedPreferences mSharedPreferences = getSharedPreferences(
					"zappeo", Context.MODE_PRIVATE);
			try {
				if (mSharedPreferences.contains("facebookFriendsList")) {
					// The "[]" default only matters if the key vanishes between contains and
					// getString; a parse failure leaves facebookFriendsIDs unchanged.
					this.facebookFriendsIDs = new JSONArray(
							mSharedPreferences.getString("facebookFriendsList",
									"[]"));

				} else {
					this.facebookFriendsIDs = new JSONArray();

				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			hasCacheLoaded = true;
		}
	}

	/**
	 * Replaces every collection with an empty one and starts all six save tasks, which overwrite
	 * the per-user files with empty data. Each task goes through saveCache's guard, so a save that
	 * finds another in progress is skipped.
	 */
	protected void resetAllCache() {
		this.messages = new HashMap<String, List<Post>>();
		this.posts = new HashMap<String, List<Post>>();
		this.users = new HashMap<String, User>();
		this.hRooms = new ArrayList<Room>();
		this.conversations = new ArrayList<Post>();
		this.notifications = new ArrayList<ArperaNotification>();

		CacheMessagesAsync cacheMessagesAsync = new CacheMessagesAsync();
		cacheMessagesAsync.execute();
		CacheHRoomsAsync cacheRoomsAsync = new CacheHRoomsAsync();
		cacheRoomsAsync.execute();
		CachePostsAsync cachePostsAsync = new CachePostsAsync();
		cachePostsAsync.execute();
		CacheUsersAsync cacheUsersAsync = new CacheUsersAsync();
		cacheUsersAsync.execute();
		CacheConversationsAsync cacheConversationsAsync = new CacheConversationsAsync();
		cacheConversationsAsync.execute();
		CacheNotificationsAsync cacheNotificationsAsync = new CacheNotificationsAsync();
		cacheNotificationsAsync.execute();
	}

	/**
	 * Type codes: "m" messages, "c" conversations, "u" users, "hr" room history, "n"
	 * notifications; anything else saves posts. Any of them also rewrites the friends list
	 * preference. The boolean results of the cacheSave methods are not used.
	 */
	private void saveCache(String type) {

		// The check and the set are separate steps, so two saves that start at the same moment can
		// both pass.
		if (isSavingCache == false) {
			isSavingCache = true;
			if (type.equalsIgnoreCase("m")) {
				cacheSaveMessages(this.messages);
			} else if (type.equalsIgnoreCase("c")) {
				cacheSaveConversationsCache(this.conversations);
			} else if (type.equalsIgnoreCase("u")) {
				cacheSaveUsersCache(this.users);
			} else if (type.equalsIgnoreCase("hr")) {
				cacheSaveHistoryRoomsCache(this.hRooms);
			} else if (type.equalsIgnoreCase("n")) {
				// The callers sort the list on the main thread; it is not sorted here, off that
				// thread, as screens may be counting it. A copy is written, as the main thread
				// may add to the list while it is serialized.
				cacheSaveNotificationsCache(new ArrayList<ArperaNotification>(this.notifications));
			} else {
				cacheSavePosts(this.posts);
			}

			if (facebookFriendsIDs != null && facebookFriendsIDs.length() > 0) {
				SharedPreferences mSharedPreferences = getSharedPreferences(
						"zappeo", Context.MODE_PRIVATE);
				mSharedPreferences.edit()
						.putString("facebookFriendsList",
								facebookFriendsIDs.toString()).commit();
			}
			// Cleared even if the file was not written, since every cacheSave method catches its
			// own I/O errors.
			isSavingCache = false;
		}
	}

	/**
	 * Each Cache*Async task runs saveCache on a background thread with its own type code and
	 * returns null; no result reaches the UI thread.
	 */
	class CacheMessagesAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			saveCache("m");
			return null;
		}

	}

	class CacheConversationsAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			saveCache("c");
			return null;
		}

	}

	class CacheUsersAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			saveCache("u");
			return null;
		}

	}

	class CacheHRoomsAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			saveCache("hr");
			return null;
		}

	}

	/**
	 * "p" matches no named branch, so it falls to the posts case in saveCache.
	 */
	class CachePostsAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			saveCache("p");
			return null;
		}

	}

	class CacheNotificationsAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			saveCache("n");
			return null;
		}

	}

	/**
	 * Creates the list if it does not exist yet, merges only notifications not already present by
	 * equals, re-sorts by ArperaNotification's natural order, then saves in the background.
	 */
	public void updateNotifications(
			List<ArperaNotification> arraynotifications) {
		if (notifications == null) {
			notifications = new ArrayList<ArperaNotification>();
		}
		for (ArperaNotification n : arraynotifications) {
			if (notifications.contains(n) == false) {
				notifications.add(n);
			}
		}
		Collections.sort(notifications);
		CacheNotificationsAsync cacheNotificationsAsync = new CacheNotificationsAsync();
		cacheNotificationsAsync.execute();
	}

	/**
	 * Same merge as updateNotifications but without the null check, so notifications must already
	 * exist (after cacheInit or resetAllCache).
	 */
	public void updateCurrentNotifications(
			List<ArperaNotification> arraynotifications) {
		for (ArperaNotification n : arraynotifications) {
			if (notifications.contains(n) == false) {
				notifications.add(n);
			}
		}
		Collections.sort(notifications);
		CacheNotificationsAsync cacheNotificationsAsync = new CacheNotificationsAsync();
		cacheNotificationsAsync.execute();
	}

	/**
	 * Marks every post or invite notification whose id matches, ignoring case. The list is saved
	 * whenever it is non-empty, even if nothing matched. A null type or id ends the loop through
	 * the caught NullPointerException.
	 */
	public void markAsRead(String postID) {
		try {
			if (notifications != null) {
				if (notifications.size() > 0) {
					for (ArperaNotification n : notifications) {
						if (n.type.equalsIgnoreCase("post")
								|| n.type.equalsIgnoreCase("invite")) {
							if (n.id.equalsIgnoreCase(postID)) {
								n.setSeen();
							}
						}
					}
					CacheNotificationsAsync cacheNotificationsAsync = new CacheNotificationsAsync();
					cacheNotificationsAsync.execute();
				}
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Marks every unseen message notification from the given sender, matched on id_user without
	 * regard to case; saving follows the same rules as markAsRead.
	 */
	public void markMsgAsRead(String userID) {
		try {
			if (notifications != null) {
				if (notifications.size() > 0) {
					for (ArperaNotification n : notifications) {
						if (n.type.equalsIgnoreCase("message")) {
							if (n.id_user.equalsIgnoreCase(userID)) {
								n.setSeen();
							}

						}
					}
					CacheNotificationsAsync cacheNotificationsAsync = new CacheNotificationsAsync();
					cacheNotificationsAsync.execute();
				}
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns a new list holding the post and invite notifications; the objects themselves are
	 * shared with the cache. notifications must be non-null.
	 */
	public List<ArperaNotification> getOnlyPostsInvitesNotification() {
		List<ArperaNotification> notis = new ArrayList<ArperaNotification>();
		for (ArperaNotification noti : notifications) {
			if (noti.type.equalsIgnoreCase("post")
					|| noti.type.equalsIgnoreCase("invite")) {
				notis.add(noti);
			} else if (noti.type.equalsIgnoreCase("message")) {

			}
		}
		return notis;
	}

	/**
	 * Counts unseen notifications of every type; notifications must be non-null.
	 */
	public int getUnreadNotifications() {
		int counter = 0;
		for (ArperaNotification noti : notifications) {
			if (noti.seen == false) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Counts unseen "post" notifications, not invites, dated at or after the "lastNotTimestamp"
	 * preference, which defaults to 0 and so counts all of them. Example: with the stored value
	 * 1000, unseen posts dated 999 and 1000 give 1.
	 */
	public int getUnreadNotificationsFromTimestamp() {
		int counter = 0;
		long time = getSharedPreferences("zappeo", Context.MODE_PRIVATE).getLong("lastNotTimestamp",0);
		if(notifications!=null){
			for (ArperaNotification noti : notifications) {
				if(noti.type.equalsIgnoreCase("post")){
					if (noti.date>=time) {
						if (noti.seen == false) {
							counter++;
						}
					}
				}
			}
		}else{
			return 0;
		}
		return counter;
	}
	/**
	 * Same count as the post version, but over "message" notifications and the
	 * "lastNotMsgTimestamp" preference.
	 */
	public int getUnreadMessagesFromTimestamp() {
		int counter = 0;
		long time = getSharedPreferences("zappeo", Context.MODE_PRIVATE).getLong("lastNotMsgTimestamp",0);
		if(notifications!=null){
			for (ArperaNotification noti : notifications) {
				if(noti.type.equalsIgnoreCase("message")){
					if (noti.date>=time) {
						if (noti.seen == false) {
							counter++;
						}
					}
				}
			}
		}else{
			return 0;
		}
		return counter;
	}

	/**
	 * Tallies unseen message notifications per sender id. Example: three unseen from "7" and one
	 * from "9" give {"7"=3, "9"=1}. Senders with no unseen messages get no key.
	 */
	public Map<String, Integer> getUnreadMessagesFromUsers() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (ArperaNotification noti : notifications) {
			if (noti.type.equalsIgnoreCase("message")) {
				if (noti.seen == false) {
					if (map.containsKey(noti.id_user)) {
						int counter = map.get(noti.id_user);
						counter++;
						map.put(noti.id_user, counter);
					} else {
						map.put(noti.id_user, 1);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Returns a new list, so the caller can add or remove entries without touching the cache; the
	 * Post objects are shared.
	 */
	public List<Post> getPostsFromConversations() {
		List<Post> result = new ArrayList<Post>();
		for (Post post : conversations) {
			result.add(post);
		}
		return result;
	}

	/**
	 * Reads "<userId>notifications.data" from the app cache directory. It needs
	 * EnvironmentState.checkState, user_authed and a non-null user, and returns an empty list on
	 * any read or cast failure.
	 */
	private List<ArperaNotification> cacheLoadNotificationsCache() {
		List<ArperaNotification> notis = new ArrayList<ArperaNotification>();
		if (EnvironmentState.checkState()) {
			if (user_authed == true) {
				File notificationsFile = new File(getCacheDir(),
						this.user.id + "notifications.data");
				try {
					Tools.logdebug(5, "Reading notifications...");
					FileInputStream fis = new FileInputStream(notificationsFile);
					ObjectInputStream os = new ObjectInputStream(fis);
					notis = (List<ArperaNotification>) os.readObject();
					os.close();

				} catch (Exception ex) {
					// File is not found or another error occurred
				}
			}
		}
		return notis;
	}

	/**
	 * Overwrites the whole file with one Java-serialized list and returns true only when the write
	 * completes; user must be non-null because its id names the file.
	 */
	private boolean cacheSaveNotificationsCache(
			List<ArperaNotification> notifications) {
		boolean saved = false;
		if (EnvironmentState.checkState()) {
			File dir = getCacheDir();
			dir.mkdirs();
			File feedFile = new File(dir, this.user.id + "notifications.data");
			try {
				feedFile.createNewFile();
				Tools.logdebug(5, "Writing notifications..");
				FileOutputStream fos = new FileOutputStream(feedFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(notifications);
				os.flush();
				os.close();
				saved = true;
			} catch (Exception ex) {

			}
		}
		return saved;
	}

	/**
	 * Replaces the room history outright rather than merging. An entry that fails to parse is
	 * skipped, and the rest are kept in array order.
	 */
	public void updateRoomList(JSONArray array) {
		hRooms = new ArrayList<Room>();
		for (int i = 0; i < array.length(); i++) {
			try {
				hRooms.add(new Room(array.getJSONObject(i)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		CacheHRoomsAsync cH = new CacheHRoomsAsync();
		cH.execute();
	}

	/**
	 * Same read rules as the notification loader, for "<userId>hrooms.data".
	 */
	private List<Room> cacheLoadHistoryRoomsCache() {
		List<Room> hRooms = new ArrayList<Room>();
		if (EnvironmentState.checkState()) {
			if (user_authed == true) {
				File hRoomsFile = new File(getCacheDir(),
						this.user.id + "hrooms.data");
				try {
					Tools.logdebug(5, "Reading hrooms...");
					FileInputStream fis = new FileInputStream(hRoomsFile);
					ObjectInputStream os = new ObjectInputStream(fis);
					hRooms = (List<Room>) os.readObject();
					os.close();

				} catch (Exception ex) {
					// File is not found or another error occurred
				}
			}
		}
		return hRooms;
	}

	private boolean cacheSaveHistoryRoomsCache(List<Room> hRooms) {
		boolean saved = false;
		if (EnvironmentState.checkState()) {
			File dir = getCacheDir();
			dir.mkdirs();
			File feedFile = new File(dir, this.user.id + "hrooms.data");
			try {
				feedFile.createNewFile();
				Tools.logdebug(5, "Writing hrooms..");
				FileOutputStream fos = new FileOutputStream(feedFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(hRooms);
				os.flush();
				os.close();
				saved = true;
			} catch (Exception ex) {

			}
		}
		return saved;
	}

	/**
	 * Inserts the user, or replaces an entry with the same id, then saves all users in the
	 * background.
	 */
	public void updateUser(User upUser) {
		this.users.put(String.valueOf(upUser.id), upUser);
		CacheUsersAsync cUA = new CacheUsersAsync();
		cUA.execute();
	}

	/**
	 * Same read rules as the notification loader, for "<userId>users.data".
	 */
	private Map<String, User> cacheLoadUsersCache() {
		Map<String, User> cachedUsers = new HashMap<String, User>();
		if (EnvironmentState.checkState()) {
			if (user_authed == true) {
				File usersFile = new File(getCacheDir(),
						this.user.id + "users.data");
				try {
					Tools.logdebug(5, "Reading users...");
					FileInputStream fis = new FileInputStream(usersFile);
					ObjectInputStream os = new ObjectInputStream(fis);
					cachedUsers = (Map<String, User>) os.readObject();
					os.close();

				} catch (Exception ex) {
					// File is not found or another error occurred
				}
			}
		}
		return cachedUsers;
	}

	private boolean cacheSaveUsersCache(Map<String, User> users) {
		boolean saved = false;
		if (EnvironmentState.checkState()) {
			File dir = getCacheDir();
			dir.mkdirs();
			File feedFile = new File(dir, this.user.id + "users.data");
			try {
				feedFile.createNewFile();
				Tools.logdebug(5, "Writing users..");
				FileOutputStream fos = new FileOutputStream(feedFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(users);
				os.flush();
				os.close();
				saved = true;
			} catch (Exception ex) {

			}
		}
		return saved;
	}

	/**
	 * Replaces the user's whole message list, drops placeholder posts flagged fakePost, and saves.
	 */
	public void refreshMessages(String userID, List<Post> messages) {
		this.messages.put(userID, messages);
		clearFakeMessages(userID);
		CacheMessagesAsync cM = new CacheMessagesAsync();
		cM.execute();
	}

	/**
	 * Removes each message whose post_id matches any id in the array, ignoring case. The user must
	 * already have a list. The file is rewritten only when something was removed, and a
	 * JSONException from reading the array reaches the caller.
	 */
	public void removeMessages(String userID, JSONArray messages)
			throws JSONException {
		boolean hasDeleted = false;
		List<Post> messagesFromUser = this.messages.get(userID);
		Iterator<Post> iter = messagesFromUser.iterator();

		while (iter.hasNext()) {
			Post post = iter.next();
			for (int i = 0; i < messages.length(); i++) {
				if (post.post_id.equalsIgnoreCase(messages.getString(i))) {
					iter.remove();
					hasDeleted = true;

				}
			}
		}
		if (hasDeleted == true) {
			CacheMessagesAsync cM = new CacheMessagesAsync();
			cM.execute();
		}

	}

	/**
	 * A known user gets the new messages merged and sorted; a new user gets the list as given.
	 * Either way fake posts are stripped before the save.
	 */
	public void updateMessages(String userID, List<Post> messages) {
		if (this.messages.containsKey(userID)) {
			this.appendMessages(userID, messages);
		} else {
			this.messages.put(userID, messages);
		}
		clearFakeMessages(userID);
		CacheMessagesAsync cM = new CacheMessagesAsync();
		cM.execute();

	}

	/**
	 * Returns without saving only if none of the four keys is present; otherwise "id" is required
	 * and a JSONException is printed, while the save still runs. Fields are assigned one at a
	 * time, so {"id":"5","location":"X"} for a known user sets location and then stops at the
	 * missing name.
	 */
	public void updateUser(JSONObject userjson) {
		try {
			if (userjson.has("id") || userjson.has("name")
					|| userjson.has("location") || userjson.has("reputation")) {
				User updatedUser = this.users.get(userjson.getString("id"));
				if(updatedUser!=null){
					updatedUser.location = userjson.getString("location");
					updatedUser.name = userjson.getString("name");
					updatedUser.reputation = Integer.valueOf(userjson.getString("reputation"));
				}else{
					User newuser = new User(userjson);
					this.users.put(String.valueOf(newuser.id), newuser);
				}
				
			}else{
				return;
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		CacheUsersAsync cUA = new CacheUsersAsync();
		cUA.execute();
	}

	/**
	 * Known users are updated in place, copying only location, reputation and name, so other
	 * fields on the cached object survive. Unknown users are added as given.
	 */
	public void updateUsers(List<User> upusers) {
		for (User newUser : upusers) {
			if (this.users.containsKey(String.valueOf(newUser.id))) {
				User oldUser = this.users.get(String.valueOf(newUser.id));
				oldUser.location = newUser.location;
				oldUser.reputation = newUser.reputation;
				oldUser.name = newUser.name;
				this.users.put(String.valueOf(oldUser.id), oldUser);
			} else {
				this.users.put(String.valueOf(newUser.id), newUser);
			}
		}
		CacheUsersAsync cUA = new CacheUsersAsync();
		cUA.execute();
	}

	/**
	 * Skips posts already present by equals and any fake posts, then sorts the merged list in
	 * place.
	 */
	private void appendMessages(String userID, List<Post> messages) {
		List<Post> msgs = this.messages.get(userID);
		for (Post post : messages) {
			if (msgs.contains(post) == false) {
				if (post.fakePost != true) {
					msgs.add(post);
				}
			}
		}
		Collections.sort(msgs);
		this.messages.put(userID, msgs);
	}

	/**
	 * Builds a new list without fake posts and keeps the existing order; no sort happens here. The
	 * user must have a list.
	 */
	private void clearFakeMessages(String userID) {
		List<Post> msgs = this.messages.get(userID);
		List<Post> noFakes = new ArrayList<Post>();
		for (Post post : msgs) {
			if (post.fakePost != true) {
				noFakes.add(post);
			}
		}
		this.messages.put(userID, noFakes);
	}

	/**
	 * Keeps the newest 50 by list position. Example: 73 messages keep indices 23 to 72. The
	 * subList view is copied into its own list so it is independent of the old one. Nothing is
	 * saved here.
	 */
	public void removeOldMessages(String userID) throws NullPointerException {
		List<Post> allMessages = this.messages.get(userID);
		if (allMessages.size() > 50) {
			this.messages.put(userID, new ArrayList<Post>(
					allMessages.subList(allMessages.size() - 50,
							allMessages.size())));
		}
	}

	/**
	 * Same read rules as the notification loader, for "<userId>messages.data".
	 */
	private Map<String, List<Post>> cacheLoadMessages() {
		Map<String, List<Post>> usermessages = new HashMap<String, List<Post>>();
		if (EnvironmentState.checkState()) {
			if (user_authed == true) {
				File messagesFile = new File(getCacheDir(),
						this.user.id + "messages.data");
				try {
					Tools.logdebug(5, "Reading MessagesMap...");
					FileInputStream fis = new FileInputStream(messagesFile);
					ObjectInputStream os = new ObjectInputStream(fis);
					usermessages = (Map<String, List<Post>>) os.readObject();
					os.close();

				} catch (Exception ex) {
					// File is not found or another error occurred
				}
			}
		}
		return usermessages;
	}

	private boolean cacheSaveMessages(Map<String, List<Post>> messages) {
		boolean saved = false;
		if (EnvironmentState.checkState()) {
			File dir = getCacheDir();
			dir.mkdirs();
			File feedFile = new File(dir, this.user.id + "messages.data");
			try {
				feedFile.createNewFile();
				Tools.logdebug(5, "Writing MessagesMap..");
				FileOutputStream fos = new FileOutputStream(feedFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(messages);
				os.flush();
				os.close();
				saved = true;
			} catch (Exception ex) {

			}
		}
		return saved;
	}

	/**
	 * Replaces the room's list as given; unlike refreshMessages, fake posts are not stripped.
	 */
	public void refreshPosts(String roomID, List<Post> posts) {
		this.posts.put(roomID, posts);
		CachePostsAsync cP = new CachePostsAsync();
		cP.execute();
	}

	/**
	 * Same removal rules as removeMessages, applied to one room's posts; the room must already
	 * have a list.
	 */
	public void removePosts(String roomID, JSONArray posts)
			throws JSONException {
		boolean hasDeleted = false;
		List<Post> postsFromRoom = this.posts.get(roomID);
		Iterator<Post> iter = postsFromRoom.iterator();

		while (iter.hasNext()) {
			Post post = iter.next();
			for (int i = 0; i < posts.length(); i++) {
				if (post.post_id.equalsIgnoreCase(posts.getString(i))) {
					iter.remove();
					hasDeleted = true;

				}
			}
		}
		if (hasDeleted == true) {
			CachePostsAsync cP = new CachePostsAsync();
			cP.execute();
		}

	}

	/**
	 * A known room gets a merge that strips fakes and sorts; a new room stores the list as given,
	 * unsorted and with any fake posts.
	 */
	public void updatePosts(String roomID, List<Post> posts) {
		if (this.posts.containsKey(roomID)) {
			this.appendPosts(roomID, posts);
		} else {
			this.posts.put(roomID, posts);
		}
		CachePostsAsync cP = new CachePostsAsync();
		cP.execute();
	}

	private void appendPosts(String roomID, List<Post> posts) {
		List<Post> msgs = this.posts.get(roomID);
		for (Post post : posts) {
			if (msgs.contains(post) == false) {
				if (post.fakePost != true) {
					msgs.add(post);
				}
			}
		}
		clearFakePosts(roomID, msgs);
	}

	/**
	 * Writes a filtered and sorted copy back into the map, replacing the list that appendPosts
	 * added to.
	 */
	private void clearFakePosts(String roomID, List<Post> msgs) {
		List<Post> nMsg = new ArrayList<Post>();
		for (Post post : msgs) {
			if (post.fakePost != true) {
				nMsg.add(post);
			}
		}
		Collections.sort(nMsg);
		this.posts.put(roomID, nMsg);
	}

	/**
	 * Keeps the newest 50 posts of the room by position, with the same arithmetic as
	 * removeOldMessages.
	 */
	public void removeOldPosts(String roomID) throws NullPointerException {
		List<Post> allPosts = this.posts.get(roomID);
		if (allPosts.size() > 50) {
			this.posts.put(roomID, new ArrayList<Post>(allPosts.subList(allPosts.size() - 50,
					allPosts.size())));
		}
	}

	/**
	 * Same read rules as the notification loader, for "<userId>posts.data".
	 */
	private Map<String, List<Post>> cacheLoadPosts() {
		Map<String, List<Post>> userposts = new HashMap<String, List<Post>>();
		if (EnvironmentState.checkState()) {
			if (user_authed == true) {
				File postsFile = new File(getCacheDir(),
						this.user.id + "posts.data");
				try {
					Tools.logdebug(5, "Reading PostsMap...");
					FileInputStream fis = new FileInputStream(postsFile);
					ObjectInputStream os = new ObjectInputStream(fis);
					userposts = (Map<String, List<Post>>) os.readObject();
					os.close();

				} catch (Exception ex) {
					// File is not found or another error occurred
				}
			}
		}
		return userposts;
	}

	private boolean cacheSavePosts(Map<String, List<Post>> posts) {
		boolean saved = false;
		if (EnvironmentState.checkState()) {
			File dir = getCacheDir();
			dir.mkdirs();
			File feedFile = new File(dir, this.user.id + "posts.data");
			try {
				feedFile.createNewFile();
				Tools.logdebug(5, "Writing PostsMap..");
				FileOutputStream fos = new FileOutputStream(feedFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(posts);
				os.flush();
				os.close();
				saved = true;
			} catch (Exception ex) {

			}
		}
		return saved;
	}

	/**
	 * Sorts then reverses the shared list in place, so the order seen by every holder of the list
	 * changes; the cache itself is returned, not a copy.
	 */
	public List<Post> getConversations() {
		Collections.sort(conversations);
		Collections.reverse(conversations);
		return conversations;
	}

	/**
	 * Copies the post, gives it the stored partner's id, image and name, and moves it to the front
	 * in place of the old entry. If several entries match, the last one's position is used. With
	 * no match the list is unchanged, but it is still saved.
	 */
	public void updateConversations(String receiverId, Post post) {
		Post p = new Post(post);
		boolean found = false;
		int position = 0;
		for (Post sPost : this.conversations) {
			if (sPost.user_id.equalsIgnoreCase(receiverId)) {
				p.user_id = sPost.user_id;
				p.user_image = sPost.user_image;
				p.user_name = sPost.user_name;
				position = conversations.indexOf(sPost);
				found = true;
			}
		}
		if (found == true) {
			conversations.remove(position);
			conversations.add(0, p);
		}
		CacheConversationsAsync cC = new CacheConversationsAsync();
		cC.execute();
	}

	/**
	 * Same read rules as the notification loader, for "<userId>conversations.data".
	 */
	private List<Post> cacheLoadConversationsCache() {
		List<Post> conversations = new ArrayList<Post>();
		if (EnvironmentState.checkState()) {
			if (user_authed == true) {
				File conversationsFile = new File(getCacheDir(),
						this.user.id + "conversations.data");
				try {
					Tools.logdebug(5, "Reading conversationsMap...");
					FileInputStream fis = new FileInputStream(conversationsFile);
					ObjectInputStream os = new ObjectInputStream(fis);
					conversations = (List<Post>) os.readObject();
					os.close();

				} catch (Exception ex) {
					// File is not found or another error occurred
				}
			}
		}
		return conversations;
	}

	private boolean cacheSaveConversationsCache(List<Post> conversations) {
		boolean saved = false;
		if (EnvironmentState.checkState()) {
			File dir = getCacheDir();
			dir.mkdirs();
			File feedFile = new File(dir, this.user.id + "conversations.data");
			try {
				feedFile.createNewFile();
				Tools.logdebug(5, "Writing conversations..");
				FileOutputStream fos = new FileOutputStream(feedFile);
				ObjectOutputStream os = new ObjectOutputStream(fos);
				os.writeObject(conversations);
				os.flush();
				os.close();
				saved = true;
			} catch (Exception ex) {

			}
		}
		return saved;
	}

	public void registerNotifications() {
		// These product names identify emulator builds; for them GCM registration is skipped
		// entirely.
		if (Build.PRODUCT.equalsIgnoreCase("sdk")
				|| Build.PRODUCT.equalsIgnoreCase("google_sdk")
				|| Build.PRODUCT.equalsIgnoreCase("full_x86")
				|| Build.PRODUCT.equalsIgnoreCase("sdk_x86")) {
			// Running on an emulator: GCM registration is skipped.
		} else {
			// If GCM can't run then all the code below
			// can crash the application, dont call it
			GCMRegistrar.checkDevice(this.getApplicationContext());

			GCMRegistrar.checkDevice(this.getApplicationContext());
			GCMRegistrar.checkManifest(this.getApplicationContext());
			final String regId = GCMRegistrar.getRegistrationId(this
					.getApplicationContext());
			// An empty id means the device is not registered. register only starts the request, so
			// registrationId keeps its old value here.
			if (regId.equals("")) {
				GCMRegistrar.register(this.getApplicationContext(), this.GCMSenderId);
			} else {
				registrationId = regId;
				Tools.logdebug(5, "Already registered: " + regId);
			}
		}
	}

	/**
	 * Sends registrationId right after asking for registration; if a new registration was only
	 * just requested, the value sent is the one held before.
	 */
	public void serviceRegisterNotifications() {
		this.registerNotifications();
		this.serverComunication.updateDeviceId(this.registrationId);
	}

	/**
	 * Reverse-geocodes the current latitude and longitude off the main thread using the host from
	 * a string resource, then reports the city and coordinates to the server through the listener.
	 */
	class DecodeGPSCoordenates extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... arg0) {

			GeoDecoding gdecode = new GeoDecoding(getString(R.string.mapquest_host));
			gdecode.setOnGeoDecodingResultListener(new GeoDecoding.OnGeoDecodingResultListener() {

				@Override
				public void onLocationDecoded(GeoDecoding.LocationResult result) {

					// A null result sends nothing. A result without a city still sends the
					// coordinates, with a null city, while the city field keeps any earlier value.
					if (result != null) {
						if (result.city != null) {
							city = result.city;
							serverComunication.defineLocationValues(city,
									latitude, longitude);
						} else {
							serverComunication.defineLocationValues(null,
									latitude, longitude);
						}
					}
				}
			});

			Tools.logdebug(4, "Before geodecoding: " + latitude + " and "
					+ longitude);
			gdecode.requestReverseGeoDecoding(latitude, longitude);

			return null;
		}

	}

	/**
	 * Listener used by runLocation. Each fix overwrites the coordinates whatever validLocation
	 * holds, then starts geocoding; provider and status changes are ignored.
	 */
	class ZappeoLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location location) {
			Tools.logdebug(4, location.toString());
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			DecodeGPSCoordenates gdecode = new DecodeGPSCoordenates();
			gdecode.execute();
		}

		@Override
		public void onProviderDisabled(String provider) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

	}

	/**
	 * Alternative geocoder that queries the geocode JSON API at the host from the google_maps_host
	 * resource and sends the city it finds, with the coordinates, to the server.
	 */
	private class GetLocationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... voids) {
			getLocationInfo();
			return null;
		}

		private void getLocationInfo() {
			String coordinatesQuery = getString(R.string.google_maps_host) + "/maps/api/geocode/json?latlng="
					+ latitude + "," + longitude + "&sensor=false";
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(coordinatesQuery);
			HttpResponse response;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				response = client.execute(httpGet);
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream stream = entity.getContent();
					int b;
					// Each byte read is appended as one char.
					while ((b = stream.read()) != -1) {
						stringBuilder.append((char) b);
					}

					try {
						JSONObject jsonObject = new JSONObject(stringBuilder.toString());
						if (jsonObject != null) {
							JSONArray jsonArray = jsonObject
									.getJSONArray("results")
									.getJSONObject(0)
									.getJSONArray(
											"address_components");
							String type = "";
							int v = 0;
							// Walks address_components in order, overwriting city with each
							// component's short_name. It stops at the first component whose first
							// type is locality, political or administrative_area_level_1, so city
							// ends as that component's short_name. A component without "types"
							// keeps the previous type.
							while (type.equalsIgnoreCase("locality") == false
									&& type.equalsIgnoreCase("political") == false
									&& type.equalsIgnoreCase("administrative_area_level_1") == false) {
								v++;
								if (jsonArray.getJSONObject(v).has("types")) {
									type = jsonArray.getJSONObject(v)
											.getJSONArray("types").getString(0);
								}
								// Running past the last component throws a JSONException. It is
								// caught below, so city keeps the last name read and the server is
								// not updated.
								city = jsonArray.getJSONObject(v).getString(
										"short_name");
							}
							Tools.logdebug(4, "GoogleCity " + city);
							// Now that we have the location information we will
							// save it to the server.
							serverComunication.defineLocationValues(city, latitude,
									longitude);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					// The API failed.
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
