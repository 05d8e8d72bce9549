/*
 * Runs the home screen, which lists rooms in one ListView through a HereNowAdapter and offers a
 * sliding secondary menu for creating a room. The field type holds the list mode (history, here, a
 * "#justnow" nearby search, or free-text search). Tab handlers set type, and getRooms posts a
 * request whose notification name is GET_ROOMS plus the mode. update matches each reply against
 * GET_ROOMS plus the current type, so type must still name the requesting mode when the reply
 * arrives. Opening a room, checking or changing its password, unfollowing and creating a room all
 * follow the same pattern: add this activity as an observer, post, then remove the observer in
 * update when the matching reply comes back. Room images pass through camera or gallery, a 16:9
 * crop, and a rescale to about 240000 pixels of area before JPEG encoding.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImage;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.slidingmenu.lib.SlidingMenu;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.EnvironmentState;
import com.dralara.arpera.R;
import com.dralara.arpera.ReviveNotificationService;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.HereNowAdapter;
import com.dralara.arpera.models.Room;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.quiz.QuizActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends ArperaActivity {

	/**
	 * These mode keys are compared case-insensitively with type and with the adapter's type. They
	 * are also sent as the "type" request parameter and appended to notification names, so
	 * changing a value changes both what the server receives and which replies update accepts.
	 */
	private static String HERE = "here";
	private static String HISTORY = "history";
	private static String SEARCH = "search";
	private static String HERESEARCH = "heresearch"; //Search Internal = here -> "#justnow"

	ListView					myListView;

	HereNowAdapter 			hereNowAdapter;
	ProgressBar				loadingRooms;
	TextView				textview_noresults;
	TextView				textView_swipe;

	/**
	 * The footer is made visible only when a history reply leaves more than five rooms in the
	 * adapter, and every tab handler hides it again.
	 */
	View footer;
	/**
	 * Current list mode. onCreate sets it to HISTORY near its end, and several listeners call
	 * equalsIgnoreCase on it, so it must be non-null before any of them fire.
	 */
	String type;
	FrameLayout lowestLayout;
	RelativeLayout topBar;
	/**
	 * Counts scroll events taken while the list is away from its bottom, before the trash button
	 * may slide out. onClickTrashCan and the counter's own rollover reset it to 0.
	 */
	int counterTrashCanHoldAnimationDisappear = 0;

	/////*********************************/////
	//* *			    INTRO		     * *////
	/////*********************************/////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// Facebook friends are requested before any view is bound.
		getFacebookFriends();

		init();
		setupSideNavBoth(R.layout.layout_sidebar, R.layout.layout_createroom_new);
		// menu is dereferenced here, so setupSideNavBoth must already have created it.
		menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				// Dismiss any possible keyboard from search 
				menuIsOpen=true;
				hideKeyboardAfterSearch();
				onClickDismissOverlay(null);
			}
		});

		// This binds room_name and room_description, which hideKeyboardCreateRoom needs, so it
		// must run before the scroll-view touch listener or the menu close listener can fire.
		createRoomMenuPopulation();

		textview_noresults = (TextView) findViewById(R.id.home_warning_noresults);
		textView_swipe = (TextView) findViewById(R.id.home_warning_swipe);

		loadingRooms = (ProgressBar) findViewById(R.id.home_loadinglist);
		showLoadingBar(false);

		myListView = (ListView) findViewById(R.id.home_room_list);

		// The adapter starts empty; getRooms and the history tab fill it.
		List<Room> rooms = new ArrayList<Room>();

		ScrollView scrollView = (ScrollView) findViewById(R.id.createroom_scrollview);
		// Touching the create-room form hides its keyboard. Returning false leaves the event to
		// the ScrollView, so scrolling still works.
		scrollView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					hideKeyboardCreateRoom();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});

		onReceiveNotificationHandleNotifications();

		// The adapter is given both the row layout and the header layout that is inflated below as
		// v.
		hereNowAdapter = new HereNowAdapter(HomeActivity.this,R.layout.layout_herenow_room_new, R.layout.layout_room_menutop,rooms);
		// This header holds the search box, magnifier icon and spinner. Because it is list
		// position 0, every room row sits one position past its adapter index.
		View v = LayoutInflater.from(HomeActivity.this).inflate(R.layout.layout_room_menutop, null, false);
		footer = LayoutInflater.from(HomeActivity.this).inflate(R.layout.layout_home_footer, null, false);
		// footer2 is never stored, so nothing in this class changes its visibility.
		View footer2 = LayoutInflater.from(HomeActivity.this).inflate(R.layout.layout_home_footer, null, false);

		searchBox = (EditText) v.findViewById(R.id.room_list_search);
		searchGlass = (ImageView) v.findViewById(R.id.room_list_search_icon);
		searchSpin = (ProgressBar) v.findViewById(R.id.room_list_search_progress);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The empty-string test is already covered by length<=1. Typing "a" cancels any
				// pending search, and in search mode also clears the list and hides the no-results
				// message. Typing "ab" schedules a search to run 1000 ms later.
				if(s.toString().equalsIgnoreCase("") || s.toString().length()<=1) {
					try {
						if(timingTask!=null)
							timingTask.cancel(true);
						if(type.equalsIgnoreCase(SEARCH)) {
							hereNowAdapter.clear();
							showMessage(null,false);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				else
					tick(1000);
			}
		});

		// Headers and footers are attached before setAdapter, as older Android versions require.
		myListView.addHeaderView(v);
		myListView.addFooterView(footer);
		myListView.addFooterView(footer2);

		myListView.setAdapter(hereNowAdapter);
		myListView.setOnScrollListener(new OnScrollListener() {
			// While this is true, scrolling away from the bottom cannot hide the trash button. It
			// turns false only after the counter warm-up further down.
			boolean firstTimeTriesDisappear = true;
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// In history mode, a fling or touch scroll sets the adapter's type to "nada" with
				// -1, which is the same reset onBackPressed performs.
				if((scrollState==SCROLL_STATE_FLING||scrollState==SCROLL_STATE_TOUCH_SCROLL)&&hereNowAdapter.getType().equalsIgnoreCase(HISTORY)) {
					hereNowAdapter.setType("nada",-1);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,	int totalItemCount) {

				ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);
				// lastItem counts header and footer rows. For example, firstVisibleItem 3 with 8
				// visible and 11 in total gives 11, which reaches the end.
				final int lastItem = firstVisibleItem + visibleItemCount;
				// The button hides at once outside history mode. It also hides when fewer than six
				// rooms are listed and delete mode is off.
				if(( type!=null && !type.equalsIgnoreCase(HISTORY) )||(hereNowAdapter!=null&&hereNowAdapter.getCount()<6&&!hereNowAdapter.isDeleteMode())) {
					trashCan.clearAnimation();
					trashCan.setVisibility(View.GONE);
				} else if (lastItem >= totalItemCount) {
					if(trashCan!=null)
						scrollAnimationTrashCan(true);
				} else if ((hereNowAdapter!=null&&!hereNowAdapter.isDeleteMode()) && !firstTimeTriesDisappear) {
					if(trashCan!=null) {
						scrollAnimationTrashCan(false);
						firstTimeTriesDisappear=true;
					}
				} else if(!hereNowAdapter.isDeleteMode()) {
					// Wait a few scroll events before allowing the trash can to hide
					if(counterTrashCanHoldAnimationDisappear>=4) {
						firstTimeTriesDisappear = false;
						counterTrashCanHoldAnimationDisappear=0;
					}
					else
						counterTrashCanHoldAnimationDisappear++;
				}
			}
		});

		myListView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// In list modes other than history, touching the list dismisses the search
				// keyboard. Returning false lets the list still scroll and take clicks.
				if(type.equalsIgnoreCase(SEARCH) || type.equalsIgnoreCase(HERE) || type.equalsIgnoreCase(HERESEARCH)) {
					hideKeyboardAfterSearch();
				}
				return false;
			}
		});

		myListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onClickRoom(view);			
			}
		});

		fillSideBarContent();
		defineTypefacesForView();
		// type is set only after defineTypefacesForView and the listeners are installed. onResume
		// then loads the history list on first start.
		type=HISTORY;

		menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {

			@Override
			public void onClose() {
				menuIsOpen=false;
				hideKeyboardCreateRoom();

			}
		});

		checkForHelpOverlay("home");

		checkForFacebookNotifications();
	}

	/**
	 * While true, scrollAnimationTrashCan ignores calls, so a show and a hide never run at the
	 * same time. The two onAnimationEnd callbacks clear it.
	 */
	boolean isAnimatingTrashCan = false;
	/**
	 * Slides the trash button 200 px along Y. It comes up from below to show and moves down to
	 * hide, over 300 ms. This happens only in history mode; in any other mode the button is simply
	 * set to GONE.
	 */
	public void scrollAnimationTrashCan(boolean show) {

		if(!type.equalsIgnoreCase(HISTORY)) {
			final ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);		
			trashCan.setVisibility(View.GONE);
		} else if(!isAnimatingTrashCan){
			if(show) {
				final ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);
				// An already visible button is not animated again, so repeated end-of-list scroll
				// events do not restart the slide.
				if(trashCan.getVisibility()!=View.VISIBLE) {
					AnimatorSet set = new AnimatorSet();
					set.playTogether(ObjectAnimator.ofFloat(trashCan, "translationY", 200,0));
					set.addListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							// The button is made visible at the start so it is seen sliding in.
							// The hide path sets GONE only at the end, so the slide-out stays
							// visible.
							trashCan.setVisibility(View.VISIBLE);
							isAnimatingTrashCan=true;
						}

						@Override
						public void onAnimationRepeat(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animation) {
							isAnimatingTrashCan=false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {}


					});
					set.setDuration(300).start();
				}
			} else {
				final ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);
				if(trashCan.getVisibility()!=View.GONE) {
					AnimatorSet set = new AnimatorSet();
					set.playTogether(ObjectAnimator.ofFloat(trashCan, "translationY", 0,200));
					set.addListener(new AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							isAnimatingTrashCan=true;
						}

						@Override
						public void onAnimationRepeat(Animator animation) {}

						@Override
						public void onAnimationEnd(Animator animation) {
							trashCan.setVisibility(View.GONE);
							isAnimatingTrashCan=false;
						}

						@Override
						public void onAnimationCancel(Animator animation) {}


					});
					set.setDuration(300).start();
				}
			}
		}
	}

	public void onClickOpenPrimaryMenu(View v) {
		if(menu!=null)
			menu.showMenu(true);
	}

	/* 
	 * RECEIVING WIDE NOTIFICATION
	 * Only show a notification dialog if a "widemessage" extra is found in intent
	 */
	public void checkWideNotification() {
		// Both the presence of the "widemessage" extra and its true value are required. The text
		// comes from extra "d".
		if(getIntent().hasExtra("widemessage") && getIntent().getBooleanExtra("widemessage",false)) {
			String message = getIntent().hasExtra("d")?(getIntent().getStringExtra("d")):null;
			
			if(message!=null) {
				//ONLY SHOW THE DIALOG IF WE GET SOME MESSAGE FROM SERVER
				showCustomDialog("Arpera", message, getString(R.string.arpera_dialog_option_ok));
				// The flag is removed only after a dialog is shown, so a later viewDidAppear on
				// the same intent will not show it again. If "d" is missing, the flag stays.
				getIntent().removeExtra("widemessage");
			}
		}
	}

	@Deprecated
	public void onClickCreateRoomTextView(View v) {
		if(menu!=null) {
			if(menu.getSecondaryMenu()!=null) {
				menu.showSecondaryMenu(true);
			}
		}
	}

	/*******************************/
	//*		FACEBOOK Notifications *//                                        
	/*******************************/

	private void checkForFacebookNotifications() {
		String requestId = null;
		// Only intents carrying a "facebook_request_id" extra trigger a Graph fetch.
		if(getIntent().hasExtra("facebook_request_id")) {
			requestId = getIntent().getStringExtra("facebook_request_id");
		}

		if(requestId!=null) {
			getRequestData(requestId);
			// getRequestData's callback dismisses this field, so the dialog must be assigned here
			// before that callback runs.
			facebookProgressDialog = new ProgressDialog(HomeActivity.this);
			facebookProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			facebookProgressDialog.setMessage("Getting Request...");
			facebookProgressDialog.show(); 
		}
	}

	public void onClickBackToMessagesButton(View v) {
		sidebarAdapter.setItemSelected(getString(R.string.sidebar_row_messages));
		Intent messagesIntent = new Intent(HomeActivity.this, MessagesActivity.class);
		// REORDER_TO_FRONT brings an existing MessagesActivity forward instead of stacking a new
		// one.
		messagesIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(messagesIntent);
		broadcastClearTasks("MessagesActivity");
	}

	public void onClickTrashCan(View v) {
		// Toggling delete mode restarts the hide warm-up, so the button does not slide away right
		// after it is tapped.
		hereNowAdapter.toggleDeleteMode();
		counterTrashCanHoldAnimationDisappear=0;
	}
	
	@Override
	public void onPause() {
		// Leaving the screen turns delete mode off, so rows show normally on return.
		hereNowAdapter.setDeleteMode(false);
		super.onPause();
	}

	public void onClickDeleteRoom(View v) {
		if(!EnvironmentState.hasInternet(HomeActivity.this)) {
			showNoValidConnection();
		} else {
			// Subtracting one skips the header: the first room row is list position 1 and adapter
			// index 0.
			int position = myListView.getPositionForView(v);
			// Only one pending removal is tracked. The row is removed in update once the unfollow
			// reply arrives, so a second delete before that reply overwrites this index.
			positionToDelete = position-1;
			Room room = hereNowAdapter.getItem(position-1);

			observingService.addObserver(getString(R.string.notificate_POST_UNFOLLOW),this);
			String url = getString(R.string.secured_server_name)+getString(R.string.server_unfollow_room);

			RequestParams requestParams = new RequestParams();
			requestParams.put("id_room",room.id);
			((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url,getString(R.string.notificate_POST_UNFOLLOW),this,requestParams,true,getString(R.string.home_deletingroom));

			// The slide-out plays on the button's parent view. Its listener does nothing; the
			// adapter removal waits for the server reply, not for the animation to end.
			View parent = (View) v.getParent();
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out);
			anim.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {}

				@Override
				public void onAnimationRepeat(Animation arg0) {}

				@Override
				public void onAnimationEnd(Animation arg0) {}
			});
			parent.startAnimation(anim);
		}
	}

	public ProgressDialog facebookProgressDialog = null;

	private void getRequestData(String inRequestId) {
		// The request id is read with the active Facebook session. Its "data" property is expected
		// to be a JSON string holding id_room, name_room and password.
		Request request = new Request(Session.getActiveSession(), inRequestId, 
				null, HttpMethod.GET, new Request.Callback() {

					// Only password is written as null here, but all three fields start out null
					// anyway. They stay null when the data is missing, unparsable or lacks a key.
					String id, name, password = null;

					public void onCompleted(Response response) {
						GraphObject graphObject = response.getGraphObject();
						FacebookRequestError error = response.getError();
						String message = "Incoming request";

						if (graphObject != null) {
							if (graphObject.getProperty("data") != null){
								try {
									// A "data" value that is not a String throws
									// ClassCastException, which the catch below handles like a
									// JSON error.
									JSONObject jsonObject = new JSONObject((String) graphObject.getProperty("data"));
									id = jsonObject.has("id_room") ? jsonObject.getString("id_room") : null;
									name = jsonObject.has("name_room") ? jsonObject.getString("name_room") : null;
									password = jsonObject.has("password") ? jsonObject.getString("password") : null;
								} catch (Exception e) {
									message = "Error getting request info";		
								}
							} else 
								if (error!=null)
									message = "Error getting request info";
						}

						// The dialog closes whatever the outcome. The message is only logged; when
						// id or name is missing, nothing opens.
						facebookProgressDialog.dismiss();
						openRoomFromFacebookNotification(id, name, password);
						Tools.logdebug(Log.DEBUG, "FBMSG: " + message);
					}
				}
				);

		Request.executeBatchAsync(request);
	}

	/**
	 * A room opens only when both its id and name are known. The password extra is added only when
	 * a password is present.
	 */
	private void openRoomFromFacebookNotification(String roomid, String roomname, String password) {

		if (roomid != null && roomname != null) {
			Intent roomIntent = new Intent(HomeActivity.this,RoomActivity.class);
			roomIntent.putExtra("id",roomid);
			roomIntent.putExtra("name",roomname);
			if (password != null)
				roomIntent.putExtra("password",password);

			// The password is stored under user id, "pass" and room id, for example "7pass42".
			// Putting null into SharedPreferences removes the key, so a request without a password
			// clears any saved one.
			passwordDatabase.edit().putString(user.id+"pass"+roomid, password).commit();
			startActivity(roomIntent);
		}
	}

	@Deprecated
	public void checkTutorial() {
		// This is a one-shot flag: it is cleared before the tutorial starts, so the tutorial shows
		// at most once per install.
		boolean firstTime = defaultPreferences.getBoolean("firstTimeB13", true);
		if(firstTime) {
			defaultPreferences.edit().putBoolean("firstTimeB13", false).commit();
			Intent tutorialIntent = new Intent(HomeActivity.this,TutorialActivity.class);
			tutorialIntent.putExtra("firstTime", true);	    	
			startActivity(tutorialIntent);
		}
	}

	private void showLoadingBar(boolean show) {
		if(!show)
			loadingRooms.setVisibility(ProgressBar.GONE);
		else
			loadingRooms.setVisibility(ProgressBar.VISIBLE);
	}

	private void showMessage(String message, boolean show) {
		if(show&&message!=null) {
			// In search mode, "@" in the message is replaced by the current query. For example,
			// "No rooms for @" with the query "jazz" shows "No rooms for jazz".
			if(type.equalsIgnoreCase(SEARCH)) {
				String sar = message.replace("@",searchBox.getText().toString());
				textview_noresults.setText(sar);
			} else {
				textview_noresults.setText(message);
			}
			textview_noresults.setVisibility(TextView.VISIBLE);
			// The swipe hint always shows and hides together with the no-results text.
			textView_swipe.setVisibility(TextView.VISIBLE);
		}
		else {
			textview_noresults.setVisibility(TextView.GONE);
			textView_swipe.setVisibility(TextView.GONE);
		}
	}

	/*******************************/
	//*			VISUALIZATION 	  *//                                        
	/*******************************/
	@Override
	public void defineTypefacesForView() {
		// searchBox belongs to the inflated list header, so onCreate must call this method after
		// the header views are found.
		searchBox.setTypeface(typeFaceGothamNarrowBook);
		textview_noresults.setTypeface(typeFaceGothamNarrowMedium);

		TextView tv = (TextView) findViewById(R.id.tvHere);
		tv.setTypeface(typeFaceGothamNarrowBook);
		TextView tv1 = (TextView) findViewById(R.id.tvNow);
		tv1.setTypeface(typeFaceGothamNarrowBook);

		TextView tv2 = (TextView) findViewById(R.id.tvSearch);
		tv2.setTypeface(typeFaceGothamNarrowBook);

		Button submitButton = (Button) findViewById(R.id.createroom_submitbutton);
		submitButton.setTypeface(typeFaceGothamNarrowMedium);
	}

	/*******************************/
	//*      LIFE CYCLE 		  *//                                        
	/*******************************/
	@Override
	public void onResume() {
		super.onResume();

		((ArperaApplication)getApplicationContext()).registerNotifications();
		startService(new Intent(this, ReviveNotificationService.class));

		// The here-mode test compares with the string resource server_param_type_here, not with
		// the HERE constant. Search and here-search modes are not reloaded on resume.
		if(type!=null && type.equalsIgnoreCase(getString(R.string.server_param_type_here)))
			getRooms(getString(R.string.server_param_type_here));
		else if(type!=null && type.equalsIgnoreCase(HISTORY))
			onClickHistoryTab(null);
	}

	@Override
	public void onDestroy() {
		// shutdownNow drops a pending debounced search, so no scheduled task runs after the
		// activity is destroyed.
		scheduler.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void viewDidAppear() {
		// In search mode the tab marker is placed with the HERE mapping. Positioning is instant
		// (fast=true) because the view has just appeared.
		if(type==null) type=HISTORY;
		if(type!=null && type.equalsIgnoreCase(SEARCH))
			moveTo(HERE, true);
		else
			moveTo(type, true);

		checkWideNotification();
	}

	/**
	 * Holds only the most recently scheduled search. The scheduler is single-threaded, so
	 * scheduled searches run one at a time.
	 */
	private Future<?> timingTask;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	/**
	 * The delay is in milliseconds: tick(1000) waits one second. Any pending run is cancelled
	 * first, so only the last keystroke within the delay triggers a search.
	 */
	public void tick(final long milliseconds) {
		try {
			if(timingTask!=null)
				timingTask.cancel(true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		timingTask = scheduler.schedule(new Runnable() { public void run() {
			// The delay runs on the scheduler thread, so the UI work is posted back to the main
			// thread. Once that post has happened, cancelling timingTask no longer stops the
			// search.
			HomeActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					toggleSearching(true);
					getRooms(SEARCH);
				}
			});
		}
		}, milliseconds, TimeUnit.MILLISECONDS);
	}

	/*******************************/
	//*        SEARCH BOX 		  *//                                        
	/*******************************/

	public void moveTo(String type, boolean fast) {
		// The type parameter shadows the field. HISTORY targets the view named
		// roomlist_menutop_herelayout, and HERE and HERESEARCH target
		// roomlist_menutop_historylayout, exactly as the ids stand.
		View destiny, tab;
		if(type.equalsIgnoreCase(HISTORY)) { //HISTORY
			destiny = findViewById(R.id.roomlist_menutop_herelayout);
		} else if(type.equalsIgnoreCase(HERE) || type.equalsIgnoreCase(HERESEARCH)) { //NEAR
			destiny = findViewById(R.id.roomlist_menutop_historylayout); 
		} else { //SEARCH
			destiny = findViewById(R.id.roomlist_menutop_searchlayout);
		}

		tab = findViewById(R.id.roomlist_tab_marker2);
		int destinyWitdh = destiny.getWidth()/2;
		int tabWitdh = tab.getWidth()/2;
		// Widths are 0 before layout, so no move happens then. viewDidAppear calls this method
		// again once the views are measured.
		if(destinyWitdh!=0&&tabWitdh!=0) {
			// This centres the marker under the destination. For example, a left edge of 200 with
			// width 160 and a marker width of 40 gives 200+80-20=260.
			int finalpos = destiny.getLeft()+(destinyWitdh)-(tabWitdh);
			if(fast)
				ObjectAnimator.ofFloat(tab, "translationX", finalpos).setDuration(0).start();
			else
				ObjectAnimator.ofFloat(tab, "translationX", finalpos).start();
		}
	}

	/*******************************/
	//*//				BACK BUTTON			*//                                        
	/*******************************/
	@Override
	public void onBackPressed() {
		// An open menu is closed first.
		if(menuIsOpen) {
			menuIsOpen=false;
			menu.toggle();
			return;
		}
		// In history mode the first back press sets the adapter's type to "nada". Once it reads
		// "nada", the next press leaves the screen.
		if(hereNowAdapter.getType().equalsIgnoreCase(HISTORY))
			hereNowAdapter.setType("nada",-1);
		else
			super.onBackPressed();
	}

	/*******************************/
	//* ROOM CREATION/EDITION MENU *//                                        
	/*******************************/
	public void createRoomMenuPopulation() {
		// These views live in the secondary menu layout, so setupSideNavBoth must already have
		// attached it.
		room_name = 		(EditText) findViewById(R.id.createroom_name_edittext);
		room_password = 	(EditText) findViewById(R.id.createroom_password_edittext);
		room_description =  (EditText) findViewById(R.id.createroom_description_edittext);
		room_image = (ImageView) findViewById(R.id.createroom_image);
		room_placeholder = (ImageView) findViewById(R.id.createroom_placeholder);


		room_name.setTypeface(typeFaceGothamNarrowMedium);
		room_password.setTypeface(typeFaceGothamNarrowMedium);
		room_description.setTypeface(typeFaceGothamNarrowMedium);

		final TextView createRoomInvite = (TextView) findViewById(R.id.createroom_invitearpera);
		createRoomInvite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(HomeActivity.this, AppFriendsActivity.class);
				intent.putExtra("isCreatingRoom", true);
				// Any earlier invite selection is sent back as "userIDs". The result arrives under
				// INVITE_FRIENDS_ON_CREATION_CODE.
				if (listOfFriendsToInvite != null) {
					intent.putExtra("userIDs", listOfFriendsToInvite);
				}
				isCreatingRoom = true;
				startActivityForResult(intent, INVITE_FRIENDS_ON_CREATION_CODE);

			}
		});

	}

	// Not being used
	class createRoomChanges implements TextWatcher{

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {}

		@Override
		public void afterTextChanged(Editable s) {
			Button createRoom = (Button) findViewById(R.id.createroom_submitbutton);
			createRoom.setBackgroundResource(R.drawable.create_room_button);
			createRoom.setTextColor(getResources().getColor(R.color.white));
		}

	}

	@Deprecated
	public void onClickAddImage(View v) {

		AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();	
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage("Opah!");

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Camera", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri fileUri = Uri.fromFile(Tools.getOutputMediaFile(1)); // create a file to save the image
				general = fileUri;
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
				// start the image capture Intent
				startActivityForResult(Intent.createChooser(cameraIntent, "Select Camera App"), CROP_CODE);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Gallery", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				general = null; //Used for crop...
				startActivityForResult(Intent.createChooser(galleryIntent, "Select Gallery App"), CROP_CODE);
			}
		});
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * onClickAddImage requests only CROP_CODE. The CAMERA_CODE and GALLERY_CODE branches in
	 * onActivityResult decode and scale without cropping.
	 */
	final int CAMERA_CODE=10;
	final int GALLERY_CODE=20;
	final int CROP_CODE=30;
	final int CROP_AFTER_CODE=31;
	final int INVITE_FRIENDS_ON_CREATION_CODE = 100;

	/**
	 * This is the file Uri written by the camera or the crop. null means the pick came from the
	 * gallery.
	 */
	Uri general;
	/**
	 * JPEG bytes at quality 100. onClickPublishButton attaches them only when picChanged is true.
	 */
	byte[] roomImageBytes;
	/**
	 * Keeps the room id between the password-change request and its EDIT_ROOM reply, which opens
	 * that room.
	 */
	String temporaryRoomIdentification = null;
	EditText room_password, room_name, room_description;
	ImageView room_image, room_placeholder;

	boolean picChanged = false;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {



		// Cancelled or failed results are ignored and keep the previous image and invite list.
		if(resultCode == RESULT_OK) {

			if(requestCode == CAMERA_CODE) {
				try {
					File fi = new File(general.getPath());
					if(fi.exists()) {
						Bitmap myBitmap = BitmapFactory.decodeFile(fi.getAbsolutePath());
						room_image.setScaleType(ScaleType.FIT_CENTER);

						double imageW = (double) myBitmap.getWidth();
						double imageH = (double) myBitmap.getHeight();
						// r compares the image area with 640*375 = 240000. Dividing each side by
						// sqrt(r) keeps the aspect ratio and lands near that area. For example,
						// 1280x750 gives r=4 and 640x375. Images smaller than that are scaled up.
						double r = imageW*imageH / (double)(640*375);
						double newWidth = imageW/Math.sqrt(r);
						double newHeight = imageH/Math.sqrt(r);					
						// The preview uses a quarter-size copy. The upload copy is recycled once
						// it has been compressed.
						room_image.setImageBitmap(Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth()/4, myBitmap.getHeight()/4, false));
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						Bitmap sub = Bitmap.createScaledBitmap(myBitmap, (int)(newWidth), (int)(newHeight), false);
						sub.compress(CompressFormat.JPEG, 100, stream);
						roomImageBytes = stream.toByteArray();
						sub.recycle();
						picChanged = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if(requestCode == GALLERY_CODE) {
				Uri selectedImage = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// The picked image's file path is looked up through the MediaStore DATA column.
				// The cursor is closed before the image is decoded.
				Cursor cursor = getContentResolver().query(selectedImage,filePathColumn, null, null, null);
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				String picturePath = cursor.getString(columnIndex);
				cursor.close();

				Bitmap myBitmap = BitmapFactory.decodeFile(picturePath);
				double imageW = (double) myBitmap.getWidth();
				double imageH = (double) myBitmap.getHeight();
				double r = imageW*imageH / (double)(640*375);
				double newWidth = imageW/Math.sqrt(r);
				double newHeight = imageH/Math.sqrt(r);

				// Gallery picks show the full-size bitmap as the preview.
				room_image.setImageBitmap(myBitmap);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Bitmap sub = Bitmap.createScaledBitmap(myBitmap, (int)(newWidth), (int)(newHeight), false);
				sub.compress(CompressFormat.JPEG, 100, stream);
				roomImageBytes = stream.toByteArray();
				sub.recycle();
				picChanged = true;
			} else if (requestCode == CROP_CODE) {
				// The crop is fed either the camera's file or the gallery Uri. performCrop then
				// replaces general with a fresh output file.
				if(general!=null)
					performCrop(general);
				else
					performCrop(data.getData());
			} else if(requestCode == CROP_AFTER_CODE) {
				// general now points to the crop output that performCrop chose.
				File fi = new File(general.getPath());
				if(fi.exists()) {
					Bitmap myBitmap = BitmapFactory.decodeFile(fi.getAbsolutePath());
					room_image.setScaleType(ScaleType.FIT_CENTER);

					double imageW = (double) myBitmap.getWidth();
					double imageH = (double) myBitmap.getHeight();

					double r = imageW*imageH / (double)(640*375);
					double newWidth = imageW/Math.sqrt(r);
					double newHeight = imageH/Math.sqrt(r);					
					room_image.setImageBitmap(Bitmap.createScaledBitmap(myBitmap, myBitmap.getWidth()/4, myBitmap.getHeight()/4, false));
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					Bitmap sub = Bitmap.createScaledBitmap(myBitmap, (int)(newWidth), (int)(newHeight), false);
					sub.compress(CompressFormat.JPEG, 100, stream);
					roomImageBytes = stream.toByteArray();
					sub.recycle();
					picChanged = true;
					// Once a cropped image exists, the placeholder is hidden.
					room_placeholder.setVisibility(View.INVISIBLE);
				}
			} else if (requestCode == INVITE_FRIENDS_ON_CREATION_CODE) {
				listOfFriendsToInvite = data.getStringExtra("userIDs");
				// "[]" means no friends were chosen. It is stored as null, so no userIDs parameter
				// is sent.
				if(listOfFriendsToInvite.equalsIgnoreCase("[]"))
						listOfFriendsToInvite = null;
			}
		}
	}

	private void performCrop(Uri picUri) {
		// Each crop writes to a new output file. Its result is read back from general under
		// CROP_AFTER_CODE.
		Uri fileUri = Uri.fromFile(Tools.getOutputMediaFile(1)); // create a file to save the image
		general = fileUri;
		Intent cropIntent = new Intent(this,CropImage.class);
		cropIntent.setDataAndType(picUri, "image/*");
		cropIntent.putExtra("crop", "true");
		cropIntent.putExtra("aspectX", 16);
		cropIntent.putExtra("aspectY", 9);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(cropIntent, CROP_AFTER_CODE);
	}

	public boolean checkEditTexts() {
		// Name and description must both be non-empty; the password is optional. Whitespace-only
		// text passes, so "  " counts as filled.
		if(room_name.getText().length()<=0||room_name.getText().toString().equalsIgnoreCase(""))
			return false;
		else if(room_description.getText().length()<=0||room_description.getText().toString().equalsIgnoreCase(""))
			return false;

		return true;
	}
	String listOfFriendsToInvite = null;

	public void onClickPublishButton(View v) {
		if(checkEditTexts()) {
			observingService.addObserver(getString(R.string.notificate_CREATE_ROOM),this);
			String url = getString(R.string.secured_server_name)+getString(R.string.server_create_room);
			RequestParams requestParams = new RequestParams();

			requestParams.put("name", room_name.getText().toString());
			requestParams.put("description", room_description.getText().toString());
			// The invite list is sent once and then cleared, so a later room starts with no
			// invitees.
			if (listOfFriendsToInvite != null){
				requestParams.put("userIDs", listOfFriendsToInvite);
				listOfFriendsToInvite = null;
			}

			if(room_password.getText().length()>0&&!room_password.getText().toString().equalsIgnoreCase(""))
				requestParams.put("password", room_password.getText().toString());

			// The password is also parked under "room_created_password". The CREATE_ROOM reply
			// moves it into passwordDatabase under the new room's id.
			if(room_password.getText().length()>0&&!room_password.getText().toString().equalsIgnoreCase(""))
				defaultPreferences.edit().putString("room_created_password", room_password.getText().toString()).commit();
			// The image goes as a multipart part named "image.jpg".
			if(picChanged) { //If a pic was chosen, send to server
				requestParams.put("image",new ByteArrayInputStream(roomImageBytes),"image.jpg","multipart/form-data");
			}

			((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url,getString(R.string.notificate_CREATE_ROOM),this,requestParams,true,getString(R.string.create_room_creating));
		} else {
			showCustomDialog(null, getString(R.string.home_createroom_emptyedittexts_text),getString(R.string.arpera_dialog_option_ok));
		}
	}

	/*******************************/
	//* *        ROOM LIST        * *//                                        
	/*******************************/

	public void onClickRoom(View v) {
		int position = myListView.getPositionForView(v);
		// The device vibrates on every tap, even on the header row.
		vibe.vibrate(VIBRATION_TIME);
		// Position 0 is the search header, so it never opens a room.
		if(position>=1&&hereNowAdapter.getCount()>0) {
			final Room room = hereNowAdapter.getItem(position-1);
			// room.password marks a protected room. Open rooms start RoomActivity with only the id
			// and name.
			if(room!=null&&!room.password) {
				Intent roomIntent = new Intent(HomeActivity.this,RoomActivity.class);
				roomIntent.putExtra("id",room.id);
				roomIntent.putExtra("name",room.name);
				startActivity(roomIntent);
			} else if(room!=null) {
				// A saved password, keyed for example "7pass42" for user 7 and room 42, opens the
				// room without a prompt.
				if(passwordDatabase.contains(user.id+"pass"+room.id)) {
					Intent roomIntent = new Intent(HomeActivity.this,RoomActivity.class);
					roomIntent.putExtra("id",room.id);
					roomIntent.putExtra("name",room.name);
					roomIntent.putExtra("password", passwordDatabase.getString(user.id+"pass"+room.id, null));
					startActivity(roomIntent);
				} else {
					final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();	
					alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					alertDialog.setMessage(getString(R.string.home_openroom_passworded_text).replace("@", room.name));
					final EditText input = new EditText(HomeActivity.this);
					input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					alertDialog.setView(input);

					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// The typed password and its key are written to defaultPreferences,
							// and the key is kept in "passwordid" so update can find it.
							// passwordDatabase is filled only after a valid reply.
							observingService.addObserver(getString(R.string.notificate_CHECK_ROOM_PASSWORD),HomeActivity.this);
							String url = getString(R.string.secured_server_name)+getString(R.string.server_check_room_password);
							RequestParams requestParams = new RequestParams();
							requestParams.put("id_room", room.id);
							requestParams.put("password", input.getText().toString());
							((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url,getString(R.string.notificate_CHECK_ROOM_PASSWORD),HomeActivity.this,requestParams,true,getString(R.string.home_checkingpassword_text));
							defaultPreferences.edit().putString(user.id+"pass"+room.id,input.getText().toString()).commit();
							defaultPreferences.edit().putString("passwordid",user.id+"pass"+room.id).commit();
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT|InputMethodManager.SHOW_FORCED, 0);
						}
					});
					alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.arpera_dialog_option_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT|InputMethodManager.SHOW_FORCED, 0);
						}
					});
					// Users other than the owner get a "contact owner" option; the owner gets
					// "redefine password" instead.
					if(!room.id_user.equalsIgnoreCase(String.valueOf(user.id))) {
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.home_contactowner_option), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								contactRoomOwner(room);
							}
						});
					} else {
						alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.home_redefinepassword_option), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								changePasswordForRoom(room);
							}
						});
					}
					alertDialog.show();
					// The input is focused and the keyboard is forced open. Each button's handler
					// toggles the keyboard again.
					input.requestFocus();
					alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		}
	}

	private void changePasswordForRoom(final Room room) {
		// The observer is added as soon as the dialog opens, before the user picks an option.
		observingService.addObserver(getString(R.string.notificate_EDIT_ROOM),this);
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();	
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.home_redefinepassword_text));
		final EditText input = new EditText(HomeActivity.this);
		input.setSingleLine(true);
		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.home_redefinepassword_change_option), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String url = getString(R.string.secured_server_name)+getString(R.string.server_edit_room);
				RequestParams requestParams = new RequestParams();
				// This id is read back by the EDIT_ROOM reply to open the room.
				temporaryRoomIdentification = room.id;
				requestParams.put("id_room", room.id);
				requestParams.put("password", input.getText().toString());
				// Blank input sends no request, but the preference writes below still run.
				if(!input.getText().toString().equalsIgnoreCase(""))
					((ArperaApplication) getApplicationContext()).comunicate().httpPostWithParams(url, getString(R.string.notificate_EDIT_ROOM), HomeActivity.this, requestParams, true, getString(R.string.home_updatingpassword_text));
				defaultPreferences.edit().putString(user.id+"pass"+room.id, input.getText().toString()).commit();
				defaultPreferences.edit().putString("passwordid",user.id+"pass"+room.id).commit();
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT|InputMethodManager.SHOW_FORCED, 0);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.arpera_dialog_option_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT|InputMethodManager.SHOW_FORCED, 0);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});

		alertDialog.setView(input);
		alertDialog.show();
	}

	private void contactRoomOwner(final Room room) {
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		AlertDialog alertDialog = new AlertDialog.Builder(HomeActivity.this).create();	
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.home_contactowner_text));
		final EditText input = new EditText(HomeActivity.this);
		input.setMinLines(3);
		input.setMaxLines(3);
		input.setSingleLine(false);
		input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_send), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				String url = getString(R.string.secured_server_name)+getString(R.string.server_send_message);
				RequestParams requestParams = new RequestParams();
				requestParams.put("id_user",room.id_user);
				// The room name is prefixed to the text. For example, room "Jazz" and text "hi"
				// send "[Jazz] hi". No observer is added for this reply, and blank text sends
				// nothing.
				requestParams.put("message", "["+room.name+"] "+input.getText().toString());
				requestParams.put("secret", "true");
				if(!input.getText().toString().equalsIgnoreCase(""))
					((ArperaApplication) getApplicationContext()).comunicate().httpPostWithParams(url,getString(R.string.notificate_SEND_MESSAGE),HomeActivity.this,requestParams, false, null);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT|InputMethodManager.SHOW_FORCED, 0);
			}
		});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.arpera_dialog_option_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT|InputMethodManager.SHOW_FORCED, 0);
			}
		});

		alertDialog.setView(input);
		alertDialog.show();
	}

	public void getRooms(String type) {
		showMessage(null, false);
		// validLocation 0 in here mode shows a toast and stops, because the request below needs a
		// value above 0. With 1, a toast is shown and the request still goes out.
		if(((ArperaApplication)getApplicationContext()).validLocation==0&&type.equalsIgnoreCase(HERE)) {
			Toast.makeText(HomeActivity.this, getString(R.string.home_invalid_location), Toast.LENGTH_SHORT).show();
			hereNowAdapter.clear();		
		} else if(((ArperaApplication)getApplicationContext()).validLocation==1&&type.equalsIgnoreCase(HERE)) {
			Toast.makeText(HomeActivity.this, getString(R.string.home_average_location), Toast.LENGTH_SHORT).show();
			hereNowAdapter.clear();
		}

		if(((ArperaApplication)getApplicationContext()).validLocation>0||!type.equalsIgnoreCase(HERE)) {
			hereNowAdapter.clear();
			// History shows the cached hRooms at once while the request refreshes them. Every
			// other mode shows the loading bar instead.
			if(type.equalsIgnoreCase(HISTORY) ) {
				if(((ArperaApplication)getApplicationContext()).hRooms!=null)
					for(Room r: ((ArperaApplication)getApplicationContext()).hRooms)
						hereNowAdapter.add(r);
			} else 
				showLoadingBar(true);

			// The observer name uses the mode passed in. update matches it against the field type,
			// except for "forceSearch", which update checks separately.
			observingService.addObserver(getString(R.string.notificate_GET_ROOMS)+type,this);
			String url = getString(R.string.secured_server_name)+getString(R.string.server_get_rooms);
			RequestParams requestParams = new RequestParams();

			requestParams.put("type", type);

			if(type.equalsIgnoreCase(SEARCH)) {
				hereNowAdapter.clear();
				// Only free-text search sets the field here. The tab handlers set it for the other
				// modes right after this call returns.
				this.type=type;
				Tools.logdebug(Log.INFO, "Searching for... :"+searchBox.getText().toString());
				String searchStr = searchBox.getText().toString();
				requestParams.put("search", searchStr);
			} else if(type.equalsIgnoreCase("forceSearch")) {
				Tools.logdebug(Log.INFO, "Force Searching for... :"+searchBox.getText().toString());
				// "  " has length 2, so the text watcher schedules a search. The following
				// setText("") fires the watcher with length 0, which cancels that task and, since
				// type is SEARCH, clears the list.
				searchBox.setText("  ");
				requestParams.put("search", "#justnow");
				requestParams.put("type", SEARCH);
				searchBox.setText("");
			} else if(type.equalsIgnoreCase(HERESEARCH) ) {
				// Here-search is sent to the server as a search for "#justnow".
				requestParams.put("search", "#justnow");
				requestParams.put("type", SEARCH);
			}

			// Latitude and longitude are sent in every mode, not only in here mode.
			requestParams.put("latitude", String.valueOf(((ArperaApplication)getApplicationContext()).latitude));
			requestParams.put("longitude", String.valueOf(((ArperaApplication)getApplicationContext()).longitude));

			((ArperaApplication)getApplicationContext()).comunicate().httpJSONPostWithParams(url,getString(R.string.notificate_GET_ROOMS)+type,this,requestParams, false, null);
		}
	}

	/**
	 * Tab handlers do nothing while this is true. update sets it false after a room-list reply.
	 */
	boolean requesting = false;

	@Override
	public void update(Observable observable, Object reply) {
		super.update(observable, reply);
		// Whether a reply is JSON is decided by its class simple name. Non-JSON replies are
		// ignored here after super.update runs.
		boolean isJson = reply.getClass().getSimpleName().contains("JSON");
		String parameter;
		try {
			if(isJson) {
				JSONObject data = (JSONObject) reply;
				if(data.has("notification")) {
					parameter = data.getString("notification");
					if(parameter.equalsIgnoreCase(getString(R.string.notificate_GET_ROOMS)+type) || parameter.equalsIgnoreCase(getString(R.string.notificate_GET_ROOMS)+"forceSearch") ) {
						observingService.removeObserver(parameter,this);
						if(!data.has("failure")) {
							JSONArray roomArray = data.getJSONArray("response");
							// The list is cleared only when rooms arrive. An empty history reply
							// therefore keeps the cached rooms that getRooms added.
							if(roomArray.length()>0)
								hereNowAdapter.clear();
							for(int i=0;i<roomArray.length();i++) {
								hereNowAdapter.add(new Room(roomArray.getJSONObject(i)));
							}
							if(type!=null&&type.equalsIgnoreCase(HISTORY))
								((ArperaApplication)getApplicationContext()).updateRoomList(roomArray);

							// Show a specific message if no rooms return to the list
							if(type!=null && (roomArray.length()<=0) ) {
								if(type.equalsIgnoreCase(HERE)) {
									if(EnvironmentState.hasGPSService(HomeActivity.this))
										showMessage(getString(R.string.home_norooms_here),true);
									else
										showMessage(getString(R.string.home_norooms_nogps),true);
								}
								else if(type.equalsIgnoreCase(HISTORY))
									showMessage(getString(R.string.home_norooms_history),true);
								else if(type.equalsIgnoreCase(SEARCH))
									showMessage(getString(R.string.home_norooms_search),true);
							}

							// More than five history rooms shows the footer, matching the six-room
							// threshold for the trash button.
							if(type.equalsIgnoreCase(HISTORY)&&hereNowAdapter.getCount()>5) {
								footer.setVisibility(View.VISIBLE);
							}
						}
						if(type!=null&& type.equalsIgnoreCase(SEARCH)) {
							toggleSearching(false);
						}
						requesting=false;
						showLoadingBar(false);

					} else if(parameter.equalsIgnoreCase(getString(R.string.notificate_CREATE_ROOM))) {
						observingService.removeObserver(getString(R.string.notificate_CREATE_ROOM), this);

						// The menu is toggled and the form cleared whether or not creation
						// succeeded.
						menu.toggle();

						room_description.setText("");
						room_name.setText("");
						room_password.setText("");


						if(!data.has("failure")) {
							Room room = new Room(data.getJSONObject("response"));
							// The password parked by onClickPublishButton is copied under this
							// user's key for the new room id and then removed.
							String pass = defaultPreferences.getString("room_created_password", null);
							Intent roomIntent = new Intent(HomeActivity.this, RoomActivity.class);
							if(pass!=null) {
								defaultPreferences.edit().remove("room_created_password").commit();
								passwordDatabase.edit().putString(user.id+"pass"+room.id, pass).commit();
								roomIntent.putExtra("password", passwordDatabase.getString(user.id+"pass"+room.id, null));
							}
							roomIntent.putExtra("id", room.id);
							roomIntent.putExtra("name", room.name);
							roomIntent.putExtra("room_just_created", true);
							startActivity(roomIntent);
						}

					} else if(parameter.equalsIgnoreCase(getString(R.string.notificate_CHECK_ROOM_PASSWORD))) {
						observingService.removeObserver(getString(R.string.notificate_CHECK_ROOM_PASSWORD),this);
						if(data.has("failure")) {
							// "passwordid" names the preference holding the typed password. Both
							// are removed on failure; "one" is only the fallback key when
							// "passwordid" is missing.
							defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
							defaultPreferences.edit().remove("passwordid").commit();
							showPasswordWrong();
						} else {
							JSONObject info = data.getJSONObject("response");
							if(info.has("valid") && info.getBoolean("valid")) {
								String passwordID = defaultPreferences.getString("passwordid", null);
								String roomtemppassword =  defaultPreferences.getString(passwordID, null);
								Intent roomIntent = null;
								// A "quiz" room type opens QuizActivity; any other type opens
								// RoomActivity. Either way the typed password is copied into
								// passwordDatabase and the temporary keys are removed.
								if(roomtemppassword!=null && info.has("type") && info.getString("type").equalsIgnoreCase("quiz")) {
									roomIntent = new Intent(HomeActivity.this, QuizActivity.class);
									roomIntent.putExtra("id", info.getString("id"));
									roomIntent.putExtra("password", roomtemppassword);
									passwordDatabase.edit().putString(user.id+"pass"+info.getString("id"), roomtemppassword).commit();
									defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
									defaultPreferences.edit().remove("passwordid").commit();
								} else if(roomtemppassword!=null) {
									roomIntent = new Intent(HomeActivity.this, RoomActivity.class);
									roomIntent.putExtra("id", info.getString("id"));
									roomIntent.putExtra("password", roomtemppassword);
									passwordDatabase.edit().putString(user.id+"pass"+info.getString("id"), roomtemppassword).commit();
									defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
									defaultPreferences.edit().remove("passwordid").commit();
								}
								if(roomIntent!=null)
									startActivity(roomIntent);
							} else if(info.has("valid") && !info.getBoolean("valid")) {
								defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
								defaultPreferences.edit().remove("passwordid").commit();
								showPasswordWrong();
							} else {
								defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
								defaultPreferences.edit().remove("passwordid").commit();
								showPasswordWrong();
							}
						}
					}else if(parameter.equalsIgnoreCase(getString(R.string.notificate_EDIT_ROOM))) {
						observingService.removeObserver(getString(R.string.notificate_EDIT_ROOM),this);
						if(data.has("failure")) {
							defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
							defaultPreferences.edit().remove("passwordid").commit();
							showPasswordWrong();
						} else {
							// The new password written by changePasswordForRoom is read back
							// through "passwordid" and saved for temporaryRoomIdentification.
							String passwordID = defaultPreferences.getString("passwordid", null);
							String roomtemppassword =  defaultPreferences.getString(passwordID, null);
	
							Intent roomIntent = new Intent(HomeActivity.this, RoomActivity.class);
	
							roomIntent.putExtra("id", temporaryRoomIdentification);
							roomIntent.putExtra("password", roomtemppassword);
	
							passwordDatabase.edit().putString(user.id+"pass"+temporaryRoomIdentification, roomtemppassword).commit();
							defaultPreferences.edit().remove(defaultPreferences.getString("passwordid", "one")).commit();
							defaultPreferences.edit().remove("passwordid").commit();
	
							startActivity(roomIntent);
						}
					} else if(parameter.equalsIgnoreCase(getString(R.string.notificate_POST_UNFOLLOW))) {
						observingService.removeObserver(getString(R.string.notificate_POST_UNFOLLOW), this);
						// -1 means no removal is pending. onClickUnFollow removes its row itself
						// and never sets this index.
						if(positionToDelete > -1) {
							hereNowAdapter.removeRoomFromPosition(positionToDelete);
							positionToDelete = -1;
						}
					}

				}
			}
		} catch(JSONException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Adapter index of the row waiting for an unfollow reply; -1 means none.
	 */
	int positionToDelete = -1;

	/*******************************/
	//* *    SHOW SPECIFIC DIALOG * *//                                        
	/*******************************/
	@Override
	public void handleNotification(ServerNotification serverNotification) {

		arperaNotification.serverNotification=serverNotification;
		// Type "q" builds a quiz text from the room name, and "g" shows a plain dialog. Every
		// other type shows the notification using the sender's name.
		if(serverNotification.nType.equalsIgnoreCase("q")) {
			arperaNotification.showNotification(serverNotification.nRoomName, getString(R.string.arpera_notification_quiz).replace("@",serverNotification.nRoomName), serverNotification.nRoomName, serverNotification.hasImage()?serverNotification.nImageId:null, serverNotification.nType, false, false);

		} else
			if(serverNotification.nType.equalsIgnoreCase("g")) {	
				showCustomDialog("Arpera", serverNotification.nDescription, getString(R.string.arpera_dialog_option_ok));
			} else {			

				arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription, serverNotification.nRoomName, serverNotification.hasImage()?serverNotification.nImageId:null, serverNotification.nType,true, false);
			}		
	}
	
	@Override
	public boolean isClassSpecificCaseNoInternetDialogToBeShown(String parameter) {
		// This returns true only when the reply is for the current search request. The search
		// spinner then stops; the loading bar is hidden in both cases.
		if(parameter.equalsIgnoreCase(getString(R.string.notificate_GET_ROOMS)+type) && type.equalsIgnoreCase(SEARCH)) {
			toggleSearching(false);
			showLoadingBar(false);
			return true;
		} else {
			showLoadingBar(false);
			return false;
		}
	}


	/*******************************/
	//*    Top Menu Stuff 	     *//                                        
	/*******************************/

	public void onClickHereSearchTab(View v) {
		if(!requesting) {
			footer.setVisibility(View.GONE);
			if(hereNowAdapter!=null)
				hereNowAdapter.setDeleteMode(false);
			ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);
			if(trashCan!=null) {
				trashCan.setVisibility(View.GONE);
			}

			((ArperaApplication) getApplicationContext()).refreshLocation();
			hereNowAdapter.reSortColors();
			showMessage(null,false);
			showLoadingBar(false);
			toggleVisibilitySearchBox(true);
			// getRooms runs before type changes, but the reply comes asynchronously, so type
			// already reads HERESEARCH when update matches it.
			getRooms(HERESEARCH);
			type=HERESEARCH;
			changeNoRoomsMessageMargin(type);
			// The marker uses the HERE position because the here-search tab shares it.
			moveTo(HERE, false);
			hereNowAdapter.setType(type, -1);
		}
	}

	public void onClickHereTab(View v) {
		if(!requesting) {
			footer.setVisibility(View.GONE);
			if(hereNowAdapter!=null)
				hereNowAdapter.setDeleteMode(false);
			ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);
			if(trashCan!=null) {
				trashCan.setVisibility(View.GONE);
			}

			((ArperaApplication) getApplicationContext()).refreshLocation();
			hereNowAdapter.reSortColors();
			showMessage(null,false);
			showLoadingBar(false);
			getRooms(HERE);
			type=HERE;
			changeNoRoomsMessageMargin(type);
			moveTo(type, false);
			hereNowAdapter.setType(type, -1);
			// The search box is hidden after type becomes HERE. Clearing its text therefore does
			// not clear the newly loaded list.
			toggleVisibilitySearchBox(false);
			hideKeyboardAfterSearch();
		}
	}

	public void onClickHistoryTab(View v) {
		if(!requesting) {
			footer.setVisibility(View.GONE);
			hereNowAdapter.reSortColors();
			showMessage(null,false);
			showLoadingBar(false);
			// The cached rooms appear at once. getRooms(HISTORY) then clears and refills them and
			// requests a fresh list.
			hereNowAdapter.clear();
			if(((ArperaApplication)getApplicationContext()).hRooms!=null)
				for(Room r: ((ArperaApplication)getApplicationContext()).hRooms)
					hereNowAdapter.add(r);
			// If the previous mode was search, clearing the box here also clears the adapter
			// through the watcher. getRooms refills it just after.
			toggleVisibilitySearchBox(false);
			hideKeyboardAfterSearch();
			getRooms(HISTORY);
			type=HISTORY;
			hereNowAdapter.setType(type, -1);
			changeNoRoomsMessageMargin(type);
			moveTo(type, false);
		}
	}

	public void onClickSearchTab(View v) {
		if(!requesting) {
			footer.setVisibility(View.GONE);
			if(hereNowAdapter!=null)
				hereNowAdapter.setDeleteMode(false);
			ImageView trashCan = (ImageView) findViewById(R.id.home_trash_button);
			if(trashCan!=null) {
				trashCan.setVisibility(View.GONE);
			}

			hereNowAdapter.reSortColors();
			showMessage(null,false);
			showLoadingBar(false);
			hereNowAdapter.clear();
			// type is set before the request. The reply, named with "forceSearch", is accepted by
			// update's separate check.
			type=SEARCH;
			changeNoRoomsMessageMargin(type);
			moveTo(type, false);
			hereNowAdapter.setType(type, -1);
			toggleVisibilitySearchBox(true);
			getRooms("forceSearch");
		}
	}

	public void onClickCreateRoomTab(View v) {
		if(menu.getSecondaryMenu()!=null) {
			menu.showSecondaryMenu(true);
			//Dismiss any possible keyboard from search 
			hideKeyboardAfterSearch();
		}
	}

	private void changeNoRoomsMessageMargin(String type) {
		TextView warningNoResults = (TextView) findViewById(R.id.home_warning_noresults);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) warningNoResults.getLayoutParams();
		// The search modes show the search box, so the no-results text sits 120 dp down instead of
		// 180 dp.
		if(type.equalsIgnoreCase(SEARCH)||type.equalsIgnoreCase(HERESEARCH))
			lp.topMargin = (int) Tools.convertDpToPixel(120,HomeActivity.this);
		else
			lp.topMargin = (int) Tools.convertDpToPixel(180,HomeActivity.this);
		warningNoResults.setLayoutParams(lp);
	}


	/*******************************/
	//* * Top Menu Search Stuff  * *//                                        
	/*******************************/
	EditText searchBox;
	ImageView searchGlass;
	ProgressBar searchSpin;

	public void onClickUnFollow(View v) {
		// Works only in history mode. The row is removed locally right away instead of waiting for
		// the server reply.
		if(type.equalsIgnoreCase(HISTORY)) {
			int position = myListView.getPositionForView(v);
			Room room = hereNowAdapter.getItem(position-1);

			observingService.addObserver(getString(R.string.notificate_POST_UNFOLLOW),this);
			String url = getString(R.string.secured_server_name)+getString(R.string.server_unfollow_room);

			RequestParams requestParams = new RequestParams();
			requestParams.put("id_room",room.id);
			((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url,getString(R.string.notificate_POST_UNFOLLOW),this,requestParams,false,null);
			hereNowAdapter.remove(room);
			hereNowAdapter.setType(type, -1);
		}
	}

	private void hideKeyboardAfterSearch() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}

	public void toggleVisibilitySearchBox(boolean show) {

		if(!show) {
			// Clearing the text fires the search watcher, which cancels any pending search.
			searchBox.setText("");
			searchBox.setVisibility(EditText.GONE);
			searchSpin.setVisibility(ProgressBar.GONE);
			searchGlass.setVisibility(ImageView.GONE);
			
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		} else {
			searchBox.setVisibility(EditText.VISIBLE);
			searchGlass.setVisibility(ImageView.VISIBLE);
		}
	}

	public void toggleSearching(boolean on) {
		// The spinner takes the magnifier's place while a search runs.
		if(on) {
			searchGlass.setVisibility(ImageView.GONE);
			searchSpin.setVisibility(ProgressBar.VISIBLE);
		} else {
			searchGlass.setVisibility(ImageView.VISIBLE);
			searchSpin.setVisibility(ProgressBar.GONE);
		}
	}



	/*******************************/
	//* *  Manage secondary menu  * *//                                        
	/*******************************/
	@Deprecated
	public void toggleClose(Boolean morph){
	}

	public void hideKeyboardCreateRoom() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Both create-room fields are hidden, since either may hold the keyboard.
		imm.hideSoftInputFromWindow(room_name.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(room_description.getWindowToken(), 0);
	}

	public boolean alreadyAnimating;
	public boolean mIsScrollingUp;

	/**
	 * Sets alreadyAnimating for the duration of the animation. At the end it hides topBar unless
	 * mIsScrollingUp is true.
	 */
	class myAnimationListener implements AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
			if(!mIsScrollingUp)
				topBar.setVisibility(RelativeLayout.GONE);
			alreadyAnimating=false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {
			alreadyAnimating=true;
		}


	}

}
