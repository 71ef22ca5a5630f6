/*
 * Gates the single worker the SDK's requests run on. hold() queues a job that blocks until
 * release(), so requests queued after it wait their turn. drain() queues a marker job and waits
 * for its count, which means everything queued earlier has finished.
 */
package com.evdenor.manager;

import static com.evdenor.manager.SdkTestSupport.app;
import static com.evdenor.manager.SdkTestSupport.waitFor;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Work of the test's own on the one worker thread that runs the SDK's requests in order (the
 * JobIntentService stand-in). Under Robolectric a request's callback runs on that worker too.
 */
public class RequestWorker extends JobIntentService {
    /**
     * A one-shot latch: after the first release() it never blocks again, so a later hold() in the
     * same JVM does not hold anything.
     */
    private static final CountDownLatch OPEN = new CountDownLatch(1);
    /**
     * Counts finished marker jobs; drain() waits for this count to grow.
     */
    private static final AtomicInteger DONE = new AtomicInteger();

    /** Requests queued after this wait until release(). */
    static void hold() {
        // Both kinds of job use the same job id 9000, since JobIntentService expects one id per
        // service class.
        JobIntentService.enqueueWork(app(), RequestWorker.class, 9000, new Intent().putExtra("hold", true));
    }

    static void release() {
        OPEN.countDown();
    }

    /** Returns once every request queued so far has been answered and its callback has run. */
    static void drain() {
        // The count is read before the marker is queued, so only the marker's own increment can
        // end the wait.
        int done = DONE.get();
        JobIntentService.enqueueWork(app(), RequestWorker.class, 9000, new Intent());
        waitFor(() -> DONE.get() > done);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Marker jobs only bump the count; only hold jobs block.
        if (!intent.getBooleanExtra("hold", false)) {
            DONE.incrementAndGet();
            return;
        }
        try {
            OPEN.await();
        } catch (InterruptedException e) {
            // The interrupt flag is set again so the worker thread still sees it.
            Thread.currentThread().interrupt();
        }
    }
}
