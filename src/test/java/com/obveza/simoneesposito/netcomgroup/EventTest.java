/*
 * Robolectric tests for the radio and video player, the time-bound event tile, the event pages and
 * the event map, driven through the shared start helpers. The current time is pinned by writing a
 * yyyyMMddHHmm stamp to a stub file, which tearDown deletes so later tests fall back to the
 * machine's clock. The stream is faked with ShadowMediaPlayer info, GPS fixes go through the
 * shadow LocationManager, and each map marker's pin, snippet, visibility and camera are checked
 * against a title-to-typology table filled in the static block.
 */
package com.obveza.simoneesposito.netcomgroup;

import static com.obveza.simoneesposito.netcomgroup.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 11 (web radio), 15 (event), 16 (event map), 17 (dynamic layout). */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    /**
     * Media info is registered for this address so the shadow player can prepare it; the app must
     * request exactly this source.
     */
    private static final String STREAM = "http://203.0.113.10:8051";
    /**
     * Relative to the working directory.
     */
    private static final File FIXED_TIME = new File("stubs/data/fixed_time");
    /**
     * A moment inside the event period, in the format setTime writes.
     */
    private static final String IN_EVENT = "201612011200";

    /** The places of res/raw/luoghi_evento_obveza.xml by typology, and the pin each typology gets. */
    private static final Map<String, Integer> TYPOLOGY = new HashMap<>();
    /**
     * PIN[t] is the expected icon of places in row t of the table below, so this order must follow
     * those rows.
     */
    private static final int[] PIN = {R.mipmap.pin_4a, R.mipmap.pin_2a, R.mipmap.pin_1a, R.mipmap.pin_3a};

    static {
        // One row per typology, twelve titles in all; the marker-count checks compare against
        // TYPOLOGY.size(), so a duplicate title would overwrite its entry and lower that count.
        String[][] places = {
            {"Palazzo dei Congressi Aurora", "Teatro Villa Glicine", "Chiostro di San Liberato"},
            {"Stazione Centrale Borgo Nuovo", "Farmacia del Corso", "Piazza della Fontana"},
            {"Boutique Sartoria Marelli", "Atelier Lunaria", "Pelletteria del Borgo"},
            {"Parcheggio Porta Est", "Parcheggio Viale dei Tigli", "Parcheggio Centro Congressi"}};
        for (int typology = 0; typology < places.length; typology++) {
            for (String title : places[typology]) {
                TYPOLOGY.put(title, typology);
            }
        }
    }

    /**
     * The shadow of this manager switches the GPS provider on and off and delivers simulated
     * fixes.
     */
    private final LocationManager location =
            RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    @Before
    public void setUp() {
        freshStart();
    }

    @After
    public void tearDown() {
        // Tests that never pinned the time leave no file, and delete then just returns false.
        FIXED_TIME.delete();
    }

    @Test
    public void radioPlaysAndPausesFromTheMainScreenAndWebRadio() {
        // A one-hour duration and a 500 ms preparation delay: the player stays PREPARING until the
        // looper is advanced by 500 ms, which is why the test idles that long after each start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        MainActivity main = startMain();
        View button = main.findViewById(R.id.radio_button);
        View loading = main.findViewById(R.id.loading_radio);

        button.performClick();
        // Reaching PREPARING shows the stream was started asynchronously, so the in-between UI can
        // be checked.
        waitForStream();
        // During preparation the spinner takes the button's place.
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(MainActivity.player.isPlaying());
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        // getCreatedFromResId tells which mipmap the button's background was built from.
        assertEquals(R.mipmap.radiopause, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        // Pausing takes effect at once, so no idle is needed before the check.
        assertFalse(MainActivity.player.isPlaying());
        assertEquals(R.mipmap.radioplay, shadowOf(button.getBackground()).getCreatedFromResId());

        // The Web radio screen drives the same static MainActivity.player, so it starts again from
        // paused.
        tap(main, "Web radio");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof WebRadio);
        View radio = main.findViewById(R.id.button4);
        radio.performClick();
        waitForStream();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(MainActivity.player.isPlaying());
        assertEquals(R.mipmap.radiopause2, shadowOf(radio.getBackground()).getCreatedFromResId());
        radio.performClick();
        assertFalse(MainActivity.player.isPlaying());
        assertEquals(R.mipmap.radioplayer2, shadowOf(radio.getBackground()).getCreatedFromResId());

        VideoView video = main.findViewById(R.id.videoStream);
        View videoButton = main.findViewById(R.id.button5);
        videoButton.performClick();
        assertTrue(video.isPlaying());
        videoButton.performClick();
        assertFalse(video.isPlaying());
    }

    @Test
    public void eventTileShownOnlyInsideTheEventPeriod() throws Exception {
        setTime(IN_EVENT);
        MainActivity main = startMain();
        View tile = main.findViewById(R.id.evento_button);
        // The tile appears only after start-up work finishes, hence the wait.
        waitFor("event tile shown", () -> tile.getVisibility() == View.VISIBLE);

        // the app stays open after the event: its next synchronisation reads the machine's clock
        FIXED_TIME.delete();
        // Advancing the looper by one polling interval triggers the next synchronisation, which
        // now reads the real clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Config.DYNAMIC_INTERFACE_POLLING_MINUTES));
        waitFor("event tile hidden", () -> tile.getVisibility() == View.GONE);

        // Restoring the pinned time and starting again proves the tile is not stuck hidden.
        setTime(IN_EVENT);
        MainActivity again = startMain();
        waitFor("event tile shown at the next start", () -> again.findViewById(R.id.evento_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eventOpensItsPagesAndTheMap() throws Exception {
        MainActivity main = openEvent();

        tap(main, "Programma");
        assertEquals("file:///android_asset/convention-programma.html", shownPage(main));
        // Each page is popped off before the next tap so the event menu is back on screen.
        back(main);
        tap(main, "Curiosità");
        assertEquals("file:///android_asset/convention-curiosita.html", shownPage(main));
        back(main);

        tap(main, "Mappa");
        // The loading dialog must be showing before the map activity is even reached.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        Mappa mappa = next(main, Mappa.class);
        idle();
        // All twelve places are placed, and the loading dialog must be closed once they are.
        assertEquals(TYPOLOGY.size(), map(mappa).getMarkers().size());
        assertFalse(loading.isShowing());
    }

    @Test
    public void eventMapShowsPlacesByTypologyFiltersThemAndTellsDistances() throws Exception {
        // Permission granted but GPS off: no fix is available and the app prompts to enable the
        // provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Mappa mappa = openMap(openEvent());
        GoogleMap map = map(mappa);

        assertEquals(TYPOLOGY.size(), map.getMarkers().size());
        for (Marker marker : map.getMarkers()) {
            // The message names the failing marker; the icon's resource id must be the pin of its
            // typology.
            assertEquals(marker.getTitle(), PIN[TYPOLOGY.get(marker.getTitle())], marker.getIcon().getResourceId());
            assertTrue(marker.getSnippet(), marker.getSnippet().endsWith("distanza: Non disponibile"));
            assertTrue(marker.isVisible());
        }
        assertEquals("Sede della convention e accoglienza dei partecipanti\ndistanza: Non disponibile",
                marker(map, "Palazzo dei Congressi Aurora").getSnippet());
        // Without a fix the camera sits on a fixed centre at zoom 16.
        assertCamera(map, 40.85, 14.26, 16);

        AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(gpsOff.isShowing());
        // Accepting the prompt must start the system's location source settings.
        gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(mappa).getNextStartedActivity().getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix near the venue; the markers are updated in place, so the count below stays twelve.
        arriveAt(40.8512, 14.2619);

        assertEquals(TYPOLOGY.size(), map.getMarkers().size());
        assertEquals("Sede della convention e accoglienza dei partecipanti\ndistanza: 0.21 Km",
                marker(map, "Palazzo dei Congressi Aurora").getSnippet());
        // Only the venue's snippet breaks the line before the distance; the others join with a
        // space, and the exact strings fix both forms.
        assertEquals("Gioielli e artigianato locale distanza: 0.27 Km", marker(map, "Atelier Lunaria").getSnippet());
        assertEquals("Parcheggio riservato ai partecipanti alla convention distanza: 0.13 Km",
                marker(map, "Parcheggio Centro Congressi").getSnippet());
        // 0.00 Km means under 5 m after rounding to two decimals, so the fix is on this place.
        assertTrue(marker(map, "Piazza della Fontana").getSnippet().endsWith("distanza: 0.00 Km"));
        assertCamera(map, 40.85, 14.26, 16);

        // Filter buttons in the same order as the table rows, so index typology selects row
        // typology.
        int[] groups = {R.id.obveza_meet, R.id.punti_riferimento, R.id.boutiques, R.id.parcheggi};
        for (int typology = 0; typology < groups.length; typology++) {
            mappa.findViewById(groups[typology]).performClick();
            for (Marker marker : map.getMarkers()) {
                // Only markers of the chosen typology stay visible; every other one is hidden.
                assertEquals(marker.getTitle(), TYPOLOGY.get(marker.getTitle()) == typology, marker.isVisible());
            }
            // Each filter re-centres the camera on the same point at zoom 15, regardless of
            // typology.
            assertCamera(map, 40.8504, 14.2608, 15);
        }

        // Each button shows every marker again, opens the info window of one place only and zooms
        // to 18 on it.
        Object[][] places = {
            {R.id.vis_guidata, "Chiostro di San Liberato"},
            {R.id.cena_spett, "Teatro Villa Glicine"},
            {R.id.init_conv, "Palazzo dei Congressi Aurora"}};
        for (Object[] place : places) {
            mappa.findViewById((Integer) place[0]).performClick();
            Marker shown = marker(map, (String) place[1]);
            for (Marker marker : map.getMarkers()) {
                assertTrue(marker.getTitle(), marker.isVisible());
                // Exactly one info window is open: the one for the chosen place.
                assertEquals(marker.getTitle(), marker == shown, marker.isInfoWindowShown());
            }
            assertCamera(map, shown.getPosition().latitude, shown.getPosition().longitude, 18);
        }
    }

    @Test
    public void mapAsksForTheLocationAndTracksItOnlyOnceAllowed() throws Exception {
        // GPS off and the permission not granted, so opening the map must request it.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = openEvent();
        Mappa denied = openMap(main);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        // Refusal must be told by a toast and leave the my-location layer off.
        answerLocationPermission(denied, PackageManager.PERMISSION_DENIED);
        assertEquals("permission denied", lastToast());
        assertFalse(map(denied).isMyLocationEnabled());
        // A second map opened from the same event screen makes a new request while the permission
        // is still missing.
        Mappa allowed = openMap(main);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A fix arriving while neither map has permission leaves both distances unavailable.
        arriveAt(40.8512, 14.2619);
        assertTrue(marker(map(denied), "Atelier Lunaria").getSnippet().endsWith("Non disponibile"));
        assertTrue(marker(map(allowed), "Atelier Lunaria").getSnippet().endsWith("Non disponibile"));

        // Granted before answering, so the activity's own permission check agrees with the result
        // it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        answerLocationPermission(allowed, PackageManager.PERMISSION_GRANTED);
        assertTrue(map(allowed).isMyLocationEnabled());
        // A new fix is needed, since the earlier one arrived before tracking started.
        arriveAt(40.8512, 14.2619);
        assertEquals("Gioielli e artigianato locale distanza: 0.27 Km", marker(map(allowed), "Atelier Lunaria").getSnippet());
    }

    private static void setTime(String yyyyMMddHHmm) throws Exception {
        // US-ASCII bytes with no trailing newline; an existing file is overwritten.
        Files.write(FIXED_TIME.toPath(), yyyyMMddHHmm.getBytes(StandardCharsets.US_ASCII));
    }

    private static void waitForStream() {
        waitFor("stream preparing", () -> shadowOf(MainActivity.player).getState() == ShadowMediaPlayer.State.PREPARING);
    }

    /** Starts the app inside the event period and opens the event from its home tile. */
    private static MainActivity openEvent() throws Exception {
        setTime(IN_EVENT);
        MainActivity main = startMain();
        View tile = main.findViewById(R.id.evento_button);
        waitFor("event tile shown", () -> tile.getVisibility() == View.VISIBLE);
        tile.performClick();
        idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof Evento);
        return main;
    }

    private static Mappa openMap(MainActivity main) {
        tap(main, "Mappa");
        Mappa mappa = next(main, Mappa.class);
        idle();
        return mappa;
    }

    /** The back key: Robolectric's Activity.onBackPressed only finishes, Android's pops the fragment back stack first. */
    private static void back(MainActivity main) {
        // popBackStackImmediate returns false on an empty stack, which fails the assertion.
        assertTrue(main.getFragmentManager().popBackStackImmediate());
    }

    private static String shownPage(MainActivity main) {
        return shadowOf((WebView) main.findViewById(R.id.webview_webapp)).getLastLoadedUrl();
    }

    private static GoogleMap map(Mappa mappa) {
        // A one-element array lets the callback hand the map back; ready[0] stays null if the
        // callback never runs during the idle.
        GoogleMap[] ready = new GoogleMap[1];
        ((SupportMapFragment) mappa.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> ready[0] = m);
        idle();
        return ready[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        Marker found = null;
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                // A title must match one marker only, otherwise the lookup is ambiguous.
                assertNull("two markers " + title, found);
                found = marker;
            }
        }
        assertNotNull("no marker " + title, found);
        return found;
    }

    private static void assertCamera(GoogleMap map, double latitude, double longitude, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        // A delta of 0 demands exact equality with the expected coordinates and zoom.
        assertEquals(latitude, camera.target.latitude, 0);
        assertEquals(longitude, camera.target.longitude, 0);
        assertEquals(zoom, camera.zoom, 0);
    }

    private void arriveAt(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix reaches the app's registered GPS listeners; idling lets the updates they post
        // run.
        shadowOf(location).simulateLocation(fix);
        idle();
    }

    private static void answerLocationPermission(Mappa mappa, int result) {
        // The result handler is called directly with the request code of the activity's last
        // request, in place of the system's permission dialog.
        mappa.onRequestPermissionsResult(shadowOf(mappa).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {result});
        idle();
    }
}
