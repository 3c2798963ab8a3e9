/*
 * Uploads report files cached under the app's files directory to a configured server. init stores
 * the application context and URL, drops any current instance and schedules a job for MyJobService
 * that needs any network. getInstance then lazily builds a manager whose queue consumer, for each
 * enqueued callback, posts every cached file in turn and then calls onComplete. A file is deleted
 * only after an HTTP 200 reply, so failed reports stay on disk for the next pass.
 */
package com.cm.base.infoc.base;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import com.cm.base.infoc.callback.UploadCallback;
import com.cm.base.infoc.log.DebugLogger;

public final class InfocCacheManager {
    /**
     * Static state set by init: the constructor reads the context, and upload reads the URL on
     * every request.
     */
    private static Context appContext;
    private static String serverUrl;
    private static InfocCacheManager instance;

    // 缓存目录，每条上报一个文件；无法创建时为 null
    final File cache;
    private final MessageQueue<UploadCallback> queue;

    private InfocCacheManager() {
        File dir = appContext == null ? null : new File(appContext.getFilesDir(), "infoc_cache");
        // Uses the directory if it exists or mkdirs succeeds; a plain file at that path, or no
        // context, leaves it null.
        cache = dir != null && (dir.isDirectory() || dir.mkdirs()) ? dir : null;
        MessageQueue.QueueConfig<UploadCallback> config = new MessageQueue.QueueConfig<>();
        // onComplete runs after the loop even when uploads fail, because upload catches its own
        // IOException.
        config.consumer = callback -> {
            for (File file : cache.listFiles()) {
                upload(file);
            }
            callback.onComplete();
        };
        queue = new MessageQueue<>(config);
    }

    public static synchronized void init(Context context, String url) {
        appContext = context.getApplicationContext();
        serverUrl = url;
        // Clears the instance so the next getInstance resolves the cache directory again from the
        // new context.
        instance = null;
        ((JobScheduler) appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule(
                new JobInfo.Builder(1, new ComponentName(appContext, MyJobService.class))
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    public static synchronized InfocCacheManager getInstance() {
        if (instance == null) {
            instance = new InfocCacheManager();
        }
        return instance;
    }

    public void uploadCache(UploadCallback callback) {
        queue.enqueue(callback);
    }

    /**
     * Clears the singleton only if it is still this object, so releasing an old manager after a
     * later init keeps the newer one.
     */
    public void release() {
        synchronized (InfocCacheManager.class) {
            if (instance == this) instance = null;
        }
    }

    private static void upload(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Reads the whole file as the request body; its length is cast to int.
            byte[] body = new byte[(int) file.length()];
            in.readFully(body);
            HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            // Enabling output makes HttpURLConnection send the request as POST.
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
            int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, counts as a failure and keeps
            // the file.
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code);
            file.delete();
        } catch (IOException e) {
            DebugLogger.logError("上报失败 " + file + " " + e);
        }
    }
}
