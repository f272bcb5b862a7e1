/*
 * Checks a mail password by posting it, with the address in Config.EMAIL, to a fixed webmail login
 * URL and treating a reply that contains sessionid as correct. The activity runs in one of two
 * modes. If a JUST_CHECK extra is present, its value is checked silently behind a progress dialog.
 * Otherwise a dialog layout collects the password and, on success, stores it in the default
 * SharedPreferences. Both modes run the background PassCheck task. On success they return
 * RESULT_OK with result set to correct and next carrying the caller's content extra.
 */
package com.obveza.simoneesposito.netcomgroup.alerts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Alert_SetPassword extends Activity
{
    // VARIABLES
    Button button;
    TextView input_password;
    Activity  activity = this;
    ProgressDialog pDialog;
    /**
     * Set to true only in the extra-driven mode; PassCheck reads it after the request to decide
     * whether to save the password and whether to close on failure.
     */
    Boolean just_check = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The JUST_CHECK extra selects the silent mode: it carries the password itself, so no
        // layout is inflated and the activity only hosts the progress dialog. If the extra is
        // present but null, neither mode runs and no content view is set.
        if(getIntent() != null && getIntent().getExtras().containsKey("JUST_CHECK"))
        {
            Log.d("SET_PASSWORD","just_check");
            String just_check_pass = getIntent().getExtras().getString("JUST_CHECK");
            if(just_check_pass != null)
            {
                pDialog = new ProgressDialog(this);
                pDialog.setTitle("");
                pDialog.setMessage(getResources().getString(R.string.wait));
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(true);
                pDialog.show();
                // Set before the task starts so onPostExecute skips saving; in this mode
                // input_password is never assigned, and the save branch that reads it is skipped.
                just_check = true;
                if(MainActivity.connectionOK())
                {
                    Log.d("PASSWORD_CHECK","executing... (just check)");
                    new Alert_SetPassword.PassCheck().execute(just_check_pass);
                }
                else
                {
                    Config.custom_toast(activity, "Devi avere una connessione internet funzionante per accedere alle mail", false);
                    if(pDialog != null)
                        pDialog.dismiss();
                    // Without a connection the silent mode ends at once with no result set.
                    finish();
                }
            }
        }
        else
        {
            Log.d("SET_PASSWORD","show_dialog");
            // Must come before setContentView, which is why the title bar is removed only in the
            // dialog mode.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.alert_set_password);
            input_password = (EditText) findViewById(R.id.input_title);
            button = (Button) findViewById(R.id.ok_button);

            //-------------------------------- FONT -----------------//
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
            TextView main_title     = (TextView) findViewById(R.id.give_project_title);
            main_title.setTypeface(font);
            //----------------------------- END FONT -----------------//

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Log.d("SET_PASSWORD","starting");
                    // Only an exactly empty string is rejected; whitespace-only input passes and
                    // is sent as is.
                    if(input_password.getText().toString().equals(""))
                        Config.custom_toast(activity, "Il campo Password non può essere vuoto",true);
                    else
                    {
                        pDialog = new ProgressDialog(Alert_SetPassword.this);
                        pDialog.setTitle("");
                        pDialog.setMessage(getResources().getString(R.string.wait));
                        pDialog.setIndeterminate(false);
                        pDialog.setCancelable(true);
                        pDialog.show();
                        if(MainActivity.connectionOK())
                        {
                            Log.d("PASSWORD_CHECK","executing...");
                            new Alert_SetPassword.PassCheck().execute(input_password.getText().toString());
                        }
                        else
                        {
                            Config.custom_toast(activity, "Devi avere una connessione internet funzionante per permetterci di controllare la tua password", false);
                            // In dialog mode the activity stays open after this, so the user can
                            // press OK again once online.
                            if(pDialog != null)
                                pDialog.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the password as a form login on a background thread and returns the raw reply body, or
     * null when the request was skipped or failed; all UI handling happens on the main thread in
     * onPostExecute.
     */
    private class PassCheck extends AsyncTask<String, String, String>
    {
        String resString;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d("PASSWORD_CHECK","preparing...");
        }

        @Override
        protected String doInBackground(String... params)
        {
            Log.d("PASSWORD_CHECK","background task...");
            String password = params[0];

            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost("https://webmail.aruba.it/authenticate.php");
            // The request is sent only when a password is given and Config.EMAIL is set and
            // contains the fixed domain text. Otherwise resString keeps its null default and the
            // check counts as failed.
            if(password != null && Config.EMAIL != null && Config.EMAIL.contains("company.example"))
            {
                try
                {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
                    nameValuePairs.add(new BasicNameValuePair("lang",       "it"));
                    nameValuePairs.add(new BasicNameValuePair("login",      Config.EMAIL));
                    nameValuePairs.add(new BasicNameValuePair("login_way",  "optimized"));
                    nameValuePairs.add(new BasicNameValuePair("password",   password));
                    nameValuePairs.add(new BasicNameValuePair("service",    "leggera"));
                    nameValuePairs.add(new BasicNameValuePair("theme",      ""));
                    nameValuePairs.add(new BasicNameValuePair("USEHTMLTPL", ""));
                    // The seven pairs are sent URL-encoded as the form body; the login is taken
                    // from Config.EMAIL, so callers supply only the password.
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    HttpResponse response = httpclient.execute(httpPost);

                    HttpEntity entity       = response.getEntity();
                    InputStream inputStream = entity.getContent();

                    // The reply is decoded as ISO-8859-1 and rebuilt line by line with a newline
                    // after each line, which is enough for the substring test in onPostExecute.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                    StringBuilder sb = new StringBuilder();

                    String line = null;
                    while ((line = reader.readLine()) != null)sb.append(line + "\n");
                    reader.close();
                    resString = sb.toString();
                }
                catch (IOException e) {e.printStackTrace();resString=null;}
            }
            else
                Log.e("PASSWORD_CHECK","pass set: " + (password != null) + "\nmail:"+Config.EMAIL+"\nncg:"+ (Config.EMAIL != null && Config.EMAIL.contains("company.example")));
            // Runs in both branches, so the client's connections are released even when no request
            // was sent.
            httpclient.getConnectionManager().shutdown();

            return resString;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if(pDialog != null)
                pDialog.dismiss();

            Log.d("PASSWORD_CHECK", resString != null ? "response received" : "no response");

            // Success is judged only by the body containing sessionid; the HTTP status is not
            // read. Example: a body with sessionid=abc passes, while a null or empty body fails.
            if(resString != null && resString.contains("sessionid"))
            {
                // In dialog mode the typed text is stored under the SAVED_PASSWORD_MAIL string
                // key; apply writes it asynchronously.
                if(!just_check)
                {//save pass
                    SharedPreferences prefs       = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString(getString(R.string.SAVED_PASSWORD_MAIL), input_password.getText().toString());
                    edit.apply();
                }
                //successfull !!
                Intent intent = new Intent();
                intent.putExtra("result", "correct");
                // The caller's content extra is returned unchanged under the key next; if it is
                // missing, next is null.
                intent.putExtra("next", getIntent().getExtras().getString("content"));
                setResult(RESULT_OK, intent);
                finish();
            }
            else
            {
                Config.custom_toast(activity, "Siamo spiacenti c'è stato un errore, verifica che la password sia corretta", true);
                // A failed silent check closes the activity with no result, while a failed dialog
                // check leaves the form open for another try.
                if(just_check)
                    finish();
            }
        }
    }
}
