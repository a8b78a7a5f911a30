package com.cyvotra.zapco.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Debug builds only: keeps a log file under AppUtils.APP_PATH and writes debug files, unless
 * writing was switched off because storage access was refused.
 */
public class DebugHelper {

    private static boolean isCanWrite = true;
    private static Writer logWriter;

    /**
     * Opens (appends to) the log file; called once storage permission is granted.
     */
    public static synchronized void init() {
        if (!isCanWrite || logWriter != null) {
            return;
        }
        try {
            logWriter = new FileWriter(new File(AppUtils.APP_PATH, "debug_log.txt"), true);
        } catch (IOException e) {
            logWriter = null;
        }
    }

    /**
     * {@code false} stops every file write of the debug helpers.
     */
    public static synchronized void setIsCanWrite(boolean canWrite) {
        isCanWrite = canWrite;
    }

    /**
     * Appends one line to the log file opened by init(); does nothing before init().
     */
    public static synchronized void log(String level, String tag, String msg) {
        if (!isCanWrite || logWriter == null) {
            return;
        }
        try {
            logWriter.write(now() + " " + level + "/" + tag + ": " + msg + "\n");
            logWriter.flush();
        } catch (IOException e) {
            logWriter = null;
        }
    }

    /**
     * Writes {@code text} to a new file named {@code fileName} under AppUtils.APP_PATH.
     */
    public static synchronized void writeFile(String fileName, String text) {
        if (!isCanWrite) {
            return;
        }
        try (Writer writer = new FileWriter(new File(AppUtils.APP_PATH, fileName))) {
            writer.write(text);
        } catch (IOException e) {
            // Nothing to report to: this is the debug output itself.
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
