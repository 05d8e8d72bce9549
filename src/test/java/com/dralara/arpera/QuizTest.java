/*
 * Drives the live quiz end to end through real screens and the QuizServer socket server. openRoom
 * creates a room and opens RoomActivity. A quiz is then announced, either from the room's create
 * control or through a created quiz plus a pushed broadcast. enter waits for the countdown,
 * optionally connects a scripted second player, taps the warning and builds QuizActivity from the
 * Intent it starts. The tests poll with until on view text and visibility to step through the
 * start, question, result and end screens. roomId and quizScreen are shared fields set in that
 * order, so openRoom must run before enter.
 */
package com.dralara.arpera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.activities.RoomActivity;
import com.dralara.arpera.quiz.QuizActivity;
import com.dralara.arpera.quiz.VInterfaces;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.IntUnaryOperator;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.QuizServer;

/** The live quiz: created and announced in a room, played in QuizActivity against the quiz stand-in. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest extends SignedIn {
	/**
	 * RIGHT[n-1] is the correct 1-based option for question n of five, and BUTTONS[option-1] is
	 * that option's view; for example RIGHT[0] = 2 selects quiz_answer_option2, which the first
	 * test checks shows "Lisboa".
	 */
	static final int[] RIGHT = { 2, 3, 1, 4, 1 }, BUTTONS = { R.id.quiz_answer_option1, R.id.quiz_answer_option2,
			R.id.quiz_answer_option3, R.id.quiz_answer_option4 };
	/**
	 * Set by openRoom and read by enter to look up the quiz with QuizServer.quizFor, so it is only
	 * valid after openRoom.
	 */
	String roomId;
	/**
	 * Kept after enter so a test can drive QuizActivity's lifecycle directly, as the
	 * pause-and-resume step does.
	 */
	ActivityController<QuizActivity> quizScreen;

	@Before
	public void fastQuiz() {
		// QuizServer's timings are static, so these shorter values apply to every quiz started
		// during the test.
		QuizServer.startDelayMillis = 4000;
		QuizServer.resultMillis = 2000;
	}

	@After
	public void defaultQuiz() {
		// Puts the static fields back to their default values, since they would otherwise carry
		// over into later tests in the same JVM.
		QuizServer.startDelayMillis = 45000;
		QuizServer.resultMillis = 3000;
		// Reset because the cancellation test raises the minimum to 2.
		QuizServer.minPlayers = 1;
	}

	@Test
	public void eliminationFromRoomCreateToWinnerChat() throws Exception {
		RoomActivity room = openRoom();
		View create = room.findViewById(R.id.room_about_createquiz);
		assertEquals(View.VISIBLE, create.getVisibility());
		// Creating from the room opens a mode dialog; the positive button leads to the mode shown
		// as "Last one standing".
		create.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The second player answers every question correctly, so it survives every round.
		QuizActivity quiz = enter(room, n -> RIGHT[n - 1]);
		until(() -> text(quiz, R.id.quiz_info_start_gamename).equals("Last one standing"));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_info_startscreen).getVisibility());
		question(quiz, R.id.quiz_info_middle_questionnr, "Question 1");
		assertEquals("What is the capital of Portugal?", text(quiz, R.id.quiz_question));
		assertEquals("Lisboa", text(quiz, R.id.quiz_answer_option2));
		// Back asks for confirmation; the negative button must leave the activity running.
		quiz.onBackPressed();
		AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the quiz?", shadowOf(leave).getMessage());
		leave.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(quiz.isFinishing());
		// The screen goes off and on again: the quiz goes on.
		quizScreen.pause().stop().restart().start().resume();
		answer(quiz, RIGHT[0]);
		// The correct answer stays shown for 1.5 s of the screen's own clock before the middle screen.
		until(() -> text(quiz, R.id.quiz_info_middle_status).equals("Still in"));
		// The status text is already filled while the middle screen is still GONE, so only after
		// the result delay does it become visible.
		assertEquals(View.GONE, quiz.findViewById(R.id.quiz_info_middlescreen).getVisibility());
		result(quiz, R.id.quiz_info_middlescreen, R.id.quiz_info_middle_status, "Still in");
		question(quiz, R.id.quiz_info_middle_questionnr, "Question 2");
		// Option 1 is wrong for question 2 (RIGHT[1] is 3), while the second player answers right,
		// so the local player is out and the other player wins.
		answer(quiz, 1);
		result(quiz, R.id.quiz_info_middlescreen, R.id.quiz_info_middle_status, "You are out");
		until(() -> text(quiz, R.id.quiz_info_end_winnername).equals("Bob Quiz"));
		assertEquals(View.VISIBLE, quiz.findViewById(R.id.quiz_info_endscreen).getVisibility());
		// Tapping the winner's picture must open a chat with that player and finish the quiz
		// screen.
		quiz.findViewById(R.id.quiz_info_end_winnerimage).performClick();
		assertChatWithBob(quiz);
	}

	@Test
	public void pointsScoresEveryAnswerAndStandingsOpenChat() throws Exception {
		RoomActivity room = openRoom();
		room.onClickCreateQuiz(null);
		// The negative button of the mode dialog leads to the "League" mode.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// RIGHT[n-1] % 4 + 1 is always a different option from 1 to 4, so the second player never
		// scores; for example 2 becomes 3 and 4 becomes 1.
		QuizActivity quiz = enter(room, n -> RIGHT[n - 1] % 4 + 1);
		until(() -> text(quiz, R.id.quiz_info_start_gamename).equals("League"));
		for (int n = 1; n <= 5; n++) {
			question(quiz, R.id.quiz_info_middlescreen_league_questionnr, "Question " + n + " of 5");
			answer(quiz, RIGHT[n - 1]);
			ListView top = quiz.findViewById(R.id.quiz_infopoints_list);
			// The top standing is expected to grow by 10 per right answer, so after question n it
			// reads 10*n, for example "50" after the fifth.
			String points = String.valueOf(10 * n);
			until(() -> quiz.findViewById(R.id.quiz_info_middlescreen_league).getVisibility() == View.VISIBLE
					&& points.equals(((TextView) top.getAdapter().getView(0, null, top).findViewById(R.id.quiz_standing_playerpoints)).getText()));
		}
		ListView standings = quiz.findViewById(R.id.quiz_infopoints_endlist);
		// Waits until the end list has one row for each of the two players.
		until(() -> quiz.findViewById(R.id.quiz_info_endscreen).getVisibility() == View.VISIBLE && standings.getChildCount() == 2);
		assertEquals(me.getString("name"), text(quiz, R.id.quiz_info_end_winnername));
		// Row 1 is the second player, who scored nothing because of its wrong answers.
		View bob = standings.getChildAt(1);
		assertEquals("0", ((TextView) bob.findViewById(R.id.quiz_standing_playerpoints)).getText().toString());
		bob.findViewById(R.id.quiz_standing_playerimage).performClick();
		assertChatWithBob(quiz);
	}

	@Test
	public void quizPushedToRoomIsCancelledWithoutEnoughPlayers() throws Exception {
		// With two players required and no second player connected, the quiz must be cancelled.
		QuizServer.minPlayers = 2;
		RoomActivity room = openRoom();
		// The quiz is created through the backend, and the broadcast with type "q" then announces
		// it to the open room, as a pushed alert would.
		call(ME, "create_quiz", "type", "points", "id_room", roomId);
		room.sendBroadcast(new Intent("ArperaNotificationAlert").putExtra("type", "q").putExtra("id", roomId));
		QuizActivity quiz = enter(room, null);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Not enough players.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(quiz::isFinishing);
	}

	@Test
	public void lineWhoseNewlineArrivesAloneIsRead() throws Exception {
		// Port 0 takes any free port and the backlog of 1 is enough because only the quiz screen
		// connects; this socket plays the quiz server.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			QuizActivity quiz = open(QuizActivity.class, "server_ip", "127.0.0.1", "server_port", String.valueOf(server.getLocalPort()), "token", "t");
			try (Socket s = server.accept()) {
				// Reads and discards the client's first line, its hello.
				new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
				OutputStream out = s.getOutputStream();
				// The onConnect object is sent without its newline. After a pause the newline is
				// sent alone, so the client has to join two reads into one line.
				out.write("{\"onConnect\":{\"user_state\":\"active\",\"mode\":\"points\",\"start\":1,\"server_time\":2,\"question_limit\":5}}".getBytes());
				Thread.sleep(300);
				out.write('\n');
				Thread.sleep(300);
				// A second message after the split line shows that reading continues; the wait
				// then expects the points mode to be shown as "League" and 3 players.
				out.write("{\"onUpdate\":{\"active_users\":3,\"inactive_users\":0}}\n".getBytes());
				until(() -> text(quiz, R.id.quiz_info_start_gamename).equals("League") && text(quiz, R.id.quiz_info_everybody).equals("3"));
			}
		}
	}

	@Test
	public void viewEntriesWithEqualValuesAreEqual() {
		// Two default instances must be equal.
		assertTrue(new VInterfaces().equals(new VInterfaces()));
		// An equal first value and a second string built at run time still compare equal, so the
		// comparison is by content, even though the third values "a" and "b" differ.
		assertTrue(new VInterfaces(200, new StringBuilder("tv").append("Timer").toString(), "a").equals(new VInterfaces(200, "tvTimer", "b")));
		// A null third value must not equal a non-null one, even with the other fields the same.
		assertFalse(new VInterfaces(200, "tvTimer", null).equals(new VInterfaces(200, "tvTimer", "b")));
	}

	RoomActivity openRoom() throws Exception {
		// The room id comes from the create_room reply.
		roomId = ((JSONObject) call(ME, "create_room", "name", "Trivia", "description", "Play")).getString("id");
		RoomActivity room = open(RoomActivity.class, "id", roomId, "name", "Trivia");
		// The create control only exists once the room screen has built its about panel.
		until(() -> room.findViewById(R.id.room_about_createquiz) != null);
		return room;
	}

	/** Waits for the room's countdown, lets Bob join (answering question n with bob(n)) and taps Enter. */
	QuizActivity enter(RoomActivity room, IntUnaryOperator bob) throws Exception {
		// Waits until the countdown label reads digits followed by an apostrophe, for example
		// "4'".
		until(() -> text(room, R.id.room_quiz_warning_counter).matches("\\d+'"));
		// The quiz record gives the port and token that both the second player and the screen's
		// Intent must use.
		JSONObject q = QuizServer.quizFor(roomId);
		if (bob != null) {
			// The second player connects before Enter is tapped, so both players are in before the
			// quiz starts.
			Socket s = new Socket("127.0.0.1", q.getInt("server_port"));
			// Autoflush is on, so each println reaches the server at once.
			PrintStream out = new PrintStream(s.getOutputStream(), true);
			out.println(new JSONObject().put("user_id", "77").put("user_name", "Bob Quiz").put("token", q.getString("token")));
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			// Replies to each onQuestion line with the option bob gives for its question_number. A
			// read failure, such as after the server closes the socket, just ends the thread.
			new Thread(() -> {
				try {
					for (String l; (l = in.readLine()) != null;)
						if (l.contains("onQuestion"))
							out.println(bob.applyAsInt(new JSONObject(l).getJSONObject("onQuestion").getInt("question_number")));
				} catch (Exception e) {
					// game over
				}
			}).start();
		}
		room.findViewById(R.id.room_quiz_warning_layout).performClick();
		// next takes the Intent the room started; it must carry loopback, the quiz's port and its
		// token.
		Intent i = next(room);
		assertEquals("127.0.0.1", i.getStringExtra("server_ip"));
		assertEquals(q.getString("server_port"), i.getStringExtra("server_port"));
		assertEquals(q.getString("token"), i.getStringExtra("token"));
		// setup runs create, start and resume, and the controller is kept in quizScreen.
		quizScreen = Robolectric.buildActivity(QuizActivity.class, i).setup();
		return quizScreen.get();
	}

	void question(QuizActivity quiz, int numberView, String number) {
		// A question is showing once its number label matches and both kinds of middle screen are
		// GONE.
		until(() -> text(quiz, numberView).equals(number) && quiz.findViewById(R.id.quiz_info_middlescreen).getVisibility() == View.GONE
				&& quiz.findViewById(R.id.quiz_info_middlescreen_league).getVisibility() == View.GONE);
		assertEquals(View.INVISIBLE, quiz.findViewById(R.id.quiz_info_startscreen).getVisibility());
	}

	void answer(QuizActivity quiz, int option) {
		// checkedPerformClick fails the test if the button is not visible and enabled, unlike a
		// plain performClick.
		shadowOf((View) quiz.findViewById(BUTTONS[option - 1])).checkedPerformClick();
	}

	void result(QuizActivity quiz, int layout, int status, String expected) {
		until(() -> quiz.findViewById(layout).getVisibility() == View.VISIBLE && text(quiz, status).equals(expected));
	}

	void assertChatWithBob(QuizActivity quiz) {
		// The chat Intent must target ChatActivity with the second player's id "77", and the quiz
		// screen must finish.
		Intent chat = next(quiz);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("77", chat.getStringExtra("id"));
		assertTrue(quiz.isFinishing());
	}

	/**
	 * Assumes the id is a TextView in this activity's layout; another view type throws
	 * ClassCastException.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
