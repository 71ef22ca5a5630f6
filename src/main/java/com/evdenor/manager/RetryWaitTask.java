/*
 * Runs on its own thread and raises the manager's attempt count. It turns the new count into a
 * backoff delay, then posts a FetchTask carrying this task's URL and event type to the main-looper
 * handler.
 */
package com.evdenor.manager;

/**
 * Waits for a backoff delay before retrying the fetch
 */
class RetryWaitTask implements Runnable {
    final InAppManager manager;
    final String formLinkUrl;
    final String eventType;

    RetryWaitTask(InAppManager manager, String formLinkUrl, String eventType) {
        this.manager = manager;
        this.formLinkUrl = formLinkUrl;
        this.eventType = eventType;
    }

    @Override
    public void run() {
        long delay = PushUtils.computeBackoffDelay(manager.fetchAttempts.incrementAndGet());
        Logger.verbose("PIOMCM rFM waiting " + delay + "...");
        manager.handler.postDelayed(new FetchTask(this), delay);
    }
}
