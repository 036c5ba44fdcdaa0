/*
 * Downloads files over HTTP, one thread per task, and reports their events to listeners through a
 * Handler. addTask registers a DownloadJob, posts a STATE event and starts a thread that runs
 * download and then sets the final status. cancel only raises the job's flag, which the read loop
 * checks between reads. Bytes go to "<name>.part", added onto the existing bytes with a Range
 * request when resuming. The part file is renamed to the target only once it is complete. Each
 * status change is applied on the handler's thread just before its STATE event, so listeners read
 * the status that event was sent for.
 */
package com.torvibex.component.http_downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Runs download jobs over HTTP, each on its own thread, and reports their events to the listeners
 * on the handler's thread. A file is written as "<name>.part" and gets its name when complete.
 */
public class HttpDownloader {
    /**
     * The number of bytes between progress events when the file's size is unknown: 65,536.
     */
    private static final int PROGRESS_STEP = 64 * 1024;

    private final Handler handler;
    private final CopyOnWriteArraySet<DownloadListener> listeners = new CopyOnWriteArraySet<DownloadListener>();
    /**
     * Guarded by this object's lock. An entry lives from addTask until its thread ends, so a
     * cancel that comes after that finds nothing.
     */
    private final Map<DownloadTask, DownloadJob> jobs = new HashMap<DownloadTask, DownloadJob>();

    /**
     * @param handler the thread the events are told on; null: the main thread
     */
    public HttpDownloader(Context context, Handler handler) {
        // Without a handler, events are posted to the main thread's looper.
        this.handler = handler != null ? handler : new Handler(Looper.getMainLooper());
    }

    public void addListener(DownloadListener listener) {
        listeners.add(listener);
    }

