/*
 * Uploads one local media file as a multipart POST to Config.FILE_UPLOAD_URL and shows its
 * progress on a dialog-styled screen. The first button press checks MainActivity.connectionOK,
 * starts UploadFileToServer and turns the button into a back button. UploadFileToServer builds the
 * body from the kind extra, Config.user_UID and the file path for that kind. It reports
 * percentages through onProgressUpdate, then shows the outcome and closes the activity. NetCheck
 * and ProcessCheckup form a separate chain started by NetAsync: a connectivity probe gates a JSON
 * evaluation that maps logcode values to the text kept in response.
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.upload.AndroidMultiPartEntity;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert_UPcurriculum extends Activity
{
    private TextView txtPercentage;
    private Button btnUpload;
    private Button btnUndo;
    private ProgressBar progressBar;
    private TextView log_upload;
    Activity activity;

    int ID;
    String kind_received;
    /**
     * Byte length of the whole multipart body; it is written on the background thread before the
     * request and read by the progress listener as the divisor.
     */
    long totalSize = 0;
    private static final String TAG = MainActivity.class.getSimpleName();
    private static String KEY_SUCCESS = "success";
    private static String KEY_LOGCODE = "logcode";
    private String logcode      = "00";
    /**
     * Shown in log_upload after a successful upload in place of the server body; ProcessCheckup
     * may replace it with a message chosen by logcode.
     */
    private String response     = "Grazie! il tuo file è stato caricato con successo";
    /**
     * Uploaded becomes true as soon as the task starts, which turns later presses into a plain
     * close. OK_UP is set only after an HTTP 200 body was read, and it picks the message in
     * onPostExecute.
     */
    boolean Uploaded    = false;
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

        btnUpload.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Once an upload has started, any press only finishes the activity, so this button
                // starts at most one UploadFileToServer per screen.
                if(!Uploaded)
                {
                    if(MainActivity.connectionOK())
                    {
                        new UploadFileToServer().execute();
                        Uploaded = true;
                        btnUpload.setText("Indietro");
                    }
                    else
                    {
                        // Uploaded stays false here, so the user can press again once a connection
                        // is available.
                        Config.custom_toast(Alert_UPcurriculum.this, "Assicurati di avere una connessione ad internet funzionante", true);
                        Log.e("UP_Curriculum","no connection");
                    }
                }
                else
                    Alert_UPcurriculum.this.finish();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the OK button, whose listener adds nothing to the
     * dialog's own dismissal, is the only way to close it.
     */
    private void showAlert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setTitle("Risposta dai server:").setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id)
                            {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void NetAsync(View view)
    {
        // Starts the connectivity probe; ProcessCheckup runs only if the probe reports success.
        new NetCheck().execute();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        getPreferences(MODE_PRIVATE).edit();
    }

    private class ProcessCheckup extends AsyncTask<String, String, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... args)
        {
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject json)
        {
            // no result to evaluate
            if (json == null)
                return;
            try
            {
                if (json.getString(KEY_SUCCESS) != null)
                {
                    String res = json.getString(KEY_SUCCESS);
                    // Only a success value that parses to 1 goes on to the logcode mapping.
                    if(Integer.parseInt(res) == 1)
                    {
                        // Code 0 keeps the default thank-you text. Codes 1, 2 and 3 pick a prompt
                        // to replace an existing video, audio or text project, 5 picks a prompt to
                        // update a curriculum, and 00 picks an error text. Code 4 or any other
                        // code leaves response unchanged. Example: logcode 2 selects the
                        // audio-project prompt.
                        if(!logcode.equals("0"))
                        {
                            if(logcode.equals("1"))
                                response = "è già stato caricato un progetto video, vuoi sostituirlo con questo progetto?";
                            else if(logcode.equals("2"))
                                response = "è già stato caricato un progetto audio, vuoi sostituirlo con questo progetto?";
                            else if(logcode.equals("3"))
                                response = "è già stato caricato un progetto testo, vuoi sostituirlo con questo progetto?";
                            else if(!logcode.equals("4"))
                                if(logcode.equals("5"))
                                    response = "è già stato caricato un curriculum, vuoi aggiornarlo?";
                                else if(logcode.equals("00"))
                                    response = "Siamo spiacenti, c'è stato un errore nell'upload";
                        }
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    private class NetCheck extends AsyncTask<String,String,Boolean>
    {
        private ProgressDialog nDialog;

        @Override
        protected Boolean doInBackground(String... args)
        {
            // Returns true only when an active network is connected and a request to a fixed
            // public URL answers 200. The connect attempt is limited to 3000 ms, and any I/O error
            // or other status code yields false.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected())
            {
                try
                {
                    URL url = new URL("http://www.google.com");
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    boolean ok = urlc.getResponseCode() == 200;
                    urlc.disconnect();
                    return ok;
                }
                catch (MalformedURLException e1)    {e1.printStackTrace();}
                catch (IOException e)               {e.printStackTrace();}
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean connected)
        {
            // Both returns in doInBackground are plain booleans, so the unboxing here always gets
            // true or false.
            if(connected)
                new ProcessCheckup().execute();
            else
                Toast.makeText(getApplicationContext(), "Errore nella connessione internet", Toast.LENGTH_SHORT).show();
        }
    }

    private class UploadFileToServer extends AsyncTask<Void, Integer, String>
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
            // The bar is made visible on the first update, and each update also writes the
            // percentage text.
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress[0]);
            txtPercentage.setText(progress[0] + "%");
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return uploadFile();
        }

        private String uploadFile()
        {
            String responseString = null;

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(Config.FILE_UPLOAD_URL);

            try
            {
                AndroidMultiPartEntity entity = new AndroidMultiPartEntity( new AndroidMultiPartEntity.ProgressListener()
                {
                    @Override
                    public void transferred(long num)
                    {
                        // Percentage of body bytes written so far. With totalSize 2000 and num
                        // 500, 500/2000*100 gives 25. The float cast avoids integer division,
                        // which would give 0 until the last byte.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });

                // The kind extra both labels the upload and chooses the local file path through
                // Config.getMediaPath.
                kind_received = getIntent().getStringExtra("kind");
                entity.addPart("kind", new StringBody(kind_received));
                entity.addPart("unique_id", new StringBody(Config.user_UID));
                Log.d("UPLOAD",Config.getMediaPath(ID, kind_received)+" ");
                File sourceFile = new File(Config.getMediaPath(ID, kind_received));
                entity.addPart("file", new FileBody(sourceFile));

                // Must be set before execute, because the listener above divides by it while the
                // body is being written.
                totalSize = entity.getContentLength();
                httppost.setEntity(entity);

                HttpResponse response = httpclient.execute(httppost);
                HttpEntity r_entity = response.getEntity();

                int statusCode = response.getStatusLine().getStatusCode();
                // Only status 200 marks success, and only then is the reply body read as the
                // result; any other status produces a message carrying the code.
                if (statusCode == 200)
                {
                    responseString = EntityUtils.toString(r_entity);
                    OK_UP = true;
                }
                else
                    responseString = "Error occurred! Http Status Code: "+ statusCode;
            }
            catch (IOException | NullPointerException e) {responseString = e.toString();Log.e("UPLOAD",responseString);}

            return responseString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // On success the fixed response text is shown instead of the server body held in
            // result.
            log_upload.setText(OK_UP ? response : result);
            if(OK_UP)
                Config.custom_toast(activity, "l'upload è andato a buon fine, grazie!", true);
            else
                Config.custom_toast(activity, "siamo spiacenti, c'è stato un errore nell'upload", true);
            super.onPostExecute(result);
            // The activity closes as soon as the task ends, whatever the outcome.
            Alert_UPcurriculum.this.finish();
        }
    }
}
