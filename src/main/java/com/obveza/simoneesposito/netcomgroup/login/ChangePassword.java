/*
 * Lets the signed-in user set a new password. The button checks the two fields locally, then
 * ProcessChange sends the new password for Config.EMAIL through UserFunctions.chgPass while a
 * progress dialog is shown. When the answer's success is 1, the password replaces Config.PASSWORD
 * and the copy saved in MainActivity's preferences, and the screen closes. Otherwise a toast
 * reports the error and the screen stays open.
 */
package com.obveza.simoneesposito.netcomgroup.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cambio della password dell'utente connesso, con gli stessi controlli locali della registrazione.
 */
public class ChangePassword extends AppCompatActivity {

    Activity activity;
    EditText newPassword, confirmPassword;
    Button btnChange;

    /**
     * Key of the answer field that must parse to 1 for a successful change.
     */
    private static String KEY_SUCCESS = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        activity = this;

        newPassword = (EditText) findViewById(R.id.newpass);
        confirmPassword = (EditText) findViewById(R.id.newpass_confirm);
        btnChange = (Button) findViewById(R.id.changepass);

        btnChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String pass = newPassword.getText().toString();
                // Checks run in order and stop at the first failure: empty field, then four
                // characters or fewer ("abcd" is refused, "abcde" passes), then a differing
                // confirmation.
                if (pass.equals("")) {
                    Config.custom_toast(activity, getResources().getString(R.string.fill_all), true);
                } else if (pass.length() <= 4) {
                    Config.custom_toast(activity, getResources().getString(R.string.pass_5_char), true);
                } else if (!pass.equals(confirmPassword.getText().toString())) {
                    Config.custom_toast(activity, getResources().getString(R.string.pass_not_match), true);
                } else if (MainActivity.connectionOK()) {
                    new ProcessChange().execute(pass);
                } else {
                    Log.e("CHANGE_PASS", "no connection");
                }
            }
        });
    }

    /**
     * Async Task che invia la nuova password per l'email dell'utente connesso.
     **/
    private class ProcessChange extends AsyncTask<String, String, JSONObject> {

        private ProgressDialog pDialog;
        /**
         * Kept from doInBackground so that onPostExecute saves exactly the value that was sent.
         */
        String newpas;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(ChangePassword.this);
            pDialog.setTitle("");
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            newpas = args[0];
            // Config.EMAIL is read when the task runs, not when the screen was opened.
            return new UserFunctions().chgPass(Config.EMAIL, newpas);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            pDialog.dismiss();
            try {
                // A null answer, which UserFunctions returns on any network or parse failure, gets
                // the error toast. A missing success key throws JSONException, which is only
                // printed, so the dialog closes without a message.
                if (json != null && Integer.parseInt(json.getString(KEY_SUCCESS)) == 1) {
                    // the next start signs in with the new password
                    Config.PASSWORD = newpas;
                    // Written to the preferences file named after MainActivity, the same file
                    // Login fills; apply saves it asynchronously.
                    SharedPreferences.Editor ed = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                    ed.putString(getString(R.string.SAVED_PASSWORD), newpas);
                    ed.apply();
                    Config.custom_toast(activity, getResources().getString(R.string.ch_pass_ok), true);
                    finish();
                } else {
                    Config.custom_toast(activity, getResources().getString(R.string.ch_pass_err), true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
