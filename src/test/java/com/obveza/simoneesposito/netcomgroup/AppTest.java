/*
 * Robolectric tests that reset state with freshStart before each test and then start MainActivity
 * through the shared helpers. They check the fragment that fills the container, the URL each web
 * view last loaded, a project found on disk at start-up, and the drawer opening. The news test
 * drives the page-finished callback by hand to see the progress view give way to the web view.
 */
package com.obveza.simoneesposito.netcomgroup;

import static com.obveza.simoneesposito.netcomgroup.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1 (start), 12 (company pages), 13 (sectors), 14 (news). */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void setUp() {
        freshStart();
    }

    @Test
    public void startShowsHomeAndDrawerAndFindsLocalProjects() throws Exception {
        // a project left in the upload folder by an earlier session
        saveCredentials("nobody@example.org", "wrong");
        // Set before the upload folder is read on the next line and before start-up, so both see
        // the same email.
        Config.EMAIL = "nobody@example.org";
        // The assertion below expects Config.PROJECT2 to take its name from this folder's
        // title.txt, here IDEA.
        File folder = new File(Config.getUploadFolder() + "progetto2");
        folder.mkdirs();
        try (FileWriter w = new FileWriter(new File(folder, "title.txt"))) {
            w.write("IDEA");
        }

        MainActivity main = startMain();

        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof MainContent);
        assertEquals("IDEA", Config.PROJECT2.getName());
        tap(main, "Menu");
        // Without drawn frames the drawer would not reach its open state before the check.
        drawFrames(main);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        // The mail view stays hidden while the saved credentials have not been accepted.
        assertEquals(View.GONE, main.findViewById(R.id.mail).getVisibility());
        // the saved credentials are refused by the server
        waitFor("wrong credentials told", () -> string(R.string.wr_us_ps).equals(lastToast()));
    }

    @Test
    public void companyPagesLoadTheirUrl() {
        MainActivity main = startMain();

        main.findViewById(R.id.chi_siamo).performClick();
        // Idling lets the fragment change and its page load run before the web view is read.
        idle();
        assertEquals("https://www.company.example/it/app/il-gruppo/", loadedUrl(main, R.id.webview_webapp));

        main.findViewById(R.id.contatti).performClick();
        idle();
        assertEquals("https://www.company.example/it/app/contatti/", loadedUrl(main, R.id.webview_webapp));
    }

    @Test
    public void sectorsOpenTheirPages() {
        MainActivity main = startMain();
        tap(main, "Settori");
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_contenitor) instanceof Settori);

        main.findViewById(R.id.transport).performClick();
        idle();
        assertEquals("http://www.company.example/it/app/transport/", loadedUrl(main, R.id.webview_webapp));
    }

    @Test
    public void newsShowsProgressUntilThePageFinishes() {
        MainActivity main = startMain();
        tap(main, "News");

        WebView web = main.findViewById(R.id.webview_news);
        // The news page is requested as soon as the screen opens, before any page has finished.
        assertEquals("http://www.newsportal.example/it/app/news/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // Robolectric's web view never finishes loading, so the client's callback is invoked
        // directly with the last URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    /** Lets the drawer slide in: it moves a step each time the screen is drawn. */
    private static void drawFrames(MainActivity main) {
        // The bitmap is only a drawing target; any non-zero size works.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        // Twenty frames of 50 ms each, one second in all, give the slide time to complete.
        for (int i = 0; i < 20; i++) {
            main.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String loadedUrl(MainActivity main, int id) {
        return shadowOf((WebView) main.findViewById(id)).getLastLoadedUrl();
    }
}
