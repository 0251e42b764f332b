/*
 * startDownload records a listener list under the file id in RUNNING and hands the work to a
 * thread pool. download streams the response into a ".part" file beside the target, renames it on
 * success, records it, and reports through notify. notify posts to the main thread and reads the
 * listeners there, so listeners added or removed in the meantime are respected. The final report
 * removes the entry, which lets a later startDownload for the same id begin a new download. Before
 * startDownload, ActionInfo needs extData with a file id and a download file.
 */
package com.rentedex.cmp.downloadManagement;

import android.os.Handler;
import android.os.Looper;

import com.rentedex.cmp.R;
import com.rentedex.cmp.cmpex.CMPToJsErrorEntityUtile;
import com.rentedex.uc.AppContext;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the web pages' attachments (ActionInfo.path) to ActionInfo's download file, one
 * download per file id; its listeners get progress, the finished file or the error on the main
 * thread. A finished file is recorded by DownloadedFileInfoManager (visible in the downloaded
 * files when isVisible).
 */
public class DownLoadManager {

    /** An attachment as the web pages describe it. */
    public static class ActionInfo {
        public String path;
        public String filename;
        public ActionExtBean extData;
        private String videoMenuKey;
        private boolean onlinePlay;
        private String groupKey;
        /**
         * Gson skips transient fields, so this is never part of the JSON form. It must be set
         * through setFileDownload on each parsed object before downloading.
         */
        private transient File fileDownload;

        public String getPath() {
            return path;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public ActionExtBean getExtData() {
            return extData;
        }

        public void setExtData(ActionExtBean extData) {
            this.extData = extData;
        }

        public String getVideoMenuKey() {
            return videoMenuKey;
        }

        public boolean getOnlinePlay() {
            return onlinePlay;
        }

        public void setGroupKey(String groupKey) {
            this.groupKey = groupKey;
        }

        public void setFileDownload(File fileDownload) {
            this.fileDownload = fileDownload;
        }

        public static class ActionExtBean {
            public String fileId;
            public String lastModified;
            public String origin;
            private boolean encryption;
            private long fileSize;
            private boolean autoSave;

            public boolean isEncryption() {
                return encryption;
            }

            public void setEncryption(boolean encryption) {
                this.encryption = encryption;
            }

            public long getFileSize() {
                return fileSize;
            }

            public void setFileSize(long fileSize) {
                this.fileSize = fileSize;
            }

            public boolean getAutoSave() {
                return autoSave;
            }
        }
    }

    public interface DownloadListener {
        void onFinish(String filePath);

        void onError(JSONObject error);

        void onProgressChanged(int currentByte, long currentLength, long totalLength);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    /**
     * A cached pool starts a new thread when none is idle, so downloads run in parallel with no
     * upper limit.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** The listeners of the downloads running, by file id. */
    private static final Map<String, List<DownloadListener>> RUNNING = new HashMap<>();

    /**
     * Downloads info.path to info's download file. With joinRunning, a download of the same file
     * id that is already running is joined instead of started again.
     */
    public static void startDownload(final ActionInfo info, DownloadListener listener, final boolean isVisible, boolean joinRunning) {
        final String fileId = info.extData.fileId;
        synchronized (RUNNING) {
            List<DownloadListener> listeners = RUNNING.get(fileId);
            // With joinRunning false, the code below puts a new list under the file id, replacing
            // any list already there, and another download starts.
            if (listeners != null && joinRunning) {
                listeners.add(listener);
                return;
            }
            listeners = new ArrayList<>();
            listeners.add(listener);
            RUNNING.put(fileId, listeners);
        }
        // The work leaves the caller's thread here, so startDownload returns before any byte is
        // read.
        EXECUTOR.execute(() -> download(info, isVisible));
    }

    /**
     * Removing a listener does not stop the download. The entry stays until the final report, even
     * if its list becomes empty.
     */
    public static void removeListener(String fileId, DownloadListener listener) {
        synchronized (RUNNING) {
            List<DownloadListener> listeners = RUNNING.get(fileId);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    private static void download(ActionInfo info, boolean isVisible) {
        final String fileId = info.extData.fileId;
        File dest = info.fileDownload;
        // Bytes go to "<target>.part" first, so a failed or partial download does not appear under
        // the target name.
        File part = new File(dest.getPath() + ".part");
        try {
            dest.getParentFile().mkdirs();
            Request request = new Request.Builder().url(info.path).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // A non-2xx status becomes an IOException, so it takes the same error path as
                    // a network failure.
                    throw new IOException("HTTP " + response.code());
                }
                // contentLength is -1 when the server sends no length, and the listeners then get
                // -1 as the total.
                final long total = response.body().contentLength();
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    int n;
                    // Example: a 20000-byte body read with full buffers reports (8192, 8192,
                    // 20000), (8192, 16384, 20000) and (3616, 20000, 20000). A read may return
                    // fewer bytes, which gives more reports.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                        done += n;
                        // The values are copied into final locals because the lambda runs later on
                        // the main thread and must see this chunk's numbers, not later ones from
                        // the loop.
                        final int read = n;
                        final long current = done;
                        notify(fileId, false, l -> l.onProgressChanged(read, current, total));
                    }
                }
            }
            // renameTo reports failure by returning false instead of throwing, so that false is
            // turned into an IOException.
            if (!part.renameTo(dest)) {
                throw new IOException("cannot write " + dest);
            }
            // The record is written before onFinish runs, so a listener reacting to the finish
            // already finds the file recorded.
            DownloadedFileInfoManager.saveDownloaded(info, dest.getPath(), isVisible);
            notify(fileId, true, l -> l.onFinish(dest.getPath()));
        } catch (IOException | RuntimeException e) {
            // The partial bytes are removed, so no .part file is left behind.
            part.delete();
            // The error object carries 17002, the attach_download_fail text and the exception's
            // text.
            final JSONObject error = CMPToJsErrorEntityUtile.creatError(17002,
                    AppContext.getInstance().getString(R.string.attach_download_fail), String.valueOf(e));
            notify(fileId, true, l -> l.onError(error));
        }
    }

    private interface Call {
        void on(DownloadListener listener);
    }

    /** Calls the file's listeners on the main thread; last ends the download. */
    private static void notify(final String fileId, final boolean last, final Call call) {
        // Every report goes through the same main-thread handler in the order it was posted, so
        // all progress reports run before the final one that removes the list.
        MAIN.post(() -> {
            List<DownloadListener> listeners;
            synchronized (RUNNING) {
                // The last report takes the list out of the map, so its listeners are called only
                // once for the finish or error. removeListener calls after that find nothing.
                listeners = last ? RUNNING.remove(fileId) : RUNNING.get(fileId);
                // Copying under the lock lets listeners run outside it, so they can call
                // removeListener or startDownload without a concurrent-modification error. A
                // missing entry gives an empty list, and then no listener is called.
                listeners = listeners == null ? new ArrayList<>() : new ArrayList<>(listeners);
            }
            for (DownloadListener listener : listeners) {
                call.on(listener);
            }
        });
    }
}
