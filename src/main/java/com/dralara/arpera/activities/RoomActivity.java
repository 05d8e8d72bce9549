/*
 * Drives the screen for one room: on each resume it asks the server for the room's details, and
 * the JSON replies come back through update, which dispatches on the reply's "notification" field
 * to fill the side info panel, the follow toggle, like counts, the follower list and quiz state.
 * Each request method registers this activity with observingService under a notification key
 * before sending, and update drops that registration when the matching reply is handled (for
 * likes, only when no count view is queued). The room id and an optional password, restored from
 * passwordDatabase when absent, go with most requests. Server pushes arrive in handleNotification
 * and either refresh this room or become banners. Smaller flows share fields: a card flip that
 * shows the password for two seconds, a per-second quiz countdown, follow and like toggles that
 * change before the server answers, and sharing a post image to Facebook.
 */
package com.dralara.arpera.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.SessionTracker;
import com.facebook.internal.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.RequestParams;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dralara.arpera.ArperaApplication;
import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.adapters.FollowerAdapter;
import com.dralara.arpera.models.Post;
import com.dralara.arpera.models.Room;
import com.dralara.arpera.models.ServerNotification;
import com.dralara.arpera.models.User;
import com.dralara.arpera.quiz.QuizActivity;
import com.dralara.arpera.tools.AutoResizeTextView;
import com.dralara.arpera.tools.FacebookShare;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class RoomActivity
 * @brief Will fill the Post section with data taken from the server
 * 
 */
public class RoomActivity extends InfoFlowActivity
{
	Button					viewPassword;
	Button					followRoom;
	/**
	 * Quiz server address taken from the quiz info reply; onClickEnterQuiz starts nothing while
	 * either value is null.
	 */
	String					serverIp				= null;
	String					serverPort				= null;
	boolean					hasQuiz					= false;

	ImageView				quizBG;
	RelativeLayout			quizLayout;
	TextView				quizStartMessage, quizCounter;
	Button					quizCreateQuiz;

	View					aboutRoomInfo;
	View					aboutEmptySpace;
	ListView				aboutList;
	ToggleButton			followButton;
	ProgressBar				followButtonPbar;
	FollowerAdapter			followersAdapter;
	/**
	 * Follow state for this room; onClickFollowButton flips it before the server answers and
	 * update flips it back if the reply carries a failure.
	 */
	boolean					isFollower;
	Animation				fadeIn, fadeOut;
	boolean					isFadingIn				= true;
	/**
	 * Which face of the password card the next flip starts from: 1 means the prompt is showing and
	 * the flip reveals the password, 2 means the password is showing and the flip restores the
	 * prompt.
	 */
	int						selectedShowPasswordSet	= 1;
	/**
	 * Single background thread that times the automatic flip back; its tasks post to the UI thread
	 * because the card views may only be changed there.
	 */
	private final ScheduledExecutorService	showPasswordscheduler				= Executors.newSingleThreadScheduledExecutor();
	/**
	 * Blocks taps on the password card from the first tap until the flip back finishes, so one
	 * reveal cycle runs at a time.
	 */
	boolean					clicked					= false;
	TextView				savedTextView			= null;
	/**
	 * Like-count views waiting for a reply, oldest first; update fills index 0 with each like
	 * reply, so views are paired with replies by arrival order.
	 */
	List<TextView>			savedTextViews			= new ArrayList<TextView>();
	ProgressBar				loadingFollowers;
	/**
	 * True while a follower page is in flight; the scroll listener requests no page while it is
	 * set.
	 */
	boolean					requestingFollowers;
	/**
	 * Count the server sends as the last element of each follower page; the scroll listener asks
	 * for more only while it is above zero.
	 */
	int						followersToShow;

	/**
	 * Set only by the confirm button of the share dialog; shareImageFB does nothing unless it is
	 * true.
	 */
	boolean					shareOnFacebook;

	/**
	 * Passed to QuizActivity together with the server address.
	 */
	String					quizToken;

