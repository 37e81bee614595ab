/*
 * Singleton that appends timestamped lines to a per-day log file on external storage. log strips
 * line breaks, prefixes the time of day, and hands the line to appendLogLine. appendLogLine writes
 * only when an SD card is present, the logging preference is on and write permission is granted.
 * init must be called first, because isEnabled and log use the stored context. When logging is
 * enabled but permission is missing, init turns the logging preference off, and requestPermission
 * asks the user for access.
 */
package eu.quamedex.emusevgui.core.communication;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import eu.quamedex.emusevgui.core.preference.Preferences;
import eu.quamedex.emusevgui.core.utils.EnvironmentUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Data logging utility
 */
public final class CommunicationLogger {

    public static final String DEFAULT_LOG_DIRECTORY = "quamedex";

    @SuppressLint("StaticFieldLeak")
    private static CommunicationLogger sInstance = null;

    private Context mContext;
    private String mDirectoryName;
    private File mLogDirectory;
    private final SimpleDateFormat mSimpleDateFormat;

    /**
     * Request code passed to requestPermissions, so the permission result can be matched to this
     * request.
     */
    private static final int WRITE_EXTERNAL_STORAGE_REQUEST = 290;

    private CommunicationLogger() {
        setLogDirectory(DEFAULT_LOG_DIRECTORY);
        // The ",0" part is literal text. A line logged at 14:03:07.125 with data "abc" therefore
        // becomes "14:03:07.125,0,abc".
        mSimpleDateFormat = new SimpleDateFormat("HH:mm:ss.SSS,0", Locale.US);
    }

    /**
     * Synchronized and reentrant, so the header lines logged from inside this method run on the
     * same thread without blocking.
     */
    private synchronized void appendLogLine(Context context, String logLine) throws IOException {
        if (!EnvironmentUtils.isSdCardPresent() || !isEnabled() || !hasPermission(context))
            return;

        // The directory preference is re-read for every line, so a changed directory takes effect
        // on the next line written.
        String dir = PreferenceManager.getDefaultSharedPreferences(context).getString(Preferences.PREFERENCE_LOGGING_DIRECTORY, DEFAULT_LOG_DIRECTORY);
        setLogDirectory(dir);

        if (!mLogDirectory.exists())
            mLogDirectory.mkdirs();

        File f = new File(mLogDirectory, getLogFilename());
        // Checked before the FileWriter is opened, because opening it in append mode creates the
        // file.
        boolean headerNeeded = !f.exists();

        // Closed on leaving the block, also when the header or the line fails to be written.
        try (BufferedWriter bufWriter = new BufferedWriter(new FileWriter(f, true))) {
            if (headerNeeded) {
                String versionName = "Undefined";
                try {
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // ignored
                }

                // These nested log calls open their own writers on the now-existing file, so they
                // write without a header. Their lines land first, because this method's buffered
                // line is flushed only when its writer closes.
                log("App version: " + versionName);
                log("Android: " + Build.VERSION.RELEASE + " | API: " + Integer.toString(Build.VERSION.SDK_INT));
                log("Device: " + Build.MANUFACTURER + Build.MODEL);
            }

            bufWriter.append(logLine);
            bufWriter.write("\r\n");
        }

    }

    public static CommunicationLogger getInstance() {
        if (sInstance == null) {
            sInstance = new CommunicationLogger();
        }
        return sInstance;
    }

    private String getLogFilename() {
        // Names the file BMS_APP_ plus the current date as yyyyMMdd, so each calendar day gets its
        // own file.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        return String.format("BMS_APP_%s.log", sdf.format(new Date()));
    }

    public boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public void init(Context context) {
        this.mContext = context;
        if (!hasPermission(context)) {
            // Without permission, logging is switched off in the preferences, so isEnabled reports
            // false until it is turned on again.
            PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(Preferences.PREFERENCE_LOGGING, false).apply();
        }
    }

    public boolean isEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(Preferences.PREFERENCE_LOGGING, false);
    }

    public void log(String data) throws IOException {
        String cleanData = data.replace("\r", "").replace("\n", "");
        String time = mSimpleDateFormat.format(new Date());
        appendLogLine(mContext, String.format("%s,%s", time, cleanData));
    }

    public void requestPermission(final Activity activity) {

        // When the platform says an explanation is due, a dialog is shown first and the request is
        // made only after OK is pressed. Otherwise the request is made at once.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission.WRITE_EXTERNAL_STORAGE)) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setTitle("Permission required").setMessage("To create log files, application must have access to the file system.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity, new String[]{
                                    permission.WRITE_EXTERNAL_STORAGE
                            }, WRITE_EXTERNAL_STORAGE_REQUEST);
                        }
                    });
            dialogBuilder.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{
                    permission.WRITE_EXTERNAL_STORAGE
            }, WRITE_EXTERNAL_STORAGE_REQUEST);
        }

    }

    public void setLogDirectory(String dir) {
        // A null name is ignored, and the same name as before keeps the existing File, so repeated
        // calls per line create no new object.
        if (dir == null || dir.equals(mDirectoryName)) {
            return;
        }
        mLogDirectory = new File(Environment.getExternalStorageDirectory(), dir);
        mDirectoryName = dir;
    }
}
