/*
 * Reads and overwrites the server list kept in the app's private files folder; IncomingInformation
 * writes it from a configuration answer.
 */
package com.valvilix.provisioning;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The server list, appfile.txt, in the app's files folder.
 */
public class FileManager {

    static final String FILE_NAME = "appfile.txt";

    private final Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    public boolean isFileExists(String name) {
        return new File(context.getFilesDir(), name).exists();
    }

    /** appfile.txt's text. */
    public String getFileData() throws IOException {
        try (InputStream in = context.openFileInput(FILE_NAME)) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the file; with a non-empty buffer it never returns 0
            // before then.
            for (int n; (n = in.read(buffer)) > 0; )
                data.write(buffer, 0, n);
            // Decodes with the platform default charset, the same one writeFileData encodes with.
            return data.toString();
        }
    }

    /** Writes appfile.txt anew, for the next start. */
    public void writeFileData(String data) throws IOException {
        // MODE_PRIVATE replaces the whole file instead of appending to it.
        try (OutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(data.getBytes());
        }
    }
}