	/*	Timers	*/
	private Timer							tStart;
	/**
	 * Pending flip-back task, kept so a newer schedule or a flip started directly can cancel it.
	 */
	private Future<?>						showPasswordtimingTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		/* Set the layout */
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room);

		init();

		afterCreate();

		setupSideNavLeft(R.layout.layout_sidebar);
		fillSideBarContent();

		// A remembered password is stored per user and room under the key user id + "pass" + room
		// id, e.g. user 7 in room 42 uses "7pass42"; update deletes this entry when the server
		// reports a failed precondition.
		if (password == null)
		{
			if (passwordDatabase.contains(user.id + "pass" + id))
			{
				password = passwordDatabase.getString(user.id + "pass" + id, null);
			}
		}

		isFollower = false;

		quizBG = (ImageView) findViewById(R.id.room_quiz_warning_background);

		requestingFollowers = true;
		// Any positive value lets paging start; after the first page it holds the server's count.
		followersToShow = 20;

		// The toggle stays hidden behind a spinner until the room info reply sets its real state.
		followButton = (ToggleButton) findViewById(R.id.room_isfollowing);
		followButton.setVisibility(View.GONE);
		followButtonPbar = (ProgressBar) findViewById(R.id.room_isfollowing_pbar);
		followButtonPbar.setVisibility(View.VISIBLE);

		followButton.setTypeface(typeFaceGothamNarrowMedium);
	}

	@Override
	public void defineTypefacesForView()
	{
		/* Set the typefaces */
		super.defineTypefacesForView();
	}

	/**
	 * Asks whether to invite Facebook friends; the positive button runs onClickInviteFromFacebook
	 * and the neutral one only closes the dialog.
	 */
	public void showInviteFriendsDialog()
	{
		AlertDialog alertDialog = new AlertDialog.Builder(RoomActivity.this).create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.room_justcreated_invitefriends_text));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_positive), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				onClickInviteFromFacebook();
			}
		});

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.arpera_dialog_option_negative), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Room info is fetched on every resume, so the side panel, follow state, like counts and
		// quiz state are rebuilt each time the screen returns.
		getRoomInfo();

		// The extra is removed after use so a later resume does not start the invite again.
		if(getIntent().getBooleanExtra("room_just_created", false))
		{
			// the room has just been created
			onClickInviteFromFacebook();

			/* And set this flag off */
			getIntent().removeExtra("room_just_created");
		}
	}

	@Override
	public void onPause()
	{
		// A NullPointerException from removeOldPosts is logged so super.onPause still runs.
		try
		{
			((ArperaApplication) getApplication()).removeOldPosts(id);
		}
		catch (NullPointerException ex)
		{
			ex.printStackTrace();
		}

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// The password flip's timer thread goes with the screen.
		showPasswordscheduler.shutdownNow();
		super.onDestroy();
	}

	@Override
	public void handleNotification(ServerNotification serverNotification)
	{
		super.handleNotification(serverNotification);

		arperaNotification.serverNotification = serverNotification;

		if (((serverNotification.nType.equalsIgnoreCase("p")) || (serverNotification.nType.equalsIgnoreCase("i"))) && (serverNotification.nId.equalsIgnoreCase(id)))
		{
			get("newer");
			arperaNotification.sensorNotification(!isScrolledBottom, true);
		}
		else if (serverNotification.nType.equalsIgnoreCase("q") && (serverNotification.nId.equalsIgnoreCase(id)))
		{
			getQuizInfo();
		}
		else
		{
			if (serverNotification.nType.equalsIgnoreCase("q"))
			{
				// The "@" placeholder in the quiz text is replaced by the room name of the push.
				arperaNotification.showNotification(serverNotification.nRoomName,
						getString(R.string.arpera_notification_quiz).replace("@", serverNotification.nRoomName),
						serverNotification.nRoomName, serverNotification.hasImage() ? serverNotification.nImageId : null,
						serverNotification.nType, false, false);
			}
			else if (!isKeyboardShowing)
			{
				arperaNotification.showNotification(serverNotification.nUserName, serverNotification.nDescription,
						serverNotification.nRoomName, serverNotification.hasImage() ? serverNotification.nImageId : null,
						serverNotification.nType, true, false);
			}

		}
	}

	/**
	 * Looks up the quiz banner views that handleQuiz writes to; fillSideInfoRoom calls it after
	 * adding the panel layout, so these fields stay null until the first room info reply has been
	 * handled.
	 */
	@Deprecated
	private void setupQuizViewReferences()
	{
		/* For each view to have reference in the app, it has to be created on the corresponding layout type from which it is called from - layout_[type] */

		quizLayout = (RelativeLayout) findViewById(R.id.room_quiz_warning_layout);

		quizStartMessage = (TextView) findViewById(R.id.room_quiz_warning_label);
		quizStartMessage.setTypeface(typeFaceGothamNarrowMedium);

		quizCounter = (TextView) findViewById(R.id.room_quiz_warning_counter);
		quizCounter.setTypeface(typeFaceAzoftSans);

		quizCreateQuiz = (Button) findViewById(R.id.room_about_createquiz);
		quizCreateQuiz.setTypeface(typeFaceGothamNarrowMedium);
	}

	/**
	 * Reads a quiz info reply, where server_time and start are in seconds, stores the connection
	 * details for onClickEnterQuiz and shows either a countdown or the running message. A missing
	 * key throws JSONException, which is logged, and nothing after that key runs, so hasQuiz stays
	 * unset.
	 */
	public void handleQuiz(JSONObject jsonObject)
	{
		try
		{
			long serverTime = jsonObject.getLong("server_time");
			long startTime = jsonObject.getLong("start");
			serverIp = jsonObject.getString("server_ip");
			serverPort = jsonObject.getString("server_port");
			quizToken = jsonObject.getString("token");

			Tools.logdebug(Log.INFO, "ServerTime: " + serverTime + "StartTime: " + startTime + "serverIp: " + serverIp + "serverPort: " + serverPort);

			hasQuiz = true;

			// A start still ahead gets a countdown; a start reached or passed shows the running
			// text at once.
			if (serverTime < startTime)
			{
				// Seconds are multiplied by 1000 because Date takes milliseconds.
				final Date date = new Date(startTime * 1000);
				quizLayout.setVisibility(View.VISIBLE);
				quizStartMessage.setText(getString(R.string.arpera_notification_quiz));
				quizCounter.setVisibility(View.VISIBLE);

				tStart = new Timer();
				// java.util.Timer runs the task on its own thread, so each tick hops to the UI
				// thread before touching views; the first tick runs at once, then one every 1000
				// ms.
				tStart.scheduleAtFixedRate(new TimerTask()
				{
					// Ticks elapsed; the server clock is advanced locally by one second per tick
					// rather than read again.
					int	nr	= 0;

					@Override
					public void run()
					{
						RoomActivity.this.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								// E.g. server_time 990 and start 1000: tick 0 gives a gap of 10000
								// ms and shows 10', tick 10 gives a gap of 0.
								Date serverDate = new Date((serverTime + nr) * 1000);

								long betweenInMilli = date.getTime() - serverDate.getTime();

								Calendar diffDate = Calendar.getInstance();
								// The gap is turned into a Date only to format it; the "ss"
								// pattern keeps just the seconds-of-minute field.
								diffDate.setTime(new Date(betweenInMilli));

								SimpleDateFormat formatter = new SimpleDateFormat("ss", Locale.getDefault());
								String out = formatter.format(diffDate.getTime());

								// Both times are whole seconds and each tick adds exactly 1000 ms,
								// so the gap lands on zero after start - server_time ticks, where
								// the banner switches to the running text and the timer stops.
								if (betweenInMilli > 0)
								{
									quizCounter.setText(out + "'");
								}
								else if (betweenInMilli == 0)
								{
									quizCounter.setText(out + "'");
									quizStartMessage.setText(getString(R.string.arpera_notification_quiz_running));
									quizCounter.setVisibility(View.GONE);
									tStart.cancel();
								}

								nr++;
							}
						});
					}
				}, 0, 1000);
			}
			else
			{
				quizLayout.setVisibility(View.VISIBLE);
				quizStartMessage.setText(getString(R.string.arpera_notification_quiz_running));
			}
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Opens the quiz screen with the address and token stored by handleQuiz; before a quiz reply
	 * has been read it does nothing.
	 */
	public void onClickEnterQuiz(View v)
	{
		if (hasQuiz)
		{
			if ((serverIp != null) && (serverPort != null))
			{
				Intent quizIntent = new Intent(this, QuizActivity.class);
				quizIntent.putExtra("server_ip", serverIp);
				quizIntent.putExtra("server_port", serverPort);
				quizIntent.putExtra("token", quizToken);
				startActivity(quizIntent);
			}
		}
	}

	/**
	 * Lets the user pick the quiz mode: the positive button sends "elimination", the negative one
	 * "points", and tapping outside closes the dialog with no request.
	 */
	public void onClickCreateQuiz(View v)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(RoomActivity.this).create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.room_createquiz_dialog_msg));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.room_create_quiz_dialog_mode1), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				createQuiz("elimination");
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.room_create_quiz_dialog_mode2), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				createQuiz("points");
			}
		});

		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Posts a create-quiz request for this room with a progress dialog; on success update reloads
	 * room info, whose quiz flag then leads to getQuizInfo, and toggles the side menu.
	 */
	public void createQuiz(String type)
	{
		// The observer is registered before the request goes out, so a reply under this key
		// reaches update.
		observingService.addObserver(getString(R.string.notificate_CREATE_QUIZ), this);

		String url = getString(R.string.secured_server_name) + getString(R.string.server_create_quiz);
		RequestParams requestParams = new RequestParams();
		requestParams.put("id_room", id);
		// The password is sent only when one is known; otherwise the room is named by id alone.
		if (password != null)
		{
			requestParams.put("password", password);
		}
		requestParams.put("type", type);

		((ArperaApplication) getApplicationContext()).comunicate().httpPostWithParams(url, getString(R.string.notificate_CREATE_QUIZ), this, requestParams, true,
				getString(R.string.room_createquiz_progressdialog));
	}

	/**
	 * Requests the quiz details of this room; update hands a successful reply to handleQuiz. It
	 * runs when room info says a quiz exists and when a "q" push for this room arrives.
	 */
	@Deprecated
	public void getQuizInfo()
	{
		observingService.addObserver(getString(R.string.notificate_GET_QUIZ_INFO), this);

		String url = getString(R.string.secured_server_name) + getString(R.string.server_get_quiz_info);
		RequestParams requestParams = new RequestParams();
		requestParams.put("id_room", id);
		if (password != null)
		{
			requestParams.put("password", password);
		}

		((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_GET_QUIZ_INFO), this, requestParams, false, null);
	}

	/**
	 * Requests the room details that build the info panel; in update a failed-precondition reply
	 * instead drops the saved password and calls showPasswordWrong.
	 */
	public void getRoomInfo()
	{
		observingService.addObserver(getString(R.string.notificate_GET_ROOM_INFO), this);

		String url = getString(R.string.secured_server_name) + getString(R.string.server_getroom_info);
		RequestParams requestParams = new RequestParams();
		requestParams.put("id_room", id);
		if (password != null)
		{
			requestParams.put("password", password);
		}

		((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_GET_ROOM_INFO), this, requestParams, false, null);
	}

	/**
	 * Requests one page of followers starting at the adapter's offset, with the page size from a
	 * string resource; update appends the page and clears requestingFollowers. followersAdapter
	 * must exist first, which setupRoomFollowersViewReferences provides.
	 */
	public void getRoomFollowers()
	{
		observingService.addObserver(getString(R.string.notificate_GET_ROOM_FOLLOWERS), this);

		String url = getString(R.string.secured_server_name) + getString(R.string.server_getroom_followers);
		RequestParams requestParams = new RequestParams();
		requestParams.put("id_room", id);
		requestParams.put("offset", followersAdapter.getOffset());
		requestParams.put("limit", getString(R.string.room_info_followers_limit));
		if (password != null)
		{
			requestParams.put("password", password);
		}

		((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_GET_ROOM_FOLLOWERS), this, requestParams, false,
				null);
	}

	/**
	 * Opens a chat with the tapped follower unless that follower is the current user or classType
	 * is "chat".
	 */
	@SuppressWarnings("deprecation")
	public void onClickRoomFollower(View v)
	{
		Intent i = new Intent(RoomActivity.this, ChatActivity.class);

		int position = aboutList.getPositionForView(v);
		// Position 0 of the list is the room info header, so adapter item n sits at list position
		// n + 1; e.g. the first follower is at position 1, item 0.
		String userID = String.valueOf(followersAdapter.getItem(position - 1).id);
		String userName = followersAdapter.getItem(position - 1).name;

		if (!userID.equalsIgnoreCase(String.valueOf(user.id)) && !classType.equalsIgnoreCase("chat"))
		{
			i.putExtra("id", userID);
			i.putExtra("name", Tools.nameDivider(userName));
			startActivity(i);
		}
	}

	/**
	 * Builds a new, empty follower adapter, attaches the paging scroll listener and asks for the
	 * first page. fillSideInfoRoom calls it after each room info reply, so the follower list
	 * starts over with a new adapter each time.
	 */
	public void setupRoomFollowersViewReferences()
	{
		/* For each view to have reference in the app, it has to be created on the corresponding layout type from which it is called from - layout_[type] */
		/* aboutList Elements */
		loadingFollowers = (ProgressBar) findViewById(R.id.room_about_progressbar);

		List<User> fUsers = new ArrayList<User>();
		followersAdapter = new FollowerAdapter(this, R.layout.layout_follower, fUsers);

		aboutList.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Load more followers when close to the end of the list
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Example: with 27 rows, the first visible at 15 and 6 visible, the last on screen
				// is 21, which is at least 27 - 7 = 20, so a page is requested.
				if ((lastInScreen >= (totalItemCount - 7)) && (!requestingFollowers))
				{
					// Paging stops once the last reply's trailing count is zero or less.
					if (followersToShow > 0)
					{
						requestingFollowers = true;
						getRoomFollowers();
					}
				}
			}
		});

		aboutList.setAdapter(followersAdapter);

		// Marked busy like a scroll request, so the scroll callback asks for no second first page.
		requestingFollowers = true;
		getRoomFollowers();
	}

	/**
	 * Fills the side info panel from a Room: text fields, the creator link, the map and invite
	 * actions, the watermark and the password card. It runs after each successful room info reply.
	 */
	public void fillSideInfoRoom(final Room room)
	{
		addSideRight(R.layout.layout_room_aboutv2);

		/* aboutList Elements */
		aboutList = (ListView) findViewById(R.id.room_about_list);
		// Header and footer are added only when the list has none yet, so a list that already has
		// them is not given a second set.
		if (aboutList.getHeaderViewsCount() == 0)
		{
			aboutRoomInfo = getLayoutInflater().inflate(R.layout.layout_room_info, null, false);
			aboutEmptySpace = getLayoutInflater().inflate(R.layout.layout_blank_space_bottom_posts, null, false);

			aboutList.setHeaderDividersEnabled(false);
			aboutList.addHeaderView(aboutRoomInfo);
			aboutList.addFooterView(aboutEmptySpace);
		}

		// The header is added before this call sets the adapter, an order that older ListView
		// versions require.
		setupRoomFollowersViewReferences();
		setupQuizViewReferences();

		TextView tvlb = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_date_label);
		tvlb.setTypeface(typeFaceGothamNarrowBook);
		TextView tvlb1 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_location_label);
		tvlb1.setTypeface(typeFaceGothamNarrowBook);
		TextView tvlb2 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_interactions_label);
		tvlb2.setTypeface(typeFaceGothamNarrowBook);
		TextView tvlb3 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_followers_label);
		tvlb3.setTypeface(typeFaceGothamNarrowBook);
		TextView tvlb4 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_usercreated_label);
		tvlb4.setTypeface(typeFaceGothamNarrowBook);

		TextView tv = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_roomtitle);
		tv.setText(room.name);
		tv.setTypeface(typeFaceGothamNarrowMedium);

		TextView tv1 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_roomdescription);
		tv1.setText(room.description);
		tv1.setTypeface(typeFaceGothamNarrowBook);

		TextView tv2 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_date);
		tv2.setText(Tools.convertDate(room.start_date, '.'));
		tv2.setTypeface(typeFaceGothamNarrowMedium);

		TextView tv3 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_interactions);
		tv3.setText(String.valueOf(room.interactions));
		tv3.setTypeface(typeFaceGothamNarrowMedium);

		AutoResizeTextView ascale = (AutoResizeTextView) aboutRoomInfo.findViewById(R.id.roominfo_location);
		ascale.setMinTextSize(1);
		ascale.setText(room.location.toUpperCase(Locale.getDefault()));
		ascale.setTypeface(typeFaceGothamNarrowMedium);

		TextView tv4 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_followers);
		tv4.setTypeface(typeFaceGothamNarrowMedium);
		tv4.setText(room.followers);

		AutoResizeTextView atv = (AutoResizeTextView) aboutRoomInfo.findViewById(R.id.roominfo_usercreated);
		atv.setText(Tools.nameDivider(room.username).toUpperCase(Locale.getDefault()));
		atv.setTypeface(typeFaceGothamNarrowMedium);

		RelativeLayout greenLayout = (RelativeLayout) findViewById(R.id.roominfo_layout_green);
		greenLayout.setOnClickListener(new View.OnClickListener()
		{

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v)
			{
				// Tapping the creator opens a chat with them unless the creator is the current
				// user.
				if (!room.id_user.equalsIgnoreCase(String.valueOf(user.id)))
				{
					Intent userActivity = new Intent(RoomActivity.this, ChatActivity.class);
					userActivity.putExtra("id", room.id_user);
					userActivity.putExtra("name", Tools.nameDivider(room.username));

					startActivity(userActivity);
				}
			}
		});

		RelativeLayout orangeLayout = (RelativeLayout) findViewById(R.id.roominfo_layout_orange);
		orangeLayout.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The map screen needs Google Play services; when they are missing, the library's
				// own error dialog is shown with request code 9002.
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS)
				{
					Intent i = new Intent(RoomActivity.this, LocationPinActivity.class);
					i.putExtra("latitude", Double.valueOf(room.latitude));
					i.putExtra("longitude", Double.valueOf(room.longitude));
					i.putExtra("myLatitude", ((ArperaApplication) getApplication()).latitude);
					i.putExtra("myLongitude", ((ArperaApplication) getApplication()).longitude);
					i.putExtra("postmap", true);
					i.putExtra("sentLocality", room.location);
					startActivity(i);
				}
				else
				{
					int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
					Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, RoomActivity.this, 9002);
					errorDialog.show();
				}

			}
		});

		/* Text water mark */
		roomName = room.name;
		String text = "'" + room.name.toUpperCase(Locale.getDefault()) + "'";
		roomWaterMark.setText(text);

		TextView tv5 = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_invitefriends_plus_text);
		tv5.setTypeface(typeFaceGothamNarrowMedium);
		tv5.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent i = new Intent(RoomActivity.this, AppFriendsActivity.class);
				i.putExtra("room_id", id);
				i.putExtra("room_name", roomName);
				i.putExtra("password", password);
				startActivity(i);
			}
		});

		final RelativeLayout showPasswordLayout = (RelativeLayout) aboutRoomInfo.findViewById(R.id.roominfo_layout_purple);
		final TextView showPasswordTv = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_showpassword);
		showPasswordTv.setTypeface(typeFaceGothamNarrowMedium);

		// The password card is shown only for rooms entered with a password.
		if (password == null)
		{
			showPasswordLayout.setVisibility(View.GONE);
		}
		else
		{
			showPasswordLayout.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Further taps are ignored until the flip back clears clicked.
					if (!clicked)
					{
						clicked = true;
						showPasswordAnimation();
					}
				}
			});

		}

		// When the post list is empty, the secondary side menu opens on its own.
		if (mAdapter != null && mAdapter.getCount() == 0)
		{
			if (menu.getSecondaryMenu() != null) menu.showSecondaryMenu(true);
		}
	}

	/**
	 * Schedules one showPasswordAnimation call after the given delay, replacing any pending one.
	 * The task runs on the scheduler thread and posts the flip to the UI thread.
	 */
	public void tick(long milliseconds)
	{
		try
		{
			if(showPasswordtimingTask != null)
			{
				// cancel(true) on a task that already ran has no effect.
				showPasswordtimingTask.cancel(true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Once onDestroy has shut the scheduler down, schedule throws RejectedExecutionException.
		showPasswordtimingTask = showPasswordscheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						showPasswordAnimation();
					}
				});
			}
		}, milliseconds, TimeUnit.MILLISECONDS);
	}

	/**
	 * Flips the password card about its X axis in two 300 ms halves: 0 to 90 degrees turns it
	 * edge-on, the content is swapped while it cannot be seen, then 270 to 360 brings the new face
	 * round. Face 1 reveals the password and, after the second half, schedules the flip back in
	 * 2000 ms; face 2 restores the prompt and clears clicked. A full cycle from tap to reset takes
	 * about 300 + 300 + 2000 + 300 + 300 = 3200 ms.
	 */
	public void showPasswordAnimation()
	{
		final RelativeLayout showPasswordLayout = (RelativeLayout) aboutRoomInfo.findViewById(R.id.roominfo_layout_purple);
		final TextView showPasswordTv = (TextView) aboutRoomInfo.findViewById(R.id.roominfo_showpassword);

		// A pending flip-back is cancelled so a flip started here is not followed by a second
		// queued one.
		if(showPasswordtimingTask != null)
		{
			showPasswordtimingTask.cancel(true);
		}

		if (selectedShowPasswordSet == 1)
		{
			selectedShowPasswordSet = 2;

			final AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(showPasswordLayout, "rotationX", 0.0f, 90.0f));

			final AnimatorSet set2 = new AnimatorSet();
			// 270 degrees is the same edge-on angle as -90, so the card keeps turning in the same
			// direction as the first half.
			set2.playTogether(ObjectAnimator.ofFloat(showPasswordLayout, "rotationX", 270.0f, 360.0f));

			set2.addListener(new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// The password stays visible for 2 s before tick flips it back.
					tick(2000);
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});

			set.addListener(new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					showPasswordTv.setTypeface(typeFaceGothamNarrowBook);
					showPasswordTv.setTextSize(14);
					// A password equal to the invited default string, compared ignoring case, is
					// replaced by a stock message; any other password is shown as is.
					if (!password.equalsIgnoreCase(getString(R.string.app_invited_default_password)))
					{
						showPasswordTv.setText(password);
					}
					else
					{
						showPasswordTv.setText(getString(R.string.room_info_passwordinvited));
					}
					showPasswordTv.setTextColor(getResources().getColor(R.color.roominfo_showpasswordbacktext));
					showPasswordTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.roominfo_icon_password_white, 0, 0, 0);
					showPasswordLayout.setBackgroundResource(R.color.roominfo_showpasswordback);

					// The second half starts only after the content swap, while the card is
					// edge-on.
					set2.setInterpolator(new DecelerateInterpolator());
					set2.setDuration(300).start();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});

			set.setInterpolator(new DecelerateInterpolator());
			set.setDuration(300).start();
		}
		else if (selectedShowPasswordSet == 2)
		{
			selectedShowPasswordSet = 1;

			final AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(showPasswordLayout, "rotationX", 0.0f, 90.0f));

			final AnimatorSet set2 = new AnimatorSet();
			set2.playTogether(ObjectAnimator.ofFloat(showPasswordLayout, "rotationX", 270.0f, 360.0f));

			set2.addListener(new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationStart(Animator animation)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{

				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					// Only here does the card accept taps again.
					clicked = false;
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});

			set.addListener(new Animator.AnimatorListener()
			{

				@Override
				public void onAnimationStart(Animator animation)
				{
				}

				@Override
				public void onAnimationRepeat(Animator animation)
				{
				}

				@Override
				public void onAnimationEnd(Animator animation)
				{
					showPasswordTv.setTypeface(typeFaceGothamNarrowMedium);
					showPasswordTv.setTextSize(9);
					showPasswordTv.setText(getString(R.string.room_info_touchpassword));
					showPasswordTv.setTextColor(getResources().getColor(R.color.roominfo_showpasswordfacetext));
					showPasswordTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.roominfo_iconpassword, 0, 0, 0);
					showPasswordLayout.setBackgroundResource(R.color.roominfo_showpasswordface);

					set2.setInterpolator(new DecelerateInterpolator());
					set2.setDuration(300).start();
				}

				@Override
				public void onAnimationCancel(Animator animation)
				{
				}
			});

			set.setInterpolator(new DecelerateInterpolator());
			set.setDuration(300).start();
		}
	}

	/**
	 * Shows the current password in a one-button dialog; with no password, string concatenation
	 * shows it as "null".
	 */
	public void onClickViewPassword(View v)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(RoomActivity.this).create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.room_info_password) + " '" + password + "'");

		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.arpera_dialog_option_ok), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		alertDialog.setCanceledOnTouchOutside(true);

		alertDialog.show();
	}

	/**
	 * Sends a follow or unfollow request for this room and flips isFollower at once; the toggle
	 * text is blanked and the spinner shown until update restores both. The URL follows the state
	 * before the flip: a follower sends unfollow.
	 */
	public void onClickFollowButton(View v)
	{
		followButton.setTextOff("");
		followButton.setTextOn("");
		followButton.setText("");
		followButtonPbar.setVisibility(View.VISIBLE);

		observingService.addObserver(getString(R.string.notificate_POST_FOLLOW_NOTIFICATION), this);

		String url;
		RequestParams requestParams = new RequestParams();
		requestParams.put("id_room", id);
		if (password != null)
		{
			requestParams.put("password", password);
		}

		if (isFollower)
		{
			url = getString(R.string.secured_server_name) + getString(R.string.server_unfollow_notification_room);
		}
		else
		{
			url = getString(R.string.secured_server_name) + getString(R.string.server_follow_notification_room);
		}
		// This flip is undone in update when the reply carries a failure.
		isFollower = !isFollower;

		((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_POST_FOLLOW_NOTIFICATION), this, requestParams,
				false, null);
	}

	/**
	 * Likes or unlikes the post under the tapped toggle; the tapped toggle has already changed
	 * when this runs, so checked means like.
	 */
	public void onClickLikeButton(View v)
	{
		int position = myListView.getPositionForView(v);
		try
		{
			// The code maps list position n to adapter item n - 1.
			Post post = mAdapter.getItem(position - 1);

			final String post_id = post.post_id;

			observingService.addObserver(getString(R.string.notificate_POST_LIKE), this);

			String url;

			if (((ToggleButton) v).isChecked())
			{
				url = getString(R.string.secured_server_name) + getString(R.string.server_post_like);
			}
			else
			{
				url = getString(R.string.secured_server_name) + getString(R.string.server_post_dislike);
			}

			RequestParams requestParams = new RequestParams();
			requestParams.put("id_post", post_id);

			((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_POST_LIKE), this, requestParams, false,
					null);

		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Like handler for the left post of a row: finds the toggle and count next to the tapped view,
	 * queues the count view for update, sends like or unlike from the toggle's state before this
	 * tap, then flips the toggle itself.
	 */
	public void onClickLeftLikeButton(View v)
	{
		int position = myListView.getPositionForView(v);
		likedPosition = position - 1;
		try
		{
			View parent = (View) v.getParent();
			ToggleButton like = (ToggleButton) parent.findViewById(R.id.post_left_like);
			TextView leftNrLikes = (TextView) parent.findViewById(R.id.post_left_likesnr);

			// The count view is queued before the request so update can fill it when a reply
			// arrives; replies are paired with views in tap order.
			savedTextViews.add(leftNrLikes);

			Post post = mAdapter.getItem(position - 1);

			final String post_id = post.post_id;

			observingService.addObserver(getString(R.string.notificate_POST_LIKE), this);

			String url;

			// This toggle is not the tapped view and has not changed yet, so unchecked means this
			// tap is a like.
			if (!like.isChecked())
			{
				url = getString(R.string.secured_server_name) + getString(R.string.server_post_like);
			}
			else
			{
				url = getString(R.string.secured_server_name) + getString(R.string.server_post_dislike);
			}

			like.setChecked(!like.isChecked());

			RequestParams requestParams = new RequestParams();
			requestParams.put("id_post", post_id);

			((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_POST_LIKE), this, requestParams, false,
					null);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Same flow as onClickLeftLikeButton for the right post of a row, using the right toggle and
	 * count.
	 */
	public void onClickRightLikeButton(View v)
	{
		int position = myListView.getPositionForView(v);
		likedPosition = position - 1;
		try
		{
			View parent = (View) v.getParent();
			ToggleButton like = (ToggleButton) parent.findViewById(R.id.post_right_like);
			TextView rightNrLikes = (TextView) parent.findViewById(R.id.post_right_likesnr);

			savedTextViews.add(rightNrLikes);

			Post post = mAdapter.getItem(position - 1);

			final String post_id = post.post_id;

			observingService.addObserver(getString(R.string.notificate_POST_LIKE), this);

			String url;

			if (!like.isChecked())
			{
				url = getString(R.string.secured_server_name) + getString(R.string.server_post_like);
			}
			else
			{
				url = getString(R.string.secured_server_name) + getString(R.string.server_post_dislike);
			}

			like.setChecked(!like.isChecked());

			RequestParams requestParams = new RequestParams();
			requestParams.put("id_post", post_id);

			((ArperaApplication) getApplicationContext()).comunicate().httpJSONPostWithParams(url, getString(R.string.notificate_POST_LIKE), this, requestParams, false,
					null);
		}
		catch (ArrayIndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the full image of the tapped post through the image loader and, once loaded, asks
	 * whether to share it; a failed or cancelled load ends without a message.
	 */
	public void onShareImageButton(View v)
	{
		int position = myListView.getPositionForView(v);
		final Post post = mAdapter.getItem(position - 1);

		String url = getString(R.string.server_name) + getString(R.string.server_get_image) + post.post_image + "/original";
		imageLoader.loadImage(url, new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String s, View view)
			{
			}

			@Override
			public void onLoadingFailed(String s, View view, FailReason failReason)
			{
			}

			@Override
			public void onLoadingComplete(String s, View view, Bitmap loadedImage)
			{
				onShareImageFB(post.user_name, roomName, loadedImage);
			}

			@Override
			public void onLoadingCancelled(String s, View view)
			{
			}
		});
	}

	/**
	 * Asks for confirmation before sharing; shareOnFacebook is reset first so an earlier
	 * confirmation cannot carry over, and only the confirm button sets it and calls shareImageFB.
	 */
	private void onShareImageFB(String username, String roomname, Bitmap image)
	{
		shareOnFacebook = false;

		AlertDialog alertDialog = new AlertDialog.Builder(RoomActivity.this).create();
		alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		alertDialog.setMessage(getString(R.string.room_share_onfacebook_dialog));

		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_confirm), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				shareOnFacebook = true;
				shareImageFB(username, roomname, image);
			}
		});
		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.arpera_dialog_option_negative), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				shareOnFacebook = false;
			}
		});

		alertDialog.setCanceledOnTouchOutside(true);

		alertDialog.show();
	}

	/**
	 * Posts the image to Facebook with a caption, creating and opening a session first when
	 * needed. Without a tracked session it builds one from the application id in the manifest
	 * metadata and makes it the active session; an unopened session gets a read-permission open
	 * request using single sign-on with fallback. The upload is called right after the open
	 * request is issued.
	 */
	private void shareImageFB(String username, String roomname, Bitmap image)
	{
		if (shareOnFacebook)
		{
			// The status callback is empty; the tracker is used only to look up the current
			// session.
			SessionTracker mSessionTracker = new SessionTracker(getBaseContext(), new Session.StatusCallback()
			{

				@Override
				public void call(Session session, SessionState state, Exception exception)
				{

				}
			});

			Session mCurrentSession = mSessionTracker.getSession();

			if (mCurrentSession == null)
			{
				/*
				 * No current session: create a new one and make it the active session.
				 */
				String applicationId = Utility.getMetadataApplicationId(getBaseContext());
				mSessionTracker.setSession(null);

				Session session = new Session.Builder(getBaseContext()).setApplicationId(applicationId).build();
				Session.setActiveSession(session);
				mCurrentSession = session;
			}

			if (mCurrentSession != null)
			{
				if (!mCurrentSession.isOpened())
				{
					/*
					 * Open an already created session.
					 */
					Session.OpenRequest openRequest = new Session.OpenRequest(this);
					if (openRequest != null)
					{

						openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
						openRequest.setPermissions(Arrays.asList("user_birthday", "email", "user_location", "user_interests"));
						openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);

						mCurrentSession.openForRead(openRequest);
					}
				}

				try
				{
					// In the caption text "@" becomes the poster's name and "#" the room name;
					// e.g. poster "u1" and room "r1" turn "@ in #" into "u1 in r1".
					String shareDescription = getString(R.string.room_fbshare_text).replace("@", username).replace("#", roomname);
					FacebookShare.UploadPhoto(mCurrentSession, this, image, shareDescription);
				}
				catch (NullPointerException ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}

	/**
	 * Receives each reply routed by observingService and dispatches JSON ones on their
	 * "notification" key; data whose class name lacks "JSON" is only passed to the superclass. Any
	 * exception while handling a reply, including a missing key, is logged and the rest of that
	 * reply is skipped.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		super.update(observable, data);
		if (data.getClass().getSimpleName().contains("JSON"))
		{
			// When data is retrieved, the request is removed from the observers list
			try
			{
				JSONObject json = ((JSONObject) data);
				if (json.has("notification"))
				{
					String notification = json.getString("notification");
					if (notification.equalsIgnoreCase(getString(R.string.notificate_GET_ROOM_INFO)))
					{
						observingService.removeObserver(notification, this);

						if (!json.has("failure"))
						{
							// Besides the room fields, the response carries "notify" for the
							// follow state, "likes" for post counts and optionally "quiz".
							Room room = new Room(json.getJSONObject("response"));

							if (json.getJSONObject("response").has("notify"))
							{
								isFollower = json.getJSONObject("response").getBoolean("notify");
							}

							ToggleButton isFollowingButton = (ToggleButton) findViewById(R.id.room_isfollowing);
							isFollowingButton.setTextOn("UNFOLLOW");
							isFollowingButton.setTextOff("FOLLOW");
							isFollowingButton.setChecked(isFollower);
							isFollowingButton.setVisibility(View.VISIBLE);
							followButtonPbar.setVisibility(View.GONE);

							fillSideInfoRoom(room);

							// likes maps a post id to [count, liked]; e.g. {"12":["3",true]} sets
							// post 12 to 3 likes with the liked flag true.
							JSONObject nrLikesInfo = json.getJSONObject("response").getJSONObject("likes");

							for (Iterator<String> iter = nrLikesInfo.keys(); iter.hasNext();)
							{
								String key = iter.next();
								JSONArray array = nrLikesInfo.getJSONArray(key);
								mAdapter.setLikeNumber(key, array.getString(0), array.getBoolean(1), true);
							}

							if(json.getJSONObject("response").has("quiz"))
							{
								if (json.getJSONObject("response").getBoolean("quiz"))
								{
									getQuizInfo();
								}
							}
						}
						else
						{
							// A failed precondition is handled as a wrong password: the stored one
							// is deleted so the next onCreate does not reuse it. Other failures
							// leave the panel unfilled.
							if ((json.getString("failure")).equalsIgnoreCase(getString(R.string.server_precondition_failed)))
							{
								if (passwordDatabase.contains(user.id + "pass" + id))
								{
									passwordDatabase.edit().remove(user.id + "pass" + id).commit();
								}
								showPasswordWrong();
							}
						}
					}
					else if (notification.equalsIgnoreCase(getString(R.string.notificate_POST_LIKE)))
					{
						// The like observer is removed only for a reply that arrives with no
						// queued count view, such as one from onClickLikeButton; while views are
						// queued it stays registered.
						if (savedTextViews != null)
						{
							if (savedTextViews.size() == 0)
							{
								observingService.removeObserver(notification, this);
							}
						}
						if (!json.has("failure"))
						{
							JSONObject info = json.getJSONObject("response");

							if ((savedTextViews != null) && (savedTextViews.size() > 0))
							{
								TextView currentTextView = savedTextViews.get(0);
								savedTextViews.remove(0);
								currentTextView.setText(info.getString("likes"));

								// A count of zero or less leaves the label blank instead of
								// showing 0.
								if ((Integer.valueOf(info.getString("likes"))) <= 0)
								{
									currentTextView.setText("");
								}
								mAdapter.setLikeNumber(info.getString("id_post"), info.getString("likes"), info.getBoolean("liked"), false);
							}
							else
							{
								mAdapter.setLikeNumber(info.getString("id_post"), info.getString("likes"), info.getBoolean("liked"), true);
							}
						}
					}
					else if (notification.equalsIgnoreCase(getString(R.string.notificate_POST_FOLLOW_NOTIFICATION)))
					{
						observingService.removeObserver(notification, this);

						// A refused request leaves the follow state as it was; the button shows it again
						// either way.
						if (json.has("failure"))
						{
							isFollower = !isFollower;
						}
						followButton.setTextOn("UNFOLLOW");
						followButton.setTextOff("FOLLOW");
						if (isFollower)
						{
							followButton.setChecked(true);
						}
						else
						{
							followButton.setChecked(false);
						}
						followButtonPbar.setVisibility(View.GONE);
					}
					else if (notification.equalsIgnoreCase(getString(R.string.notificate_GET_QUIZ_INFO)))
					{
						observingService.removeObserver(notification, this);

						if (!json.has("failure"))
						{
							handleQuiz(json.getJSONObject("response"));
						}
					}
					else if (notification.equalsIgnoreCase(getString(R.string.notificate_CREATE_QUIZ)))
					{
						observingService.removeObserver(notification, this);

						if (!json.has("failure"))
						{
							// The reloaded room info carries the quiz flag, which starts
							// getQuizInfo.
							getRoomInfo();
							menu.toggle();
						}
					}
					else if (notification.equalsIgnoreCase(getString(R.string.notificate_GET_ROOM_FOLLOWERS)))
					{
						observingService.removeObserver(notification, this);

						if (!json.has("failure"))
						{
							// The response is a JSON array in a string: user objects followed by
							// one trailing number, which the loop skips. E.g. [u1, u2, u3, 5] adds
							// three followers and sets followersToShow to 5.
							JSONArray jsonArray = new JSONArray(json.getString("response"));

							for (int i = 0; i < (jsonArray.length() - 1); i++)
							{
								followersAdapter.add(new User(jsonArray.getJSONObject(i)));
							}

							followersToShow = jsonArray.getInt(jsonArray.length() - 1);

							// Only a successful page clears the busy flag; after a failed reply it
							// stays set and the scroll listener requests no more pages.
							requestingFollowers = false;

							if (loadingFollowers.getVisibility() == View.VISIBLE)
							{
								loadingFollowers.setVisibility(View.GONE);
							}
						}
						else
						{
							if (loadingFollowers.getVisibility() == View.VISIBLE)
							{
								loadingFollowers.setVisibility(View.GONE);
							}
						}
					}

				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
}
