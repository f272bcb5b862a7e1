/*
 * Lets a user request a password reset by email. The typed address is sent through
 * UserFunctions.forPass on a background thread, and the server's answer is shown in a custom
 * toast. The reset button and the Enter key both start the same ProcessReset task, but only when
 * MainActivity.connectionOK() reports a connection. The task reads the email text on the UI thread
 * in onPreExecute, makes the network call in doInBackground, and handles the JSON reply and the
 * progress dialog in onPostExecute. A second button opens the Login screen and closes this one.
 */
package com.obveza.simoneesposito.netcomgroup.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReset extends AppCompatActivity {
    EditText email;
    Button resetpass;
    /**
     * Holds this instance so the anonymous listeners and the task can pass it to
     * Config.custom_toast.
     */
    Activity activity = this;
    /**
     * Keys read from the reset reply: success is 1 when the reset mail was sent, and error is 2
     * when the address is unknown.
     */
    private static String KEY_SUCCESS = "success";
    private static String KEY_ERROR = "error";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);

        Button bktolog = (Button) findViewById(R.id.bktolog);
        if (bktolog != null) {
            bktolog.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {

                    Intent myIntent = new Intent(v.getContext(), Login.class);
                    // Finishing right after starting Login removes this screen from the back
                    // stack. Request code 0 is never checked here, because this class has no
                    // onActivityResult.
                    startActivityForResult(myIntent, 0);
                    finish();
                }
            });
        }

        // The custom font is applied only to textView2; the other views keep the layout's font.
        Typeface tf=Typeface.createFromAsset(this.getAssets(),"fonts/OpenSans-Regular.ttf");
        TextView textt1 =(TextView)findViewById(R.id.textView2);
        textt1.setTypeface(tf);

        email= (EditText) findViewById(R.id.forpas);
        resetpass= (Button) findViewById(R.id.respass);

        resetpass.setOnClickListener(new View.OnClickListener() {
         public void onClick(View view) {
             // Without a connection nothing is sent, and the user sees no message; the only trace
             // is a log entry.
             if (MainActivity.connectionOK()) {
                 new ProcessReset().execute();
             } else {
                 Log.e("RESET_PASS", "no connection");
             }
         }
     });

        // Only sets the label of the keyboard's action key; the actual Enter handling is in the
        // key listener below.
        email.setImeActionLabel("resetta password", KeyEvent.KEYCODE_ENTER);
        email.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if (MainActivity.connectionOK()) {
                        new ProcessReset().execute();
                    } else {
                        Log.e("RESET_PASS", "no connection");
                    }

                    // Consuming the Enter key-down keeps it from reaching the EditText. Every
                    // other event, including the matching key-up, returns false and keeps its
                    // default handling.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Async Task that sends the password reset request and shows the result.
     **/
    private class ProcessReset extends AsyncTask<String, String, JSONObject> {


        /**
         * Each execution builds its own dialog, so repeated taps start separate tasks, each with
         * its own dialog.
         */
        private ProgressDialog pDialog;
        String forgotpassword;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The text is read here on the UI thread, because views must not be touched from
            // doInBackground.
            forgotpassword=(email.getText().toString());

            pDialog = new ProgressDialog(PasswordReset.this);
            pDialog.setTitle("");
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            // A cancelable dialog can be closed with Back, but the task keeps running and its
            // result is still shown.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            UserFunctions userFunctions = new UserFunctions();
            // Runs off the main thread; the reply is passed unchanged to onPostExecute.
            JSONObject json = userFunctions.forPass(forgotpassword);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // getString throws JSONException when the key is absent, so the null test never
                // takes the false branch; a missing key goes to the catch, which closes the dialog
                // and tells the failure.
                if (json.getString(KEY_SUCCESS) != null) {
                    String res = json.getString(KEY_SUCCESS);
                    // "error" is read even on success; a reply lacking it counts as error 0.
                    String red = json.optString(KEY_ERROR, "0");

                    // Example: {"success":"1"} shows the confirmation and closes the screen.
                    // {"success":"0","error":"2"} reports an unknown email. {"success":"0"} gives
                    // red = "0" and falls to the generic error.
                    if(Integer.parseInt(res) == 1){
                        pDialog.dismiss();
                        Config.custom_toast(activity,getResources().getString(R.string.confirm_mail),true);
                        // After a successful request the screen closes and the user returns to the
                        // activity that opened it.
                        PasswordReset.this.finish();
                    }
                    else if (Integer.parseInt(red) == 2){
                        pDialog.dismiss();
                        Config.custom_toast(activity, getResources().getString(R.string.email_not_exist), true);

                    }else {
                        pDialog.dismiss();
                        Config.custom_toast(activity, getResources().getString(R.string.ch_pass_err), true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                pDialog.dismiss();
                Config.custom_toast(activity, getResources().getString(R.string.ch_pass_err), true);
            }

        }

    }
}
