/*
 * Launches BrisaVanActivity under Robolectric and checks what its start-up does: the process
 * environment, the choice of data directory, where wallet.dat ends up, the notification permission
 * request and the service's lifetime. Environment values are read back through Os.getenv, which
 * EnvLinuxShadow answers from the values Os.setenv stored. Several tests launch more than once, so
 * later launches must see the files earlier ones left behind. QtCallsTest reuses launch to get a
 * running activity.
 */
package net.brisavan.wallet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.system.Os;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnvLinuxShadow.class)
public class BrisaVanActivityTest
{
    /**
     * The activity writes into this application's files, external files and cache directories, so
     * the tests inspect those same directories.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearEnvironment()
    {
        // The shadow's environment map is static and outlives each test, so without this a value
        // set by an earlier test could satisfy a later assertion.
        EnvLinuxShadow.reset();
    }

    /**
     * Uses the MAIN/LAUNCHER intent a home-screen start would send, merges any extras such as
     * "page", and runs the activity through setup to the resumed state.
     */
    static ActivityController<BrisaVanActivity> launch(Intent extras)
    {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (extras != null) i.putExtras(extras);
        return Robolectric.buildActivity(BrisaVanActivity.class, i).setup();
    }

    private static void write(File f, String text, long modified) throws Exception
    {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        // The timestamp is set after writing, so tests decide which wallet counts as newer; 0
        // makes a file the oldest.
        f.setLastModified(modified);
    }

    private static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void startSetsEnvironmentAsksNotificationsAndStartsService()
    {
        BrisaVanActivity a = launch(null).get();
        File ext = app.getExternalFilesDir(null);
        assertEquals(ext.getAbsolutePath(), Os.getenv("HOME"));
        assertEquals(ext.getAbsolutePath(), Os.getenv("EXTERNAL_FILES_DIR"));
        assertEquals(app.getCacheDir().getAbsolutePath(), Os.getenv("TMPDIR"));
        assertEquals("1", Os.getenv("QT_AUTO_SCREEN_SCALE_FACTOR"));
        assertEquals("1", Os.getenv("QT_ENABLE_HIGHDPI_SCALING"));
        assertArrayEquals(new String[]{ "android.permission.POST_NOTIFICATIONS" },
                shadowOf(a).getLastRequestedPermission().requestedPermissions);
        assertEquals(BrisaVanService.class.getName(),
                shadowOf(a).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void dataDirIsFoundBelowFilesDirElseNewBrisaVanDir() throws Exception
    {
        // With no block file present, the first launch creates files/brisavan. The second launch
        // finds blk0001.dat two levels down and uses its folder, so a data directory is found
        // below the top level too.
        launch(null);
        assertEquals(new File(app.getFilesDir(), "brisavan").getAbsolutePath(),
                Os.getenv("BRISAVAN_DATADIR"));
        assertTrue(new File(app.getFilesDir(), "brisavan").isDirectory());

        File deep = new File(app.getFilesDir(), "a/b");
        write(new File(deep, "blk0001.dat"), "chain", 0);
        launch(null);
        assertEquals(deep.getAbsolutePath(), Os.getenv("BRISAVAN_DATADIR"));
    }

    @Test
    public void walletMovesToExternalStorageAndIsLinked() throws Exception
    {
        File intWallet = new File(app.getFilesDir(), "brisavan/wallet.dat");
        write(intWallet, "keys", 0);
        launch(null);
        File extWallet = new File(app.getExternalFilesDir(null), "wallet.dat");
        // EnvLinuxShadow makes Os.symlink create a real link on disk, so the link can be checked
        // with java.nio.
        assertTrue(Files.isSymbolicLink(intWallet.toPath()));
        assertEquals(extWallet.toPath(), Files.readSymbolicLink(intWallet.toPath()));
        assertEquals("keys", read(extWallet));
    }

    @Test
    public void walletThatCannotMoveStaysAndEnvironmentIsStillSet() throws Exception
    {
        File intWallet = new File(app.getFilesDir(), "brisavan/wallet.dat");
        write(intWallet, "keys", 0);
        File ext = app.getExternalFilesDir(null);
        // Replacing the external directory with a plain file makes the move impossible; the wallet
        // must stay put and start-up must still finish.
        ext.delete();
        write(ext, "not a dir", 0);
        launch(null);
        assertEquals("keys", read(intWallet));
        assertEquals(intWallet.getParent(), Os.getenv("BRISAVAN_DATADIR"));
        assertEquals(app.getCacheDir().getAbsolutePath(), Os.getenv("TMPDIR"));
    }

    @Test
    public void twoWalletsKeepTheNewerAndArchiveTheOther() throws Exception
    {
        File dataDir = new File(app.getFilesDir(), "brisavan");
        File ext = app.getExternalFilesDir(null);
        // Modification times are 1e12 ms for the internal copy and 2e12 ms for the external one,
        // so the external wallet is newer. Its text must appear at the internal path, and the
        // older copy is archived once as wallet.dat.prev-<digits>.bak. The leftover .tmp file is
        // removed.
        write(new File(dataDir, "wallet.dat"), "internal", 1000000000000L);
        write(new File(ext, "wallet.dat"), "external", 2000000000000L);
        write(new File(ext, "wallet.dat.tmp"), "partial", 0);
        launch(null);
        assertEquals("external", read(new File(dataDir, "wallet.dat")));
        File[] baks = dataDir.listFiles((d, n) -> n.matches("wallet\\.dat\\.prev-\\d+\\.bak"));
        assertEquals(1, baks.length);
        assertEquals("internal", read(baks[0]));
        assertFalse(new File(ext, "wallet.dat.tmp").exists());
    }

    @Test
    public void debugPageIsPassedOnlyForDebuggableBuilds()
    {
        Intent page = new Intent().putExtra("page", "receive");
        // Both launches share one ApplicationInfo and the environment is not cleared between them.
        // The null therefore shows that the non-debuggable launch set nothing.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        launch(page);
        assertNull(Os.getenv("BRISAVAN_DEBUG_PAGE"));
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        launch(page);
        assertEquals("receive", Os.getenv("BRISAVAN_DEBUG_PAGE"));
    }

    @Test
    public void serviceRunsInForegroundUntilActivityIsDestroyed()
    {
        ActivityController<BrisaVanActivity> c = launch(null);
        Intent started = shadowOf(c.get()).getNextStartedService();
        // Robolectric only records startService, so the recorded intent is replayed into a service
        // instance to run onStartCommand.
        BrisaVanService svc = Robolectric.buildService(BrisaVanService.class, started)
                .create().startCommand(0, 1).get();
        ShadowService s = shadowOf(svc);
        assertNotNull(s.getLastForegroundNotification());
        assertEquals(R.drawable.icon, s.getLastForegroundNotification().getSmallIcon().getResId());
        assertFalse(s.isForegroundStopped());
        // Destroying the activity must stop the service; the stop is recorded on the application's
        // shadow.
        c.destroy();
        assertEquals(BrisaVanService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
