/*
 * Tests the main screen's mail, contacts and calendar entries and the launch from a mail
 * notification, all against the company server and one company account. Before each test, setUp
 * registers the account, sets its password and verifies it. The first tap on a section starts
 * Alert_SetPassword to ask for the mail password, and the password is saved in the default
 * preferences only after it is accepted. Later taps pass the saved password as JUST_CHECK, so the
 * alert checks it without asking. After an alert finishes, handBack returns its result to
 * MainActivity, and signInForm reads the self-submitting form that the shown MailActivity fragment
 * loaded.
 */
package com.obveza.simoneesposito.netcomgroup;

import static com.obveza.simoneesposito.netcomgroup.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.obveza.simoneesposito.netcomgroup.alerts.Alert_SetPassword;
import com.obveza.simoneesposito.netcomgroup.mailclient.MailActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Jobs 18 (company webmail) and 19 (open from a mail notification). The webmail stand-in knows one
 * address only, so every test signs in the same company account (kept with a fixed password).
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest {

    private static final String STAFF = "staff@company.example";
    private static final String COMPANY_PASSWORD = "staffapp2024";
    private static final String MAIL_PASSWORD = "mailpass123";
    private static final String WEBMAIL = "https://webmail.aruba.it/authenticate.php";
    /**
     * Exact text of the toast the app shows when a mail password is refused; the tests compare it
     * with lastToast.
     */
    private static final String WRONG = "Siamo spiacenti c'è stato un errore, verifica che la password sia corretta";

    @Before
    public void setUp() throws Exception {
        freshStart();
        // The answer to register is not checked here, unlike in newUser; the chgpass post that
        // follows sets COMPANY_PASSWORD directly.
        post(SERVER, "tag", "register", "fname", "Mario", "lname", "Rossi",
                "email", STAFF, "uname", STAFF, "password", COMPANY_PASSWORD);
        post(SERVER, "tag", "chgpass", "email", STAFF, "newpas", COMPANY_PASSWORD);
        // Opening the verification link leaves the account verified before any sign-in.
        verify(STAFF);
    }

    @Test
    public void webmailAsksThePasswordOnceThenOpensEachSection() {
        MainActivity main = startSignedIn(STAFF, COMPANY_PASSWORD);
        // Once this account is signed in, all three section buttons must be visible.
        for (int id : new int[] {R.id.mail, R.id.contacts, R.id.calendar}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }

        tap(main, "Mail");
        Alert_SetPassword ask = next(main, Alert_SetPassword.class);
        type(ask, R.id.input_title, MAIL_PASSWORD);
        tap(ask, "OK");
        // The password check runs off the main thread, so waitFor keeps the looper running until
        // the alert finishes after the password is accepted.
        waitFor("password accepted", ask::isFinishing);
        assertEquals(MAIL_PASSWORD, savedMailPassword());
        // Only after the result reaches MainActivity does it show MailActivity with the sign-in
        // form.
        handBack(main, ask);
        Map<String, String> form = signInForm(main, "mail");
        assertEquals(STAFF, form.get("login"));
        assertEquals(MAIL_PASSWORD, form.get("password"));

        // Each pair is the button text and the "next" value its form must carry.
        for (String[] entry : new String[][] {{"Rubrica", "contacts"}, {"Calendario", "calendar"}}) {
            tap(main, entry[0]);
            Alert_SetPassword check = next(main, Alert_SetPassword.class);
            // With a password already saved, the alert gets it as JUST_CHECK and its layout has no
            // OK button, so the check needs no input.
            assertEquals(MAIL_PASSWORD, check.getIntent().getStringExtra("JUST_CHECK"));
            assertNull(check.findViewById(R.id.ok_button));
            waitFor("saved password checked", check::isFinishing);
            handBack(main, check);
            assertEquals(MAIL_PASSWORD, signInForm(main, entry[1]).get("password"));
        }
    }

    @Test
    public void wrongMailPasswordIsToldAndOpensNothing() {
        MainActivity main = startSignedIn(STAFF, COMPANY_PASSWORD);
        tap(main, "Mail");
        Alert_SetPassword ask = next(main, Alert_SetPassword.class);

        // OK on an empty field must give the empty-field toast.
        tap(ask, "OK");
        assertEquals("Il campo Password non può essere vuoto", lastToast());
        type(ask, R.id.input_title, "notmypassword");
        tap(ask, "OK");
        waitFor("wrong password told", () -> WRONG.equals(lastToast()));
        // A refused password keeps the alert open with its result still RESULT_CANCELED, which is
        // the Activity default, and saves nothing.
        assertFalse(ask.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(ask).getResultCode());
        assertNull(savedMailPassword());

        type(ask, R.id.input_title, MAIL_PASSWORD);
        tap(ask, "OK");
        waitFor("right password accepted", ask::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(ask).getResultCode());
        assertEquals(MAIL_PASSWORD, savedMailPassword());

        // a saved password the webmail no longer takes
        prefs().edit().putString(string(R.string.SAVED_PASSWORD_MAIL), "oldpassword").commit();
        // The edit above is committed synchronously, so this tap checks "oldpassword" without
        // asking for input.
        tap(main, "Rubrica");
        Alert_SetPassword check = next(main, Alert_SetPassword.class);
        waitFor("saved password checked", check::isFinishing);
        assertEquals(WRONG, lastToast());
        handBack(main, check);
        // After a refused check the container still holds MainContent, so no MailActivity was
        // shown.
        assertTrue("nothing opens", main.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof MainContent);
    }

    @Test
    public void mailNotificationOpensTheMailOnlyWithASavedPassword() {
        // The same notification intent is used twice: first without saved credentials, then with
        // them.
        Intent notification = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("MailNotification", true).putExtra("N_MAILS", 4);
        MainActivity closed = Robolectric.buildActivity(MainActivity.class, notification).create().get();
        // With no saved credentials, MainActivity finishes during create and starts no other
        // activity.
        assertTrue(closed.isFinishing());
        assertNull(shadowOf(closed).getNextStartedActivity());

        saveCredentials(STAFF, COMPANY_PASSWORD);
        prefs().edit().putString(string(R.string.SAVED_PASSWORD_MAIL), MAIL_PASSWORD).commit();
        // setup() runs the full start-up, and with both passwords saved the activity goes straight
        // to the silent check.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, notification).setup().get();
        Alert_SetPassword check = next(main, Alert_SetPassword.class);
        assertEquals(MAIL_PASSWORD, check.getIntent().getStringExtra("JUST_CHECK"));
        waitFor("saved password checked", check::isFinishing);
        handBack(main, check);

        assertEquals(MAIL_PASSWORD, signInForm(main, "mail").get("password"));
        // N_MAILS from the intent is stored under SAVED_N_MAILS; the default of -1 would show that
        // nothing was stored.
        assertEquals(4, prefs().getInt(string(R.string.SAVED_N_MAILS), -1));
        // The automatic sign-in also finishes on this path, after the mail is shown.
        waitFor("automatic sign-in", () -> Config._LOGGED);
    }

    /**
     * The mail password and mail count live in the default preferences, while sign-in credentials
     * live in the "MainActivity" file (see saveCredentials).
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String savedMailPassword() {
        return prefs().getString(string(R.string.SAVED_PASSWORD_MAIL), null);
    }

    /** Fields of the sign-in form that the shown MailActivity sends for this section. */
    private static Map<String, String> signInForm(MainActivity main, String section) {
        // The fragment container must hold MailActivity, and its "next" argument must name the
        // section that was asked for.
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.fragment_contenitor);
        assertTrue("shown: " + shown, shown instanceof MailActivity);
        assertEquals(section, shown.getArguments().getString("next"));
        WebView web = shown.getView().findViewById(R.id.email_view);
        // The page is the last loadDataWithBaseURL call recorded on the WebView.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(WEBMAIL, page.baseUrl);
        // The page must post to the webmail address and submit itself on load.
        assertTrue(page.data, page.data.contains("<form method=\"post\" action=\"" + WEBMAIL + "\">"));
        assertTrue(page.data, page.data.contains("onload=\"document.forms[0].submit()\""));
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page.data);
        while (m.find()) {
            fields.put(m.group(1), m.group(2));
        }
        assertEquals(section, fields.get("next"));
        return fields;
    }
}
