/*
 * Runs a scheduled job that uploads cached data through InfocCacheManager on an AsyncTask
 * background thread. onStartJob returns true, so the job stays active until jobFinished is called.
 * That happens either when the cache is missing, which asks for a retry, or when the upload
 * callback completes. onStopJob cancels the running task and asks the system to reschedule.
 */
package com.cm.base.infoc.base;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.AsyncTask;
import android.os.Build;

import com.cm.base.infoc.log.DebugLogger;
import com.cm.base.infoc.callback.UploadCallback;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyJobService extends JobService {
    private JobTask jobTask;

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        DebugLogger.log("onStartJob");
        jobTask = new JobTask();
        jobTask.execute(jobParameters);
        // Returning true tells the system that work continues asynchronously.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        DebugLogger.log("onStopJob");
        if (jobTask != null) {
            // Passing true lets the cancel interrupt the background thread if it is running.
            jobTask.cancel(true);
        }
        // Returning true asks the system to reschedule the stopped job.
        return true;
    }

    final class JobTask extends AsyncTask<JobParameters, Void, Void> {
        @Override
        protected Void doInBackground(final JobParameters... jobParameters) {
            final InfocCacheManager cacheManager = InfocCacheManager.getInstance();
            // A null cache means initialisation failed, so the job ends and requests a reschedule
            // instead of uploading.
            if (cacheManager.cache == null) {
                DebugLogger.logError("初始化失败，关闭jobschedule");
                // jobParameters[0] is the single JobParameters passed by execute in onStartJob.
                jobFinished(jobParameters[0], true);
            } else {
                DebugLogger.log("jobschedule事件检查缓存数据");
                cacheManager.uploadCache(new UploadCallback() {
                    @Override
                    public void onComplete() {
                        DebugLogger.log("jobschedule执行上报完成");
                        // API 24 及以上：结束时请求重新调度，并释放缓存管理器；否则直接结束任务。
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            jobFinished(jobParameters[0], true);
                            cacheManager.release();
                        } else {
                            jobFinished(jobParameters[0], false);
                        }
                    }
                });
            }
            // onComplete may run after this returns, which is why completion is reported through
            // jobFinished rather than the task result.
            return null;
        }
    }
}
