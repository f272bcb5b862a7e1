/*
 * Shows a fragment with two play/pause toggles: one for an internet radio stream played through
 * the MediaPlayer shared as MainActivity.player, and one for a video in a VideoView. Views are
 * looked up in onCreateView, and their listeners are wired in onActivityCreated, which the
 * framework calls afterwards, so the fields are already set. Each click first asks
 * MainActivity.isConnected(); when offline, playback is paused and a toast is shown. Starting the
 * radio hands the button and the activity's loading bar to StartRadio, which configures the shared
 * player, prepares it asynchronously and starts playback once preparation completes.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Fragment;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class WebRadio extends Fragment {

    /**
     * Variables initialise
     */
    static String TAG="WebRadio";
    /**
     * Root of the inflated layout, returned to the framework as this fragment's view.
     */
    View rootView;

    VideoView videostream;
    /**
     * playvideo toggles videostream, while webradio toggles the shared MainActivity.player.
     */
    Button playvideo, webradio;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to container itself.
        rootView = inflater.inflate(R.layout.activity_webradio, container, false);

        //OggettI
        videostream = (VideoView) rootView.findViewById(R.id.videoStream);
        playvideo = (Button) rootView.findViewById(R.id.button5);
        webradio = (Button) rootView.findViewById(R.id.button4);




        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //region Setta gli onclick delle due visualizzazioni

        //Audio
            webradio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Boolean connected=false;
                    // A failing connectivity check counts as offline, so the click falls through
                    // to the pause-and-toast branch below.
                    try{
                        connected= MainActivity.isConnected();
                    }catch(Exception ex)
                    {

                    }

                    if (connected) {
                        //controlla il playing
                        if (MainActivity.player.isPlaying() == false) {
                            // After a pause plus reset the player reports not playing, so each
                            // click in this state sets up the stream from scratch through a new
                            // StartRadio.
                            Log.d(TAG, "onClick: play");
                            try {
                                Log.d(TAG, "onClick: starting radio...");
                                //bottone
                                v.setBackground(getResources().getDrawable(R.mipmap.radiopause2));

                                // StartRadio reads its arguments by position: the button first,
                                // the ProgressBar second. The loading bar is looked up in the
                                // hosting activity, not in this fragment's layout.
                                new StartRadio().execute(v, getActivity().findViewById(R.id.loading_radio));
                            } catch (Exception ex) {
                                Log.e("AUDIOSTREAM", "errore nella riproduzione dell'audio");
                            }
                        } else {
                            Log.d(TAG, "onClick: pause");

                            MainActivity.player.pause();
                            // reset() returns the shared player to its idle state, which
                            // setDataSource in StartRadio requires, so the next click can start
                            // the stream again; a pause alone would leave the old source set.
                            MainActivity.player.reset();
                            //bottone
                            v.setBackground(getResources().getDrawable(R.mipmap.radioplayer2));
                        }
                    } else {

                        // Offline: the shared player is paused and reset the same way, and the
                        // button icon is left unchanged.
                        MainActivity.player.pause();
                        MainActivity.player.reset();

                        Config.custom_toast(getActivity(), "Assicurati di avere una connessione internet funzionante prima di avviare la web radio!", true);
                    }
                }

            });


        //Video
            videostream.setVideoURI(Uri.parse("https://ia600201.us.archive.org/22/items/ksnn_compilation_master_the_internet/ksnn_compilation_master_the_internet_512kb.mp4"));

            // The video source was set once above, so each click only toggles start and pause on
            // the same VideoView, and playback resumes where it was paused.
            playvideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Boolean connected = false;

                    try {
                        connected = MainActivity.isConnected();
                    } catch (Exception ex) {

                    }

                    if (connected) {
                        if (videostream.isPlaying() == false) {
                            Log.d(TAG, "onClick: play");
                            // The pause icon is shown while playing and the play icon while
                            // stopped; the radio button uses the same two drawables.
                            v.setBackground(getResources().getDrawable(R.mipmap.radiopause2));
                            videostream.start();

                        } else {
                            Log.d(TAG, "onClick: pause");
                            v.setBackground(getResources().getDrawable(R.mipmap.radioplayer2));
                            videostream.pause();
                        }
                    } else {
                        // Without a connection the video is paused and its button shows the play
                        // icon again, while its source stays set.
                        videostream.pause();
                        v.setBackground(getResources().getDrawable(R.mipmap.radioplayer2));
                        Config.custom_toast(getActivity(), "Assicurati di avere una connessione internet funzionante prima di avviare lo streaming!", true);
                    }
                }
            });

        //endregion
    }


    /**
     * Background task that configures MainActivity.player for the radio stream and calls
     * prepareAsync, so the task ends before the stream actually plays. It takes a Button and a
     * ProgressBar by position, which the player listeners show or hide once the stream starts or
     * fails. Being a static nested class, it holds no reference to the fragment.
     */
    public static class StartRadio extends AsyncTask<Object, Void, Void> {


        //prima di chiamare il  doinbackground lo fa questo
        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute: starting radio...");
            super.onPreExecute();
        }

        //inizia e ciclo asincrono
        @Override
        protected Void doInBackground(Object... objects) {
            Log.d(TAG, "doInBackground: start");

            //riorganizzo oggetti

            Button radio_button= (Button)objects[0];
            // Both views are captured by the listeners below, which run after this method has
            // returned.
            ProgressBar loading_radio= (ProgressBar)objects[1];

            String url = "http://203.0.113.10:8051";
            try {
                Log.d(TAG, "doInBackground: setting stream... " + url);
                // Stream type and data source can only be set while the player is idle, which is
                // why clicks reset it before launching this task; if setDataSource throws, the
                // catch below logs it and the player is left unprepared.
                MainActivity.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                MainActivity.player.setDataSource(url);

                MainActivity.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    // Called when MediaPlayer is ready
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        // Runs only after prepareAsync has finished: it starts playback, shows the
                        // button and hides the loading bar.
                        MainActivity.player.start();
                        Log.i(TAG, "onPrepared: radio started");
                        radio_button.setVisibility(View.VISIBLE);
                        loading_radio.setVisibility(View.GONE);
                    }
                });

                //OPERAZIONI

                MainActivity.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        //potrebbe essere necessario controllare i MediaError
                        MainActivity.player.stop();
                        Log.e(TAG, "player error");
                        radio_button.setVisibility(View.VISIBLE);

                        // Returning false tells MediaPlayer the error was not handled, so it then
                        // calls the completion listener if one is set.
                        return false;
                    }
                });

                // Returns at once; preparation continues inside the player and ends in onPrepared
                // or onError.
                MainActivity.player.prepareAsync(); // prepare async to not block main thread

                Log.d(TAG, "doInBackground: finished task");
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "doInBackground: error");
            }

            // Nothing is returned; the outcome is reported only through the listeners above.
            return null;
        }

        //finita l'esecuzione del task
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.d(TAG, "onPostExecute: ending task");
        }
    }
}
