/*
 * Records up to sixty seconds of microphone audio into the project's audio file, and lets the user
 * play or delete it. The rec button toggles recording: the first press checks permissions, builds
 * and starts a MediaRecorder, starts the countdown timer and sets isRecording. A second press, the
 * confirm button, the max-duration callback, onPause or onDestroy then releases the recorder,
 * nulls it, cancels the timer and clears the flag. config() re-syncs the play and delete buttons,
 * the progress bar and the countdown text with whether the audio file exists. onPause also erases
 * a recording still in progress.
 */
package com.obveza.simoneesposito.netcomgroup.upload;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.R;

import java.io.File;
import java.io.IOException;

public class RecActivity extends Activity {

    /**
     * Set only while a recording is being started or is running; every stop path releases it and
     * sets it back to null.
     */
    private MediaRecorder AudioRecorder ;
    /**
     * Limit in seconds, multiplied by 1000 for both the recorder's max duration and the timer's
     * span.
     */
    final int DURATION_LIMIT = 60;


    Button rec;
    Button play;
    Button delete;
    Activity activity = this;
    private Chronometer chrono;
    /**
     * Seconds counted by the timer's callbacks, reset to 0 at each start; it drives the progress
     * bar and the countdown text.
     */
    int elapsed = 0;
    CountDownTimer timer;
    private ProgressBar progress;
    /**
     * True from a successful start until one of the stop paths; it decides whether a press of rec
     * starts or stops, and whether confirm, onPause and onDestroy must tear down.
     */
    boolean isRecording = false;


    Config.Project project;