    public synchronized DownloadJob addTask(DownloadTask task) {
        final DownloadJob job = new DownloadJob(task);
        jobs.put(task, job);
        // The first event carries CONNECTING, the status every new job starts with.
        post(job, DownloadListener.DownloadState.STATE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadStatus result = download(job);
                // A raised cancel flag replaces whatever download returned, error statuses
                // included.
                setStatus(job, job.canceled ? DownloadStatus.CANCELED : result);
                synchronized (HttpDownloader.this) {
                    // Removed under the same lock that addTask and cancel use, since they touch
                    // the map from other threads.
                    jobs.remove(job.request);
                }
            }
        }, "download " + task.fileName).start();
        return job;
    }

    public synchronized void cancel(DownloadTask task) {
        DownloadJob job = jobs.get(task);
        if (job != null) {
            job.canceled = true;
        }
    }

    /** The job's status for an HTTP response code that is not a success. */
    static DownloadStatus statusOf(int code) {
        // Maps a failing code to a status: for example, 404 falls in the 400–600 group and 302 in
        // the redirect group. Anything outside those ranges becomes the catch-all status.
        if (code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
            return DownloadStatus.HTTP_CODE_500_INTERNAL_ERROR;
        } else if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
            return DownloadStatus.HTTP_CODE_503_UNAVAILABLE;
        } else if (code >= 300 && code < 400) {
            return DownloadStatus.HTTP_CODE_from_300_to_400_UNHANDLED_REDIRECT;
        } else if (code >= 400 && code < 600) {
            return DownloadStatus.HTTP_CODE_from_400_to_600_UNHANDLED_HTTP_OR_SERVER;
        }
        return DownloadStatus.HTTP_CODE_all_UNHANDLED_OTHER;
    }

    private DownloadStatus download(DownloadJob job) {
        DownloadTask task = job.request;
        File part = new File(task.directory, task.fileName + ".part");
        File target = new File(task.directory, task.fileName);
        // When the folder is missing and cannot be made, the job ends before any network use.
        if (!part.getParentFile().isDirectory() && !part.getParentFile().mkdirs()) {
            return DownloadStatus.FILE_ERROR;
        }
        // For example, a resumable task with 3,000 bytes already in its part file asks for the
        // rest from byte 3000. A task that is not resumable always starts at 0.
        long offset = task.resumable && part.isFile() ? part.length() : 0;
        // Checked only when the size is known, and only for the bytes still to come. A size of
        // 10,000 with an offset of 3,000 needs 7,000 free bytes.
        if (task.size > 0 && !StorageUtils.hasFreeSpace(part.getParentFile(), task.size - offset)) {
            return DownloadStatus.STORAGE_INSUFFICIENT_SPACE;
        }
        HttpURLConnection connection;
        InputStream in;
        try {
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            if (offset > 0) {
                // An open-ended range asking for everything from the offset onward.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            // When resuming, only 206 is accepted. A 200 means the whole file is coming and a 416
            // means the range cannot be served, so in both cases the part file is dropped and the
            // next try starts clean.
            if (offset > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
                if (code == HttpURLConnection.HTTP_OK || code == 416) {
                    // the next try starts from the beginning
                    part.delete();
                    return DownloadStatus.HTTP_CANNOT_RESUME;
                }
                return statusOf(code);
            } else if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return statusOf(code);
            }
            in = connection.getInputStream();
        } catch (ProtocolException e) {
            // ProtocolException maps to TOO_MANY_REDIRECTS. It is caught before IOException, which
            // it extends, and every other I/O failure counts as the network being unavailable.
            return DownloadStatus.TOO_MANY_REDIRECTS;
        } catch (IOException e) {
            return DownloadStatus.NETWORK_UNAVAILABLE;
        } catch (RuntimeException e) {
            return DownloadStatus.UNKNOWN_ERROR;
        }
        // Counting starts from the bytes already on disk, so progress and the final size check
        // cover the whole file.
        job.downloadedBytes = offset;
        setStatus(job, DownloadStatus.DOWNLOADING);
        OutputStream out = null;
        try {
            // Opened in append mode only when resuming; otherwise an old part file is overwritten
            // from its start.
            out = new FileOutputStream(part, offset > 0);
            byte[] buffer = new byte[8192];
            long told = offset;
            int count;
            // A cancel takes effect between reads and does not interrupt a read that is waiting
            // for data.
            while (!job.canceled) {
                try {
                    count = in.read(buffer);
                } catch (IOException e) {
                    // The part file is kept after a failed read, so a resumable task can go on
                    // from it later.
                    return DownloadStatus.HTTP_DATA_ERROR;
                }
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                job.downloadedBytes += count;
                // told at each percent where the size is known, else at each PROGRESS_STEP bytes
                if (task.size > 0 ? job.downloadedBytes * 100 / task.size > told * 100 / task.size
                        : job.downloadedBytes - told >= PROGRESS_STEP) {
                    // With a known size of 1,000,000, moving from 9,999 bytes (0%) to 10,000 bytes
                    // (1%) sends an event. With an unknown size an event goes out every 65,536
                    // bytes.
                    told = job.downloadedBytes;
                    post(job, DownloadListener.DownloadState.PROGRESS);
                }
            }
            // Closed before the size check and the rename, so every byte is written first. Setting
            // it to null stops the finally block from closing it a second time.
            out.close();
            out = null;
            if (job.canceled) {
                return DownloadStatus.CANCELED;
            }
            // A known size must match exactly; a count that is short or too long is a data error,
            // and the part file is kept.
            if (task.size > 0 && job.downloadedBytes != task.size) {
                return DownloadStatus.HTTP_DATA_ERROR;
            }
            // An older file with the target's name is removed first so that the part file can take
            // its place.
            target.delete();
            return part.renameTo(target) ? DownloadStatus.SUCCESSFULL : DownloadStatus.FILE_ERROR;
        } catch (IOException e) {
            return DownloadStatus.FILE_ERROR;
        } finally {
            close(out);
            close(in);
            // Whatever the outcome once the connection is open, both streams are closed and the
            // connection is released here.
            connection.disconnect();
        }
    }

    /**
     * Closes without failing: null is skipped and an IOException is ignored.
     */
    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing more to do with it
        }
    }

    /**
     * The listeners read the job's status: it changes on the events' thread, with its event, so each
     * event is told with the status it was sent for.
     */
    private void setStatus(final DownloadJob job, final DownloadStatus status) {
        // Both Runnables go to the same handler in order, so the status is set before the STATE
        // event that reports it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                job.status = status;
            }
        });
        post(job, DownloadListener.DownloadState.STATE);
    }

    private void post(final DownloadJob job, final DownloadListener.DownloadState state) {
        // The listeners are a CopyOnWriteArraySet, so adding one during an event does not disturb
        // this loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadListener listener : listeners) {
                    listener.onStateChanged(job, state);
                }
            }
        });
    }
}
