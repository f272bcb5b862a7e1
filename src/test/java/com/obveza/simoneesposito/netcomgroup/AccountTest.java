/*
 * Robolectric tests that drive the account screens end to end against the server at SERVER. They
 * click views, type into fields, then assert on toasts, started activities, Config fields and
 * saved preferences. Server data such as projects and a CV is seeded directly over HTTP with
 * upload, and serverUser reads the user back so the values can be compared with what the app
 * shows. Steps that need a server round trip are awaited with waitFor, while local checks are
 * asserted right after press.
 */
package com.obveza.simoneesposito.netcomgroup;

import static com.obveza.simoneesposito.netcomgroup.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Consent;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Message;
import com.obveza.simoneesposito.netcomgroup.login.ChangePassword;
import com.obveza.simoneesposito.netcomgroup.login.Login;
import com.obveza.simoneesposito.netcomgroup.login.PasswordReset;
import com.obveza.simoneesposito.netcomgroup.login.Profile;
import com.obveza.simoneesposito.netcomgroup.login.Register;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 to 8: automatic sign-in, sign in, register, reset and change password, sign out, profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Also called inside tests to simulate a new start; the automatic sign-in that follows
        // shows that saved preferences survive it.
        freshStart();
    }

    /**
     * Seeds projects in slots 1 and 3 plus a CV, then checks that a start with saved credentials
     * fills the header, both project slots and the CV date, while slot 2 stays empty.
     */
    @Test
    public void savedCredentialsSignInAndRestoreProjectsAndCv() throws Exception {
        String email = newUser("secret1", true);
        String uid = serverUser(email, "secret1").getString("uid");
        // project_id picks the slot, and kind 3 goes with a text file just as kind 2 goes with
        // audio below; the returned Prj string is kept to check the PID.
        String idea = upload("index2.php", "testo1.txt", "kind", "3", "project_id", "1",
                "project_name", "IDEA", "unique_id", uid).getString("Prj");
        upload("index2.php", "audio3.3gp", "kind", "2", "project_id", "3", "project_name", "ALTRA", "unique_id", uid);
        upload("upload_file.php", "cv.pdf", "unique_id", uid);
        String cvDate = serverUser(email, "secret1").getString("cv");

        MainActivity main = startSignedIn(email, "secret1");

        assertEquals("Mario Rossi", text(main, R.id.nomeutente));
        assertEquals(email, text(main, R.id.mail_view));
        assertEquals(R.mipmap.logout_small, signInIcon(main));
        assertEquals("IDEA", Config.PROJECT1.getName());
        // The app's PID must equal the 12 characters at indexes 5 through 16 of the Prj string.
        assertEquals(idea.substring(5, 17), Config.PROJECT1.getPID());
        assertTrue(Config.PROJECT1.isTextUploaded());
        assertNull(Config.PROJECT2);
        assertEquals("ALTRA", Config.PROJECT3.getName());
        assertTrue(Config.PROJECT3.isAudioUploaded());
        assertEquals(cvDate, Config.CV_DATE);
        // Once signed in, the work button is expected at full opacity.
        assertEquals(1f, main.findViewById(R.id.lavora_button).getAlpha(), 0f);
    }

    /**
     * Walks the drawer sign-in: an empty password is refused locally, a wrong one after a server
     * round trip, and the right one restarts MainActivity. After a new start, the saved
     * credentials sign in alone.
     */
    @Test
    public void signInFromTheDrawerAndNextStartSignsInAlone() throws Exception {
        String email = newUser("secret1", true);
        MainActivity main = startMain();
        assertEquals(R.mipmap.login_small, signInIcon(main));

        main.findViewById(R.id.sign_in_button).performClick();
        Login login = next(main, Login.class);
        type(login, R.id.email, email);
        press(login, R.id.login);
        // No waitFor is needed, because the empty-field check runs synchronously in the click
        // handler.
        assertEquals(string(R.string.fill_all), lastToast());
        type(login, R.id.pword, "secret2");
        press(login, R.id.login);
        waitFor("wrong password told", () -> string(R.string.wr_us_ps).equals(lastToast()));
        // After a refusal Login must stay open so that the user can retry.
        assertFalse(login.isFinishing());
        type(login, R.id.pword, "secret1");
        press(login, R.id.login);
        // isFinishing turns true only on ProcessLogin's success branch, which finishes after
        // starting MainActivity.
        waitFor("sign-in accepted", login::isFinishing);

        MainActivity signedIn = next(login, MainActivity.class);
        waitFor("sign-in completed", () -> Config._LOGGED);
        assertEquals(email, text(signedIn, R.id.mail_view));
        assertEquals(R.mipmap.logout_small, signInIcon(signedIn));

        // Only the saved preferences can sign the user in after this restart.
        freshStart();
        MainActivity restarted = startMain();
        waitFor("automatic sign-in", () -> Config._LOGGED);
        assertEquals(email, text(restarted, R.id.mail_view));
    }

    /**
     * Without a session, the projects entry, the work button and the profile entry each show
     * must_log and open Login.
     */
    @Test
    public void signedOutEntriesAskToSignIn() {
        MainActivity main = startMain();

        tap(main, "Progetti");
        assertEquals(string(R.string.must_log), lastToast());
        next(main, Login.class);

        main.findViewById(R.id.lavora_button).performClick();
        idle();
        assertEquals(string(R.string.must_log), lastToast());
        next(main, Login.class);

        tap(main, "Profilo");
        assertEquals(string(R.string.must_log), lastToast());
        next(main, Login.class);
    }

    /**
     * The consent dialog's confirm button follows both boxes: it is enabled only while both are
     * ticked, and it turns off again when one is cleared.
     */
    @Test
    public void registerWithConsentOpensProfile() {
        // nanoTime makes the address unique, so repeated runs do not collide with an earlier
        // account.
        String email = "user" + System.nanoTime() + "@example.org";
        Register register = openRegister();
        fillRegister(register, "Luigi", "Verdi", email, "abcde", "abcde");
        press(register, R.id.register);

        Alert_Consent consent = next(register, Alert_Consent.class);
        View confirm = consent.findViewById(R.id.ok_button);
        assertFalse(confirm.isEnabled());
        tap(consent, "Acconsento al trattamento dei dati personali");
        assertFalse(confirm.isEnabled());
        tap(consent, "Acconsento al trattamento dei dati sensibili");
        assertTrue(confirm.isEnabled());
        tap(consent, "Acconsento al trattamento dei dati personali");
        assertFalse(confirm.isEnabled());
        tap(consent, "Acconsento al trattamento dei dati personali");
        assertTrue(confirm.isEnabled());
        giveConsent(register, consent);

        waitFor("registration", register::isFinishing);
        // A successful registration finishes Register and opens Profile, filled with the entered
        // data.
        Profile profile = next(register, Profile.class);
        assertEquals("Luigi", text(profile, R.id.fname));
        assertEquals("Verdi", text(profile, R.id.lname));
        assertEquals(email, text(profile, R.id.email));
    }

    /**
     * Checks Register's refusals in order: an empty field, a short password, a mismatch, then an
     * existing address and a malformed one.
     */
    @Test
    public void registerRefusesMistakes() throws Exception {
        String existing = newUser("secret1", false);
        Register register = openRegister();

        fillRegister(register, "Mario", "", existing, "abcde", "abcde");
        press(register, R.id.register);
        assertEquals(string(R.string.fill_all), lastToast());

        fillRegister(register, "Mario", "Rossi", existing, "abcd", "abcd");
        press(register, R.id.register);
        assertEquals(string(R.string.pass_5_char), lastToast());

        fillRegister(register, "Mario", "Rossi", existing, "abcde", "abcdf");
        press(register, R.id.register);
        assertEquals(string(R.string.pass_not_match), lastToast());
        // Local refusals must not start any activity, not even the consent dialog.
        assertNull(shadowOf(register).getNextStartedActivity());

        fillRegister(register, "Mario", "Rossi", existing, "abcde", "abcde");
        press(register, R.id.register);
        giveConsent(register, next(register, Alert_Consent.class));
        // The existing address passes the local checks and consent, so user_exists can only come
        // from the server's answer.
        waitFor("user exists told", () -> string(R.string.user_exists).equals(lastToast()));

        fillRegister(register, "Mario", "Rossi", "mario.rossi@example", "abcde", "abcde");
        press(register, R.id.register);
        giveConsent(register, next(register, Alert_Consent.class));
        // Awaited after consent, so this refusal is not one of the immediate local checks.
        waitFor("invalid e-mail told", () -> string(R.string.email_invalid).equals(lastToast()));
        assertFalse(register.isFinishing());
    }

    /**
     * Reset for an unknown address keeps the screen open with email_not_exist; for a known address
     * it shows confirm_mail and closes.
     */
    @Test
    public void passwordResetTellsUnknownAndConfirmsKnownEmail() throws Exception {
        String email = newUser("secret1", true);
        MainActivity main = startMain();
        main.findViewById(R.id.sign_in_button).performClick();
        Login login = next(main, Login.class);
        tap(login, "Password dimenticata?");
        PasswordReset reset = next(login, PasswordReset.class);

        type(reset, R.id.forpas, "nobody" + System.nanoTime() + "@example.org");
        tap(reset, "Resetta password");
        waitFor("unknown e-mail told", () -> string(R.string.email_not_exist).equals(lastToast()));
        assertFalse(reset.isFinishing());

        type(reset, R.id.forpas, email);
        tap(reset, "Resetta password");
        waitFor("reset confirmed", () -> string(R.string.confirm_mail).equals(lastToast()));
        assertTrue(reset.isFinishing());
    }

    /**
     * After a change, a new start signs in with the new password; afterwards the old password is
     * refused and the new one accepted.
     */
    @Test
    public void changedPasswordIsTheOneThatSignsIn() throws Exception {
        String email = newUser("secret1", true);
        MainActivity main = startSignedIn(email, "secret1");

        tap(main, "Cambia password");
        ChangePassword change = next(main, ChangePassword.class);
        type(change, R.id.newpass, "secret2");
        type(change, R.id.newpass_confirm, "secret2");
        press(change, R.id.changepass);
        waitFor("password changed", change::isFinishing);
        assertEquals(string(R.string.ch_pass_ok), lastToast());

        freshStart();
        main = startMain();
        waitFor("automatic sign-in with the new password", () -> Config._LOGGED);
        assertEquals(email, text(main, R.id.mail_view));

        // Signed in, this button signs out and restarts MainActivity; on the restarted, signed-out
        // instance the same button opens Login.
        main.findViewById(R.id.sign_in_button).performClick();
        main = next(main, MainActivity.class);
        main.findViewById(R.id.sign_in_button).performClick();
        Login login = next(main, Login.class);
        type(login, R.id.email, email);
        type(login, R.id.pword, "secret1");
        press(login, R.id.login);
        waitFor("old password refused", () -> string(R.string.wr_us_ps).equals(lastToast()));
        assertFalse(login.isFinishing());
        type(login, R.id.pword, "secret2");
        press(login, R.id.login);
        waitFor("new password accepted", login::isFinishing);
        main = next(login, MainActivity.class);
        waitFor("sign-in with the new password", () -> Config._LOGGED);
        assertEquals(email, text(main, R.id.mail_view));
    }

    /**
     * Runs signed out, so after every local check passes, the server refuses the change and the
     * screen stays open.
     */
    @Test
    public void changePasswordRefusesMistakes() {
        MainActivity main = startMain();
        tap(main, "Cambia password");
        ChangePassword change = next(main, ChangePassword.class);

        // Empty fields give fill_all; four matching characters then give pass_5_char, since five
        // is the minimum.
        press(change, R.id.changepass);
        assertEquals(string(R.string.fill_all), lastToast());
        type(change, R.id.newpass, "abcd");
        type(change, R.id.newpass_confirm, "abcd");
        press(change, R.id.changepass);
        assertEquals(string(R.string.pass_5_char), lastToast());
        type(change, R.id.newpass, "abcde");
        type(change, R.id.newpass_confirm, "abcdf");
        press(change, R.id.changepass);
        assertEquals(string(R.string.pass_not_match), lastToast());

        // signed out, the server has no account to change
        type(change, R.id.newpass_confirm, "abcde");
        press(change, R.id.changepass);
        waitFor("change refused", () -> string(R.string.ch_pass_err).equals(lastToast()));
        assertFalse(change.isFinishing());
    }

    /**
     * Sign-out must clear the session in Config, both credentials in the MainActivity preferences,
     * and the password and verified flag in the default preferences, then restart as a guest.
     */
    @Test
    public void signOutRestartsTheAppSignedOut() throws Exception {
        String email = newUser("secret1", true);
        MainActivity main = startSignedIn(email, "secret1");

        main.findViewById(R.id.sign_in_button).performClick();

        assertTrue(main.isFinishing());
        assertFalse(Config._LOGGED);
        assertNull(Config.EMAIL);
        MainActivity restarted = next(main, MainActivity.class);
        assertEquals("Ospite", text(restarted, R.id.nomeutente));
        assertEquals(R.mipmap.login_small, signInIcon(restarted));
        // "MainActivity" is the simple class name under which Login and ChangePassword save the
        // credentials.
        SharedPreferences saved = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        assertNull(saved.getString(string(R.string.SAVED_MAIL), null));
        assertNull(saved.getString(string(R.string.SAVED_PASSWORD), null));
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertNull(shared.getString(string(R.string.SAVED_PASSWORD), null));
        assertNull(shared.getString(string(R.string.SAVED_VERIFIED), null));
        restarted.findViewById(R.id.sign_in_button).performClick();
        next(restarted, Login.class);
    }

    /**
     * A MainActivity opened from Profile for the CV must sign in by itself, switch drawer
     * fragments and sign out like the first instance.
     */
    @Test
    public void drawerAndSignOutFromTheCvScreenOfTheProfile() throws Exception {
        String email = newUser("secret1", true);
        MainActivity main = startSignedIn(email, "secret1");
        tap(main, "Profilo");
        Profile profile = next(main, Profile.class);
        tap(profile, "Carica curriculum");
        MainActivity cvScreen = next(profile, MainActivity.class);
        waitFor("automatic sign-in of the CV screen", () -> "Mario Rossi".equals(text(cvScreen, R.id.nomeutente)));
        tap(cvScreen, "Progetti");
        assertTrue(cvScreen.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof Project_manager);
        tap(cvScreen, "Lavora con noi");
        assertTrue(cvScreen.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof Lavora_con_noi);

        cvScreen.findViewById(R.id.sign_in_button).performClick();

        assertTrue(cvScreen.isFinishing());
        assertFalse(Config._LOGGED);
        assertEquals("Ospite", text(next(cvScreen, MainActivity.class), R.id.nomeutente));
    }

    /**
     * Profile must show the registration and CV dates as the server stores them, the privacy text
     * with its ok_button hidden, and links to password change and the CV screen.
     */
    @Test
    public void profileShowsUserPrivacyAndCvAndLeadsToTheCvUpload() throws Exception {
        String email = newUser("secret1", true);
        JSONObject user = serverUser(email, "secret1");
        upload("upload_file.php", "cv.pdf", "unique_id", user.getString("uid"));
        String cvDate = serverUser(email, "secret1").getString("cv");
        MainActivity main = startSignedIn(email, "secret1");

        tap(main, "Profilo");
        Profile profile = next(main, Profile.class);
        assertEquals("Mario", text(profile, R.id.fname));
        assertEquals("Rossi", text(profile, R.id.lname));
        assertEquals(email, text(profile, R.id.email));
        assertEquals(user.getString("created_at"), text(profile, R.id.regat));
        assertEquals(cvDate, text(profile, R.id.curr_info));

        profile.findViewById(R.id.info_button).performClick();
        Alert_Message privacy = next(profile, Alert_Message.class);
        assertEquals("Informativa sulla Privacy", text(privacy, R.id.textView7));
        assertTrue(text(privacy, R.id.message).startsWith("Informativa ai sensi del D.lgs. 196/2003"));
        assertEquals(View.GONE, privacy.findViewById(R.id.ok_button).getVisibility());

        tap(profile, "Cambia password");
        next(profile, ChangePassword.class);

        tap(profile, "Carica curriculum");
        MainActivity upload = next(profile, MainActivity.class);
        assertTrue(upload.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof Lavora_con_noi);
        waitFor("automatic sign-in of the new screen", () -> "Mario Rossi".equals(text(upload, R.id.nomeutente)));
    }

    /**
     * An unverified account stays shown as a guest, gets acc_ver_curr instead of the CV screen,
     * and its sign-in button opens Login rather than signing out.
     */
    @Test
    public void unverifiedAccountCannotUploadCvNorSignOut() throws Exception {
        String email = newUser("secret1", false);
        MainActivity main = startSignedIn(email, "secret1");
        assertEquals("Ospite", text(main, R.id.nomeutente));

        tap(main, "Profilo");
        Profile profile = next(main, Profile.class);
        assertEquals(email, text(profile, R.id.email));
        tap(profile, "Carica curriculum");
        assertEquals(string(R.string.acc_ver_curr), lastToast());
        assertNull(shadowOf(profile).getNextStartedActivity());

        main.findViewById(R.id.sign_in_button).performClick();
        assertFalse(main.isFinishing());
        next(main, Login.class);
    }

    /**
     * Reaches Register the way a user does: through the drawer sign-in button and then Login's
     * register button.
     */
    private static Register openRegister() {
        MainActivity main = startMain();
        main.findViewById(R.id.sign_in_button).performClick();
        Login login = next(main, Login.class);
        tap(login, "Registrati");
        return next(login, Register.class);
    }

    /**
     * Types all five fields on every call, so each attempt replaces the previous one's values.
     */
    private static void fillRegister(Register register, String fname, String lname, String email,
            String password, String confirm) {
        type(register, R.id.fname, fname);
        type(register, R.id.lname, lname);
        type(register, R.id.email, email);
        type(register, R.id.pword, password);
        type(register, R.id.pword_confirm, confirm);
    }

    /**
     * Ticks both boxes only while confirm is disabled, since tapping a ticked box would untick it.
     */
    private static void giveConsent(Register register, Alert_Consent consent) {
        if (!consent.findViewById(R.id.ok_button).isEnabled()) {
            tap(consent, "Acconsento al trattamento dei dati personali");
            tap(consent, "Acconsento al trattamento dei dati sensibili");
        }
        tap(consent, "Conferma");
        handBack(register, consent);
    }

    /**
     * Clicks, then calls idle, so effects such as local validation toasts can be asserted right
     * away.
     */
    private static void press(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Tells the login icon from the logout icon by the resource id the drawable was created from.
     */
    private static int signInIcon(MainActivity main) {
        return shadowOf(((ImageView) main.findViewById(R.id.sign_in_button)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Signs in straight through the login form and returns the user object, from which uid,
     * created_at and cv are read.
     */
    private static JSONObject serverUser(String email, String password) throws Exception {
        return post(SERVER, "tag", "login", "email", email, "password", password).getJSONObject("user");
    }

    /** A file (and form fields) sent as multipart/form-data to the stand-in, as the app's uploads do. */
    private static JSONObject upload(String script, String fileName, String... fields) throws Exception {
        // A nanoTime-based boundary makes a clash with the field values or the file body unlikely.
        String boundary = "b" + System.nanoTime();
        StringBuilder body = new StringBuilder();
        // fields holds name and value pairs: index i is a name and i + 1 its value, so an odd
        // count throws.
        for (int i = 0; i < fields.length; i += 2) {
            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                    .append(fields[i]).append("\"\r\n\r\n").append(fields[i + 1]).append("\r\n");
        }
        // The file part always carries the same seven-byte body "content", whatever file name is
        // given.
        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\n\r\ncontent\r\n--").append(boundary).append("--\r\n");
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + script).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The \A delimiter makes next return the whole body as a single token.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            JSONObject answer = new JSONObject(s.next());
            // Fails with the full answer as the message unless success is 1.
            assertEquals(answer.toString(), 1, answer.getInt("success"));
            return answer;
        }
    }
}