        @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_rec);

            // A missing "ID" extra falls back to 0; the title is set only when a project is found.
            project = Config.getProjectFromID(getIntent().getIntExtra("ID", 0));

            TextView TITOLO = (TextView)findViewById(R.id.titolo);
            Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/OpenSans-Regular.ttf");
            TITOLO.setTypeface(tf);

            if(project != null)
                TITOLO.setText(project.getName());


            rec = (Button) findViewById(R.id.rec_audio_button);
            play = (Button) findViewById(R.id.play_button);
            delete = (Button) findViewById(R.id.delete_button);
            chrono = (Chronometer)findViewById(R.id.chronometer);
            progress = (ProgressBar)findViewById(R.id.progressBar2);


        Button CONFIRM = findViewById(R.id.confirm);
        CONFIRM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A running recording is stopped first, so the file is finalized before the
                // activity closes. stop() throws when almost nothing was recorded; the user is
                // then warned and config() is skipped, but the recorder is still released.
                if (isRecording && AudioRecorder != null) {
                    boolean tooShort=false;
                    try{
                        AudioRecorder.stop();
                    }
                    catch(Exception e){
                        Config.custom_toast(activity, "Attenzione, registrazione troppo breve", false);
                        tooShort = true;
                    }
                    AudioRecorder.release();
                    AudioRecorder = null;
                    if(!tooShort){
                        Config.custom_toast(activity, "Audio registrato con successo!", true);
                        config();
                    }
                    rec.setText(getResources().getString(R.string.audio_rec));
                    chrono.stop();
                    timer.cancel();
                    isRecording = false;
                }

                finish();
            }
        });


        // Runs 60 000 ms with a callback every 1000 ms and only updates the display. The recording
        // itself ends through the recorder's max duration or a stop path. Example: with elapsed 5
        // the remaining 55 is at least 10, giving "00:55". With elapsed 52 the remaining 8 gets a
        // padding zero, giving "00:08".
        timer = new CountDownTimer(DURATION_LIMIT*1000, 1000) {

            public void onTick(long millisUntilFinished) {
                elapsed++;
                progress.setProgress(elapsed);
                if(DURATION_LIMIT-elapsed>=10){
                    chrono.setText("00:" + String.valueOf(DURATION_LIMIT - elapsed));
                }
                else{
                    chrono.setText("00:0" + String.valueOf(DURATION_LIMIT - elapsed));
                }
            }

            // Counts one last second and pins the text to "00:00".
            public void onFinish() {
                elapsed++;
                progress.setProgress(elapsed);
                chrono.setText("00:00");
            }
        };

        // Sets the starting button state from whether audio was already saved for this project.
        config();



        play.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(project.audioExists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(new File(project.audio_path)), "audio/*");
                            startActivity(intent);
                        }
                        else
                            Config.custom_toast(activity, getResources().getString(R.string.audio_not_found), true);

                    }
                }
        );


        delete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // After erasing, config() disables play and delete and resets the display
                        // to "01:00".
                        if(project.audioExists()) {
                            project.eraseAudio();
                            config();
                        }
                        else{
                            Config.custom_toast(activity, getResources().getString(R.string.audio_not_found), true);
                        }

                    }
                }
        );


        rec.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Permission requests are answered asynchronously, so on a first press the
                        // combined check below still sees the permissions missing and nothing is
                        // recorded. The user has to press again after granting them.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
                        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);


                        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)== PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)== PackageManager.PERMISSION_GRANTED) {


                            if (!isRecording) {
                                // Play and delete stay disabled while recording, so the file being
                                // written can't be played or erased.
                                play.setAlpha(0.5f);play.setEnabled(false);
                                delete.setAlpha(0.5f);delete.setEnabled(false);
                                AudioRecorder = new MediaRecorder();
                                AudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                // MediaRecorder needs the source set before the format and the
                                // format before the encoder, all before prepare().
                                AudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                                AudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                // When 60 000 ms is reached, the listener below receives
                                // MAX_DURATION_REACHED and does the same teardown as a manual
                                // stop.
                                AudioRecorder.setMaxDuration(DURATION_LIMIT * 1000);
                                // Any audio already saved at this path is overwritten by the new
                                // recording.
                                AudioRecorder.setOutputFile(project.audio_path);
                                AudioRecorder.setOnInfoListener(
                                            new MediaRecorder.OnInfoListener() {
                                                @Override
                                                public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                                                    if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED){
                                                        AudioRecorder.stop();
                                                        AudioRecorder.release();
                                                        AudioRecorder = null;
                                                        Config.custom_toast(activity, getResources().getString(R.string.audio_ok), true);
                                                        Config.custom_toast(activity, "Audio registrato con successo!", true);
                                                        config();
                                                        rec.setText(getResources().getString(R.string.audio_rec));
                                                        chrono.stop();
                                                        timer.cancel();
                                                        isRecording = false;
                                                    }

                                                }
                                            }
                                );

                                    // If prepare or start fails, the recorder is freed, the buttons
                                    // are restored and the UI does not switch to the recording state.
                                    try {
                                        AudioRecorder.prepare();
                                        AudioRecorder.start();
                                    } catch (IOException | IllegalStateException e) {
                                        e.printStackTrace();
                                        AudioRecorder.release();
                                        AudioRecorder = null;
                                        config();
                                        Config.custom_toast(activity, "Impossibile avviare la registrazione", false);
                                        return;
                                    }

                                // The chronometer is only used as a text label here; its text
                                // shows the full limit until the first timer callback, and elapsed
                                // restarts at zero.
                                chrono.setText(String.valueOf(DURATION_LIMIT));
                                elapsed = 0;
                                timer.start();
                                rec.setText(getResources().getString(R.string.audio_stop));
                                // Set only after start() succeeded, so a failed start leaves the
                                // screen in its idle state.
                                isRecording = true;
                            } else {
                                // end recording
                                if (AudioRecorder != null) {
                                    boolean tooShort=false;
                                    try{
                                        AudioRecorder.stop();
                                    }
                                    catch(Exception e){
                                        Config.custom_toast(activity, "Attenzione, registrazione troppo breve", false);
                                        tooShort = true;
                                    }
                                    AudioRecorder.release();
                                    AudioRecorder = null;
                                    if(!tooShort){
                                        Config.custom_toast(activity, "Audio registrato con successo!", true);
                                        // config() runs only when the file was finalized; after a
                                        // too-short take, play and delete stay disabled from the
                                        // start branch.
                                        config();
                                    }
                                    rec.setText(getResources().getString(R.string.audio_rec));
                                    chrono.stop();
                                    timer.cancel();
                                    isRecording = false;
                                }
                            }
                        }
                    }
                }
        );

    }

    @Override
    public void onPause() {

        // Leaving the screen mid-recording discards the take: any stop() failure is ignored, then
        // the partial file is erased and the buttons reset.
        if (isRecording) {
            try {
                AudioRecorder.stop();
            } catch (Exception e) {
                // too short a recording: nothing to keep, the file is erased below anyway
            }
            AudioRecorder.release();
            AudioRecorder = null;
            chrono.stop();
            timer.cancel();
            isRecording = false;
            project.eraseAudio();
            config();
            rec.setText(getResources().getString(R.string.audio_rec));
        }

        super.onPause();
    }

    @Override
    public void onDestroy(){

        // onPause normally runs first and clears isRecording, so this branch only tears down when
        // that has not happened.
        if (isRecording) {
            AudioRecorder.stop();
            AudioRecorder.release();
            AudioRecorder = null;
            chrono.stop();
            timer.cancel();
            isRecording = false;
        }
        super.onDestroy();
    }



    /**
     * With audio present it enables play and delete and relabels rec, leaving the progress bar as
     * it was. Without audio it disables both buttons, empties the progress bar and shows the full
     * minute as "01:00".
     */
    void config(){
        if(project.audioExists()){
            play.setAlpha(1f);play.setEnabled(true);
            delete.setAlpha(1f);delete.setEnabled(true);
            rec.setText("registra nuovo audio");
        }else{
            play.setAlpha(0.5f);play.setEnabled(false);
            delete.setAlpha(0.5f);delete.setEnabled(false);
            progress.setProgress(0);
            chrono.setText("01:00");
        }
    }
}
