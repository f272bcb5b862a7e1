/*
 * Runs the app's main screen: it hosts a single fragment container and a navigation drawer, swaps
 * content fragments on drawer clicks, restores a saved login and re-authenticates it in the
 * background, drives a radio play/pause button, and periodically toggles parts of the layout from
 * a server poll. State is shared through static fields of Config (credentials, user data, project
 * slots, visibility flags) and through two SharedPreferences stores, the activity-private one and
 * the default one, which savedata, resetdata and loaddata keep in step. onCreate fixes the order:
 * load saved data, choose the first fragment, start auto-login, refresh the user panel, wire the
 * buttons, start layout polling, then scan local project folders. Polling runs as a chain:
 * startDynamicConf repeats ServerSync, which hands off to GetWebTime, which calls
 * configDynamicLayout, which parses each tag with TAG.TAGreader and applies it through
 * setDynamicLayout.
 */
package com.obveza.simoneesposito.netcomgroup;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obveza.simoneesposito.netcomgroup.alerts.Alert_SetPassword;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_UPcurriculum;
import com.obveza.simoneesposito.netcomgroup.library.UserFunctions;
import com.obveza.simoneesposito.netcomgroup.login.ChangePassword;
import com.obveza.simoneesposito.netcomgroup.login.Login;
import com.obveza.simoneesposito.netcomgroup.login.Profile;
import com.obveza.simoneesposito.netcomgroup.mailclient.MailActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.net.time.TimeTCPClient;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Public so other code can reach it; most drawer actions hide it once the main content is
     * replaced.
     */
    public FloatingActionButton fab;
    /**
     * Set only when a MainContent is created in onCreate's normal branch or in onBackPressed;
     * stays null after a CV-upload or mail-notification start. setDynamicLayout dereferences it
     * for the radio and event cases, so callers guard on it first.
     */
    MainContent mainfragment;
    /**
     * Field names expected in the login JSON, read by AutoLogin.onPostExecute; KEY_SUCCESS is on
     * the top-level object and the rest are on its "user" object.
     */
    String KEY_SUCCESS = "success";
    String KEY_UID = "uid";
    String KEY_USERNAME = "uname";
    String KEY_FIRSTNAME = "fname";
    String KEY_LASTNAME = "lname";
    String KEY_EMAIL = "email";
    String KEY_CREATED_AT = "created_at";
    String KEY_VERIFIED = "verified";
    Button webradio_short;
    ProgressBar loading_radio;
    /**
     * Static, so every instance of this activity drives the same player. It is paused and then
     * reset to return it to the idle state whenever the radio is stopped.
     */
    static final MediaPlayer player = new MediaPlayer();
    /**
     * Lets the anonymous listeners and the AsyncTask inner classes reach this activity for toasts
     * and the package manager.
     */
    Activity activity = this;
    /**
     * Static flag; in this class it is only ever set to false, on a successful auto-login.
     */
    public static boolean isLogging = false;
    /**
     * Holds the polling thread created by startDynamicConf; it is null until then.
     */
    private Thread serviceThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Published before anything else runs so that other code reading Config.PRIVATEDIR sees
        // this app's internal files directory.
        Config.PRIVATEDIR = getFilesDir().getAbsolutePath();
        // Must come before the auto-login check: it fills Config.EMAIL, Config.PASSWORD and the
        // three project slots from the activity-private store, but not Config.VERIFIED.
        loaddata();//LOAD DATA FROM A PREVIOUS LOGIN
        /** SET INITIAL CONTENT */
        if(getIntent().getBooleanExtra("curr_upload", false)){
            /** (FROM UPLOADING CV PROCES) GO DIRECTLY TO LAVORA CON NOI CLASS */
            Lavora_con_noi lavora = new Lavora_con_noi();
            // CV-upload start: the work-with-us fragment is shown without a back stack entry and
            // mainfragment stays null, so layout polling is skipped and the floating button is
            // hidden further down.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_contenitor, lavora);
            transaction.commit();
        }
        else if(getIntent().getBooleanExtra("MailNotification", false)) {
            //CHECK IF ALREADY LOGGED TO THE MANAGED MAIL (SAVED PASSWORD)
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Mail-notification start: the mail password is read from the default store, where
            // resetdata clears it. With a saved password the dialog is started only to check it,
            // and its result (request code 1) is handled in onActivityResult; with none the
            // activity finishes.
            String curr_mailpassword = prefs.getString(getString(R.string.SAVED_PASSWORD_MAIL), null);
            Intent mail_intent = new Intent(this, Alert_SetPassword.class);
            mail_intent.putExtra("content", "mail");
            if(curr_mailpassword != null){
                //CASE OF: ALREADY ATTEMPT TO LOGIN || RESET PASSWORD
                mail_intent.putExtra("JUST_CHECK", curr_mailpassword);
                startActivityForResult(mail_intent, 1);
            }else{
                //CASE OF: NOT YET LOGGED
                this.finish();
            }
        }
        else {
            /** (NORMAL APP STARTUP) GO NORMALLY TO MAINCONTENT CLASS */
            mainfragment = new MainContent();
            // Normal start: the main fragment fills the container with no back stack entry, so
            // Back from here reaches onBackPressed with an empty stack.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_contenitor, mainfragment);
            transaction.commit();
        }
        /**CHECK FOR USER LOGGED*/
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // Credentials come from the activity-private store (getPreferences), the same store
        // savedata writes and resetdata clears; both must be present to try an auto-login.
        String curr_user = preferences.getString(getString(R.string.SAVED_MAIL), null),
                curr_pass = preferences.getString(getString(R.string.SAVED_PASSWORD), null);
        if ((curr_user != null && curr_pass != null)){
            // connectionOK blocks this thread on a ping for up to about two seconds before the
            // screen finishes setting up.
            Boolean connected = MainActivity.connectionOK();
            if (connected) {
                // The login request runs off the main thread; its results reach Config, the user
                // panel and mainfragment only when onPostExecute runs, after onCreate has
                // returned.
                new AutoLogin().execute(curr_user,curr_pass);
            }
            else {
                Log.e("AUTO_LOGIN","connessione internet assente");
            }
            // Because loaddata does not restore Config.VERIFIED and AutoLogin has not finished
            // yet, this only saves when the static already held "1" earlier in the same process.
            if(Config.VERIFIED != null && Config.VERIFIED.equals("1"))
                savedata();
        }else{
            Log.e("AUTO_LOGIN","credenziali assenti");
        }
        // Shows the login icon unless a verified login is already in Config; AutoLogin calls it
        // again after success.
        set_userpanel();
        /** HOT EVENT BUTTON */
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // The button stays visible only when Config.SPECIAL_EVENT is set and this is not a
        // CV-upload start.
        if(!Config.SPECIAL_EVENT || getIntent().getBooleanExtra("curr_upload", false))
            fab.setVisibility(View.GONE);
        /** WEBRADIO BUTTON */
        webradio_short = (Button) findViewById(R.id.radio_button);
        loading_radio = (ProgressBar) findViewById(R.id.loading_radio);
        // Each click rechecks connectivity. When idle, the spinner replaces the button and
        // WebRadio.StartRadio receives the button and spinner so it can restore them; when
        // playing, pause then reset returns the player to idle and restores the play icon; with no
        // connection the player is paused and reset and a toast explains why.
        webradio_short.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String logtag = MainActivity.class.getSimpleName();
                boolean connected = connectionOK();
                if(connected){
                    if (!player.isPlaying()) {
                        try {
                            Log.d(logtag, "onClick: radio play");
                            loading_radio.setVisibility(View.VISIBLE);
                            webradio_short.setVisibility(View.GONE);
                            webradio_short.setBackground(getResources().getDrawable(R.mipmap.radiopause));
                            WebRadio.StartRadio playradio = new WebRadio.StartRadio();
                            playradio.execute(webradio_short, loading_radio, null);
                        }catch(Exception ex){
                            loading_radio.setVisibility(View.GONE);
                            webradio_short.setBackground(getResources().getDrawable(R.mipmap.radioplay));
                            Log.e("radio", "errore nella riproduzione dell'audio");
                        }
                    }
                    else {
                        /* RADIO PLAUSE */
                        Log.d(logtag, "onClick: radio plause");
                        player.pause();
                        player.reset();
                        view.setBackground(getResources().getDrawable(R.mipmap.radioplay));
                    }
                }
                else {
                    player.pause(); player.reset();
                    Config.custom_toast(activity, "Assicurati di avere una connessione internet funzionante prima di avviare la web radio!", true);
                }
            }
        });
        // mainfragment is null for CV-upload and mail-notification starts, so polling runs only on
        // a normal start; serviceThread is null on a fresh instance.
        if(serviceThread == null && mainfragment != null) {
            Log.i("CONFIGURATION","start dynamic configuration");
            startDynamicConf();
        }
        // Runs after loaddata, so project titles read from disk are passed to Config.addProject
        // after the names restored from preferences.
        checkLocalProjects();
        Log.d("MAIN_ACTIVITY", "done");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only a verified login is persisted when the activity is destroyed; the toast appears
        // only when Config.LOGS is on.
        if (Config.VERIFIED != null && Config.VERIFIED.equals("1")) {
            savedata();
            if(Config.LOGS) Toast.makeText(this, "saving data...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed in priority order: an open drawer closes first, then the mail WebView
        // goes back in its history (clearing its cache first), then the news WebView, and only
        // then does the fragment back stack move.
        DrawerLayout drwlay = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drwlay != null && drwlay.isDrawerOpen(GravityCompat.START)) {
            drwlay.closeDrawer(GravityCompat.START);
        } else {
            //check if exists mailview running
            if(findViewById(R.id.email_view) != null && ((WebView)findViewById(R.id.email_view)).canGoBack()) {
                ((WebView)findViewById(R.id.email_view)).clearCache(true);
                ((WebView)findViewById(R.id.email_view)).goBack();
            //check for webview news
            } else if(findViewById(R.id.webview_news) != null && ((WebView)findViewById(R.id.webview_news)).canGoBack()) {
                ((WebView)findViewById(R.id.webview_news)).goBack();
            } else {
                // With an empty back stack a fresh MainContent replaces the container and becomes
                // mainfragment; super.onBackPressed then finishes the activity, since there is
                // nothing to pop.
                if (getFragmentManager().getBackStackEntryCount()==0) { //if main fragemtn
                    mainfragment = new MainContent();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_contenitor, mainfragment);
                    transaction.commit();
                }
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ACTIVITY_RESULT", "begin...");
        // Request code 1 is used by both the notification path and mailclient. data is
        // dereferenced at once, so a RESULT_OK reply must carry an Intent whose "result" extra is
        // set; only "correct" opens the mail fragment, with the dialog's "next" extra forwarded as
        // an argument.
        if(requestCode == 1 && resultCode == RESULT_OK && data.getStringExtra("result").equals("correct")) {
            MailActivity imapmail = new MailActivity();
            Bundle args = new Bundle();
            args.putString("next", data.getStringExtra("next"));
            imapmail.setArguments(args);
            FragmentTransaction tran = getFragmentManager().beginTransaction();
            // From a notification the mail fragment is added over the current one without a back
            // stack entry, and the N_MAILS count from the launching intent is stored as the number
            // already read (getInt gives 0 if absent). Otherwise it replaces the content and is
            // pushed so Back returns.
            if(getIntent().getExtras()!=null &&getIntent().getExtras().containsKey("MailNotification")){
                tran.add(R.id.fragment_contenitor, imapmail);
                //SAVE N MAILS NOW READ
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                preferences.putInt(getString(R.string.SAVED_N_MAILS), getIntent().getExtras().getInt("N_MAILS"));
                preferences.apply();
                Log.d("MAIL_NOTIFICATION","updating mail count...");
            } else {
                tran.replace(R.id.fragment_contenitor, imapmail);
                tran.addToBackStack(null);
            }
            tran.commit();
            closedrawer();
            fab.setVisibility(View.GONE);
        }
    }

    /* MENU FUNCTION */

    public void homeaction(View v) {
        // A new MainContent is built and pushed each time; it is not stored in mainfragment, which
        // keeps pointing at the instance from onCreate or onBackPressed.
        MainContent home = new MainContent();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_contenitor, home);
        transaction.addToBackStack(null);
        transaction.commit();
        closedrawer();
    }

    /**
     * Same pattern as the other drawer actions: replace the content, push to the back stack, close
     * the drawer, hide the floating button.
     */
    public void webradio(View v) {
        WebRadio radio = new WebRadio();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_contenitor, radio);
        transaction.addToBackStack(null);
        transaction.commit();
        closedrawer();
        fab.setVisibility(View.GONE);
    }

    public void info_select(View v) {
        Log.i("VIEW_PRESS", "id: "+v.getId());
        String url = null;
        // Maps the clicked drawer entry to its Config URL; a view id not listed leaves url null,
        // and null is still passed as "loadurl".
        switch (v.getId()) {
            case R.id.chi_siamo:
                url = Config.CHI_SIAMO_URL;
                break;
            case R.id.consulting:
                url = Config.CONSULTING_URL;
                break;
            case R.id.media_e_telco:
                url = Config.MEDIA_E_TELCO_URL;
                break;
            case R.id.public_administration:
                url = Config.PUBLIC_ADMINISTRATION_URL;
                break;
            case R.id.transport:
                url = Config.TRANSPORT_URL;
                break;
            case R.id.contatti:
                url = Config.CONTATTI_URL;
                break;
        }
        Fragment info = new Info();
        Bundle arg = new Bundle();
        arg.putString("loadurl", url);
        info.setArguments(arg);
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_contenitor, info);
        trans.addToBackStack(null);
        trans.commit();
        closedrawer();
        fab.setVisibility(View.GONE);
    }

    public void settori(View v) {
        Settori settore = new Settori();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_contenitor, settore);
        transaction.addToBackStack(null);
        transaction.commit();
        closedrawer();
        fab.setVisibility(View.GONE);
    }

    public void progetto(View v) {
        // Allowed when there is no main fragment or it has finished loading (AutoLogin calls
        // setLoading(false)); while it is still loading the user gets a must-log toast and the
        // Login screen. The "projects" tag lets the fragment be looked up later.
        if(mainfragment==null||!mainfragment.loading) {
            Project_manager prj = new Project_manager();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_contenitor, prj, "projects");
            transaction.addToBackStack(null);
            transaction.commit();
            closedrawer();
            fab.setVisibility(View.GONE);
        } else {
            Config.custom_toast(this, getResources().getString(R.string.must_log), true);
            startActivity(new Intent(this, Login.class));
        }
    }

    public void news(View v) {
        News news = new News();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_contenitor, news);
        transaction.addToBackStack(null);
        transaction.commit();
        closedrawer();
        fab.setVisibility(View.GONE);
    }

    public void lavoraconnoi(View v) {
        // Gated exactly like progetto, on mainfragment's loading flag rather than on
        // Config._LOGGED.
        if(mainfragment==null||!mainfragment.loading) {
            Lavora_con_noi lavora = new Lavora_con_noi();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_contenitor, lavora);
            transaction.addToBackStack(null);
            transaction.commit();
            closedrawer();
            fab.setVisibility(View.GONE);
        } else {
            Config.custom_toast(this, getResources().getString(R.string.must_log), true);
            startActivity(new Intent(this, Login.class));
        }
    }

    public void profilo(View v) {
        // Unlike progetto and lavoraconnoi, this checks Config._LOGGED, which AutoLogin sets true
        // only at the end of a successful login.
        if(Config._LOGGED) {
            startActivity(new Intent(this, Profile.class));
            fab.setVisibility(View.GONE);
        } else {
            Config.custom_toast(this, getResources().getString(R.string.must_log), true);
            startActivity(new Intent(this, Login.class));
        }
    }

    public void mailclient(View v) {
        Intent mail_intent = new Intent(this, Alert_SetPassword.class);
        // The "content" extra tells the dialog which section was requested; a view id not listed
        // leaves it unset.
        switch (v.getId()) {
            case R.id.mail:
                mail_intent.putExtra("content", "mail");
                Log.d("MAIL", "mail_pressed");
                break;
            case R.id.contacts:
                mail_intent.putExtra("content", "contacts");
                Log.d("MAIL", "contacts_pressed");
                break;
            case R.id.calendar:
                mail_intent.putExtra("content", "calendar");
                Log.d("MAIL", "calendar_pressed");
                break;
        }
        //CHECK IF ALREADY LOGGED TO THE MANAGED MAIL (SAVED PASSWORD)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String curr_mailpassword = prefs.getString(getString(R.string.SAVED_PASSWORD_MAIL), null);
        // With a saved mail password the dialog only verifies it via JUST_CHECK; without one it
        // asks the user. Unlike the notification path in onCreate, the dialog is started in both
        // cases and answers through onActivityResult with request code 1.
        if(curr_mailpassword != null) {
            //CASE OF: ALREADY ATTEMPT TO LOGIN || RESET PASSWORD
            mail_intent.putExtra("JUST_CHECK", curr_mailpassword);
            Log.d("MAIL", "just_check");
        } else {
            //CASE OF: NOT YET LOGGED
            Log.d("MAIL", "show dialog for password");
        }
        startActivityForResult(mail_intent, 1);
    }

    /* Special Event */
    public void evento(View v) {
        // Unlike the other drawer actions, this leaves the drawer and floating button as they are.
        Log.i("EVENTO","evento premuto!");
        Evento evento = new Evento();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_contenitor, evento);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /* FUNCTION FOR USER PANEL */
    public void entra(View v) {
        // One panel button toggles: a verified login logs out, anything else opens the Login
        // screen.
        if(Config.VERIFIED!=null && Config.VERIFIED.equals("1"))
            logout();
        else {
            startActivity(new Intent(this, Login.class));
            closedrawer();
        }
    }

    /**
     * Order matters: resetdata clears both preference stores and the Config statics,
     * resetDynamicLayout runs only with a main fragment because setDynamicLayout touches its
     * views, and the relaunch with CLEAR_TOP plus finish starts a new instance whose onCreate
     * finds no saved credentials and skips auto-login.
     */
    public void logout() {
        //RESET DATA
        resetdata();
        if (mainfragment != null)
            resetDynamicLayout();
        //UPDATE LOGGED FLAG
        Config._LOGGED = false;
        //RESET ACTIVITY
        Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);
        finish();
    }

    public void cambiapassword(View v) {
        startActivity(new Intent(this,ChangePassword.class));
    }

    public void openDrawer(View v) {
        DrawerLayout drwlay = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drwlay != null)
            drwlay.openDrawer(GravityCompat.START);
    }

    /**
     * Each view is null-checked because it lives in the drawer layout and may be absent. Name,
     * mail and the logout icon are filled only when Config.VERIFIED is "1"; otherwise only the
     * login icon is set and the texts are left as they were.
     */
    public void set_userpanel() {
        TextView name = (TextView) findViewById(R.id.nomeutente);
        TextView mail = (TextView) findViewById(R.id.mail_view);
        ImageView action_button = (ImageView) findViewById(R.id.sign_in_button);
        if(Config.VERIFIED!=null && Config.VERIFIED.equals("1")) {
            String nome = Config.FIRST_NAME + " " + Config.SECOND_NAME;
            if (name != null) {
                name.setText(nome);
            }
            if (mail != null) {
                mail.setText(Config.EMAIL);
            }
            if (action_button != null) {
                action_button.setImageResource(R.mipmap.logout_small);
            }
        }
        else {
            if (action_button != null) {
                action_button.setImageResource(R.mipmap.login_small);
            }
        }
    }

    /**
     * Called by most drawer actions after a fragment swap; it is a no-op when there is no drawer
     * or it is already closed.
     */
    private void closedrawer() {
        DrawerLayout drwlay = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drwlay != null && drwlay.isDrawerOpen(GravityCompat.START)) {
            drwlay.closeDrawer(GravityCompat.START);
        }
    }

    /* INTENT FOR CV/LETTER UPLOAD */
    public static void launchUploadActivity(Activity act, String kind) {
        Intent i = new Intent(act, Alert_UPcurriculum.class);
        if(Config._LOGGED) {
            i.putExtra("UID", Config.user_UID);
            i.putExtra("kind", kind);
        } else {
            i = null;
        }
        if (i!= null) {
            act.startActivity(i);
        }
    }

    /* ACCESSORY FUNCTION */
    public void savedata() {
        // Email, password and verified flag are written to both the activity-private and the
        // default store; project names go only to the private one, where putString with null
        // removes the key, so loaddata later reads null for an empty slot.
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        ed.putString(getString(R.string.SAVED_MAIL), Config.EMAIL);
        ed.putString(getString(R.string.SAVED_PASSWORD), Config.PASSWORD);
        ed.putString(getString(R.string.SAVED_VERIFIED), Config.VERIFIED);
        pref.putString(getString(R.string.SAVED_MAIL), Config.EMAIL);
        pref.putString(getString(R.string.SAVED_PASSWORD), Config.PASSWORD);
        pref.putString(getString(R.string.SAVED_VERIFIED), Config.VERIFIED);
        if (Config.PROJECT1 != null)
            ed.putString("nameprj1", Config.PROJECT1.getName());
        else
            ed.putString("nameprj1", null);
        if (Config.PROJECT2 != null)
            ed.putString("nameprj2", Config.PROJECT2.getName());
        else
            ed.putString("nameprj2", null);
        if (Config.PROJECT3 != null)
            ed.putString("nameprj3", Config.PROJECT3.getName());
        else
            ed.putString("nameprj3", null);
        ed.apply();
        pref.apply();
    }

    public void resetdata() {
        // Clears every key savedata writes in both stores, plus the readINFO flag, and resets the
        // Config statics. Visibility falls back to project shown and event and radio hidden; mail
        // refresh goes to 0, the mail count to -1, and the mail password is removed so the next
        // mail access asks for it again.
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = mPrefs.edit();
        ed.putString(getString(R.string.SAVED_MAIL), null);
        ed.putString(getString(R.string.SAVED_PASSWORD), null);
        ed.putString(getString(R.string.SAVED_VERIFIED), null);
        ed.putString("nameprj1", null);
        ed.putString("nameprj2", null);
        ed.putString("nameprj3", null);
        ed.putBoolean("readINFO", false);
        ed.apply();
        Config.user_UID = null;
        Config.EMAIL = null;
        Config.PASSWORD = null;
        Config.VERIFIED = null;
        Config.CV_DATE = null;
        Config.PROJECT1 = null;
        Config.PROJECT2 = null;
        Config.PROJECT3 = null;
        Config.project_vis = View.VISIBLE;
        Config.evento_vis = View.GONE;
        Config.radio_vis = View.GONE;
        SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(this).edit();
        pref.putInt(getString(R.string.SAVED_REFRESH_MAIL), 0);
        pref.putString(getString(R.string.SAVED_PASSWORD_MAIL), null);
        pref.putString(getString(R.string.SAVED_MAIL), null);
        pref.putString(getString(R.string.SAVED_PASSWORD), null);
        pref.putString(getString(R.string.SAVED_VERIFIED), null);
        pref.putInt(getString(R.string.SAVED_N_MAILS), -1);
        pref.apply();
        Log.d("RESET_DATA", "done "+Config.evento_vis+" "+Config.radio_vis+" "+Config.project_vis);
    }

    public void loaddata() {
        // Reads only the private store; Config.VERIFIED is not restored here, so until AutoLogin
        // succeeds the user counts as not verified.
        SharedPreferences mPrefs = getPreferences(MODE_PRIVATE);
        Config.EMAIL = mPrefs.getString(getString(R.string.SAVED_MAIL), null);
        Config.PASSWORD = mPrefs.getString(getString(R.string.SAVED_PASSWORD), null);
        Config.addProject(mPrefs.getString("nameprj1", null), 1);
        Config.addProject(mPrefs.getString("nameprj2", null), 2);
        Config.addProject(mPrefs.getString("nameprj3", null), 3);
    }

    /**
     * Returns false when the ping cannot run or is interrupted, as well as when it gets no reply.
     */
    public static boolean connectionOK() {
        Boolean connected = false;
        try {
            connected = MainActivity.isConnected();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return connected;
    }

    /**
     * ping exits with status 0 only when a reply came back, so any other status, including a name
     * that does not resolve, yields false; waitFor blocks the calling thread until ping exits.
     */
    public static boolean isConnected() throws InterruptedException, IOException {
        // callers wait on the main thread: -W 2 ends the wait for the answer after 2 seconds
        Process p1 = Runtime.getRuntime().exec("ping -c 1 -W 2 google.com");
        return p1.waitFor() == 0;
    }

    private void startMailService(){
        // Only raises the SAVED_REFRESH_MAIL flag in the default store; resetdata sets it back to
        // 0.
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferences.putInt(getString(R.string.SAVED_REFRESH_MAIL), 1);
        preferences.apply();
    }

    private void startDynamicConf() {
        // The Handler is bound to the calling thread's looper, the main thread when called from
        // onCreate, so after the first run on the new thread each later run executes on that
        // looper. TIME_DELAY is minutes times 60000; for example 5 minutes gives 300000 ms.
        Handler handler = new Handler();
        final int TIME_DELAY = Config.DYNAMIC_INTERFACE_POLLING_MINUTES * 60000;
        serviceThread = new Thread(){
            @Override
            public void run() {
                Log.i("SERVICE_RESPONSE", "start service & request "+ Config.evento_vis);
                new ServerSync().execute();
                // Reposting the same Runnable from inside run makes the poll repeat every
                // TIME_DELAY milliseconds for as long as the process lives; each repeat starts a
                // new ServerSync.
                handler.postDelayed(this, TIME_DELAY);
            }
        };
        serviceThread.start();
    }

    /**
     * timestamp and the tag dates are 12-digit yyyyMMddHHmm numbers, so numeric order matches time
     * order. A tag whose value is "1" is active only strictly between its start and end, both ends
     * excluded; any other value changes nothing. A null entry in Config.TAGS is logged and
     * skipped, and the loop carries on.
     */
    public void configDynamicLayout(long timestamp,String data){
        for(int i=0;i<Config.TAGS.length;i++){
            if(Config.TAGS[i]!=null) {
                Log.i("CONFIGURATION_INIT", "TAG found during init:" + Config.TAGS[i]);
                TAG parsedTAG = TAG.TAGreader(Config.TAGS[i], data);
                if(parsedTAG!=null) {
                    if (parsedTAG.value.equals("1")) {
                        if (parsedTAG.dataini < timestamp && parsedTAG.dataend > timestamp) {
                            Log.i("SERVICE_RESULT", parsedTAG.name + ": periodo di attivazione");
                            setDynamicLayout(parsedTAG.name, TAG.ACTIVE);
                        } else {
                            Log.i("SERVICE_RESULT", parsedTAG.name + ": periodo di non attivazione");
                            setDynamicLayout(parsedTAG.name, TAG.NOT_ACTIVE);
                        }
                    } else {
                        Log.i("SERVICE_RESULT", parsedTAG.name + ": check del periodo disattivato");
                    }
                }
                else Log.i("SERVICE_RESULT","TAG "+ Config.TAGS[i]+"was not found by reader");
            }
            else Log.e("CONFIGURATION_INIT","Error: null TAG found during init");
        }
    }

    public void setDynamicLayout(String name, int state) {
        Log.i("SERVICE_RESULT", "setDynamicLayout\nname: " + name + "\nstate: " + state);
        // Visibility is written both to the live views and to Config.*_vis so content built later
        // can read the current state.
        switch (name) {
            /**RADIO BUTTON*/
            case "radio":
                // Radio handles only the two known states and ignores any other value silently; it
                // needs mainfragment and its radio view to be non-null.
                if (state == TAG.NOT_ACTIVE) {
                    webradio_short.setVisibility(View.GONE);
                    mainfragment.radio.setVisibility(View.GONE);
                    Config.radio_vis = View.GONE;
                    Log.i("SERVICE_RESULT", "disabling " + name + "...");
                }
                if (state == TAG.ACTIVE){
                    webradio_short.setVisibility(View.VISIBLE);
                    mainfragment.radio.setVisibility(View.VISIBLE);
                    Config.radio_vis = View.VISIBLE;
                    Log.i("SERVICE_RESULT", "enabling " + name + "...");
                }
                Log.i("SERVICE_RESULT", "break_1");
                break;
            /**PROJECT TAB*/
            case "project":
                // Inactive hides the project tab through Config.project_vis only; the active state
                // only logs, so the flag returns to VISIBLE only through resetdata.
                if (state == TAG.NOT_ACTIVE) {
                    Config.project_vis = View.GONE;
                    Log.i("SERVICE_RESULT", "disabling " + name + "...");
                }
                if (state == TAG.ACTIVE)
                    Log.i("SERVICE_RESULT", "enabling " + name + "...");
                break;
            /**EVENT BUTTON*/
            case "event":
                // Unlike radio, any state other than the two known ones is logged as an error;
                // this branch also needs mainfragment to be non-null.
                if (state == TAG.NOT_ACTIVE) {
                    mainfragment.evento.setVisibility(View.GONE);
                    Config.evento_vis = View.GONE;
                    Log.i("SERVICE_RESULT", "disabling " + name + "...");
                }
                else if (state == TAG.ACTIVE) {
                    mainfragment.evento.setVisibility(View.VISIBLE);
                    Config.evento_vis = View.VISIBLE;
                    Log.i("SERVICE_RESULT", "enabling " + name + "...");
                } else
                    Log.e("SERVICE_RESULT", "error parsing state or activity name");
                break;
            /**DEFAULT*/
            default:
                Log.e("SERVICE_RESULT", "jumping " + name + "...");
                break;
        }
    }
    public void resetDynamicLayout(){
        // Unlike configDynamicLayout, this loop stops at the first null entry in Config.TAGS, so
        // tags after it are not reset.
        for(int i=0; i<Config.TAGS.length && Config.TAGS[i]!=null; i++) {
            Log.d("RESET_LAYOUT", "disabling layout " + Config.TAGS[i]);
            setDynamicLayout(Config.TAGS[i], TAG.NOT_ACTIVE);
        }
    }

    private void checkLocalProjects() {
        // The folder path is joined to "progetto" with no separator, so getUploadFolder must
        // return a path ending in one. Folders progetto1 to progetto3 map to slots 1 to 3; the
        // first line of title.txt is the project title, and an empty file leaves the slot
        // untouched.
        if(Config.getUploadFolder()!=null) {
            for (int i = 1; i <= 3; i++) {
                File prjfile = new File(Config.getUploadFolder() + "progetto" + String.valueOf(i) + "/title.txt");
                if (prjfile.exists()) {
                    try (BufferedReader buf = new BufferedReader(new FileReader(prjfile.getAbsolutePath()))) {
                        String text = buf.readLine();
                        if (text != null) {
                            Config.addProject(text, i);
                            Log.i("checkLocalProject", "found a local project :" + text);
                        } else {
                            Log.d("checkLocalProject", "no local projects found: empty title");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("checkLocalProject", "error searching local project");
                    }
                }
            }
        }
    }

    
    /* AUTOLOGIN POST METHOD */
    private class AutoLogin extends AsyncTask<String, String, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * params[0] is the email and params[1] the password. The version code goes with the
         * request so the server can see the app version; if the package lookup fails it is sent as
         * null and a toast is shown.
         */
        @Override
        protected JSONObject doInBackground(String... params) {
            UserFunctions userFunction = new UserFunctions();
            String versionCode = null;
            try {
                versionCode = String.valueOf(activity.getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }
            //parametri: email, password, version
            Log.d("AUTO_LOGIN","starting with usr " + params[0]);
            return userFunction.loginUser(params[0], params[1], versionCode);
        }

        /**
         * After completing background task
         */
        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // A null reply means the request failed and shows the autolog_error toast; a
                // missing key makes getString throw a JSONException, which is only printed at the
                // bottom of this method.
                if (json != null && json.getString(KEY_SUCCESS) != null) {
                    int res = Integer.parseInt(json.getString(KEY_SUCCESS));
                    if (res == 1) {
                        // user successfully logged in
                        // Store user details in session
                        JSONObject json_user = json.getJSONObject("user");
                        Config.FIRST_NAME = json_user.getString(KEY_FIRSTNAME);
                        Config.SECOND_NAME = json_user.getString(KEY_LASTNAME);
                        Config.USERNAME = json_user.getString(KEY_USERNAME);
                        Config.EMAIL = json_user.getString(KEY_EMAIL);
                        Config.user_UID = json_user.getString(KEY_UID);
                        Config.VERIFIED = json_user.getString(KEY_VERIFIED);
                        Config.CREATED_AT = json_user.getString(KEY_CREATED_AT);
                        String cv = json_user.getString("cv");
                        //RECOVER PROJECT FROM USER DATA
                        String prj1 = json_user.getString("Prj1");
                        String prj2 = json_user.getString("Prj2");
                        String prj3 = json_user.getString("Prj3");
                        //CHECK LAST CHAR PROJECT NUMBER
                        if (prj1.length() > 4){
                            String del_point = prj1.substring(prj1.length() - 2, prj1.length() - 1);
                            String num_prj = prj1.substring(prj1.length() - 1, prj1.length());
                            int num=0;
                            try{
                                num = Integer.valueOf(num_prj);
                                if(num > 0 && num < 4 && del_point.equals(".")) {
                                    Config.addProjectFromData(num, prj1);
                                } else {
                                    Log.e("PROJECT_PARSING", "error parsing project 1");
                                    Config.addProjectFromData(1, prj1);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                Config.addProjectFromData(1, prj1);
                            }
                        }
                        if (prj2.length() > 4){
                            String del_point = prj2.substring(prj2.length() - 2, prj2.length() - 1);
                            String num_prj = prj2.substring(prj2.length() - 1, prj2.length());
                            int num=0;
                            try{
                                num = Integer.valueOf(num_prj);
                                if(num > 0 && num < 4 && del_point.equals(".")) {
                                    Config.addProjectFromData(num, prj2);
                                } else {
                                    Log.e("PROJECT_PARSING", "error parsing project 2");
                                    Config.addProjectFromData(2, prj2);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                Config.addProjectFromData(2, prj2);
                            }
                        }
                        if (prj3.length() > 4) {
                            String del_point = prj3.substring(prj3.length() - 2, prj3.length() - 1);
                            String num_prj = prj3.substring(prj3.length() - 1, prj3.length());
                            int num=0;
                            try {
                                num = Integer.valueOf(num_prj);
                                if(num > 0 && num < 4 && del_point.equals(".")) {
                                    Config.addProjectFromData(num, prj3);
                                } else {
                                    Log.e("PROJECT_PARSING", "error parsing project 3");
                                    Config.addProjectFromData(3, prj3);
                                }
                            } catch (Exception e){
                                e.printStackTrace();
                                Config.addProjectFromData(3, prj3);
                            }
                        }
                        // A cv value of "0" leaves Config.CV_DATE untouched; any other value is
                        // kept as the CV date.
                        if (!cv.equals("0"))
                            Config.CV_DATE  = cv;
                        isLogging = false;
                        if (mainfragment!=null) {
                            // Clearing the loading flag is what unblocks progetto and
                            // lavoraconnoi.
                            mainfragment.setLoading(false);
                        }
                        // Config._LOGGED still holds its value from before this login here,
                        // because it is set true only at the end of this block.
                        if (Config._LOGGED && Config.VERIFIED.equals("0"))
                            Config.custom_toast(activity, "SALVE " + json_user.getString(KEY_FIRSTNAME) + "!\ndevi ancora confermare il tuo account!", false);
                        set_userpanel();
                        // The mail, contacts and calendar drawer entries appear only for a
                        // verified account whose email contains a fixed domain string.
                        if(Config.EMAIL != null && Config.VERIFIED.equals("1") && Config.EMAIL.contains("company.example")) {
                            findViewById(R.id.mail).setVisibility(View.VISIBLE);
                            findViewById(R.id.contacts).setVisibility(View.VISIBLE);
                            findViewById(R.id.calendar).setVisibility(View.VISIBLE);
                        }
                        // Persists the refreshed values before the logged-in flag is raised, so a
                        // crash between the two leaves saved data but _LOGGED false.
                        savedata();
                        Config._LOGGED = true;
                    } else {
                        // credentials incorrect
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.wr_us_ps), Toast.LENGTH_SHORT ).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.autolog_error), Toast.LENGTH_SHORT ).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * GET THE CURRENT DATE FROM AN INTERNET TIME SERVER, THEN APPLY THE DYNAMIC LAYOUT
     */
    private class GetWebTime extends AsyncTask<String, String, String> {
        /**
         * date stays null whenever the connection or read fails, which onPostExecute uses to skip
         * the layout update.
         */
        Date date = null;
        String stringdate = null;
        Long actualwebdate;
        @Override
        protected String doInBackground(String... params) {
            try {
                TimeTCPClient client = new TimeTCPClient();
                try {
                    // Set timeout of 60 seconds
                    client.setDefaultTimeout(60000);
                    // Connecting to time server
                    client.connect("time-c.nist.gov");
                    // TimeTCPClient reads the server's time in the TIME protocol and converts it
                    // to a Java Date.
                    date = client.getDate();
                } finally {
                    client.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Hands back the body received from ServerSync unchanged; onPostExecute does not use
            // it, and the layout is driven by Config.LAST_DYNAMIC_SYNC_DATA instead.
            return params[0];
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(date != null){
                Log.i("CONFIGURATION_SERVICE","date found: " + date.toString());

                // yyyyMMddHHmm, formatted in the device's default time zone, yields a 12-digit
                // number with minute precision, the same width as each date TAGreader parses, so
                // configDynamicLayout can compare them as longs.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                stringdate = sdf.format(date);
                Config.LAST_WEB_DATE = Long.parseLong(stringdate);
                Log.d("FORMAT DATE SUCCESSFUL",stringdate);
                /**SETTING LAYOUT AS A CONSEQUENCE TO CONFIGURATION*/
                configDynamicLayout(Config.LAST_WEB_DATE,Config.LAST_DYNAMIC_SYNC_DATA);
            }
            else Log.e("CONFIGURATION_SERVICE","date not found");
        }
    }

    private class ServerSync extends AsyncTask<String, String, Void> {
        InputStream is = null;
        JSONObject jsonObj = null;
        /**
         * json stays null when the request or the read fails; responseString and responseBody are
         * not used.
         */
        String json,responseString = null,responseBody="empty";
        @Override
        protected void onPreExecute() { }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("SERVICE_RESPONSE","starting...");
            // Making HTTP request
            HttpClient client = new DefaultHttpClient();
            // Posts a login request with the current Config credentials and a null app_version;
            // the reply body is what gets passed on to GetWebTime.
            HttpPost request = new HttpPost("https://app.company.example:20080/api/");
            Log.i("SERVICE_RESPONSE","post done");
            // Building parameterfor connection
            try {
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
                pairs.add(new BasicNameValuePair("tag", "login"));
                pairs.add(new BasicNameValuePair("email", Config.EMAIL));
                pairs.add(new BasicNameValuePair("password", Config.PASSWORD));
                pairs.add(new BasicNameValuePair("app_version", null));
                request.setEntity(new UrlEncodedFormEntity(pairs));
                Log.i("SERVICE_RESPONSE","wait for reponse");
                HttpResponse response = client.execute(request);
                is = response.getEntity().getContent();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // insert json response in is to save it as json object
            try {
                // If the request failed, is is null and building the reader throws; that is caught
                // below, so json stays null. The body is decoded as ISO-8859-1 and each line gets
                // "\n" appended back.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is,"iso-8859-1"),8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                json = sb.toString();
                // Parsing only checks and logs the reply; jsonObj is not read anywhere else in the
                // task.
                jsonObj = new JSONObject(json);
                Log.i("SERVICE_RESPONSE","json response: "+json);
            } catch(Exception e) {
                Log.e("Buffer Error", "Error converting result " + e.toString());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void avoid) {
            // GetWebTime always runs, even when the request failed, so the layout is re-evaluated
            // against the latest time on every poll.
            Log.i("SERVICE_RESPONSE","asking time to the internet...");
            GetWebTime get_time = new GetWebTime();
            get_time.execute(json);
        }
    }

    /**
     * Object TAG configuration parser
     */
    private static class TAG {
        /**
         * State codes handed to setDynamicLayout; configDynamicLayout chooses between them from
         * the tag's date window.
         */
        static final int ACTIVE = 1;
        static final int NOT_ACTIVE = 0;
        /**
         * value is the single character right after the tag name; the dates stay 0 unless value is
         * "1".
         */
        String name, value;
        long dataini, dataend;

        public TAG(String name, String value, long dataini, long dataend) {
            this.name = name;
            this.value = value;
            this.dataini = dataini;
            this.dataend = dataend;
        }

        /**
         * Builds a tag with no date window; both dates are 0.
         */
        public TAG(String name, String value) {
            this.name = name;
            this.value = value;
            this.dataini = 0;
            this.dataend = 0;
        }

        /**
         * TAG reader will parse out dates protected by the TAGnames and return a TAG object
         *
         * @param TAGname the string code for the defined TAG
         * @param result the complete result string containing also dates
         * @return a TAG object
         */
        public static TAG TAGreader(String TAGname, String result) {
            // Only the first occurrence of the name counts. Layout after it: one value character,
            // then, when the value is "1", a 12-digit start and a 12-digit end.
            // "event1000000000100000000000200" gives value "1", start 100 and end 200; "event0"
            // returns at once with dates 0.
            if (result.contains(TAGname)) {
                String value = result.substring(result.indexOf(TAGname) + TAGname.length(), result.indexOf(TAGname) + TAGname.length() + 1);
                Log.i("CONFIGURATION_EXECUTE",TAGname+" value: " + value);
                if (!value.equals("1")) {
                    return new TAG(TAGname, value, 0, 0);
                }
                long dataini = Long.parseLong(result.substring(result.indexOf(TAGname) + TAGname.length() + 1, result.indexOf(TAGname) + TAGname.length() + 13));
                long dataend = Long.parseLong(result.substring(result.indexOf(TAGname) + TAGname.length() + 13, result.indexOf(TAGname) + TAGname.length() + 25));
                // A start that is not strictly before the end is logged and the tag is dropped by
                // returning null, so configDynamicLayout leaves that element unchanged.
                if (dataini < dataend) {
                    Log.i("CONFIGURATION_EXECUTE", TAGname + " dates: correct (from " + dataini + " to " + dataend+")");
                    return new TAG(TAGname, value, dataini, dataend);
                } else Log.e("CONFIGURATION_EXECUTE", TAGname + " dates: start date has should come first (from " + dataini + " to " + dataend+")");
            } else {
                Log.i("CONFIGURATION_EXECUTE", TAGname + " value: no value in input string");
            }
            return null;
        }
    }
}
