/*
 * Runs one of the fixed commands in SHELL_CMD as a separate process and returns its standard
 * output as a list of lines. The only command defined runs /system/xbin/which with the argument
 * su.
 */
package eu.quamedex.emusevgui.core.communication.usbroot;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ExecShell
{
    public enum SHELL_CMD
    {
        check_su_binary(new String[]
                { "/system/xbin/which", "su" });

        String[] command;

        SHELL_CMD(String[] command)
        {
            this.command = command;
        }
    }

    public ArrayList<String> executeCommand(SHELL_CMD shellCmd)
    {
        String line = null;
        ArrayList<String> fullResponse = new ArrayList<String>();
        Process localProcess = null;
        try
        {
            localProcess = Runtime.getRuntime().exec(shellCmd.command);
        } catch (Exception e)
        {
            // Returns null only when the process cannot be started; a failure while reading
            // instead returns the lines read so far.
            return null;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
        try
        {
            while ((line = in.readLine()) != null)
            {
                fullResponse.add(line);
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            try
            {
                in.close();
            } catch (Exception e)
            {
            }
            // The process is destroyed after its output is read or the read fails, so it does not
            // outlive the call.
            localProcess.destroy();
        }
        return fullResponse;
    }
}
