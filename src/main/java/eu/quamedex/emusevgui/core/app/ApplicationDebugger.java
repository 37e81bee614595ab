/*
 * Singleton that, while its test-mode flag is set, appends a message, the exception's message and
 * its stack frames to a log file. getInstance creates the single instance on first use.
 */
package eu.quamedex.emusevgui.core.app;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends exception details to a log file while test mode is enabled.
 */
public class ApplicationDebugger {

    private static final String LOG_SYSTEM_PATH = "quamedex/error_log.txt";

    private static ApplicationDebugger sInstance;

    private final boolean mTestMode = false;
    private File mLogFile;

    private ApplicationDebugger() {

    }

    public static ApplicationDebugger getInstance() {
        if (sInstance == null) {
            sInstance = new ApplicationDebugger();
        }
        return sInstance;
    }

    public void Log(String msg, Exception ex) {

        if (mTestMode) {
            try {
                // The file is opened in append mode, so each call adds to earlier entries.
                BufferedWriter writer = new BufferedWriter(new FileWriter(mLogFile, true));
                writer.append(msg);
                writer.newLine();
                writer.append(ex.getMessage());
                writer.newLine();
                // Each stack frame goes on its own line, innermost call first, and two blank lines
                // close the entry.
                StackTraceElement[] stElements = ex.getStackTrace();
                for (StackTraceElement e : stElements) {
                    writer.append(e.toString());
                    writer.newLine();
                }
                writer.newLine();
                writer.newLine();
                writer.close();
            } catch (IOException e) {
                ex.printStackTrace();
            }
        }
    }

}
