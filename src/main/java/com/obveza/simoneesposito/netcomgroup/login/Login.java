/*
 * Signs a user in with email and password and hands the session to MainActivity. The register and
 * password reset buttons open their screens and close this one. The login button refuses empty
 * fields. Then ProcessLogin captures both fields on the UI thread and sends them, with the app's
 * version code, through UserFunctions.loginUser. On success it stores the credentials in
 * MainActivity's preferences and in Config, then restarts MainActivity; any other answer shows a
 * wrong-credentials toast and the screen stays open.
 */
package com.obveza.simoneesposito.netcomgroup.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
 * Accesso con email e password. Se il server le accetta, le credenziali vengono salvate dove
 * MainActivity le cerca e MainActivity riparte, completando l'accesso con il suo AutoLogin.
 */
public class Login extends AppCompatActivity {

    Activity activity;
    EditText inputEmail, inputPassword;
    Button btnLogin, btnRegister, btnPassReset;

    private static String KEY_SUCCESS = "success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        activity = this;

        inputEmail = (EditText) findViewById(R.id.email);
        inputPassword = (EditText) findViewById(R.id.pword);
        btnLogin = (Button) findViewById(R.id.login);
        btnRegister = (Button) findViewById(R.id.register);
        btnPassReset = (Button) findViewById(R.id.passres);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(activity, Register.class));
                // finish drops the sign-in screen, so going back from Register does not return
                // here.
                finish();
            }
        });

        btnPassReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(activity, PasswordReset.class));
                finish();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Only emptiness is checked here; unlike registration there is no length rule, and
                // validity is decided by the server's answer.
                if (inputEmail.getText().toString().equals("") || inputPassword.getText().toString().equals("")) {
                    Config.custom_toast(activity, getResources().getString(R.string.fill_all), true);
                } else if (MainActivity.connectionOK()) {
                    new ProcessLogin().execute();
                } else {
                    // Without a connection nothing is shown to the user, only logged.
                    Log.e("LOGIN", "no connection");
                }
            }
        });
    }

    /**
     * Async Task che verifica le credenziali sul server.
     **/
    private class ProcessLogin extends AsyncTask<String, String, JSONObject> {

        private ProgressDialog pDialog;
        String email, password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Read on the UI thread before doInBackground starts, so the values sent are those
            // present at the press.
            email = inputEmail.getText().toString();
            password = inputPassword.getText().toString();

            pDialog = new ProgressDialog(Login.this);
            pDialog.setTitle("");
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {
            // Stays null when the package lookup fails, and loginUser sends it as it is.
            String versionCode = null;
            try {
                versionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            return new UserFunctions().loginUser(email, password, versionCode);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            pDialog.dismiss();
            try {
                // A null json, from any network or parse error in UserFunctions, gets the same
                // toast as wrong credentials.
                if (json != null && Integer.parseInt(json.getString(KEY_SUCCESS)) == 1) {
                    // MainActivity reads the credentials from its own preferences at start
                    SharedPreferences.Editor ed = getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE).edit();
                    ed.putString(getString(R.string.SAVED_MAIL), email);
                    ed.putString(getString(R.string.SAVED_PASSWORD), password);
                    ed.apply();
                    Config.EMAIL = email;
                    Config.PASSWORD = password;

                    Intent main = new Intent(getApplicationContext(), MainActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP an existing MainActivity in the task is brought
                    // back with the activities above it cleared, so it starts again and reads the
                    // saved credentials.
                    main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                    finish();
                } else {
                    Config.custom_toast(activity, getResources().getString(R.string.wr_us_ps), true);
                }
            } catch (JSONException e) {
                // A missing success key lands here; the trace is printed and the user sees no
                // message, with the dialog already dismissed.
                e.printStackTrace();
            }
        }
    }
}
