package com.galveren.sloth;

import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationId {

    private static String cachedId = null;

    /**
     * Creates a random UUID file on first use, or when an earlier write left it empty, and reads it
     * back after that. On any error the id becomes "", and because an empty cache counts as unset,
     * the next call retries.
     */
    public synchronized static String getInstallationId() {
        if (TextUtils.isEmpty(cachedId)) {
            File installation = new File(MainApplication.getInstance().getFilesDir(), "INSTALLATION");
            try {
                if (! installation.exists() || installation.length() == 0) {
                    writeIdFile(installation);
                }
                cachedId = readIdFile(installation);
            } catch (Throwable t) {
                cachedId = "";
                CrashReporter.report("COMMONS", t);
            }
        }
        return cachedId;
    }

    private static String readIdFile(final File installation) throws IOException {
        RandomAccessFile f = new RandomAccessFile(installation, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes);
        } finally {
            f.close();
        }
    }

    private static void writeIdFile(final File installation) throws IOException {
        FileOutputStream out = new FileOutputStream(installation);
        try {
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            out.close();
        }
    }
}
