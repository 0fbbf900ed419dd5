/*
 * Opens an append-mode UTF-8 file, init.log, in the log folder under the directory named by the
 * pf.home system property, and writes timestamped lines to it. Errors also go to standard error,
 * which is their only output while the constructor is still opening the file and bootLog is null.
 */
package org.teltatec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LoggingUtil {

    private static final String PF_HOME = "pf.home";

    private static final String BOOT_LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS";

    /**
     * Created with autoflush off, so printed lines may stay buffered until the stream is flushed.
     */
    private final PrintStream bootLog;

    public LoggingUtil() throws IOException {
        bootLog = getBootLogPrintStream();
    }

    public PrintStream getBootLog() {
        return bootLog;
    }

    private PrintStream getBootLogPrintStream() throws IOException {
        File logDirFile = new File(System.getProperty(PF_HOME), "log");
        // A failure here is only reported; opening the stream below then throws
        // FileNotFoundException instead.
        if (!logDirFile.exists() && !logDirFile.mkdirs()) {
            logError("Unable to create directory at " + logDirFile.getAbsolutePath());
        }
        File bootLogFile = new File(logDirFile.getPath(), "init.log");
        if (!bootLogFile.exists() && !bootLogFile.createNewFile()) {
            logError("Unable to create file at " + bootLogFile.getAbsolutePath());
        }
        return new PrintStream(new FileOutputStream(bootLogFile, true), false, "UTF-8");
    }

    public void logMessage(String message) {
        bootLog.println(getTimeString() + " " + message);
    }

    public void logError(String message) {
        message = getTimeString() + " ERROR: " + message;
        System.err.println(message);
        // The boot log is not yet open while it is being created
        if (bootLog != null) {
            bootLog.println(message);
        }
    }

    private static String getTimeString() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(BOOT_LOG_DATE_FORMAT).format(new Date());
    }

    public void logErrorAndHaltStartup(String message) {
        logError(message);
        // Unlike exit, halt runs no shutdown hooks and ends the JVM with status 1.
        Runtime.getRuntime().halt(1);
    }
}
