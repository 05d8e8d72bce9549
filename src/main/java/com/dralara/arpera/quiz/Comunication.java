/*
 * Drives the client side of a live multiple-choice quiz. A NetworkTask opens a TCP socket to the
 * quiz server, sends the user's id, name and token, and then splits the incoming bytes into
 * newline-terminated JSON messages. Each message reaches onProgressUpdate on the main thread,
 * which passes it by its top-level key to a doOn handler; the handler updates the start, middle,
 * league and end screens. Answer taps go back to the server as "1" to "4" through one sender
 * thread. setVisualInterfaces must run before start, and one Timer field carries both the pre-game
 * countdown and each question countdown.
 */
package com.dralara.arpera.quiz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dralara.arpera.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Although it extends Activity, the class is built with a Context and reaches its views through
 * ((Activity) context).findViewById, so the context passed in must be the Activity that holds the
 * quiz layout. gametype (0 none, 1 elimination, 2 points), isObserver and selectedAnswer are the
 * state that every handler reads.
 */
public class Comunication extends Activity implements IQuiz {

	BufferedReader bReader = null;
	BufferedWriter bWriter = null;
	/**
	 * Created on the task thread in doInBackground and also used by the sender thread, onCancelled
	 * and killTask; it stays null until a connection attempt starts.
	 */
	Socket nsocket; // Network Socket
	/**
	 * Set false on every onConnect and true in doOnFinish; read through hasFinished().
	 */
	private boolean hasFinished;

	// ----------------- VISUAL INTERFACES --------------

	private TextView qzMiddleUsersLeft;
	private TextView tvTimer;
	private TextView tvQuestion;
	private TextView tvActiveUsers;
	private ImageView ivEverybodyIcon;
	private ToggleButton btAns1;
	private ToggleButton btAns2;
	private ToggleButton btAns3;
	private ToggleButton btAns4;
	private TextView lbAns1;
	private TextView lbAns2;
	private TextView lbAns3;
	private TextView lbAns4;

	private RelativeLayout qzStartLayout;

	private TextView qzStartNr;
	private TextView qzStartTime;
	private TextView qzStartSeconds;
	private TextView qzStartLabel;
	private ImageView qzStartGametype;
	private TextView qzStartGamerules;
	private TextView qzStartGamename;

	private RelativeLayout qzMiddleLayout;
	private RelativeLayout qzMiddleBackground;
	private TextView qzMiddleQuestionNr;
	private TextView qzMiddleTotalUsers;
	private TextView qzMiddleUsersNr;
	private TextView qzMiddleStatus;
	private TextView qzMiddleMessage;
	private TextView qzMiddleTotalUsersNr;

	private RelativeLayout qzEndLayout;
	private ImageView qzEndWinnerImage;
	private TextView qzEndWinnerName;
	private TextView qzEndWinnerLabel;
	private TextView qzEndWinnerLocation;
	private TextView qzEndWinnerIs;
	public ListView qzPointsEndList;

	private RelativeLayout qzPointsLayout;
	private ListView qzPointsList;

	private RelativeLayout qzMiddleLeagueLayout;
	private TextView qzMiddleLeagueQuestionNr;
	private TextView qzMiddleLeagueStandings;
	private TextView qzMiddleLeagueTotalUsers;

	// ---------------------------------------------------------
	// ----------------TYPEFACS-------------------------
	public Typeface typeFaceGothamNarrowBook;
	public Typeface typeFaceGothamNarrowLight;
	public Typeface typeFaceGothamNarrowMedium;
	public Typeface typeFaceAzoftSans;
	public Typeface typeFaceAzoftSansBold;

	// ------------------------------------------------------
	List<Integer> bgResourceList;

	/**
	 * Needs context to be set first; setVisualInterfaces calls it right after taking the context.
	 * Each call reads all five font files from the app assets again.
	 */
	public void loadTypefaces() {

		typeFaceGothamNarrowBook = Typeface.createFromAsset(context.getAssets(),
				"fonts/GothamNarrow-Book.ttf");
		typeFaceGothamNarrowLight = Typeface.createFromAsset(context.getAssets(),
				"fonts/GothamNarrow-Light.ttf");
		typeFaceGothamNarrowMedium = Typeface.createFromAsset(context.getAssets(),
				"fonts/GothamNarrow-Medium.ttf");
		typeFaceAzoftSans = Typeface.createFromAsset(context.getAssets(),
				"fonts/azoft_sans.ttf");
		typeFaceAzoftSansBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/azoft_sansbold.ttf");

	}

	/**
	 * Seeds a new Random with the current time and picks one of four chat backgrounds with equal
	 * chance. nextInt(4) yields 0 to 3, which matches the four list entries, so adding a drawable
	 * also needs the bound raised.
	 */
	public int getRandomBackground() {
		Random rand = new Random(System.currentTimeMillis());

		bgResourceList = new ArrayList<Integer>();
		bgResourceList.add(R.drawable.bgchat0);
		bgResourceList.add(R.drawable.bgchat1);
		bgResourceList.add(R.drawable.bgchat2);
		bgResourceList.add(R.drawable.bgchat3);

		return bgResourceList.get(rand.nextInt(4));
	}

