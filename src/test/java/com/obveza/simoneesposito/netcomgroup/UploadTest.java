/*
 * Tests CV upload and the three project slots, each with a text, an audio and a video part, end to
 * end. setUp resets Config, grants storage, audio and camera permissions, and registers
 * MediaScanner for the media authority so that the video screen's provider call reaches it. Each
 * test signs in a newly registered, verified user. It then walks the alerts with next and handBack
 * and picks files from the chooser dialog with choose. Results are checked through toasts, icons,
 * the server's stored upload, and a second start after freshStart.
 */
package com.obveza.simoneesposito.netcomgroup;

import static com.obveza.simoneesposito.netcomgroup.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.obveza.simoneesposito.netcomgroup.alerts.Alert_ChProjectName;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_DestroyProject;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_Message;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_UPcurriculum;
import com.obveza.simoneesposito.netcomgroup.alerts.Alert_UPprojectActivity;
import com.obveza.simoneesposito.netcomgroup.login.Profile;
import com.obveza.simoneesposito.netcomgroup.upload.RecActivity;
import com.obveza.simoneesposito.netcomgroup.upload.RecTActivity;
import com.obveza.simoneesposito.netcomgroup.upload.RecVActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 9 (send a CV) and 10 (projects). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Status label a project slot must show once sent, both right away and after a restart.
     */
    private static final String SENT = "Inviato, in attesa di valutazione";

    @Before
    public void setUp() {
        freshStart();
        // Granting these up front keeps screens from stopping at a permission request; one test
        // denies storage on purpose.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // Any call the app makes to the media authority now reaches MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The device's media provider, as far as a camera intent asks it: a scan gives the file a content uri. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Static so the test can read the last scanned path after the activity made the call; it
         * is not cleared between tests.
         */
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Whatever the method, the argument is recorded and a fixed content uri is returned
            // under EXTRA_STREAM. The other overrides are no-ops.
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/video/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void cvIsSentAndItsDateShownAfterTheNextSignIn() throws Exception {
        // 2000000 bytes is accepted here, while the refusal test uses 2000001, so the size limit
        // is checked at the exact byte.
        File cv = file("Download/cv.pdf", 2000000);
        String email = newUser("secret1", true);
        MainActivity main = startSignedIn(email, "secret1");

        // Idling after the click lets the work section with the CV button appear before it is
        // tapped.
        main.findViewById(R.id.lavora_button).performClick();
        idle();
        tap(main, "Carica Curriculum");
        Alert_Message info = next(main, Alert_Message.class);
        assertEquals(string(R.string.curr_alert), text(info, R.id.message));
        // The chooser goes into Download and then picks cv.pdf, after which the upload alert
        // opens.
        choose("Download", "cv.pdf");
        Alert_UPcurriculum upload = next(main, Alert_UPcurriculum.class);
        tap(upload, "Invia");
        waitFor("CV upload", upload::isFinishing);
        assertEquals("l'upload è andato a buon fine, grazie!", lastToast());
        // The server stores the upload under the user's UID in stubs/data/uploads, and the stored
        // file must match byte for byte.
        File kept = new File("stubs/data/uploads/" + Config.user_UID + "/cv/cv.pdf");
        assertArrayEquals(Files.readAllBytes(cv.toPath()), Files.readAllBytes(kept.toPath()));

        // freshStart clears Config but not the preferences, so the new MainActivity signs in by
        // itself and reloads CV_DATE from the server.
        freshStart();
        MainActivity again = startMain();
        waitFor("automatic sign-in", () -> Config._LOGGED);
        // CV_DATE must have the form yyyy-MM-dd HH:mm:ss; the message shows the actual value when
        // it does not.
        assertTrue(Config.CV_DATE, Config.CV_DATE.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        tap(again, "Profilo");
        Profile profile = next(again, Profile.class);
        assertEquals(Config.CV_DATE, text(profile, R.id.curr_info));
    }

    @Test
    public void cvOtherThanSmallDocumentIsRefused() throws Exception {
        // One file fails on type (.txt) and the other on size (one byte over 2000000). Each must
        // be refused with the curr_alert toast and no upload alert.
        file("Download/cv.txt", 100);
        file("Download/big.pdf", 2000001);
        MainActivity main = startSignedIn(newUser("secret1", true), "secret1");
        main.findViewById(R.id.lavora_button).performClick();
        idle();

        for (String name : new String[] {"cv.txt", "big.pdf"}) {
            // Clearing toasts makes lastToast report only this round's toast.
            ShadowToast.reset();
            tap(main, "Carica Curriculum");
            assertEquals(string(R.string.curr_alert), text(next(main, Alert_Message.class), R.id.message));
            choose("Download", name);
            assertEquals(name, string(R.string.curr_alert), lastToast());
            assertNull(name, shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void projectIsMadeSentAndFoundSentAfterRestart() throws Exception {
        String email = newUser("secret1", true);
        MainActivity main = startSignedIn(email, "secret1");
        tap(main, "Progetti");

        // Tapping the first title opens the name alert; a name of only spaces is refused and the
        // alert stays open.
        main.findViewById(R.id.titolo1).performClick();
        Alert_ChProjectName name = next(main, Alert_ChProjectName.class);
        type(name, R.id.input_title, "   ");
        tap(name, "OK");
        assertEquals("Il nome del progetto non può essere vuoto!", lastToast());
        assertFalse(name.isFinishing());
        type(name, R.id.input_title, "idea");
        tap(name, "OK");
        handBack(main, name);
        // The accepted name is shown upper-cased.
        assertEquals("IDEA", text(main, R.id.titolo1));

        main.findViewById(R.id.titolo2).performClick();
        name = next(main, Alert_ChProjectName.class);
        // " Idea " is refused as a duplicate of IDEA, so names are compared after trimming and
        // without regard to case.
        type(name, R.id.input_title, " Idea ");
        tap(name, "OK");
        assertEquals("Esiste già un progetto con quel nome", lastToast());
        assertFalse(name.isFinishing());
        type(name, R.id.input_title, "altro");
        tap(name, "OK");
        handBack(main, name);
        assertEquals("ALTRO", text(main, R.id.titolo2));

        // With storage denied when the text screen opens, its text field is disabled. Granting it
        // and then delivering the result for request code 0 enables the field.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.t1).performClick();
        ActivityController<RecTActivity> text = Robolectric.buildActivity(RecTActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        assertFalse(text.get().findViewById(R.id.rec_text_button).isEnabled());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        text.get().onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(text.get().findViewById(R.id.rec_text_button).isEnabled());
        // rec_text_button is the editable field that takes the project text.
        type(text.get(), R.id.rec_text_button, "La mia idea");
        tap(text.get(), "Conferma");
        assertTrue(text.get().isFinishing());
        // The text screen is taken through pause, stop and destroy before its result is handed
        // back.
        text.pause().stop().destroy();
        handBack(main, text.get());
        // The text part now shows the edit icon and the project waits to be sent.
        assertEquals(R.mipmap.edit_prj, icon(main, R.id.t1));
        assertEquals("In attesa di invio", text(main, R.id.status1));

        main.findViewById(R.id.a1).performClick();
        RecActivity audio = next(main, RecActivity.class);
        tap(audio, "Registra");
        // The shadow recorder only records its output path, so the test writes 4000 bytes there to
        // stand for a recording.
        MediaRecorder recorder = ReflectionHelpers.getField(audio, "AudioRecorder");
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), new byte[4000]);
        tap(audio, "Stop");
        assertEquals("Audio registrato con successo!", lastToast());
        assertTrue(audio.findViewById(R.id.play_button).isEnabled());
        tap(audio, "Conferma");
        handBack(main, audio);
        assertEquals(R.mipmap.edit_prj, icon(main, R.id.a1));

        main.findViewById(R.id.v1).performClick();
        RecVActivity video = next(main, RecVActivity.class);
        tap(video, "Registra video");
        Intent camera = shadowOf(video).getNextStartedActivity();
        // Before the camera starts, the screen has asked the media provider to scan the project's
        // video path.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        assertEquals(Config.getProjectFromID(1).video_path, MediaScanner.scanned);
        File recorded = new File(MediaScanner.scanned);
        // The test writes 8000 bytes and a reported duration of 20000 ms, under the 30 s limit, so
        // the camera result is accepted.
        Files.write(recorded.toPath(), new byte[8000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video, Uri.fromFile(recorded)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        // Delivering RESULT_OK from the camera is what enables the play button.
        shadowOf(video).receiveResult(camera, Activity.RESULT_OK, new Intent());
        assertTrue(video.findViewById(R.id.play_button).isEnabled());
        video.findViewById(R.id.play_button).performClick();
        // Play opens a viewer on the recorded file's uri.
        assertEquals(Uri.fromFile(recorded), shadowOf(video).getNextStartedActivity().getData());
        tap(video, "Conferma");
        handBack(main, video);
        assertEquals(R.mipmap.edit_prj, icon(main, R.id.v1));

        // Renaming the first project after its parts exist keeps its text, audio and video parts.
        main.findViewById(R.id.titolo1).performClick();
        name = next(main, Alert_ChProjectName.class);
        type(name, R.id.input_title, "nuova idea");
        tap(name, "OK");
        handBack(main, name);
        assertEquals("NUOVA IDEA", text(main, R.id.titolo1));

        // A long press on the second row, followed by Elimina, clears that slot back to its
        // placeholder title.
        main.findViewById(R.id.firstrow2).performLongClick();
        Alert_DestroyProject destroy = next(main, Alert_DestroyProject.class);
        tap(destroy, "Elimina");
        handBack(main, destroy);
        assertEquals("Inserisci titolo progetto", text(main, R.id.titolo2));

        main.findViewById(R.id.prj_button1).performClick();
        Alert_UPprojectActivity send = next(main, Alert_UPprojectActivity.class);
        tap(send, "Invia");
        // The upload runs on a background thread; the alert finishes after the server accepts it.
        waitFor("project upload", send::isFinishing);
        assertEquals("l'upload è andato a buon fine, grazie!", lastToast());
        handBack(main, send);
        assertSent(main);

        // After the restart the sent project comes back from the server, while the deleted second
        // slot stays empty and Config.PROJECT2 stays null.
        freshStart();
        MainActivity again = startMain();
        waitFor("automatic sign-in", () -> Config._LOGGED);
        tap(again, "Progetti");
        assertSent(again);
        assertEquals("Inserisci titolo progetto", text(again, R.id.titolo2));
        assertNull(Config.PROJECT2);
    }

    @Test
    public void chosenVideoLongerThan30sOrOver10MBIsRefused() throws Exception {
        // long.3gp fails on length (31000 ms), big.3gp on size (11 × 1024 × 1024 bytes), and
        // ok.3gp passes at exactly 30000 ms and 5000 bytes.
        video("long.3gp", "31000", 1000);
        video("big.3gp", "10000", 11 * 1024 * 1024);
        video("ok.3gp", "30000", 5000);
        MainActivity main = startSignedIn(newUser("secret1", true), "secret1");
        tap(main, "Progetti");
        // The slot has no name yet, so the video button first asks for one; RecVActivity starts
        // only after that result is handed back.
        main.findViewById(R.id.v1).performClick();
        Alert_ChProjectName name = next(main, Alert_ChProjectName.class);
        type(name, R.id.input_title, "film");
        tap(name, "OK");
        handBack(main, name);
        RecVActivity video = next(main, RecVActivity.class);
        // The project's video path is read once and used to confirm that a refused file is never
        // copied there.
        File projectVideo = new File(Config.getProjectFromID(1).video_path);

        refused(video, "long.3gp", R.string.video_under_30s, projectVideo);
        refused(video, "big.3gp", R.string.video_under_10mb, projectVideo);
        // No video has been accepted yet, so play stays disabled.
        assertFalse(video.findViewById(R.id.play_button).isEnabled());

        tap(video, "Carica video da SD");
        choose("Movies", "ok.3gp");
        // The accepted video now exists at the project's path, and play is enabled.
        assertTrue(projectVideo.exists());
        assertTrue(video.findViewById(R.id.play_button).isEnabled());
    }

    private static void refused(RecVActivity video, String file, int message, File projectVideo) {
        tap(video, "Carica video da SD");
        // Each attempt first shows the video_info alert, then, after the pick, a second alert with
        // the refusal message.
        assertEquals(string(R.string.video_info), text(next(video, Alert_Message.class), R.id.message));
        choose("Movies", file);
        assertEquals(file, string(message), text(next(video, Alert_Message.class), R.id.message));
        assertFalse(file, projectVideo.exists());
    }

    /** A file of this size under the external storage. */
    private static File file(String path, int size) throws Exception {
        // setLength gives the file its exact size without writing content, and the parent folders
        // are made first.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** A video under Movies/ whose length the device's media retriever reports. */
    private static void video(String name, String millis, int size) throws Exception {
        File file = file("Movies/" + name, size);
        // The duration is keyed by a DataSource of the application context and the file uri, so
        // the app reading that uri gets this duration.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.fromFile(file)), MediaMetadataRetriever.METADATA_KEY_DURATION, millis);
    }

    /** Taps these entries one after the other in the file chooser shown last. */
    private static void choose(String... names) {
        // The chooser is the latest dialog shown; each name is clicked in turn, so a path such as
        // ("Movies", "ok.3gp") enters the folder and then picks the file.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("file chooser shown", dialog.isShowing());
        ListView list = listIn(dialog.getWindow().getDecorView());
        for (String name : names) {
            int position = -1;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Adapter items are compared with the name by equals, and the last equal position
                // is kept.
                if (name.equals(list.getAdapter().getItem(i))) {
                    position = i;
                }
            }
            assertTrue("chooser shows " + name, position >= 0);
            // The click passes a row view built by the adapter, with the position also used as the
            // id.
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            idle();
        }
        // After the last pick the chooser must have closed itself.
        assertFalse(dialog.isShowing());
    }

    /**
     * Depth-first search that returns the first ListView found in child order, or null.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = listIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static int icon(Activity activity, int id) {
        // The image view's drawable must come from a resource, and its id is what the tests
        // compare.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The first project, renamed and sent, must show its status label and the checked icon on all
     * three parts.
     */
    private static void assertSent(Activity main) {
        assertEquals("NUOVA IDEA", text(main, R.id.titolo1));
        assertEquals(SENT, text(main, R.id.status1));
        assertEquals(R.mipmap.media_ckd, icon(main, R.id.v1));
        assertEquals(R.mipmap.media_ckd, icon(main, R.id.a1));
        assertEquals(R.mipmap.media_ckd, icon(main, R.id.t1));
    }
}
