/*
 * Base class for the app's signed-in screens. onCreate joins the application's activity stack and
 * registers two receivers: one finishes the screen on a logout broadcast, the other on a
 * clear-task broadcast. onResume attaches the notification receiver, counts the app open, may show
 * the rating prompt, syncs the sidebar and listens for slow-network events, and onPause and
 * onDestroy remove what was attached. Subclasses call init or lightInit to load preferences and
 * the user, then a setupSideNav method and fillSideBarContent to build the sliding sidebar. Server
 * replies reach update as an Observer; it turns failure codes into one-at-a-time dialogs and
 * merges fetched notifications into the application.
 */
package com.dralara.arpera.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsense.trace.BugSenseHandler;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.slidingmenu.lib.CustomViewAbove;
import com.slidingmenu.lib.SlidingMenu;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.EnvironmentState;
import com.dralara.arpera.ObservingService;
import com.dralara.arpera.R;
import com.dralara.arpera.ReachableNotifier;
import com.dralara.arpera.Tools;
import com.dralara.arpera.models.ArperaAnalytics;
import com.dralara.arpera.models.ArperaNotification;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.User;
import com.dralara.arpera.notifications.Notification;
import com.dralara.arpera.quiz.QuizActivity;
import com.dralara.arpera.sidebar.SidebarAdapter;
import com.dralara.arpera.sidebar.SidebarItem;
import com.dralara.arpera.tools.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ArperaActivity extends Activity implements Observer {
	/**
	 * One static singleton shared by every subclass instance.
	 * onReceiveNotificationHandleNotifications subscribes this activity to it, update unsubscribes
	 * after a reply, and onPause removes every subscription this activity holds.
	 */
	static ObservingService observingService = ObservingService.getInstance();

	/**
	 * Becomes true at the end of init or lightInit and is read through hasInit(). It stays false
	 * if neither method runs.
	 */
	private boolean hasInit = false;

	/**
	 * Vibration length in milliseconds, used by both profile-button handlers.
	 */
	int VIBRATION_TIME = 50;

	/**
	 * Recreated on every onResume by registerNotificationReceiver. The touch filter in init checks
	 * whether it is visible, and onClickNotificationView reads its serverNotification.
	 */
	Notification arperaNotification;
	View notificationView;

	public int mActivityType;

	ArperaAnalytics arperaAnalytics;

	/**
	 * A single background thread whose only task is delaying viewDidAppear. onDestroy shuts it
	 * down with shutdownNow.
	 */
	private final ScheduledExecutorService arperaScheduler = Executors
			.newSingleThreadScheduledExecutor();
	/**
	 * The latest scheduled viewDidAppear task, kept so that executeAfter can cancel it and leave
	 * at most one pending.
	 */
	private Future<?> arperaTimingTask;

	/**
	 * Code the application returns when this instance joins its activity stack. A clear-task
	 * broadcast carrying the same uniqueCode finishes just this instance, and onDestroy hands the
	 * code back so the stack entry is removed.
	 */
	private String activityUniqueCodeIdentification = null;
	ServerNotification lastServerNotification;
	/**
	 * Written by the global-layout listener that monitorKeyboardStatus installs.
	 */
	boolean isKeyboardShowing = false;
	/**
	 * When this is true on HomeActivity, the next onResume leaves an open sliding menu open and
	 * clears the flag. In every other case onResume closes an open menu.
	 */
	boolean isCreatingRoom = false;
	/**
	 * Lets showSlowInternetBanner keep a single banner on screen; the banner animation's end
	 * handler clears it.
	 */
	boolean isShowingSlowInternetBanner = false;
	public Typeface typeFaceGothamNarrowBook, typeFaceGothamNarrowLight, typeFaceGothamNarrowMedium,
			typeFaceAzoftSans;
	public Typeface typeFaceAzoftSansBold;
	public Typeface typeFaceGothamNarrowBookItalic;
	public User user;
	BroadcastReceiver broadcastReceiver, clearStackReceiver;
	DataUpdateReceiver dataUpdateReceiver;
	public SharedPreferences defaultPreferences, passwordDatabase;
	/**
	 * justCreated makes the first onResume after onCreate skip reloadSideBarPic and clear the
	 * flag. alreadyShowingError is shared by the five error dialogs, so only one of them is up at
	 * a time.
	 */
	boolean justCreated, alreadyShowingError;
	Vibrator vibe;
	/**
	 * Touch-down position recorded by the menu touch filter in init and compared when the finger
	 * is released.
	 */
	float startX = 0, startY = 0;
	public View rotatedView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		justCreated = true;
		// requestWindowFeature has to run before any content view is set, so subclasses need to
		// call super.onCreate before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		menuIsOpen = false;
		// The stack code is stored before anything can finish the activity, because onDestroy
		// always passes it back.
		activityUniqueCodeIdentification = ((ArperaApplication) getApplicationContext())
				.addActivityToStack(getClass().getSimpleName());
		vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		BugSenseHandler.initAndStartSession(this,
				getString(R.string.bugsense_api_key));
		// When the application is not authenticated the activity finishes. The rest of onCreate
		// still runs, and onDestroy unregisters the receivers it registers.
		if (!((ArperaApplication) getApplicationContext()).isAuthed()) {
			finish();
		} else {
			user = ((ArperaApplication) getApplicationContext()).getCurrentUser();
			// An authenticated application with no stored user only gets the forceLogOut dialog
			// here. The activity keeps running until that dialog's OK button is pressed.
			if (user == null) {
				forceLogOut();
			}
		}

		alreadyShowingError = false;

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.package.ACTION_LOGOUT");

		// Every live instance of a subclass registers this receiver. A logout broadcast from
		// onClickGeneralButton or forceLogOut therefore finishes all of them, the sender included.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Tools.logdebug(3, "Logout in progress");
				finish();
			}
		};
		
		registerReceiver(broadcastReceiver, filter);
		imageLoader = ImageLoader.getInstance();

		loadTypefaces();

		IntentFilter clearTaskFilter = new IntentFilter();
		clearTaskFilter.addAction("com.dralara.ACTION_CLEARTASK");

		clearStackReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast with an "exception" extra finishes every screen of type 2 whose
				// simple class name differs from that extra, ignoring case. For example, exception
				// "MessagesActivity" finishes AboutActivity but keeps MessagesActivity and
				// HomeActivity. When that branch does not finish, a matching "uniqueCode" still
				// does; otherwise the clearTaskSpecificForClass hook runs.
				if (intent.hasExtra("exception")
						&& mActivityType != 1
						&& !(ArperaActivity.this.getClass().getSimpleName()
								.equalsIgnoreCase(intent.getStringExtra("exception")))) {
					finish();
				} else if (intent.hasExtra("uniqueCode")
						&& activityUniqueCodeIdentification != null
						&& activityUniqueCodeIdentification
								.equalsIgnoreCase(intent
										.getStringExtra("uniqueCode"))) {
					finish();
				} else {
					clearTaskSpecificForClass(intent);
				}
			}
		};

		registerReceiver(clearStackReceiver, clearTaskFilter);
		// Receivers are called on the main thread after onCreate returns, so mActivityType is
		// already set when onReceive first reads it.
		defineActivityType();

	}

	/**
	 * Hook for clear-task broadcasts that finish this instance neither by exception nor by unique
	 * code. The default only logs.
	 */
	public void clearTaskSpecificForClass(Intent intent) {
		// I can be overwritten in each activity to specify what I want to do
		// when receiving the Intent
		Tools.logdebug(3,
				"Im clearing a specific thing for this class: "
						+ getClass().getSimpleName());
	}

	/**
	 * Uses the active session, or one reopened from the cached token. With no open session nothing
	 * is requested.
	 */
	public void getFacebookFriends() {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			session = Session.openActiveSessionFromCache(ArperaActivity.this);
		}

		if (session != null && session.isOpened()) {
			Request.executeMyFriendsRequestAsync(session,
					new Request.GraphUserListCallback() {

						@Override
						public void onCompleted(List<GraphUser> users,
								Response response) {
							// The friend IDs arrive asynchronously and replace the application's
							// facebookFriendsIDs array. A null list leaves the earlier value in
							// place.
							if (users != null) {
								JSONArray userids = new JSONArray();
								for (GraphUser fuser : users) {
									userids.put(fuser.getId());
								}
								((ArperaApplication) getApplicationContext()).facebookFriendsIDs = userids;
							}
						}
					});
		}
	}

	/**
	 * Type 1 goes to the screens listed in classNames, here only HomeActivity; the clear-task
	 * receiver never finishes them on an exception broadcast. Every other subclass gets type 2.
	 */
	private void defineActivityType() {
		String[] classNames = { HomeActivity.class.getSimpleName() };
		for (String className : classNames) {
			if (className.equalsIgnoreCase(this.getClass().getSimpleName())) {
				mActivityType = 1;
				return;
			}
		}
		mActivityType = 2;
	}

	/**
	 * Asks the application for the user only when the field is null. Returns whether a user is
	 * available afterwards.
	 */
	public boolean recoverUserObject() {
		boolean ok;
		if (user == null) {
			user = ((ArperaApplication) this.getApplicationContext())
					.getCurrentUser();
			ok = (user != null) ? true : false;
		} else {
			ok = true;
		}

		return ok;
	}

	/**
	 * Shows a help overlay once per screen key. The preference screen + "firstTimeB14" defaults to
	 * true and is set to false on the first call, before the views are looked up, so later calls
	 * return false.
	 */
	public boolean checkForHelpOverlay(String screen) {
		boolean showOverlay = false;

		String settingsCode = screen + "firstTimeB14";
		boolean settingsHelp = defaultPreferences.getBoolean(settingsCode, true);

		if (settingsHelp) {
			defaultPreferences.edit().putBoolean(settingsCode, false).commit();
			ImageView help = (ImageView) this.findViewById(R.id.overlay);
			ImageView help_back = (ImageView) this.findViewById(R.id.overlay_back);
			if (help != null || help_back != null) {
				help.setVisibility(View.VISIBLE);
				help_back.setVisibility(View.VISIBLE);
				// Start and end alpha are equal, and with zero duration plus fillAfter this simply
				// holds the backing view at 70% opacity.
				AlphaAnimation alphaAnimation = new AlphaAnimation(0.7f, 0.7f);
				alphaAnimation.setDuration(0);
				alphaAnimation.setFillAfter(true);
				help_back.startAnimation(alphaAnimation);
				// The picture depends on both the screen ("home", "post", "chat", "messages") and
				// the language resource ("EN" or "PT"). Any other pair keeps whatever image the
				// layout set.
				String language = getString(R.string.arpera_language);
				if (screen.equalsIgnoreCase("home")) {
					if (language.equalsIgnoreCase("EN")) {
						help.setImageResource(R.drawable.help_roomlist_en);
					} else if (language.equalsIgnoreCase("PT")) {
						help.setImageResource(R.drawable.help_roomlist_pt);
					}
				} else if (screen.equalsIgnoreCase("post")) {
					if (language.equalsIgnoreCase("EN")) {
						help.setImageResource(R.drawable.help_insideroom_en);
					} else if (language.equalsIgnoreCase("PT")) {
						help.setImageResource(R.drawable.help_insideroom_pt);
					}
				} else if (screen.equalsIgnoreCase("chat")) {
					if (language.equalsIgnoreCase("EN")) {
						help.setImageResource(R.drawable.help_chat_en);
					} else if (language.equalsIgnoreCase("PT")) {
						help.setImageResource(R.drawable.help_chat_pt);
					}
				} else if (screen.equalsIgnoreCase("messages")) {
					if (language.equalsIgnoreCase("EN")) {
						help.setImageResource(R.drawable.help_messagelist_en);
					} else if (language.equalsIgnoreCase("PT")) {
						help.setImageResource(R.drawable.help_messagelist_pt);
					}
				}
				showOverlay = true;
			}
		}

		return showOverlay;
	}

	/**
	 * Undoes checkForHelpOverlay: holds the backing view at alpha 0 and hides both overlay views.
	 */
	public void onClickDismissOverlay(View view) {
		ImageView help = (ImageView) this.findViewById(R.id.overlay);
		ImageView help_back = (ImageView) this.findViewById(R.id.overlay_back);
		if (help != null || help_back != null) {
			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 0f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			help_back.startAnimation(alphaAnimation);
			help.setVisibility(View.GONE);
			help_back.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads six typefaces from the font assets into public fields on every onCreate.
	 * showSlowInternetBanner and fillSideBarContent use the medium face.
	 */
	public void loadTypefaces() {

		typeFaceGothamNarrowBook = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-Book.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-Medium.ttf");
		typeFaceAzoftSans = Typeface.createFromAsset(getAssets(),
				"fonts/azoft_sans.ttf");
		typeFaceAzoftSansBold = Typeface.createFromAsset(getAssets(),
				"fonts/azoft_sansbold.ttf");
		typeFaceGothamNarrowBookItalic = Typeface.createFromAsset(getAssets(),
				"fonts/GothamNarrow-BookItalic.otf");
	}

	/**
	 * Treats the keyboard as shown when the root view is more than 100 pixels taller than the
	 * parentlayout view. For example, heights 1920 and 1180 differ by 740, giving true; 1920 and
	 * 1880 differ by 40, giving false. A new listener is added on every onResume, and without a
	 * parentlayout view nothing is tracked.
	 */
	public void monitorKeyboardStatus() {
		final View activityRootView = this.findViewById(R.id.parentlayout);
		if (activityRootView != null) {
			activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							int heightDiff = activityRootView.getRootView()
									.getHeight() - activityRootView.getHeight();
							if (heightDiff > 100) {
								isKeyboardShowing = true;
							} else {
								isKeyboardShowing = false;
							}
						}
					});
		}
	}

	/**
	 * The image loader singleton fetched in onCreate. fillSideBarContent uses it to download the
	 * profile picture.
	 */
	ImageLoader imageLoader;

	@Override
	public void onResume() {
		super.onResume();
		monitorKeyboardStatus();
		((ArperaApplication) getApplicationContext()).refreshLocation();
		Tools.logdebug(5, "I Entered");
		((ArperaApplication) getApplicationContext()).setInsideApp(true);

		// Any exception from registering is logged, and the rest of onResume still runs.
		try {
			// Register the activity to a notification so it can receive realtime
			// updates on the UI
			registerNotificationReceiver();
		} catch (Exception ex) {
			ex.printStackTrace();
			Tools.logerror(2, this.getClass().getSimpleName()
					+ " nao tem notificacoes");
		}

		// An open sliding menu is closed without animation when the screen returns, except for the
		// HomeActivity case flagged by isCreatingRoom.
		if (menu != null && menu.isMenuShowing()) {
			if (this.getClass().getSimpleName()
					.equalsIgnoreCase(HomeActivity.class.getSimpleName())
					&& isCreatingRoom) {
				isCreatingRoom = false;
			} else {
				menu.toggle(false);
			}
		}
		setSidebarItemSelection();

		// startOrRefreshAnalytics reads defaultPreferences, which this class only assigns in init
		// and lightInit. The open is counted with timePlus 0 and saved before
		// checkUserCanRateOnGooglePlay compares the total, so that total includes this resume.
		startOrRefreshAnalytics();
		addAnalyticValue("timesappopened", null, 0);

		if (sidebarAdapter != null) {
			sidebarAdapter.forceUpdateNotificationsCounter();
		}

		checkUserCanRateOnGooglePlay();

		// Resumes after the first one reload the cached profile picture, which picks up a file
		// written while this screen was in the background.
		if (!justCreated) {
			reloadSideBarPic();
		} else {
			justCreated = false;
		}

		((ArperaApplication) this.getApplication()).reachableNotifier
				.setOnReachableStateChange(new ReachableNotifier.ReachableState() {
					public void onReachableGood() {
					}

					// Only the slow state reacts. The banner work is posted with runOnUiThread
					// because it touches views.
					public void onReachableSlow(String errorCode) {
						Tools.logdebug(4, "SLOW ON " + errorCode);
						runOnUiThread(new Runnable() {
							public void run() {
								showSlowInternetBanner();
							}
						});
					}

					public void onReachableMedium() {
					}
				});
	}

	/**
	 * Shows the prompt once the stored open count reaches the app_timesopened_rating resource,
	 * parsed as an int. "Rate now" and "never" pass -1, which calls resetTimesAppOpened(true);
	 * "later" passes 1, which calls resetTimesAppOpened(false).
	 */
	private void checkUserCanRateOnGooglePlay() {
		if (arperaAnalytics != null
				&& arperaAnalytics.getTimesAppOpened() >= Integer
						.parseInt(getString(R.string.app_timesopened_rating))) {
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			alertDialog.setMessage(getString(R.string.arpera_googleplay_rate_option_ratenow));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_googleplay_rate_option_ratenow),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addAnalyticValue("timesappopened", null, -1);
							// The market scheme needs a store app to handle it. Without one,
							// ActivityNotFoundException switches to the store's web page.
							try {
								String url = "market://details?id=com.dralara.arpera";
								Intent gplay = new Intent(Intent.ACTION_VIEW);
								gplay.setData(Uri.parse(url));

								startActivity(gplay);
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=com.dralara.arpera")));
							}
						}
					});
			alertDialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.arpera_googleplay_rate_option_ratelater),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						addAnalyticValue("timesappopened", null, 1);
					}
		    });
			alertDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.arpera_googleplay_rate_option_ratenever),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							addAnalyticValue("timesappopened", null, -1);
						}
					});
			
			alertDialog.show();
		}
	}

	/**
	 * The flag stops a second banner while one is animating. The banner goes into banner_container
	 * if the layout has one, otherwise into parentlayout.
	 */
	public void showSlowInternetBanner() {
		if (!isShowingSlowInternetBanner) {
			isShowingSlowInternetBanner = true;
			View lnh = LayoutInflater.from(this).inflate(
					R.layout.layout_slowinternet, null);
			RelativeLayout rl = (RelativeLayout) ((this)
					.findViewById(R.id.banner_container));
			if (rl == null) {
				rl = (RelativeLayout) ((this).findViewById(R.id.parentlayout));
			}
			// If neither container exists nothing is added. The flag then stays set, so this
			// instance shows no later banner.
			if (rl != null) {
				TextView slowInternetText = (TextView) lnh
						.findViewById(R.id.slowinternet_text);
				slowInternetText.setTypeface(typeFaceGothamNarrowMedium);
				// The banner is 180 by 35 dp, converted to pixels, and pinned top-centre in the
				// container.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						(int) Tools.convertDpToPixel(180, this),
						(int) Tools.convertDpToPixel(35, this));
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lnh.setLayoutParams(params);

				rl.addView(lnh);
				// Alpha goes from 0 to 1 over 4000 ms and then repeats once in reverse. The banner
				// fades in for 4 s and out for 4 s, after which onAnimationEnd removes it and
				// clears the flag.
				ValueAnimator bounceAnim = ObjectAnimator.ofFloat(lnh, "alpha",
						0f, 1f);

				bounceAnim.setDuration(4000);
				bounceAnim.setRepeatCount(1);
				bounceAnim.setRepeatMode(ValueAnimator.REVERSE);
				bounceAnim.setStartDelay(0);
				final RelativeLayout finalRl = rl;
				final View finalLnh = lnh;
				bounceAnim.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator arg0) {
					}

					@Override
					public void onAnimationRepeat(Animator arg0) {
					}

					@Override
					public void onAnimationEnd(Animator arg0) {
						finalRl.removeView(finalLnh);
						isShowingSlowInternetBanner = false;
					}

					@Override
					public void onAnimationCancel(Animator arg0) {
					}
				});
				bounceAnim.start();
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Notify the subclass shortly after the window regains focus
		if (hasFocus) {
			// executeAfter counts in milliseconds, so viewDidAppear runs about 4 ms after each
			// focus gain.
			executeAfter(4);
		}
	}

	/**
	 * Cancels a still-pending earlier run first, so a quick series of focus gains yields one
	 * viewDidAppear call. The background thread only posts the call back to the UI thread.
	 */
	private void executeAfter(long delay) {
		try {
			if (arperaTimingTask != null) {
				arperaTimingTask.cancel(true);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		arperaTimingTask = arperaScheduler.schedule(new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						viewDidAppear();
					}
				});
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	/**
	 * Subclass hook that runs on the UI thread shortly after the window gains focus.
	 */
	public void viewDidAppear() {
		// I am to be overwriten in each activity
	}

	/**
	 * Undoes onResume's registrations: leaves the "inside app" state, unregisters the notification
	 * receiver, drops all observer subscriptions and clears the reachability callback set in
	 * onResume.
	 */
	@Override
	public void onPause() {

		((ArperaApplication) getApplicationContext()).setInsideApp(false);
		unRegisterNotificationReceiver();
		observingService.removeObserver(this);
		((ArperaApplication) this.getApplication()).reachableNotifier.setOnReachableStateChange(null);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate's registrations: closes the crash-report session, unregisters both
		// receivers, drops any pending viewDidAppear task and removes this instance from the
		// application's stack.
		BugSenseHandler.closeSession(this);
		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}

		if (clearStackReceiver != null) {
			unregisterReceiver(clearStackReceiver);
		}
		arperaScheduler.shutdownNow();

		((ArperaApplication) getApplicationContext())
				.normalRemoveActivityFromStack(
						activityUniqueCodeIdentification, this.getClass()
								.getSimpleName());

		super.onDestroy();
	}

	// Sidebar related
	View arperaSidebar, roundProfileSidebar;
	ImageView userImageProfileSidebar = null;
	public SidebarAdapter sidebarAdapter;

	private ListView sidebar;
	SlidingMenu menu;
	boolean menuIsOpen, isOptionsMenuOpen = false;

	/**
	 * Full setup. It creates the sliding menu that the setupSideNav methods, addSide methods,
	 * onResume and sidebar clicks all use, loads both preference files and stores the user's id.
	 * It then installs a touch filter on the content above the menu.
	 */
	protected void init() {
		menu = new SlidingMenu(this);
		defaultPreferences = getSharedPreferences("zappeo",
				Context.MODE_PRIVATE);
		passwordDatabase = getSharedPreferences("passwordDB",
				Context.MODE_PRIVATE);

		// The "userid" entry in passwordDB is the prefix onClickNotificationView uses to find
		// saved room passwords. Without a user the forceLogOut dialog is shown instead.
		if (recoverUserObject()) {
			passwordDatabase.edit()
					.putString("userid", String.valueOf(user.id)).commit();
		} else {
			BugSenseHandler.sendEvent("Unable to recover user object");
			forceLogOut();
		}
		hasInit = true;

		menu.getCustomViewAbove().setOnMenuTouchEvent(
				new CustomViewAbove.MenuTouchEvent() {
					@Override
					public boolean onSetMenuTouchEvent(MotionEvent event) {
						int y = (int) event.getY();
						if (arperaNotification != null
								&& arperaNotification.isNotificationVisible()) {
							// This branch only covers touches in the bottom 55 dp while the
							// notification is visible. Moving 30 pixels or less counts as a tap
							// and opens the notification; more hides it. For example, down at
							// (100, 1800) and up at (110, 1820) gives dx 10 and dy 20, so
							// sqrt(500) is about 22.4 and the notification opens.
							if (y > ((ArperaApplication) getApplication()).device.screenHeight
									- Tools.convertDpToPixel(55, ArperaActivity.this)) {
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									startX = event.getX();
									startY = event.getY();
								} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
									float dif = event.getX() - startX;
								} else if (event.getAction() == MotionEvent.ACTION_UP
										|| event.getAction() == MotionEvent.ACTION_CANCEL) {
									float difX = event.getX() - startX;
									float difY = event.getY() - startY;
									double dif = Math.sqrt(difY * difY
											+ difX * difX);
									if (dif <= 30) {
										onClickNotificationView(null);
									} else {
										arperaNotification.hideNotification();
									}
								}

								// Returning true consumes every event in that band, so the sliding
								// menu does not react to it.
								return true;
							}
						} else if (isOptionsMenuOpen) {
							// While the options menu is open, events in the bottom 215 dp are
							// consumed. A false return anywhere else leaves the event to the menu.
							if (y > ((ArperaApplication) getApplication()).device.screenHeight
									- Tools.convertDpToPixel(215, ArperaActivity.this)) {
								return true;
							}
						}
						return false;
					}

				});
	}

	public void onClickBlank(View view) {
		// Just to be overwriten and avoid clickable elements behind the options
		// pile.
	}

	/**
	 * Same preference and user setup as init, but without creating the sliding menu or the touch
	 * filter. The setupSideNav methods dereference menu, so screens using lightInit cannot call
	 * them.
	 */
	protected void lightInit() {
		defaultPreferences = getSharedPreferences("zappeo",
				Context.MODE_PRIVATE);
		passwordDatabase = getSharedPreferences("passwordDB",
				Context.MODE_PRIVATE);

		if (recoverUserObject()) {
			passwordDatabase.edit()
					.putString("userid", String.valueOf(user.id)).commit();
		} else {
			BugSenseHandler.sendEvent("Unable to recover user object");
			forceLogOut();
		}

		hasInit = true;
	}

	/**
	 * Rebuilds the counters from the JSON saved under "arperaanalytics", or starts fresh when
	 * nothing is saved.
	 */
	public void startOrRefreshAnalytics() {
		// I can start the analytics value if it doesn't exist or I receive it
		// if it exists
		String jsonContent = defaultPreferences.getString("arperaanalytics",
				null);

		try {
			if (jsonContent != null) {
				// A JSONException is only printed. arperaAnalytics then keeps its earlier value,
				// which is null if nothing has been loaded yet.
				arperaAnalytics = new ArperaAnalytics(
						new JSONObject(jsonContent));
			} else {
				arperaAnalytics = new ArperaAnalytics();
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Requires arperaAnalytics to be loaded. "timeonroom" adds timePlus to roomId's total. For
	 * "timesappopened", 0 increments the count, -1 calls resetTimesAppOpened(true) and any other
	 * value calls resetTimesAppOpened(false). Other keys change nothing, but every call saves the
	 * whole object back to preferences.
	 */
	public void addAnalyticValue(String key, String roomId, long timePlus) {
		if (key.equalsIgnoreCase("timeonroom")) {
			arperaAnalytics.appendTimePerRoom(roomId, timePlus);
		} else if (key.equalsIgnoreCase("timesappopened")) {
			if (timePlus == 0) {
				arperaAnalytics.incrementTimesAppOpened();
			} else if (timePlus == -1) {
				arperaAnalytics.resetTimesAppOpened(true);
			} else {
				arperaAnalytics.resetTimesAppOpened(false);
			}
		}

		try {
			defaultPreferences.edit()
					.putString("arperaanalytics",
							arperaAnalytics.exportToJSONString()).commit();
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	@Deprecated
	public void sendAnalyticValues() {
	}

	/**
	 * Sends a room id and the elapsed time as a decimal string to the secured add-time endpoint,
	 * passing this activity to the communicator.
	 */
	public void sendAnalyticsRoomTime(String roomid, long timeSpentInRoom) {
		String url = getString(R.string.secured_server_name)
				+ getString(R.string.server_addtime_room);

		RequestParams parameters = new RequestParams();
		parameters.put("id_room", roomid);
		parameters.put("time_logged", String.valueOf(timeSpentInRoom));

		((ArperaApplication) getApplicationContext()).comunicate()
				.httpPostWithParams(url, this, parameters);
	}

	public boolean hasInit() {
		return hasInit;
	}

	/**
	 * Common options, applied after a setupSideNav method has chosen the mode and layout. Touch
	 * works across the whole screen, the menu behind stays still (scale 0), the menu attaches to
	 * the window and 50 dp of content stays visible. The listeners keep menuIsOpen in sync.
	 */
	private void setupSideNav() {
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setBehindScrollScale(0f);
		menu.setShadowDrawable(R.drawable.sidebar_shadow);
		menu.setShadowWidth(10);
		menu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		menu.setBehindOffset((int) Tools.convertDpToPixel(50, this));

		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			public void onOpened() {
				menuIsOpen = true;
			}
		});
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			public void onClosed() {
				menuIsOpen = false;
			}
		});

	}

	/**
	 * Each setupSideNav method sets the mode, layout and shadow first and then calls setupSideNav.
	 * All of them need the menu created by init.
	 */
	protected void setupSideNavLeft(int id) {
		menu.setMode(SlidingMenu.LEFT);
		menu.setMenu(id);
		menu.setShadowDrawable(R.drawable.sidebar_shadow);
		menu.setShadowWidth(10);

		setupSideNav();
	}

	protected void setupSideNavRight(int id) {
		menu.setMode(SlidingMenu.RIGHT);
		menu.setMenu(id);
		menu.setShadowDrawable(R.drawable.sidebar_shadow_reverse);
		menu.setShadowWidth(10);

		setupSideNav();
	}

	protected void setupSideNavBoth(int idLeft, int idRight) {
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setMenu(idLeft);
		menu.setShadowDrawable(R.drawable.sidebar_shadow);
		// The two-sided mode uses a 20-pixel shadow, while each one-sided mode uses 10.
		menu.setShadowWidth(20);
		menu.setSecondaryShadowDrawable(R.drawable.sidebar_shadow_reverse);
		menu.setSecondaryMenu(idRight);
		setupSideNav();
	}

	/**
	 * Only changes a left-only menu into a two-sided one. Other modes are left as they are.
	 */
	protected void addSideRight(int id) {
		if (menu != null && menu.getMode() == SlidingMenu.LEFT) {
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setSecondaryShadowDrawable(R.drawable.sidebar_shadow_reverse);
			menu.setSecondaryMenu(id);
		}
	}

	/**
	 * Only changes a right-only menu. The new layout becomes the primary (left) menu, and the
	 * primary shadow is switched to the reversed drawable.
	 */
	protected void addSideLeft(int id) {
		if (menu != null && menu.getMode() == SlidingMenu.RIGHT) {
			menu.setMode(SlidingMenu.LEFT_RIGHT);
			menu.setShadowDrawable(R.drawable.sidebar_shadow_reverse);
			menu.setMenu(id);
		}
	}

	// Sidenav toggle methods for use in upper bars
	public void onClickOpenLeftSide(View view) {
		// The left-side button runs the normal Back handling rather than opening a menu.
		onBackPressed();
	}

	/**
	 * Opens the secondary (right) menu with animation when one is set, and does nothing otherwise.
	 */
	public void onClickOpenRightSide(View view) {
		if (menu != null) {
			if (menu.getSecondaryMenu() != null) {
				menu.showSecondaryMenu(true);
			}
		}
	}

	/**
	 * Needs a sidebar_listview in the current layout. The header and footer are added before
	 * setAdapter, which ListView requires on older platform versions.
	 */
	protected void fillSideBarContent() {
		if (user == null) {
			user = ((ArperaApplication) getApplicationContext()).getCurrentUser();
			if (user == null) {
				forceLogOut();
				return;
			}
		}

		sidebar = (ListView) findViewById(R.id.sidebar_listview);

		// Arpera Sidebar
		arperaSidebar = LayoutInflater.from(this).inflate(
				R.layout.layout_sidebar_arpera, null);
		sidebar.addHeaderView(arperaSidebar);

		// RoundProfile
		roundProfileSidebar = LayoutInflater.from(this).inflate(
				R.layout.layout_sidebar_roundprofile, null);
		TextView username = (TextView) roundProfileSidebar
				.findViewById(R.id.sidebar_roundprofile_username);
		username.setText(user.name);
		username.setTypeface(typeFaceGothamNarrowMedium);

		// Remote picture address: server_name, then server_get_image, then the user's image id,
		// then "/original".
		String userimageURL = getString(R.string.server_name)
				+ getString(R.string.server_get_image) + user.id_image
				+ "/original";
		final ImageView userimage = (ImageView) roundProfileSidebar
				.findViewById(R.id.sidebar_roundprofile_image);
		userImageProfileSidebar = userimage;
		// The cached picture lives at <userId>ipro.png in an image folder under the app's
		// external-storage data path. mkdirs does nothing when the folder already exists.
		final File extStore = Environment.getExternalStorageDirectory();
		final File myAppX = new File(extStore.getAbsolutePath()
				+ "/Android/data/com.dralara.arpera/image");
		myAppX.mkdirs();

		final File photoFile = new File(myAppX, String.valueOf(user.id)
				+ "ipro.png");
		// The cached file is used only when it exists and EnvironmentState.checkState() passes;
		// otherwise the picture is downloaded.
		if (photoFile != null && photoFile.exists() && EnvironmentState.checkState()) {	
			userimage.setImageURI(Uri.fromFile(photoFile));
		} else {
			imageLoader.loadImage(userimageURL, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String imageUri, View view) {
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					// The download is passed through BitmapUtils.romainGuy with 500 dp converted
					// to pixels, shown, and written to the cache file as PNG. A failed or
					// cancelled load leaves the layout's image, and write errors are only printed.
					Bitmap bmp = BitmapUtils
							.romainGuy(loadedImage,
									(int) Tools.convertDpToPixel(500, ArperaActivity.this));
					userimage.setImageBitmap(bmp);
					try {

						photoFile.createNewFile();
						FileOutputStream fos = new FileOutputStream(photoFile);
						bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
				}
			});
		}

		sidebar.addFooterView(roundProfileSidebar);

		// Six rows in a fixed order, each with a normal icon, a selected icon and a selected
		// background colour; logout uses its normal icon for both. Each row's text is also the key
		// that setSidebarItemSelection and onClickGeneralButton compare.
		List<SidebarItem> side = new ArrayList<SidebarItem>();

		SidebarItem oneItem = new SidebarItem(
				getString(R.string.sidebar_row_hereandnow), "row",
				R.drawable.new_sidemenuiconroomsnormal,
				R.drawable.new_sidemenuiconroomsselected,
				R.color.newsidebar_selectedroomsbg);
		side.add(oneItem);

		SidebarItem twoItem = new SidebarItem(
				getString(R.string.sidebar_row_messages), "row",
				R.drawable.new_sidemenuiconmessagesnormal,
				R.drawable.new_sidemenuiconmessagesselected,
				R.color.newsidebar_selectedmessagesbg);
		side.add(twoItem);

		SidebarItem threeItem = new SidebarItem(
				getString(R.string.sidebar_row_notifications), "row",
				R.drawable.new_sidemenuiconnotificationsnormal,
				R.drawable.new_sidemenuiconnotificationsselected,
				R.color.newsidebar_selectednotificationsbg);
		side.add(threeItem);

		SidebarItem fourItem = new SidebarItem(
				getString(R.string.sidebar_row_invitefriend), "row",
				R.drawable.new_sidemenuiconinvitenormal,
				R.drawable.new_sidemenuiconinviteselected,
				R.color.newsidebar_selectedinvitefriendsbg);
		side.add(fourItem);

		SidebarItem fiveItem = new SidebarItem(
				getString(R.string.sidebar_row_about), "row",
				R.drawable.new_sidemenuiconaboutnormal,
				R.drawable.new_sidemenuiconaboutselected,
				R.color.newsidebar_selectedaboutbg);
		side.add(fiveItem);

		SidebarItem sixItem = new SidebarItem(
				getString(R.string.sidebar_row_logout), "row",
				R.drawable.new_sidemenuiconlogoutnormal,
				R.drawable.new_sidemenuiconlogoutnormal,
				R.color.newsidebar_selectedlogoutbg);
		side.add(sixItem);

		// The adapter receives this screen's simple class name.
		sidebarAdapter = new SidebarAdapter(this,
				R.layout.layout_sidebar_title, R.layout.layout_sidebar_row,
				side, getClass().getSimpleName());
		sidebar.setAdapter(sidebarAdapter);

		setSidebarItemSelection();

	}

	/**
	 * Older reload that finds the image view through roundProfileSidebar. reloadSideBarPic uses
	 * the reference stored by fillSideBarContent instead.
	 */
	@Deprecated
	public void reloadSideBarPic2() {
		if (roundProfileSidebar != null && menu != null) {
			try {
				ImageView userimage = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);

				final File extStore = Environment
						.getExternalStorageDirectory();
				final File myAppX = new File(extStore.getAbsolutePath()
						+ "/Android/data/com.dralara.arpera/image");
				myAppX.mkdirs();

				final File photoFile = new File(myAppX, String.valueOf(user.id)
						+ "ipro.png");
				if (photoFile != null && photoFile.exists() && EnvironmentState.checkState()) {	
					userimage.setImageURI(Uri.fromFile(photoFile));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Decodes the cached profile file again into the image view that fillSideBarContent stored. If
	 * the sidebar was never built it does nothing, and any exception is printed.
	 */
	public void reloadSideBarPic() {
		if (userImageProfileSidebar != null) {
			try {
				final File extStore = Environment
						.getExternalStorageDirectory();
				final File myAppX = new File(extStore.getAbsolutePath()
						+ "/Android/data/com.dralara.arpera/image");
				myAppX.mkdirs();

				final File photoFile = new File(myAppX, String.valueOf(user.id)
						+ "ipro.png");
				if (photoFile != null && photoFile.exists() && EnvironmentState.checkState()) {	
					userImageProfileSidebar.setImageBitmap(BitmapFactory.decodeFile(photoFile.getAbsolutePath()));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Highlights the row that matches this screen's class. Setting alpha 255 restores the profile
	 * image that onClickRoundProfileSidebarButton dimmed to 200. UserProfileActivity selects the
	 * label "none", and unlisted screens keep the current selection.
	 */
	private void setSidebarItemSelection() {
		if (sidebarAdapter != null) {
			if (this.getClass().getSimpleName()
					.equalsIgnoreCase(HomeActivity.class.getSimpleName())) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_hereandnow));
				final ImageView iv = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);
				iv.setAlpha(255);
			} else if (this
					.getClass()
					.getSimpleName()
					.equalsIgnoreCase(UserProfileActivity.class.getSimpleName())) {
				sidebarAdapter.setItemSelected("none");
			} else if (this
					.getClass()
					.getSimpleName()
					.equalsIgnoreCase(MessagesActivity.class.getSimpleName())) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_messages));
				final ImageView iv = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);
				iv.setAlpha(255);
			} else if (this
					.getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							InviteFriendsActivity.class.getSimpleName())) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_invitefriend));
				final ImageView iv = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);
				iv.setAlpha(255);
			} else if (this
					.getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							NotificationsActivity.class.getSimpleName())) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_notifications));
				final ImageView iv = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);
				iv.setAlpha(255);
			} else if (this
					.getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							AboutActivity.class.getSimpleName())) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_about));
				final ImageView iv = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);
				iv.setAlpha(255);
			} 
		}
	}

	/**
	 * With no focused view getCurrentFocus returns null; the resulting NullPointerException is
	 * caught and the keyboard stays as it is.
	 */
	public void closeKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					this.getCurrentFocus().getWindowToken(), 0);
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	protected SharedPreferences getPrefs() {
		return defaultPreferences;
	}

	/**
	 * The view's tag is a row label. Choosing the current screen only toggles the menu. Choosing
	 * another screen highlights its row, starts it (REORDER_TO_FRONT brings an existing instance
	 * forward) and broadcasts clear-task with its name, which finishes every other type-2 screen,
	 * this one included. A tag that matches no label does nothing.
	 */
	public void onClickGeneralButton(View view) {
		String selected = (String) view.getTag();
		if (selected.equalsIgnoreCase(getString(R.string.sidebar_row_messages))) {
			if (!(getClass().getSimpleName()
					.equalsIgnoreCase(MessagesActivity.class.getSimpleName()))) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_messages));
				Intent messages = new Intent(this, MessagesActivity.class);
				messages.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(messages);
				broadcastClearTasks("MessagesActivity");
			} else {
				menu.toggle();
			}
		} else if (selected
				.equalsIgnoreCase(getString(R.string.sidebar_row_notifications))) {
			if (!(getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							NotificationsActivity.class.getSimpleName()))) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_notifications));
				Intent notifications = new Intent(this,
						NotificationsActivity.class);
				notifications
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(notifications);
				broadcastClearTasks("NotificationsActivity");
			} else {
				menu.toggle();
			}
		} else if (selected
				.equalsIgnoreCase(getString(R.string.sidebar_row_invitefriend))) {
			if (!(getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							InviteFriendsActivity.class.getSimpleName()))) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_invitefriend));
				Intent inviteFriends = new Intent(this,
						InviteFriendsActivity.class);
				inviteFriends
						.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(inviteFriends);
				broadcastClearTasks("InviteFriendsActivity");
			} else {
				menu.toggle();
			}
		} else if (selected.equalsIgnoreCase(getString(R.string.sidebar_row_quiz))) {
			if (!(getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							QuizActivity.class.getSimpleName()))) {
				sidebarAdapter
				.setItemSelected(getString(R.string.sidebar_row_quiz));
				// Unlike the other rows, the quiz intent gets no REORDER_TO_FRONT flag.
				Intent quiz = new Intent(this,
						QuizActivity.class);
				startActivity(quiz);
				broadcastClearTasks("QuizActivity");
			} else {
				menu.toggle();
			}
		} else if (selected
				.equalsIgnoreCase(getString(R.string.sidebar_row_hereandnow))) {
			if (!(getClass().getSimpleName()
					.equalsIgnoreCase(HomeActivity.class.getSimpleName()))) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_hereandnow));
				Intent home = new Intent(this, HomeActivity.class);
				home.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(home);
				broadcastClearTasks("HomeActivity");
			} else {
				menu.toggle();
			}
		} else if (selected
				.equalsIgnoreCase(getString(R.string.sidebar_row_about))) {
			if (!(getClass()
					.getSimpleName()
					.equalsIgnoreCase(
							AboutActivity.class.getSimpleName()))) {
				sidebarAdapter
						.setItemSelected(getString(R.string.sidebar_row_about));
				Intent about = new Intent(this,
						AboutActivity.class);
				about.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(about);
				broadcastClearTasks("AboutActivity");
			} else {
				menu.toggle();
			}
		} else if (selected
				.equalsIgnoreCase(getString(R.string.sidebar_row_logout))) {
			// Logout clears the default preferences, marks the application unauthenticated and
			// unregisters from GCM. The logout broadcast then finishes every base-class screen
			// before the login screen opens.
			defaultPreferences.edit().clear().commit();
			((ArperaApplication) getApplicationContext()).setAuthed(false);
			Intent facebookIntent = new Intent(this, LoginActivity.class);
			Intent i = new Intent();
			GCMRegistrar.unregister(this);
			i.setAction("com.package.ACTION_LOGOUT");
			sendBroadcast(i);

			// If I have an active session from facebook

			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			} else {
				session = Session.openActiveSessionFromCache(this);
				if (session != null) {
					session.closeAndClearTokenInformation();
				}
			}

			startActivity(facebookIntent);
			finish();

		} 

	}

	/**
	 * Every type-2 screen not named exceptionToSurvive finishes.
	 */
	protected void broadcastClearTasks(String exceptionToSurvive) {
		Intent i = new Intent();
		i.setAction("com.dralara.ACTION_CLEARTASK");
		i.putExtra("exception", exceptionToSurvive);
		sendBroadcast(i);
	}

	/**
	 * A null argument leaves out its extra. With only uniqueCode, the receiver skips the exception
	 * branch and finishes just the instance whose code matches. With both extras, the exception
	 * rule is checked first, and the code only applies to an instance that rule keeps.
	 */
	protected void broadcastClearTasks(String exceptionToSurvive,
			String uniqueCode) {
		Tools.logdebug(3, "Clearing task with specific id: " + uniqueCode);
		Intent i = new Intent();
		i.setAction("com.dralara.ACTION_CLEARTASK");
		if(exceptionToSurvive != null){
			i.putExtra("exception", exceptionToSurvive);
		}
		if (uniqueCode != null) {
			i.putExtra("uniqueCode", uniqueCode);
		}
		sendBroadcast(i);
	}

	@Deprecated
	public void onClickProfileSidebarButton(View view) {
		vibe.vibrate(VIBRATION_TIME);
		Intent profile = new Intent(this, UserProfileActivity.class);
		startActivity(profile);
		sidebarAdapter.setItemSelected("nada");
		finish();
	}

	/**
	 * From any other screen this vibrates, dims the profile image to alpha 200, opens the profile
	 * and selects "nada", without finishing or broadcasting. On the profile screen it only toggles
	 * the menu.
	 */
	public void onClickRoundProfileSidebarButton(View view) {
		if (!(getClass().getSimpleName()
				.equalsIgnoreCase(UserProfileActivity.class.getSimpleName()))) {
			vibe.vibrate(VIBRATION_TIME);
			if(roundProfileSidebar != null){
				final ImageView iv = (ImageView) roundProfileSidebar
						.findViewById(R.id.sidebar_roundprofile_image);
				iv.setAlpha(200);
			}
			Intent profile = new Intent(this, UserProfileActivity.class);
			startActivity(profile);
			sidebarAdapter.setItemSelected("nada");
		} else {
			menu.toggle();
		}
	}

	/**
	 * The no-internet dialog appears only for these request names, plus any a subclass adds
	 * through the hook. Other requests fail without a dialog.
	 */
	public boolean isNoInternetDialogToBeShown(String notification) {
		return (notification.equalsIgnoreCase(getString(R.string.notificate_INVITE_FRIENDS_TO_ROOM))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_POST_FOLLOW))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_POST_LIKE))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_POST_UNFOLLOW))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_POST_USER))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_CREATE_POST))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_CREATE_ROOM))
				|| notification.equalsIgnoreCase(getString(R.string.notificate_CHECK_ROOM_PASSWORD)) || isClassSpecificCaseNoInternetDialogToBeShown(notification));
	}

	/**
	 * Hook for subclasses to add request names of their own that should show the no-internet
	 * dialog. The default adds none.
	 */
	public boolean isClassSpecificCaseNoInternetDialogToBeShown(
			String notification) {
		// Subclasses may override to add their own cases
		return false;
	}

	/**
	 * Observer callback for server replies. It only handles payloads whose simple class name
	 * contains "JSON", casting them to JSONObject. Replies with "failure" are routed to dialogs or
	 * logout. Replies without it are handled here only for the handle-notifications request; other
	 * requests need subclass code.
	 */
	public void update(Observable observable, final Object data) {
		boolean ignore;
		if (data.getClass().getSimpleName().contains("JSON")) {
			final JSONObject response = (JSONObject) data;
			if (response.has("failure")) {
				try {
					if (response.getString("failure").equalsIgnoreCase(
							getString(R.string.server_unauthorize))) {
						forceLogOut();
					} else if (response.getString("failure")
							.equalsIgnoreCase(
									getString(R.string.server_precondition_failed))) {
						// A precondition failure shows the wrong-password dialog on every screen
						// except RoomActivity.
						ignore = this.getClass().getSimpleName()
								.equalsIgnoreCase(RoomActivity.class.getSimpleName());
						if (!ignore) {
							showPasswordWrong();
						}
					} else if (response.getString("failure").equalsIgnoreCase(
							getString(R.string.server_timeout))) {
						// A timeout is reported as an event only when the reply carries
						// "throwable"; the connection dialog shows either way.
						if (response.has("throwable")) {
							BugSenseHandler.sendEvent("Failure: "
									+ response.getString("failure")
									+ " Throws: "
									+ response.getString("throwable")
									+ " In: " + this.getClass().getSimpleName());
						}
						showErrorConnectingServer();
					} else if (response.getString("failure")
							.equalsIgnoreCase(
									getString(R.string.server_no_internet))) {
						// A no-internet failure without a "notification" name shows nothing.
						if (response.has("notification")) {
							String s = response.getString("notification");
							if (isNoInternetDialogToBeShown(s)) {
								showNoValidConnection();
							}
						}
					} else if (response.getString("failure")
							.equalsIgnoreCase(
									getString(R.string.server_method_failed))) {
						showMethodFailed();
					} else {
						showGeneralError();
					}
				} catch (Exception ex) {
					// Any exception in these branches is only printed.
					ex.printStackTrace();
				}
			} else {
				if (response.has("notification")) {
					try {
						String notif = response.getString("notification");

						if (notif != null
								&& notif.equalsIgnoreCase(getString(R.string.notificate_GET_HANDLE_NOTIFICATION))) {
							// The subscription is one-shot: it is removed as soon as its reply
							// arrives, pairing with addObserver in
							// onReceiveNotificationHandleNotifications.
							observingService.removeObserver(notif, this);
							JSONArray jsonNotif = response
									.getJSONArray("response");
							List<ArperaNotification> arpNotis = new ArrayList<ArperaNotification>();
							ArperaNotification arp;
							// Duplicate entries in the reply are dropped using
							// ArperaNotification's equality. For example, three entries of which
							// two are equal give two items.
							for (int i = 0; i < jsonNotif.length(); i++) {
								arp = new ArperaNotification(
										jsonNotif.getJSONObject(i));
								if (!arpNotis.contains(arp)) {
									arpNotis.add(arp);
								}
							}
							// An empty result changes nothing, and chatMarkAsRead is not called.
							if (arpNotis.size() > 0) {
								((ArperaApplication) getApplicationContext())
										.updateCurrentNotifications(arpNotis);
								if (sidebarAdapter != null) {
									sidebarAdapter
											.forceUpdateNotificationsCounter();
								}
								chatMarkAsRead();
							}
							return;
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Subclass hook, called after newly fetched notifications have been merged into the
	 * application.
	 */
	public void chatMarkAsRead() {
	};

	/**
	 * Receives "ArperaNotificationAlert" only while the screen is resumed. For each alert it
	 * passes the notification to the subclass, adds one to the sidebar counter and then asks the
	 * server for newer notifications.
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("ArperaNotificationAlert")) {
				handleNotification(new ServerNotification(intent));
				if (sidebarAdapter != null) {
					sidebarAdapter.incNotificationCounter();
				}
				onReceiveNotificationHandleNotifications();
			}
		}
	}

	/**
	 * Subclasses react to each incoming server notification.
	 */
	public abstract void handleNotification(ServerNotification sv);

	public abstract void defineTypefacesForView();

	/**
	 * Runs on every onResume. It binds a fresh Notification to this activity and registers the
	 * receiver object, reusing it once created.
	 */
	public void registerNotificationReceiver() {
		arperaNotification = new Notification();
		arperaNotification.registerActivity(this);
		if (dataUpdateReceiver == null) {
			dataUpdateReceiver = new DataUpdateReceiver();
		}
		registerReceiver(dataUpdateReceiver, new IntentFilter(
				"ArperaNotificationAlert"));
	}

	/**
	 * Unregistering a receiver that is not registered throws; that exception is only printed.
	 */
	public void unRegisterNotificationReceiver() {
		try {
			if (dataUpdateReceiver != null) {
				unregisterReceiver(dataUpdateReceiver);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Set when the user opens the notification banner.
	 */
	boolean hasClickedNotification = false;

	/**
	 * Subscribes first, so the reply reaches update. It then requests notifications newer than the
	 * date of the first entry in the application's list. If that list is empty or anything else
	 * throws, the subscription is undone and nothing is sent.
	 */
	public void onReceiveNotificationHandleNotifications() {
		try {
			observingService
					.addObserver(
							getString(R.string.notificate_GET_HANDLE_NOTIFICATION),
							this);
			String notURL = getString(R.string.secured_server_name)
					+ getString(R.string.server_get_notifications);

			RequestParams params = new RequestParams();
			params.put("type", "newer");
			params.put("timestamp",
					String.valueOf(((ArperaApplication) getApplicationContext()).notifications
							.get(0).date));

			((ArperaApplication) getApplicationContext()).comunicate()
					.httpJSONPostWithParams(
							notURL,
							getString(R.string.notificate_GET_HANDLE_NOTIFICATION),
							this, params, false, null);
		} catch (Exception ex) {
			observingService.removeObserver(
					getString(R.string.notificate_GET_HANDLE_NOTIFICATION),
					this);
		}
	}

	/**
	 * Hides the banner and picks the screen from nType. "p" opens the room with the password saved
	 * under <userid>pass<roomId>, using the userid stored by init or lightInit. "m" opens a chat
	 * by user name and "q" opens the room. Any other type opens the login screen. Each intent
	 * carries "id" as the notification id.
	 */
	public void onClickNotificationView(View view) {
		arperaNotification.hideNotification();
		hasClickedNotification = true;
		Intent i = null;
		if (arperaNotification.serverNotification.nType.equalsIgnoreCase("p")) {
			// A local passwordDB handle is used here instead of the field.
			SharedPreferences passwordDatabase = getSharedPreferences(
					"passwordDB", Context.MODE_PRIVATE);
			String currentID = passwordDatabase.getString("userid", null);
			i = new Intent(this, RoomActivity.class);
			i.putExtra("name",
					arperaNotification.serverNotification.nRoomName);
			if (currentID != null) {
				if (passwordDatabase.contains(currentID + "pass"
						+ arperaNotification.serverNotification.nId)) {
					String password = passwordDatabase.getString(
							currentID
									+ "pass"
									+ arperaNotification.serverNotification.nId,
							null);
					if (password != null) {
						i.putExtra("password", password);
					}
				}
			}
		} else if (arperaNotification.serverNotification.nType
				.equalsIgnoreCase("m")) {
			// Start ChatActivity
			i = new Intent(this, ChatActivity.class);
			i.putExtra("name",
					arperaNotification.serverNotification.nUserName);
		} else if (arperaNotification.serverNotification.nType
				.equalsIgnoreCase("q")) {
			// Start RoomActivity
			i = new Intent(this, RoomActivity.class);
			i.putExtra("name",
					arperaNotification.serverNotification.nRoomName);
		} else if (arperaNotification.serverNotification.nType
				.equalsIgnoreCase("i")) {
			// Start RoomActivity (Invitation)
			i = new Intent(this, RoomActivity.class);
			i.putExtra("name",
					arperaNotification.serverNotification.nRoomName);
			// Invitations use the same key format, built from user.id, and fall back to the
			// default invitation password resource when nothing is saved.
			i.putExtra("password", passwordDatabase.getString(user.id + "pass"
					+ arperaNotification.serverNotification.nId,
					getString(R.string.app_invited_default_password)));
		} else {
			// Unknown notification type: fall back to LoginActivity
			i = new Intent(this, LoginActivity.class);
		}
		if (i != null) {
			i.putExtra("id", arperaNotification.serverNotification.nId);
			startActivity(i);
		}
	}

	/**
	 * Only shows a dialog. Its OK button clears the default preferences, marks the application
	 * unauthenticated, unregisters from GCM, broadcasts logout to finish every base-class screen
	 * and opens the login screen. Unlike the sidebar logout, it leaves the Facebook session as it
	 * is.
	 */
	public void forceLogOut() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.arpera_forcelogout_text));
		alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						defaultPreferences.edit().clear().commit();
						((ArperaApplication) getApplicationContext())
								.setAuthed(false);
						Intent i = new Intent();
						GCMRegistrar.unregister(ArperaActivity.this);
						i.setAction("com.package.ACTION_LOGOUT");
						sendBroadcast(i);
						Intent intent = new Intent(ArperaActivity.this,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				});
		alertDialog.show();
	}
	
	/**
	 * In RoomActivity, OK also finishes the screen. Elsewhere it just clears the shared flag.
	 */
	public void showPasswordWrong() {
		if (!alreadyShowingError) {
			alreadyShowingError = true;
			final boolean ignore = this.getClass().getSimpleName()
					.equalsIgnoreCase(RoomActivity.class.getSimpleName());
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			alertDialog.setMessage(getString(R.string.arpera_wrongpassword_text));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (ignore) {
								alreadyShowingError = false;
								finish();
							} else {
								alreadyShowingError = false;
							}

						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Like the other error dialogs, this sets alreadyShowingError when shown, and only the OK
	 * button clears it.
	 */
	public void showErrorConnectingServer() {
		if (!alreadyShowingError) {
			alreadyShowingError = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			alertDialog.setMessage(getString(R.string.arpera_connectiontimeout_text));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alreadyShowingError = false;
						}
					});
			alertDialog.show();
		}
	}

	public void showNoValidConnection() {
		if (!alreadyShowingError) {
			alreadyShowingError = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			alertDialog.setMessage(getString(R.string.arpera_nointernet_text));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alreadyShowingError = false;
						}
					});
			alertDialog.show();
		}
	}

	public void showMethodFailed() {
		if (!alreadyShowingError) {
			alreadyShowingError = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			alertDialog.setMessage(getString(R.string.arpera_methodfailed_text));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alreadyShowingError = false;
						}
					});
			alertDialog.show();
		}
	}

	public void showGeneralError() {
		if (!alreadyShowingError) {
			alreadyShowingError = true;
			AlertDialog alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			alertDialog.setMessage(getString(R.string.arpera_generalerror_text));
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alreadyShowingError = false;
						}
					});
			alertDialog.show();
		}
	}

	/**
	 * Shown only when a button label and a title or a message are given; otherwise nothing
	 * appears. Unlike the error dialogs it ignores alreadyShowingError, and its button only
	 * dismisses.
	 */
	public void showCustomDialog(String title, String message, String opt1) {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		if (title != null) {
			alertDialog.setTitle(title);
		}
		if (message != null) {
			alertDialog.setMessage(message);
		}
		if (opt1 != null) {
			alertDialog.setButton(Dialog.BUTTON_POSITIVE, opt1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Doesn't do anything
						}
					});
		}

		if (opt1 != null && (title != null || message != null)) {
			alertDialog.show();
		}
	}

	/**
	 * Plain notice with a dismiss-only button and no shared-flag guard.
	 */
	public void showNoSDCard() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.arpera_nosdcard_text));
		alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Just dismiss
					}
				});

		alertDialog.show();
	}
	
	/**
	 * Plain notice that a feature is unsupported, with a dismiss-only button and no shared-flag
	 * guard.
	 */
	public void showFeatureNotSupported() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.arpera_feature_notsupported));
		alertDialog.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Just dismiss
					}
				});

		alertDialog.show();
	}
}
