/*
 * Downloads meeting attachments into the app cache, one folder per file id, deletes those copies,
 * and records saved copies in preferences. downloadDocument builds the address and file name from
 * the attachment JSON, fetches the file asynchronously through one lazily made OkHttp client,
 * writes the body via a temporary file and reports on the main thread. It also keeps the
 * application context in a static field. Until a download has been started, deleteLocalFiles does
 * nothing and saveFileToDownloaded returns false.
 */
package com.rentedex.cmp.downloadManagement.pm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.rentedex.cmp.lib_http.utile.M3UrlUtile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 会议资料的下载（到缓存目录）、删除，以及另存文件的登记
 */
public class PMFileDownloadUtils {

    private static OkHttpClient sClient;
    private static Context sContext;

    private static synchronized OkHttpClient client() {
        if (sClient == null) {
            sClient = new OkHttpClient();
        }
        return sClient;
    }

    /** The folder of one attachment's downloaded copy. */
    public static File getLocalDir(Context context, String fileId) {
        return new File(context.getCacheDir(), "pm" + File.separator + fileId);
    }

    /**
     * Downloads the attachment at its "filePath" (an address, or a path on the saved server) and
     * hands its local copy to the listener on the main thread.
     */
    public static void downloadDocument(JSONObject attachJson, Context context, final PMDownloadOpenListener listener) {
        sContext = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        final String fileId = attachJson.optString("fileId");
        String url = attachJson.optString("filePath");
        String fileName = attachJson.optString("filename");
        if (TextUtils.isEmpty(fileId) || TextUtils.isEmpty(url)) {
            listener.onMessage("no file");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = M3UrlUtile.getRequestM3Path(url);
        }
        if (TextUtils.isEmpty(fileName)) {
            // Takes the last path segment; with no slash, lastIndexOf gives -1 and the whole
            // address is used.
            fileName = url.substring(url.lastIndexOf('/') + 1);
        }
        String fileType = attachJson.optString("fileType");
        // Adds the type only when the name has no dot: name "report" with type "pdf" gives
        // "report.pdf", and a type ".pdf" is not given a second dot.
        if (!fileName.contains(".") && !TextUtils.isEmpty(fileType)) {
            fileName += fileType.startsWith(".") ? fileType : "." + fileType;
        }
        final String name = fileName;
        final File target = new File(getLocalDir(context, fileId), name);
        client().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(String.valueOf(e.getMessage()));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays empty on success; an HTTP error fills code and message, and the posted
                // runnable uses a non-zero length to choose onMessage over onOpenFile.
                final JSONObject error = new JSONObject();
                try {
                    if (!response.isSuccessful()) {
                        error.put("code", response.code());
                        error.put("message", response.message());
                    } else {
                        save(response.body().byteStream(), target);
                    }
                } catch (Exception e) {
                    // A write failure goes to onFailure and is reported as text; the return skips
                    // the success post, while finally still closes the response.
                    onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                    return;
                } finally {
                    response.close();
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error.length() > 0) {
                            listener.onMessage(error);
                        } else {
                            listener.onOpenFile(fileId, target.getAbsolutePath(), name);
                        }
                    }
                });
            }
        });
    }

    private static void save(InputStream in, File target) throws IOException {
        File dir = target.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("can't make " + dir);
        }
        // Writing to a .tmp file and renaming it afterwards keeps a half-written download from
        // appearing under the target name.
        File temp = new File(dir, target.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        // A failed rename becomes an IOException, so the listener gets an error instead of a path
        // to a missing file.
        if (!temp.renameTo(target)) {
            throw new IOException("can't write " + target);
        }
    }

    /** Deletes the downloaded copy of an attachment. */
    public static void deleteLocalFiles(String fileId) {
        if (sContext == null || TextUtils.isEmpty(fileId)) {
            return;
        }
        delete(getLocalDir(sContext, fileId));
    }

    /**
     * Depth first: children are deleted before their folder, because a folder that still holds
     * files can't be deleted; listFiles gives null for a plain file or a missing path, which ends
     * the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Records a saved copy ("localFilePath") among the user's files. */
    public static boolean saveFileToDownloaded(JSONObject json) {
        // Only a path that names an existing file is recorded; the whole JSON object is appended,
        // so recording one file twice keeps two entries.
        if (sContext == null || !new File(json.optString("localFilePath")).isFile()) {
            return false;
        }
        SharedPreferences preferences = sContext.getSharedPreferences("pm_pref", Context.MODE_PRIVATE);
        try {
            JSONArray files = new JSONArray(preferences.getString("pm_saved_files", "[]"));
            files.put(json);
            return preferences.edit().putString("pm_saved_files", files.toString()).commit();
        } catch (Exception e) {
            return false;
        }
    }
}
