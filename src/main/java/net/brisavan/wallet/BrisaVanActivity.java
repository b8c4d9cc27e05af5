/*
 * Prepares the process environment before the Qt superclass runs, then offers static entry points
 * that work through a shared static activity instance. onCreate first finds an existing chain or
 * wallet directory and moves wallet.dat to external storage behind a symlink. It then exports
 * directory and scaling variables, calls super.onCreate, and starts BrisaVanService. The instance
 * field is set in onCreate and cleared in onDestroy, and every static entry point returns early
 * when it is null. Network work runs on new threads, while activity starts and toasts are posted
 * back through runOnUiThread. Saving a document is split between saveDocument and
 * onActivityResult, which share the pending source path and messages through static fields.
 */
package net.brisavan.wallet;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.system.Os;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * QtActivity subclass that sets up the BrisaVan core environment:
 *
 *   HOME            = getExternalFilesDir()   (falls back to getFilesDir())
 *   BRISAVAN_DATADIR   = chain data dir found under getFilesDir()
 *   TMPDIR          = getCacheDir()           internal cache, no permissions needed
 *
 * When the launch Intent carries a "page" extra, debuggable builds pass it
 * to the wallet as BRISAVAN_DEBUG_PAGE so that page is shown on startup.
 *
 * On startup BrisaVanService is started to keep the app alive in background.
 *
 * Optional "View transactions" bridge: launchOasis() configures Oasis
 * with the wallet's own wallet_url/user/pass, brings the Oasis app to the
 * foreground and opens its wallet section.
 */
public class BrisaVanActivity extends QtActivity
{
    private static final String TAG = "BrisaVanWallet";
    /**
     * Static methods copy this into a local before use, so onDestroy clearing it partway through a
     * call cannot turn their later uses into null dereferences.
     */
    private static BrisaVanActivity instance;