	/**
	 * Binds every view named by the map keys and applies the fonts. It also attaches one standings
	 * adapter to both point lists, resets the answer buttons and creates the Timer. Each key must
	 * be present, because a null entry fails inside constructVisualObject. A null context keeps
	 * the one given to the constructor.
	 */
	@Override
	public void setVisualInterfaces(Map<String, VInterfaces> vInterface,
			Context context) {

		if (context != null) {
			this.context = context;
		}

		loadTypefaces();

		tvTimer = (TextView) constructVisualObject(tvTimer,
				vInterface.get("tvTimer"));
		tvTimer.setTypeface(typeFaceGothamNarrowMedium);
		tvQuestion = (TextView) constructVisualObject(tvQuestion,
				vInterface.get("tvQuestion"));
		tvQuestion.setTypeface(typeFaceGothamNarrowMedium);
		tvActiveUsers = (TextView) constructVisualObject(tvActiveUsers,
				vInterface.get("tvActiveUsers"));
		tvActiveUsers.setTypeface(typeFaceGothamNarrowLight);

		ivEverybodyIcon = (ImageView) constructVisualObject(ivEverybodyIcon,
				vInterface.get("ivEverybodyIcon"));

		btAns1 = (ToggleButton) constructVisualObject(btAns1,
				vInterface.get("btAns1"));
		btAns1.setTypeface(typeFaceGothamNarrowBook);

		btAns2 = (ToggleButton) constructVisualObject(btAns2,
				vInterface.get("btAns2"));
		btAns2.setTypeface(typeFaceGothamNarrowBook);
		btAns3 = (ToggleButton) constructVisualObject(btAns3,
				vInterface.get("btAns3"));
		btAns3.setTypeface(typeFaceGothamNarrowBook);
		btAns4 = (ToggleButton) constructVisualObject(btAns4,
				vInterface.get("btAns4"));
		btAns4.setTypeface(typeFaceGothamNarrowBook);
		lbAns1 = (TextView) constructVisualObject(lbAns1,
				vInterface.get("lbAns1"));
		lbAns1.setTypeface(typeFaceGothamNarrowMedium);
		lbAns2 = (TextView) constructVisualObject(lbAns2,
				vInterface.get("lbAns2"));
		lbAns2.setTypeface(typeFaceGothamNarrowMedium);
		lbAns3 = (TextView) constructVisualObject(lbAns3,
				vInterface.get("lbAns3"));
		lbAns3.setTypeface(typeFaceGothamNarrowMedium);
		lbAns4 = (TextView) constructVisualObject(lbAns4,
				vInterface.get("lbAns4"));
		lbAns4.setTypeface(typeFaceGothamNarrowMedium);

		qzStartLayout = (RelativeLayout) constructVisualObject(qzStartLayout,
				vInterface.get("qzStartLayout"));

		qzStartNr = (TextView) constructVisualObject(qzStartNr,
				vInterface.get("qzStartNr"));
		qzStartNr.setTypeface(typeFaceGothamNarrowMedium);

		qzStartTime = (TextView) constructVisualObject(qzStartTime,
				vInterface.get("qzStartTime"));
		qzStartTime.setTypeface(typeFaceAzoftSansBold);
		qzStartLabel = (TextView) constructVisualObject(qzStartLabel,
				vInterface.get("qzStartLabel"));
		qzStartLabel.setTypeface(typeFaceGothamNarrowBook);
		qzStartSeconds = (TextView) constructVisualObject(qzStartSeconds,
				vInterface.get("qzStartSeconds"));
		qzStartSeconds.setTypeface(typeFaceAzoftSans);
		qzStartGametype = (ImageView) constructVisualObject(qzStartGametype,
				vInterface.get("qzStartGametype"));
		qzStartGamename = (TextView) constructVisualObject(qzStartGamename,
				vInterface.get("qzStartGamename"));
		qzStartGamename.setTypeface(typeFaceGothamNarrowMedium);
		qzStartGamerules = (TextView) constructVisualObject(qzStartGamerules,
				vInterface.get("qzStartGamerules"));
		qzStartGamerules.setTypeface(typeFaceGothamNarrowBook);

		qzMiddleLayout = (RelativeLayout) constructVisualObject(qzMiddleLayout,
				vInterface.get("qzMiddleLayout"));
		qzMiddleBackground = (RelativeLayout) constructVisualObject(
				qzMiddleBackground, vInterface.get("qzMiddleBackground"));
		qzMiddleQuestionNr = (TextView) constructVisualObject(
				qzMiddleQuestionNr, vInterface.get("qzMiddleQuestionNr"));
		qzMiddleQuestionNr.setTypeface(typeFaceAzoftSans);
		qzMiddleUsersLeft = (TextView) constructVisualObject(qzMiddleUsersLeft,
				vInterface.get("qzMiddleUsersLeft"));
		qzMiddleUsersLeft.setTypeface(typeFaceGothamNarrowBook);
		qzMiddleUsersNr = (TextView) constructVisualObject(qzMiddleUsersNr,
				vInterface.get("qzMiddleUsersNr"));
		qzMiddleUsersNr.setTypeface(typeFaceGothamNarrowBook);
		qzMiddleStatus = (TextView) constructVisualObject(qzMiddleStatus,
				vInterface.get("qzMiddleStatus"));
		qzMiddleStatus.setTypeface(typeFaceGothamNarrowMedium);
		qzMiddleMessage = (TextView) constructVisualObject(qzMiddleMessage,
				vInterface.get("qzMiddleMessage"));
		qzMiddleMessage.setTypeface(typeFaceGothamNarrowBook);

		qzMiddleTotalUsers = (TextView) constructVisualObject(
				qzMiddleTotalUsers, vInterface.get("qzMiddleTotalUsers"));
		qzMiddleTotalUsers.setTypeface(typeFaceGothamNarrowBook);
		qzMiddleTotalUsersNr = (TextView) constructVisualObject(
				qzMiddleTotalUsersNr, vInterface.get("qzMiddleTotalUsersNr"));
		qzMiddleTotalUsersNr.setTypeface(typeFaceGothamNarrowBook);

		// The first argument is ignored by constructVisualObject, so only the map key decides
		// which view is bound here.
		qzMiddleLeagueTotalUsers = (TextView) constructVisualObject(
				qzMiddleTotalUsersNr,
				vInterface.get("qzMiddleLeagueTotalUsers"));
		qzMiddleLeagueTotalUsers.setTypeface(typeFaceGothamNarrowBook);

		qzEndLayout = (RelativeLayout) constructVisualObject(qzEndLayout,
				vInterface.get("qzEndLayout"));
		qzEndWinnerImage = (ImageView) constructVisualObject(qzEndWinnerImage,
				vInterface.get("qzEndWinnerImage"));
		qzEndWinnerName = (TextView) constructVisualObject(qzEndWinnerName,
				vInterface.get("qzEndWinnerName"));
		qzEndWinnerLocation = (TextView) constructVisualObject(
				qzEndWinnerLocation, vInterface.get("qzEndWinnerLocation"));
		qzEndWinnerIs = (TextView) constructVisualObject(qzEndWinnerIs,
				vInterface.get("qzEndWinnerIs"));
		qzEndWinnerIs.setTypeface(typeFaceGothamNarrowBook);
		qzEndWinnerName.setTypeface(typeFaceGothamNarrowMedium);
		qzEndWinnerLocation.setTypeface(typeFaceGothamNarrowBook);
		qzPointsLayout = (RelativeLayout) constructVisualObject(
				qzPointsLayout, vInterface.get("qzPointsLayout"));
		qzPointsList = (ListView) constructVisualObject(qzPointsList,
				vInterface.get("qzPointsList"));
		qzPointsEndList = (ListView) constructVisualObject(qzPointsEndList,
				vInterface.get("qzPointsEndList"));
		qzEndWinnerLabel = (TextView) constructVisualObject(qzEndWinnerLabel,
				vInterface.get("qzEndWinnerLabel"));
		qzEndWinnerLabel.setTypeface(typeFaceGothamNarrowBook);

		qzMiddleLeagueLayout = (RelativeLayout) constructVisualObject(
				qzMiddleLeagueLayout, vInterface.get("qzMiddleLeagueLayout"));
		qzMiddleLeagueQuestionNr = (TextView) constructVisualObject(
				qzMiddleLeagueQuestionNr,
				vInterface.get("qzMiddleLeagueQuestionNr"));
		qzMiddleLeagueQuestionNr.setTypeface(typeFaceAzoftSansBold);
		qzMiddleLeagueStandings = (TextView) constructVisualObject(
				qzMiddleLeagueStandings,
				vInterface.get("qzMiddleLeagueStandings"));
		qzMiddleLeagueStandings.setTypeface(typeFaceGothamNarrowBook);

		// Both point lists share this adapter, so clearing it for a result also empties the end
		// list, and the other way round.
		qAdapter = new QuizStandingsAdapter(context,
				R.layout.layout_quiz_standing, new ArrayList<Player>());
		qzPointsList.setAdapter(qAdapter);

		qzPointsEndList.setAdapter(qAdapter);

		imageLoader = ImageLoader.getInstance();

		final Context ctx = context;

		// Starts with no answer chosen and all four buttons unchecked and visible.
		toggleQuestionButtons(0);

		// Every countdown is scheduled on this Timer; cancelTimer swaps it for a new instance
		// whenever it is stopped.
		tStart = new Timer();

		// A ToggleButton flips its own checked state before onClick runs. For a player with a
		// task, the answer number is sent and toggleQuestionButtons forces this button checked and
		// the others off, so tapping the same answer again resends it and leaves it checked. An
		// observer, or a tap before any task exists, gets a toast, and toggle() undoes the flip.
		btAns1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networktask != null && !isObserver) {
					networktask.SendDataToNetwork("1");
					toggleQuestionButtons(1);
				} else {
					showMessage(ctx.getString(R.string.quiz_start_obs));
					btAns1.toggle();
				}
			}
		});
		// Same rule as the first button, sending "2".
		btAns2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networktask != null && !isObserver) {
					networktask.SendDataToNetwork("2");
					toggleQuestionButtons(2);
				} else {
					showMessage(ctx.getString(R.string.quiz_start_obs));
					btAns2.toggle();
				}
			}
		});
		// Same rule as the first button, sending "3".
		btAns3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networktask != null && !isObserver) {
					networktask.SendDataToNetwork("3");
					toggleQuestionButtons(3);
				} else {
					showMessage(ctx.getString(R.string.quiz_start_obs));
					btAns3.toggle();
				}
			}
		});
		// Same rule as the first button, sending "4".
		btAns4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (networktask != null && !isObserver) {
					networktask.SendDataToNetwork("4");
					toggleQuestionButtons(4);
				} else {
					showMessage(ctx.getString(R.string.quiz_start_obs));
					btAns4.toggle();
				}
			}
		});
	}

	/**
	 * Ignores o and looks the view up by the resource id in vi, so the result is null when the
	 * layout lacks that id.
	 */
	protected Object constructVisualObject(Object o, VInterfaces vi) {
		return ((Activity) context).findViewById(vi.getResource());
	}

	/**
	 * Nothing to release here; the teardown lives in killTask, onPause and onDestroy.
	 */
	@Override
	public void close() {

	}

	@Override
	public void process() {
	}

	/**
	 * true disables all four answer buttons and false enables them; visibility and checked state
	 * stay unchanged.
	 */
	public void lockButtons(boolean option) {
		btAns1.setEnabled(!option);
		btAns2.setEnabled(!option);
		btAns3.setEnabled(!option);
		btAns4.setEnabled(!option);
	}

	/**
	 * Reveals the right answer after a result. The number's button gets the response drawable. If
	 * the user had checked that same button, the other buttons are just unchecked. Otherwise
	 * selectedAnswer, the user's earlier pick, decides: the correct button is checked, and the
	 * picked button also gets the response drawable but stays unchecked. For example, correct 3
	 * and picked 1 gives button 3 checked and button 1 restyled but unchecked. 0 restores the
	 * default drawable on all four, unchecked and visible.
	 */
	public void setCorrectAnswer(int number) {

		// 0- nothing 1-ans1 2-ans2 3-ans3 4-ans4

		switch (number) {

		case 0:
			btAns1.setBackgroundResource(R.drawable.quiz_option_buttonv3);
			btAns2.setBackgroundResource(R.drawable.quiz_option_buttonv3);
			btAns3.setBackgroundResource(R.drawable.quiz_option_buttonv3);
			btAns4.setBackgroundResource(R.drawable.quiz_option_buttonv3);

			btAns4.setChecked(false);
			btAns2.setChecked(false);
			btAns3.setChecked(false);
			btAns1.setChecked(false);

			btAns4.setVisibility(View.VISIBLE);
			btAns2.setVisibility(View.VISIBLE);
			btAns3.setVisibility(View.VISIBLE);
			btAns1.setVisibility(View.VISIBLE);

			break;

		case 1:
			btAns1.setBackgroundResource(R.drawable.quiz_option_button_response);

			// Checked here means the user's pick is the correct option, so only the other buttons
			// need clearing.
			if (btAns1.isChecked()) {
				btAns2.setChecked(false);
				btAns3.setChecked(false);
				btAns4.setChecked(false);
			} else {
				// selectedAnswer 0 means no pick was sent, so only the correct button is checked.
				switch (selectedAnswer) {

				case 0:
					btAns1.setChecked(true);
					break;

				case 2:
					btAns1.setChecked(true);
					btAns2
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns2.setChecked(false);
					btAns3.setChecked(false);
					btAns4.setChecked(false);
					break;
				case 3:
					btAns1.setChecked(true);
					btAns3
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns3.setChecked(false);
					btAns2.setChecked(false);
					btAns4.setChecked(false);
					break;

				case 4:
					btAns1.setChecked(true);
					btAns4
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns4.setChecked(false);
					btAns3.setChecked(false);
					btAns2.setChecked(false);
					break;

				}
			}
			break;

		case 2:
			btAns2.setBackgroundResource(R.drawable.quiz_option_button_response);
			if (btAns2.isChecked()) {
				btAns1.setChecked(false);
				btAns3.setChecked(false);
				btAns4.setChecked(false);
			} else {
				switch (selectedAnswer) {

				case 0:
					btAns2.setChecked(true);
					break;

				case 1:
					btAns2.setChecked(true);
					btAns1
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns1.setChecked(false);
					btAns3.setChecked(false);
					btAns4.setChecked(false);
					break;

				case 3:
					btAns2.setChecked(true);
					btAns3
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns3.setChecked(false);
					btAns1.setChecked(false);
					btAns4.setChecked(false);
					break;

				case 4:
					btAns2.setChecked(true);
					btAns4
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns4.setChecked(false);
					btAns3.setChecked(false);
					btAns1.setChecked(false);
					break;

				}
			}
			break;
		case 3:
			btAns3.setBackgroundResource(R.drawable.quiz_option_button_response);
			if (btAns3.isChecked()) {
				btAns1.setChecked(false);
				btAns2.setChecked(false);
				btAns4.setChecked(false);
			} else {
				switch (selectedAnswer) {

				case 0:
					btAns3.setChecked(true);
					break;

				case 1:
					btAns3.setChecked(true);
					btAns1
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns1.setChecked(false);
					btAns2.setChecked(false);
					btAns4.setChecked(false);
					break;

				case 2:
					btAns3.setChecked(true);
					btAns2
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns2.setChecked(false);
					btAns1.setChecked(false);
					btAns4.setChecked(false);
					break;

				case 4:
					btAns3.setChecked(true);
					btAns4
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns4.setChecked(false);
					btAns2.setChecked(false);
					btAns1.setChecked(false);
					break;

				}
			}
			break;

		case 4:
			btAns4.setBackgroundResource(R.drawable.quiz_option_button_response);
			if (btAns4.isChecked()) {
				btAns1.setChecked(false);
				btAns3.setChecked(false);
				btAns2.setChecked(false);
			} else {
				switch (selectedAnswer) {

				case 0:
					btAns4.setChecked(true);
					break;

				case 1:
					btAns4.setChecked(true);
					btAns1
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns1.setChecked(false);
					btAns3.setChecked(false);
					btAns2.setChecked(false);
					break;

				case 2:
					btAns4.setChecked(true);
					btAns2
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns2.setChecked(false);
					btAns3.setChecked(false);
					btAns1.setChecked(false);
					break;
				case 3:
					btAns4.setChecked(true);
					btAns3
							.setBackgroundResource(R.drawable.quiz_option_button_response);
					btAns3.setChecked(false);
					btAns1.setChecked(false);
					btAns2.setChecked(false);
					break;

				}
			}
			break;
		}
		// Cleared so that the next question starts without a pick.
		selectedAnswer = 0;
	}

	/**
	 * Records number as the user's pick for setCorrectAnswer and makes the buttons act as a radio
	 * group. 1 to 4 checks only that button; 0 unchecks all four and makes them visible. Any other
	 * value only changes selectedAnswer.
	 */
	public void toggleQuestionButtons(int number) {

		selectedAnswer = number;

		// 0- nothing 1-ans1 2-ans2 3-ans3 4-ans4

		switch (number) {

		case 0:

			btAns4.setChecked(false);
			btAns2.setChecked(false);
			btAns3.setChecked(false);
			btAns1.setChecked(false);

			btAns4.setVisibility(View.VISIBLE);
			btAns2.setVisibility(View.VISIBLE);
			btAns3.setVisibility(View.VISIBLE);
			btAns1.setVisibility(View.VISIBLE);

			break;

		case 1:
			btAns1.setChecked(true);
			btAns2.setChecked(false);
			btAns3.setChecked(false);
			btAns4.setChecked(false);
			break;

		case 2:
			btAns2.setChecked(true);
			btAns1.setChecked(false);
			btAns3.setChecked(false);
			btAns4.setChecked(false);
			break;

		case 3:
			btAns3.setChecked(true);
			btAns2.setChecked(false);
			btAns1.setChecked(false);
			btAns4.setChecked(false);
			break;

		case 4:
			btAns4.setChecked(true);
			btAns2.setChecked(false);
			btAns3.setChecked(false);
			btAns1.setChecked(false);
			break;

		}
	}

	/**
	 * Maps the server's mode text without regard to case: "elimination" gives 1, "points" gives 2,
	 * and anything else gives 0, which doOnConnect treats as unsupported.
	 */
	private void gameTypeSetter(String gt) {

		if (gt.equalsIgnoreCase("elimination")) {
			gametype = 1;
		} else if (gt.equalsIgnoreCase("points")) {
			gametype = 2;
		} else {

			gametype = 0; // nao tem quiz
		}
	}

	/**
	 * Handles the onConnect payload. A user_state other than "active" makes the user an observer,
	 * and a missing key leaves the role unchanged. With a "start" time, it shows the quiz controls
	 * (still locked) and picks the game type. Unless the mode is unsupported or server_time is
	 * already past start, it then runs a countdown to the start once a second.
	 */
	public void doOnConnect(JSONObject jObj) throws JSONException {
		hasFinished = false;
		if (jObj.has("user_state")) {
			if (jObj.getString("user_state").equalsIgnoreCase("active")) {
				isObserver = false;
			} else {
				isObserver = true;
				showMessage(context.getString(R.string.quiz_start_obs));
			}
		}

		if (jObj.has("start")) {

			noQuiz(false);

			Log.v("DEBUG", "doOnConnection");

			// Without "mode", gametype keeps its previous value, which is 0 on a new instance.
			if (jObj.has("mode")) {
				gameTypeSetter(jObj.getString("mode"));
			}

			if (gametype == 2) {
				// question_limit is required in points mode. Without it getInt throws, the rest of
				// this handler is skipped, and onProgressUpdate logs the exception.
				questionLimit = jObj.getInt("question_limit");
				qzStartGamename.setText(R.string.room_create_quiz_dialog_mode2);
				qzStartGamerules.setText(R.string.quiz_rules_mode2);
				qzStartGametype.setImageResource(R.drawable.quiztypeleagueicon);
			} else if (gametype == 1) {
				qzStartGamename.setText(R.string.room_create_quiz_dialog_mode1);
				qzStartGamerules.setText(R.string.quiz_rules_mode1);
				qzStartGametype
						.setImageResource(R.drawable.quiztypelastmanstandingicon);
			} else {
				// The dialog's OK button finishes the Activity held in context.
				showDialog(context.getString(R.string.quiz_gametype_unsupported));
			}

			if ((gametype == 1 || gametype == 2) == false) {
				return;
			}

			long timeStamp = jObj.getLong("start");
			long servertime = jObj.getLong("server_time");

			// A start time already behind the server clock means the quiz is under way, so no
			// countdown is run.
			if (servertime > timeStamp) {
				return;
			}

			// start and server_time arrive as seconds since the epoch, while Date needs
			// milliseconds.
			Date date = new Date(timeStamp * 1000);

			selectedAnswer = 0;

			qzStartLabel.setText(context
					.getString(R.string.quiz_player_timetobegin));

			// Ticks every second from now. nr starts at 1 and grows by one each tick, moving the
			// server time forward locally, so the remaining time comes from server_time rather
			// than from the device clock. Example: start 1000 and server_time 990 give 1000000 -
			// 991000 = 9000 ms on the first tick, and pattern "s" prints 9; the next tick prints
			// 8. Only the seconds field is printed, so 75000 ms shows 15. Once the difference
			// turns negative, the labels stop changing.
			tStart.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					// The TimerTask runs on the Timer's own thread, and views may only be touched
					// on the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Date serverDate = new Date(
									(servertime + nr) * 1000);

							long betweenInMilli = (date.getTime() - serverDate
									.getTime());
							Calendar diffDate = Calendar.getInstance();

							diffDate.setTime(new Date(betweenInMilli));

							SimpleDateFormat formatter = new SimpleDateFormat(
									"s", Locale.getDefault());

							String out = formatter.format(diffDate.getTime());

							if (betweenInMilli > 0) {
								tvTimer.setText(out);
								qzStartTime.setText(out);
							} else if (betweenInMilli == 0) {
								tvTimer.setText(out);
								qzStartTime.setText(out);
							}
							nr++;
						}
					});
				}

			}, 0, 1000);
		}
	}

	/**
	 * Acts only when "onStart" is present, since the dispatcher passes the whole message. Players
	 * get the answer buttons unlocked, then the start countdown is stopped and the start overlay
	 * is hidden.
	 */
	public void doOnStart(JSONObject jObj) throws JSONException {
		if (jObj.has("onStart")) {
			if (!isObserver) {
				lockButtons(false);
			}
			// Ends the start countdown's task and leaves a new Timer for the question countdowns.
			cancelTimer();
			qzStartLayout.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Handles one question. The deadline is the given "time" in seconds added to the local clock;
	 * for example, time 15 received at t gives t + 15000 ms. It hides the middle screens and
	 * writes the question number, shown as "N of questionLimit" in points mode. It then clears the
	 * previous answer state, unlocks the buttons for players, fills up to four answer texts and
	 * starts a countdown that locks the buttons at zero.
	 */
	public void doOnQuestion(JSONObject jObj) throws JSONException {

		final long endQuestionTime = jObj.getLong("time") * 1000
				+ new Date().getTime();

		// Once any question has arrived, doOnResult delays its screen by 1.5 s.
		isPlaying = true;
		if (jObj.has("question_number")) {
			qzMiddleLayout.setVisibility(View.GONE);
			qzMiddleLeagueLayout.setVisibility(View.GONE);

			if (gametype == 1) {
				qzMiddleQuestionNr.setText(context
						.getString(R.string.quiz_question_number)
						+ " "
						+ jObj.getString("question_number"));
			} else if (gametype == 2) {
				qzMiddleLeagueQuestionNr.setText(context
						.getString(R.string.quiz_question_number)
						+ " "
						+ jObj.getString("question_number")
						+ " "
						+ context.getString(R.string.quiz_of)
						+ " "
						+ questionLimit);
			}
		}
		if (jObj.has("answers")) {
			// Both resets are needed: the first clears the user's pick and checked state, and the
			// second restores the default drawable left by the last result.
			toggleQuestionButtons(0);
			setCorrectAnswer(0);
			Log.d("DEBUG", "Observer: " + isObserver);
			if (!isObserver) {
				lockButtons(false);
			}

			JSONArray answers = jObj.getJSONArray("answers");
			// Entries past the fourth are ignored; with fewer than four, the unused buttons keep
			// their previous text.
			for (int i = 0; i < answers.length(); i++) {
				JSONObject ans = answers.getJSONObject(i);
				switch (i) {
				case 0:
					btAns1.setText(ans.getString("description"));
					// A ToggleButton shows textOn or textOff according to its checked state, so
					// all three are set to keep the label the same when the button toggles.
					btAns1.setTextOn(ans.getString("description"));
					btAns1.setTextOff(ans.getString("description"));
					break;
				case 1:
					btAns2.setText(ans.getString("description"));
					btAns2.setTextOn(ans.getString("description"));
					btAns2.setTextOff(ans.getString("description"));
					break;
				case 2:
					btAns3.setText(ans.getString("description"));
					btAns3.setTextOn(ans.getString("description"));
					btAns3.setTextOff(ans.getString("description"));
					break;
				case 3:
					btAns4.setText(ans.getString("description"));
					btAns4.setTextOn(ans.getString("description"));
					btAns4.setTextOff(ans.getString("description"));
					break;
				}
			}

			// Runs until cancelTimer, which doOnResult, doOnCancel and doOnFinish call. Pattern
			// "ss" prints the seconds field with two digits, so 7400 ms left shows 07. Once the
			// deadline passes, every tick locks the buttons and shows 00:00.
			tStart.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							Date now = new Date();

							long betweenInMilli = (endQuestionTime - now
									.getTime());
							Calendar diffDate = Calendar.getInstance();

							diffDate.setTime(new Date(betweenInMilli));

							SimpleDateFormat formatter = new SimpleDateFormat(
									"ss", Locale.getDefault());

							String out = formatter.format(diffDate.getTime());

							if (betweenInMilli > 0) {
								tvTimer.setText(out);
								diffDate.get(Calendar.SECOND);
							} else {
								lockButtons(true);
								tvTimer.setText("00:00");

							}

						}
					});
				}

			}, 0, 1000);

		}
		// The question text is set apart from the answers, so a message may carry either one or
		// both.
		if (jObj.has("question")) {
			tvQuestion.setText(jObj.getString("question"));
		}
	}

	/**
	 * Builds a dialog whose only button finishes the Activity in context; a null message shows
	 * nothing at all.
	 */
	private void showDialog(String str) {
		AlertDialog alertDialog;

		alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		if (str != null) {
			alertDialog.setMessage(str);
		}

		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context
				.getString(R.string.arpera_dialog_option_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity) context).finish();
					}
				});

		if (str != null) {
			alertDialog.show();
		}
	}

	/**
	 * Short toast in the context; used for observer notices and the end of the quiz.
	 */
	private void showMessage(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Needs both counts, otherwise nothing changes. active_users fills the player counters and the
	 * league total, and the middle screen's total adds the inactive users; for example, 12 active
	 * and 3 inactive show 12 and 15.
	 */
	public void doOnUpdate(JSONObject jObj) throws JSONException {
		if (jObj.has("active_users") && jObj.has("inactive_users")) {
			tvActiveUsers.setText(String.valueOf(jObj.getInt("active_users")));
			qzStartNr
					.setText(String
							.valueOf((jObj.getInt("active_users")) + " "
									+ context
											.getString(R.string.quiz_players_subscribed)));
			qzMiddleUsersNr.setText(String.valueOf(jObj
					.getInt("active_users")));
			qzMiddleTotalUsersNr.setText(String.valueOf((jObj
					.getInt("active_users") + jObj.getInt("inactive_users"))));
			qzMiddleLeagueTotalUsers.setText(String.valueOf(jObj
					.getInt("active_users")));
		}
	}

	/**
	 * Handles a scored question, but only when "my_result" is present. correct_option must then
	 * exist too, or getInt throws after the countdown has already stopped. In elimination mode the
	 * result string picks the status text, icon, background and message; in points mode the
	 * standings list is refilled from "top". The middle screen for the mode is then shown.
	 */
	public void doOnResult(JSONObject jObj) throws JSONException {

		if (jObj.has("my_result")) {
			cancelTimer();

			String result = jObj.getString("my_result");

			int opt = jObj.getInt("correct_option");
			if (gametype == 1) {

				if (result.equalsIgnoreCase("OBSERVER")) {
					isObserver = true;
					// The buttons stay enabled, but with isObserver set the click handlers only
					// show a toast and undo the toggle.
					lockButtons(false);
					setCorrectAnswer(opt);
					qzMiddleStatus.setText(context
							.getString(R.string.quiz_player_observer));
					qzMiddleStatus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.quizspectatoricon, 0, 0, 0);
					qzMiddleBackground
							.setBackgroundResource(R.drawable.quizspectatorbg);
					qzMiddleMessage.setText(context
							.getString(R.string.quiz_player_obs_desc));

				} else if (result.equalsIgnoreCase("INCORRECT")) {
					isObserver = true;
					lockButtons(false);
					setCorrectAnswer(opt);
					qzMiddleStatus.setText(context
							.getString(R.string.quiz_player_notingame));
					qzMiddleStatus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.quizwronganswericon, 0, 0, 0);
					qzMiddleBackground
							.setBackgroundResource(R.drawable.quizwronganswerbg);
					qzMiddleMessage.setText(context
							.getString(R.string.quiz_player_incorrect_desc));

				} else if (result.equalsIgnoreCase("CORRECT")) {
					// The player stays in the game but cannot change the answer until the next
					// question unlocks the buttons.
					lockButtons(true);
					setCorrectAnswer(opt);

					qzMiddleStatus.setText(context
							.getString(R.string.quiz_player_stillingame));
					qzMiddleStatus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.quizcorrectanswericon, 0, 0, 0);
					qzMiddleBackground
							.setBackgroundResource(R.drawable.quizcorrectanswerbg);

					qzMiddleMessage.setText(context
							.getString(R.string.quiz_player_correct_desc));

				} else if (result.equalsIgnoreCase("DRAW")) {
					lockButtons(true);
					setCorrectAnswer(opt);

					qzMiddleStatus.setText(context
							.getString(R.string.quiz_player_draw));
					qzMiddleStatus.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.quizspectatoricon, 0, 0, 0);
					qzMiddleBackground
							.setBackgroundResource(R.drawable.quizspectatorbg);
					qzMiddleMessage.setText(context
							.getString(R.string.quiz_player_draw_desc));
				}
			} else if (gametype == 2) {
				setCorrectAnswer(opt);

				qzPointsList.setVisibility(View.VISIBLE);
				qzEndWinnerLabel.setVisibility(View.VISIBLE);
				// Cleared first so that the list holds only this round's "top" entries, in server
				// order.
				qAdapter.clear();
				JSONArray jsonArray = jObj.getJSONArray("top");
				for (int i = 0; i < jsonArray.length(); i++) {
					Player player = new Player(jsonArray.getJSONObject(i));
					qAdapter.add(player);
				}

			}
			// While playing, the correct answer stays shown for 1.5 s before the middle screen;
			// the wait is a delayed post, so the screen keeps responding meanwhile.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

				@Override
				public void run() {
					// gametype 0 shows neither screen.
					if (gametype == 1) {
						qzMiddleLayout
								.setVisibility(View.VISIBLE);
					} else if (gametype == 2) {
						qzMiddleLeagueLayout
								.setVisibility(View.VISIBLE);
					}
				}
			}, isPlaying ? 1500 : 0);

		}
	}

	/**
	 * Acts only on messages that carry "onCancel", passed as the whole message. The number picks
	 * the reason: 0 means no participants, 1 means expired, and any other value gives a generic
	 * error.
	 */
	public void doOnCancel(JSONObject jObj) throws JSONException {
		if (jObj.has("onCancel")) {
			// Cleared before the dialog so that onPostExecute does not add its own error dialog if
			// the connection ends afterwards.
			isWorking = false;

			String motive = null;

			switch (jObj.getInt("onCancel")) {
			case 0:
				motive = context.getString(R.string.quiz_error_noparticipants);
				break;
			case 1:
				motive = context.getString(R.string.quiz_expired);
				break;
			default:
				motive = context.getString(R.string.quiz_error_generic);
				break;
			}

			showDialog(motive);

			// As an observer, any later taps only raise the toast.
			isObserver = true;

			cancelTimer();
		}
	}

	/**
	 * A java.util.Timer cannot take new tasks after cancel(), so a new one takes its place for the
	 * next countdown. If tStart is null, before setVisualInterfaces has run, the call fails into
	 * the catch and tStart stays null.
	 */
	private void cancelTimer() {

		try {

			tStart.cancel();
			tStart = new Timer();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Filled by doOnFinish from the winner object or, in points mode, from the first standings
	 * entry.
	 */
	public String winnerId = null;
	public String winnerName = null;

	public boolean hasFinished() {
		return hasFinished;
	}

	/**
	 * Ends the quiz: it stops the countdown and the network task, then fills the end screen. A
	 * "winner" object sets the image, name and location. In points mode the first "top" entry is
	 * applied afterwards and overwrites those fields. A failure in either part is logged, and the
	 * closing toast still shows.
	 */
	public void doOnFinish(JSONObject jObj) {

		cancelTimer();

		// After cancel, AsyncTask drops further publishProgress calls, so later lines no longer
		// reach the handlers.
		networktask.cancel(true);

		hasFinished = true;

		if (jObj.has("winner")) {
			qzEndLayout.setVisibility(View.VISIBLE);
			isWorking = false;
			try {
				JSONObject winnerObj = jObj.getJSONObject("winner");
				if (winnerObj.getString("id").equalsIgnoreCase(userID)) {
					lockButtons(true);
				} else {
					lockButtons(true);
				}

				// The image URL is the server name and image path from string resources, then the
				// image id, then "/original".
				String url = context.getString(R.string.server_name)
						+ context.getString(R.string.server_get_image)
						+ winnerObj.getString("id_image") + "/original";

				imageLoader.displayImage(url, qzEndWinnerImage);

				qzEndWinnerName.setText(winnerObj.getString("name"));
				winnerId = winnerObj.getString("id");
				winnerName = winnerObj.getString("name");
				qzEndWinnerLocation.setText(winnerObj.getString("location"));
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}

		// In points mode "top" is required. The adapter is cleared before it is read, so if it is
		// missing, the caught exception leaves the end list empty.
		try {
			if (gametype == 2) {
				isWorking = false;
				lockButtons(true);
				qzEndLayout.setVisibility(View.VISIBLE);
				qzPointsEndList.setVisibility(View.VISIBLE);
				qAdapter.clear();
				JSONArray jsonArray = jObj.getJSONArray("top");
				for (int i = 0; i < jsonArray.length(); i++) {
					Player player = new Player(jsonArray.getJSONObject(i));
					qAdapter.add(player);
					if (i == 0) {
						String url = context.getString(R.string.server_name)
								+ context.getString(R.string.server_get_image)
								+ player.id_image + "/original";

						imageLoader.displayImage(url, qzEndWinnerImage);

						qzEndWinnerName.setText(player.name);
						qzEndWinnerLocation.setText(player.location);
						winnerId = player.id;
						winnerName = player.name;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		showMessage(context.getString(R.string.quiz_finished));
	}

	// ------------------- QUIZ CONTROL -------------------------

	int selectedAnswer = 0; // 0-nada 1-ans1 2-ans2 3-ans3 4-ans4
	/**
	 * Set from onConnect in points mode and shown as the question total.
	 */
	public int questionLimit;
	private ImageLoader imageLoader;
	public QuizStandingsAdapter qAdapter;
	private Timer tStart;
	public Context context;
	public int gametype;
	/**
	 * Seconds added to server_time by the start countdown; it grows by one on each tick.
	 */
	int nr = 1;

	/**
	 * Read by the click handlers and sendUserDetails; start replaces it.
	 */
	private NetworkTask networktask; // Network Task
	// One thread for all writes to the quiz server, kept off the main thread
	private static final Executor SENDER = Executors.newSingleThreadExecutor();
	/**
	 * True from start until a cancel, a finish or a connection error. If it is still true when the
	 * task ends, onPostExecute shows an error dialog.
	 */
	public boolean isWorking;
	/**
	 * When true, answer taps are not sent and only show a toast.
	 */
	public boolean isObserver;
	/**
	 * Set by the first question and read by doOnResult to choose the 1.5 s result delay.
	 */
	public boolean isPlaying;

	/**
	 * Creates an unstarted task so that networktask is non-null; start supplies the host, port and
	 * credentials and replaces the task.
	 */
	public Comunication(Context context) {
		this.context = context;
		this.isWorking = false;
		networktask = new NetworkTask();
		this.isObserver = false;
		isPlaying = false;
	}

	/**
	 * Stops the network task and the countdown; the NullPointerException catch covers a task that
	 * was never created.
	 */
	@Override
	public void onPause() {
		try {
			networktask.cancel(true);

			cancelTimer();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		super.onPause();
	}

	/**
	 * Same teardown as onPause, for when the Activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		try {
			networktask.cancel(true);

			cancelTimer();
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Runs the socket connection on a background thread. doInBackground reads the stream and
	 * splits it into lines, each line goes to onProgressUpdate on the main thread, and
	 * SendDataToNetwork writes through the shared sender thread.
	 */
	public class NetworkTask extends AsyncTask<Void, byte[], Boolean> {
		InputStream nis;
		OutputStream nos;

		@Override
		protected void onPreExecute() {
			Log.i("AsyncTask", "onPreExecute");
		}

		/**
		 * Returns true when the connection failed or broke with an exception, and false when the
		 * server closed the stream or the socket never reported a connection.
		 */
		@Override
		protected Boolean doInBackground(Void... params) { // This runs on a
			// different thread
			boolean result = false;
			try {
				// Create a new Socket instance and connect to host
				SocketAddress sockaddr = new InetSocketAddress(host, port);

				nsocket = new Socket();
				nsocket.connect(sockaddr, 5000); // 5 second connection timeout

				if (nsocket.isConnected()) {
					// The streams must be assigned before sendUserDetails, because the sender
					// thread writes through nos.
					nis = nsocket.getInputStream();
					nos = nsocket.getOutputStream();

					// Sending User Details
					sendUserDetails();

					// Reads up to 4096 bytes at a time; read blocks until data arrives and returns
					// -1 when the server closes the stream.
					byte[] buffer = new byte[4096];
					int read = nis.read(buffer, 0, 4096);

					// Text of an incomplete line carried over to the next read
					byte[] remaining = new byte[0];
					boolean hasRemaining = false;

					// Splits the stream into lines: each complete line becomes one publishProgress
					// call, and the text after the last newline is kept in remaining for the next
					// read. Example: the reads "{a}\n{b" and then "}\n" publish "{a}" and carry
					// "{b"; they then publish "{b}" and carry an empty string.
					while (read != -1) {
						byte[] tempdata = new byte[read];
						System.arraycopy(buffer, 0, tempdata, 0, read);

						String valor = new String(tempdata, "UTF-8");
						int ocorrencias = StringUtils.countMatches(valor, "\n");
						// -1 keeps trailing empty parts, so a read of only "\n" still yields one
						String[] array = valor.split("\n", -1);

						// No newline in this chunk, so the whole text joins the carried part and
						// nothing is published yet.
						if (ocorrencias == 0) {
							if (!hasRemaining) {
								hasRemaining = true;
								remaining = array[ocorrencias].getBytes();
							} else {
								String rem = new String(remaining, "UTF-8") + array[ocorrencias];
								remaining = rem.getBytes();
							}

							read = nis.read(buffer, 0, 4096);
							continue;
						}

						byte[] finaltemp;
						// A carried part is completed by the first piece of this chunk.
						if (hasRemaining) {
							String aux = new String(remaining, "UTF-8") + array[0];
							finaltemp = aux.getBytes();
							remaining = new byte[4096];
							hasRemaining = false;
						} else {
							finaltemp = array[0].getBytes();
						}

						publishProgress(finaltemp);

						// Pieces between the first and last newline are complete lines on their
						// own; for example, 3 newlines publish array[1] and array[2] here.
						if (array.length > 0 && ocorrencias > 1) {
							for (int i = 1; i < ocorrencias; i++) {
								publishProgress(array[i].getBytes());
							}
						}

						// With split limit -1 the array always has ocorrencias + 1 pieces, so the
						// last piece is always carried; it is empty when the chunk ends in a
						// newline.
						if (array.length > ocorrencias) {
							remaining = array[ocorrencias].getBytes();
							hasRemaining = true;
						}

						read = nis.read(buffer, 0, 4096);
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
				// Any failure, including a refused or timed-out connect, gives result true and
				// clears isWorking, so onPostExecute only logs and shows no dialog.
				result = true;
				isWorking = false;
			} catch (Exception e) {
				e.printStackTrace();
				result = true;
				isWorking = false;
			} finally {
				// Close all input/output streams and the socket
				try {
					// When the connect failed, nis is still null, so the first close throws and
					// the catch below logs it.
					nis.close();
					nos.close();
					nsocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.i("AsyncTask", "doInBackground: Finished");
			}
			return result;
		}

		/**
		 * The socket's connected state is checked on the sender thread at write time, and each
		 * command gets a trailing newline, matching the line framing of the server messages.
		 */
		public void SendDataToNetwork(final String cmd) { // Called from the main thread too: the
			// write runs on the sender thread, in call order.
			SENDER.execute(new Runnable() {
				public void run() {
					try {
						if (nsocket.isConnected()) {
							Log.i("AsyncTask", "SendDataToNetwork: Writing received message to socket");
							nos.write((cmd + "\n").getBytes());
						} else {
							Log.i("AsyncTask", "SendDataToNetwork: Cannot send message. Socket is closed");
						}

					} catch (Exception e) {
						// Failures, including a null socket before the task has connected, are
						// only logged, and the command is dropped.
						Log.i("AsyncTask", "SendDataToNetwork: Message send failed. Caught an exception");
					}
				}
			});
		}

		/**
		 * Runs on the main thread for each published line, so the handlers may update views. A
		 * line that is not valid JSON is logged and skipped. The first key found, checked in the
		 * order onConnect, onStart, onQuestion, onResult, onCancel, onFinish, onUpdate, picks the
		 * handler. onStart and onCancel get the whole message and the others get the nested
		 * object.
		 */
		@Override
		protected void onProgressUpdate(byte[]... values) {
			if (values.length > 0) {
				Log.i("AsyncTask", "onProgressUpdate: " + values[0].length + " bytes received.");
				String data = null;
				try {
					data = new String(values[0], "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(data);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonObj == null) {
					return;
				}

				if (jsonObj.has("onConnect")) {
					Log.v("DEBUG", "onConnect");
					try {
						doOnConnect(jsonObj.getJSONObject("onConnect"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (jsonObj.has("onStart")) {
					Log.v("DEBUG", "onStart");
					try {
						doOnStart(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
						Log.v("ERROR", "erro de parsing json onStart");
					}
				} else if (jsonObj.has("onQuestion")) {
					Log.v("DEBUG", "onQuestion");
					try {
						doOnQuestion(jsonObj.getJSONObject("onQuestion"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (jsonObj.has("onResult")) {

					try {
						doOnResult(jsonObj.getJSONObject("onResult"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (jsonObj.has("onCancel")) {
					Log.v("DEBUG", "Dados onCancel: " + jsonObj.toString());
					try {
						doOnCancel(jsonObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (jsonObj.has("onFinish")) {
					try {
						doOnFinish(jsonObj.getJSONObject("onFinish"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else if (jsonObj.has("onUpdate")) {
					try {
						doOnUpdate(jsonObj.getJSONObject("onUpdate"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				Log.v("DEBUG", "Dados recebidos json: " + jsonObj.toString());
			}
		}

		/**
		 * Called on the main thread in place of onPostExecute when the task was cancelled.
		 */
		@Override
		protected void onCancelled() {
			Log.i("AsyncTask", "Cancelled.");
			try {
				nsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Runs only when the task was not cancelled. isWorking still true means the stream ended
		 * without an exception and without onCancel or onFinish clearing it. An error dialog is
		 * then shown, and its OK button finishes the Activity.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				Log.i("AsyncTask", "onPostExecute: Completed with an Error.");
			} else {
				Log.i("AsyncTask", "onPostExecute: Completed.");
			}
			if (isWorking) {
				Log.i("AsyncTask", "Crashou a meio!");
				showDialog("erro");
			}

		}
	}

	// ------------------- END OF QUIZ CONTROL-------------------

	private String userName;
	private String userID;
	private Integer port;
	private String host;
	private String token;

	public void setPort(Integer port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return this.port;
	}

	public String getHost() {
		return this.host;
	}

	/**
	 * Stores only the endpoint. No task exists until start, so before then networktask is null and
	 * answer taps show the observer toast.
	 */
	public Comunication(Context context, String host, int port) {
		this.context = context;
		this.port = port;
		this.host = host;
	}

	/**
	 * Needs setVisualInterfaces first, since noQuiz touches the answer views. It marks the quiz as
	 * running, stores the endpoint and credentials for sendUserDetails, and hides the quiz
	 * controls until onConnect brings them back.
	 */
	@Override
	public void start(String host, Integer port, String id,
			String name, String token) {
		this.isWorking = true;
		this.port = port;
		this.host = host;
		this.userID = id;
		this.userName = name;
		this.token = token;
		noQuiz(true);
		// A new task each time, because an AsyncTask instance can execute only once.
		networktask = new NetworkTask();
		networktask.execute();
	}

	/**
	 * Runs on the task thread once the streams exist. The JSON with user_id, user_name and token
	 * is queued on the sender thread as one line.
	 */
	public void sendUserDetails() {

		JSONObject userIdentification = new JSONObject();
		try {
			userIdentification.put("user_id", this.userID);
			userIdentification.put("user_name", this.userName);
			userIdentification.put("token", this.token);
		} catch (JSONException e) {

			e.printStackTrace();
		}
		networktask.SendDataToNetwork(userIdentification.toString());
	}

	/**
	 * true hides the question, the answers and their labels, and false shows them. Both lock the
	 * buttons, so answers stay disabled until onStart or a question unlocks them for a player.
	 */
	private void noQuiz(final boolean hide) {

		if (hide) {
			btAns1.setVisibility(View.INVISIBLE);
			btAns2.setVisibility(View.INVISIBLE);
			btAns3.setVisibility(View.INVISIBLE);
			btAns4.setVisibility(View.INVISIBLE);
			lbAns1.setVisibility(View.INVISIBLE);
			lbAns2.setVisibility(View.INVISIBLE);
			lbAns3.setVisibility(View.INVISIBLE);
			lbAns4.setVisibility(View.INVISIBLE);
			tvQuestion.setVisibility(View.INVISIBLE);
			lockButtons(true);
		} else {
			btAns1.setVisibility(View.VISIBLE);
			btAns2.setVisibility(View.VISIBLE);
			btAns3.setVisibility(View.VISIBLE);
			btAns4.setVisibility(View.VISIBLE);
			lbAns1.setVisibility(View.VISIBLE);
			lbAns2.setVisibility(View.VISIBLE);
			lbAns3.setVisibility(View.VISIBLE);
			lbAns4.setVisibility(View.VISIBLE);
			tvQuestion.setVisibility(View.VISIBLE);
			lockButtons(true);
		}

	}

	/**
	 * Closing the socket first makes a read blocked in doInBackground throw, so its loop ends;
	 * cancel alone does not interrupt a socket read. The outer catch covers a socket or task that
	 * does not exist yet.
	 */
	public void killTask() {
		try {

			try {
				nsocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			networktask.cancel(true);
			cancelTimer();

		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}

	}

}
