/*
 * Sends the media of one stored project to the upload URL as multipart posts, then closes itself.
 * onCreate finds the project from the int extra "ID" through Config.getProjectFromID and sets up
 * the single button. The first press, with a project and a working connection, starts
 * UploadProjectToServer and relabels the button. A later press, or any press without a project,
 * finishes the activity. The task posts video, then audio, then text, one request per file, and
 * feeds progress to the bar through totalSize. On completion it writes the last server answer into
 * the project and finishes whatever the outcome.
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.upload.AndroidMultiPartEntity;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Invia al server i media (video, audio, testo) del progetto nello slot "ID". Chiude senza
 * RESULT_OK: Project_manager leggerebbe RESULT_OK come una creazione di progetto fallita.
 */
public class Alert_UPprojectActivity extends Activity
{
    private TextView txtPercentage;
    private Button btnUpload;
    private ProgressBar progressBar;
    private TextView log_upload;
    Activity activity;

    /**
     * Slot number from the "ID" extra, 0 when absent; it selects the project and is also sent as
     * project_id with every file.
     */
    int ID;
    Config.Project project;
    /**
     * Byte length of the entity being sent, set before each request and read by the progress
     * listener to turn bytes written into a percentage.
     */
    long totalSize = 0;
    /**
     * Set once the task is started, so a later press finishes the activity instead of starting a
     * second upload.
     */
    boolean Uploaded    = false;
    /**
     * Written by the background task and read in onPostExecute on the UI thread.
     */
    boolean OK_UP       = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_upload);
        txtPercentage   = (TextView) findViewById(R.id.txtPercentage);
        btnUpload       = (Button) findViewById(R.id.buttonUpload);
        progressBar     = (ProgressBar) findViewById(R.id.progressBar);
        log_upload      = (TextView) findViewById(R.id.upload_log);
        activity        = this;

        ID = getIntent().getIntExtra("ID", 0);
        // project stays null when no slot matches; the name is then not shown and the button only
        // closes the activity.
        project = Config.getProjectFromID(ID);
        if (project != null)
            log_upload.setText(project.getName());

        btnUpload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(!Uploaded && project != null)
                {
                    // Without a connection there is only a toast and a log line; Uploaded stays
                    // false, so the user can press again.
                    if(MainActivity.connectionOK())
                    {
                        new UploadProjectToServer().execute();
                        Uploaded = true;
                        btnUpload.setText("Indietro");
                    }
                    else
                    {
                        Config.custom_toast(Alert_UPprojectActivity.this, "Assicurati di avere una connessione ad internet funzionante", true);
                        Log.e("UP_Project","no connection");
                    }
                }
                else
                    Alert_UPprojectActivity.this.finish();
            }
        });
    }

    private class UploadProjectToServer extends AsyncTask<Void, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            progressBar.setProgress(0);
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // The bar is made visible with the first progress value.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress[0]);
            txtPercentage.setText(progress[0] + "%");
        }

        /**
         * One request per media file; returns the project's data string of the last answer.
         * OK_UP stays true only when the server accepted every media.
         */
        @Override
        protected String doInBackground(Void... params)
        {
            String dataString = null;
            // Starting from true lets any failing uploadFile clear it. If video fails and text
            // succeeds, dataString holds the text answer but OK_UP is false, and an error is
            // reported.
            OK_UP = true;
            // Each present media overwrites dataString, so the result is the answer to the last
            // file sent; with no media it stays null.
            if (project.videoExists())
                dataString = uploadFile(Config.VIDEO_KIND, project.video_path);
            if (project.audioExists())
                dataString = uploadFile(Config.AUDIO_KIND, project.audio_path);
            if (project.textExists())
                dataString = uploadFile(Config.TEXT_KIND, project.text_path);
            return dataString;
        }

        /**
         * Posts one file with its kind, the user UID, the project name and the slot. Returns the
         * "Prj" string when the status is 200 and success is 1; any other outcome clears OK_UP and
         * returns null.
         */
        private String uploadFile(String kind, String path)
        {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Config.uploadURL);
            try
            {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity(new AndroidMultiPartEntity.ProgressListener()
                {
                    @Override
                    public void transferred(long num)
                    {
                        // num is the bytes written so far. For example, 512 of 2048 gives 0.25 *
                        // 100 = 25; the float division keeps the fraction before the cast to int.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });
                entity.addPart("kind", new StringBody(kind));
                entity.addPart("unique_id", new StringBody(Config.user_UID));
                entity.addPart("project_name", new StringBody(project.getName()));
                entity.addPart("project_id", new StringBody(String.valueOf(ID)));
                entity.addPart("file", new FileBody(new File(path)));

                // Measured after every part is added, so the length covers all fields and the file
                // before execute starts reporting.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200)
                {
                    JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
                    if (json.getInt("success") == 1)
                        return json.getString("Prj");
                }
            }
            catch (IOException | JSONException | NullPointerException e) {Log.e("UPLOAD", e.toString());}
            // Reached on a non-200 status, on a success other than 1, or on any caught exception,
            // including a missing "success" or "Prj" key.
            OK_UP = false;
            return null;
        }

        @Override
        protected void onPostExecute(String dataString)
        {
            // Both checks are needed, because dataString can be non-null while an earlier file
            // failed.
            if(OK_UP && dataString != null)
            {
                // the project now carries the PID and the sent media, as the server keeps them
                project.setDataFromString(dataString);
                log_upload.setText("Grazie! il tuo progetto è stato inviato con successo");
                Config.custom_toast(activity, "l'upload è andato a buon fine, grazie!", true);
            }
            else
                Config.custom_toast(activity, "siamo spiacenti, c'è stato un errore nell'upload", true);
            super.onPostExecute(dataString);
            // The activity closes on success and on failure alike, leaving only the toast.
            Alert_UPprojectActivity.this.finish();
        }
    }
}
