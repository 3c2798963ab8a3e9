/*
 * Runs MyJobService under Robolectric against a MockWebServer. The tests check that the job posts
 * every cached report and keeps only the failed one, and that it finishes and asks to be
 * rescheduled. They also cover an unusable cache path, and check that stopping the job cancels its
 * task.
 */
package com.cm.base.infoc.base;

import static com.cm.base.infoc.base.MessageQueueTest.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.*;

import okhttp3.mockwebserver.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MyJobServiceTest {
    /**
     * The rule starts the mock server before each test and shuts it down afterwards.
     */
    @Rule
    public final MockWebServer server = new MockWebServer();
    private final Application context = RuntimeEnvironment.getApplication();

    private MyJobService startJob() throws Exception {
        // Points uploads at the mock server's /report URL and schedules the job, before the
        // service is created and started.
        InfocCacheManager.init(context, server.url("/report").toString());
        MyJobService service = Robolectric.setupService(MyJobService.class);
        assertTrue(service.onStartJob(null));
        return service;
    }

    @Test
    public void uploadsCachedReports() throws Exception {
        // The replies come back in order: 200, 500, 200. The second request is the one that fails.
        for (int code : new int[] {200, 500, 200}) server.enqueue(new MockResponse().setResponseCode(code));
        File cache = new File(context.getFilesDir(), "infoc_cache");
        cache.mkdirs();
        for (String report : new String[] {"a", "b", "c"}) {
            try (FileOutputStream out = new FileOutputStream(new File(cache, report))) {
                out.write(report.getBytes());
            }
        }
        MyJobService service = startJob();
        assertEquals(MyJobService.class.getName(),
                context.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getService().getClassName());
        await(() -> shadowOf(service).getIsJobFinished());

        // A reschedule is requested even though two of the three uploads succeeded.
        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        List<String> posted = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            posted.add(request.getBody().readUtf8());
        }
        // The order of listFiles is not fixed, so the bodies are compared as a set.
        assertEquals(Set.of("a", "b", "c"), new HashSet<>(posted));
        // Only the file whose body went out in the second POST, the one answered with 500, is
        // left.
        assertArrayEquals(new String[] {posted.get(1)}, cache.list());
    }

    @Test
    public void finishesAtOnceWhenTheCacheCannotBeMade() throws Exception {
        // A plain file named infoc_cache makes mkdirs fail, so the manager's cache is null.
        new File(context.getFilesDir(), "infoc_cache").createNewFile();
        MyJobService service = startJob();
        await(() -> shadowOf(service).getIsJobFinished());

        assertTrue(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void stopCancelsTheTaskAndAsksToRunAgain() throws Exception {
        MyJobService service = startJob();
        assertTrue(service.onStopJob(null));
        // Reads the private jobTask field by reflection to confirm that the task was cancelled.
        assertTrue(((MyJobService.JobTask) ReflectionHelpers.getField(service, "jobTask")).isCancelled());
    }
}
