/*
 * Records microphone audio into one fixed MPEG-4 file on external storage and plays it back. The
 * recording flag decides what onClickStopButton stops: the recorder while recording, otherwise the
 * player. Record and play both stop an active recording first. The file is deleted in each
 * onCreate, so playing before recording finds no file. onDestroy releases any recorder or player
 * still held. GetRecorderReady shows a progress dialog while a background thread sleeps for the
 * milliseconds passed as its first parameter.
 */
package com.dralara.arpera.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dralara.arpera.R;

import java.io.File;
import java.io.IOException;

public class SoundMessageActivity extends Activity {

    /**
     * Full duration used to scale updateProgress, in the same units as its timePassed argument.
     */
    protected static final int TIMER_RUNTIME = 5000;


    /**
     * Static, so every instance shares the path; it is set again in each onCreate.
     */
    private static String mFileName = null;
    private ProgressBar mProgressBar;
    protected boolean mbActive;

    private MediaRecorder mRecorder = null;

    private MediaPlayer mPlayer = null;

    TextView textView1;
    /**
     * True only between a successful start and the matching stop.
     */
    boolean recording = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soundmessage);


        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
        mFileName += "/audiorecordtest.mp4";


        textView1 = (TextView) findViewById(R.id.textView1);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar1);


        File file = new File(mFileName);
        if (file.exists()) {
            file.delete();
        }


    }


    /**
     * Every press creates a new recorder, after stopping one still recording. MediaRecorder needs
     * the output format set before the encoder, and prepare called before start.
     */
    public void onClickRecordButton(View v) {

        if (recording) {
            onClickStopButton(null);
        }

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mRecorder.setAudioChannels(2);

        mRecorder.setOutputFile(mFileName);

        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (IOException e) {
            // An unprepared recorder cannot start, so it is let go and nothing is recorded.
            mRecorder.release();
            mRecorder = null;
            return;
        }

        mRecorder.start();
        recording = true;
        Toast.makeText(this, "Start speaking", Toast.LENGTH_LONG).show();
        textView1.setText("recording");
    }


    public void updateProgress(int timePassed) {
        if (null != mProgressBar) {
            // Scale the elapsed time to the progress bar range
            int progress = ((mProgressBar.getMax() * timePassed) / TIMER_RUNTIME);
            mProgressBar.setProgress(progress);

        }
    }


    public void onContinue() {

        onClickStopButton(null);

    }

    public void onClickPlayButton(View v) {

        if (recording) {
            onClickStopButton(null);
        }
        // A player from an earlier press is let go, so it neither plays on nor holds its resources.
        if (mPlayer != null) {
            mPlayer.release();
        }

        mPlayer = new MediaPlayer();
        try {
            // A missing or unreadable file makes these calls throw IOException; it is only logged
            // and the status text is left unchanged.
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();

            textView1.setText("playing");


        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    public void onClickStopButton(View v) {

        // If recording is true but no recorder is held, nothing is stopped and the flag stays set.
        if (recording) {
            if (mRecorder != null) {

                mRecorder.stop();
                mRecorder.release();
                mRecorder = null;
                recording = false;
                textView1.setText("not recording");
            }
        } else {
            if (mPlayer != null) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                textView1.setText("not playing");
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }


    class GetRecorderReady extends AsyncTask<String, Void, String> {

        ProgressDialog pd;

        @Override
        public void onPreExecute(){
            // show the ProgressDialog
            pd = new ProgressDialog(SoundMessageActivity.this);
            pd.setMessage("waiting bla bla");
            pd.show();

        }


        @Override
        protected String doInBackground(String... params) {

            // params[0] must be a decimal number of milliseconds; any other text throws
            // NumberFormatException.
            Long timeToSleep = Long.valueOf(params[0]);

            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        public void onPostExecute(String result){
            // Runs on the UI thread after the sleep, so the dialog can be dismissed here.
            pd.dismiss();
        }
    }



}
