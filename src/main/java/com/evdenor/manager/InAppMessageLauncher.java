/*
 * Shows an in-app message by starting EvdeNorMessageViewActivity with the message in the "action"
 * extra. showInAppMessage checks the app state from ActivityLifecycleTracker: unless it is CLOSED,
 * the view opens at once. When CLOSED, it first starts the package's launch activity and defers
 * the view to an AsyncTask whose onCancelled callback, run on the main thread, opens it.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.evdenor.manager.iam.ui.EvdeNorMessageViewActivity;
import com.evdenor.manager.inapp.InAppAction;

class InAppMessageLauncher {
    private Context context;

    InAppMessageLauncher(Context context) {
        Logger.verbose("PIOCP init");
        this.context = context;
    }

    private void launchMessageView(InAppAction message) {
        Intent intent;
        Logger.verbose("PIOCP launching IAM container...");

        intent = new Intent(context, EvdeNorMessageViewActivity.class);

        // NEW_TASK is needed because the context may not be an Activity; CLEAR_TOP closes
        // activities above a running message view so it is reused, and EXCLUDE_FROM_RECENTS keeps
        // the view out of the recents list.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("action", message);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            Logger.verbose(activityNotFoundException.getMessage());
        }
    }

    void showInAppMessage(InAppAction message) {
        ActivityLifecycleTracker.AppState appStatus = ActivityLifecycleTracker.INSTANCE.getAppState();
        Logger.verbose("PIOCP sMV App AppStatus: " +
                appStatus);

        if (appStatus.equals(ActivityLifecycleTracker.AppState.CLOSED)) {
            Intent launchIntent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());

            // With no launch activity for the package, nothing is shown and the message is
            // dropped.
            if (launchIntent == null) {
                return;
            }

            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(launchIntent);

            new AppOpenWaiter(message).execute();
        } else {
            launchMessageView(message);
        }
    }

    private class AppOpenWaiter extends AsyncTask<Void, Void, Void> {
        private InAppAction message;

        AppOpenWaiter(InAppAction message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Polls until the app is open, then waits briefly and cancels so onCancelled shows the message
            while (!isCancelled()) {
                if (ActivityLifecycleTracker.INSTANCE.getAppState().equals(ActivityLifecycleTracker.AppState.OPEN)) {
                    try {
                        synchronized (this) {
                            // Waiting on the task's own monitor only pauses up to three seconds,
                            // giving the launched activity time to come up before the message view
                            // starts over it.
                            wait(3000);
                        }
                    } catch (InterruptedException e) {
                    }

                    // Cancelling sets isCancelled, which ends the loop; AsyncTask then calls
                    // onCancelled instead of onPostExecute, so the empty onPostExecute never shows
                    // anything.
                    cancel(true);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }

        @Override
        protected void onCancelled() {
            Logger.verbose("PIOActDT launching IAM container...");
            launchMessageView(this.message);
        }
    }
}
