package eu.quamedex.emusevgui.core.communication.usbroot;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;

/**
 * Tells whether the system looks rooted.
 */
public class Root
{
    private static final String[] SU_PATHS = {
            "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su" };

    /**
     * True when the build is signed with test keys, an su binary is at one of the usual paths,
     * or "which su" finds one.
     */
    public boolean isDeviceRooted()
    {
        // The cheapest check runs first; the shell command only runs when the build tags and the
        // file paths find nothing.
        return hasTestKeys() || hasSuBinary() || canExecuteSu();
    }

    private boolean hasTestKeys()
    {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, which counts as no test keys.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private boolean hasSuBinary()
    {
        for (String path : SU_PATHS)
        {
            if (new File(path).exists())
            {
                return true;
            }
        }
        return false;
    }

    private boolean canExecuteSu()
    {
        ArrayList<String> response = new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary);
        // No output, or null, means no su was found.
        return response != null && !response.isEmpty();
    }
}
