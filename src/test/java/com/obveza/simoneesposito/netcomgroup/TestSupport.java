/*
 * Shared test steps: freshStart puts the static fields of Config and MainActivity back to the
 * values a new process has; idle and waitFor run the main looper, waitFor until a condition holds
 * or 30 s pass; tap, type, next and handBack act as the user and the system would between
 * activities. The remaining helpers store credentials as a previous sign-in would and create
 * accounts on the company server through form posts and its verify link. next consumes the start
 * intent it reads, so each started activity can be taken only once.
 */
package com.obveza.simoneesposito.netcomgroup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the tests: the app's static state back to a fresh start, waiting for the app's
 * background work, the user's taps, and the set-up of accounts on the company-server stand-in.
 */
final class TestSupport {

    /**
     * Base address for the register and chgpass posts and the verify.php link.
     */
    static final String SERVER = "https://app.company.example:20080/Company/";

    private TestSupport() {
    }

    /** Config as a fresh process has it. */
    static void freshStart() {
        // The chained assignments set every listed field to null in one statement.
        Config.USERNAME = Config.PASSWORD = Config.FIRST_NAME = Config.SECOND_NAME = Config.EMAIL = null;
        Config.CV_DATE = Config.user_UID = Config.CREATED_AT = Config.CURR_PATH = Config.CURR_NAME = null;
        Config.VERIFIED = "0";
        Config._LOGGED = false;
        Config.SPECIAL_EVENT = false;
        Config.project_vis = 0;
        Config.evento_vis = 8;
        Config.radio_vis = 8;
        Config.LAST_WEB_DATE = 0;
        Config.PROJECT1 = Config.PROJECT2 = Config.PROJECT3 = null;
        MainActivity.isLogging = false;
        // The shared player is reset as well, so no playback state carries over into the next
        // test.
        MainActivity.player.reset();
    }

    static void idle() {
        // Runs the tasks already posted to the main looper; it does not wait for background
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's AsyncTasks work on real threads). */
    static void waitFor(String what, BooleanSupplier condition) {
        // Each round first idles so that results posted from background threads reach the main
        // thread, then checks the condition and sleeps 20 ms. After 30000 ms the test fails with
        // the "what" text.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption becomes an AssertionError so callers need not declare
                // InterruptedException.
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Text of the last toast, custom (Config.custom_toast) or plain. */
    static String lastToast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A custom toast carries its own view, whose textToShow TextView holds the text; a plain
        // toast has no view, so its text comes from the shadow.
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.textToShow)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Taps the clickable view that shows exactly this text. */
    static void tap(Activity activity, String text) {
        // Searching from the decor view covers the whole window, dialogs' own windows excluded.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
        // Idling after the click runs the work the click handler posted.
        idle();
    }

    private static View find(View view, String text) {
        // A match must be a clickable TextView (Buttons included) with exactly this text. The
        // search is depth first, so the first match in child order wins.
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static String text(Activity activity, int id) {
        // Fails with ClassCastException if the view is not a TextView, and with
        // NullPointerException if the id is not in the layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Starts the activity that `from` started last, as the system would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the next
        // start, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        // The started component must be exactly the expected class, or the test fails with both
        // names.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            fail("started " + intent.getComponent().getClassName() + " instead of " + type.getName());
        }
        // Building the activity with the captured intent lets it read the same extras the app put
        // in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it. */
    static void handBack(Activity caller, Activity started) {
        // Handing back is only allowed after the started activity has finished; its result code
        // and intent go to the caller's onActivityResult.
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
        idle();
    }

    /** Credentials as a previous sign-in leaves them in MainActivity's preferences. */
    static void saveCredentials(String email, String password) {
        Context context = RuntimeEnvironment.getApplication();
        // "MainActivity" in private mode is the file that Activity.getPreferences gives
        // MainActivity. commit writes synchronously, so the values are there before the activity
        // starts.
        context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.SAVED_MAIL), email)
                .putString(context.getString(R.string.SAVED_PASSWORD), password)
                .commit();
    }

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts the app with saved credentials and waits for its automatic sign-in. */
    static MainActivity startSignedIn(String email, String password) {
        saveCredentials(email, password);
        MainActivity main = startMain();
        // Returns only once Config._LOGGED is set by the app's sign-in, or fails after the waitFor
        // timeout.
        waitFor("automatic sign-in", () -> Config._LOGGED);
        return main;
    }

    /** A new account on the stand-in, verified through its e-mail link when asked. */
    static String newUser(String password, boolean verified) throws Exception {
        // The nanoTime suffix gives each call its own address, so registrations do not clash.
        return newUser("user" + System.nanoTime() + "@example.org", password, verified);
    }

    static String newUser(String email, String password, boolean verified) throws Exception {
        JSONObject answer = post(SERVER, "tag", "register", "fname", "Mario", "lname", "Rossi",
                "email", email, "uname", email, "password", password);
        // The server answers with JSON, and any success other than 1 stops the test with the full
        // answer.
        if (answer.getInt("success") != 1) {
            throw new AssertionError("register failed: " + answer);
        }
        if (verified) {
            verify(email);
        }
        return email;
    }

    static void verify(String email) throws Exception {
        // A plain GET to verify.php with the encoded address; the body is read only to complete
        // the request.
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + "verify.php?email="
                + URLEncoder.encode(email, "UTF-8")).openConnection();
        read(c);
    }

    static JSONObject post(String url, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        // Fields alternate between name and value, so an odd count throws
        // ArrayIndexOutOfBoundsException. Only values are URL-encoded: for example,
        // ("tag","register","email","a b") gives tag=register&email=a+b.
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Closing the output stream ends the request body before the response is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c));
    }

    private static String read(HttpURLConnection c) throws Exception {
        // The \A delimiter makes the whole stream one token, and an empty body gives "". An HTTP
        // error status makes getInputStream throw.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
