// Stand-in for androidx.core's JobIntentService. The served library only queues jobs with
// JobScheduler, which never runs them under Robolectric, so this one runs the work itself: each
// enqueued intent gets a new service instance on one shared background thread, in order
// (attach application context, onCreate, onHandleWork, onDestroy, all on that thread). A test
// waits for earlier work by enqueuing work of its own and waiting until that has run.
package androidx.core.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "JobIntentService-worker");
        t.setDaemon(true);
        return t;
    });

    /** Queues work for cls (a JobIntentService with a public no-arg constructor). */
    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Intent copy = new Intent(work);
        // The jobId argument is ignored here, while androidx uses it as the JobScheduler job ID.
        // Each intent also gets a fresh service instance here, where the library hands it to the
        // running service.
        WORKER.execute(() -> run(app, cls, copy));
    }

    private static void run(Context app, Class<?> cls, Intent work) {
        JobIntentService service;
        try {
            service = (JobIntentService) cls.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + cls.getName(), e);
        }
        service.attachBaseContext(app);
        service.onCreate();
        try {
            service.onHandleWork(work);
        } finally {
            service.onDestroy();
        }
    }

    protected abstract void onHandleWork(Intent intent);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
