/*
 * Runs one quiz session on screen. onCreate requires the server address, port and token as intent
 * extras and closes the screen when any is missing. It then builds the Comunication delegate,
 * registers the layout views the delegate may use under string keys, and starts it with the
 * inherited user's id and name. While the delegate reports it is working and not observing, a back
 * press asks for confirmation. Tapping a standings row after the quiz finishes, or tapping the
 * winner image, opens a chat with that player unless it is the current user.
 */
package com.dralara.arpera.quiz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dralara.arpera.R;
import com.dralara.arpera.Tools;
import com.dralara.arpera.activities.ArperaActivity;
import com.dralara.arpera.activities.ChatActivity;
import com.dralara.arpera.models.ServerNotification;

import java.util.HashMap;
import java.util.Map;

public class QuizActivity extends ArperaActivity {

    /**
     * Defaults only; onCreate overwrites both from the intent extras before startComunication is
     * reached.
     */
    String ipAddress = "quiz-server.example";
    int ipPort = 47047;
    /**
     * Created in startComunication; stays null when onCreate finishes early for missing extras,
     * which onDestroy checks for.
     */
    Comunication quizDelegate;
    /**
     * Passed to the delegate's start as its session argument.
     */
    String quizToken;
    String idRoom;

    /**
     * Builds the delegate, registers every view with it under its key, then starts the connection
     * using the current address, port and token.
     */
    protected void startComunication(Context c) {
        quizDelegate = new Comunication(c);
        // Each entry's key equals its description, and each points at one layout id with no
        // attached object yet.
        Map<String, VInterfaces> listVi = new HashMap<String, VInterfaces>();

        listVi.put("tvTimer", new VInterfaces(R.id.quiz_info_timer, "tvTimer", null));
        listVi.put("tvQuestion", new VInterfaces(R.id.quiz_question, "tvQuestion", null));
        listVi.put("btAns1", new VInterfaces(R.id.quiz_answer_option1, "btAns1", null));
        listVi.put("btAns2", new VInterfaces(R.id.quiz_answer_option2, "btAns2", null));
        listVi.put("btAns3", new VInterfaces(R.id.quiz_answer_option3, "btAns3", null));
        listVi.put("btAns4", new VInterfaces(R.id.quiz_answer_option4, "btAns4", null));
        listVi.put("lbAns1", new VInterfaces(R.id.quiz_answer_option1_textview, "lbAns1", null));
        listVi.put("lbAns2", new VInterfaces(R.id.quiz_answer_option2_textview, "lbAns2", null));
        listVi.put("lbAns3", new VInterfaces(R.id.quiz_answer_option3_textview, "lbAns3", null));
        listVi.put("lbAns4", new VInterfaces(R.id.quiz_answer_option4_textview, "lbAns4", null));
        listVi.put("tvActiveUsers", new VInterfaces(R.id.quiz_info_everybody, "tvActiveUsers", null));
        listVi.put("ivEverybodyIcon", new VInterfaces(R.id.quiz_info_activeusers, "ivEverybodyIcon", null));
        listVi.put("qzStartNr", new VInterfaces(R.id.quiz_info_start_number, "qzStartNr", null));
        listVi.put("qzStartTime", new VInterfaces(R.id.quiz_info_start_time, "qzStartTime", null));
        listVi.put("qzStartLayout", new VInterfaces(R.id.quiz_info_startscreen, "qzStartLayout", null));
        listVi.put("qzStartLabel", new VInterfaces(R.id.quiz_info_start_label, "qzStartLabel", null));
        listVi.put("qzStartSeconds", new VInterfaces(R.id.quiz_info_start_sec, "qzStartSeconds", null));
        listVi.put("qzStartGametype", new VInterfaces(R.id.quiz_info_start_gametype, "qzStartGametype", null));
        listVi.put("qzStartGamename", new VInterfaces(R.id.quiz_info_start_gamename, "qzStartGamename", null));
        listVi.put("qzStartGamerules", new VInterfaces(R.id.quiz_info_start_gamerules, "qzStartGamerules", null));
        listVi.put("qzMiddleQuestionNr", new VInterfaces(R.id.quiz_info_middle_questionnr, "qzMiddleQuestionNr", null));
        listVi.put("qzMiddleUsersLeft", new VInterfaces(R.id.quiz_info_middle_usersleft, "qzMiddleUsersLeft", null));
        listVi.put("qzMiddleUsersNr", new VInterfaces(R.id.quiz_info_middle_usersleftnr, "qzMiddleUsersNr", null));
        listVi.put("qzMiddleBackground", new VInterfaces(R.id.quiz_middle_screen_inside, "qzMiddleBackground", null));
        listVi.put("qzMiddleLayout", new VInterfaces(R.id.quiz_info_middlescreen, "qzMiddleLayout", null));
        listVi.put("qzMiddleStatus", new VInterfaces(R.id.quiz_info_middle_status, "qzMiddleStatus", null));
        listVi.put("qzMiddleMessage", new VInterfaces(R.id.quiz_info_middle_msg, "qzMiddleMessage", null));
        listVi.put("qzMiddleTotalUsers", new VInterfaces(R.id.quiz_info_middle_status_total, "qzMiddleTotalUsers", null));
        listVi.put("qzMiddleTotalUsersNr", new VInterfaces(R.id.quiz_info_middle_totalusersleftnr, "qzMiddleTotalUsersNr", null));
        listVi.put("qzEndLayout", new VInterfaces(R.id.quiz_info_endscreen, "qzEndLayout", null));
        listVi.put("qzEndWinnerName", new VInterfaces(R.id.quiz_info_end_winnername, "qzEndWinnerName", null));
        listVi.put("qzEndWinnerLocation", new VInterfaces(R.id.quiz_info_end_winnerlocation, "qzEndWinnerLocation", null));
        listVi.put("qzEndWinnerImage", new VInterfaces(R.id.quiz_info_end_winnerimage, "qzEndWinnerImage", null));
        listVi.put("qzEndWinnerIs", new VInterfaces(R.id.quiz_info_end_winneris, "qzEndWinnerIs", null));
        listVi.put("qzEndWinnerLabel", new VInterfaces(R.id.quiz_infopoints_classification, "qzEndWinnerLabel", null));
        listVi.put("qzPointsLayout", new VInterfaces(R.id.quiz_infopoints_endscreen, "qzPointsLayout", null));
        listVi.put("qzPointsEndList", new VInterfaces(R.id.quiz_infopoints_endlist, "qzPointsEndList", null));
        listVi.put("qzMiddleLeagueLayout", new VInterfaces(R.id.quiz_info_middlescreen_league, "qzMiddleLeagueLayout", null));
        listVi.put("qzPointsList", new VInterfaces(R.id.quiz_infopoints_list, "qzPointsList", null));
        listVi.put("qzMiddleLeagueQuestionNr", new VInterfaces(R.id.quiz_info_middlescreen_league_questionnr, "qzMiddleLeagueQuestionNr", null));
        listVi.put("qzMiddleLeagueStandings", new VInterfaces(R.id.quiz_info_middlescreen_league_standings, "qzMiddleLeagueStandings", null));
        listVi.put("qzMiddleLeagueTotalUsers", new VInterfaces(R.id.quiz_infopoints_totalusers, "qzMiddleLeagueTotalUsers", null));

        quizDelegate.setVisualInterfaces(listVi, c);
        // The numeric user id is sent as a string, and the same string form is compared later to
        // keep the player from opening a chat with themselves.
        quizDelegate.start(ipAddress, ipPort, String.valueOf(user.id), user.name, quizToken);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the display awake while this window is visible, so the screen does not lock
        // mid-question.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_quizv2);
        init();

        // All three extras are required. The port arrives as a string and is parsed, so "47047"
        // becomes 47047; a non-numeric value throws NumberFormatException.
        if (getIntent().hasExtra("server_ip") && getIntent().hasExtra("server_port") && getIntent().hasExtra("token")) {
            ipAddress = getIntent().getStringExtra("server_ip");
            ipPort = Integer.valueOf(getIntent().getStringExtra("server_port"));
            quizToken = getIntent().getStringExtra("token");
        } else {
            // Returning here skips startComunication, so no session is opened and quizDelegate
            // stays null.
            finish();
            return;
        }

        startComunication(this);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Only an active participant gets the confirmation dialog; an observer, or anyone once the
        // delegate stops working, leaves at once.
        if (quizDelegate.isWorking && !quizDelegate.isObserver) {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            // A transparent window background removes the default dialog frame behind the message.
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setMessage(getString(R.string.quiz_onexit_dialog));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.arpera_dialog_option_positive), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            // The empty listener still dismisses the dialog, so the player stays in the quiz.
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.arpera_dialog_option_negative), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alertDialog.show();
        } else {
            finish();
        }
    }

    /**
     * Works only once the quiz has finished. It maps the tapped view to its row in the final
     * standings list, reads that Player from the delegate's adapter, and opens a chat with them.
     * The player's own row is ignored; the id comparison is case-insensitive.
     */
    public void onClickOthersImage(View v) {
        if (quizDelegate.hasFinished()) {
            Intent i = new Intent(QuizActivity.this, ChatActivity.class);
            int pos = quizDelegate.qzPointsEndList.getPositionForView(v);
            Player player = quizDelegate.qAdapter.getItem(pos);
            String id = player.id;
            String name = player.name;
            if (!id.equalsIgnoreCase(String.valueOf(user.id))) {
                i.putExtra("id", id);
                i.putExtra("name", Tools.nameDivider(name));
                startActivity(i);
                // Finishing removes the quiz screen from the back stack, so back from the chat
                // does not return here; onDestroy then stops the session.
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the running session when the screen goes away; a pause (another app, the screen
        // off) keeps it, so the quiz goes on on return. There is none when the extras were missing.
        if (quizDelegate != null) {
            quizDelegate.killTask();
        }
        super.onDestroy();
    }

    /**
     * Left empty, so server notifications delivered to this screen have no effect.
     */
    @Override
    public void handleNotification(ServerNotification serverNotification) {

    }

    @Override
    public void defineTypefacesForView() {

    }

    /**
     * Unlike the standings rows, this does not check hasFinished; it acts whenever the delegate
     * holds both a winner id and name that differ from the current user.
     */
    public void onClickWinnerImage(View v) {
        Intent i = new Intent(QuizActivity.this, ChatActivity.class);
        if (quizDelegate.winnerId != null && quizDelegate.winnerName != null) {
            if (!quizDelegate.winnerId.equalsIgnoreCase(String.valueOf(user.id))) {
                i.putExtra("id", quizDelegate.winnerId);
                i.putExtra("name", Tools.nameDivider(quizDelegate.winnerName));
                startActivity(i);
                finish();
            }
        }
    }
}
