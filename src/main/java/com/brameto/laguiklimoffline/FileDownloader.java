package com.brameto.laguiklimoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} that downloads one URL per intent to a file, one download after
 * another. Its results go out as local broadcasts that AudioCacheService's FileDownloaderReceiver
 * handles; each one carries the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and
 * AUTOPLAY_INTENT back, since the receiver keeps no state of its own for a download.
 */
public class FileDownloader extends IntentService {

    private static final int BUFFER_SIZE = 16 * 1024;
    /**
     * PROGRESS is sent at most this often, so a fast download does not flood the main thread with
     * notification updates.
     */
    private static final long PROGRESS_INTERVAL_MS = 250;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Also bounds how long a cancel can wait when the server stops sending, since the cancel flag
     * is checked between reads.
     */
    private static final int READ_TIMEOUT_MS = 30000;

    private LocalBroadcastManager broadcaster;

    /**
     * Cancel times by URL, for downloads still waiting in the queue: a download requested at or
     * before that time is dropped when its turn comes. Written on the main thread, read on the
     * worker thread.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();
    /**
     * The URL being downloaded now, and the flag that stops it after its current read.
     */
    private volatile String currentUri;
    private volatile boolean cancelCurrent;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because onStartCommand runs on the main thread, while
            // onHandleIntent would only see it after the download it is meant to stop.
            if ("com.brameto.laguiklimoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
                String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    long cancelTime = intent.getLongExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    // Recorded before currentUri is read: the worker sets currentUri before it
                    // looks here, so either it sees this entry or this sees its URL.
                    cancelRequests.put(fromUri, cancelTime);
                    if (fromUri.equals(currentUri)) {
                        cancelCurrent = true;
                    }
                }
            }
        }
        // The CANCEL intent is still queued, so the stopSelf(startId) of IntentService counts it;
        // onHandleIntent only clears its entry there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if ("com.brameto.laguiklimoffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has had its turn, so its entry can go. A
            // newer cancel for the same URL has a later time and stays.
            String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
            long cancelTime = intent.getLongExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", 0L);
            if (fromUri != null && cancelRequests.containsKey(fromUri)) {
                Long recorded = cancelRequests.get(fromUri);
                if (recorded != null && recorded <= cancelTime) {
                    cancelRequests.remove(fromUri);
                }
            }
            return;
        }
        String fromUri = intent.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI");
        if (fromUri == null || fromUri.length() == 0) {
            return;
        }
        cancelCurrent = false;
        currentUri = fromUri;
        try {
            Long cancelTime = cancelRequests.get(fromUri);
            long requestTime = intent.getLongExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", 0L);
            if (cancelTime != null && requestTime <= cancelTime) {
                broadcast("com.brameto.laguiklimoffline.FileDownloader.broadcast.CANCELLED", intent);
                return;
            }
            download(intent, fromUri);
        } finally {
            currentUri = null;
        }
    }

    /**
     * Without OVERWRITE an existing file at TO_PATH is taken as done, because only complete
     * downloads are ever renamed there.
     */
    private void download(Intent request, String fromUri) {
        String toPath = request.getStringExtra("com.brameto.laguiklimoffline.extra.TO_PATH");
        if (toPath == null || toPath.length() == 0) {
            broadcastError(request, getString(R.string.download_error_file, fromUri));
            return;
        }
        File target = new File(toPath);
        boolean overwrite = request.getBooleanExtra("com.brameto.laguiklimoffline.extra.OVERWRITE", false);
        if (!overwrite && target.isFile()) {
            broadcast("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        broadcast("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADING", request);

        // The partial file lives beside the target, so the final rename stays on one file system.
        File temp = new File(target.getAbsoluteFile().getParentFile(), target.getName() + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                // Reported like any other unusable address, through the catch below.
                throw new MalformedURLException("not an HTTP URL");
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod("GET");
            String accept = request.getStringExtra("com.brameto.laguiklimoffline.extra.ACCEPT_HEADER");
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                String message = connection.getResponseMessage();
                broadcastError(request, getString(R.string.download_error_http, code, message != null ? message : "", fromUri));
                return;
            }
            String contentType = connection.getContentType();
            if (isUnacceptable(contentType, request.getStringArrayListExtra("com.brameto.laguiklimoffline.extra.UNACCEPTABLE_MIME_TYPES"))) {
                broadcastError(request, getString(R.string.download_error_content_type, fromUri, contentType));
                return;
            }
            // Read from the header rather than getContentLengthLong, which needs API 24. -1 when
            // the server does not say.
            long total = -1;
            String length = connection.getHeaderField("Content-Length");
            if (length != null) {
                try {
                    total = Long.parseLong(length.trim());
                } catch (NumberFormatException e) {
                    total = -1;
                }
            }

            File directory = temp.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            in = new BufferedInputStream(connection.getInputStream(), BUFFER_SIZE);
            out = new FileOutputStream(temp);
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            long lastProgress = 0;
            int count;
            while (!cancelCurrent && (count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                long now = System.currentTimeMillis();
                if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = now;
                    broadcastProgress(request, done, total);
                }
            }
            out.close();
            out = null;
            if (cancelCurrent) {
                broadcast("com.brameto.laguiklimoffline.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            if (total >= 0 && done != total) {
                broadcastError(request, getString(R.string.download_error_incomplete, fromUri, done, total));
                return;
            }
            broadcastProgress(request, done, total >= 0 ? total : done);
            if (target.exists() && !target.delete()) {
                broadcastError(request, getString(R.string.download_error_file, toPath));
                return;
            }
            if (!temp.renameTo(target)) {
                broadcastError(request, getString(R.string.download_error_file, toPath));
                return;
            }
            complete = true;
            broadcast("com.brameto.laguiklimoffline.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException e) {
            // A cancel during a read can surface as an IOException, and is still a cancel.
            if (cancelCurrent) {
                broadcast("com.brameto.laguiklimoffline.FileDownloader.broadcast.CANCELLED", request);
            } else {
                String cause = e.getClass().getSimpleName();
                if (e.getMessage() != null) {
                    cause = cause + ": " + e.getMessage();
                }
                broadcastError(request, getString(R.string.download_error_network, fromUri, cause));
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                temp.delete();
            }
        }
    }

    /**
     * Compares the media type only, so "text/html; charset=utf-8" matches "text/html". A missing
     * Content-Type is accepted.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptable) {
        if (contentType == null || unacceptable == null || unacceptable.isEmpty()) {
            return false;
        }
        String mediaType = contentType;
        int semicolon = mediaType.indexOf(';');
        if (semicolon >= 0) {
            mediaType = mediaType.substring(0, semicolon);
        }
        mediaType = mediaType.trim();
        for (String type : unacceptable) {
            if (type != null && type.trim().equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every result echoes the request's fields, so the receiver can tell which download and which
     * cache file it belongs to, and replay the autoplay intent.
     */
    private Intent resultIntent(String action, Intent request) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brameto.laguiklimoffline.extra.FROM_URI", request.getStringExtra("com.brameto.laguiklimoffline.extra.FROM_URI"));
        intent.putExtra("com.brameto.laguiklimoffline.extra.TO_PATH", request.getStringExtra("com.brameto.laguiklimoffline.extra.TO_PATH"));
        intent.putExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME", request.getStringExtra("com.brameto.laguiklimoffline.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", request.getBooleanExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY", false));
        intent.putExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", request.getLongExtra("com.brameto.laguiklimoffline.extra.TIMESTAMP", 0L));
        PendingIntent autoplayIntent = request.getParcelableExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            intent.putExtra("com.brameto.laguiklimoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        return intent;
    }

    private void broadcast(String action, Intent request) {
        broadcaster.sendBroadcast(resultIntent(action, request));
    }

    private void broadcastProgress(Intent request, long done, long total) {
        Intent intent = resultIntent("com.brameto.laguiklimoffline.FileDownloader.broadcast.PROGRESS", request);
        intent.putExtra("com.brameto.laguiklimoffline.extra.PROGRESS_BYTES", done);
        // 0 stands for an unknown length, which the notification shows without a bar.
        intent.putExtra("com.brameto.laguiklimoffline.extra.TOTAL_BYTES", total >= 0 ? total : 0L);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = resultIntent("com.brameto.laguiklimoffline.FileDownloader.broadcast.ERROR", request);
        intent.putExtra("com.brameto.laguiklimoffline.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
