package com.evdenor.manager;

import android.text.TextUtils;

/**
 * Retries the In-App messages fetch and, if available, the formlink fetch
 */
class FetchTask implements Runnable {
    final RetryWaitTask retryTask;

    FetchTask(RetryWaitTask retryTask) {
        this.retryTask = retryTask;
    }

    @Override
    public void run() {
        // Clearing the next time first means fetchIfNeeded is not held back by the server's
        // next_req_time.
        retryTask.manager.saveNextRequestTime(null);
        // Fetch form link if available
        if (!TextUtils.isEmpty(retryTask.formLinkUrl) && !TextUtils.isEmpty(retryTask.eventType)) {
            retryTask.manager.fetchFormLink(retryTask.formLinkUrl, retryTask.eventType);
        }
        retryTask.manager.fetchIfNeeded();
    }
}
