package net.brisavan.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Plays the Qt side: calls BrisaVanActivity's static methods on the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class QtCallsTest
{
    /**
     * The address at which the activity reaches Oasis, and where every HTTPS request is sent as
     * well.
     */
    private static final String OASIS = "http://127.0.0.1:3000";
    /**
     * URL.setURLStreamHandlerFactory throws if called twice in one JVM. This static flag keeps it
     * to one call across all test instances.
     */
    private static boolean httpsRouted;

    private BrisaVanActivity activity;
    private HttpServer server;
    // path -> status and body that the loopback server answers; posted bodies by path.
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    private final Map<String, String> posted = new ConcurrentHashMap<>();

    @Before
    public void setUp()
    {
        // HTTPS (GitHub's releases API) cannot be reached here: route it to the loopback server.
        if (!httpsRouted) {
            URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException
                {
                    return new URL(OASIS + u.getFile()).openConnection();
                }
            });
            httpsRouted = true;
        }
        activity = BrisaVanActivityTest.launch(null).get();
        // Clears whatever launch started, so awaitStarted sees only activities started by the call
        // under test.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown()
    {
        // Every test binds the same port 3000, so the server is stopped without delay to free it
        // for the next test.
        if (server != null) server.stop(0);
    }

    private void serve(String path, int code, String body)
    {
        // Answers may change while the server runs, as in the installOasis test. The handler reads
        // them on the server's own threads, hence the concurrent maps.
        answers.put(path, new Object[]{ code, body });
    }

    private void startServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 3000), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            if ("POST".equals(x.getRequestMethod()))
                posted.put(path, new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            // Paths with no configured answer get 404 and an empty body.
            Object[] a = answers.getOrDefault(path, new Object[]{ 404, "" });
            byte[] body = ((String) a[1]).getBytes("UTF-8");
            // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown
            // length.
            x.sendResponseHeaders((Integer) a[0], body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    /** Idles the main looper until the activity starts the next activity. */
    private Intent awaitStarted(long millis) throws InterruptedException
    {
        // Idling runs the work posted to the main thread, and the sleep lets background threads
        // progress. The first started intent is returned, or the test fails after millis.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent i = shadowOf(activity).getNextStartedActivity();
            if (i != null) return i;
            Thread.sleep(50);
        }
        fail("no activity started");
        // fail always throws, but Java still needs a return after it.
        return null;
    }

    /**
     * Registers the activity with a MAIN/LAUNCHER filter so package-manager queries see the
     * package as a launchable app.
     */
    private ComponentName installOasisApp(String pkg)
    {
        ComponentName c = new ComponentName(pkg, pkg + ".MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(c, f);
        return c;
    }

    @Test
    public void oasisIsInstalledWithEitherPackageId()
    {
        assertFalse(BrisaVanActivity.isOasisInstalled());
        ComponentName sidetest = installOasisApp("com.solarnethub.oasis.sidetest");
        assertTrue(BrisaVanActivity.isOasisInstalled());
        // With only its launcher filter removed, the package no longer counts as installed, so
        // detection depends on that filter.
        shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(sidetest);
        assertFalse(BrisaVanActivity.isOasisInstalled());
        installOasisApp("com.solarnethub.oasis");
        assertTrue(BrisaVanActivity.isOasisInstalled());
    }

    @Test
    public void launchOasisPostsCredentialsThenOpensExchange() throws Exception
    {
        // A 302 counts as success, so no toast may be shown.
        serve("/settings/wallet", 302, "");
        startServer();
        BrisaVanActivity.launchOasis("http://127.0.0.1:8332/", "rpc", "p&ss=w rd");
        Intent view = awaitStarted(5000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(OASIS + "/banking?filter=exchange", view.getDataString());
        // The form body is URL-encoded: in "p&ss=w rd", & becomes %26, = becomes %3D and the space
        // becomes +.
        assertEquals("wallet_url=http%3A%2F%2F127.0.0.1%3A8332%2F&wallet_user=rpc"
                + "&wallet_pass=p%26ss%3Dw+rd", posted.get("/settings/wallet"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void launchOasisStartsTheInstalledAppAndWaitsForIt() throws Exception
    {
        installOasisApp("com.solarnethub.oasis");
        serve("/settings/wallet", 200, "ok");
        BrisaVanActivity.launchOasis("http://127.0.0.1:8332/", "rpc", "secret");
        assertEquals("com.solarnethub.oasis", awaitStarted(5000).getComponent().getPackageName());
        // The server starts only after the app is launched. The view intent can come only once the
        // post has been answered, so the activity must keep trying for up to the 10 s wait.
        startServer();
        assertEquals(OASIS + "/banking?filter=exchange", awaitStarted(10000).getDataString());
        assertTrue(posted.get("/settings/wallet").endsWith("&wallet_pass=secret"));
    }

    @Test
    public void refusedOasisSettingsShowToastAndStillOpen() throws Exception
    {
        // A 500 answer counts as refusal: a toast is shown, but the exchange page still opens.
        serve("/settings/wallet", 500, "");
        startServer();
        BrisaVanActivity.launchOasis("http://127.0.0.1:8332/", "rpc", "secret");
        assertEquals(OASIS + "/banking?filter=exchange", awaitStarted(5000).getDataString());
        assertEquals("Could not connect the wallet with Oasis", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installOasisOpensLatestApkElseReleasesPage() throws Exception
    {
        // Only the asset whose name ends in .apk is chosen, even though it is listed second.
        serve("/repos/sample-dev/oasis/releases/latest", 200, "{\"assets\":["
                + "{\"name\":\"notes.txt\",\"browser_download_url\":\"https://dl/notes.txt\"},"
                + "{\"name\":\"oasis-2.1.apk\",\"browser_download_url\":\"https://dl/oasis-2.1.apk\"}]}");
        startServer();
        BrisaVanActivity.installOasis();
        Intent view = awaitStarted(5000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://dl/oasis-2.1.apk", view.getDataString());

        // Changing the answer while the server runs makes the API fail, and the fallback is the
        // releases page.
        serve("/repos/sample-dev/oasis/releases/latest", 500, "");
        BrisaVanActivity.installOasis();
        assertEquals("https://github.com/sample-dev/oasis/releases/latest",
                awaitStarted(5000).getDataString());
    }

    @Test
    public void openUrlViewsTheLink() throws Exception
    {
        BrisaVanActivity.openUrl("https://brisavan.net/help");
        Intent view = awaitStarted(1000);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://brisavan.net/help", view.getDataString());
    }

    private File source(String text) throws IOException
    {
        // The file goes in the cache directory because saveDocument deletes its source after the
        // copy.
        File f = File.createTempFile("export", ".dat", activity.getCacheDir());
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    private IntentForResult saveThroughPicker(File src)
    {
        // The arguments are the source path, the suggested title, and the toast texts for success
        // and failure.
        BrisaVanActivity.saveDocument(src.getPath(), "backup.dat", "Saved", "Not saved");
        // Idling runs the posted call, which starts the ACTION_CREATE_DOCUMENT picker.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void saveDocumentCopiesPickedDocumentAndDeletesSource() throws Exception
    {
        File src = source("wallet backup");
        IntentForResult pick = saveThroughPicker(src);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("backup.dat", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri doc = Uri.parse("content://docs/backup.dat");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Robolectric's content resolver returns this stream when the activity opens the picked
        // URI for writing.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, out);
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals("wallet backup", out.toString("UTF-8"));
        assertFalse(src.exists());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveDocumentFailedCopyShowsFailMsgAndCancelShowsNothing() throws Exception
    {
        File src = source("wallet backup");
        IntentForResult pick = saveThroughPicker(src);
        Uri doc = Uri.parse("content://docs/full.dat");
        // The stream throws on the first byte, so the copy fails; the source is still deleted.
        shadowOf(activity.getContentResolver()).registerOutputStream(doc, new OutputStream() {
            @Override
            public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(doc));
        assertFalse(src.exists());
        assertEquals("Not saved", ShadowToast.getTextOfLatestToast());

        File cancelled = source("wallet backup");
        pick = saveThroughPicker(cancelled);
        // Cancelling also deletes the source but shows no toast. The count stays at the single
        // toast from the failed save.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertFalse(cancelled.exists());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void downloadFileKeepsOnlyCompleteDownloads() throws Exception
    {
        serve("/blocks.zip", 200, "block data");
        // A 200 with an empty body must count as failure, just like the 404 for missing.zip.
        serve("/empty.zip", 200, "");
        startServer();
        File dest = new File(activity.getCacheDir(), "blocks.zip");
        File part = new File(dest.getPath() + ".part");
        assertTrue(BrisaVanActivity.downloadFile(OASIS + "/blocks.zip", dest.getPath()));
        assertEquals("block data", new String(Files.readAllBytes(dest.toPath()), "UTF-8"));
        // After each case the ".part" file beside the destination must be gone, whether the
        // download succeeded or failed.
        assertFalse(part.exists());

        File missing = new File(activity.getCacheDir(), "missing.zip");
        assertFalse(BrisaVanActivity.downloadFile(OASIS + "/missing.zip", missing.getPath()));
        assertFalse(missing.exists());

        File empty = new File(activity.getCacheDir(), "empty.zip");
        assertFalse(BrisaVanActivity.downloadFile(OASIS + "/empty.zip", empty.getPath()));
        assertFalse(empty.exists());
        assertFalse(new File(empty.getPath() + ".part").exists());
    }

    @Test
    public void fetchReturnsTheBody() throws Exception
    {
        serve("/status", 200, "{\"height\":1200}\n");
        startServer();
        // The body comes back verbatim, trailing newline included.
        assertEquals("{\"height\":1200}\n", BrisaVanActivity.fetch(OASIS + "/status"));
    }
}
