// Stand-in for Fetch 1.x (com.tonyodev.fetch), which no registry serves: a small working downloader.
// Downloads run off the main thread over HttpURLConnection, no more at once than the concurrent limit,
// and every listener hears of them on the main thread.
package com.tonyodev.fetch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tonyodev.fetch.listener.FetchListener;
import com.tonyodev.fetch.request.Request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Fetch {

    /**
     * Only these three statuses are ever sent here. Fetch 1.x also reports queued, paused and
     * removed downloads, which this stub never does.
     */
    public static final int STATUS_DOWNLOADING = 901;
    public static final int STATUS_DONE = 903;
    public static final int STATUS_ERROR = 904;

    private static Fetch instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> queuedFiles = new HashSet<>();
    private final AtomicLong lastId = new AtomicLong();
    private final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private volatile boolean logging;

    private Fetch() {
        executor.allowCoreThreadTimeOut(true);
    }

    public static synchronized Fetch getInstance(Context context) {
        if (instance == null)
            instance = new Fetch();
        return instance;
    }

    public void addFetchListener(FetchListener listener) {
        listeners.add(listener);
    }

    public void removeFetchListener(FetchListener listener) {
        listeners.remove(listener);
    }

    // a new id, or -1 when the target file already exists or is already queued
    public long enqueue(final Request request) {
        final File file = new File(request.getFilePath());
        synchronized (queuedFiles) {
            if (file.exists() || !queuedFiles.add(file.getAbsolutePath()))
                return -1;
        }
        final long id = lastId.incrementAndGet();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                download(id, request.getUrl(), file);
            }
        });
        return id;
    }

    private void download(long id, String url, File file) {
        long downloaded = 0, total = -1;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code >= 400) {
                log("download " + id + " answered " + code);
                update(id, STATUS_ERROR, 0, 0, -1, code);
                return;
            }
            total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    downloaded += read;
                    update(id, STATUS_DOWNLOADING, total > 0 ? (int) (downloaded * 100 / total) : -1, downloaded, total, 0);
                }
            }
            update(id, STATUS_DONE, 100, downloaded, total > 0 ? total : downloaded, 0);
        } catch (IOException e) {
            log("download " + id + " failed: " + e);
            update(id, STATUS_ERROR, 0, downloaded, total, -1);
        } finally {
            if (connection != null)
                connection.disconnect();
            synchronized (queuedFiles) {
                queuedFiles.remove(file.getAbsolutePath());
            }
        }
    }

    private void update(final long id, final int status, final int progress, final long downloadedBytes, final long fileSize, final int error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FetchListener listener : listeners)
                    listener.onUpdate(id, status, progress, downloadedBytes, fileSize, error);
            }
        });
    }

    private void log(String message) {
        if (logging)
            Log.d("Fetch", message);
    }

    public static class Settings {

        private int concurrentDownloadsLimit = 1;
        private boolean logging;

        public Settings(Context context) {
        }

        // network types are not told apart here: every network is allowed
        public Settings setAllowedNetwork(int network) {
            return this;
        }

        public Settings enableLogging(boolean enabled) {
            logging = enabled;
            return this;
        }

        public Settings setConcurrentDownloadsLimit(int limit) {
            concurrentDownloadsLimit = limit;
            return this;
        }

        public void apply() {
            Fetch fetch = getInstance(null);
            fetch.logging = logging;
            ThreadPoolExecutor executor = fetch.executor;
            if (concurrentDownloadsLimit > executor.getMaximumPoolSize()) {
                executor.setMaximumPoolSize(concurrentDownloadsLimit);
                executor.setCorePoolSize(concurrentDownloadsLimit);
            } else {
                executor.setCorePoolSize(concurrentDownloadsLimit);
                executor.setMaximumPoolSize(concurrentDownloadsLimit);
            }
        }
    }
}
