/*
 * Runs MainActivity's media update check against an HTTP server on the loopback address that
 * answers each request with the file of that path under stubs/media. The server's root URL goes
 * into the dmfwalk.server system property, and the download requests are expected to be built from
 * it. check() opens the service menu and clicks check; settle() lets the background tasks and then
 * the main thread run in a fixed order, so each step's effects are visible before asserting.
 * Downloads and the local sync file are read back to see what the update did.
 */
package at.dalvevex.dmfwalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

/** The update check against stubs/media, served on this machine. */
@RunWith(RobolectricTestRunner.class)
public class MediaUpdateTest
{
    HttpServer server;
    MainActivity activity;
    File sync;

    @Before
    public void serveStubMedia() throws Exception
    {
        // Port 0 lets the system pick a free port, read back below for the property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under stubs/media, so "/sync.txt" serves
            // stubs/media/sync.txt.
            byte[] body = Files.readAllBytes(Paths.get("stubs/media", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The trailing slash lets file names such as sync.txt be appended directly.
        System.setProperty("dmfwalk.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        sync = new File(activity.getFilesDir(), "sync.txt");
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        // Cleared so that no other test sees this server's address.
        System.clearProperty("dmfwalk.server");
    }

    /** Clicks check from the service menu. */
    void check()
    {
        activity.findViewById(R.id.imgMap).performLongClick();
        activity.findViewById(R.id.btnICheck).performClick();
    }

    /**
     * Waits until the tasks started so far have run, then lets the UI run while the tasks that it
     * starts wait for the next call.
     */
    void settle() throws Exception
    {
        CountDownLatch reached = new CountDownLatch(1);
        CountDownLatch idled = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            reached.countDown();
            try {
                idled.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        reached.await();
        shadowOf(Looper.getMainLooper()).idle();
        idled.countDown();
    }

    ShadowDownloadManager downloads()
    {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    String syncText() throws Exception
    {
        return new String(Files.readAllBytes(sync.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newServerVersionQueuesEveryFileAndSameVersionNothing() throws Exception
    {
        check();
        // The click returns before the server's answer is handled.
        assertNull(ShadowToast.getTextOfLatestToast());
        // First settle: the version check finishes and its answer is handled on the main thread.
        settle();
        assertEquals("Upate required", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pbDownload).getVisibility());
        // Second settle: the download task started by the answer runs and queues its requests.
        settle();

        String server = System.getProperty("dmfwalk.server");
        assertEquals(3, downloads().getRequestCount());
        // The server token holds files=3, so ids 0 to 2 are formatted with %04d into 0000.mp3,
        // 0001.mp3 and 0002.mp3, each fetched from the server root into the external files dir.
        for (int i = 0; i < 3; i++) {
            DownloadManager.Request request = downloads().getRequest(i);
            String name = String.format("%04d.mp3", i);
            assertEquals(Uri.parse(server + name), shadowOf(request).getUri());
            assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(""), name)), shadowOf(request).getDestination());
        }
        // The local token now matches the server's, so a second check finds no new version.
        assertEquals("version=1\nfiles=3", syncText());

        check();
        settle();
        // Waits for an UpdateMediaTask that the answer may have started.
        settle();
        assertEquals(3, downloads().getRequestCount());
    }

    @Test
    public void unreachableServerChangesNothing() throws Exception
    {
        // Stopped before the check, so opening sync.txt fails, CheckVersionTask cancels itself and
        // the answer handler never runs.
        server.stop(0);
        check();
        settle();
        assertEquals(0, downloads().getRequestCount());
        assertEquals("version=0\nfiles=0", syncText());
    }
}