    /**
     * Runs from onCreate before super.onCreate, so every variable is already in the process
     * environment when the QtActivity superclass starts.
     */
    private void setupEnvironment()
    {
        // One try covers every step, so an exception in findDataDir or in any setenv skips all the
        // variables after it; a failing HOME setenv, for example, also leaves BRISAVAN_DATADIR
        // unset, and the activity still starts.
        try {
            // Find the directory holding the chain data or wallet.dat,
            // searching up to depth 3 below getFilesDir().
            File dataDir = findDataDir();

            // Move wallet.dat to external storage and link it back; a failure
            // there is logged and the environment below is still set.
            try { linkExternalWallet(dataDir); }
            catch (Exception e) { Log.e(TAG, "Failed to link wallet: " + e.getMessage()); }

            // HOME:
            File extDir = getExternalFilesDir(null);
            // When external storage is unavailable, getExternalFilesDir returns null and HOME
            // falls back to the internal files dir; in that case linkExternalWallet has already
            // returned without moving anything.
            File home = (extDir != null) ? extDir : getFilesDir();
            Os.setenv("HOME", home.getAbsolutePath(), true);

            // BRISAVAN_DATADIR: directory holding the chain data and wallet.dat
            Os.setenv("BRISAVAN_DATADIR", dataDir.getAbsolutePath(), true);

            // TMPDIR: app cache dir, cleaned up on uninstall:
            Os.setenv("TMPDIR", getCacheDir().getAbsolutePath(), true);
            // EXTERNAL_FILES_DIR is set only when an external dir exists; otherwise this code does
            // not touch it.
            if (extDir != null) {
                Os.setenv("EXTERNAL_FILES_DIR", extDir.getAbsolutePath(), true);
            }

            // Let Qt scale the UI for high-density screens.
            Os.setenv("QT_AUTO_SCREEN_SCALE_FACTOR", "1", true);
            Os.setenv("QT_ENABLE_HIGHDPI_SCALING", "1", true);

            // Debug: landing page override (debug builds only)
            String debugPage = null;
            // getStringExtra returns null when the extra is absent, so a normal launch leaves
            // debugPage null.
            if (getIntent() != null) debugPage = getIntent().getStringExtra("page");
            // Both checks must hold: a build without FLAG_DEBUGGABLE never exports
            // BRISAVAN_DEBUG_PAGE, even when the page extra is present.
            if (debugPage != null
                    && (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                Os.setenv("BRISAVAN_DEBUG_PAGE", debugPage, true);
            }

            Log.i(TAG, "datadir=" + dataDir.getAbsolutePath());

        } catch (Exception e) {
            Log.e(TAG, "Failed to set environment: " + e.getMessage());
        }
    }

    /**
     * Moves wallet.dat to external storage (if available) and replaces the
     * internal path with a symlink to it. If both an internal and an external
     * wallet.dat exist, the more recently modified one is kept and the other
     * is archived to a sibling .bak file.
     */
    private void linkExternalWallet(File dataDir) throws Exception
    {
        File extFilesDir = getExternalFilesDir(null);
        if (extFilesDir == null) return;
        File extWallet = new File(extFilesDir, "wallet.dat");
        File intWallet = new File(dataDir, "wallet.dat");
        // If the internal path is already a symlink, an earlier launch finished the migration, so
        // later launches return here and leave it unchanged.
        if (Files.isSymbolicLink(intWallet.toPath())) return;

        // Stale partial from a prior crashed migration: ignore.
        File staleTmp = new File(extFilesDir, "wallet.dat.tmp");
        // A leftover wallet.dat.tmp is removed before any move; nothing in this method ever writes
        // that file.
        if (staleTmp.exists()) staleTmp.delete();

        // If no internal wallet exists, no move happens and the link below is still created,
        // pointing at extWallet whether or not that file exists yet.
        if (intWallet.exists()) {
            if (extWallet.exists()) {
                // Both files present: keep the more recently modified one
                // and archive the other.
                boolean intNewer = intWallet.lastModified() >= extWallet.lastModified();
                // The backup name embeds the current epoch milliseconds
                // (wallet.dat.prev-<millis>.bak) so repeated conflicts do not collide. It stays in
                // dataDir. Equal timestamps count as internal-newer because of the >= test.
                File bak = new File(dataDir, "wallet.dat.prev-"
                        + System.currentTimeMillis() + ".bak");
                Log.i(TAG, "two wallet files found, keeping the "
                        + (intNewer ? "internal" : "external") + " one");
                if (intNewer) {
                    // The external file is moved aside first because Files.move without
                    // REPLACE_EXISTING fails when the target exists. The internal wallet can then
                    // take the external path, which frees the internal path for the symlink.
                    Files.move(extWallet.toPath(), bak.toPath());
                    Files.move(intWallet.toPath(), extWallet.toPath());
                } else if (!intWallet.renameTo(bak)) {
                    return;
                }
            } else {
                // Only the internal copy exists, so it becomes the external file.
                Files.move(intWallet.toPath(), extWallet.toPath());
            }
        }
        // Symlink: internal path -> external file.
        Os.symlink(extWallet.getAbsolutePath(), intWallet.getAbsolutePath());
        Log.i(TAG, "wallet linked to external storage");
    }

    /**
     * Returns the directory that should be used as BRISAVAN_DATADIR.
     * If chain data or a wallet already exists somewhere under
     * getFilesDir(), use that path to keep it intact. Otherwise default
     * to a fresh "brisavan" subdir.
     */
    private File findDataDir()
    {
        // The search starts at getFilesDir itself at depth 0. For example, files/a/b/wallet.dat is
        // found at depth 2 and that b directory becomes the data dir.
        File chainDir = findChainDir(getFilesDir(), 0);
        File target = (chainDir != null) ? chainDir : new File(getFilesDir(), "brisavan");
        // Ensures the fresh default dir exists. When the directory is already there, mkdirs just
        // returns false.
        target.mkdirs();
        return target;
    }

    /**
     * Depth-first search for a directory that contains blk0001.dat or
     * wallet.dat. Returns null if none is found within 3 levels below root.
     */
    private File findChainDir(File root, int depth)
    {
        // listFiles returns null when root is not a readable directory; that subtree is then
        // treated as having no match.
        File[] entries = root.listFiles();
        if (entries == null) return null;
        // Files directly in root are checked before any subdirectory, so a match at a shallower
        // level always wins over a deeper one.
        for (File e : entries) {
            // The data dir is the parent that holds the chain data or wallet.dat.
            if (e.isFile()
                    && (e.getName().equals("blk0001.dat")
                        || e.getName().equals("wallet.dat"))) return root;
        }
        // Root is depth 0 and the recursion stops after depth 3, so files/x/y/z/wallet.dat is
        // found but files/x/y/z/w/wallet.dat is not.
        if (depth >= 3) return null;
        // listFiles guarantees no order, so when several sibling subtrees match, whichever is
        // listed first is returned.
        for (File e : entries) {
            if (e.isDirectory()) {
                File r = findChainDir(e, depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Static instance used by the static methods called from Qt.
        instance = this;
        // The instance is assigned before anything else so static calls made during startup can
        // already reach the activity.
        setupEnvironment();

        super.onCreate(savedInstanceState);

        // Request POST_NOTIFICATIONS on API 33+ so BrisaVanService can show
        // notifications.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above, notifications need this runtime permission. Request code 1 gets
            // no special handling in this class.
            if (checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{ "android.permission.POST_NOTIFICATIONS" }, 1);
            }
        }

        // Keep service alive in background (foreground service on Android 8+):
        Intent svc = new Intent(this, BrisaVanService.class);
        // From API 26, startForegroundService is used for the keep-alive service; older versions
        // use a plain startService.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
            startForegroundService(svc);
        else
            startService(svc);
        Log.i(TAG, "BrisaVanService started");
    }

    @Override
    protected void onDestroy()
    {
        // Clearing the instance first makes static entry points called from other threads return
        // early while the activity is being destroyed.
        instance = null;

        // Stop background service when app is fully closed:
        stopService(new Intent(this, BrisaVanService.class));
        Log.i(TAG, "BrisaVanService stopped");
        super.onDestroy();
    }

    // ── Oasis handoff ────────────────────────────────────────────────
    // BrisaVan Core can hand its own wallet JSON-RPC credentials to a local
    // Oasis instance and jump straight into the wallet exchange section.
    //
    // Install detection accepts the first of these package ids that
    // resolves to a launchable app.
    private static final String[] OASIS_PACKAGES = {
        "com.solarnethub.oasis.sidetest",
        "com.solarnethub.oasis"
    };
    private static final String OASIS_PACKAGE = "com.solarnethub.oasis";
    private static final String OASIS_WALLET_PATH = "/banking?filter=exchange";
    /**
     * Used both for the local TCP probe and for building the base URL.
     */
    private static final int    OASIS_PORT = 3000;
    /**
     * latestOasisApkUrl queries this JSON endpoint; the releases page below is opened instead when
     * that lookup fails.
     */
    private static final String OASIS_RELEASES_API  =
        "https://api.github.com/repos/sample-dev/oasis/releases/latest";
    private static final String OASIS_RELEASES_PAGE =
        "https://github.com/sample-dev/oasis/releases/latest";

    /** Returns the installed Oasis package id, or null if none is installed. */
    private static String installedOasisPackage() {
        BrisaVanActivity a = instance;
        if (a == null) return null;
        PackageManager pm = a.getPackageManager();
        // Array order sets priority, so the first package id that resolves wins when both are
        // installed.
        for (String pkg : OASIS_PACKAGES) {
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity, and either case counts as not installed.
            if (pm.getLaunchIntentForPackage(pkg) != null) return pkg;
        }
        return null;
    }

    /**
     * Also returns false when no activity instance exists, because installedOasisPackage checks
     * that first.
     */
    public static boolean isOasisInstalled() { return installedOasisPackage() != null; }

    /** Base URL of a running Oasis instance, or null if it is not up. */
    private static String runningOasisBase() {
        try {
            // Any listener that accepts a TCP connection on the loopback port within 400 ms counts
            // as running. A refused connection or a timeout throws and yields null.
            try (java.net.Socket s = new java.net.Socket()) {
                s.connect(new java.net.InetSocketAddress("127.0.0.1", OASIS_PORT), 400);
            }
            return "http://127.0.0.1:" + OASIS_PORT;
        } catch (Exception e) { return null; }
    }

    /**
     * Callers run on worker threads, so the Toast is posted to the UI thread.
     */
    private static void toast(final BrisaVanActivity a, final String msg) {
        a.runOnUiThread(() ->
            android.widget.Toast.makeText(a, msg, android.widget.Toast.LENGTH_LONG).show());
    }

    // Posts the wallet's JSON-RPC credentials to the Oasis settings form
    // (wallet_url/wallet_user/wallet_pass).
    private static boolean configureOasis(String base, String url, String user, String pass) {
        try {
            // Each value is URL-encoded for the form body; for example, a password a&b is sent as
            // a%26b so it cannot split into a new field.
            String body = "wallet_url="  + java.net.URLEncoder.encode(url, "UTF-8")  +
                          "&wallet_user=" + java.net.URLEncoder.encode(user, "UTF-8") +
                          "&wallet_pass=" + java.net.URLEncoder.encode(pass, "UTF-8");
            java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(base + "/settings/wallet").openConnection();
            c.setConnectTimeout(5000); c.setReadTimeout(20000);
            // Redirects are not followed, so a 3xx reply to the POST is returned as is and counts
            // as success in the range check below.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST"); c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            c.setRequestProperty("Referer", base + "/settings");
            try (java.io.OutputStream os = c.getOutputStream()) { os.write(body.getBytes("UTF-8")); }
            int code = c.getResponseCode(); c.disconnect();
            Log.i(TAG, "Oasis wallet settings sync: HTTP " + code);
            return code >= 200 && code < 400;
        } catch (Exception e) {
            Log.w(TAG, "Oasis wallet settings sync failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs on a worker thread. The launch is posted to the UI thread and then the port is polled.
     */
    private static boolean startOasisAndWait(final BrisaVanActivity a) {
        String pkg = installedOasisPackage();
        if (pkg == null) return false;
        // Launch the package's own launcher activity.
        Intent launch = a.getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) return false;
        a.runOnUiThread(() -> {
            try { a.startActivity(launch); }
            catch (Exception e) { Log.w(TAG, "startOasis: " + e.getMessage()); }
        });
        // Poll up to ~3 min until Oasis accepts connections.
        for (int i = 0; i < 90; i++) {
            try { Thread.sleep(2000); } catch (InterruptedException e) { return false; }
            if (runningOasisBase() != null) return true;
        }
        return false;
    }

    private static void openOasis(final BrisaVanActivity a, final String url) {
        a.runOnUiThread(() -> {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
            catch (Exception e) { Log.w(TAG, "openOasis: " + e.getMessage()); }
        });
    }

    // If Oasis is already running, refresh its wallet settings and bring it to
    // the foreground. If it is not, launch it first, wait for it to come up,
    // then configure and open.
    public static void launchOasis(final String url, final String user, final String pass) {
        final BrisaVanActivity a = instance;
        if (a == null) return;
        new Thread(() -> {
            // Probing first avoids relaunching an instance that is already up. If startup or the
            // second probe fails, the thread ends without a toast.
            String base = runningOasisBase();
            if (base == null) {
                if (!startOasisAndWait(a)) return;
                base = runningOasisBase();
                if (base == null) return;
            }
            // A failed settings sync shows a toast but still opens the page.
            if (!configureOasis(base, url, user, pass)) {
                toast(a, "Could not connect the wallet with Oasis");
            }
            // The page is opened with ACTION_VIEW, so whichever app handles that http URL displays
            // it.
            openOasis(a, base + OASIS_WALLET_PATH);
        }).start();
    }

    // Resolve the latest release's APK asset (or fall back to the releases
    // page) and open it in the browser.
    public static void installOasis() {
        final BrisaVanActivity a = instance;
        if (a == null) return;
        new Thread(() -> {
            String apk;
            // Any lookup or JSON failure falls back to opening the releases page, so the user
            // always gets a browser intent.
            try { apk = latestOasisApkUrl(); }
            catch (Exception e) {
                Log.w(TAG, "release lookup failed: " + e.getMessage());
                apk = OASIS_RELEASES_PAGE;
            }
            final String url = apk;
            a.runOnUiThread(() -> {
                try { a.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
                catch (Exception e) { Log.w(TAG, "installOasis: " + e.getMessage()); }
            });
        }).start();
    }

    private static String latestOasisApkUrl() throws Exception {
        // fetch throws on connection errors or an HTTP error status, and a missing "assets" key
        // throws JSONException; installOasis catches both.
        org.json.JSONObject release = new org.json.JSONObject(fetch(OASIS_RELEASES_API));
        org.json.JSONArray assets = release.getJSONArray("assets");
        for (int i = 0; i < assets.length(); i++) {
            org.json.JSONObject asset = assets.getJSONObject(i);
            // The first asset whose name ends in .apk is returned, even if several exist.
            if (asset.getString("name").endsWith(".apk"))
                return asset.getString("browser_download_url");
        }
        throw new Exception("no apk asset in latest release");
    }

    // ── Browser link ────────────────────────────────────────────
    public static void openUrl(final String url) {
        final BrisaVanActivity a = instance;
        if (a == null) return;
        a.runOnUiThread(() -> {
            try { a.startActivity(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))); }
            catch (Exception e) { Log.w(TAG, "openUrl: " + e.getMessage()); }
        });
    }

    // Saves a local file through the system file picker instead of passing
    // its contents through QML: CREATE_DOCUMENT, copy source->document,
    // delete source.
    private static String pendingSaveSource, pendingSaveOk, pendingSaveFail;
    /**
     * This request code separates save results from activity results meant for the Qt superclass.
     */
    private static final int REQUEST_SAVE_DOCUMENT = 4711;
    public static void saveDocument(String sourcePath, String fileName,
            String okMsg, String failMsg) {
        final BrisaVanActivity a = instance;
        // With no activity the picker cannot run, so the source file is deleted at once.
        if (a == null) { new File(sourcePath).delete(); return; }
        // These fields hold one pending save and are set before the picker starts so
        // onActivityResult can find them.
        pendingSaveSource = sourcePath;
        pendingSaveOk = okMsg;
        pendingSaveFail = failMsg;
        a.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/octet-stream");
                i.putExtra(Intent.EXTRA_TITLE, fileName);
                a.startActivityForResult(i, REQUEST_SAVE_DOCUMENT);
            } catch (Exception e) {
                Log.w(TAG, "saveDocument: " + e.getMessage());
                new File(sourcePath).delete();
                // Clearing the source here means a stray result for this request code is ignored.
                pendingSaveSource = null;
                android.widget.Toast.makeText(a, failMsg,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes go to QtActivity unchanged.
        if (requestCode != REQUEST_SAVE_DOCUMENT) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String source = pendingSaveSource;
        // The source is cleared before use, so a repeated result for the same request does
        // nothing.
        pendingSaveSource = null;
        if (source == null) return;
        File src = new File(source);
        boolean ok = false;
        // A save counts as chosen only when the result is OK and carries a document URI;
        // cancelling yields picked false.
        boolean picked = resultCode == RESULT_OK && data != null && data.getData() != null;
        if (picked) {
            try (java.io.InputStream in = new java.io.FileInputStream(src);
                 java.io.OutputStream out =
                     getContentResolver().openOutputStream(data.getData())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
                ok = true;
            } catch (Exception e) {
                Log.w(TAG, "saveDocument copy failed: " + e.getMessage());
            }
        }
        // The source is deleted in every case, including cancel and a failed copy, so no temporary
        // copy remains.
        src.delete();
        // A toast is shown only after a real pick, so cancelling stays silent.
        if (picked) {
            android.widget.Toast.makeText(this, ok ? pendingSaveOk : pendingSaveFail,
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }
    // Stream a download straight from the HTTP stream to a .part file,
    // fsync, then rename, so a torn write never surfaces a half-file at dest.
    public static boolean downloadFile(String url, String destPath) {
        File dest = new File(destPath);
        // The .part file sits next to dest, so dest is never a partly written file while data is
        // still streaming in.
        File part = new File(destPath + ".part");
        java.net.HttpURLConnection conn = null;
        try {
            conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "brisavan-wallet-android");
            // Only status 200 is accepted; the finally block still disconnects on this early
            // return.
            if (conn.getResponseCode() != 200) return false;
            try (java.io.InputStream in = conn.getInputStream();
                 java.io.FileOutputStream out = new java.io.FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // sync flushes the written bytes to storage before the rename makes them visible
                // at dest.
                out.getFD().sync();
            }
            // .part lives in dest's dir, so the rename stays on one mount.
            if (part.length() == 0 || !part.renameTo(dest)) {
                part.delete();
                return false;
            }
            Log.i(TAG, "downloaded " + dest.getName() + " (" + dest.length() + " bytes)");
            return true;
        } catch (Exception e) {
            Log.w(TAG, "download failed: " + e.getMessage());
            part.delete();
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads the whole body as UTF-8 text with 8-second connect and read timeouts. An error status
     * makes getInputStream throw, and the exception propagates to the caller.
     */
    public static String fetch(String url) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
            new java.net.URL(url).openConnection();
        conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
        conn.setRequestProperty("User-Agent", "brisavan-wallet-android");
        conn.setRequestProperty("Accept", "application/json");
        try (java.io.BufferedReader r = new java.io.BufferedReader(
                new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            // Lines are joined again with '\n', so the result always ends in a newline even if the
            // body did not.
            StringBuilder sb = new StringBuilder(); String l;
            while ((l = r.readLine()) != null) sb.append(l).append('\n');
            return sb.toString();
        } finally { conn.disconnect(); }
    }
}
