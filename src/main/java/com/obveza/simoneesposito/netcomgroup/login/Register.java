/*
 * Registers a new account. A tap on Register checks the form locally, and only a valid form opens
 * Alert_Consent with request code 777. When that screen returns RESULT_OK and a connection is
 * present, ProcessRegister reads the fields and calls UserFunctions.registerUser in the
 * background. On success it copies the returned user record into Config's static fields, opens
 * Profile and finishes. Error codes 2 and 3 in the reply produce specific toasts.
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obveza.simoneesposito.netcomgroup.Config;
import com.obveza.simoneesposito.netcomgroup.MainActivity;
import com.obveza.simoneesposito.netcomgroup.R;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Consent;
import com.obveza.simoneesposito.netcomgroup.library.UserFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {

    /**
     * Set in onCreate and shared by the click listener and the task for toasts and intents.
     */
    Activity activity;
    EditText inputFirstName,inputLastName,inputUsername,inputEmail,inputPassword,confirmPassword;
    Button btnRegister;

    // JSON Response node names
    String KEY_SUCCESS = "success";
    /**
     * Field names inside the nested "user" object of the reply; they are copied one by one into
     * Config.
     */
    String KEY_UID = "uid";
    String KEY_FIRSTNAME = "fname";
    String KEY_LASTNAME = "lname";
    String KEY_USERNAME = "uname";
    String KEY_EMAIL = "email";
    String KEY_CREATED_AT = "created_at";
    String KEY_ERROR = "error";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        activity = this;

        Typeface tf=Typeface.createFromAsset(this.getAssets(),"fonts/OpenSans-Regular.ttf");
        TextView textt1 =(TextView)findViewById(R.id.textView8);
            textt1.setTypeface(tf);

        inputFirstName = (EditText) findViewById(R.id.fname);
        inputLastName = (EditText) findViewById(R.id.lname);
        inputUsername = (EditText) findViewById(R.id.uname);
        inputEmail = (EditText) findViewById(R.id.email);
        inputPassword = (EditText) findViewById(R.id.pword);
        confirmPassword = (EditText) findViewById(R.id.pword_confirm);
        btnRegister = (Button) findViewById(R.id.register);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Username and confirmation are left out of this emptiness test; the confirmation
                // is only compared with the password further down.
                if(!(inputPassword.getText().toString().equals("")) && !(inputFirstName.getText().toString().equals("")) &&
                        !(inputLastName.getText().toString().equals("")) && !(inputEmail.getText().toString().equals(""))){
                    // The check > 4 means at least five characters: "abcd" (length 4) is refused
                    // and "abcde" passes.
                    if (inputPassword.getText().toString().length() > 4) {
                        if (inputPassword.getText().toString().equals(confirmPassword.getText().toString())) {

                            // Nothing is sent here. Registration waits for the consent screen's
                            // result in onActivityResult.
                            Intent intent = new Intent(activity, Alert_Consent.class);
                            startActivityForResult(intent,777);

                        } else {
                            Config.custom_toast(activity,getResources().getString(R.string.pass_not_match),true);
                        }
                    } else {
                        Config.custom_toast(activity, getResources().getString(R.string.pass_5_char), true);
                    }
                } else {
                    Config.custom_toast(activity,getResources().getString(R.string.fill_all),true);
                }
            }
        });

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent){
        // The request code is not checked, so any result with RESULT_OK starts registration. 777
        // is the only request this class starts.
        if(resultCode == RESULT_OK){
            if (MainActivity.connectionOK()) {
                new ProcessRegister().execute();
            } else {
                Log.e("REGISTER", "no connection");
            }
        }
    }

    /**
     * Async Task that sends the registration data and handles the JSON response.
     **/
    private class ProcessRegister extends AsyncTask<String, String, JSONObject> {


        private ProgressDialog pDialog;
        String fname,lname,uname,email,password;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Looks up the same ids that onCreate already bound, so these fields point to the same
            // views.
            inputUsername = (EditText) findViewById(R.id.uname);
            inputPassword= (EditText) findViewById(R.id.pword);

            fname=inputFirstName.getText().toString();
            lname =inputLastName.getText().toString();
            email =inputEmail.getText().toString();
            // uname is filled from the email field, so registerUser receives the email text both
            // as email and as username.
            uname=inputEmail.getText().toString();
            password=inputPassword.getText().toString();

            pDialog = new ProgressDialog(Register.this);
            pDialog.setTitle("");
            pDialog.setMessage(getResources().getString(R.string.wait));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... args) {

            UserFunctions userFunction = new UserFunctions();
            // The argument order is fname, lname, email, uname, password; the values were captured
            // on the UI thread in onPreExecute.
            JSONObject json = userFunction.registerUser(fname, lname, email, uname, password);
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            try {

                if (json.getString(KEY_SUCCESS) != null) {
                    String res = json.getString(KEY_SUCCESS);

                    String red = json.getString(KEY_ERROR);

                    // Example: {"success":"1","error":"0","user":{...}} stores the user and opens
                    // Profile. {"success":"0","error":"2"} reports an existing user, and error 3
                    // an invalid email. Any other code matches none of these branches.
                    if(Integer.parseInt(res) == 1){
                        pDialog.setTitle("");
                        pDialog.setMessage(getResources().getString(R.string.wait));

                        Config.custom_toast(activity,"Complimenti, la tua registrazione è avvenuta con Successo!\nTi è stata inviata una mail di verifica per l'attivazione dell'account",false);

                        // Store user details in Config

                        JSONObject json_user = json.getJSONObject("user");

                        // These statics are what Profile shows next, so they must be set before it
                        // is started.
                        Config.FIRST_NAME = json_user.getString(KEY_FIRSTNAME);
                        Config.SECOND_NAME = json_user.getString(KEY_LASTNAME);
                        Config.EMAIL = json_user.getString(KEY_EMAIL);
                        Config.USERNAME = json_user.getString(KEY_USERNAME);
                        Config.user_UID = json_user.getString(KEY_UID);
                        Config.CREATED_AT = json_user.getString(KEY_CREATED_AT);

                        Intent dashboard = new Intent(getApplicationContext(), Profile.class);
                        // If Profile is already in the back stack, CLEAR_TOP removes the
                        // activities above it. The finish below then removes Register, so Back
                        // cannot return to the form.
                        dashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        pDialog.dismiss();
                        startActivity(dashboard);
                        finish();
                    }
                    else if (Integer.parseInt(red) == 2){
                        pDialog.dismiss();
                        Config.custom_toast(activity, getResources().getString(R.string.user_exists),true);

                    } else if (Integer.parseInt(red) == 3){
                        //faile email invalid
                        pDialog.dismiss();
                        Config.custom_toast(activity, getResources().getString(R.string.email_invalid),true);
                    }
                } else {
                    pDialog.dismiss();
                    Config.custom_toast(activity,getResources().getString(R.string.reg_error),true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }
}
