/*
 * One shared logger that appends each line to the VPN log, ignoring any write error.
 */
package cn.callebex.n2ping.util;

import com.blankj.utilcode.util.LogUtils;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to the VPN log, the "_vpn.txt" file beside the utilcode log that
 * UploadLogUtil uploads.
 */
public class FileLogger {
    private static final FileLogger instance = new FileLogger();

    public static FileLogger getInstance() {
        return instance;
    }

    /**
     * synchronized keeps lines from different threads whole and in the order they were written.
     */
    public synchronized void write(String text) {
        // The path is worked out again on every call from the current utilcode log file, so VPN
        // lines follow that file: "x.txt" becomes "x_vpn.txt".
        File file = new File(LogUtils.getCurrentLogFilePath().replace(".txt", "_vpn.txt"));
        file.getParentFile().mkdirs();
        // The true flag opens the file in append mode; try-with-resources closes it after each
        // line.
        try (FileWriter out = new FileWriter(file, true)) {
            out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + text + "\n");
        } catch (Exception ignored) {
        }
    }
}
