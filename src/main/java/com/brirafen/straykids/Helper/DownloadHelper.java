/*
 * Downloads files and keeps them, and their JSON version files, in the app's private files
 * directory. doDownload fetches a URL, stores the bytes under a name through writeFile, and
 * returns them. loadLocalVersion reads such a stored file back as JSON, and removeLocalVersion
 * deletes it.
 */
package com.brirafen.straykids.Helper;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class DownloadHelper {

    private static DownloadHelper instance;
    private final Context mContext;

    private DownloadHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DownloadHelper getInstance(Context context) {
        // Holds the application context, not the caller's, and makes a new instance only when that
        // context differs.
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new DownloadHelper(context);
        }
        return instance;
    }

    public JSONObject loadLocalVersion(String name) {
        File file = new File(mContext.getFilesDir(), name);
        if (!file.exists()) {
            return null;
        }
        try {
            // Both a missing file and a file that cannot be read or parsed as JSON give null.
            return new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            return null;
        }
    }

    public void removeLocalVersion(String name) {
        new File(mContext.getFilesDir(), name).delete();
    }

    public void writeFile(byte[] bytes, String name) throws IOException {
        // FileOutputStream truncates any existing file, so a download replaces the older copy.
        try (FileOutputStream out = new FileOutputStream(new File(mContext.getFilesDir(), name))) {
            out.write(bytes);
        }
    }

    /** Blocking: call it off the main thread. Stores the file under name and returns its bytes. */
    public byte[] doDownload(String url, String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Any status other than 200 fails with an IOException carrying the code and URL, and
            // no file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("download failed: " + connection.getResponseCode() + " " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                byte[] bytes = readAll(in);
                writeFile(bytes, name);
                return bytes;
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Copies 8192-byte chunks until read returns -1 at the end of the stream, so the whole
        // body sits in memory.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
