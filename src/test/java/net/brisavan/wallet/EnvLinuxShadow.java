/*
 * Shadows libcore.io.Linux for Robolectric so that Os.setenv and Os.getenv share one static map
 * and Os.symlink creates a real link on the host file system. The map lives for the whole JVM, so
 * tests call reset before each case.
 */
package net.brisavan.wallet;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/** Keeps the environment that Os.setenv sets and makes real symlinks for Os.symlink. */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class EnvLinuxShadow extends ShadowLinux
{
    private static final Map<String, String> env = new HashMap<>();

    @Implementation
    public void setenv(String name, String value, boolean overwrite)
    {
        // With overwrite false, an existing name keeps its first value, even one that was set to
        // null.
        if (overwrite || !env.containsKey(name)) env.put(name, value);
    }

    @Implementation
    public String getenv(String name)
    {
        return env.get(name);
    }

    @Implementation
    public void symlink(String oldPath, String newPath) throws Exception
    {
        Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
    }

    public static void reset()
    {
        env.clear();
    }
}
